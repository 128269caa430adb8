package com.galravio.bysk.bean;

/**
 * 导航目的地, 由H5 Navigation的"coordinate"经Gson生成
 */
public class LocationInfo {

    //纬度
    public double lat;
    //经度
    public double lon;
    //地址
    public String address;
}
