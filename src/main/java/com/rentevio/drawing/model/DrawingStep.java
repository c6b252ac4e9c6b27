/*
 * Mutable record of one step: a number fixed at creation, a type that starts as Draw, the layer it
 * acts on, its own path, and a brush that starts as null. Setters return the step so calls can be
 * chained. The constructor is package-private, so steps come from DrawingData, which assigns the
 * numbers.
 */
package com.rentevio.drawing.model;

import com.rentevio.drawing.brush.Brush;

import java.io.Serializable;

/**
 * 绘制步骤
 */
public class DrawingStep implements Serializable {

    public enum StepType {
        Draw, Transform, Clear
    }

    /**
     * DrawingData hands out 0, 1, 2 and so on in creation order; undo does not reuse a number.
     */
    private final int step;
    private StepType stepType = StepType.Draw;
    private DrawingLayer drawingLayer;
    /**
     * Each step owns its path; points are added through getDrawingPath.
     */
    private final DrawingPath drawingPath = new DrawingPath();
    private Brush brush;
    /**
     * False until set, so a new step counts as unfinished.
     */
    private boolean stepOver;

    DrawingStep(int step, DrawingLayer drawingLayer) {
        this.step = step;
        this.drawingLayer = drawingLayer;
    }

    public int getStep() {
        return step;
    }

    public StepType getStepType() {
        return stepType;
    }

    public DrawingStep setStepType(StepType stepType) {
        this.stepType = stepType;
        return this;
    }

    public DrawingLayer getDrawingLayer() {
        return drawingLayer;
    }

    /**
     * Replaces the reference; the previous layer object is left unchanged.
     */
    public DrawingStep setDrawingLayer(DrawingLayer drawingLayer) {
        this.drawingLayer = drawingLayer;
        return this;
    }

    public DrawingPath getDrawingPath() {
        return drawingPath;
    }

    public Brush getBrush() {
        return brush;
    }

    public DrawingStep setBrush(Brush brush) {
        this.brush = brush;
        return this;
    }

    public boolean isStepOver() {
        return stepOver;
    }

    public DrawingStep setStepOver(boolean stepOver) {
        this.stepOver = stepOver;
        return this;
    }
}
