/*
 * Keeps a single floating view in the system WindowManager, held in a static field that build()
 * sets and destroy() clears, and reports each change of state to the builder's listeners.
 */
package com.yhao.floatwindow;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.animation.ValueAnimator;
import android.content.Context;
import android.graphics.PixelFormat;
import android.os.Build;
import android.provider.Settings;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewConfiguration;
import android.view.WindowManager;
import android.view.animation.Interpolator;

/**
 * Plain stand-in for the FloatWindow library, written from its callers in this app
 * (MainActivity); not the library's code. One window: build() makes it and shows nothing,
 * get().show() adds the view to the WindowManager (or makes it visible again), hide() makes it
 * GONE, destroy() removes it. Move type 3 (the one the app uses) lets the view be dragged and
 * then slides it to the nearer side edge with the move style; other types keep it in place.
 * The app shows and hides the window itself: this stand-in does not follow activities, so the
 * filter and the desktop flag are taken but not acted on.
 */
public class FloatWindow {

    private static FloatWindow sWindow;

    private final Builder b;
    private final WindowManager windowManager;
    private final WindowManager.LayoutParams params = new WindowManager.LayoutParams();
    private boolean added;

    private FloatWindow(Builder builder) {
        b = builder;
        windowManager = (WindowManager) b.context.getSystemService(Context.WINDOW_SERVICE);
        params.type = Build.VERSION.SDK_INT >= Build.VERSION_CODES.O
                ? WindowManager.LayoutParams.TYPE_APPLICATION_OVERLAY : WindowManager.LayoutParams.TYPE_PHONE;
        params.format = PixelFormat.RGBA_8888;
        params.flags = WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE;
        params.gravity = Gravity.START | Gravity.TOP;
        params.width = b.width;
        params.height = b.height;
        params.x = b.x;
        params.y = b.y;
        if (b.moveType == 3) {
            b.view.setOnTouchListener(new DragListener());
        }
    }

    public static Builder with(Context context) {
        return new Builder(context);
    }

    public static FloatWindow get() {
        return sWindow;
    }

    public static void destroy() {
        if (sWindow == null) {
            return;
        }
        if (sWindow.added) {
            sWindow.windowManager.removeView(sWindow.b.view);
        }
        sWindow.b.viewStateListener.onDismiss();
        sWindow = null;
    }

    public void show() {
        if (!added) {
            // Without overlay permission this stub only calls onFail(); it never asks for the
            // permission, which the library does itself before it reports the result.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M && !Settings.canDrawOverlays(b.context)) {
                b.permissionListener.onFail();
                return;
            }
            b.permissionListener.onSuccess();
            windowManager.addView(b.view, params);
            added = true;
        }
        b.view.setVisibility(View.VISIBLE);
        b.viewStateListener.onShow();
    }

    public void hide() {
        if (!added) {
            return;
        }
        b.view.setVisibility(View.GONE);
        b.viewStateListener.onHide();
    }

    private void moveTo(int x, int y) {
        params.x = x;
        params.y = y;
        windowManager.updateViewLayout(b.view, params);
        b.viewStateListener.onPositionUpdate(x, y);
    }

    private void slideToEdge() {
        int screenWidth = b.context.getResources().getDisplayMetrics().widthPixels;
        int width = b.view.getWidth();
        int endX = params.x + width / 2 < screenWidth / 2 ? b.slideLeftMargin : screenWidth - width - b.slideRightMargin;
        ValueAnimator animator = ValueAnimator.ofInt(params.x, endX);
        animator.setDuration(b.duration);
        animator.setInterpolator(b.interpolator);
        animator.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
            @Override
            public void onAnimationUpdate(ValueAnimator animation) {
                moveTo((Integer) animation.getAnimatedValue(), params.y);
            }
        });
        animator.addListener(new AnimatorListenerAdapter() {
            @Override
            public void onAnimationStart(Animator animation) {
                b.viewStateListener.onMoveAnimStart();
            }

            @Override
            public void onAnimationEnd(Animator animation) {
                b.viewStateListener.onMoveAnimEnd();
            }
        });
        animator.start();
    }

    /** A touch that moves past the touch slop drags the window; a plain tap stays a click. */
    private class DragListener implements View.OnTouchListener {
        private final int touchSlop = ViewConfiguration.get(b.context).getScaledTouchSlop();
        private float downX, downY;
        private int startX, startY;
        private boolean dragging;

        @Override
        public boolean onTouch(View v, MotionEvent event) {
            switch (event.getActionMasked()) {
                case MotionEvent.ACTION_DOWN:
                    downX = event.getRawX();
                    downY = event.getRawY();
                    startX = params.x;
                    startY = params.y;
                    dragging = false;
                    break;
                case MotionEvent.ACTION_MOVE:
                    float dx = event.getRawX() - downX, dy = event.getRawY() - downY;
                    if (dragging || Math.hypot(dx, dy) > touchSlop) {
                        dragging = true;
                        moveTo(startX + (int) dx, startY + (int) dy);
                    }
                    break;
                case MotionEvent.ACTION_UP:
                    if (dragging) {
                        slideToEdge();
                    }
                    break;
            }
            return dragging;
        }
    }

    public static class Builder {
        private final Context context;
        private View view;
        private int width = WindowManager.LayoutParams.WRAP_CONTENT;
        private int height = WindowManager.LayoutParams.WRAP_CONTENT;
        private int x, y;
        private int moveType, slideLeftMargin, slideRightMargin;
        private long duration;
        private Interpolator interpolator;
        private ViewStateListener viewStateListener;
        private PermissionListener permissionListener;

        private Builder(Context context) {
            this.context = context;
        }

        public Builder setView(View view) {
            this.view = view;
            return this;
        }

        public Builder setWidth(int width) {
            this.width = width;
            return this;
        }

        public Builder setHeight(int height) {
            this.height = height;
            return this;
        }

        public Builder setX(int x) {
            this.x = x;
            return this;
        }

        public Builder setY(int y) {
            this.y = y;
            return this;
        }

        /** Taken but not acted on (see the class comment). */
        public Builder setDesktopShow(boolean show) {
            return this;
        }

        /** Taken but not acted on (see the class comment). */
        public Builder setFilter(boolean show, Class<?>... activities) {
            return this;
        }

        public Builder setMoveType(int moveType, int slideLeftMargin, int slideRightMargin) {
            this.moveType = moveType;
            this.slideLeftMargin = slideLeftMargin;
            this.slideRightMargin = slideRightMargin;
            return this;
        }

        public Builder setMoveStyle(long duration, Interpolator interpolator) {
            this.duration = duration;
            this.interpolator = interpolator;
            return this;
        }

        public Builder setViewStateListener(ViewStateListener listener) {
            this.viewStateListener = listener;
            return this;
        }

        public Builder setPermissionListener(PermissionListener listener) {
            this.permissionListener = listener;
            return this;
        }

        public void build() {
            sWindow = new FloatWindow(this);
        }
    }
}
