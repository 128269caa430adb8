/*
 * Runs PlayBackActivity against stub servers, with a User and a Vehicle in its intent, and follows
 * four flows: search, file list and playback; the request timeout and heartbeat; and reconnecting
 * after the data connection drops. setUp installs PlaybackTest's counting decoder, so frames
 * reaching the decoder can be counted. It also waits for DataService to connect before any test
 * body runs. Checks on the file list, sent requests, toasts and heartbeats reuse PlaybackTest
 * helpers.
 */
package com.galravio.bysk;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Looper;
import android.support.v4.view.ViewPager;
import android.view.View;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.SeekBar;

import com.galravio.bysk.bean.User;
import com.galravio.bysk.bean.Vehicle;
import com.galravio.bysk.launcher.AppHost;
import com.galravio.bysk.service.DataService;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;

import java.time.Duration;

import stubserver.PlatformServers;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** PlayBackActivity：带 userInfo、vehicleInfo 启动，查询、列表、点文件播放；数据连接断开时提示重连 */
@RunWith(RobolectricTestRunner.class)
public class PlayBackActivityTest {

    PlatformServers servers;
    ActivityController<PlayBackActivity> controller;
    PlayBackActivity activity;

    /**
     * Shared by setUp and by the reconnect test, which starts the servers again after stopping
     * them.
     */
    static PlatformServers startServers() throws Exception {
        return PlatformServers.start(new PlatformServers.Options());
    }

    @Before
    public void setUp() throws Exception {
        servers = startServers();
        AppHost.prepare();
        // Installed before the activity is built, so frames it decodes are counted in
        // PlaybackTest.frames.
        PlaybackTest.countingDecoder();
        User user = new User();
        user.name = "demo";
        user.sid = "demo-token";
        Vehicle vehicle = new Vehicle();
        vehicle.type = "部标";
        vehicle.terminalNo = "13800000001";
        vehicle.state = 1;
        vehicle.SpecialSign = "0";
        // userInfo and vehicleInfo are the extras the activity receives; only the fields set above
        // have values.
        Intent intent = new Intent(AppHost.app(), PlayBackActivity.class).putExtra("userInfo", user).putExtra("vehicleInfo", vehicle);
        controller = Robolectric.buildActivity(PlayBackActivity.class, intent).setup();
        activity = controller.get();
        DataService dataService = AppHost.service(DataService.class);
        assertTrue(AppHost.waitFor(activity, 20000, () -> dataService.isConnect));
    }

    @After
    public void tearDown() {
        servers.stop();
    }

    /** 查询页查询，文件列出，点一个播放：帧进了解码器，时间与进度条走动，加载框关掉 */
    @Test
    public void searchListPickPlays() {
        ((EditText) activity.findViewById(R.id.et_search_date)).setText("2024-05-01");
        ((EditText) activity.findViewById(R.id.et_search_start_time)).setText("08:00");
        ((EditText) activity.findViewById(R.id.et_search_end_time)).setText("09:00");
        activity.findViewById(R.id.btn_search).performClick();
        ListView list = PlaybackTest.fileList(activity.findViewById(R.id.playback_viewpager));
        // The query must yield six files, and the pager must have moved to item 1, the list page.
        assertTrue(AppHost.waitFor(activity, 15000, () -> list.getCount() == 6));
        assertEquals(1, ((ViewPager) activity.findViewById(R.id.playback_viewpager)).getCurrentItem());

        // Position 1 picks the second file; its request must carry begintime FIRST_FILE + 600, and
        // its length must show as 10:00.
        list.performItemClick(list, 1, 1);
        assertTrue(AppHost.waitFor(activity, 10000, () -> PlaybackTest.sent(servers, "begintime=" + (PlaybackTest.FIRST_FILE + 600))));
        assertEquals("10:00", PlaybackTest.text(activity, R.id.tv_time_max));
        SeekBar seekBar = (SeekBar) activity.findViewById(R.id.playback_seekbar);
        // Progress strictly between 0 and 60 shows that playback moved without the bar running to
        // 60 within the wait.
        assertTrue(AppHost.waitFor(activity, 20000, () -> PlaybackTest.frames.get() > 10
                && !"00:00".equals(PlaybackTest.text(activity, R.id.tv_time_now))
                && seekBar.getProgress() > 0 && seekBar.getProgress() < 60));
        assertTrue(AppHost.waitFor(activity, 5000, () -> !ShadowDialog.getLatestDialog().isShowing()));

        // 转到后台（surface 销毁）：不再向停止的解码器送帧
        activity.findViewById(R.id.playback_sv).setVisibility(View.GONE);
        AppHost.idle(activity, 300);
        int stopped = PlaybackTest.frames.get();
        AppHost.idle(activity, 1000);
        assertEquals(stopped, PlaybackTest.frames.get());
    }

    /** 30 秒无应答：加载框关掉并提示超时；每分钟一次心跳；离开时停止心跳，释放 AudioTrack */
    @Test
    public void timeoutHeartbeatAndDestroy() throws Exception {
        // The heartbeat depends on DataService being registered, which setUp does not do.
        AppHost.service(DataService.class).isRegist = true; // 主页面登录时已注册
        activity.showProgressDialog();
        // Advancing the main looper 30 s without a server reply triggers the timeout: the dialog
        // closes and the timeout toast shows.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(30));
        assertFalse(ShadowDialog.getLatestDialog().isShowing());
        assertTrue(PlaybackTest.toasted(R.string.request_timeout));

        // Another 30 s makes a full minute, when the first heartbeat must reach the servers.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(30));
        assertTrue(AppHost.waitFor(activity, 5000, () -> PlaybackTest.heartbeats(servers) == 1));
        // The second heartbeat, and the check that destroying the activity stops it, are left to
        // PlaybackTest.
        PlaybackTest.secondHeartbeatThenDestroyStopsIt(activity, controller, servers);
    }

    /** 服务器断开数据连接：弹出重连对话框，"连接"重新连上 */
    @Test
    public void droppedConnectionShowsReconnectDialog() throws Exception {
        // Stopping the servers drops the data connection the activity holds.
        servers.stop();
        assertTrue(AppHost.waitFor(activity, 10000, () -> ShadowAlertDialog.getLatestAlertDialog() != null));
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals(activity.getString(R.string.video_disconnected), ((ShadowAlertDialog) Shadow.extract(dialog)).getTitle());

        // The servers are back before "连接" is pressed, so the reconnect it starts can succeed.
        servers = startServers();
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        DataService dataService = AppHost.service(DataService.class);
        assertTrue(AppHost.waitFor(activity, 20000, () -> dataService.isConnect));
    }
}
