/*
 * Holds app-wide constants: server host and ports, the CODE string and agreement flag, asset and
 * storage paths, image resource ids, an update base URL and a debug switch.
 */
package com.galravio.bysk.app;

import android.os.Environment;

import com.galravio.bysk.R;

public interface IContants {
    /**
     * The server.address system property wins when set; otherwise the built-in default is used.
     */
    String ADDRESS = System.getProperty("server.address", "203.0.113.10");
    int DATA_PORT = 8900;
    int VIDEO_PORT = 8901;


    String CODE = "CD79";
    boolean IS_NEW_AGREEMENT = false;


    String HTML_PATH = "file:///android_asset/index.html";
    /**
     * Resolved once, when the interface is first initialized.
     */
    String FILE_PATH = Environment.getExternalStorageDirectory() + "/xingyusk";
    String FILE_TIME = "file:///android_asset/index.html#/fileTime";
    int ScreenWidth = 600;

    int IC_LAUNCHER = R.mipmap.ic_icon;
    int WELCOME = R.mipmap.welcome;
    int DEF_VIDEO_BG_1 = R.mipmap.def_video_400;
    int DEF_VIDEO_BG_2 = R.mipmap.def_video_300;
    String UPDATE = "http://203.0.113.20:8436/";

    boolean IS_DEBUG = true;


}
