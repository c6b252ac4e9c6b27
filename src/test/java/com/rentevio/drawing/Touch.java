package com.rentevio.drawing;

import static org.robolectric.Shadows.shadowOf;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;

import java.time.Duration;

/**
 * Touch events and pixels for the drawing tests.
 */
public final class Touch {
    private static long downTime;

    private Touch() {
    }

    /**
     * An event with one pointer per (x, y) pair, each with the given contact size.
     */
    public static MotionEvent event(int action, float size, float... xy) {
        int count = xy.length / 2;
        MotionEvent.PointerProperties[] props = new MotionEvent.PointerProperties[count];
        MotionEvent.PointerCoords[] coords = new MotionEvent.PointerCoords[count];
        for (int i = 0; i < count; i++) {
            props[i] = new MotionEvent.PointerProperties();
            props[i].id = i;
            props[i].toolType = MotionEvent.TOOL_TYPE_FINGER;
            coords[i] = new MotionEvent.PointerCoords();
            coords[i].x = xy[2 * i];
            coords[i].y = xy[2 * i + 1];
            coords[i].pressure = 1;
            coords[i].size = 1;
            coords[i].touchMajor = size;
            coords[i].touchMinor = size;
        }
        long now = SystemClock.uptimeMillis();
        if (action == MotionEvent.ACTION_DOWN) downTime = now;
        return MotionEvent.obtain(downTime, now, action, count, props, coords, 0, 0, 1, 1, 0, 0, 0, 0);
    }

    /**
     * One finger from the first point through the others.
     */
    public static void stroke(View view, float... xy) {
        view.dispatchTouchEvent(event(MotionEvent.ACTION_DOWN, 1, xy[0], xy[1]));
        for (int i = 2; i < xy.length - 2; i += 2) {
            view.dispatchTouchEvent(event(MotionEvent.ACTION_MOVE, 1, xy[i], xy[i + 1]));
        }
        view.dispatchTouchEvent(event(MotionEvent.ACTION_UP, 1, xy[xy.length - 2], xy[xy.length - 1]));
    }

    public static void idle(long millis) {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(millis));
    }

    public static Bitmap render(View view) {
        Bitmap bitmap = Bitmap.createBitmap(view.getWidth(), view.getHeight(), Bitmap.Config.ARGB_8888);
        view.draw(new Canvas(bitmap));
        return bitmap;
    }

    public static int pixel(View view, int x, int y) {
        return render(view).getPixel(x, y);
    }

    /**
     * Runs the main looper, its clock 20 ms further each round, until the condition holds, for
     * work that other threads or delayed messages bring.
     */
    public static void await(java.util.function.BooleanSupplier condition) throws InterruptedException {
        for (int i = 0; i < 500 && !condition.getAsBoolean(); i++) {
            Thread.sleep(10);
            idle(20);
        }
        if (!condition.getAsBoolean()) throw new AssertionError("timed out");
    }
}
