package com.galravio.bysk.record;

/**
 * 录音数据回调(对讲)
 */
public interface RecordStreamListener {
    /**
     * 录到一段PCM(8kHz, 单声道, 16位小端), 在录音线程回调
     *
     * @param data        本段数据, 长度为size
     * @param size        字节数
     * @param frameLength 每次读取的帧长(字节)
     */
    void onRecording(byte[] data, int size, int frameLength);

    //录音结束, 文件已写完
    void finishRecord();
}
