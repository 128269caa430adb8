/*
 * Drives MainActivity's playback page through the same named calls the web layer makes (MapVeh,
 * HeaderViewToPlayView, VideoFileSearch) against a local PlatformServers instance. It then checks
 * the file list, the requests the server recorded, the shown times, the seek bar and the toasts.
 * setUp starts the servers first, registers a video decoder that counts frames in the shared
 * static counter, and only then launches the activity and logs in, so every test starts logged in.
 * Waiting is done with AppHost.waitFor and millisecond timeouts, and simulated time with the main
 * looper's idleFor.
 */
package com.galravio.bysk;

import android.app.Activity;
import android.media.AudioTrack;
import android.media.MediaCodec;
import android.media.MediaFormat;
import android.os.Looper;
import android.support.v4.view.ViewPager;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.SeekBar;
import android.widget.TextView;

import com.galravio.bysk.launcher.AppHost;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowMediaCodec;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;

import java.time.Duration;
import java.util.concurrent.atomic.AtomicInteger;

import stubserver.PlatformServers;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** 录像回放（MainActivity 的回放页）：查询、文件列表、播放、时间与拖动 */
@RunWith(RobolectricTestRunner.class)
public class PlaybackTest {

    /**
     * Searches one hour on channel 1. emptyAnswerAndVehicleChecks changes only the date part to
     * reach a day with no files.
     */
    static final String SEARCH = "{\"time\":\"2024-05-01\",\"startTime\":\"08:00\",\"endTime\":\"09:00\",\"ChannelSelection\":\"1\"}";
    /** 首个文件 2024-05-01 08:00 UTC 起的 10 分钟 */
    static final long FIRST_FILE = 1714550400L;

    /**
     * A new instance is created in setUp and stopped in tearDown, so sent() and heartbeats() only
     * see this test's requests.
     */
    PlatformServers servers;
    MainActivity activity;
    /** 送进视频解码器的帧数 */
    static final AtomicInteger frames = new AtomicInteger();

    /**
     * Builds the MapVeh JSON. Only type, state and ACC vary: ("部标", 1, 0) is what the playable
     * tests use, state 0 gives device_offline, and ACC 1 gives device_acc_offline.
     */
    static String vehicle(String type, int state, int acc) {
        return "{\"plate\":\"粤B12345\",\"vid\":1,\"type\":\"" + type + "\",\"terminalNo\":\"13800000001\",\"state\":" + state
                + ",\"ACC\":" + acc + ",\"cameraLine\":\"[1,2,3,4]\",\"SpecialSign\":\"0\"}";
    }

    /** 解码器：收下整帧（输入缓冲要装得下 I 帧） */
    static void countingDecoder() {
        // The counter is static and outlives a single test, so it is reset whenever the decoder is
        // registered again.
        frames.set(0);
        // Both buffer sizes are 1 << 18 = 262144 bytes, so a whole I-frame fits in one input
        // buffer instead of being cut off.
        ShadowMediaCodec.addDecoder("video/avc", new ShadowMediaCodec.CodecConfig(1 << 18, 1 << 18, (in, out) -> {
            frames.incrementAndGet();
            // Moving position to limit marks the whole input as consumed.
            in.position(in.limit());
        }));
    }

    /**
     * A substring match over every request the servers have recorded so far.
     */
    static boolean sent(PlatformServers servers, String request) {
        return servers.requests().stream().anyMatch(r -> r.contains(request));
    }

    static long heartbeats(PlatformServers servers) {
        return servers.requests().stream().filter(r -> r.contains("cmdReqHeart.do")).count();
    }

