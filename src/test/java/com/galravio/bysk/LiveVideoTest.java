/*
 * Exercises live video against the stub platform servers: bridge calls log in, pick a vehicle and
 * start playback, then the tests check the per-tile decode threads, VideoService's isPlay flag and
 * the requests the servers received. Before each test, fresh servers are started and AppHost is
 * prepared; after it, the servers are stopped. loginAndPlay is the shared precondition for most
 * tests, waiting in turn for the data connection, for registration after LoginUser, and for isPlay
 * after PlayVideo. Decode progress is read from AppHost.PICTURES, a per-thread counter, using
 * decode threads taken from RealTimeVideoPager fields by reflection.
 */
package com.galravio.bysk;

import android.content.Intent;
import android.content.ServiceConnection;
import android.support.v4.view.ViewPager;
import android.view.View;
import android.widget.ToggleButton;

import com.galravio.bysk.launcher.AppHost;
import com.galravio.bysk.service.DataService;
import com.galravio.bysk.service.VideoService;
import com.galravio.bysk.view.RealTimeVideoPager;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;

import java.util.Arrays;
import java.util.HashSet;
import java.util.List;
import java.util.stream.IntStream;

import stubserver.PlatformServers;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** 实时视频：登录、选车、播放，第 1 路的画面进入第 1 格的解码器，别的开关不关声音；关掉播放按钮就关流并发 realMediaCtrl；划走的页结束解码线程 */
@RunWith(RobolectricTestRunner.class)
public class LiveVideoTest {

    /**
     * Vehicle JSON as the page sends it; cameraLine lists four channels, one page of four tiles,
     * and the tests build other vehicles by string replacement of vid, terminalNo or cameraLine.
     */
    static final String VEHICLE = "{\"plate\":\"粤B12345\",\"vid\":1,\"type\":\"部标\",\"terminalNo\":\"13800000001\","
            + "\"state\":1,\"ACC\":0,\"cameraLine\":\"[1,2,3,4]\",\"SpecialSign\":\"0\"}";
    /** 实时页上四路画面各自的解码线程 */
    static final String[] DECODE_THREADS = {"mFirstDecodeThread", "mSecondDecodeThread", "mThirdDecodeThread", "mFourthDecodeThread"};

    PlatformServers servers;

    @Before
    public void setUp() throws Exception {
        servers = PlatformServers.start(new PlatformServers.Options());
        AppHost.prepare();
    }

    @After
    public void tearDown() {
        servers.stop();
    }

    @Test
    public void loginVehiclePlayFeedsChannelOneDecoder() throws Exception {
        MainActivity activity = AppHost.startMain();
        loginAndPlay(activity);

        // Element 0 is the first page; its first decode thread serves tile 1, which shows channel
        // 1.
        RealTimeVideoPager pager = ((RealTimeVideoPager[]) ReflectionHelpers.getField(activity, "realTimeVideoPagers"))[0];
        Thread firstTile = ReflectionHelpers.getField(pager, DECODE_THREADS[0]);
        // At least 15 pictures within 30 s shows channel 1's stream reaching tile 1's decoder.
        assertTrue(AppHost.waitFor(activity, 30000, () -> AppHost.PICTURES.getOrDefault(firstTile, 0) >= 15));
        assertEquals(View.GONE, pager.getView().findViewById(R.id.realtime_play1).getVisibility());
        assertFalse(ShadowDialog.getLatestDialog().isShowing());

        // 开第 1 路的声音，再点码流开关：声音仍开着
        View page = pager.getView();
        page.findViewById(R.id.toggle_voice1).performClick();
        page.findViewById(R.id.toggle_code).performClick();
        assertTrue(((ToggleButton) page.findViewById(R.id.toggle_voice1)).isChecked());

        // Turning the global play toggle off must produce four realMediaCtrl requests at the
        // servers, as many as VEHICLE's channels, and clear isPlay.
        activity.findViewById(R.id.toggle_realtime_play).performClick();
        assertTrue(AppHost.waitFor(activity, 10000,
                () -> servers.requests().stream().filter(r -> r.contains("/realMediaCtrl.do")).count() == 4));
        assertFalse(AppHost.service(VideoService.class).isPlay);
    }

