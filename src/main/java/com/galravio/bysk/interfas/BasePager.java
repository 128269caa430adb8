package com.galravio.bysk.interfas;

import android.view.View;

/**
 * ViewPager的页面基类: RealTimeVideoAdapter先加入getView(), 再调用init()和initData(), 移除前调用onDestroy()
 */
public abstract class BasePager {

    //查找控件, 设置监听
    public abstract void init();

    //加载数据
    public abstract void initData();

    //页面移除时释放资源
    public abstract void onDestroy();

    //页面的视图
    public abstract View getView();
}
