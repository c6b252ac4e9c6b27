/*
 * Stroke brush that only passes its size and colour on to Brush.
 */
package com.rentevio.drawing.brush;

/**
 * 铅笔
 */
public class PenBrush extends Brush {
    public PenBrush(float size, int color) {
        super(size, color);
    }
}
