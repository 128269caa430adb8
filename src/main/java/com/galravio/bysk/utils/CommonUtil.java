/*
 * Static helpers with no fields and no shared state, so the methods can be called in any order.
 * Each takes what it needs, such as a Context, an Activity, a WindowManager or plain values, and
 * returns its result directly. They check the network and permissions, measure the screen and
 * navigation bar, and read device and app identity. They also format times and query strings,
 * build a confirm popup that dims its activity, and start file downloads through xUtils. The rest
 * pull digits out of strings, delete directories recursively, and scale coordinates between the
 * screen and a video frame.
 */
package com.galravio.bysk.utils;

import android.Manifest;
import android.annotation.TargetApi;
import android.app.Activity;
import android.app.ActivityManager;
import android.content.ComponentName;
import android.content.Context;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.res.Resources;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Build;
import android.os.Environment;
import android.provider.Settings;
import android.support.v4.app.ActivityCompat;
import android.telephony.TelephonyManager;
import android.text.TextUtils;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.Display;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.PopupWindow;
import android.widget.TextView;

import com.galravio.bysk.R;
import com.galravio.bysk.app.IContants;

import java.io.File;
import java.net.Inet6Address;
import java.net.InetAddress;
import java.net.NetworkInterface;
import java.net.SocketException;
import java.util.Enumeration;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.xutils.common.Callback;
import org.xutils.http.RequestParams;
import org.xutils.x;

/**
 * 描述 : 通用工具方法
 */

