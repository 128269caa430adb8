package com.galravio.bysk.interfas;

/**
 * 实时视频全屏切换回调
 */
public interface OnScreenListener {
    /**
     * @param isFull   是否全屏
     * @param position 全屏的通道(0-3)
     */
    void onScreen(boolean isFull, int position);
}
