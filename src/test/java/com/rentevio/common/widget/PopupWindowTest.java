/*
 * Robolectric tests of the PopupWindow widget. Showing at an offset from an anchor adds a window
 * with the popup's size, top-left gravity and the anchor's screen position plus the offset. Each
 * arrow side puts a margin equal to the arrow size on that side of the content and shows the
 * matching image. A touch outside or a back key press dismisses the popup, and the dismiss
 * listener counts how many times it is called.
 */
package com.rentevio.common.widget;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.content.Context;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.view.WindowManager;
import android.widget.FrameLayout;
import android.widget.ImageView;

import com.rentevio.common.R;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowWindowManagerImpl;

import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class PopupWindowTest {

    private Activity activity;
    private View content;
    private PopupWindow popup;
    /**
     * Number of times the dismiss listener has been called, used to check that a dismiss is
     * reported only once.
     */
    private int dismissed;

    @Before
    public void setUp() {
        activity = Robolectric.buildActivity(Activity.class).setup().get();
        content = new View(activity);
        content.setLayoutParams(new FrameLayout.LayoutParams(100, 50));
        // The window takes the popup's 120x80 size, not the content view's own 100x50 layout
        // params.
        popup = new PopupWindow(content, 120, 80);
        popup.setOnDismissListener(() -> dismissed++);
    }

    private List<View> windows() {
        // The shadow window manager lists the views added as windows in the order they were added,
        // so the popup's root is the last entry.
        ShadowWindowManagerImpl wm = Shadow.extract(activity.getSystemService(Context.WINDOW_SERVICE));
        return wm.getViews();
    }

    private View show() {
        View anchor = new View(activity);
        // Set as content first so the anchor belongs to the activity window before the popup is
        // shown against it.
        activity.setContentView(anchor);
        popup.showAtLocation(anchor, 10, 20);
        List<View> views = windows();
        return views.get(views.size() - 1);
    }

    @Test
    public void showsAtTheAnchorPosition() {
        View anchor = new View(activity);
        activity.setContentView(anchor);
        int[] location = new int[2];
        anchor.getLocationOnScreen(location);
        popup.showAtLocation(anchor, 10, 20);
        View root = windows().get(windows().size() - 1);
        WindowManager.LayoutParams params = (WindowManager.LayoutParams) root.getLayoutParams();
        assertTrue(popup.isShowing());
        assertSame(content, popup.getView());
        // The window's x and y are the anchor's screen location plus the offsets (10,20). With
        // START|TOP gravity they are measured from the top-left corner.
        assertEquals(location[0] + 10, params.x);
        assertEquals(location[1] + 20, params.y);
        assertEquals(120, params.width);
        assertEquals(80, params.height);
        assertEquals(Gravity.START | Gravity.TOP, params.gravity);
    }

    @Test
    public void eachArrowSideSetsItsMarginAndImage() {
        View root = show();
        // The content sits inside a FrameLayout whose margins make room for the arrow, and the
        // arrow ImageView is the root's second child.
        FrameLayout contentLayout = (FrameLayout) content.getParent();
        ImageView arrow = (ImageView) ((FrameLayout) root).getChildAt(1);
        // Each row gives the arrow ordinal, the expected drawable, and the index in left, top,
        // right, bottom order of the margin that must equal the arrow size. For example, TOP
        // expects topMargin to be the arrow size and the other three margins 0.
        int[][] cases = {
                {PopupWindow.Arrow.LEFT.ordinal(), R.drawable.ic_popup_arrow_left, 0},
                {PopupWindow.Arrow.TOP.ordinal(), R.drawable.ic_popup_arrow_top, 1},
                {PopupWindow.Arrow.RIGHT.ordinal(), R.drawable.ic_popup_arrow_right, 2},
                {PopupWindow.Arrow.BOTTOM.ordinal(), R.drawable.ic_popup_arrow_bottom, 3}};
        for (int[] c : cases) {
            popup.setArrow(PopupWindow.Arrow.values()[c[0]]);
            FrameLayout.LayoutParams lp = (FrameLayout.LayoutParams) contentLayout.getLayoutParams();
            int[] margins = {lp.leftMargin, lp.topMargin, lp.rightMargin, lp.bottomMargin};
            for (int side = 0; side < 4; side++) {
                assertEquals(side == c[2] ? popup.getArrowSize() : 0, margins[side]);
            }
            assertEquals(View.VISIBLE, arrow.getVisibility());
            // getCreatedFromResId reports which drawable resource the image was loaded from.
            assertEquals(c[1], org.robolectric.Shadows.shadowOf(arrow.getDrawable()).getCreatedFromResId());
        }
        // A positive arrow size ensures the margin checks above could not pass with all four
        // margins at 0.
        assertTrue(popup.getArrowSize() > 0);
        popup.setArrow(PopupWindow.Arrow.NONE);
        // NONE hides the arrow view with GONE rather than leaving it visible with no image.
        assertEquals(View.GONE, arrow.getVisibility());
    }

    @Test
    public void outsideTouchDismissesOnce() {
        View root = show();
        // The root is measured and laid out at 120x80 so that the touch at (300,300) falls outside
        // its bounds.
        root.measure(View.MeasureSpec.makeMeasureSpec(120, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(80, View.MeasureSpec.EXACTLY));
        root.layout(0, 0, 120, 80);
        root.dispatchTouchEvent(FloatFrameLayoutTest.event(MotionEvent.ACTION_DOWN, 300, 300));
        assertFalse(popup.isShowing());
        assertFalse(windows().contains(root));
        // A second dismiss after the one triggered by the outside touch must not call the listener
        // again, so the count stays at 1.
        popup.dismiss();
        assertEquals(1, dismissed);
    }

    @Test
    public void backKeyDismisses() {
        View root = show();
        root.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
        // Dismissal waits for the key up; the down alone leaves the popup showing.
        assertTrue(popup.isShowing());
        root.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_BACK));
        assertFalse(popup.isShowing());
        assertEquals(1, dismissed);
    }
}
