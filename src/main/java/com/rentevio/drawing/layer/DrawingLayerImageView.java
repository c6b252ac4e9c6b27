/*
 * Shows one upper layer as a child view whose size, position and scale come from layer frames.
 * After every append or refresh, update takes the original frame from the first step and starts an
 * image load when that step's layer names a new URI. It then places and scales the view from the
 * newest step's layer. onDraw paints the image across the whole view, then the inherited strokes
 * shifted so the original frame's top-left corner is the view's origin.
 */
package com.rentevio.drawing.layer;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.RectF;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.widget.FrameLayout;

import com.bumptech.glide.Glide;
import com.bumptech.glide.request.target.SimpleTarget;
import com.bumptech.glide.request.transition.Transition;
import com.rentevio.drawing.R;
import com.rentevio.drawing.brush.ImageBrush;
import com.rentevio.drawing.model.DrawingLayer;
import com.rentevio.drawing.model.DrawingStep;

import java.util.List;

/**
 * 图层（层级大于0）：视图放在图层的位置框上，按图层的缩放显示。图片步骤显示图层URI的图片，
 * Transform 步骤移动或缩放图层。
 */
public class DrawingLayerImageView extends DrawingLayerBaseView {
    /**
     * Frame of the first step's layer, in parent coordinates. onDraw uses it to move strokes into
     * view-local coordinates.
     */
    private RectF origin;
    /**
     * URI of the most recently requested load, used to avoid loading the same image twice.
     */
    private String imageUri;
    /**
     * Stays null until Glide delivers the image or the error drawable.
     */
    private Drawable image;

    public DrawingLayerImageView(Context context, int hierarchy) {
        super(context, hierarchy);
    }

    @Override
    public void appendWithDrawingStep(DrawingStep step) {
        super.appendWithDrawingStep(step);
        // The superclass adds the step first, so update sees it in getSteps.
        update();
    }

    @Override
    public void refreshWithDrawnSteps(List<DrawingStep> drawnSteps) {
        super.refreshWithDrawnSteps(drawnSteps);
        update();
    }

    /**
     * The first Draw step fixes the layer's frame (the image box, or the bounds of a stroke); the
     * newest step's copy of the layer places the view.
     */
    private void update() {
        List<DrawingStep> steps = getSteps();
        // With no steps, the view keeps its last placement.
        if (steps.isEmpty()) return;
        DrawingStep first = steps.get(0);
        DrawingLayer firstLayer = first.getDrawingLayer();
        // The frame is fixed only once, and it is written into the first step's layer object, so
        // later calls find it already set.
        if (firstLayer.getFrame() == null && first.getStepType() == DrawingStep.StepType.Draw) {
            RectF bounds = first.getDrawingPath().getBounds();
            if (!(first.getBrush() instanceof ImageBrush) && first.getBrush() != null) {
                float half = first.getBrush().getSize() / 2;
                // Pads by half the brush size so round caps are not clipped. For example, a stroke
                // spanning (100,100) to (300,200) with size 20 gets the frame (90,90,310,210).
                bounds.inset(-half, -half);
            }
            firstLayer.setFrame(bounds);
        }
        origin = firstLayer.getFrame();
        // An unchanged URI does not reload; a different one starts a new load.
        if (firstLayer.getImageUri() != null && !firstLayer.getImageUri().equals(imageUri)) {
            loadImage(firstLayer.getImageUri());
        }
        DrawingLayer layer = getCurrentDrawingStep().getDrawingLayer();
        // A newer step's layer can carry a moved frame; without one, the original frame is used.
        RectF frame = layer.getFrame() != null ? layer.getFrame() : origin;
        if (frame == null) return;
        // Width and height are rounded to whole pixels.
        FrameLayout.LayoutParams params = new FrameLayout.LayoutParams(Math.round(frame.width()), Math.round(frame.height()));
        setLayoutParams(params);
        setTranslationX(frame.left);
        setTranslationY(frame.top);
        // A scale of -1 means unset and is treated as 1. The view scales about its centre by
        // default, which matches DrawingLayer.isInFrame.
        float scale = layer.getScale() == -1.0f ? 1.0f : layer.getScale();
        setScaleX(scale);
        setScaleY(scale);
    }

    private void loadImage(String uri) {
        // Set before the load finishes, so an update with the same URI while loading does not
        // start another load.
        imageUri = uri;
        Glide.with(getContext()).load(Uri.parse(uri)).into(new SimpleTarget<Drawable>() {
            @Override
            public void onResourceReady(@NonNull Drawable resource, @Nullable Transition<? super Drawable> transition) {
                image = resource;
                invalidate();
            }

            @Override
            public void onLoadFailed(@Nullable Drawable errorDrawable) {
                // On failure the error drawable fills the frame instead.
                image = getResources().getDrawable(R.drawable.ic_load_image_error);
                invalidate();
            }
        });
    }

    @Override
    protected void onDraw(Canvas canvas) {
        if (image != null) {
            // The image is stretched to the view's size without keeping its aspect ratio.
            image.setBounds(0, 0, getWidth(), getHeight());
            image.draw(canvas);
        }
        if (origin != null) {
            canvas.save();
            // Stroke points are in parent coordinates. With origin (90,90), the point (100,100)
            // lands at (10,10) in the view.
            canvas.translate(-origin.left, -origin.top);
            super.onDraw(canvas);
            canvas.restore();
        }
    }
}
