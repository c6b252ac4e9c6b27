/*
 * Shows one image from a list in a DrawingView and pages through the list with edge swipes. The
 * image list and index come from the arguments, or from saved state when recreated, and an index
 * outside the list is reset to 0. The DrawingView reports touch and edge-fade events through
 * OnDrawingStateListener: touch start shows or hides the two arrows, edge offsets slide an arrow
 * in from its edge and mark it activated once fully in view, and touch end moves to the previous
 * or next image if the matching arrow is activated. The arrows are built lazily and dropped when
 * the view is destroyed; stroke callbacks only log the last point.
 */
package com.rentevio.microcoursefactory;

import android.content.Context;
import android.graphics.Matrix;
import android.net.Uri;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.support.v4.app.Fragment;
import android.util.Log;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageView;

import com.rentevio.common.utils.Util;
import com.rentevio.drawing.DrawingView;
import com.rentevio.drawing.OnDrawingStateListener;
import com.rentevio.drawing.model.DrawingPoint;
import com.rentevio.drawing.model.DrawingStep;
import com.rentevio.drawing.util.Helper;

import java.util.List;

public class PhotoViewerFragment extends Fragment implements OnDrawingStateListener {

    public static final String ARG_IMAGE_URLS = "urls";
    public static final String ARG_IMAGE_INDEX = "index";

    private FrameLayout contentLayout;
    private ImageView leftArrow;
    private ImageView rightArrow;

    private DrawingView drawingView;

    private String[] images;
    private int imageIndex;

