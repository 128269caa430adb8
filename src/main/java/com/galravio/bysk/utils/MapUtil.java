/*
 * Builds driving-route URIs for three map apps and opens them with a VIEW intent aimed at that
 * app's package. Each open method optionally appends an origin, then appends the destination and
 * the caller's package name, and calls start. The install checks query the application's
 * PackageManager and treat NameNotFoundException as "not installed". Because start targets the
 * package explicitly, the matching is*Installed check is what tells a caller whether the intent
 * can be handled.
 */
package com.galravio.bysk.utils;

import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;

import com.galravio.bysk.app.BoCloudVideoApp;

/**
 * 第三方地图导航: 判断地图App是否安装, 用各App公开的URI打开路线规划(坐标为国测局gcj02)
 * 起点纬度和经度都为0时不传起点, 由地图App用当前位置
 */
public class MapUtil {

    public static final String PN_GAODE_MAP = "com.autonavi.minimap";
    public static final String PN_BAIDU_MAP = "com.baidu.BaiduMap";
    public static final String PN_TENCENT_MAP = "com.tencent.map";

    public static boolean isGdMapInstalled() {
        return isInstalled(PN_GAODE_MAP);
    }

    public static boolean isBaiduMapInstalled() {
        return isInstalled(PN_BAIDU_MAP);
    }

    public static boolean isTencentMapInstalled() {
        return isInstalled(PN_TENCENT_MAP);
    }

    private static boolean isInstalled(String packageName) {
        try {
            // Flags 0 asks for no extra package details, because only whether the package exists
            // matters.
            BoCloudVideoApp.getInstance().getPackageManager().getPackageInfo(packageName, 0);
            return true;
        } catch (PackageManager.NameNotFoundException e) {
            return false;
        }
    }

    /**
     * 高德地图驾车路线规划
     */
    public static void openGaoDeNavi(Context context, double slat, double slon, String sname, double dlat, double dlon, String dname) {
        StringBuilder uri = new StringBuilder("amapuri://route/plan/?sourceApplication=").append(Uri.encode(context.getPackageName()));
        // The origin is skipped only when both coordinates are exactly 0. For example, (0, 113.9)
        // is still sent as an origin.
        if (slat != 0 || slon != 0) {
            uri.append("&slat=").append(slat).append("&slon=").append(slon).append("&sname=").append(encode(sname));
        }
        uri.append("&dlat=").append(dlat).append("&dlon=").append(dlon).append("&dname=").append(encode(dname))
                .append("&dev=0&t=0");
        start(context, PN_GAODE_MAP, uri.toString());
    }

    /**
     * 百度地图驾车路线规划
     */
    public static void openBaiDuNavi(Context context, double slat, double slon, String sname, double dlat, double dlon, String dname) {
        StringBuilder uri = new StringBuilder("baidumap://map/direction?");
        if (slat != 0 || slon != 0) {
            // Name and coordinates share one origin value, joined by '|latlng:'. The trailing '&'
            // links it to the destination parameter.
            uri.append("origin=name:").append(encode(sname)).append("|latlng:").append(slat).append(",").append(slon).append("&");
        }
        uri.append("destination=name:").append(encode(dname)).append("|latlng:").append(dlat).append(",").append(dlon)
                .append("&coord_type=gcj02&mode=driving&src=").append(Uri.encode(context.getPackageName()));
        start(context, PN_BAIDU_MAP, uri.toString());
    }

    /**
     * 腾讯地图驾车路线规划
     */
    public static void openTencentMap(Context context, double slat, double slon, String sname, double dlat, double dlon, String dname) {
        StringBuilder uri = new StringBuilder("qqmap://map/routeplan?type=drive");
        if (slat != 0 || slon != 0) {
            uri.append("&from=").append(encode(sname)).append("&fromcoord=").append(slat).append(",").append(slon);
        } else {
            // Without a start point this URI still sends fromcoord, set to CurrentLocation,
            // whereas the other two builders leave the origin out.
            uri.append("&fromcoord=CurrentLocation");
        }
        uri.append("&to=").append(encode(dname)).append("&tocoord=").append(dlat).append(",").append(dlon)
                .append("&referer=").append(Uri.encode(context.getPackageName()));
        start(context, PN_TENCENT_MAP, uri.toString());
    }

    private static String encode(String name) {
        // A null name becomes an empty value, so the parameter is still present, e.g. '&dname='.
        return name == null ? "" : Uri.encode(name);
    }

    private static void start(Context context, String packageName, String uri) {
        Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(uri));
        intent.setPackage(packageName);
        // NEW_TASK allows a non-Activity context, such as the application, to start the activity.
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        context.startActivity(intent);
    }
}
