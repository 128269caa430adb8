/*
 * Drives ADAS calibration end to end under Robolectric against PlatformServers started by the
 * test: the calibration screen inside MainActivity, and CalibrationActivity on its own. setUp
 * registers an AVC decoder whose callback counts every queued input and flags inputs without a
 * leading start code, so tests can tell that video reached the codec and that only framed data
 * did. Each MainActivity test logs in and picks the vehicle through AppHost.call, then enters
 * calibration. Assertions check the requests the servers recorded, line positions in screen
 * pixels, and the saved centre in a 720x576 frame.
 */
package com.galravio.bysk;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.drawable.ColorDrawable;
import android.media.MediaCodec;
import android.media.MediaFormat;
import android.os.Looper;
import android.support.v4.view.ViewPager;
import android.view.View;
import android.webkit.WebView;
import android.widget.EditText;

import com.galravio.bysk.app.IContants;
import com.galravio.bysk.bean.User;
import com.galravio.bysk.bean.Vehicle;
import com.galravio.bysk.launcher.AppHost;
import com.galravio.bysk.service.DataService;
import com.galravio.bysk.utils.CommonUtil;
import com.galravio.bysk.view.AdJustLineViewPager;
import com.google.gson.Gson;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowMediaCodec;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;

import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.time.Duration;
import java.util.Map;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicInteger;

import stubserver.PlatformServers;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** ADAS 标定：MainActivity 中与 CalibrationActivity 中，对着替身服务器 */
@RunWith(RobolectricTestRunner.class)
public class AdasCalibrationTest {

    private static final String DEVICE = "13800000001";
    /**
     * terminalNo is set to DEVICE so request URLs and saved parameters can be matched against it.
     */
    private static final String VEHICLE = "{\"plate\":\"粤B12345\",\"vid\":1,\"type\":\"部标\",\"terminalNo\":\"" + DEVICE
            + "\",\"state\":1,\"ACC\":0,\"cameraLine\":\"[1,2,3,4]\",\"SpecialSign\":\"0\"}";
    private static final String USER = "{\"name\":\"demo\",\"sid\":\"demo-token\"}";

    private PlatformServers servers;
    /** 送进 H.264 解码器的帧数 */
    private final AtomicInteger frames = new AtomicInteger();
    /** 送进解码器的不是 H.264 帧（不以起始码 00 00 00 01 开头）的次数 */
    private final AtomicInteger notFrames = new AtomicInteger();

    @Before
    public void setUp() throws Exception {
        AppHost.prepare();
        ShadowMediaCodec.addDecoder(MediaFormat.MIMETYPE_VIDEO_AVC, new ShadowMediaCodec.CodecConfig(256 * 1024, 256 * 1024,
                (in, out) -> {
                    frames.incrementAndGet();
                    // Only bytes 0 and 3 from the buffer position are checked, so for example 00
                    // xx xx 01 counts as a frame.
                    if (in.get(in.position()) != 0 || in.get(in.position() + 3) != 1) {
                        notFrames.incrementAndGet();
                    }
                    // Echoes the input as the decoded output.
                    out.put(in);
                }));
    }

    @After
    public void tearDown() {
        if (servers != null) {
            servers.stop();
        }
    }

    private void startServers() throws Exception {
        servers = PlatformServers.start(new PlatformServers.Options());
    }

    /**
     * Substring match over every recorded request, so a prefix such as 'setAdasParam.do' matches
     * whatever query follows it.
     */
    private boolean requested(String part) {
        return servers.requests().stream().anyMatch(r -> r.contains(part));
    }

    private static int color(View line) {
        return ((ColorDrawable) line.getBackground()).getColor();
    }

    /** 点标定按钮，等参数的应答填好字段 */
    private static void enter(MainActivity activity) {
        EditText height = (EditText) activity.findViewById(R.id.et_camera_mounting_height);
        // Clearing the field first makes the wait observe the new response, not text left from an
        // earlier entry; re-entering after an exit in the second test depends on this.
        height.setText("");
        activity.findViewById(R.id.img_calibration).performClick();
        assertTrue(AppHost.waitFor(activity, 20000, () -> height.getText().length() > 0));
    }

    /** 用户与车辆已选好 */
    private MainActivity startWithVehicle() throws Exception {
        startServers();
        MainActivity activity = AppHost.startMain();
        AppHost.call(activity, "LoginUser", USER);
        AppHost.call(activity, "MapVeh", VEHICLE);
        return activity;
    }