public class CommonUtil {
    /**
     * 判断是否有可用网络
     * @param context
     * @return
     */
    public static boolean isNetworkConnected(Context context) {
        // A null context gives false. So does any exception from the service lookup, which is
        // printed and swallowed.
        if (context != null) {
            try {
                ConnectivityManager connectivity = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
                NetworkInfo info = connectivity.getActiveNetworkInfo();
                // With no active network, info is null and the method falls through to false.
                // Otherwise the result is whether the active network reports itself available.
                if (info != null) {
                    return info.isAvailable();
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
        return false;
    }

    /**
     *  获取sd卡路径
     * @return 返回sd卡路径
     */
    public static String getSDCardPath(){
        // The trailing slash lets callers append a file name directly, e.g. getSDCardPath() +
        // "a.mp4".
        return Environment.getExternalStorageDirectory().getPath()+"/";
    }
    /**
     *
     *    Method name   : hasPermission
     *    Description   : 检测相关权限：permission
     *    @return true ： 已经获得该权限  false ： 没有该权限
     *
     */
    public static boolean hasPermission(Context context,String PERMISSION){
        // checkCallingOrSelfPermission also counts a permission the app itself holds, so this
        // works outside an IPC call too.
        if (context.checkCallingOrSelfPermission(PERMISSION) == PackageManager.PERMISSION_GRANTED) {
            return true;
        }
        return false;
    }

    /***  *
     *     desc : 获取屏幕宽度
     *     return ; 屏幕宽度
     */
    public static int getScreenWidth(Activity activity){
        WindowManager wm = activity.getWindowManager();
        DisplayMetrics metrics = new DisplayMetrics();
        // getMetrics reports the area the app can draw in, which can leave out system bars;
        // hasSoftKeys compares it with the real size.
        wm.getDefaultDisplay().getMetrics(metrics);
        return metrics.widthPixels;
    }
    /***  *
     *     desc : 获取屏幕高度
     *     return ; 屏幕高度
     */
    public static int getScreenHeight(Activity activity){
        WindowManager wm = activity.getWindowManager();
        DisplayMetrics metrics = new DisplayMetrics();
        wm.getDefaultDisplay().getMetrics(metrics);
        return metrics.heightPixels;
    }

    /***  *
     *     desc : 获取ip地址
     */
    public static String getHostIP() {
        String hostIp = null;
        try {
            // The break below leaves only the inner loop, so every interface is still scanned.
            // hostIp ends as the first non-loopback IPv4 address of the last interface that has
            // one. It stays null when none has one or listing the interfaces fails.
            Enumeration nis = NetworkInterface.getNetworkInterfaces();
            InetAddress ia;
            while (nis.hasMoreElements()) {
                NetworkInterface ni = (NetworkInterface) nis.nextElement();
                Enumeration<InetAddress> ias = ni.getInetAddresses();
                while (ias.hasMoreElements()) {
                    ia = ias.nextElement();
                    if (ia instanceof Inet6Address) {
                        continue;// skip ipv6
                    }
                    String ip = ia.getHostAddress();
                    // 过滤掉127.0.0.1
                    if (!"127.0.0.1".equals(ip)) {
                        hostIp = ia.getHostAddress();
                        break;
                    }
                }
            }
        } catch (SocketException e) {
            e.printStackTrace();
        }
        return hostIp;

    }

    /***  *
     *     desc : 将参数拼接成 ?key=value&key=value; 形式
     */
    public static String getParams(Map<String,Object> params){
        // Each entry adds key=value&, and the last & is then swapped for ";". For example, {a=1,
        // b=2} gives "?a=1&b=2;" in the map's iteration order. Values are added through string
        // concatenation without URL encoding.
        String s ="?";
        for( Map.Entry<String, Object>  entry : params.entrySet()){
           s += entry.getKey()+"="+entry.getValue()+"&";
        }
        // An empty map leaves only "?", of length 1, which is returned without the ";".
        if(s.length()>1){
            s = s.substring(0,s.length()-1)+";";
        }


        return s;
    }




    public static boolean checkDeviceHasNavigationBar(Context context) {

        // 先读取系统配置，再用 qemu.hw.mainkeys 属性覆盖
        Resources resources = context.getResources();
        int id = resources.getIdentifier("config_showNavigationBar", "bool", "android");
        // getIdentifier returns 0 when the framework has no such resource, and that counts as no
        // bar.
        boolean hasNavigationBar = id > 0 ? resources.getBoolean(id) : false;
        try {
            Class systemPropertiesClass = Class.forName("android.os.SystemProperties");
            String navBarOverride = (String) systemPropertiesClass.getMethod("get", String.class)
                    .invoke(systemPropertiesClass, "qemu.hw.mainkeys");
            // "1" means hardware keys and no bar, and "0" forces a bar. Any other value, including
            // an empty one, and any reflection failure caught below keep the resource value.
            if ("1".equals(navBarOverride)) {
                hasNavigationBar = false;
            } else if ("0".equals(navBarOverride)) {
                hasNavigationBar = true;
            }
        } catch (Exception e) {

        }
        return hasNavigationBar;

    }

    /**
     * True when the display's real size is larger than the size apps can draw in, in width or in
     * height. For example, a real height of 1920 against a usable height of 1794 gives true.
     * getRealMetrics needs API 17, which the annotation marks.
     */
    @TargetApi(Build.VERSION_CODES.JELLY_BEAN_MR1)
    public static boolean hasSoftKeys(WindowManager windowManager){
        Display d = windowManager.getDefaultDisplay();

        DisplayMetrics realDisplayMetrics = new DisplayMetrics();
        d.getRealMetrics(realDisplayMetrics);

        int realHeight = realDisplayMetrics.heightPixels;
        int realWidth = realDisplayMetrics.widthPixels;

        DisplayMetrics displayMetrics = new DisplayMetrics();
        d.getMetrics(displayMetrics);

        int displayHeight = displayMetrics.heightPixels;
        int displayWidth = displayMetrics.widthPixels;

        return (realWidth - displayWidth) > 0 || (realHeight - displayHeight) > 0;
    }

    /***  *
     *     desc : 获取版本名称
     */
    public static String getCurrentVersionName(Context context){
        try {
            PackageManager packageManager = context.getPackageManager();
            // Reads the versionName from this app's package info. An unknown package name prints
            // the exception and returns "".
            PackageInfo packageInfo = packageManager.getPackageInfo(context.getPackageName(),0);
            return packageInfo.versionName;
        } catch (PackageManager.NameNotFoundException e) {
            e.printStackTrace();
            return "";
        }
    }

    public static String getDeviceID(Context context) {
        String deviceId = null;
        TelephonyManager tm = (TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE);
        // The telephony device id is read only when READ_PHONE_STATE is granted. If it is missing
        // or null, ANDROID_ID is used, and "" when that is null too, so the result is never null.
        if (tm != null && ActivityCompat.checkSelfPermission(context, Manifest.permission.READ_PHONE_STATE) == PackageManager.PERMISSION_GRANTED) {
            deviceId = tm.getDeviceId();

        }
        if (deviceId == null) {
            deviceId = Settings.Secure.getString(context.getContentResolver(), Settings.Secure.ANDROID_ID);
        }
        if (deviceId == null) {
            deviceId = "";
        }
        return deviceId;
    }

    public static boolean isRunningForeground (Context context) {
        ActivityManager am = (ActivityManager) context.getSystemService(Context.ACTIVITY_SERVICE);
        // Asks for a single task, the one on top. The app counts as foreground when that task's
        // top activity belongs to this package.
        List<ActivityManager.RunningTaskInfo> taskList = am.getRunningTasks(1);

        ComponentName currentActivity = taskList.get(0).topActivity;
        String currentPackageName = currentActivity.getPackageName();
        if (!TextUtils.isEmpty(currentPackageName) && currentPackageName.equals(context.getPackageName()))
            return true;

        return false;
    }


    /***  *
     *     desc : 将时间转换成字符串
     */
    public static String getStringTime(int cnt) {
        // For example, 3725 seconds gives 1 h, 2 min and 5 s, so "01:02:05". Hours above 99 simply
        // widen the first field.
        int hour = cnt / 3600;
        int min = cnt%3600 / 60;
        int second = cnt % 60;
        return String.format(Locale.CHINA, "%02d:%02d:%02d", hour, min, second);
    }
    public static String getStringTime2(int cnt) {
        // Hours are dropped rather than folded into minutes, so 3725 gives "02:05".
        int min = cnt%3600 / 60;
        int second = cnt % 60;
        return String.format(Locale.CHINA, "%02d:%02d", min, second);
    }
    /***  *
     *     desc : dialog
     * context :
     * title :
     * content :
     * certainListener :
     */
    public static PopupWindow showDialogWithSure(final Activity context, String title, String content,
                                                 View.OnClickListener certainListener){
        View view = LayoutInflater.from(context).inflate(R.layout.dialog_common, null);
        // The width is a fixed 540 pixels, not dp; the height wraps the layout inflated above.
        final PopupWindow popupWindow=new PopupWindow(view, 540, ViewGroup.LayoutParams.WRAP_CONTENT);
        TextView titleTV= view.findViewById(R.id.dialog_common_title_tv);
        TextView contentTV= view.findViewById(R.id.dialog_common_content_tv);
        TextView cancelTV= view.findViewById(R.id.dialog_common_cancel_tv);
        TextView certainTV= view.findViewById(R.id.dialog_common_certain_tv);
        certainTV.setVisibility(View.VISIBLE);
        titleTV.setText(title);
        contentTV.setText(content);
        // The caller's listener is attached as is, so it has to dismiss the popup itself if that
        // is wanted. Only the cancel view dismisses it here.
        certainTV.setOnClickListener(certainListener);
        cancelTV.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                popupWindow.dismiss();
            }
        });
        //点击空白处时，不隐藏pop窗口
        popupWindow.setOutsideTouchable(false);
        popupWindow.setFocusable(true);
        // Dims the whole activity window to 0.6 as soon as this method runs, before the popup is
        // shown. Only the dismiss listener below restores alpha 1, so the caller must show the
        // returned popup and let it be dismissed.
        final WindowManager.LayoutParams params = context.getWindow().getAttributes();
        params.alpha = 0.6f;
        context.getWindow().setAttributes(params);
        popupWindow.setOnDismissListener(new PopupWindow.OnDismissListener() {
            @Override
            public void onDismiss() {
                WindowManager.LayoutParams params = context.getWindow().getAttributes();
                params.alpha = 1f;
                context.getWindow().setAttributes(params);
            }
        });
        // The popup is not shown here; the caller shows it, for example with showAtLocation.
        return popupWindow;
    }

