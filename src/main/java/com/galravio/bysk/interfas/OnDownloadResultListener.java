package com.galravio.bysk.interfas;

/**
 * 下载结果回调
 */
public interface OnDownloadResultListener {
    //下载成功
    void onSuccessResult();

    //下载失败
    void onErrorResult();
}
