/*
 * Hosts child views on a pannable, zoomable surface and turns touch input into drawing, erasing
 * and transform callbacks for subclasses. Each event in onTouchEvent first decides whether the
 * gesture erases. It then begins, moves or ends a one-finger stroke, feeds the double-tap and
 * pinch detectors, and finally pans by the change in the averaged pointer position. Pans and
 * pinches edit one Matrix that dispatchDraw applies to the canvas, and its inverse maps touch
 * points so every callback receives surface coordinates. Over-scrolling past the left or right
 * edge while drawing is off reports a glow length that fades out when the gesture ends.
 */
package com.rentevio.drawing;

import android.animation.ValueAnimator;
import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Matrix;
import android.util.AttributeSet;
import android.view.GestureDetector;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.ScaleGestureDetector;
import android.view.animation.AccelerateDecelerateInterpolator;
import android.widget.FrameLayout;

import com.rentevio.drawing.util.Helper;

class DrawingLayout extends FrameLayout implements ScaleGestureDetector.OnScaleGestureListener {

    private static final float MIN_SCALE = 1.0f;
    private static final float MAX_SCALE = 2.0f;

    /**
     * Scratch buffers shared by every instance. The point helpers return dstPoint itself, so a
     * caller must read the result before the next helper call overwrites it.
     */
    private static final float[] srcPoint = new float[2];
    private static final float[] dstPoint = new float[2];
    private static final float[] values = new float[9];
    private static final Matrix invertMatrix = new Matrix();

    /**
     * Why a stroke ended, passed to onDrawEnd: Draw on lift or cancel, Transform when a second
     * pointer lands, Erase when erasing takes over mid-stroke, Cancel after requestCancelDraw.
     */
    protected enum Reason {
        Draw, Transform, Erase, Cancel
    }

    /**
     * AUTO chooses erasing from contact size or pointer count, ERASE erases every gesture, and
     * DRAW never erases.
     */
    enum OperationMode { AUTO, DRAW, ERASE }

    /**
     * Maps surface coordinates to view coordinates; postScale keeps its scale within MIN_SCALE and
     * MAX_SCALE.
     */
    private final Matrix matrix = new Matrix();
    /**
     * When true, AUTO mode also erases on a contact whose touch major or minor axis exceeds
     * eraserTouchSize.
     */
    protected boolean eraserAuto = false;
    /**
     * When true, postTranslate pulls the surface back so no area outside it shows, and it tracks
     * the edge glow.
     */
    protected boolean boundaryDetection = true;

    private final int[] location = new int[2];

    private OperationMode operationMode = OperationMode.AUTO;

    /**
     * Surface coordinates of the pinch focus at scale begin; the pinch keeps this point under the
     * fingers.
     */
    private float pivotX, pivotY;
    /**
     * Last averaged pointer position in view coordinates, used to turn each event into a pan
     * delta.
     */
    private float focusX, focusY;

    /**
     * Pointer id of the finger that began the stroke, so moves follow it even when pointer indexes
     * shift; pointX and pointY keep its last known position.
     */
    private int pointID;
    private float pointX, pointY;

    /**
     * Set by requestCancelDraw and consumed by the next touch event handled while drawing is
     * enabled.
     */
    private boolean requestCancelDraw;
    /**
     * True when no stroke is open, so no draw callbacks fire until the next ACTION_DOWN starts
     * one.
     */
    private boolean drawCancelled;
    /**
     * Set from the event that starts erasing until ACTION_UP or ACTION_CANCEL; while it is set,
     * pinch scaling and panning are skipped.
     */
    private boolean erasing;

    private float eraserTouchSize;

    private boolean drawingEnabled;
    private boolean transformEnabled;

    /**
     * Largest glow length reported to onFadeLeftEdge and onFadeRightEdge, 72dp in pixels.
     */
    private static final float MAX_EDGE_LENGTH = Helper.convertDpToPixels(72f);

    /**
     * Pending drawingEnabled value requested during a touch, applied by onTouchEnd; null means
     * nothing is pending.
     */
    private Boolean drawingEnabledAfterTouchEnd;

