/*
 * When scrolling is off, both touch hooks return false without calling the ViewPager code, so
 * swipes are neither intercepted nor turn pages, and child views still get their touches.
 * setCurrentItem is not overridden and still changes pages.
 */
package com.galravio.bysk.view;

import android.content.Context;
import android.support.v4.view.ViewPager;
import android.util.AttributeSet;
import android.view.MotionEvent;

/**
 * 可以关闭左右滑动的ViewPager
 */
public class CustomViewPager extends ViewPager {

    private boolean isCanScroll = true; // 默认可以滑动

    public CustomViewPager(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    // 设置是否可以滑动
    public void setScanScroll(boolean isCanScroll) {
        this.isCanScroll = isCanScroll;
    }

    @Override
    public boolean onInterceptTouchEvent(MotionEvent ev) {
        return isCanScroll && super.onInterceptTouchEvent(ev);
    }

    @Override
    public boolean onTouchEvent(MotionEvent ev) {
        return isCanScroll && super.onTouchEvent(ev);
    }
}