    /** 通道 2 的画面进了解码器，playback_sv 的占位图已去掉 */
    private boolean playing(MainActivity activity) {
        View sv = activity.findViewById(R.id.playback_sv);
        return AppHost.waitFor(activity, 20000, () -> frames.get() > 0 && sv.getBackground() == null);
    }

    private static String fields(MainActivity activity) {
        StringBuilder s = new StringBuilder();
        for (int id : new int[]{R.id.et_camera_mounting_height, R.id.et_camera_to_the_bumper, R.id.et_camera_away_from_left_wheel,
                R.id.et_camera_distance_from_right_wheel, R.id.et_camera_distance_from_wheel}) {
            s.append(((EditText) activity.findViewById(id)).getText()).append(' ');
        }
        // Joins the five values in layout order with spaces; trim drops the trailing space, giving
        // e.g. '130 180 90 90 150'.
        return s.toString().trim();
    }

    private static void click(MainActivity activity, int id, int times) {
        for (int i = 0; i < times; i++) {
            activity.findViewById(id).performClick();
        }
    }

    @Test
    public void mainActivityShowsParametersAndSavesMovedLine() throws Exception {
        MainActivity activity = startWithVehicle();
        View sv = activity.findViewById(R.id.playback_sv);
        View vertical = activity.findViewById(R.id.vertical_line);
        View horizontal = activity.findViewById(R.id.horizontal_line);
        int width = CommonUtil.getScreenWidth(activity);
        int height = sv.getHeight();
        enter(activity);
        assertTrue(requested("realMediaReq.do?device=" + DEVICE + "&channel=2&"));
        assertTrue(requested("getAdasParam.do?device=" + DEVICE));
        assertTrue(shadowOf((WebView) activity.findViewById(R.id.webview)).getLastEvaluatedJavascript()
                .contains("\"EnterAdasCalibration\""));
        assertEquals(View.VISIBLE, activity.findViewById(R.id.layout_adas).getVisibility());
        // 默认参数：中心在画面正中（按应答时 playback_sv 的大小），五个距离
        assertTrue(height > 0);
        // The default centre is half the screen width and half of playback_sv's height, as
        // measured before entering.
        assertEquals(width / 2f, vertical.getTranslationX(), 0.01);
        assertEquals(height / 2f, horizontal.getTranslationY(), 0.01);
        assertEquals("130 180 90 90 150", fields(activity));
        // 通道 2 的画面在 playback_sv 上播放
        assertTrue(playing(activity));

        activity.findViewById(R.id.btn_next).performClick();
        assertEquals(View.GONE, activity.findViewById(R.id.parameter_setting_ll).getVisibility());
        assertEquals(View.VISIBLE, activity.findViewById(R.id.adjustline_ll).getVisibility());
        activity.findViewById(R.id.iv_right).performClick();
        // One tap to the right moves the vertical line by 5 px and turns it green while it is
        // inside its range.
        assertEquals(width / 2f + 5, vertical.getTranslationX(), 0.01);
        assertEquals(activity.getResources().getColor(R.color.common_green), color(vertical));
        ((EditText) activity.findViewById(R.id.et_camera_mounting_height)).setText("140");
        activity.findViewById(R.id.setting_btn).performClick();
        assertTrue(AppHost.waitFor(activity, 10000, () -> requested("setAdasParam.do")));
        Map<String, Integer> saved = servers.adasParams(DEVICE);
        // centerX is the screen position scaled to a 720-wide frame. For example, width 1080 and
        // translation 545 give 545*720/1080 ≈ 363.3; delta 1 absorbs the integer rounding.
        assertEquals((width / 2f + 5) * 720 / width, saved.get("centerX"), 1);
        // The translation is truncated before scaling to a 576-high frame, and delta 1 allows for
        // rounding in the saved value.
        assertEquals((int) horizontal.getTranslationY() * 576f / sv.getHeight(), saved.get("centerY"), 1);
        assertEquals(140, (int) saved.get("cameraInstallHeight"));
        assertEquals(150, (int) saved.get("cameraToAxleDistance"));

        AppHost.call(activity, "ExitAdasCalibration", "null");
        // Exiting must stop channel 2 through realMediaCtrl with ctrlcmd=0, then reset both lines
        // to 0 and bring back the first page.
        assertTrue(AppHost.waitFor(activity, 10000,
                () -> requested("realMediaCtrl.do?device=" + DEVICE + "&protocolType=1&channel=2&ctrlcmd=0")));
        assertEquals(0f, vertical.getTranslationX(), 0);
        assertEquals(0f, horizontal.getTranslationY(), 0);
        assertEquals(View.VISIBLE, activity.findViewById(R.id.parameter_setting_ll).getVisibility());
        assertEquals(View.GONE, activity.findViewById(R.id.adjustline_ll).getVisibility());
    }

