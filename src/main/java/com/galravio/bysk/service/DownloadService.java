/*
 * Downloads a file on the IntentService worker thread through CommonUtil.DownLoadFile. It shows
 * progress in a notification and reports success or failure to the ResultReceiver passed in the
 * intent. The download runs asynchronously, so onHandleIntent blocks on a latch until the
 * onFinished callback releases it. That keeps the service from stopping while the download is
 * still running.
 */
package com.galravio.bysk.service;

import android.app.IntentService;
import android.content.Intent;
import android.os.Build;
import android.os.Bundle;
import android.os.ResultReceiver;
import android.support.annotation.Nullable;
import android.support.annotation.RequiresApi;

import com.galravio.bysk.R;
import com.galravio.bysk.interfas.OnDownloadResultListener;
import com.galravio.bysk.utils.CommonUtil;
import com.galravio.bysk.utils.DownloadNotification;

import java.io.File;
import java.util.concurrent.CountDownLatch;

import org.xutils.common.Callback;

/**
 * 下载服务
 */
public class DownloadService extends IntentService {
    /**
     * 下载成功
     */
    public  static final int RESULT_SUCCESS = 1;
    /**
     * 下载失败
     */
    public static final int RESULT_ERROR = 2;
    private OnDownloadResultListener mDownloadListner;

    public void setOnDownloadResultListener(OnDownloadResultListener listener){
        this.mDownloadListner = listener;
    }
    /**
     * Android creates the service through this no-argument constructor, which gives the worker
     * thread its name.
     */
    public DownloadService() {
        //调用空构造方法时,使用默认的工作线程名
        this("DownloadIntentServiceThread");
    }

    public DownloadService(String name) {
        super(name);
    }

    @Override
    protected void onHandleIntent(@Nullable Intent intent) {
        // Expects three extras: "downloadUrl", "apkName" and a ResultReceiver under "receiver".
        // The callbacks call the receiver directly, so it must be present.
        final String downloadUrl = intent.getStringExtra("downloadUrl");
        final String apkName = intent.getStringExtra("apkName");

        //运行在子线程,结果通过ResultReceiver带回
        final ResultReceiver resultReceiver = intent.getParcelableExtra("receiver");
        // On error the bundle is sent empty; only success adds apkName, which the receiver needs
        // to find the file.
        final Bundle resultBndle = new Bundle();
        // 下载是异步的；onHandleIntent 一返回服务就停止自己，所以等下载结束
        final CountDownLatch finished = new CountDownLatch(1);

        CommonUtil.DownLoadFile(downloadUrl, apkName, new Callback.ProgressCallback<File>() {
            @Override
            public void onSuccess(File result) {
                resultBndle.putString("apkName",apkName);
                resultReceiver.send(RESULT_SUCCESS,resultBndle);
            }

            @Override
            public void onError(Throwable ex, boolean isOnCallback) {
                resultReceiver.send(RESULT_ERROR,resultBndle);
            }

            @Override
            public void onCancelled(Callback.CancelledException cex) {
            }

            @RequiresApi(api = Build.VERSION_CODES.O)
            @Override
            public void onFinished() {
                // Notification id 0 is the one onLoading updates, so this removes the progress
                // notification before releasing the waiting worker thread.
                DownloadNotification.cancleNotification(0);
                finished.countDown();
            }

            @Override
            public void onWaiting() {
            }

            @Override
            public void onStarted() {
            }

            @RequiresApi(api = Build.VERSION_CODES.O)
            @Override
            public void onLoading(long total, long current, boolean isDownloading) {
                // Progress is shown as a whole percentage: the ratio times 100 is scaled by 1000,
                // rounded, then integer-divided by 1000. For 1 of 3 bytes, 33.33... becomes 33333
                // and then 33; for 512 of 2048 the result is 25.
                DownloadNotification.showNotification("正在下载", getString(R.string.app_name), 0, "FC62B", Math.round((float) current / total * 100f * 1000f) / 1000, 100);
            }
        });
        try {
            // If the wait is interrupted, the method returns at once, even though the download may
            // still be running.
            finished.await();
        } catch (InterruptedException e) {
            e.printStackTrace();
        }
    }
}
