/*
 * Mutable brush settings whose setters return the brush, so calls can be chained. copy goes
 * through Object.clone, which copies the three fields. A copy therefore keeps its size, colour and
 * eraser flag when the original is changed later.
 */
package com.rentevio.drawing.brush;

import java.io.Serializable;

/**
 * 画笔：尺寸（像素）、颜色和是否为橡皮擦
 */
public abstract class Brush implements Serializable, Cloneable {
    private float size;
    private int color;
    private boolean eraser;

    protected Brush(float size, int color) {
        this.size = size;
        this.color = color;
    }

    public float getSize() {
        return size;
    }

    public Brush setSize(float size) {
        this.size = size;
        return this;
    }

    public int getColor() {
        return color;
    }

    public Brush setColor(int color) {
        this.color = color;
        return this;
    }

    public boolean isEraser() {
        return eraser;
    }

    public Brush setIsEraser(boolean eraser) {
        this.eraser = eraser;
        return this;
    }

    public Brush copy() {
        try {
            // The class implements Cloneable, so clone cannot throw here; the AssertionError only
            // satisfies the checked exception.
            return (Brush) clone();
        } catch (CloneNotSupportedException e) {
            throw new AssertionError(e);
        }
    }
}