    @Test
    public void linesStopAtTheirBoundsAndComeBackWhereSaved() throws Exception {
        MainActivity activity = startWithVehicle();
        enter(activity);
        assertTrue(playing(activity));
        View sv = activity.findViewById(R.id.playback_sv);
        View vertical = activity.findViewById(R.id.vertical_line);
        View horizontal = activity.findViewById(R.id.horizontal_line);
        int w = CommonUtil.getScreenWidth(activity), h = sv.getHeight();
        int red = activity.getResources().getColor(R.color.red), green = activity.getResources().getColor(R.color.common_green);
        activity.findViewById(R.id.btn_next).performClick();

        // Taps past a bound leave the line exactly at it: w/3 on the left, w - w/3 on the right,
        // h/2 - h/8 above and h/2 + h/6 below. For example, a 1080 width gives 360 and 720. Red
        // marks a line held at a bound.
        click(activity, R.id.iv_left, 30);
        assertEquals(w / 3, vertical.getTranslationX(), 0);
        assertEquals(red, color(vertical));
        click(activity, R.id.iv_right, 1);
        assertEquals(w / 3 + 5, vertical.getTranslationX(), 0);
        assertEquals(green, color(vertical));
        click(activity, R.id.iv_right, 30);
        assertEquals(w - w / 3, vertical.getTranslationX(), 0);
        assertEquals(red, color(vertical));
        click(activity, R.id.iv_up, 30);
        assertEquals(h / 2 - h / 8, horizontal.getTranslationY(), 0);
        assertEquals(red, color(horizontal));
        click(activity, R.id.iv_down, 30);
        assertEquals(h / 2 + h / 6, horizontal.getTranslationY(), 0);
        assertEquals(red, color(horizontal));

        // 存下的中心（720x576 画面里）再次进入时换回屏幕坐标，线回到存时的位置
        activity.findViewById(R.id.setting_btn).performClick();
        assertTrue(AppHost.waitFor(activity, 10000, () -> requested("setAdasParam.do")));
        AppHost.call(activity, "ExitAdasCalibration", "null");
        enter(activity);
        Map<String, Integer> saved = servers.adasParams(DEVICE);
        // Re-entering converts the stored 720x576 centre back to screen pixels, and the lines land
        // within 1 px of where they were saved.
        assertEquals(w * saved.get("centerX") / 720f, vertical.getTranslationX(), 0.01);
        assertEquals(h * saved.get("centerY") / 576f, horizontal.getTranslationY(), 0.01);
        assertEquals(w - w / 3, vertical.getTranslationX(), 1);
        assertEquals(h / 2 + h / 6, horizontal.getTranslationY(), 1);
        // The distances were not edited in this test, so the defaults come back.
        assertEquals("130 180 90 90 150", fields(activity));
    }

    /**
     * Carries the same user and vehicle as the MainActivity tests, turned into the beans
     * CalibrationActivity reads from its extras.
     */
    private static Intent calibrationIntent() {
        Gson gson = new Gson();
        return new Intent(AppHost.app(), CalibrationActivity.class)
                .putExtra("userInfo", gson.fromJson(USER, User.class))
                .putExtra("vehicleInfo", gson.fromJson(VEHICLE, Vehicle.class));
    }

    @Test
    public void calibrationActivityPlaysAdasCameraAndTurnsPages() throws Exception {
        startServers();
        CalibrationActivity activity = Robolectric.buildActivity(CalibrationActivity.class, calibrationIntent()).setup().get();
        assertTrue(AppHost.waitFor(activity, 20000, () -> frames.get() > 0));
        // CalibrationActivity registers with the user's sid as token before requesting channel 2.
        assertTrue(requested("register.do?token=demo-token"));
        assertTrue(requested("realMediaReq.do?device=" + DEVICE + "&channel=2&"));

        ViewPager pager = (ViewPager) activity.findViewById(R.id.calibration_viewpager);
        assertEquals(0, pager.getCurrentItem());
        activity.findViewById(R.id.btn_next).performClick();
        // Lets the ViewPager's page scroll settle before the current item is checked.
        AppHost.idle(activity, 300);
        assertEquals(1, pager.getCurrentItem());
        activity.findViewById(R.id.iv_left).performClick();
        assertEquals("test", ShadowToast.getTextOfLatestToast());
        // 保存按钮向监听者报 NEXT
        AdJustLineViewPager adjust = ReflectionHelpers.getField(activity, "adJustLineViewPager");
        // A one-element array lets the lambda record the type the listener reports.
        int[] type = {0};
        adjust.setOnSettingOnClickListener(t -> type[0] = t);
        adjust.getView().findViewById(R.id.setting_btn).performClick();
        assertEquals(CalibrationActivity.NEXT, type[0]);
    }

