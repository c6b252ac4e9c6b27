/*
 * Shows a view in its own window, added directly through WindowManager, with an optional arrow
 * image on one side. The window is dismissed on a touch outside it or on the back key. The
 * constructor wraps the content in contentLayout and puts it, with a hidden arrowView, inside a
 * PopupWindowRootLayout; setArrow then reserves a margin for the arrow on one side of the content.
 * showAtLocation builds the window parameters from windowType, visibility, size and an
 * anchor-relative position, installs the touch and back listeners, and adds the root. dismiss
 * undoes this and notifies the dismiss listener. The showing flag turns repeated show or dismiss
 * calls into no-ops.
 */
package com.rentevio.common.widget;

import android.content.Context;
import android.graphics.PixelFormat;
import android.graphics.Rect;
import android.graphics.drawable.Drawable;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.view.WindowManager;
import android.widget.FrameLayout;
import android.widget.ImageView;

import com.rentevio.common.R;

public class PopupWindow {

    private FrameLayout contentLayout;
    private PopupWindowRootLayout rootLayout;
    private int windowType;
    /**
     * System UI visibility flags copied into the window at show time. The constructor sets the
     * fullscreen flag, so changes here affect only the next showAtLocation.
     */
    private int visibility;
    private int windowWidth;
    private int windowHeight;
    private ImageView arrowView;
    private int arrowOffset;
    private OnDismissListener dismissListener;
    private boolean showing;

    public void setOnDismissListener(OnDismissListener dismissListener) {
        this.dismissListener = dismissListener;
    }

    public PopupWindow(View contentView, int windowWidth, int windowHeight) {
        Context context = contentView.getContext();
        contentLayout = new FrameLayout(context);
        contentLayout.addView(contentView);
        // addView has already given the child FrameLayout.LayoutParams, using defaults if it had
        // none and converting them if they were another type, so this cast holds.
        FrameLayout.LayoutParams params = (FrameLayout.LayoutParams) contentView.getLayoutParams();
        params.gravity = Gravity.CENTER;
        contentView.setLayoutParams(params);
        this.windowType = WindowManager.LayoutParams.TYPE_APPLICATION;
        this.windowWidth = windowWidth;
        this.windowHeight = windowHeight;
        rootLayout = new PopupWindowRootLayout(context);
        // Clickable lets the root receive touches for outside-touch dismissal; focusable lets it
        // take key focus for the back key.
        rootLayout.setClickable(true);
        rootLayout.setFocusable(true);
        rootLayout.addView(contentLayout);
        arrowView = new ImageView(context);
        arrowView.setVisibility(View.GONE);
        rootLayout.addView(arrowView, new FrameLayout.LayoutParams(FrameLayout.LayoutParams.WRAP_CONTENT, FrameLayout.LayoutParams.WRAP_CONTENT));
        Drawable arrow = context.getResources().getDrawable(R.drawable.ic_popup_arrow_left);
        // Five sixths of the left arrow's width, rounded; a 24 px arrow gives 20. Used as the
        // content margin on the arrow's side, so the arrow overlaps the content by the remaining
        // sixth.
        arrowOffset = Math.round(arrow.getIntrinsicWidth() / 6.0f * 5.0f);
        setFullscreenFlag();
    }

    /**
     * The content view passed to the constructor is contentLayout's only child.
     */
    public View getView() {
        return contentLayout.getChildAt(0);
    }

    /**
     * Returns the arrow margin, not the drawable's full size.
     */
    public int getArrowSize() {
        return arrowOffset;
    }

    public void setArrow(Arrow arrow) {
        FrameLayout.LayoutParams arrowLayoutParams = (FrameLayout.LayoutParams) arrowView.getLayoutParams();
        FrameLayout.LayoutParams contentLayoutParams = (FrameLayout.LayoutParams) contentLayout.getLayoutParams();
        // All margins are cleared first, so switching sides leaves no old margin behind. NONE
        // leaves every margin at zero and hides the arrow.
        contentLayoutParams.leftMargin = 0;
        contentLayoutParams.topMargin = 0;
        contentLayoutParams.rightMargin = 0;
        contentLayoutParams.bottomMargin = 0;
        if (Arrow.LEFT == arrow) {
            contentLayoutParams.leftMargin = arrowOffset;
            arrowLayoutParams.gravity = Gravity.START | Gravity.CENTER_VERTICAL;
            arrowView.setImageResource(R.drawable.ic_popup_arrow_left);
            arrowView.setVisibility(View.VISIBLE);
        } else if (Arrow.TOP == arrow) {
            contentLayoutParams.topMargin = arrowOffset;
            arrowLayoutParams.gravity = Gravity.CENTER_HORIZONTAL | Gravity.TOP;
            arrowView.setImageResource(R.drawable.ic_popup_arrow_top);
            arrowView.setVisibility(View.VISIBLE);
        } else if (Arrow.RIGHT == arrow) {
            contentLayoutParams.rightMargin = arrowOffset;
            arrowLayoutParams.gravity = Gravity.END | Gravity.CENTER_VERTICAL;
            arrowView.setImageResource(R.drawable.ic_popup_arrow_right);
            arrowView.setVisibility(View.VISIBLE);
        } else if (Arrow.BOTTOM == arrow) {
            contentLayoutParams.bottomMargin = arrowOffset;
            arrowLayoutParams.gravity = Gravity.CENTER_HORIZONTAL | Gravity.BOTTOM;
            arrowView.setImageResource(R.drawable.ic_popup_arrow_bottom);
            arrowView.setVisibility(View.VISIBLE);
        } else {
            arrowView.setVisibility(View.GONE);
        }
        // Setting the params back triggers a new layout with the changed margins and gravity.
        arrowView.setLayoutParams(arrowLayoutParams);
        contentLayout.setLayoutParams(contentLayoutParams);
    }

