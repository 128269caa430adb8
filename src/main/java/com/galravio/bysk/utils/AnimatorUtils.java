/*
 * Animates one tile of the four-tile live-video grid between its cell and the full page by
 * changing the layout width and height and the translation together. screen and small work out the
 * start and end sizes and offsets from the screen width and a cell height, then pass them to
 * animate. animate drives a 0-to-1 ValueAnimator over DURATION and writes the layout params and
 * both translations on every frame. Translations are measured from the view centred in the whole
 * page, so screen starts at the cell offset and ends at 0, and small does the reverse.
 */
package com.galravio.bysk.utils;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.animation.ValueAnimator;
import android.app.Activity;
import android.view.View;
import android.view.ViewGroup;

/**
 * 实时视频四宫格的放大/缩小动画(改变surface的宽高, 用平移衔接它在格子中的位置)
 * 格子序号index: 0左上 1右上 2左下 3右下; 宽度按屏幕宽度计算
 */
public class AnimatorUtils {

    private static final long DURATION = 300;

    /**
     * 放大: 调用时其它格子已被收起, 所在格子变为整个页面(高度为原来的两倍)
     *
     * @param top         surface在原格子中的上边距
     * @param finalHeight 原格子的高度
     */
    public static void screen(View view, Activity activity, int top, int finalHeight, int index, Animator.AnimatorListener listener) {
        int frameWidth = CommonUtil.getScreenWidth(activity);
        int startW = view.getWidth();
        int startH = view.getHeight();
        int endW = frameWidth;
        // The target height keeps the current aspect ratio at full screen width, capped at the
        // full page height (twice the cell). For example, a 540x368 view on a 1080-wide screen
        // with finalHeight 400 gives min(800, 1080*368/540 = 736) = 736. A zero width would divide
        // by zero, so it falls back to the full height.
        int endH = startW > 0 ? Math.min(finalHeight * 2, endW * startH / startW) : finalHeight * 2;
        // 从原格子的位置(相对整页居中的偏移)移到整页中间
        float startX = (index % 2 - 0.5f) * frameWidth / 2;
        // index/2 is the row, which adds one cell height for the lower row. Subtracting half the
        // height difference re-bases the offset on the view centred in the page.
        float startY = (index / 2) * finalHeight + top - (finalHeight * 2 - startH) / 2f;
        animate(view, startW, startH, endW, endH, startX, startY, 0, 0, listener);
    }

    /**
     * 缩小: 回到四宫格中原来的格子
     *
     * @param top         surface在格子中的上边距, 0时在格子中居中
     * @param finalHeight 当前(整页)的高度
     */
    public static void small(final View view, Activity activity, int top, int finalHeight, int index, Animator.AnimatorListener listener) {
        int frameWidth = CommonUtil.getScreenWidth(activity);
        int endW = frameWidth / 2 - 5;
        int endH = (int) (frameWidth / 2 * 0.6818182f);
        int half = finalHeight / 2;
        float endX = (index % 2 - 0.5f) * frameWidth / 2;
        // With top 0 the view is centred in its cell. The last term converts the offset from the
        // page top to the page-centred origin that translationY uses here.
        float endY = (index / 2) * half + (top != 0 ? top : (half - endH) / 2f) - (finalHeight - endH) / 2f;
        animate(view, view.getWidth(), view.getHeight(), endW, endH, 0, 0, endX, endY, new AnimatorListenerAdapter() {
            @Override
            public void onAnimationEnd(Animator animation) {
                // 调用方只复位translationY
                view.setTranslationX(0);
            }
        }, listener);
    }

    private static void animate(final View view, final int w0, final int h0, final int w1, final int h1,
                                final float x0, final float y0, final float x1, final float y1,
                                Animator.AnimatorListener... listeners) {
        ValueAnimator animator = ValueAnimator.ofFloat(0f, 1f);
        animator.setDuration(DURATION);
        animator.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
            @Override
            public void onAnimationUpdate(ValueAnimator animation) {
                float f = (float) animation.getAnimatedValue();
                ViewGroup.LayoutParams lp = view.getLayoutParams();
                // Sizes are truncated each frame, so intermediate values can be one pixel short,
                // but at f = 1 they equal the targets exactly.
                lp.width = (int) (w0 + (w1 - w0) * f);
                lp.height = (int) (h0 + (h1 - h0) * f);
                view.setLayoutParams(lp);
                view.setTranslationX(x0 + (x1 - x0) * f);
                view.setTranslationY(y0 + (y1 - y0) * f);
            }
        });
        for (Animator.AnimatorListener listener : listeners) {
            animator.addListener(listener);
        }
        animator.start();
    }
}
