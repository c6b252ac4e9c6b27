/*
 * Robolectric tests of FloatFrameLayout holding one 200x200 button. A tap that stays within the
 * touch slop must still click the child. A drag past the slop must not click, and must report
 * positions and the final touch point through the layout's two listeners.
 */
package com.rentevio.common.widget;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.ViewConfiguration;
import android.widget.Button;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class FloatFrameLayoutTest {

    /**
     * Single-pointer event factory, also used by the other widget tests. Down time and event time
     * are both the current uptime, and meta state is 0.
     */
    static MotionEvent event(int action, float x, float y) {
        return MotionEvent.obtain(SystemClock.uptimeMillis(), SystemClock.uptimeMillis(), action, x, y, 0);
    }

    private final Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
    private final FloatFrameLayout layout = new FloatFrameLayout(activity);
    private final Button child = new Button(activity);
    /**
     * Set to true by the child's click listener, so tests can check whether a click happened.
     */
    private final boolean[] clicked = new boolean[1];

    private void layOut() {
        child.setOnClickListener(v -> clicked[0] = true);
        layout.addView(child, 200, 200);
        activity.setContentView(layout);
        // Idling the main looper runs the pending layout pass, so the child has bounds before any
        // event arrives.
        shadowOf(Looper.getMainLooper()).idle();
    }

    @Test
    public void tapReachesTheChild() {
        layOut();
        layout.dispatchTouchEvent(event(MotionEvent.ACTION_DOWN, 50, 50));
        layout.dispatchTouchEvent(event(MotionEvent.ACTION_UP, 50, 50));
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(clicked[0]);
    }

    @Test
    public void dragPastTheSlopReportsPositionsAndTheEnd() {
        layOut();
        List<int[]> positions = new ArrayList<>();
        int[] over = new int[2];
        layout.setOnUpdateViewPositionListener((v, x, y) -> positions.add(new int[]{x, y}));
        layout.setOnTouchOverListener((x, y) -> {
            over[0] = x;
            over[1] = y;
        });
        float slop = ViewConfiguration.get(activity).getScaledTouchSlop();
        layout.dispatchTouchEvent(event(MotionEvent.ACTION_DOWN, 50, 50));
        layout.dispatchTouchEvent(event(MotionEvent.ACTION_MOVE, 50 + slop / 2, 50));
        // A move of half the slop still counts as a tap, so no position has been reported yet.
        assertTrue(positions.isEmpty());
        layout.dispatchTouchEvent(event(MotionEvent.ACTION_MOVE, 50 + slop + 10, 50));
        layout.dispatchTouchEvent(event(MotionEvent.ACTION_MOVE, 130, 90));
        layout.dispatchTouchEvent(event(MotionEvent.ACTION_UP, 140, 95));
        assertFalse(clicked[0]);
        // Positions are offsets from the down point. The last move, (130,90) minus (50,50), gives
        // (80,40), so the up adds no position. The touch-over listener ends at the up's offset,
        // (140,95) minus (50,50), which is (90,45).
        assertEquals(80, positions.get(positions.size() - 1)[0]);
        assertEquals(40, positions.get(positions.size() - 1)[1]);
        assertEquals(90, over[0]);
        assertEquals(45, over[1]);
    }
}
