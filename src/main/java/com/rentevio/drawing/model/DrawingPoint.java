/*
 * Immutable coordinate pair stamped at creation. The recorder subtracts its own start time from
 * these stamps.
 */
package com.rentevio.drawing.model;

import android.os.SystemClock;

import java.io.Serializable;
import java.util.Locale;

/**
 * 路径上的点，带有添加时的时间（SystemClock.uptimeMillis）
 */
public class DrawingPoint implements Serializable {
    public final float x;
    public final float y;
    public final long time;

    public DrawingPoint(float x, float y) {
        this.x = x;
        this.y = y;
        this.time = SystemClock.uptimeMillis();
    }

    @Override
    public String toString() {
        // Locale.US keeps a dot as the decimal separator on any device, for example "(12.0, 34.5)
        // @1000".
        return String.format(Locale.US, "(%.1f, %.1f) @%d", x, y, time);
    }
}
