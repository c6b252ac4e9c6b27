package com.rentevio.drawing.layer;

import com.rentevio.drawing.model.DrawingStep;

import java.util.List;

/**
 * 图层视图：显示添加给它的步骤
 */
public interface DrawingLayerViewProtocol {
    int getLayerHierarchy();

    /**
     * Adds the step, or redraws it when it is already shown (a stroke still being drawn).
     */
    void appendWithDrawingStep(DrawingStep step);

    /**
     * Replaces everything shown by these steps.
     */
    void refreshWithDrawnSteps(List<DrawingStep> steps);

    void clearDrawing();

    /**
     * @return the newest step shown, or null
     */
    DrawingStep getCurrentDrawingStep();

    boolean canHandle();

    void setCanHandle(boolean canHandle);

    boolean isHandling();

    void setHandling(boolean handling);
}
