/*
 * Inflates the parameter page and wires its next button to move the ViewPager that holds the page
 * forward by one item.
 */
package com.galravio.bysk.view;

import android.content.Context;
import android.support.v4.view.ViewPager;
import android.view.View;

import com.galravio.bysk.R;
import com.galravio.bysk.interfas.BasePager;

/**
 * 摄像头参数设置页, 下一步翻到画线页
 */
public class ParameterSettingsViewPager extends BasePager {

    private View mView;

    public ParameterSettingsViewPager(Context context) {
        mView = View.inflate(context, R.layout.pager_parameter_settings, null);
    }

    @Override
    public void init() {
        mView.findViewById(R.id.btn_next).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // 本页由适配器加入所在的ViewPager, 画线页在它后面
                ViewPager viewPager = (ViewPager) mView.getParent();
                // The cast requires the page's direct parent to be a ViewPager, so a click only
                // works after the adapter has attached the view. On the last item, ViewPager
                // clamps the index and the page stays put.
                viewPager.setCurrentItem(viewPager.getCurrentItem() + 1);
            }
        });
    }

    @Override
    public void initData() {
    }

    @Override
    public void onDestroy() {
    }

    @Override
    public View getView() {
        return mView;
    }
}
