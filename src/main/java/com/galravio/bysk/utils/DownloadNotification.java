/*
 * Posts and clears download-progress notifications through one NotificationManager, fetched from
 * the application instance on first use and then reused. showNotification picks a channel-based
 * builder on API 26 and later and a plain builder below that. It then adds progress and a
 * timestamp and posts the result under the caller's notification id, so repeated calls with one id
 * update a single notification. cancleNotification removes it by that same id.
 */
package com.galravio.bysk.utils;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.content.Context;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.os.Build;
import android.support.annotation.RequiresApi;

import com.galravio.bysk.R;
import com.galravio.bysk.app.BoCloudVideoApp;

/**
 * 描述 : 下载进度通知
 */

public class DownloadNotification {
    /**
     * Set once by getManager and shared by every method here.
     */
    private static NotificationManager manager;

    private static NotificationManager getManager() {
        if (manager == null) {
            manager = (NotificationManager) BoCloudVideoApp.getInstance().getSystemService(Context.NOTIFICATION_SERVICE);
        }
        return manager;
    }

    @RequiresApi(api = Build.VERSION_CODES.O)
    private static Notification.Builder getNotificationBuilder(String title,String content,String id) {
        if (Build.VERSION.SDK_INT>= Build.VERSION_CODES.O) {
            NotificationChannel channel;
            //id : 定义渠道 ID
            //name ：定义渠道名称
            //importance : 定义渠道的重要程度（优先级）以及通知的行为,其值和对应的行为如下：
            // IMPORTANCE_HIGH : 系统顶部的状态栏，显示通知同时发出通知声,
            // IMPORTANCE_DEFAULT : 系统顶部的状态栏，显示通知同时发出通知声,
            // IMPORTANCE_LOW : 不在系统顶部的状态栏闪现，但是有通知
            // IMPORTANCE_MIN : 不在系统顶部的状态栏闪现，也不会有声音，无通知
            channel = new NotificationChannel(id, BoCloudVideoApp.getInstance().getPackageName(), NotificationManager.IMPORTANCE_DEFAULT);
            //Boolean 允许用户的产品绕过“请勿打扰”和“拦截序列”中断用户
            channel.canBypassDnd();
            //Boolean 通知出现led灯闪烁效果
            channel.enableLights(true);
            // VISIBILITY_SECRET keeps these notifications off a secure lock screen.
            channel.setLockscreenVisibility(Notification.VISIBILITY_SECRET);
            // 设置指示灯颜色
            channel.setLightColor(Color.RED);
            //获取 Boolean是否允许消息进行桌面启动装饰
            channel.canShowBadge();
            //获取 Boolean是否启用振动
            channel.enableVibration(true);
            //不设置提示音
            channel.setSound(null, null);
            //获取渠道组ID
            channel.getGroup();
            //-----【Method】获取或设置是否绕过勿扰模式-----
            channel.setBypassDnd(true);
            //-----【Method】获取或设置震动模式-----
            channel.setVibrationPattern(new long[]{100, 100, 200});
            // 创建通道
            getManager().createNotificationChannel(channel);
        }
        // setChannelId ties the notification to the channel registered above, and setAutoCancel
        // removes it when the user taps it.
        Notification.Builder builder = new Notification.Builder(BoCloudVideoApp.getInstance())
                .setAutoCancel(true)
                .setChannelId(id)
                .setContentTitle(title)
                .setContentText(content)
                .setSmallIcon(R.mipmap.ic_icon);
        return builder;
    }


    /**
     * The builder for versions below API 26 has no channel and uses the app icon as both the small
     * and the large icon.
     */
    private static Notification.Builder getNotification_25(String title,String content) {
        Notification.Builder builder = new Notification.Builder(BoCloudVideoApp.getInstance())
                .setTicker("123")
                .setSmallIcon(R.mipmap.ic_icon)
                .setLargeIcon(BitmapFactory.decodeResource(BoCloudVideoApp.getInstance().getResources(), R.mipmap.ic_icon))
                .setContentText(content)
                .setContentTitle(title);
        return builder;
    }
    /**
     * 设置进度条
     */
    @RequiresApi(api = Build.VERSION_CODES.O)
    public static void showNotification(String title,String content,int notificationId,String channelId, int currentProgress, int maxProgress) {
        Notification.Builder builder;
        if (Build.VERSION.SDK_INT>= Build.VERSION_CODES.O) {
            builder = getNotificationBuilder(title,content,channelId);
        } else {
            builder = getNotification_25(title,content);
        }
        // Only the first post under an id alerts the user; later progress updates change it
        // silently.
        builder.setOnlyAlertOnce(true);
        builder.setDefaults(Notification.DEFAULT_LIGHTS);
        // Draws a determinate bar, e.g. currentProgress 30 of maxProgress 100 shows as 30 percent.
        builder.setProgress(maxProgress,currentProgress,false);
        builder.setWhen(System.currentTimeMillis());
        Notification notification = builder.build();
        // Posting again with the same notificationId replaces the earlier notification.
        getManager().notify(notificationId, notification);
    }

    /**
     * 清除通知
     */
    @RequiresApi(api = Build.VERSION_CODES.O)
    public static void cancleNotification(int id) {
        getManager().cancel(id);
    }
}
