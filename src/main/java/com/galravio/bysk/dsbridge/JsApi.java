/*
 * Exposes native methods to the page's JavaScript through the dsbridge library. Each
 * @JavascriptInterface method receives the page's argument as an Object, usually parses its string
 * form with Gson or org.json, and forwards the result to the one listener given at construction.
 * Only some methods complete their CompletionHandler; the rest send nothing back.
 * startLocationService keeps the latest map fix in a field, and Navigation reads that field, so
 * navigation requests do nothing until a fix has arrived.
 */
package com.galravio.bysk.dsbridge;

import android.util.Log;
import android.webkit.JavascriptInterface;

import com.amap.api.location.AMapLocation;
import com.amap.api.location.AMapLocationClient;
import com.amap.api.location.AMapLocationClientOption;
import com.amap.api.location.AMapLocationListener;
import com.amap.api.maps.model.LatLng;
import com.galravio.bysk.app.BoCloudVideoApp;
import com.galravio.bysk.bean.LocationInfo;
import com.galravio.bysk.bean.Permissions;
import com.galravio.bysk.bean.Search;
import com.galravio.bysk.bean.User;
import com.galravio.bysk.bean.Vehicle;
import com.galravio.bysk.interfas.OnWebAndNativeListener;
import com.galravio.bysk.utils.LogUtil;
import com.google.gson.Gson;

import java.util.HashMap;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

import wendu.dsbridge.CompletionHandler;

public class JsApi {


    /**
     * Target of every forwarded event; a null listener makes each forwarding method throw
     * NullPointerException.
     */
    private OnWebAndNativeListener onWebAndNativeListener;


    public JsApi(OnWebAndNativeListener onWebAndNativeListener) {
        this.onWebAndNativeListener = onWebAndNativeListener;
    }

    @JavascriptInterface
    public String testSyn(Object msg) {
        // Synchronous bridge call: the returned string goes straight back to the page.
        return msg + "［syn call］";
    }

    @JavascriptInterface
    public void testAsyn(Object msg, CompletionHandler<Object> handler) {

        // Answers with the same failure object, flag 0, whatever msg holds.
        Map<String, Object> retValue = new HashMap<>();
        retValue.put("flag", 0);
        retValue.put("msg", "更新失败");
        JSONObject jsonObject = new JSONObject(retValue);
        handler.complete(jsonObject);
    }


    @JavascriptInterface
    public void testNoArgAsyn(Object msg, CompletionHandler<String> handler) {
        handler.complete("testNoArgAsyn" + " " + "  called [ asyn call]");
    }


    @JavascriptInterface
    public void LoadWebFinish(Object msg, CompletionHandler<String> handler) {
        LogUtil.i("TAG", "JsApi.WebViewFinishLoad:" + msg);
        // Tells the native side first, then completes with a fixed string so the page's callback
        // runs.
        onWebAndNativeListener.onWebFinishLoad();
        handler.complete("FC62B");
    }

    @JavascriptInterface
    public void HeaderViewToPlayView(Object msg, CompletionHandler<String> handler) {
        LogUtil.i("TAG", "JsApi.HeaderViewToPlayView:" + msg);
        // Passes msg's string form on as the row number; the handler is not completed, so the page
        // gets no reply.
        onWebAndNativeListener.onHeaderViewToPlayView(msg.toString());
    }

    @JavascriptInterface
    public void NoVeh(Object msg, CompletionHandler<String> handler) {
        // Only logs; nothing reaches the listener.
        LogUtil.i("TAG", "JsApi.HeaderViewToPlayView:" + msg);
    }

    @JavascriptInterface
    public void ExitAdasCalibration(Object msg, CompletionHandler<String> handler) {
        LogUtil.i("TAG", "JsApi.HeaderViewToPlayView:" + msg);
        onWebAndNativeListener.onExitAdasCalibration();
    }

    @JavascriptInterface
    public void MapVeh(Object msg, CompletionHandler<Object> handler) {
        Gson gson = new Gson();
        // Gson maps JSON keys onto Vehicle's public field names; unmatched keys are ignored and
        // absent ones keep Java defaults, e.g. 0 for vid.
        Vehicle vehicle = gson.fromJson(msg.toString(), Vehicle.class);
        LogUtil.i("接收到车辆数据", msg + "");
        onWebAndNativeListener.onGetVehicleInfo(vehicle);
    }

    @JavascriptInterface
    public void LoginUser(Object msg, CompletionHandler<String> handler) {
        Gson gson = new Gson();
        User user = gson.fromJson(msg.toString(), User.class);
        LogUtil.i("接收到用户数据", msg + "");
        onWebAndNativeListener.onGetUserInfo(user);
    }


    @JavascriptInterface
    public void PlayVideo(Object msg, CompletionHandler<String> handler) {
        Gson gson = new Gson();
        // Same parse as MapVeh, routed to playback instead.
        Vehicle vehicle = gson.fromJson(msg.toString(), Vehicle.class);
        LogUtil.i("接收到用户数据", msg + "");
        onWebAndNativeListener.onPlayVideo(vehicle);
    }


    @JavascriptInterface
    public void QuitProgram(Object msg, CompletionHandler<String> handler) {
        onWebAndNativeListener.onQuitProgram();
    }

    @JavascriptInterface
    public void HeaderHeight(Object msg, CompletionHandler<String> handler) {
        LogUtil.i("接收到用户数据", msg + "");
    }

    @JavascriptInterface
    public void CustomCode(Object msg, CompletionHandler<String> handler) {
        handler.complete("FC62B");
    }

