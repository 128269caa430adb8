/*
 * Reads the active network from ConnectivityManager. No active network, a network that is not yet
 * connected, or any non-Wi-Fi type all give false.
 */
package com.galravio.bysk.utils;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

/**
 * Wi-Fi判断
 */
public class WifiSupport {

    //当前可用网络是否为Wi-Fi
    public static boolean isWifi(Context context) {
        ConnectivityManager manager = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo info = manager.getActiveNetworkInfo();
        return info != null && info.isConnected() && info.getType() == ConnectivityManager.TYPE_WIFI;
    }
}