    @Nullable
    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_photo_viewer, container, false);

        contentLayout = view.findViewById(R.id.content);

        drawingView = view.findViewById(R.id.drawingView);
        drawingView.setOnDrawingStateListener(this);
        // Drawing starts off; the listener registered just above drives the paging arrows.
        drawingView.setDrawingEnabled(false);

        Bundle args = getArguments();

        if (args != null) {
            // Restored values are used only when arguments exist; they are taken as saved, without
            // the range check below.
            if (savedInstanceState != null) {
                images = savedInstanceState.getStringArray(ARG_IMAGE_URLS);
                imageIndex = savedInstanceState.getInt(ARG_IMAGE_INDEX, -1);
            } else {
                images = args.getStringArray(ARG_IMAGE_URLS);
                imageIndex = args.getInt(ARG_IMAGE_INDEX, -1);
                // Clamps a bad index: with 3 images, an index of 5 or -1 becomes 0. A null or
                // empty array sets images to null and the index to -1, which means nothing is
                // shown.
                if (images != null && images.length > 0) {
                    if (imageIndex < 0 || imageIndex >= images.length) {
                        imageIndex = 0;
                    }
                } else {
                    images = null;
                    imageIndex = -1;
                }
            }
            if (images != null && imageIndex != -1) {
                drawingView.setImageURI(Uri.parse(images[imageIndex]));
            }
        }

        return view;
    }

    @Override
    public void onSaveInstanceState(@NonNull Bundle outState) {
        super.onSaveInstanceState(outState);
        // Both values are saved even when null or -1, so a recreated view restores the same
        // "nothing shown" state.
        outState.putStringArray(ARG_IMAGE_URLS, images);
        outState.putInt(ARG_IMAGE_INDEX, imageIndex);
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        // Detaching the listener keeps DrawingView callbacks from reaching a fragment whose view
        // is gone.
        drawingView.setOnDrawingStateListener(null);
        // The arrows belong to this view; a new view gets its own.
        leftArrow = null;
        rightArrow = null;
    }

    /**
     * Created on first use and added to the layout once per view. The start margin of -size places the 48dp
     * arrow fully off the left edge.
     */
    private View getLeftArrow() {
        if (leftArrow == null) {
            Context context = contentLayout.getContext();

            // Arrow size and padding are converted from dp by Helper and rounded to whole pixels.
            int size = Math.round(Helper.convertDpToPixels(48));
            int padding = Math.round(Helper.convertDpToPixels(8));

            FrameLayout.LayoutParams layoutParams =
                    new FrameLayout.LayoutParams(size, size);
            layoutParams.gravity = Gravity.START | Gravity.CENTER_VERTICAL;
            layoutParams.leftMargin = -size;

            leftArrow = new ImageView(context);
            leftArrow.setBackgroundResource(R.drawable.bg_photo_wall_arrow);
            leftArrow.setImageDrawable(Util.getTintDrawable(context, R.mipmap.ic_photo_wall_arrow, R.color.photo_wall_arrow));
            leftArrow.setScaleType(ImageView.ScaleType.CENTER_INSIDE);
            leftArrow.setPadding(padding, padding, padding, padding);
            leftArrow.setLayoutParams(layoutParams);
            contentLayout.addView(leftArrow);
        }
        return leftArrow;
    }

    /**
     * Mirrors getLeftArrow at the right edge: the same icon is rotated 180 degrees to point right,
     * and a right margin of -size hides it past that edge.
     */
    private View getRightArrow() {
        if (rightArrow == null) {
            Context context = contentLayout.getContext();

            int size = Math.round(Helper.convertDpToPixels(48));
            int padding = Math.round(Helper.convertDpToPixels(8));

            FrameLayout.LayoutParams layoutParams = new FrameLayout.LayoutParams(
                    size, size);
            layoutParams.gravity = Gravity.END | Gravity.CENTER_VERTICAL;
            layoutParams.rightMargin = -size;

            rightArrow = new ImageView(context);
            rightArrow.setBackgroundResource(R.drawable.bg_photo_wall_arrow);
            rightArrow.setImageDrawable(Util.getTintDrawable(context, R.mipmap.ic_photo_wall_arrow, R.color.photo_wall_arrow));
            rightArrow.setScaleType(ImageView.ScaleType.CENTER_INSIDE);
            rightArrow.setPadding(padding, padding, padding, padding);
            rightArrow.setLayoutParams(layoutParams);
            rightArrow.setRotation(180);
            contentLayout.addView(rightArrow);
        }
        return rightArrow;
    }

    /**
     * True only when there is an image before the current one; with 3 images, index 0 gives false.
     */
    private boolean enablePageUp() {
        return images != null && imageIndex > 0;
    }

    /**
     * True only when there is an image after the current one; with 3 images, index 2 gives false.
     */
    private boolean enablePageDown() {
        return images != null && imageIndex < (images.length - 1);
    }

    private void pageUp() {
        // The drawing is reset before the neighbouring image loads. The index is stepped with no
        // bounds check, so callers test enablePageUp or enablePageDown first.
        drawingView.reset();
        drawingView.setImageURI(Uri.parse(images[--imageIndex]));
    }

    private void pageDown() {
        drawingView.reset();
        drawingView.setImageURI(Uri.parse(images[++imageIndex]));
    }

    /**
     * Ignores a null array or an index outside it, leaving the current image and index unchanged.
     */
    private void setImages(String[] images, int index) {
        if (images != null && index >= 0 && index < images.length) {
            this.images = images;
            this.imageIndex = index;
            drawingView.setImageURI(Uri.parse(this.images[this.imageIndex]));
        }
    }

    @Override
    public void onTouchBegin() {
        // INVISIBLE keeps a disabled arrow in the layout but hidden, so the fade callbacks can
        // still move it. The first touch is what creates both arrows.
        getLeftArrow().setVisibility(enablePageUp() ? View.VISIBLE : View.INVISIBLE);
        getRightArrow().setVisibility(enablePageDown() ? View.VISIBLE : View.INVISIBLE);
    }

    @Override
    public void onFadeLeftEdge(int offset) {
        View leftArrow = getLeftArrow();
        final FrameLayout.LayoutParams lp = (FrameLayout.LayoutParams) leftArrow.getLayoutParams();
        // The arrow slides in with the offset and stops at the edge: with a width of 144 px, an
        // offset of 100 gives -44 (partly shown), and 200 gives min(56, 0) = 0 (fully shown,
        // activated).
        lp.leftMargin = Math.min(offset - lp.width, 0);
        leftArrow.setActivated(lp.leftMargin == 0);
        leftArrow.setLayoutParams(lp);
    }

    @Override
    public void onFadeRightEdge(int offset) {
        View rightArrow = getRightArrow();
        final FrameLayout.LayoutParams lp = (FrameLayout.LayoutParams) rightArrow.getLayoutParams();
        // Same rule as the left arrow, applied to the right margin.
        lp.rightMargin = Math.min(offset - lp.width, 0);
        rightArrow.setActivated(lp.rightMargin == 0);
        rightArrow.setLayoutParams(lp);
    }

    @Override
    public void onStepCreated(DrawingStep step) {
        // Logs the most recent point of the stroke along with its step number; the move, up and
        // cancel callbacks below do the same.
        List<DrawingPoint> points = step.getDrawingPath().getPoints();
        DrawingPoint active = points.get(points.size() - 1);
        Log.e("down " + step.getStep(), active.toString());
    }

    @Override
    public void onTransform(Matrix matrix) {

    }

    @Override
    public void onStepChanged(DrawingStep step) {
        List<DrawingPoint> points = step.getDrawingPath().getPoints();
        DrawingPoint active = points.get(points.size() - 1);
        Log.e("move " + step.getStep(), active.toString());
    }

    @Override
    public void onStepOver(DrawingStep step) {
        List<DrawingPoint> points = step.getDrawingPath().getPoints();
        DrawingPoint active = points.get(points.size() - 1);
        Log.e("up " + step.getStep(), active.toString());
    }

    @Override
    public void onStepCancelled(DrawingStep step) {
        List<DrawingPoint> points = step.getDrawingPath().getPoints();
        DrawingPoint active = points.get(points.size() - 1);
        Log.e("cancelled " + step.getStep(), "----");
    }

    @Override
    public void onTouchEnd() {
        // The left arrow is checked first. An arrow counts only if it was fully slid in when the
        // touch ended and a neighbour exists in that direction.
        if (getLeftArrow().isActivated() && enablePageUp()) {
            pageUp();
        } else if (getRightArrow().isActivated() && enablePageDown()) {
            pageDown();
        }
    }

}