    /***  *
     *     desc : 文件下载
     * url : 下载地址
     * fileName : 文件名称
     * callback :
     * return : 执行下载操作可以用来终止下载
     *
     */
    public static <T> Callback.Cancelable DownLoadFile (String url, String fileName, Callback.ProgressCallback<File> callback)
    {
        // Creates the download folder first so the target file can be written into it.
        File dir=new File(IContants.FILE_PATH+"/");
        if (!dir.exists())
        {
            dir.mkdirs();
        }
        RequestParams params = new RequestParams(url);
        // Auto-resume lets a later call with the same fileName continue from a partly written file
        // at that path.
        params.setAutoResume(true);
        params.setSaveFilePath(IContants.FILE_PATH+"/" + fileName);
        return x.http().get(params, callback);
    }

    /***  *
     *     desc : 获取字符串中的数字
     */
    public static String getNum(String str){
        // 定义要匹配的正则表达式
        String regEx = "[^0-9]";
        // 创建 Pattern 对象
        Pattern pattern = Pattern.compile(regEx);
        // 创建 Matcher 对象
        Matcher m = pattern.matcher(str);
        // Non-digits become spaces and the pieces are joined, so separate digit runs are
        // concatenated. For example, "a12b3" becomes " 12 3", is trimmed to "12 3", splits into 12
        // and 3, and returns "123". Runs of spaces give empty pieces that add nothing.
        String s = m.replaceAll(" ").trim();
        String[] strings=s.split(" ");
        StringBuffer buffer = new StringBuffer();
        for (String s1 : strings) {
            buffer.append(s1);
            // Pieces are printed as they are: an input with no digits yields "", and a run of
            // digits may be longer than an int holds.
            System.out.println(s1);
        }
        return buffer.toString();
    }


