package com.yhao.floatwindow;

/**
 * Plain stand-in for the FloatWindow library's ViewStateListener, written from its callers in
 * this app (MainActivity); not the library's code.
 */
public interface ViewStateListener {
    void onPositionUpdate(int x, int y);

    void onShow();

    void onHide();

    void onDismiss();

    void onMoveAnimStart();

    void onMoveAnimEnd();

    void onBackToDesktop();
}
