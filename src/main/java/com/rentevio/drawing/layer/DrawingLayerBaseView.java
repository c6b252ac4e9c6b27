/*
 * Holds an ordered list of steps and paints it onto an offscreen layer whenever the view draws.
 * appendWithDrawingStep adds one step, refreshWithDrawnSteps replaces the whole list, and
 * clearDrawing empties it; each of them requests a redraw. One Paint is reconfigured per stroke.
 * The canHandle and handling flags are only stored here for callers.
 */
package com.rentevio.drawing.layer;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffXfermode;
import android.view.View;

import com.rentevio.drawing.brush.Brush;
import com.rentevio.drawing.brush.ImageBrush;
import com.rentevio.drawing.model.DrawingStep;

import java.util.ArrayList;
import java.util.List;

/**
 * 基图层（层级0）：按顺序绘制它的步骤。笔画用画笔的颜色和尺寸，橡皮擦清除路径下的像素，
 * Clear 清除之前的全部内容。
 */
public class DrawingLayerBaseView extends View implements DrawingLayerViewProtocol {
    /**
     * The public constructor passes 0; subclasses pass their own level.
     */
    private final int hierarchy;
    /**
     * List order is painting order, so later steps paint over earlier ones.
     */
    private final List<DrawingStep> steps = new ArrayList<>();
    /**
     * One Paint serves every step; each stroke resets its width, colour and xfermode so no setting
     * carries over from the previous step.
     */
    private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final PorterDuffXfermode clearMode = new PorterDuffXfermode(PorterDuff.Mode.CLEAR);
    private boolean canHandle;
    private boolean handling;

    public DrawingLayerBaseView(Context context) {
        this(context, 0);
    }

    DrawingLayerBaseView(Context context, int hierarchy) {
        super(context);
        this.hierarchy = hierarchy;
        // Round caps and joins give a single-point path a dot as wide as the brush, and make
        // corners round.
        paint.setStyle(Paint.Style.STROKE);
        paint.setStrokeCap(Paint.Cap.ROUND);
        paint.setStrokeJoin(Paint.Join.ROUND);
    }

    @Override
    public int getLayerHierarchy() {
        return hierarchy;
    }

    @Override
    public void appendWithDrawingStep(DrawingStep step) {
        // DrawingStep does not override equals, so this is an identity check. Re-appending a step
        // that is still growing only redraws it.
        if (!steps.contains(step)) steps.add(step);
        invalidate();
    }

    @Override
    public void refreshWithDrawnSteps(List<DrawingStep> drawnSteps) {
        steps.clear();
        // References are copied into this view's own list, so later changes to drawnSteps do not
        // affect it.
        steps.addAll(drawnSteps);
        invalidate();
    }

    @Override
    public void clearDrawing() {
        steps.clear();
        invalidate();
    }

    @Override
    public DrawingStep getCurrentDrawingStep() {
        return steps.isEmpty() ? null : steps.get(steps.size() - 1);
    }

    List<DrawingStep> getSteps() {
        // Returns the live list, not a copy.
        return steps;
    }

    @Override
    public boolean canHandle() {
        return canHandle;
    }

    @Override
    public void setCanHandle(boolean canHandle) {
        this.canHandle = canHandle;
    }

    @Override
    public boolean isHandling() {
        return handling;
    }

    @Override
    public void setHandling(boolean handling) {
        this.handling = handling;
    }

    @Override
    protected void onDraw(Canvas canvas) {
        // The steps go on a layer of their own, so an eraser clears only this layer's pixels.
        int count = canvas.saveLayer(null, null);
        for (DrawingStep step : steps) {
            if (step.getStepType() == DrawingStep.StepType.Clear) {
                // Mode.CLEAR makes every pixel in the saved layer transparent. Earlier steps
                // vanish, while later steps still paint on top.
                canvas.drawColor(Color.TRANSPARENT, PorterDuff.Mode.CLEAR);
            } else if (step.getStepType() == DrawingStep.StepType.Draw) {
                Brush brush = step.getBrush();
                // Steps without a brush, and image steps, draw no stroke here.
                if (brush == null || brush instanceof ImageBrush) continue;
                paint.setStrokeWidth(brush.getSize());
                paint.setColor(brush.getColor());
                // A null xfermode restores normal source-over painting after an eraser stroke.
                paint.setXfermode(brush.isEraser() ? clearMode : null);
                // A new Path is built from the points on every draw, so a step still gaining
                // points shows its latest shape.
                canvas.drawPath(step.getDrawingPath().toPath(), paint);
            }
        }
        // Restoring the saved layer composites it onto the view's canvas.
        canvas.restoreToCount(count);
    }
}
