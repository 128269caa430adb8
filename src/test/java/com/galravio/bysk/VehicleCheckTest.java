/*
 * Checks the play button on a live-video tile of MainActivity against PlatformServers. Each
 * vehicle problem must stop playback with its own toast. A mobile network must show a confirmation
 * dialog, and only its positive button starts VideoService playing. The vehicles are
 * LiveVideoTest.VEHICLE with one field replaced, and tapShows checks the latest toast after each
 * tap.
 */
package com.galravio.bysk;

import android.content.DialogInterface;
import android.net.ConnectivityManager;
import android.support.v7.app.AlertDialog;
import android.view.View;

import com.galravio.bysk.launcher.AppHost;
import com.galravio.bysk.service.DataService;
import com.galravio.bysk.service.VideoService;
import com.galravio.bysk.view.RealTimeVideoPager;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;

import stubserver.PlatformServers;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

/** 格子的播放按钮先查车辆：没选车、离线、GPRS 车、本页没有的通道各有提示；移动网络下先问，继续才播放 */
@RunWith(RobolectricTestRunner.class)
public class VehicleCheckTest {

    private MainActivity activity;
    private View page;

    @Test
    public void tilePlayChecksVehicleAndAsksOnMobileData() throws Exception {
        PlatformServers servers = PlatformServers.start(new PlatformServers.Options());
        try {
            AppHost.prepare();
            activity = AppHost.startMain();
            DataService data = AppHost.service(DataService.class);
            assertTrue(AppHost.waitFor(activity, 20000, () -> data.isConnect));
            AppHost.call(activity, "LoginUser", "{\"name\":\"demo\",\"sid\":\"demo-token\"}");
            AppHost.call(activity, "HeaderViewToPlayView", "\"3\"");
            // Reads the first RealTimeVideoPager by reflection and uses its view to find the tile
            // buttons.
            page = ((RealTimeVideoPager[]) ReflectionHelpers.getField(activity, "realTimeVideoPagers"))[0].getView();

            tapShows(R.id.realtime_play1, R.string.select_vehicle);
            // Each replace changes only one field: state 0, a GPRS type, or a camera line with
            // channels 1 and 2 only.
            AppHost.call(activity, "MapVeh", LiveVideoTest.VEHICLE.replace("\"state\":1", "\"state\":0"));
            tapShows(R.id.realtime_play1, R.string.device_offline);
            AppHost.call(activity, "MapVeh", LiveVideoTest.VEHICLE.replace("部标", "GPRS-部标"));
            tapShows(R.id.realtime_play1, R.string.cannot_play_video);
            AppHost.call(activity, "MapVeh", LiveVideoTest.VEHICLE.replace("[1,2,3,4]", "[1,2]"));
            // Channel 3 is missing from [1,2], so its tile's button is refused.
            tapShows(R.id.realtime_play3, R.string.channel_not_video);

            // From here the network reads as mobile data, so a valid tap asks before playing.
            AppHost.network(ConnectivityManager.TYPE_MOBILE);
            page.findViewById(R.id.realtime_play1).performClick();
            AlertDialog prompt = (AlertDialog) ShadowDialog.getLatestDialog();
            assertTrue(prompt.isShowing());
            prompt.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
            VideoService video = AppHost.service(VideoService.class);
            // Playback counts as started once VideoService.isPlay becomes true.
            assertTrue(AppHost.waitFor(activity, 20000, () -> video.isPlay));
        } finally {
            servers.stop();
        }
    }

    private void tapShows(int button, int toast) {
        page.findViewById(button).performClick();
        // 200 ms of idling lets the toast post before the latest one is read.
        AppHost.idle(activity, 200);
        assertEquals(activity.getString(toast), ShadowToast.getTextOfLatestToast());
    }
}
