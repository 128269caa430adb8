/*
 * Callback receiving chunks of audio stream bytes, tagged with channel and length.
 */
package com.galravio.bysk.interfas;

/**
 * 音频流数据回调
 */
public interface OnVoiceCallBack {
    void  onVoice(byte[] audio, int channel, int audioLength);

}
