/*
 * The one-argument forms log under the shared TAG. i(tag, msg) lets callers choose a tag, while e
 * always uses TAG.
 */
package com.galravio.bysk.utils;

import android.util.Log;

import com.galravio.bysk.app.IContants;

/**
 * 日志工具, IContants.IS_DEBUG为false时不输出
 */
public class LogUtil {

    private static final String TAG = "BoCloudVideo";

    public static void i(String msg) {
        i(TAG, msg);
    }

    public static void i(String tag, String msg) {
        if (IContants.IS_DEBUG) {
            Log.i(tag, msg);
        }
    }

    public static void e(String msg) {
        if (IContants.IS_DEBUG) {
            Log.e(TAG, msg);
        }
    }
}
