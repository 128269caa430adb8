/*
 * Receives the events that JsApi forwards from the web page, with beans and flags already parsed
 * from the page's JSON. Most methods match one bridge call. They cover page load, view switching,
 * exit, user and vehicle data, playback, file search, permissions, navigation with the current
 * position, intercom, the horizontal-slide switch and saving a Base64 image.
 */
package com.galravio.bysk.interfas;

import com.amap.api.maps.model.LatLng;
import com.galravio.bysk.bean.LocationInfo;
import com.galravio.bysk.bean.Search;
import com.galravio.bysk.bean.User;
import com.galravio.bysk.bean.Vehicle;

/**
 * 通用接口与监听器回调接口
 */
public interface OnWebAndNativeListener {
    //H5页面加载完成
    void onWebFinishLoad();

    //H5页面端状态栏按钮切换视图
    void onHeaderViewToPlayView(String rowNum);

    //退出ADAS标定
    void onExitAdasCalibration();

    //退出程序
    void onQuitProgram();

    //给原生端用户信息
    void onGetUserInfo(User user);

    //给原生端车辆信息
    void onGetVehicleInfo(Vehicle vehicle);

    //播放车辆视频
    void onPlayVideo(Vehicle vehicle);

    //是否开启搜索
    void onSearchHight(boolean isOpen);

    //是否显示抽屉
    void onDrawIsShow(boolean isOpen);

    //视频调取信息
    void onVideoFileSearch(Search search);


    //获取权限
    void onGetPermissions(boolean hasF01, boolean hasF03);

    void onToView();

    //导航
    void onNavigation(LocationInfo locationInfo, LatLng currentLatLng);

    //对讲
    void onIntercom();

    //水平滑动开关
    void onHorizontalOff(boolean isOff);

    //保存H5的二维码图片
    void onSaveQrcode(String base64Data);
}
