/*
 * Calls JsApi methods the way page script would, through AppHost.call with a method name and a
 * JSON argument, and checks what MainActivity does with each. Replies to the page appear as the
 * last script evaluated on the WebView shadow. pageAnswers feeds the page's reply into that
 * script's callback and idles the activity so the reply is handled. Each test gets fresh stub
 * servers and a started MainActivity from start(), and stop() shuts the servers down afterwards.
 */
package com.galravio.bysk;

import android.content.pm.ActivityInfo;
import android.os.Environment;
import android.view.KeyEvent;
import android.view.View;
import android.webkit.WebView;
import android.widget.RelativeLayout;

import com.galravio.bysk.launcher.AppHost;
import com.galravio.bysk.utils.CommonUtil;
import com.galravio.bysk.utils.DimensionUtils;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.security.Permission;
import java.util.Base64;
import java.util.concurrent.atomic.AtomicInteger;

import javax.imageio.ImageIO;

import stubserver.PlatformServers;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** H5 页面的命令：像页面脚本那样经 DSBridge 替身调用 JsApi，看 MainActivity 的结果 */
@RunWith(RobolectricTestRunner.class)
public class PageCommandsTest {

    private PlatformServers servers;
    private MainActivity activity;

    @Before
    public void start() throws Exception {
        servers = PlatformServers.start(new PlatformServers.Options());
        AppHost.prepare();
        activity = AppHost.startMain();
    }

    @After
    public void stop() {
        servers.stop();
    }

    private String call(String method, String json) {
        return AppHost.call(activity, method, json);
    }

    /** 原生端最近一次交给页面执行的脚本，及页面对它的回答 */
    private String lastScript() {
        // Only the latest script is kept, so each check must read it right after the call that
        // produced it.
        return shadowOf((WebView) activity.findViewById(R.id.webview)).getLastEvaluatedJavascript();
    }

    private void pageAnswers(String json) {
        // Idles 100 ms after answering, so work the answer triggers on the main thread runs before
        // the test looks.
        shadowOf((WebView) activity.findViewById(R.id.webview)).getLastEvaluatedJavascriptCallback().onReceiveValue(json);
        AppHost.idle(activity, 100);
    }

    @Test
    public void loadFinishAndCustomCodeAnswerCustomerCodeAndTestMethodsAnswer() {
        assertEquals(View.VISIBLE, activity.findViewById(R.id.splash).getVisibility());
        // LoadWebFinish returns nothing synchronously; it hides the splash and replies to the page
        // through callback 0.
        assertNull(call("LoadWebFinish", "null"));
        assertEquals(View.GONE, activity.findViewById(R.id.splash).getVisibility());
        assertEquals("window.__dsbCallback(0,[\"FC62B\"])", lastScript());
        call("CustomCode", "null");
        // CustomCode must push exactly the same callback script as LoadWebFinish.
        assertEquals("window.__dsbCallback(0,[\"FC62B\"])", lastScript());

        assertEquals("[\"hi［syn call］\"]", call("testSyn", "\"hi\""));
        assertEquals("[\"testNoArgSyn   called [ syn call]\"]", call("testNoArgSyn", "null"));
        call("testAsyn", "null");
        // Either key order of the JSON object is accepted.
        assertTrue(lastScript(), lastScript().matches(".*\\{(\"flag\":0,\"msg\":\"更新失败\"|\"msg\":\"更新失败\",\"flag\":0)\\}.*"));
        call("testNoArgAsyn", "null");
        assertEquals("window.__dsbCallback(0,[\"testNoArgAsyn   called [ asyn call]\"])", lastScript());
        // testNever returns null synchronously.
        assertNull(call("testNever", "{\"msg\":\"x\"}"));
    }

