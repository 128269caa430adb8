/*
 * Feeds a ViewPager from a fixed array of BasePager pages, so the page count is the array length.
 * Creating a page adds its view to the container, then runs init and initData on it. The view
 * itself serves as the page key, and destroying a page calls onDestroy before its view is removed.
 */
package com.galravio.bysk.adapter;

import android.support.v4.view.PagerAdapter;
import android.view.View;
import android.view.ViewGroup;

import com.galravio.bysk.interfas.BasePager;

public class RealTimeVideoAdapter extends PagerAdapter {
    private BasePager[] pagers;

    public RealTimeVideoAdapter(BasePager[] pagers) {
        this.pagers = pagers;
    }

    @Override
    public int getCount() {
        return pagers.length;
    }


    @Override
    public Object instantiateItem(ViewGroup container, int position) {

        container.addView(pagers[position].getView());
        pagers[position].init();
        pagers[position].initData();
        return pagers[position].getView();
    }

    @Override
    public void destroyItem(ViewGroup container, int position, Object object) {

        pagers[position].onDestroy();//callback lifecycle: onDestroy

        container.removeView((View) object);
    }


    @Override
    public boolean isViewFromObject(View view, Object object) {
        // The key returned by instantiateItem is the page view itself, so identity comparison is
        // enough.
        return view == object;
    }
}
