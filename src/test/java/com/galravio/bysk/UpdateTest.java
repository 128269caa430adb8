/*
 * Tests the update check MainActivity runs at start. PlatformServers is told which version to
 * offer, and the app is expected to show a prompt only for a newer one. After confirming, it
 * downloads in the background and either installs through a FileProvider URI or opens the
 * unknown-sources settings page. start() is the shared setup: it starts the servers, prepares the
 * app, points external storage back at FILE_PATH's parent, and sets whether installs are allowed.
 * A separate test drives DownloadService directly and checks that it has a result before it stops
 * itself.
 */
package com.galravio.bysk;

import android.app.Application;
import android.app.NotificationManager;
import android.content.Intent;
import android.os.Bundle;
import android.os.Looper;
import android.os.ResultReceiver;
import android.provider.Settings;
import android.widget.PopupWindow;
import android.widget.TextView;

import com.galravio.bysk.app.IContants;
import com.galravio.bysk.launcher.AppHost;
import com.galravio.bysk.service.DownloadService;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowToast;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.OutputStream;
import java.io.PrintStream;
import java.time.Duration;

import stubserver.PlatformServers;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** 启动时的升级检查：更新服务器给出更新的版本时提示，确定后后台下载到 FILE_PATH，下载完经 FileProvider 安装 */
@RunWith(RobolectricTestRunner.class)
public class UpdateTest {

    /**
     * Newer than the app's version, unlike 21.06.15.1.0 and 21.06.14.1.0 used in
     * sameOrOlderVersionShowsNoPrompt.
     */
    private static final String NEWER = "21.07.01.1.0";
    private PlatformServers servers;

    @After
    public void stop() {
        // Tests that stop the servers themselves set the field to null, so they are not stopped
        // twice.
        if (servers != null) {
            servers.stop();
        }
    }

    private MainActivity start(String version, boolean installAllowed) throws Exception {
        PlatformServers.Options o = new PlatformServers.Options();
        o.updateVersion = version;
        servers = PlatformServers.start(o);
        AppHost.prepare();
        // FILE_PATH 在 IContants 首次加载时定下（一个进程一次），而 Robolectric 每个测试换一个外部存储目录：指回它
        ShadowEnvironment.setExternalStorageDirectory(new File(IContants.FILE_PATH).getParentFile().toPath());
        // Decides whether the app may install packages, which picks between the install and
        // settings paths.
        shadowOf(AppHost.app().getPackageManager()).setCanRequestPackageInstalls(installAllowed);
        return AppHost.startMain();
    }

    private static String text(int resId) {
        return AppHost.app().getString(resId);
    }

    /** 等提示框出现，核对标题与内容，点确定 */
    private static void confirm(MainActivity activity) {
        // 60 seconds is allowed for the server round trip.
        assertTrue(AppHost.waitFor(activity, 60000, () -> shadowOf(AppHost.app()).getLatestPopupWindow() != null));
        PopupWindow prompt = shadowOf(AppHost.app()).getLatestPopupWindow();
        assertTrue(prompt.isShowing());
        // The prompt must have the warm_prompt title and new_version text. Clicking the confirm
        // view must close it.
        assertEquals(text(R.string.warm_prompt), ((TextView) prompt.getContentView().findViewById(R.id.dialog_common_title_tv)).getText().toString());
        assertEquals(text(R.string.new_version), ((TextView) prompt.getContentView().findViewById(R.id.dialog_common_content_tv)).getText().toString());
        prompt.getContentView().findViewById(R.id.dialog_common_certain_tv).performClick();
        assertFalse(prompt.isShowing());
    }

    private static Intent nextStarted(MainActivity activity) {
        Application app = AppHost.app();
        // A one-element array lets the lambda store the intent it found. If waitFor times out,
        // null is returned because its result is ignored.
        Intent[] started = new Intent[1];
        AppHost.waitFor(activity, 60000, () -> (started[0] = shadowOf(app).getNextStartedActivity()) != null);
        return started[0];
    }

    @Test
    public void newerVersionIsPromptedDownloadedAndInstalled() throws Exception {
        MainActivity activity = start(NEWER, true);
        confirm(activity);
        AppHost.idle(activity, 100);
        // The background_download toast must appear right after confirming.
        assertTrue(ShadowToast.showedToast(text(R.string.background_download)));

        Intent install = nextStarted(activity);
        assertNotNull(install);
        File apk = new File(IContants.FILE_PATH, "bysk-" + NEWER + ".apk");
        // The file length must equal the full body the update server sends, that line repeated
        // 2048 times, so a partly written file fails.
        assertEquals(("stand-in update file, version " + NEWER + "\n").repeat(2048).length(), apk.length());
        assertEquals(Intent.ACTION_VIEW, install.getAction());
        // The URI goes through the app's FileProvider authority, and the path ends with the file's
        // own name.
        assertEquals("content://com.galravio.bysk_xingyusk.fileProvider/xingyusk/" + apk.getName(), install.getData().toString());
        assertEquals("application/vnd.android.package-archive", install.getType());
        // 下载进度通知：建了它的渠道，下载结束后收起
        NotificationManager nm = AppHost.app().getSystemService(NotificationManager.class);
        assertNotNull(nm.getNotificationChannel("FC62B"));
        // No notification may be left once the download has finished.
        assertEquals(0, shadowOf(nm).size());
    }

