/*
 * Toasts are built with the application instance as context, so they do not depend on any activity
 * still being alive. Because showing is posted, a toast appears only after the main thread returns
 * to its message loop, even when called from the main thread.
 */
package com.galravio.bysk.utils;

import android.os.Handler;
import android.os.Looper;
import android.widget.Toast;

import com.galravio.bysk.app.BoCloudVideoApp;

/**
 * 吐司工具: 可在任意线程调用, 统一切到主线程显示
 */
public class ToastUtil {

    private static final Handler mainHandler = new Handler(Looper.getMainLooper());

    public static void showShort(final int resId) {
        mainHandler.post(new Runnable() {
            @Override
            public void run() {
                Toast.makeText(BoCloudVideoApp.getInstance(), resId, Toast.LENGTH_SHORT).show();
            }
        });
    }
}
