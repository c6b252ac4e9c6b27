/*
 * Describes one layer. RectF is not Serializable, so the frame is stored as four floats plus a
 * framed flag and handed out only as new RectF copies. copy duplicates every field, so a step's
 * snapshot is unaffected by changes to another copy. isInFrame hit-tests against the frame resized
 * by the scale.
 */
package com.rentevio.drawing.model;

import android.graphics.RectF;

import java.io.Serializable;

/**
 * 图层：层级（0为基图层）、位置框、缩放（-1表示未设置）和图片URI
 */
public class DrawingLayer implements Serializable {
    private final int hierarchy;
    /**
     * False until setFrame is first called; no method clears it again.
     */
    private boolean framed;
    private float left, top, right, bottom;
    private float scale = -1.0f;
    private String imageUri;

    public DrawingLayer(int hierarchy) {
        this.hierarchy = hierarchy;
    }

    public DrawingLayer copy() {
        DrawingLayer layer = new DrawingLayer(hierarchy);
        layer.framed = framed;
        layer.left = left;
        layer.top = top;
        layer.right = right;
        layer.bottom = bottom;
        layer.scale = scale;
        layer.imageUri = imageUri;
        return layer;
    }

    public int getHierarchy() {
        return hierarchy;
    }

    /**
     * @return a copy of the frame, or null while none is set
     */
    public RectF getFrame() {
        return framed ? new RectF(left, top, right, bottom) : null;
    }

    /**
     * Copies the values, so later changes to the argument have no effect. frame must not be null.
     */
    public void setFrame(RectF frame) {
        framed = true;
        left = frame.left;
        top = frame.top;
        right = frame.right;
        bottom = frame.bottom;
    }

    /**
     * Tests the frame as it is shown, scaled about its centre.
     */
    public boolean isInFrame(float x, float y) {
        if (!framed) return false;
        float s = scale == -1.0f ? 1.0f : scale;
        float cx = (left + right) / 2, cy = (top + bottom) / 2;
        // For frame (0,0,100,50) at scale 2, the centre is (50,25) and the half sizes are 100 and
        // 50, so x from -50 to 150 and y from -25 to 75 hit. The edges count as inside.
        float hw = (right - left) * s / 2, hh = (bottom - top) * s / 2;
        return x >= cx - hw && x <= cx + hw && y >= cy - hh && y <= cy + hh;
    }

    public float getScale() {
        return scale;
    }

    public void setScale(float scale) {
        this.scale = scale;
    }

    public String getImageUri() {
        return imageUri;
    }

    public void setImageUri(String imageUri) {
        this.imageUri = imageUri;
    }
}
