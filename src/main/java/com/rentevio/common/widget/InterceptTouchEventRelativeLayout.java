/*
 * A RelativeLayout that lets an outside listener decide whether to take touch events away from its
 * children. The listener is asked first, and the normal RelativeLayout decision applies only when
 * the listener declines or none is set.
 */
package com.rentevio.common.widget;

import android.content.Context;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.widget.RelativeLayout;

public class InterceptTouchEventRelativeLayout extends RelativeLayout {

    private OnInterceptTouchEventListener onTouchEventListener;

    public InterceptTouchEventRelativeLayout(Context context) {
        super(context);
    }

    public InterceptTouchEventRelativeLayout(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public InterceptTouchEventRelativeLayout(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }

    @Override
    public boolean onInterceptTouchEvent(MotionEvent ev) {
        // A true result makes the framework cancel the children's touch and send the rest of the
        // gesture to this layout's onTouchEvent.
        if (onTouchEventListener != null && onTouchEventListener.onInterceptTouchEvent(ev)) {
            return true;
        }
        return super.onInterceptTouchEvent(ev);
    }

    public void setOnInterceptTouchEvent(OnInterceptTouchEventListener l) {
        this.onTouchEventListener = l;
    }

    public interface OnInterceptTouchEventListener {

        /**
         * 拦截触摸事件
         * @param event 触摸事件
         * @return true拦截
         */
        boolean onInterceptTouchEvent(MotionEvent event);
    }

}
