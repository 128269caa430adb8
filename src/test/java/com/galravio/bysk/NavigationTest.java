/*
 * Follows the page's Navigation command from having no location fix to the route intent for a map
 * app, all in one test with its own stub servers. Without a fix, no popup appears. After
 * AppHost.gpsFix, the command is retried until the popup shows. The AMap entry first toasts that
 * the app is missing. Once its package is installed, the same entry starts a route intent from the
 * fix to the page's coordinate. With no active network, the command toasts the network message.
 */
package com.galravio.bysk;

import android.content.Intent;
import android.content.pm.PackageInfo;
import android.net.ConnectivityManager;
import android.net.Uri;
import android.widget.PopupWindow;

import com.galravio.bysk.launcher.AppHost;
import com.galravio.bysk.utils.MapUtil;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

import stubserver.PlatformServers;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * 页面的 Navigation 命令：设备 GPS 经高德定位客户端给出定位后，弹出地图选择并打开所选地图 App 的路线。
 * 单独一个类（各类一个 JVM）：高德定位客户端的静态状态只跟随本 JVM 里第一个应用。
 */
@RunWith(RobolectricTestRunner.class)
public class NavigationTest {

    private MainActivity activity;

    private String call(String method, String json) {
        return AppHost.call(activity, method, json);
    }

    @Test
    public void navigationOffersMapAppsOnceLocated() throws Exception {
        PlatformServers servers = PlatformServers.start(new PlatformServers.Options());
        AppHost.prepare();
        activity = AppHost.startMain();
        // The coordinate is itself a JSON string inside the argument object, hence the doubled
        // escaping.
        String to = "{\"coordinate\":\"{\\\"lat\\\":22.6,\\\"lon\\\":114.1,\\\"address\\\":\\\"福田\\\"}\"}";
        call("Navigation", to);
        assertNull("no fix yet", shadowOf(activity.getApplication()).getLatestPopupWindow());
        AppHost.gpsFix(22.543, 114.058);
        PopupWindow popup = null;
        // The fix arrives asynchronously, so the command is repeated every 500 ms for up to 60 s
        // until a popup is recorded.
        for (long end = System.currentTimeMillis() + 60000; popup == null && System.currentTimeMillis() < end; ) {
            AppHost.idle(activity, 500);
            call("Navigation", to);
            popup = shadowOf(activity.getApplication()).getLatestPopupWindow();
        }
        assertTrue(popup != null && popup.isShowing());
        popup.getContentView().findViewById(R.id.tv_navi_amap).performClick();
        // Tapping the entry dismisses the popup even when the app is not installed.
        assertFalse(popup.isShowing());
        assertEquals("尚未安装高德地图", ShadowToast.getTextOfLatestToast());

        PackageInfo gaode = new PackageInfo();
        gaode.packageName = MapUtil.PN_GAODE_MAP;
        shadowOf(activity.getPackageManager()).installPackage(gaode);
        call("Navigation", to);
        shadowOf(activity.getApplication()).getLatestPopupWindow().getContentView().findViewById(R.id.tv_navi_amap).performClick();
        Intent route = shadowOf(activity.getApplication()).getNextStartedActivity();
        assertEquals(MapUtil.PN_GAODE_MAP, route.getPackage());
        // 起点是设备 GPS 的定位（高德转成国测局坐标，偏移数百米），终点是页面给的坐标
        Uri uri = route.getData();
        // A tolerance of 0.01 degree, roughly a kilometre, absorbs that coordinate shift.
        assertEquals(22.543, Double.parseDouble(uri.getQueryParameter("slat")), 0.01);
        assertEquals(114.058, Double.parseDouble(uri.getQueryParameter("slon")), 0.01);
        assertEquals("22.6 114.1 福田", uri.getQueryParameter("dlat") + " " + uri.getQueryParameter("dlon") + " " + uri.getQueryParameter("dname"));
        // With no active network, the next Navigation call must show the network_abnormal message.
        shadowOf(activity.getSystemService(ConnectivityManager.class)).setActiveNetworkInfo(null);
        // Cleared so the toast read below can only come from the call that follows.
        ShadowToast.reset();
        call("Navigation", to);
        assertEquals(activity.getString(R.string.network_abnormal), ShadowToast.getTextOfLatestToast());
        servers.stop();
    }
}
