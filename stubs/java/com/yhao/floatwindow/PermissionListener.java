package com.yhao.floatwindow;

/**
 * Plain stand-in for the FloatWindow library's PermissionListener, written from its callers in
 * this app (MainActivity); not the library's code. Told on show whether overlays may be drawn.
 */
public interface PermissionListener {
    void onSuccess();

    void onFail();
}
