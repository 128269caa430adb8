/*
 * Application subclass that publishes itself as a static singleton and initializes xUtils when
 * created.
 */
package com.galravio.bysk.app;

import android.app.Application;

import org.xutils.x;

/**
 * 应用入口: 保存全局实例, 初始化xUtils(x.http()等)
 */
public class BoCloudVideoApp extends Application {

    public static BoCloudVideoApp instance;

    public static BoCloudVideoApp getInstance() {
        return instance;
    }

    @Override
    public void onCreate() {
        super.onCreate();
        // instance stays null until onCreate runs.
        instance = this;
        x.Ext.init(this);
    }
}
