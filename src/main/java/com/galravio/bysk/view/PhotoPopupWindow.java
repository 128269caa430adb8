/*
 * Builds a full-width, wrap-height popup from popup_photo. It routes three choice rows to
 * listeners supplied by the caller through setChoice, and the cancel row only dismisses.
 */
package com.galravio.bysk.view;

import android.app.Activity;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.view.View;
import android.view.ViewGroup;
import android.widget.PopupWindow;

import com.galravio.bysk.R;

/**
 * 导航地图选择: 高德, 百度, 腾讯, 取消
 */
public class PhotoPopupWindow extends PopupWindow {

    public PhotoPopupWindow(Activity context, View.OnClickListener amapListener,
                            View.OnClickListener baiduListener, View.OnClickListener tencentListener) {
        // The final true makes the popup focusable, so it takes focus and the back key closes it.
        super(View.inflate(context, R.layout.popup_photo, null),
                ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT, true);
        View view = getContentView();
        setChoice(view.findViewById(R.id.tv_navi_amap), amapListener);
        setChoice(view.findViewById(R.id.tv_navi_baidu), baiduListener);
        setChoice(view.findViewById(R.id.tv_navi_tencent), tencentListener);
        view.findViewById(R.id.tv_navi_cancel).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dismiss();
            }
        });
        // 点击外部关闭
        setBackgroundDrawable(new ColorDrawable(Color.WHITE));
        setOutsideTouchable(true);
    }

    // 选择后关闭窗口再执行
    private void setChoice(View choice, final View.OnClickListener listener) {
        choice.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Dismissing first removes this window before the listener runs, so anything the
                // listener opens does not appear with this popup still on screen. The listener
                // receives the clicked row as its view.
                dismiss();
                listener.onClick(v);
            }
        });
    }
}
