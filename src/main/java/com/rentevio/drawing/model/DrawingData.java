package com.rentevio.drawing.model;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

/**
 * 绘制数据：按顺序保存的步骤，支持撤销和重做
 */
public class DrawingData implements Serializable {
    private final List<DrawingStep> steps = new ArrayList<>();
    private final List<DrawingStep> undoneSteps = new ArrayList<>();
    private int stepCount;

    public DrawingStep newDrawingStepOnBaseLayer() {
        return newDrawingStepOnLayer(0);
    }

    /**
     * A new step drops whatever could still be redone.
     */
    public DrawingStep newDrawingStepOnLayer(int hierarchy) {
        undoneSteps.clear();
        DrawingStep step = new DrawingStep(stepCount++, new DrawingLayer(hierarchy));
        steps.add(step);
        return step;
    }

    public DrawingStep newDrawingStepOnNextLayer() {
        int hierarchy = 0;
        for (DrawingStep step : steps) {
            hierarchy = Math.max(hierarchy, step.getDrawingLayer().getHierarchy());
        }
        return newDrawingStepOnLayer(hierarchy + 1);
    }

    /**
     * Drops the newest step, the one being drawn, without a trace.
     */
    public void cancelDrawingStep() {
        if (!steps.isEmpty()) steps.remove(steps.size() - 1);
    }

    /**
     * The steps from the last Clear on, in order: a Clear hides everything before it.
     */
    public List<DrawingStep> getStepsToDraw() {
        int start = 0;
        for (int i = steps.size() - 1; i >= 0; i--) {
            if (steps.get(i).getStepType() == DrawingStep.StepType.Clear) {
                start = i;
                break;
            }
        }
        return new ArrayList<>(steps.subList(start, steps.size()));
    }

    /**
     * The first step, the Clear that starts every drawing, is never undone.
     */
    public boolean canUndo() {
        return steps.size() > 1;
    }

    public boolean canRedo() {
        return !undoneSteps.isEmpty();
    }

    public void undo() {
        if (canUndo()) undoneSteps.add(steps.remove(steps.size() - 1));
    }

    public void redo() {
        if (canRedo()) steps.add(undoneSteps.remove(undoneSteps.size() - 1));
    }
}