    /** 十二路的车：划到第 3 页时第 1 页被销毁，它的四个解码线程结束 */
    @Test
    public void pageSwipedAwayEndsItsDecodeThreads() throws Exception {
        MainActivity activity = AppHost.startMain();
        DataService data = AppHost.service(DataService.class);
        assertTrue(AppHost.waitFor(activity, 20000, () -> data.isConnect));
        AppHost.call(activity, "LoginUser", "{\"name\":\"demo\",\"sid\":\"demo-token\"}");
        // Twelve channels give three pages of four tiles.
        AppHost.call(activity, "MapVeh", VEHICLE.replace("[1,2,3,4]", "[1,2,3,4,5,6,7,8,9,10,11,12]"));
        // Switching to the live view alone starts the first page's decode threads; no PlayVideo is
        // sent in this test.
        AppHost.call(activity, "HeaderViewToPlayView", "\"3\"");

        RealTimeVideoPager first = ((RealTimeVideoPager[]) ReflectionHelpers.getField(activity, "realTimeVideoPagers"))[0];
        Thread[] threads = new Thread[4];
        for (int i = 0; i < 4; i++) {
            threads[i] = ReflectionHelpers.getField(first, DECODE_THREADS[i]);
            assertTrue(threads[i].isAlive());
        }
        ViewPager pages = (ViewPager) activity.findViewById(R.id.realtime_video_viewpager);
        // Moving to page 1 and then page 2, with idle time between, leaves page 0 two pages from
        // the current one, so the pager destroys it.
        pages.setCurrentItem(1);
        AppHost.idle(activity, 1500);
        pages.setCurrentItem(2);
        // All four threads captured before the swipe must have ended within 5 s.
        assertTrue(AppHost.waitFor(activity, 5000, () -> Arrays.stream(threads).noneMatch(Thread::isAlive)));
    }

    /** 登录、选车，在实时页播放 VEHICLE，等到它的流连上 */
    private static void loginAndPlay(MainActivity activity) {
        DataService data = AppHost.service(DataService.class);
        // Waits for the data connection before LoginUser, then for registration before choosing
        // the vehicle, so PlayVideo is sent only once both hold.
        assertTrue(AppHost.waitFor(activity, 20000, () -> data.isConnect));
        AppHost.call(activity, "LoginUser", "{\"name\":\"demo\",\"sid\":\"demo-token\"}");
        assertTrue(AppHost.waitFor(activity, 20000, () -> data.isRegist));
        AppHost.call(activity, "MapVeh", VEHICLE);
        AppHost.call(activity, "HeaderViewToPlayView", "\"3\"");
        AppHost.call(activity, "PlayVideo", VEHICLE);
        // isPlay turning true is taken as the stream having connected.
        assertTrue(AppHost.waitFor(activity, 20000, () -> AppHost.service(VideoService.class).isPlay));
    }

    /** 播放中页面要播另一辆车：播的是那辆车的各路；之后服务器回 status 17：关闭视频并提示其 info */
    @Test
    public void playVideoOfAnotherVehicleSwitchesAndStatus17ClosesVideo() throws Exception {
        MainActivity activity = AppHost.startMain();
        loginAndPlay(activity);
        // The second vehicle differs only in vid and terminalNo.
        AppHost.call(activity, "PlayVideo", VEHICLE.replace("\"vid\":1", "\"vid\":2").replace("13800000001", "13800000002"));
        // Each openedVideo entry starts with a terminal number and an underscore; every entry must
        // switch to the second vehicle's number.
        assertTrue(AppHost.waitFor(activity, 20000, () -> Arrays.stream(
                (String[]) ReflectionHelpers.getField(activity, "openedVideo")).allMatch(v -> v.startsWith("13800000002_"))));
        // 等四路都连上、收到那辆车的画面，免得某路连上的消息晚于下面的关闭
        RealTimeVideoPager pager = ((RealTimeVideoPager[]) ReflectionHelpers.getField(activity, "realTimeVideoPagers"))[0];
        Thread[] tiles = new Thread[4];
        int[] before = new int[4];
        for (int i = 0; i < 4; i++) {
            tiles[i] = ReflectionHelpers.getField(pager, DECODE_THREADS[i]);
            // Baseline counts, so the wait below needs 10 new pictures per tile rather than
            // counting pictures left from the first vehicle.
            before[i] = AppHost.PICTURES.getOrDefault(tiles[i], 0);
        }
        assertTrue(AppHost.waitFor(activity, 20000, () -> IntStream.range(0, 4)
                .allMatch(i -> AppHost.PICTURES.getOrDefault(tiles[i], 0) >= before[i] + 10)));

        // Delivered straight to onData as if from the server; playback must stop synchronously,
        // because isPlay is checked here without waiting.
        activity.onData("{\"session\":\"x\",\"status\":17,\"info\":\"账号已在别处登录\"}");
        assertFalse(AppHost.service(VideoService.class).isPlay);
        assertTrue(ShadowToast.showedToast("账号已在别处登录"));
    }

    /** 播放中离开（onStop 关流并解绑服务），之后销毁：每个服务只解绑一次 */
    @Test
    public void stopWhilePlayingThenDestroyUnbindsEachServiceOnce() throws Exception {
        // Built with a controller instead of AppHost.startMain, so the test drives pause, stop and
        // destroy itself.
        ActivityController<MainActivity> main = Robolectric.buildActivity(MainActivity.class,
                new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER)).setup();
        loginAndPlay(main.get());
        main.pause().stop().destroy();
        List<ServiceConnection> unbound = shadowOf(AppHost.app()).getUnboundServiceConnections();
        // The set of unbound connections matches the list in size only if no connection was
        // unbound twice, covering onStop's unbind followed by onDestroy.
        assertEquals(new HashSet<>(unbound).size(), unbound.size());
    }
}
