/*
 * Robolectric test that the listener given to setOnInterceptTouchEvent decides interception. Once
 * it returns true, the child receives a cancel and nothing more from that gesture.
 */
package com.rentevio.common.widget;

import static org.junit.Assert.assertEquals;

import android.app.Activity;
import android.view.MotionEvent;
import android.view.View;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class InterceptTouchEventRelativeLayoutTest {

    @Test
    public void theListenerTakesEventsAwayFromTheChild() {
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        InterceptTouchEventRelativeLayout layout = new InterceptTouchEventRelativeLayout(activity);
        View child = new View(activity);
        List<Integer> childActions = new ArrayList<>();
        child.setOnTouchListener((v, e) -> childActions.add(e.getActionMasked()) || true);
        layout.addView(child, 200, 200);
        // Measuring and laying out by hand at 200x200 gives the child bounds, so the down at
        // (10,10) hits it without attaching the layout to a window.
        layout.measure(View.MeasureSpec.makeMeasureSpec(200, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(200, View.MeasureSpec.EXACTLY));
        layout.layout(0, 0, 200, 200);
        // The listener lets the down through and takes the gesture from the first move on.
        layout.setOnInterceptTouchEvent(e -> e.getActionMasked() == MotionEvent.ACTION_MOVE);

        layout.dispatchTouchEvent(FloatFrameLayoutTest.event(MotionEvent.ACTION_DOWN, 10, 10));
        // On this first move the listener returns true and the layout intercepts. The child gets
        // ACTION_CANCEL instead of the move, and the second move and the up go to the layout
        // alone.
        layout.dispatchTouchEvent(FloatFrameLayoutTest.event(MotionEvent.ACTION_MOVE, 20, 20));
        layout.dispatchTouchEvent(FloatFrameLayoutTest.event(MotionEvent.ACTION_MOVE, 30, 30));
        layout.dispatchTouchEvent(FloatFrameLayoutTest.event(MotionEvent.ACTION_UP, 30, 30));

        // Exactly two entries, a down then a cancel, show the child saw nothing after the
        // interception.
        assertEquals(2, childActions.size());
        assertEquals(MotionEvent.ACTION_DOWN, (int) childActions.get(0));
        assertEquals(MotionEvent.ACTION_CANCEL, (int) childActions.get(1));
    }
}
