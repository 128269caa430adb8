/*
 * Single-method callback that delivers each server reply as one string, with the empty string
 * signalling disconnection.
 */
package com.galravio.bysk.interfas;

/**
 * 数据服务回调: 服务器的一条json应答(断开连接时为空串)
 */
public interface OnDataCallBack {
    void onData(String data);
}