    @Test
    public void calibrationActivityOffersReconnectWhenConnectionDrops() throws Exception {
        // Binds the data-service address and port directly instead of starting the servers, so the
        // test controls the connection. It accepts the client, waits, then closes with linger 0,
        // which resets the connection.
        try (ServerSocket listener = new ServerSocket(IContants.DATA_PORT, 1, InetAddress.getByName(IContants.ADDRESS))) {
            listener.setSoTimeout(20000);
            CalibrationActivity activity = Robolectric.buildActivity(CalibrationActivity.class, calibrationIntent()).setup().get();
            try (Socket client = listener.accept()) {
                AppHost.idle(activity, 500);
                client.setSoLinger(true, 0);
            }
            // The dropped connection must show a dialog titled video_disconnected within 10 s.
            assertTrue(AppHost.waitFor(activity, 10000, () -> ShadowAlertDialog.getLatestAlertDialog() != null));
            AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
            assertTrue(dialog.isShowing());
            assertEquals(activity.getString(R.string.video_disconnected), shadowOf(dialog).getTitle().toString());
            // 连接：数据服务重新连上
            dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
            AppHost.idle(activity, 300);
            // A second accept proves the positive button reconnected to the data port; otherwise
            // it fails after the 20 s socket timeout.
            listener.accept().close();
        }
    }

    /**
     * 坏消息之后照常播放，socket 的原始数据块不进解码器；转到后台（surface 销毁）不再送帧，解码器没有空闲输入缓冲时送帧也不卡住，回来后接着播；
     * 每分钟一次心跳；离开时停止心跳并释放解码器与 AudioTrack
     */
    @Test
    public void calibrationActivityLifecycle() throws Exception {
        startServers();
        ActivityController<CalibrationActivity> controller = Robolectric.buildActivity(CalibrationActivity.class, calibrationIntent());
        CalibrationActivity activity = controller.get();
        // A malformed message delivered before setup must not stop later playback. notFrames
        // staying 0 shows that raw socket chunks never reach the codec.
        activity.onData("{\"session\":\"x\",\"status\":}"); // 先到一条坏消息
        controller.setup();
        assertTrue(AppHost.waitFor(activity, 20000, () -> frames.get() > 0));
        assertEquals(0, notFrames.get());

        View sv = activity.findViewById(R.id.calibration_sv);
        // Hiding the view destroys its surface, as when the activity goes to the background. After
        // a 300 ms settle, the frame count must stay flat for another second.
        sv.setVisibility(View.GONE);
        AppHost.idle(activity, 300);
        int stopped = frames.get();
        AppHost.idle(activity, 1000);
        assertEquals(stopped, frames.get());
        // 解码器没有空闲的输入缓冲：送帧只等一会儿
        MediaCodec busy = MediaCodec.createDecoderByType(MediaFormat.MIMETYPE_VIDEO_AVC);
        busy.configure(MediaFormat.createVideoFormat(MediaFormat.MIMETYPE_VIDEO_AVC, 960, 720), null, null, 0);
        busy.start();
        // Drains every free input buffer so the codec has none left.
        while (busy.dequeueInputBuffer(0) >= 0) {
        }
        // playVideo on a codec with no free input must return within 5 s on another thread;
        // otherwise get throws TimeoutException.
        CompletableFuture.runAsync(() -> activity.playVideo(busy, new byte[]{0, 0, 0, 1, 0x65})).get(5, TimeUnit.SECONDS);
        int seen = frames.get();
        sv.setVisibility(View.VISIBLE);
        assertTrue(AppHost.waitFor(activity, 10000, () -> frames.get() > seen));

        // Marks the data service as registered, as a MainActivity login would, so heartbeats are
        // sent.
        AppHost.service(DataService.class).isRegist = true; // 主页面登录时已注册
        // Advancing the main looper by 60 s must produce exactly one heartbeat. The PlaybackTest
        // helper then checks the second heartbeat and that destroying the activity stops them.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(60));
        assertTrue(AppHost.waitFor(activity, 5000, () -> PlaybackTest.heartbeats(servers) == 1));
        PlaybackTest.secondHeartbeatThenDestroyStopsIt(activity, controller, servers);
    }
}