    /** 第一次心跳之后：再过一分钟发出第二次；销毁后不再发心跳，AudioTrack 已释放 */
    static void secondHeartbeatThenDestroyStopsIt(Activity activity, ActivityController<?> controller, PlatformServers servers)
            throws InterruptedException {
        // Moves the main looper's clock on by 60 seconds, so the one-minute delay before the next
        // heartbeat passes without real waiting.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(60));
        assertTrue(AppHost.waitFor(activity, 5000, () -> heartbeats(servers) == 2));

        // After destroy, another simulated minute plus half a second of real time must leave the
        // count at 2. This shows the repeating heartbeat was removed and not just delayed.
        controller.destroy();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(60));
        Thread.sleep(500);
        assertEquals(2, heartbeats(servers));
        // audioTrack is read by reflection. STATE_UNINITIALIZED is the state the activity's track
        // is required to be in after destroy.
        assertEquals(AudioTrack.STATE_UNINITIALIZED, ((AudioTrack) ReflectionHelpers.getField(activity, "audioTrack")).getState());
    }

    static boolean toasted(int resId) {
        return ShadowToast.showedToast(AppHost.app().getString(resId));
    }

    /**
     * Only direct children are searched. The first ListView is returned, or null when the pager
     * has none at that level.
     */
    static ListView fileList(View pager) {
        ViewGroup group = (ViewGroup) pager;
        for (int i = 0; i < group.getChildCount(); i++) {
            if (group.getChildAt(i) instanceof ListView) return (ListView) group.getChildAt(i);
        }
        return null;
    }

    static String text(android.app.Activity a, int id) {
        return ((TextView) a.findViewById(id)).getText().toString();
    }

    @Before
    public void setUp() throws Exception {
        // Servers start before the app is prepared, so the app's first connections find them
        // listening.
        servers = PlatformServers.start(new PlatformServers.Options());
        AppHost.prepare();
        // The decoder must be registered before startMain, so the codec the activity creates later
        // is the counting one.
        countingDecoder();
        activity = AppHost.startMain();
        // LoadWebFinish comes before LoginUser, the same order the web layer uses, so the session
        // is logged in before any test step runs.
        AppHost.call(activity, "LoadWebFinish", "\"ok\"");
        AppHost.call(activity, "LoginUser", "{\"name\":\"demo\",\"sid\":\"demo-token\"}");
    }

    @After
    public void tearDown() {
        servers.stop();
    }

    /** 查到的文件列在回放页上，点一个就播放：帧进了解码器，时间走动，离开回放页关闭回放 */
    @Test
    public void searchListPickPlays() {
        AppHost.call(activity, "MapVeh", vehicle("部标", 1, 0));
        AppHost.call(activity, "HeaderViewToPlayView", "\"2\"");
        AppHost.call(activity, "VideoFileSearch", SEARCH);
        ListView list = fileList(activity.findViewById(R.id.playback_viewpager));
        // The search is expected to produce exactly six entries within 15 seconds.
        assertTrue(AppHost.waitFor(activity, 15000, () -> list.getCount() == 6));
        // Once results arrive, the pager moves to page index 1, which holds the list.
        assertEquals(1, ((ViewPager) activity.findViewById(R.id.playback_viewpager)).getCurrentItem());

        list.performItemClick(list, 0, 0);
        // Both substrings must appear. The first file is expected to be opened from its own start
        // time, FIRST_FILE.
        assertTrue(AppHost.waitFor(activity, 10000, () -> sent(servers, "devRecReq.do?") && sent(servers, "begintime=" + FIRST_FILE)));
        // The maximum time is the file length in mm:ss, 10:00 for a 10-minute file.
        assertEquals("10:00", text(activity, R.id.tv_time_max));
        SeekBar seekBar = (SeekBar) activity.findViewById(R.id.playback_seekbar);
        // Progress strictly between 0 and 60 means playback has moved on but is less than a minute
        // into the 600-second file.
        assertTrue(AppHost.waitFor(activity, 20000, () -> frames.get() > 10 && !"00:00".equals(text(activity, R.id.tv_time_now))
                && seekBar.getProgress() > 0 && seekBar.getProgress() < 60));

        // Switching the header to page 3 leaves the playback page. This must close playback, shown
        // by a devRecCtrl request.
        AppHost.call(activity, "HeaderViewToPlayView", "\"3\"");
        assertTrue(AppHost.waitFor(activity, 10000, () -> sent(servers, "devRecCtrl.do?")));
    }

    /** 没有文件的回答只提示；没有车、GPRS、离线、ACC 关的车不查询 */
    @Test
    public void emptyAnswerAndVehicleChecks() {
        AppHost.call(activity, "VideoFileSearch", SEARCH);
        // No vehicle has been selected yet, so the search is refused before anything else is
        // checked.
        assertTrue(AppHost.waitFor(activity, 5000, () -> toasted(R.string.select_vehicle)));
        // Each row is matched by index with the toast at the same position in toasts.
        String[][] cases = {{"GPRS-部标", "1", "0"}, {"部标", "0", "0"}, {"部标", "1", "1"}};
        int[] toasts = {R.string.cannot_play_video, R.string.device_offline, R.string.device_acc_offline};
        for (int i = 0; i < cases.length; i++) {
            AppHost.call(activity, "MapVeh", vehicle(cases[i][0], Integer.parseInt(cases[i][1]), Integer.parseInt(cases[i][2])));
            AppHost.call(activity, "VideoFileSearch", SEARCH);
            // Copied into a local variable so the lambda can capture it.
            int toast = toasts[i];
            assertTrue(AppHost.waitFor(activity, 5000, () -> toasted(toast)));
        }
        // None of the refused searches may reach the server at all.
        assertFalse(sent(servers, "devRecordQuery"));

        AppHost.call(activity, "MapVeh", vehicle("部标", 1, 0));
        AppHost.call(activity, "HeaderViewToPlayView", "\"2\"");
        AppHost.call(activity, "VideoFileSearch", SEARCH.replace("2024-05-01", "2099-01-01"));
        assertTrue(AppHost.waitFor(activity, 10000, () -> toasted(R.string.data_null)));
        // An empty answer must leave the list empty, not keep rows from an earlier search.
        assertEquals(0, fileList(activity.findViewById(R.id.playback_viewpager)).getCount());
    }

    /** 点视频显出控制条，5 秒后隐去；拖到 09:55：从那里重开文件，时间取自流的时间戳；到文件末尾关闭并提示播放结束 */
    @Test
    public void seekReopensAtThatPointAndEnds() {
        AppHost.call(activity, "MapVeh", vehicle("部标", 1, 0));
        AppHost.call(activity, "HeaderViewToPlayView", "\"2\"");
        AppHost.call(activity, "VideoFileSearch", SEARCH);
        ListView list = fileList(activity.findViewById(R.id.playback_viewpager));
        assertTrue(AppHost.waitFor(activity, 15000, () -> list.getCount() == 6));
        list.performItemClick(list, 0, 0);
        assertTrue(AppHost.waitFor(activity, 20000, () -> frames.get() > 0));

        activity.findViewById(R.id.playback_sv).performClick();
        assertEquals(View.VISIBLE, activity.findViewById(R.id.layout_control).getVisibility());
        // The controls are still visible after 4 seconds and gone after 6, which brackets the
        // 5-second hide delay.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(4000));
        assertEquals(View.VISIBLE, activity.findViewById(R.id.layout_control).getVisibility());
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(2000));
        assertEquals(View.GONE, activity.findViewById(R.id.layout_control).getVisibility());
        SeekBar seekBar = (SeekBar) activity.findViewById(R.id.playback_seekbar);
        // The listener methods are called around setProgress, as a user drag would call them, so
        // the activity sees the seek as a finished drag.
        activity.onStartTrackingTouch(seekBar);
        // 595 s is 09:55, five seconds before the 10:00 end.
        seekBar.setProgress(595);
        activity.onStopTrackingTouch(seekBar);
        // The seek reopens the file from that point, so begintime must be FIRST_FILE + 595.
        assertTrue(AppHost.waitFor(activity, 10000, () -> sent(servers, "begintime=" + (FIRST_FILE + 595))));
        // String compareTo works here because the time is zero-padded mm:ss.
        assertTrue(AppHost.waitFor(activity, 20000, () -> text(activity, R.id.tv_time_now).compareTo("09:55") >= 0
                && seekBar.getProgress() >= 595));
        // Playing the last five seconds must end the file with the end_playing toast and then a
        // devRecCtrl close.
        assertTrue(AppHost.waitFor(activity, 20000, () -> toasted(R.string.end_playing)));
        assertTrue(AppHost.waitFor(activity, 10000, () -> sent(servers, "devRecCtrl.do?")));
    }

    /** 解码器没有空的输入缓冲时送一帧：稍等即返回，不会一直等下去 */
    @Test
    public void feedingBusyDecoderReturns() throws Exception {
        MediaCodec codec = MediaCodec.createDecoderByType("video/avc");
        codec.configure(MediaFormat.createVideoFormat("video/avc", 320, 240), null, null, 0);
        codec.start();
        // Takes free input buffers until dequeueInputBuffer(0) returns a negative index, so the
        // codec has none free when playVideo runs.
        while (codec.dequeueInputBuffer(0) >= 0) {
        }
        Thread feed = new Thread(() -> MainActivity.playVideo(codec, new byte[]{0, 0, 0, 1, 0x65}));
        // Made a daemon so that, if playVideo never returns, the thread does not keep the JVM
        // alive after the test.
        feed.setDaemon(true);
        feed.start();
        feed.join(5000);
        // Five seconds after starting, a thread that is still alive means playVideo is still
        // waiting for an input buffer.
        assertFalse(feed.isAlive());
    }
}