    @Test
    public void permissionsSearchDrawerAndHorizontalMoveTheViews() {
        View play = activity.findViewById(R.id.toggle_realtime_play);
        View talk = activity.findViewById(R.id.img_talk_back);
        // With only this permission, the play toggle shows and talk-back hides; the next call,
        // with another permission plus an unknown one, reverses both.
        call("UserPermissions", "{\"permissions\":[\"M02SM01F01\"]}");
        assertEquals(View.VISIBLE, play.getVisibility());
        assertEquals(View.GONE, talk.getVisibility());
        call("UserPermissions", "{\"permissions\":[\"M02SM01F03\",\"X\"]}");
        assertEquals(View.GONE, play.getVisibility());
        assertEquals(View.VISIBLE, talk.getVisibility());

        View live = activity.findViewById(R.id.layout_realtime);
        call("SearchIsShow", "true");
        // The live layout's top margin is 251 dp with search shown and 90 dp without, converted
        // with dip2px.
        assertEquals(DimensionUtils.dip2px(activity, 251), ((RelativeLayout.LayoutParams) live.getLayoutParams()).topMargin);
        call("SearchIsShow", "false");
        assertEquals(DimensionUtils.dip2px(activity, 90), ((RelativeLayout.LayoutParams) live.getLayoutParams()).topMargin);
        call("DrawIsShow", "true");
        // The drawer move is animated; 600 ms of idle lets it finish before translationX is read.
        AppHost.idle(activity, 600);
        // Showing the drawer slides the live layout a full screen width to the side; hiding it
        // returns the layout to 0.
        assertEquals(CommonUtil.getScreenWidth(activity), live.getTranslationX(), 0.5f);
        call("DrawIsShow", "false");
        AppHost.idle(activity, 600);
        assertEquals(0f, live.getTranslationX(), 0.5f);

        call("HorizontalOff", "true");
        assertEquals(ActivityInfo.SCREEN_ORIENTATION_SENSOR_LANDSCAPE, activity.getRequestedOrientation());
        // Landscape qualifiers are set before the false call, so that call runs with the activity
        // in landscape.
        RuntimeEnvironment.setQualifiers("+land");
        call("HorizontalOff", "false");
        assertEquals(ActivityInfo.SCREEN_ORIENTATION_SENSOR_PORTRAIT, activity.getRequestedOrientation());
    }

    @Test
    public void downloadImageSavesItInGallery() throws Exception {
        // A 20x10 black PNG, sent base64-encoded in a data URI as the page would send it.
        BufferedImage image = new BufferedImage(20, 10, BufferedImage.TYPE_INT_RGB);
        ByteArrayOutputStream png = new ByteArrayOutputStream();
        ImageIO.write(image, "png", png);
        call("DownloadImage", "\"data:image/png;base64," + Base64.getEncoder().encodeToString(png.toByteArray()) + "\"");
        // Exactly one non-empty .jpg must appear in the Boohee folder of external storage.
        File[] saved = new File(Environment.getExternalStorageDirectory(), "Boohee").listFiles();
        assertEquals(1, saved.length);
        assertTrue(saved[0].getName().endsWith(".jpg") && saved[0].length() > 0);
        assertEquals("图片保存成功", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void backKeyAsksThePageAndSecondPressExitsAndQuitProgramEndsTheApp() {
        KeyEvent back = new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK);
        // Back asks the page through its PageGoBack handler. A false answer leaves the activity
        // without a toast. A true answer on the next press shows the exit prompt without
        // finishing. A true answer on the third press finishes the activity.
        activity.dispatchKeyEvent(back);
        AppHost.idle(activity, 100);
        assertTrue(lastScript(), lastScript().contains("__dsbHandlers[\"PageGoBack\"]"));
        pageAnswers("[false]");
        assertNull(ShadowToast.getLatestToast());
        activity.dispatchKeyEvent(back);
        AppHost.idle(activity, 100);
        pageAnswers("[true]");
        assertEquals(activity.getString(R.string.exit_program), ShadowToast.getTextOfLatestToast());
        assertFalse(activity.isFinishing());
        activity.dispatchKeyEvent(back);
        AppHost.idle(activity, 100);
        pageAnswers("[true]");
        assertTrue(activity.isFinishing());

        AtomicInteger exit = new AtomicInteger(-1);
        // This manager turns System.exit into a recorded status plus an exception, so
        // QuitProgram's exit code can be seen without ending the test JVM; checkPermission allows
        // everything else.
        System.setSecurityManager(new SecurityManager() {
            @Override
            public void checkPermission(Permission perm) {
            }

            @Override
            public void checkExit(int status) {
                exit.set(status);
                throw new SecurityException("test: no exit");
            }
        });
        try {
            call("QuitProgram", "null");
            // Polls up to 10 s, because the exit may happen after the call returns.
            assertTrue(AppHost.waitFor(activity, 10000, () -> exit.get() == 0));
        } finally {
            // Removed in finally, so later tests run without it.
            System.setSecurityManager(null);
        }
    }
}
