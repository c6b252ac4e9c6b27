/*
 * A FrameLayout whose contents can be dragged. It lets touches reach its children until the
 * tracked pointer moves past the touch slop, then takes over the gesture and reports positions to
 * listeners. onInterceptTouchEvent records the down point and pointer id and sets mIntercept.
 * onTouchEvent reuses those fields to compute each reported value. The listeners do the actual
 * moving.
 */
package com.rentevio.common.widget;

import android.content.Context;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewConfiguration;
import android.widget.FrameLayout;

public class FloatFrameLayout extends FrameLayout {

    private OnUpdateViewPositionListener onUpdateViewPositionListener;
    private OnTouchOverListener onTouchOverListener;
    private boolean mIntercept;
    private float mPointerX;
    private float mPointerY;
    private int mPointerId;
    /**
     * Scaled touch slop in pixels for this display; a move must exceed it on either axis to start
     * a drag.
     */
    private float mTouchSlop;

    public FloatFrameLayout(Context context) {
        super(context);
        ViewConfiguration configuration = ViewConfiguration.get(context);
        mTouchSlop = configuration.getScaledTouchSlop();
    }

    public FloatFrameLayout(Context context, AttributeSet attrs) {
        super(context, attrs);
        ViewConfiguration configuration = ViewConfiguration.get(context);
        mTouchSlop = configuration.getScaledTouchSlop();
    }

    public FloatFrameLayout(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        ViewConfiguration configuration = ViewConfiguration.get(context);
        mTouchSlop = configuration.getScaledTouchSlop();
    }

    @Override
    public boolean onInterceptTouchEvent(MotionEvent ev) {
        switch (ev.getActionMasked()) {
            case MotionEvent.ACTION_DOWN:
                // These are view-local coordinates, while onTouchEvent later subtracts them from
                // screen coordinates.
                mPointerX = ev.getX();
                mPointerY = ev.getY();
                mPointerId = ev.getPointerId(0);
                // Each new gesture starts undragged, so touches reach the children again.
                mIntercept = false;
                break;
            case MotionEvent.ACTION_MOVE:
                // Returns -1 once the tracked pointer is no longer in the event, and such moves
                // are ignored.
                int pointerIndex = ev.findPointerIndex(mPointerId);
                if (pointerIndex != -1) {
                    float x = ev.getX(pointerIndex);
                    float y = ev.getY(pointerIndex);
                    // Once set, the flag stays true until the next ACTION_DOWN.
                    if (!mIntercept && (Math.abs(mPointerX - x) > mTouchSlop || Math.abs(mPointerY - y) > mTouchSlop)) {
                        mIntercept = true;
                    }
                }
                break;
        }
        // Returning true steals the gesture: children get ACTION_CANCEL, and later events go to
        // onTouchEvent.
        return mIntercept;
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        float x;
        float y;
        switch (event.getActionMasked()) {
            case MotionEvent.ACTION_MOVE:
                if (onUpdateViewPositionListener != null) {
                    x = event.getRawX();
                    y = event.getRawY();
                    // getRawX minus the view-local down x gives where the view's left edge would
                    // sit on screen if it followed the finger. Example: a view at screen x 100,
                    // touched at local x 20 (raw 120), with the finger moved to raw 150, reports
                    // 150 - 20 = 130. getRawX reads the first pointer, not mPointerId.
                    onUpdateViewPositionListener.onUpdateViewPosition(this, (int) (x - mPointerX), (int) (y - mPointerY));
                }
                break;
            case MotionEvent.ACTION_UP:
            case MotionEvent.ACTION_CANCEL:
                if (onTouchOverListener != null) {
                    x = event.getRawX();
                    y = event.getRawY();
                    onTouchOverListener.onTouchOver((int) (x - mPointerX), (int) (y - mPointerY));
                }
                break;
        }
        // If no child consumed ACTION_DOWN, the down event lands here with mIntercept false, and
        // this view then receives no further events for that gesture.
        return mIntercept;
    }

    public void setOnUpdateViewPositionListener(OnUpdateViewPositionListener l) {
        this.onUpdateViewPositionListener = l;
    }

    public void setOnTouchOverListener(OnTouchOverListener l) {
        this.onTouchOverListener = l;
    }

    public interface OnUpdateViewPositionListener {

        /**
         * 更新拖动的view的位置
         *
         * @param view  拖动的view
         * @param transX x轴平移的距离
         * @param transY y轴平移的距离
         */
        void onUpdateViewPosition(View view, int transX, int transY);
    }

    public interface OnTouchOverListener {

        /**
         * 拖拽过程结束
         *
         * @param totalX x轴拖拽的总距离
         * @param totalY y轴拖拽的总距离
         */
        void onTouchOver(int totalX, int totalY);
    }

}
