package com.galravio.bysk.interfas;

/**
 * ADAS标定线移动: type 1左 2右 3上 4下
 */
public interface OnDrawLineClickListener {
    /**
     * Only the values 1-4 are defined.
     */
    void drawLine(int type);
}
