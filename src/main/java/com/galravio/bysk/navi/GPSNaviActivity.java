package com.galravio.bysk.navi;

import android.app.Activity;

/**
 * 导航页: 悬浮窗在此页面不显示(MainActivity的setFilter); 目前没有入口启动它
 */
public class GPSNaviActivity extends Activity {
}
