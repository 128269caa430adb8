package com.galravio.bysk.bean;

/**
 * 历史视频查询条件, 由Gson生成
 */
public class Search {

    //日期 yyyy-MM-dd
    public String time;
    //开始时间 HH:mm
    public String startTime;
    //结束时间 HH:mm
    public String endTime;
    //通道号
    public String ChannelSelection;
}
