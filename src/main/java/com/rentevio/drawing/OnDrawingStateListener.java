/*
 * Callbacks a drawing view reports to: touch start and end, a step's creation, change, completion
 * or cancellation, a transform matrix, and edge-fade distances.
 */
package com.rentevio.drawing;

import android.graphics.Matrix;

import com.rentevio.drawing.model.DrawingStep;

/**
 * 画板状态侦听器
 */
public interface OnDrawingStateListener {
    void onTouchBegin();

    void onFadeLeftEdge(int distance);

    void onFadeRightEdge(int distance);

    void onTransform(Matrix matrix);

    void onStepCreated(DrawingStep step);

    void onStepChanged(DrawingStep step);

    void onStepOver(DrawingStep step);

    void onStepCancelled(DrawingStep step);

    void onTouchEnd();
}
