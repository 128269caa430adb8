/*
 * Callback receiving chunks of video stream bytes, tagged with channel and length.
 */
package com.galravio.bysk.interfas;

/**
 * 视频流数据回调
 */
public interface OnVideoCallBack {
    void  onVideo(byte[] video, int channel, int length);
}
