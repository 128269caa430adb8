/*
 * Turns the result code a DownloadService sends back into an action the user sees. On success it
 * finds the downloaded APK under IContants.FILE_PATH and launches the system installer. On error
 * it shows a failure toast. From API 24 the file is exposed through a FileProvider content URI
 * with a read grant, and below that a plain file URI is used. From API 26, if the app may not yet
 * request package installs, the user is sent to the unknown-sources settings screen instead of the
 * installer.
 */
package com.galravio.bysk.receiver;

import android.content.Intent;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.ResultReceiver;
import android.provider.Settings;
import android.support.annotation.RequiresApi;
import android.support.v4.content.FileProvider;

import com.galravio.bysk.R;
import com.galravio.bysk.app.BoCloudVideoApp;
import com.galravio.bysk.app.IContants;
import com.galravio.bysk.service.DownloadService;
import com.galravio.bysk.utils.ToastUtil;

import java.io.File;

/**
 * 下载接收者
 */
public class DownloadReceiver extends ResultReceiver {

    /**
     * The handler decides which thread onReceiveResult runs on; with null it runs on an arbitrary
     * thread.
     */
    public DownloadReceiver(Handler handler) {
        super(handler);
    }

    @Override
    protected void onReceiveResult(int resultCode, Bundle resultData) {
        super.onReceiveResult(resultCode, resultData);
        // Only RESULT_SUCCESS and RESULT_ERROR are handled; any other code is ignored.
        if (resultCode == DownloadService.RESULT_SUCCESS){
            String apkName = resultData.getString("apkName");
            Intent intent = new Intent(Intent.ACTION_VIEW);
            // The file name comes from the "apkName" entry that DownloadService puts in the bundle
            // on success; if the file is missing, nothing is launched and no message is shown.
            File apkFile = new File(IContants.FILE_PATH + "/" + apkName);
            if(!apkFile.exists()) {
                return;
            }
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
                // setFlags replaces all flags, so it must come before the addFlags call below, or
                // the read grant that lets the installer open the content URI would be lost.
                intent.setFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
                Uri contentURI = FileProvider.getUriForFile(BoCloudVideoApp.getInstance(), "com.galravio.bysk_xingyusk.fileProvider", apkFile);
                intent.setDataAndType(contentURI, "application/vnd.android.package-archive");
                intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                    // Without install permission the installer is not launched at all, so the
                    // install has to be started again after the user grants it in settings.
                    boolean hasInstallPermission = BoCloudVideoApp.getInstance().getPackageManager().canRequestPackageInstalls();
                    if (!hasInstallPermission) {
                        ToastUtil.showShort(R.string.allow_install);
                        startInstallPermissionSettingActivity();
                        return;
                    }
                }
            } else {
                intent.setDataAndType(Uri.fromFile(apkFile), "application/vnd.android.package-archive");
                intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            }
            // Starting an activity from the application context needs FLAG_ACTIVITY_NEW_TASK,
            // which both branches set.
            BoCloudVideoApp.getInstance().startActivity(intent);
        }else if (resultCode == DownloadService.RESULT_ERROR){
            ToastUtil.showShort(R.string.download_fail);
        }
    }

    @RequiresApi(api = Build.VERSION_CODES.O)
    private void startInstallPermissionSettingActivity() {
        // Opens the per-app unknown-sources page for the package name written here, again from the
        // application context, hence the new-task flag.
        Uri packageURI = Uri.parse("package:"+ "com.galravio.bysk_xingyusk");
        Intent intent = new Intent(Settings.ACTION_MANAGE_UNKNOWN_APP_SOURCES, packageURI);
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        BoCloudVideoApp.getInstance().startActivity(intent);
    }
}