    @JavascriptInterface
    public void SearchIsShow(Object msg, CompletionHandler<String> handler) {
        // parseBoolean gives true only for "true" in any letter case; anything else, such as "1",
        // gives false.
        onWebAndNativeListener.onSearchHight(Boolean.parseBoolean(msg.toString()));
    }

    @JavascriptInterface
    public void DrawIsShow(Object msg, CompletionHandler<String> handler) {
        onWebAndNativeListener.onDrawIsShow(Boolean.parseBoolean(msg.toString()));
    }

    @JavascriptInterface
    public void VideoFileSearch(Object msg, CompletionHandler<String> handler) {
        Log.i("TAG", "JsApi.VideoFileSearch:" + msg);
        Gson gson = new Gson();
        Search search = gson.fromJson(msg.toString(), Search.class);
        onWebAndNativeListener.onVideoFileSearch(search);
    }

    @JavascriptInterface
    public void NavBgColor(Object msg, CompletionHandler<String> handler) {
    }


    @JavascriptInterface
    public void UserPermissions(Object msg, CompletionHandler<Object> handler) {
        Gson gson = new Gson();
        Permissions permissions = gson.fromJson(msg.toString(), Permissions.class);
        // Gson yields null for empty input, so an empty message stops here without a callback.
        if (permissions == null) return;
        LogUtil.i("接收到车辆数据", msg + "");
        // Scans the whole list, so order and duplicates do not matter; e.g. ["M02SM01F03"] yields
        // hasF01 false and hasF03 true.
        boolean hasF01 = false, hasF03 = false;
        for (int i = 0; i < permissions.getPermissions().size(); i++) {
            if ("M02SM01F01".equals(permissions.getPermissions().get(i))) {
                hasF01 = true;
            }
            if ("M02SM01F03".equals(permissions.getPermissions().get(i))) {
                hasF03 = true;
            }
        }
        onWebAndNativeListener.onGetPermissions(hasF01, hasF03);
    }

    @JavascriptInterface
    public String testNoArgSyn(Object arg) throws JSONException {
        return "testNoArgSyn" + " " + "  called [ syn call]";
    }


    public String testNever(Object msg) throws JSONException {
        JSONObject obj  = (JSONObject) msg;
        return obj.getString("msg") + "[ never call]";
    }

    @JavascriptInterface
    public void testMsg(Object msg, CompletionHandler<String> handler) {
    }

    /**
     * Latest non-null fix from the location listener; stays null until the first callback, and
     * Navigation reads it.
     */
    private AMapLocation mAMapLocation;

    /**
     * 定位服务
     */
    public void startLocationService() {
        // Each call builds a new client, set below to high accuracy with updates every 3000 ms.
        AMapLocationClient mAMapLocationClient = new AMapLocationClient(BoCloudVideoApp.instance);
        AMapLocationClientOption option = new AMapLocationClientOption();
        //异步获取定位结果
        mAMapLocationClient.setLocationListener(new AMapLocationListener() {
            @Override
            public void onLocationChanged(AMapLocation aMapLocation) {
                //定位回调信息处理，
                Map<String, Object> retVale = new HashMap<>();
                LogUtil.i("locationed", "" + retVale.get("flag") + retVale.get("msg") + retVale.get("errrorCode"));
                // A null callback keeps the previous fix in place.
                if (aMapLocation != null) {
                    mAMapLocation = aMapLocation;
                }
            }
        });
        option.setLocationMode(AMapLocationClientOption.AMapLocationMode.Hight_Accuracy);
        option.setInterval(3000);
        mAMapLocationClient.setLocationOption(option);
        mAMapLocationClient.startLocation();
    }

    @JavascriptInterface
    public void Navigation(Object msg, CompletionHandler<String> handler) {
        try {
            JSONObject jsonObject = new JSONObject(msg.toString());
            // Only the "coordinate" member is read; optString gives "" when it is absent, so Gson
            // returns a null LocationInfo.
            LocationInfo locationInfo = new Gson().fromJson(jsonObject.optString("coordinate"), LocationInfo.class);
            Log.i("Navigation", "Navigation: " + new Gson().toJson(locationInfo));
            // Without a fix the request is dropped without a reply; otherwise the target is paired
            // with the current position.
            if (mAMapLocation != null) {
                LatLng latLng = new LatLng(mAMapLocation.getLatitude(), mAMapLocation.getLongitude());
                onWebAndNativeListener.onNavigation(locationInfo, latLng);
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    @JavascriptInterface
    public void Intercom(Object msg, CompletionHandler<String> handler) {
        onWebAndNativeListener.onIntercom();
    }

    @JavascriptInterface
    public void HorizontalOff(Object msg, CompletionHandler<String> handler) {
        // Parses "true" or "false"; a JSON null would become a null Boolean and throw when
        // unboxed.
        boolean isOff = new Gson().fromJson(msg.toString(), Boolean.class);
        Log.i("HorizontalOff", "HorizontalOff: " + isOff);
        onWebAndNativeListener.onHorizontalOff(isOff);
    }

    @JavascriptInterface
    public void DownloadImage(Object msg, CompletionHandler<Object> handler) {
        Log.i("saveQrcode", "saveQrcode: " + msg.toString());
        // Expects a data URL such as "data:image/png;base64,AAAA" and forwards the text between
        // the first and second comma, the Base64 payload; input with no comma throws
        // ArrayIndexOutOfBoundsException.
        onWebAndNativeListener.onSaveQrcode(msg.toString().split(",")[1]);
    }
}