    /**
     * Pointer count of the last event; a change restarts panning so the jump in the averaged
     * position is not applied as a scroll.
     */
    private int previousPointCount;
    /**
     * Gravity.START or Gravity.END while a glow is tracked, 0 otherwise.
     */
    private int edgeGravity = 0;
    private float edgeLength;
    private boolean scrolling;
    /**
     * Transforms apply only while the view's top-left corner sits at the screen origin; otherwise
     * panning and scaling do nothing and children draw untransformed.
     */
    private boolean matrixEnabled;

    private ValueAnimator edgeAnimator;

    private ScaleGestureDetector scaleGestureDetector;
    private GestureDetector gestureDetector;

    public DrawingLayout(Context context) {
        this(context, null);
    }

    public DrawingLayout(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public DrawingLayout(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        setDrawingEnabled(true);
        scaleGestureDetector = new ScaleGestureDetector(context, this);
        scaleGestureDetector.setQuickScaleEnabled(false);
        eraserTouchSize = Helper.convertDpToPixels(48f);
        gestureDetector = new GestureDetector(context, new GestureDetector.SimpleOnGestureListener() {
            @Override
            public boolean onDoubleTap(MotionEvent e) {
                // Double tap resets the zoom only while transform is on and drawing is off, so it
                // never interrupts a stroke.
                if (transformEnabled && !drawingEnabled) {
                    resetTransform();
                }
                return true;
            }
        });
    }

    @Override
    protected void onSizeChanged(int w, int h, int oldw, int oldh) {
        super.onSizeChanged(w, h, oldw, oldh);
        // A zero width or height skips the reset, so the current transform is kept.
        if (w > 0 && h > 0) {
            resetTransform();
        }
    }

    @Override
    protected void onLayout(boolean changed, int l, int t, int r, int b) {
        super.onLayout(changed, l, t, r, b);
        if (changed) {
            getLocationOnScreen(location);
            matrixEnabled = location[0] == 0 && location[1] == 0;
        }
    }

    void setTransformEnabled(boolean transformEnabled) {
        this.transformEnabled = transformEnabled;
    }

    public void setDrawingEnabled(boolean enabled) {
        // The value is stored as pending first; outside a touch it is applied at once and the
        // pending value cleared, otherwise onTouchEnd applies it so a gesture never switches
        // between drawing and panning midway.
        drawingEnabledAfterTouchEnd = enabled;
        if (!touching) {
            drawingEnabled = enabled;
            drawingEnabledAfterTouchEnd = null;
        }
    }

    public boolean isDrawingEnabled() {
        return drawingEnabled;
    }

    void setOperationMode(OperationMode operationMode) {
        this.operationMode = operationMode;
    }

    private boolean touching;

    boolean isTouching() {
        return touching;
    }

    public Matrix getMatrix() {
        return matrix;
    }

    protected void resetTransform() {
        matrix.reset();
        super.invalidate();
    }

    protected void setMatrix(Matrix matrix) {
        this.matrix.set(matrix);
        super.invalidate();
    }

    /**
     * Maps a surface point forward through the matrix into view coordinates.
     */
    protected float[] getSurfaceOriginalPoint(float x, float y) {
        srcPoint[0] = x;
        srcPoint[1] = y;
        matrix.mapPoints(dstPoint, srcPoint);
        return dstPoint;
    }

    /**
     * Maps a view point into surface coordinates through the inverse matrix; with scale 2 and
     * translation 20, view x 0 maps to (0 - 20) / 2 = -10.
     */
    protected float[] getSurfaceMappedPoint(float x, float y) {
        srcPoint[0] = x;
        srcPoint[1] = y;
        matrix.invert(invertMatrix);
        invertMatrix.mapPoints(dstPoint, srcPoint);
        return dstPoint;
    }

    /**
     * Only the X scale is read; postScale sets both axes to the same value.
     */
    private float getSurfaceScale() {
        matrix.getValues(values);
        return values[Matrix.MSCALE_X];
    }

    private void postTranslate(float dx, float dy) {
        if (matrixEnabled) {
            matrix.postTranslate(dx, dy);
            if (boundaryDetection) {
                // A negative coordinate here means empty space shows left of or above the surface,
                // so the gap times the scale is translated back; with scale 2 and translation 20,
                // x is -10 and postTranslate(-20) returns the translation to 0.
                float[] topLeft_p = getSurfaceMappedPoint(0, 0);
                if(topLeft_p[0] < 0) {
                    matrix.postTranslate(topLeft_p[0] * getSurfaceScale(), 0);
                    // A glow side is chosen only for a one-finger pan with drawing off, no glow
                    // yet, and a push of more than 5 pixels toward the clamped edge.
                    if(!drawingEnabled && previousPointCount == 1 && edgeLength == 0 && dx > 5) {
                        this.edgeGravity = Gravity.START;
                    }
                }
                if(topLeft_p[1] < 0) {
                    matrix.postTranslate(0, topLeft_p[1] * getSurfaceScale());
                }

                float w = getWidth(), h = getHeight();
                // The same clamp for the bottom-right corner: surface coordinates beyond the view
                // size mean empty space shows at the right or bottom.
                float[] bottomRight_p = getSurfaceMappedPoint(w, h);
                if(bottomRight_p[0] > w) {
                    matrix.postTranslate((bottomRight_p[0] - w) * getSurfaceScale(), 0);
                    if(!drawingEnabled && previousPointCount == 1 && edgeLength == 0 && dx < -5) {
                        this.edgeGravity = Gravity.END;
                    }
                }
                if(bottomRight_p[1] > h) {
                    matrix.postTranslate(0, (bottomRight_p[1] - h) * getSurfaceScale());
                }

                // The glow grows by a third of each push toward the edge and shrinks by a third of
                // movement away, kept within 0 and MAX_EDGE_LENGTH; a 30 pixel push adds 10.
                if (edgeGravity == Gravity.START) {
                    if (dx > 0) {
                        if (edgeLength < MAX_EDGE_LENGTH) {
                            edgeLength = Math.min(MAX_EDGE_LENGTH, edgeLength + dx / 3);
                            onFadeLeftEdge(Math.round(edgeLength));
                        }
                    } else if (edgeLength > 0) {
                        edgeLength = Math.max(0, edgeLength + dx / 3);
                        onFadeLeftEdge(Math.round(edgeLength));
                    }
                } else if (edgeGravity == Gravity.END) {
                    // Mirrored for the right edge, where a leftward, negative dx grows the glow.
                    if (dx > 0) {
                        if (edgeLength > 0) {
                            edgeLength = Math.max(0, edgeLength - dx / 3);
                            onFadeRightEdge(Math.round(edgeLength));
                        }
                    } else if (edgeLength < MAX_EDGE_LENGTH) {
                        edgeLength = Math.min(MAX_EDGE_LENGTH, edgeLength - dx / 3);
                        onFadeRightEdge(Math.round(edgeLength));
                    }
                }
            }
            onTransform(matrix);
        }
    }

    private void postScale(float scale, float px, float py) {
        if (matrixEnabled) {
            // Turns the pinch factor into an absolute scale and clamps it; at scale 1.5 a factor
            // of 1.6 gives 2.4, clamped to 2.0.
            scale = getSurfaceScale() * scale;
            if (scale < MIN_SCALE) {
                scale = MIN_SCALE;
            } else if (scale > MAX_SCALE) {
                scale = MAX_SCALE;
            }

            // setScale replaces the whole matrix, dropping the translation, and leaves surface
            // point px,py at view point px,py.
            matrix.setScale(scale, scale, px, py);
        }
    }

    /**
     * Hooks for subclasses to show edge glows; the default does nothing.
     */
    protected void onFadeLeftEdge(int length){

    }
    protected void onFadeRightEdge(int length){

    }
    protected void onTransform(Matrix matrix) {}

    /**
     * Applies a pan delta in view pixels and redraws.
     */
    protected void onScroll(float dx, float dy) {
        postTranslate(dx, dy);
        super.invalidate();
    }

    @Override
    public boolean onScaleBegin(ScaleGestureDetector detector) {
        // The focus is stored in surface coordinates so the same content point can be tracked
        // while the scale changes.
        float[] mappedPoint = getSurfaceMappedPoint(detector.getFocusX(), detector.getFocusY());
        this.pivotX = mappedPoint[0];
        this.pivotY = mappedPoint[1];
        return true;
    }

    @Override
    public void onScaleEnd(ScaleGestureDetector detector) {

    }

    @Override
    public boolean onScale(ScaleGestureDetector detector) {
        // Skipped while erasing or with transform off, yet true is still returned so the detector
        // keeps tracking.
        if (transformEnabled && !erasing) {
            postScale(detector.getScaleFactor(), pivotX, pivotY);
            // After setScale the pivot sits at view point pivotX,pivotY, so translating by focus
            // minus pivot puts it under the fingers' current focus, letting one pinch zoom and pan
            // at once.
            postTranslate(detector.getFocusX() - pivotX, detector.getFocusY() - pivotY);
            super.invalidate();
        }
        return true;
    }

    @Override
    protected void dispatchDraw(Canvas canvas) {
        // Children draw through the matrix only when transforms are active; save and restore keep
        // the canvas state for later drawing.
        if (matrixEnabled) {
            canvas.save();
            canvas.setMatrix(matrix);
            super.dispatchDraw(canvas);
            canvas.restore();
        } else {
            super.dispatchDraw(canvas);
        }
    }

    protected void onTouchEnd() {
        // Applies a drawing-enabled change deferred during the touch.
        if (drawingEnabledAfterTouchEnd != null) {
            drawingEnabled = drawingEnabledAfterTouchEnd;
            drawingEnabledAfterTouchEnd = null;
        }
    }

    /**
     * Average of all pointer positions in view coordinates.
     */
    private float[] getFocusPoint(MotionEvent motion) {
        final int pointerCount = motion.getPointerCount();
        float x = 0, y = 0;
        for (int i = 0; i < pointerCount; i++) {
            x += motion.getX(i);
            y += motion.getY(i);
        }
        dstPoint[0] = x / pointerCount;
        dstPoint[1] = y / pointerCount;
        return dstPoint;
    }

    /**
     * The same average, but each pointer is mapped to surface coordinates first and summed before
     * the next mapping overwrites dstPoint.
     */
    private float[] getFocusPointOfMapped(MotionEvent motion)
    {
        final int pointerCount = motion.getPointerCount();
        float x = 0, y = 0;
        for (int i = 0; i < pointerCount; i++) {
            float[] p = getSurfaceMappedPoint(motion.getX(i), motion.getY(i));
            x += p[0];
            y += p[1];
        }
        dstPoint[0] = x / pointerCount;
        dstPoint[1] = y / pointerCount;
        return dstPoint;
    }

    private void notifyEraseBegin(MotionEvent motion, float radiusX, float radiusY) {
        float[] p = getFocusPointOfMapped(motion);
        onEraseBegin(p[0], p[1], radiusX, radiusY);
    }

    private void notifyEraseMove(MotionEvent motion) {
        float[] p = getFocusPointOfMapped(motion);
        onEraseMove(p[0], p[1]);
    }

    private void notifyEraseEnd(MotionEvent motion) {
        float[] p = getFocusPointOfMapped(motion);
        onEraseEnd(p[0], p[1]);
    }

    private void notifyDrawBegin(MotionEvent motion) {
        // The stroke follows pointer index 0 of the down event, the first finger on screen.
        pointID = motion.getPointerId(0);
        pointX = motion.getX(0);
        pointY = motion.getY(0);
        float[] p = getSurfaceMappedPoint(pointX, pointY);
        onDrawBegin(p[0], p[1]);
    }

    private void notifyDrawMove(MotionEvent motion) {
        // If the tracked pointer is absent from this event, its last known position is reported
        // again.
        int index = motion.findPointerIndex(pointID);
        if (index != -1) {
            pointX = motion.getX(index);
            pointY = motion.getY(index);
        }
        float[] p = getSurfaceMappedPoint(pointX, pointY);
        onDrawMove(p[0], p[1]);
    }

    private void notifyDrawEnd(MotionEvent motion, Reason reason) {
        int index = motion.findPointerIndex(pointID);
        if (index != -1) {
            pointX = motion.getX(index);
            pointY = motion.getY(index);
        }
        float[] p = getSurfaceMappedPoint(pointX, pointY);
        onDrawEnd(p[0], p[1], reason);
    }

    protected void requestCancelDraw() {
        requestCancelDraw = true;
    }

    @Override
    public boolean onTouchEvent(MotionEvent motion) {
        // A disabled view ignores the gesture, so it sees no later events of it.
        if (!isEnabled()) return false;

        final int pointerCount = motion.getPointerCount();
        final int action = motion.getActionMasked();

        // Touch begins are reported with surface coordinates, before any drawing or erasing
        // decision.
        if (action == MotionEvent.ACTION_DOWN) {
            touching = true;
            float[] p = getSurfaceMappedPoint(motion.getX(), motion.getY());
            onTouchBegin(p[0], p[1]);
        }

        // 如果因为手指触碰屏幕，然后手写笔点绘制这会取消
        boolean stylusMode = false;
        // Any stylus pointer turns transform off, and it stays off until setTransformEnabled is
        // called again.
        for (int i = 0; i < pointerCount; i++) {
            if (motion.getToolType(i) == MotionEvent.TOOL_TYPE_STYLUS) {
                setTransformEnabled(false);
                stylusMode = true;
                break;
            }
        }

        if (drawingEnabled) {
            // The erase decision runs only on down or move while not already erasing, so
            // notifyEraseBegin fires once per erase gesture.
            if (!erasing) {
                if (action == MotionEvent.ACTION_DOWN || action == MotionEvent.ACTION_MOVE) {
                    float maxRadiusX = eraserTouchSize, maxRadiusY = eraserTouchSize;
                    if (operationMode == OperationMode.ERASE) {
                        erasing = true;
                    } else if (operationMode == OperationMode.AUTO) {
                        if (eraserAuto) {
                            for (int i = 0; i < pointerCount; i++) {
                                float radiusX = motion.getTouchMajor(i);
                                float radiusY = motion.getTouchMinor(i);
                                // A large contact doubles its own axes as the radius; with
                                // eraserTouchSize 96 pixels, a touch major of 120 gives a radius
                                // of 240.
                                if (radiusX > eraserTouchSize || radiusY > eraserTouchSize) {
                                    maxRadiusX = radiusX * 2;
                                    maxRadiusY = radiusY * 2;
                                    erasing = true;
                                    break;
                                }
                            }
                        }
                        // More than two pointers always erase in AUTO mode, with radius three
                        // times eraserTouchSize, replacing any contact-size radius.
                        if (pointerCount > 2) {
                            erasing = true;
                            maxRadiusX = eraserTouchSize * 3;
                            maxRadiusY = eraserTouchSize * 3;
                        }
                        // 如果是手写笔，则不允许出现橡皮擦状态
                        if (stylusMode) {
                            erasing = false;
                        }
                    }
                    // When erasing starts on a move, the open stroke ends with Reason.Erase first;
                    // on ACTION_DOWN no stroke exists yet, and the switch marks drawing cancelled.
                    if (erasing) {
                        if (!drawCancelled && action != MotionEvent.ACTION_DOWN) {
                            drawCancelled = true;
                            notifyDrawEnd(motion, Reason.Erase);
                        }
                        notifyEraseBegin(motion, maxRadiusX, maxRadiusY);
                    }
                }
            }

            switch (action) {
                // A second finger ends the stroke so the gesture can become a pan or pinch.
                case MotionEvent.ACTION_POINTER_DOWN: {
                    if (!drawCancelled) {
                        drawCancelled = true;
                        notifyDrawEnd(motion, Reason.Transform);
                    }
                }
                break;

                case MotionEvent.ACTION_DOWN: {
                    if (erasing) {
                        drawCancelled = true;
                    } else {
                        drawCancelled = false;
                        notifyDrawBegin(motion);
                    }
                }
                break;

                case MotionEvent.ACTION_MOVE: {
                    if (erasing) {
                        notifyEraseMove(motion);
                    } else if (!drawCancelled) {
                        notifyDrawMove(motion);
                    }
                }
                break;

                // Lifting or cancelling ends whichever of erase or stroke is active, with
                // Reason.Draw for a stroke.
                case MotionEvent.ACTION_CANCEL:
                case MotionEvent.ACTION_UP:
                    if (erasing) {
                        erasing = false;
                        notifyEraseEnd(motion);
                    } else if (!drawCancelled) {
                        drawCancelled = true;
                        notifyDrawEnd(motion, Reason.Draw);
                    }
                    break;
            }

            // A cancel request is honoured here, after the event's own handling, ending any
            // still-open stroke with Reason.Cancel.
            if (requestCancelDraw) {
                requestCancelDraw = false;
                if (!drawCancelled) {
                    drawCancelled = true;
                    notifyDrawEnd(motion, Reason.Cancel);
                }
            }
        }

        // 手势识别
        gestureDetector.onTouchEvent(motion);

        // Both detectors see every event whether drawing, erasing or neither; onScale itself
        // checks whether scaling is allowed.
        scaleGestureDetector.onTouchEvent(motion);

        // Adding or removing a finger moves the average; a finger at x 100 joined by one at x 300
        // jumps the focus to 200, which would otherwise scroll 100 pixels.
        if (previousPointCount != pointerCount) {
            previousPointCount = pointerCount;
            scrolling = false;
            cancelFadeEdge();
        }

        // Pans when drawing is off, when the stroke was ended, or with exactly two fingers; any
        // other case resets pan tracking and fades the glow.
        if (!erasing && transformEnabled && (!drawingEnabled || drawCancelled || pointerCount == 2)) {
            float[] p = getFocusPoint(motion);
            float x = p[0], y = p[1];
            // The first event after a restart only records the focus, so only deltas between
            // consecutive events are scrolled.
            if (scrolling) {
                onScroll(x - focusX, y - focusY);
            } else {
                scrolling = true;
            }
            focusX = x;
            focusY = y;
        } else {
            previousPointCount = 0;
            scrolling = false;
            cancelFadeEdge();
        }

        // Gesture end clears all touch state and applies any deferred drawing-enabled change.
        if (action == MotionEvent.ACTION_CANCEL || action == MotionEvent.ACTION_UP) {
            previousPointCount = 0;
            scrolling = false;
            touching = false;
            onTouchEnd();
            cancelFadeEdge();
        }
        return true;
    }

    private void cancelFadeEdge() {
        if (edgeLength > 0) {
            startFadeOutAnimator(edgeGravity, Math.round(edgeLength), 0);
        }
        // Gravity and length are cleared at once, also for a glow shrunk to 0, so a new glow can
        // start while the old one fades over 100ms.
        edgeGravity = 0;
        edgeLength = 0;
    }

    /**
     * The side is passed in rather than read from edgeGravity, because cancelFadeEdge clears
     * edgeGravity right after starting the fade.
     */
    private void startFadeOutAnimator(final int gravity, int fromValue, int toValue) {
        // Cancelling an earlier fade keeps two animators from driving the glow hooks at once.
        stopFadeOutAnimator();

        edgeAnimator = ValueAnimator.ofInt(fromValue, toValue);
        edgeAnimator.setInterpolator(new AccelerateDecelerateInterpolator());
        edgeAnimator.setDuration(100L);
        edgeAnimator.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
            @Override
            public void onAnimationUpdate(ValueAnimator animator) {
                int value = (int) animator.getAnimatedValue();
                if(gravity == Gravity.START)
                {
                    onFadeLeftEdge(value);
                }else if(gravity == Gravity.END)
                {
                    onFadeRightEdge(value);
                }
            }
        });
        edgeAnimator.start();
    }

    private void stopFadeOutAnimator() {
        if (edgeAnimator != null) {
            edgeAnimator.cancel();
            edgeAnimator = null;
        }
    }

    /**
     * Subclass hooks; all coordinates are in surface space, mapped through the inverse matrix.
     */
    protected void onTouchBegin(float x, float y) {
    }

    protected void onDrawBegin(float x, float y) {
    }

    protected void onDrawMove(float x, float y) {
    }

    protected void onDrawEnd(float x, float y, Reason reason) {
    }

    protected void onEraseBegin(float x, float y, float radiusX, float radiusY) {
    }

    protected void onEraseMove(float x, float y) {
    }

    protected void onEraseEnd(float x, float y) {
    }
}