    public void setWindowType(int windowType) {
        this.windowType = windowType;
    }

    public void setFullscreenFlag() {
        this.visibility |= View.SYSTEM_UI_FLAG_FULLSCREEN;
    }

    public void clearFullscreenFlag() {
        this.visibility &= ~View.SYSTEM_UI_FLAG_FULLSCREEN;
    }

    public void setBackgroundResource(int res){
        contentLayout.setBackgroundResource(res);
    }

    public void showAtLocation(View anchor, int x, int y) {
        // With START and TOP gravity, x and y are offsets from the anchor's top-left corner on
        // screen.
        showAtLocation(anchor, Gravity.START | Gravity.TOP, x, y);
    }

    public void showAtLocation(View anchor, int gravity, int x, int y) {
        // Calls made while the window is already shown are ignored, even if they give a new
        // position.
        if (!showing) {
            int[] location = new int[2];
            // A null anchor leaves the location at 0,0, so x and y are used as given.
            if (anchor != null) {
                anchor.getLocationOnScreen(location);
            }
            WindowManager.LayoutParams params = new WindowManager.LayoutParams();
            params.type = windowType;
            params.systemUiVisibility = visibility;
            params.format = PixelFormat.RGBA_8888;
            params.alpha = 1.0f;
            params.gravity = gravity;
            // 处理坐标
            if ((gravity & Gravity.LEFT) == Gravity.LEFT || (gravity & Gravity.START) == Gravity.START) {
                params.x = location[0] + x;
            } else {
                params.x = x;
            }
            if ((gravity & Gravity.TOP) == Gravity.TOP) {
                params.y = location[1] + y;
            } else {
                params.y = y;
            }
            // 处理窗口尺寸
            params.width = windowWidth;
            params.height = windowHeight;
            // Without FLAG_NOT_TOUCH_MODAL or FLAG_NOT_FOCUSABLE, this window takes key focus and
            // receives pointer events outside its bounds. The listeners below rely on both.
            params.flags = WindowManager.LayoutParams.FLAG_WATCH_OUTSIDE_TOUCH | WindowManager.LayoutParams.FLAG_LAYOUT_IN_SCREEN;
            params.windowAnimations = android.R.style.Animation_Dialog;
            // 设置事件
            rootLayout.setOnTouchListener(new View.OnTouchListener() {

                private Rect tempRect = new Rect();

                @Override
                public boolean onTouch(View view, MotionEvent event) {
                    if (event.getAction() == MotionEvent.ACTION_DOWN) {
                        int x = (int) event.getX();
                        int y = (int) event.getY();
                        view.getGlobalVisibleRect(tempRect);
                        // A down outside the root's visible rectangle dismisses the window and
                        // consumes the event; every other event is left to normal handling.
                        if (!tempRect.contains(x, y)) {
                            dismiss();
                            return true;
                        }
                    }
                    return false;
                }
            });
            rootLayout.setListener(new PopupWindowRootLayout.OnBackActionListener() {
                @Override
                public void onBackPressed() {
                    dismiss();
                }
            });
            WindowManager manager = (WindowManager) rootLayout.getContext().getSystemService(Context.WINDOW_SERVICE);
            manager.addView(rootLayout, params);
            // Focus puts key events, including back, into rootLayout.dispatchKeyEvent.
            rootLayout.requestFocus();
            showing = true;
        }
    }

    public boolean isShowing() {
        return showing;
    }

    public void dismiss() {
        if (showing) {
            // The listeners are detached before removal. The dismiss listener runs after showing
            // is false, so it may call showAtLocation again.
            rootLayout.setOnTouchListener(null);
            rootLayout.setListener(null);
            WindowManager manager = (WindowManager) rootLayout.getContext().getSystemService(Context.WINDOW_SERVICE);
            manager.removeView(rootLayout);
            showing = false;
            if (dismissListener != null) {
                dismissListener.onDismiss();
            }
        }
    }

    public static class PopupWindowRootLayout extends FrameLayout {

        private OnBackActionListener listener;

        public void setListener(OnBackActionListener listener) {
            this.listener = listener;
        }

        public PopupWindowRootLayout(Context context) {
            super(context);
        }

        @Override
        public boolean dispatchKeyEvent(KeyEvent event) {
            // Children see keys first; back dismisses only when no child handled it, and only on
            // key release.
            boolean handled = super.dispatchKeyEvent(event);
            if (!handled && listener != null) {
                if (event.getKeyCode() == KeyEvent.KEYCODE_BACK) {
                    if (event.getAction() == KeyEvent.ACTION_UP) {
                        handled = true;
                        listener.onBackPressed();
                    }
                }
            }
            return handled;
        }

        public interface OnBackActionListener {

            void onBackPressed();
        }

    }

    public interface OnDismissListener {

        void onDismiss();
    }

    public enum Arrow {
        /**
         * NONE, or any value outside the four sides, hides the arrow in setArrow.
         */
        NONE, LEFT, TOP, RIGHT, BOTTOM
    }
}