    public static boolean checkNum(String string) {
        if (string == null) {
            return false;
        }
        // 判断字符串中是否有大于4的数字
        char[] charArray = string.toCharArray();
        // Each char is parsed on its own, and non-digits throw and are skipped. So "a35" returns
        // true on '5', and "1234" returns false.
        for (char c : charArray) {
            try {
                Integer i = Integer.valueOf(String.valueOf(c));
                if (i > 4) {

                    return true;
                }
            } catch (Exception e) {

            }
        }
        return false;
    }

    public static int indexOf(String[] arrays,int n){
        for(int i=0;i<arrays.length;i++){
            // Each element is parsed as an int, so a non-numeric element throws
            // NumberFormatException out of this method. The first matching index is returned, or
            // -1 when none matches.
            if(Integer.parseInt(arrays[i])==n){
                return i;
            }
        }
        return -1;
    }

    public static void deleteDirWihtFile(File dir) {
        if (dir == null || !dir.exists() || !dir.isDirectory())
            return;
        // Children are removed before the directory itself, because File.delete does not remove a
        // non-empty directory. The results of delete are not checked.
        for (File file : dir.listFiles()) {
            if (file.isFile()){
                file.delete(); // 删除所有文件
            }

            else if (file.isDirectory()){
                deleteDirWihtFile(file); // 递规的方式删除文件夹
            }

        }
        dir.delete();// 删除目录本身
    }




    /***  *
     *     desc : 计算横坐标的值
     */
    public static float getVideoX(float screenWidth,float videoWidth,float screenX){
        // The ratio is video units per screen pixel. With a screen width of 1080 and a video width
        // of 1920 it is about 1.78, so screen x 540 maps to video x 960.
        float matting=  videoWidth/screenWidth;
        float videoX = screenX * (matting);
        Log.i("testNum",matting+"-"+videoX);
        return videoX;
    }
    public static float getScreenX(float realScreenWidth,float screenWith,float videoX){
        // The reverse mapping uses the caller's ratio. For example, 1080 / 1920 × video x 960
        // gives 540.
        return (realScreenWidth/screenWith)*videoX;
    }
    /***  *
     *     desc : 计算纵坐标的值
     */
    public static float getScreenY(float realScreenHeight,float screenHeight,float videoY){
        // The vertical counterpart of getScreenX.
        return (realScreenHeight/screenHeight)*videoY;
    }
    public static float getVideoY(float screenHeight,float videoHeight,float screenY){
        // The vertical counterpart of getVideoX. With a screen height of 1080, a video height of
        // 720 and screen y 540, the result is 360.
        float matting= videoHeight/screenHeight;
        float videoY = screenY * (matting);
        return videoY;
    }
}