    @Test
    public void installNotAllowedOpensTheSettingsPage() throws Exception {
        MainActivity activity = start(NEWER, false);
        confirm(activity);
        Intent settings = nextStarted(activity);
        // With installs not allowed, the settings page opens with an allow_install toast. No
        // install intent may follow in the next 500 ms.
        assertEquals(Settings.ACTION_MANAGE_UNKNOWN_APP_SOURCES, settings.getAction());
        assertTrue(ShadowToast.showedToast(text(R.string.allow_install)));
        AppHost.idle(activity, 500);
        assertNull(shadowOf(AppHost.app()).getNextStartedActivity());
    }

    /** DownloadService 在 onHandleIntent 返回时停止自己：那时下载须已有结果 */
    @Test
    public void downloadServiceStopsOnlyOnceTheDownloadHasEnded() throws Exception {
        PlatformServers.Options o = new PlatformServers.Options();
        o.updateVersion = NEWER;
        servers = PlatformServers.start(o);
        // The same storage fix as in start() is needed, because this test does not go through
        // start().
        ShadowEnvironment.setExternalStorageDirectory(new File(IContants.FILE_PATH).getParentFile().toPath());
        int[] result = {0};
        String apk = "/bysk-" + NEWER + ".apk";
        Intent intent = new Intent(AppHost.app(), DownloadService.class)
                .putExtra("downloadUrl", "http://" + IContants.ADDRESS + ":" + servers.updatePort() + apk)
                .putExtra("apkName", apk)
                .putExtra("receiver", new ResultReceiver(null) {
                    @Override
                    protected void onReceiveResult(int resultCode, Bundle resultData) {
                        result[0] = resultCode;
                    }
                });
        // Starts the service with flags 0 and start id 1, as onStartCommand would be called for a
        // first start.
        DownloadService service = Robolectric.buildService(DownloadService.class, intent).create().startCommand(0, 1).get();
        // Polls for up to 60 seconds of real time, sleeping 20 ms and then moving the main looper
        // on 20 ms. This lets the download's work and posted messages both move forward.
        for (long end = System.currentTimeMillis() + 60000; System.currentTimeMillis() < end; ) {
            Thread.sleep(20);
            if (shadowOf(service).isStoppedBySelf()) {
                break;
            }
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(20));
        }
        assertTrue(shadowOf(service).isStoppedBySelf());
        // By the time the service has stopped itself, the success result must already have been
        // delivered.
        assertEquals(DownloadService.RESULT_SUCCESS, result[0]);
    }

    @Test
    public void sameOrOlderVersionShowsNoPrompt() throws Exception {
        PrintStream out = System.out;
        ByteArrayOutputStream log = new ByteArrayOutputStream();
        // Copies every byte written to System.out into log while still printing it, with autoflush
        // on, so the server's own log line can be waited for.
        System.setOut(new PrintStream(new OutputStream() {
            @Override
            public void write(int b) {
                log.write(b);
                out.write(b);
            }
        }, true));
        try {
            for (String version : new String[]{"21.06.15.1.0", "21.06.14.1.0"}) {
                log.reset();
                MainActivity activity = start(version, true);
                // 服务器答复之后再给应用一点时间
                assertTrue(AppHost.waitFor(activity, 60000, () -> log.toString().contains("update GET / -> 200")));
                AppHost.idle(activity, 3000);
                assertNull(version, shadowOf(AppHost.app()).getLatestPopupWindow());
                // Stopping per round frees the port, so the next round's start can bind the same
                // port again.
                servers.stop();
                servers = null;
                activity.finish();
                // 停下的服务器的接受线程醒来之后端口才空出来
                AppHost.idle(activity, 1000);
            }
        } finally {
            System.setOut(out);
        }
    }

    @Test
    public void failedDownloadToastsDownloadFail() throws Exception {
        MainActivity activity = start(NEWER, true);
        assertTrue(AppHost.waitFor(activity, 60000, () -> shadowOf(AppHost.app()).getLatestPopupWindow() != null));
        // The servers are stopped after the prompt appears and before confirming, so the download
        // that follows fails.
        servers.stop();
        servers = null;
        confirm(activity);
        assertTrue(AppHost.waitFor(activity, 60000, () -> ShadowToast.showedToast(text(R.string.download_fail))));
        // A failed download must not start an install.
        assertNull(shadowOf(AppHost.app()).getNextStartedActivity());
    }
}
