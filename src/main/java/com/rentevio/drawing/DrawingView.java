/*
 * A drawing surface that stacks a background image, a container of movable layer views, a base
 * drawing layer and an eraser indicator, and turns the touch callbacks of DrawingLayout into
 * DrawingStep objects held in DrawingData. A gesture passes through onTouchBegin, which picks the
 * handled layer, then the draw or erase callbacks, which add points to the current step, push it
 * to the handled layer view and notify listeners. A finished step is also recorded in
 * DrawingRecorder. Undo, redo and delayed refreshes rebuild every layer view from drawingData
 * through internalClear followed by internalDrawData. undo, redo, clear, reset, addImage and
 * setBrush do nothing while a touch is in progress.
 */
package com.rentevio.drawing;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.Matrix;
import android.graphics.Point;
import android.graphics.RectF;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.Handler;
import android.os.Parcelable;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.util.AttributeSet;
import android.view.KeyEvent;
import android.view.ScaleGestureDetector;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageView;

import com.bumptech.glide.Glide;
import com.bumptech.glide.request.RequestOptions;
import com.bumptech.glide.request.target.DrawableImageViewTarget;
import com.bumptech.glide.request.transition.Transition;
import com.rentevio.common.utils.BitmapUtil;
import com.rentevio.drawing.brush.Brush;
import com.rentevio.drawing.brush.ImageBrush;
import com.rentevio.drawing.brush.PenBrush;
import com.rentevio.drawing.layer.DrawingLayerBaseView;
import com.rentevio.drawing.layer.DrawingLayerImageView;
import com.rentevio.drawing.layer.DrawingLayerViewProtocol;
import com.rentevio.drawing.model.DrawingData;
import com.rentevio.drawing.model.DrawingLayer;
import com.rentevio.drawing.model.DrawingPath;
import com.rentevio.drawing.model.DrawingStep;
import com.rentevio.drawing.util.Helper;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

public class DrawingView extends DrawingLayout {

    /**
     * Background image, centred inside by default; rotate() turns and scales it, and setImageURI
     * resets that when the URI changes.
     */
    private ImageView imageView;
    /**
     * Holds every step and the undo/redo position; the layer views are rebuilt from it. It is
     * replaced by reset and by a restored saved state.
     */
    private DrawingData drawingData;
    /**
     * Records finished steps for saveTrack and getCompactTrackData; it is built over drawingData
     * and recreated together with it in reset.
     */
    private DrawingRecorder recorder;
    /**
     * Brush for new strokes; each draw step gets a copy, so changing it never alters a step
     * already created.
     */
    private Brush brush;
    private Uri imageUri;
    /**
     * Base layer view; steps with hierarchy 0 are drawn on it, and a handled hierarchy of 0 means
     * no movable layer is handled.
     */
    private DrawingLayerViewProtocol drawingBaseLayer;
    /**
     * One view per movable layer, created lazily in getLayerViews and kept in the same order as
     * the children of layersContainer.
     */
    private List<DrawingLayerViewProtocol> layerViews;
    /**
     * View receiving the current step; it is assigned only in setHandlingLayer and falls back to
     * the base layer.
     */
    private DrawingLayerViewProtocol handlingLayerView;
    private FrameLayout layersContainer;
    private ImageView eraserView;
    /**
     * Layer frame when a move starts, and a separate rect that gets the offset frame on each move.
     */
    private RectF originalFrame, dstFrame;
    /**
     * Step of the gesture in progress; onEraseEnd sets it to null.
     */
    private DrawingStep drawingStep;
    /**
     * Scale step being grown by successive scale factors; null means the next scale creates a new
     * step.
     */
    private DrawingStep transformStep;
    /**
     * Touch-down point of a layer move; offsets are measured from it, not from the previous move.
     */
    private float originalDownX, originalDownY;
    private boolean autoSaveState;
    private OnUndoRedoStateListener undoRedoStateListener;
    /**
     * While true, transforms of the canvas stay disabled, including after each touch ends.
     */
    private boolean markeMode;
    private boolean layerMode;
    private OnDrawingStateListener drawingStateListener;
    /**
     * Width divided by height of the loaded image; 0 until a load succeeds.
     */
    private float imageAspectRatio;
    /**
     * Set while a screenshot is in progress so that a second call returns at once.
     */
    private boolean isScreenshot;
    private boolean stateSaved;

    public DrawingView(Context context) {
        super(context);
        init(context, null);
    }

    public DrawingView(Context context, AttributeSet attrs) {
        super(context, attrs);
        init(context, attrs);
    }

    public DrawingView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        init(context, attrs);
    }

    /**
     * Children are added in a fixed order, and later children draw on top: image, layers
     * container, base layer, eraser indicator. Base-layer strokes therefore appear above movable
     * layers.
     */
    private void init(Context context, AttributeSet attrs) {
        setTransformEnabled(true);
        // 读取自定义属性values
        TypedArray ta = context.obtainStyledAttributes(attrs, R.styleable.DrawingView);
        // boundaryDetection and eraserAuto are not declared here; they default to true and false
        // when the attribute is absent.
        boundaryDetection = ta.getBoolean(R.styleable.DrawingView_boundary_detection, true);
        autoSaveState = ta.getBoolean(R.styleable.DrawingView_auto_save_state, false);
        eraserAuto = ta.getBoolean(R.styleable.DrawingView_eraser_auto, false);
        // Returns the TypedArray so it can be reused; the values read above are already copied
        // into fields.
        ta.recycle();
        // imageView
        imageView = new ImageView(context);
        imageView.setScaleType(ImageView.ScaleType.CENTER_INSIDE);
        addView(imageView, new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.MATCH_PARENT));
        // layersContainer
        layersContainer = new FrameLayout(context);
        addView(layersContainer, new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.MATCH_PARENT));
        // drawingBaseLayer
        drawingBaseLayer = new DrawingLayerBaseView(context);
        addView((View) drawingBaseLayer, new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.MATCH_PARENT));
        // eraserView
        addView(getEraserView());
        // 按边界检测设置决定绘制内容是否裁剪
        setClipChildren(boundaryDetection);
        // 默认由基图层处理绘制
        setHandlingLayer(drawingBaseLayer.getLayerHierarchy());

        drawingData = new DrawingData();
        // Data starts with a finished Clear step on the base layer, the same step that clear and
        // reset append.
        drawingData.newDrawingStepOnBaseLayer().setStepType(DrawingStep.StepType.Clear).setStepOver(true);
        recorder = new DrawingRecorder(drawingData);
        // Default brush width is 5 dp converted to pixels.
        brush = new PenBrush(Helper.convertDpToPixels(5), Color.RED);// 默认铅笔
    }

    /**
     * Creates the eraser indicator once; it stays GONE until an erase begins, and onEraseBegin
     * resizes it.
     */
    private View getEraserView() {
        if (eraserView == null) {
            eraserView = new ImageView(getContext());
            eraserView.setBackgroundResource(R.drawable.drawing_layer_eraser);
            eraserView.setLayoutParams(new FrameLayout.LayoutParams(FrameLayout.LayoutParams.WRAP_CONTENT, FrameLayout.LayoutParams.WRAP_CONTENT));
            eraserView.setVisibility(GONE);
        }
        return eraserView;
    }

    /**
     * Waits in 100 ms retries until the base layer has a non-zero size, then rebuilds every layer
     * from drawingData. Nothing is scheduled while stateSaved is true, which covers the span from
     * onSaveInstanceState until onRestoreInstanceState, or until the window is shown again.
     */
    private void refreshDelayed() {
        if (!stateSaved) {
            getHandler().postDelayed(new Runnable() {
                @Override
                public void run() {
                    View baseLayerView = ((View) drawingBaseLayer);
                    if (baseLayerView.getWidth() > 0 && baseLayerView.getHeight() > 0) {
                        // Clearing before drawing keeps layer views from being duplicated, because
                        // internalDrawData adds a new view for each layer.
                        internalClear();
                        internalDrawData();
                    } else {
                        refreshDelayed();
                    }
                }
            }, 100L);
        }
    }

    @Override
    protected void onSizeChanged(int w, int h, int oldw, int oldh) {
        super.onSizeChanged(w, h, oldw, oldh);
        // Sizes of zero are skipped; refreshDelayed would only keep retrying until the base layer
        // has a size.
        if (w > 0 && h > 0) {
            refreshDelayed();
        }
    }

    @Override
    protected void onWindowVisibilityChanged(int visibility) {
        super.onWindowVisibilityChanged(visibility);
        // Shown again without recreation: size changes rebuild the layers again.
        if (visibility == VISIBLE) stateSaved = false;
    }

    @Override
    protected Parcelable onSaveInstanceState() {
        // Set before the superclass saves, so size changes during teardown schedule no rebuild
        // from data that is about to be replaced.
        stateSaved = true;
        Parcelable state = super.onSaveInstanceState();
        // Only with auto_save_state does the drawing, brush, image and modes survive; otherwise
        // just the superclass state is kept.
        if (autoSaveState) {
            return new DrawingSavedState(state, recorder, drawingData, brush, imageUri, markeMode, layerMode);
        } else return state;
    }

    @Override
    protected void onRestoreInstanceState(Parcelable state) {
        if (state instanceof DrawingSavedState) {
            DrawingSavedState savedState = (DrawingSavedState) state;
            super.onRestoreInstanceState(savedState.getSuperState());
            // The recorder and data are swapped in but no view is rebuilt here; clearing
            // stateSaved below lets the next size change rebuild them.
            recorder = savedState.getDrawingRecorder();
            drawingData = savedState.getDrawingData();
            imageUri = savedState.getImageUri();
            brush = savedState.getBrush();
            // Both setters reapply their side effects: setMarkeMode sets the transform flag and
            // setLayerEnabled updates every existing layer view.
            setMarkeMode(savedState.isMarkeMode());
            setLayerEnabled(savedState.isLayerMode());
            notifyUndoRedoStateListener();
        } else {
            super.onRestoreInstanceState(state);
        }
        stateSaved = false;
    }

    @Override
    protected void onTouchBegin(float downX, float downY) {
        super.onTouchBegin(downX, downY);
        notifyTouchBegin();
        // 判断是否触碰到图层
        setHandlingLayer(drawingBaseLayer.getLayerHierarchy());
        List<DrawingLayerViewProtocol> layerViews = getLayerViews();
        if (layerViews.size() > 0 && isDrawingEnabled()) {
            // The loop does not stop at the first hit, so when layers overlap the last matching
            // view wins, which is the one added most recently and drawn on top.
            for (DrawingLayerViewProtocol drawingLayerView : layerViews) {
                // Views that cannot handle are skipped; canHandle follows layer mode through
                // setLayerEnabled, onDrawEnd and addImage.
                if (!drawingLayerView.canHandle()) continue;
                if (drawingLayerView.getCurrentDrawingStep().getDrawingLayer().isInFrame(downX, downY)) {
                    setHandlingLayer(drawingLayerView.getLayerHierarchy());
                    // 关闭变换模式
                    setTransformEnabled(false);
                    // 直接设置为绘制模式
                    setOperationMode(OperationMode.DRAW);
                }
            }
        }
    }

    @Override
    protected void onTouchEnd() {
        super.onTouchEnd();
        // 恢复旋转等操作功能
        setTransformEnabled(!markeMode);
        // 恢复操作模式
        setOperationMode(OperationMode.AUTO);
        notifyTouchEnd();
    }

    @Override
    protected void onDrawBegin(float downX, float downY) {
        // The eraser is square, so the brush size is passed as both width and height.
        if (brush.isEraser()) {
            onEraseBegin(downX, downY, brush.getSize(), brush.getSize());
            return;
        }
        if (isLayerEnabled()) {
            // A non-zero hierarchy here means onTouchBegin hit a movable layer, so the gesture
            // moves it.
            if (getHandlingLayer().getLayerHierarchy() != 0) {
                // 创建变换步骤
                DrawingLayer layer = getHandlingLayer().getCurrentDrawingStep().getDrawingLayer().copy();
                drawingStep = drawingData.newDrawingStepOnLayer(getHandlingLayer().getLayerHierarchy())
                        .setStepType(DrawingStep.StepType.Transform).setDrawingLayer(layer);
                originalFrame = layer.getFrame();
                dstFrame = new RectF(originalFrame);
                originalDownX = downX;
                originalDownY = downY;
            } else {
                // 创建新的绘制步骤
                drawingStep = drawingData.newDrawingStepOnNextLayer()// 新建图层
                        .setStepType(DrawingStep.StepType.Draw)// 设置为绘制步骤
                        .setBrush(brush.copy());// 设置画笔，注意复制一份，可能会随时更改
                addLayer(drawingStep.getDrawingLayer().getHierarchy());
                requestCancelDraw();// 取消绘制，后续直接操作图层
            }
        } else {
            // 创建新的绘制步骤
            drawingStep = drawingData.newDrawingStepOnBaseLayer()// 基图层
                    .setStepType(DrawingStep.StepType.Draw)// 设置为绘制步骤
                    .setBrush(brush.copy());// 设置画笔，注意复制一份，可能会随时更改
        }
        // 添加第一个点坐标
        drawingStep.getDrawingPath().addPoint(downX, downY);
        // 此步骤和图层绑定
        setHandlingLayer(drawingStep.getDrawingLayer().getHierarchy());
        // Appending on each event repaints the view live; the step is not finished yet.
        getHandlingLayer().appendWithDrawingStep(drawingStep);
        notifyStepCreated(drawingStep);
    }

    @Override
    protected void onDrawMove(float lastX, float lastY) {
        if (brush.isEraser()) {
            onEraseMove(lastX, lastY);
            return;
        }
        // Points are added even to a Transform step, because onDrawEnd uses the point count to
        // tell a tap from a drag.
        drawingStep.getDrawingPath().addPoint(lastX, lastY);
        if (drawingStep.getStepType() == DrawingStep.StepType.Transform) {
            // The frame is rebuilt from the original each time, so rounding never accumulates.
            // Example: down at (100, 100), move to (130.6, 90.2), offset round(30.6) = 31 and
            // round(-9.8) = -10.
            dstFrame.set(originalFrame);
            dstFrame.offset(Math.round(lastX - originalDownX), Math.round(lastY - originalDownY));
            drawingStep.getDrawingLayer().setFrame(dstFrame);
        }
        getHandlingLayer().appendWithDrawingStep(drawingStep);
        notifyStepChanged(drawingStep);
    }

    @Override
    protected void onDrawEnd(float upX, float upY, Reason reason) {
        if (brush.isEraser()) {
            onEraseEnd(upX, upY);
            return;
        }

        drawingStep.getDrawingPath().addPoint(upX, upY);
        // Down plus up gives 2 points, so fewer than 3 means no move events arrived. Such a step
        // is dropped when it is a Transform, as in a tap on a layer, or when the gesture ended for
        // a reason other than Draw. A plain tap on the canvas ending with Draw is kept as a dot.
        if (drawingStep.getDrawingPath().getPoints().size() < 3 && (drawingStep.getStepType() == DrawingStep.StepType.Transform || reason != DrawingLayout.Reason.Draw)) {
            drawingData.cancelDrawingStep();
            if (drawingStep.getStepType() == DrawingStep.StepType.Draw) {
                // A dropped Draw step in layer mode had its own new layer view, which is removed
                // here.
                removeLayer(getHandlingLayer().getLayerHierarchy());
            }
            // The view is repainted from the steps still in drawingData, which drops the preview
            // of the cancelled step.
            getHandlingLayer().refreshWithDrawnSteps(getLayerDrawingSteps(getHandlingLayer().getLayerHierarchy()));
        } else {
            drawingStep.setStepOver(true);// 完结步骤
            // The finished layer can be hit and moved later only in layer mode.
            getHandlingLayer().setCanHandle(isLayerEnabled());
            getHandlingLayer().appendWithDrawingStep(drawingStep);
            recorder.draw(drawingStep);// 记录
        }
        notifyUndoRedoStateListener();// 通知状态改变
        // A cancelled step never had its over flag set, so the flag picks which listener callback
        // runs.
        if (drawingStep.isStepOver()) notifyStepOver(drawingStep);
        else notifyStepCancelled(drawingStep);
    }

    private void onScaleCurrentLayer(float factor) {
        // Only movable layers that already have a step are scaled; the base layer never is.
        if (getHandlingLayer().getLayerHierarchy() == 0) return;
        if (getHandlingLayer().getCurrentDrawingStep() == null) return;
        // The first call only creates a finished Transform step from a copy of the layer, and the
        // factor is applied from the second call on. Example: scale 1.0 with three zoom-in keys
        // gives 1.0, then 1.05, then 1.1025.
        if (transformStep == null) {
            DrawingLayer layer = getHandlingLayer().getCurrentDrawingStep().getDrawingLayer().copy();
            transformStep = drawingData.newDrawingStepOnLayer(getHandlingLayer().getLayerHierarchy())
                    .setStepType(DrawingStep.StepType.Transform).setDrawingLayer(layer)
                    .setStepOver(true);
            // A scale of -1 on the copied layer is replaced by 1 so that later multiplications
            // start from a real value.
            if (layer.getScale() == -1.0f) layer.setScale(1.0f);
        } else {
            float scale = transformStep.getDrawingLayer().getScale();
            scale = scale * factor;
            transformStep.getDrawingLayer().setScale(scale);
        }
        // The same step object is appended again on each call, so the view shows the latest scale.
        getHandlingLayer().appendWithDrawingStep(transformStep);
    }

    @Override
    public boolean onScale(ScaleGestureDetector detector) {
        // The layer is scaled before the superclass gets the gesture.
        onScaleCurrentLayer(detector.getScaleFactor());
        return super.onScale(detector);
    }

    @Override
    public void onScaleEnd(ScaleGestureDetector detector) {
        super.onScaleEnd(detector);
        // Ending the gesture makes the next scale start a new step. Zoom keys never pass through
        // here, so successive key presses keep growing the same step until the handled layer is
        // set again.
        transformStep = null;
    }

    @Override
    protected void onEraseBegin(float downX, float downY, float eraserWidth, float eraserHeight) {
        // The larger of the two sizes is used, capped at 144 dp. Example: 20 by 30 pixels gives
        // 30; at density 3 the cap is 432 pixels.
        float size = Math.min(Math.max(eraserWidth, eraserHeight), Helper.convertDpToPixels(144));
        // Erasing always goes to the base layer, as a Draw step with a transparent pen flagged as
        // eraser; movable layers are not erased.
        drawingStep = drawingData.newDrawingStepOnBaseLayer().setStepType(DrawingStep.StepType.Draw);
        drawingStep.setBrush(new PenBrush(size, Color.TRANSPARENT).setIsEraser(true));
        drawingStep.getDrawingPath().addPoint(downX, downY);
        setHandlingLayer(drawingStep.getDrawingLayer().getHierarchy());
        getHandlingLayer().appendWithDrawingStep(drawingStep);
        notifyStepCreated(drawingStep);
        // set eraser position and size
        ViewGroup.LayoutParams params = getEraserView().getLayoutParams();
        // The indicator is a square of the eraser size, its top-left corner half a size up and
        // left of the touch, clamped at 0. Example: size 40 at (10, 50) places it at (0, 30).
        params.width = Math.round(size);
        params.height = Math.round(size);
        getEraserView().setLayoutParams(params);
        getEraserView().setX(Math.max(downX - params.width / 2, 0));
        getEraserView().setY(Math.max(downY - params.height / 2, 0));
        getEraserView().setVisibility(VISIBLE);
    }

    @Override
    protected void onEraseMove(float lastX, float lastY) {
        drawingStep.getDrawingPath().addPoint(lastX, lastY);
        getHandlingLayer().appendWithDrawingStep(drawingStep);
        notifyStepChanged(drawingStep);
        // move eraser position
        ViewGroup.LayoutParams params = getEraserView().getLayoutParams();
        // Keeps the same half-size offset and clamp as onEraseBegin while following the touch.
        getEraserView().setX(Math.max(lastX - params.width / 2, 0));
        getEraserView().setY(Math.max(lastY - params.height / 2, 0));
    }

    @Override
    protected void onEraseEnd(float upX, float upY) {
        // Unlike onDrawEnd, there is no point-count check, so every erase gesture is kept and
        // recorded.
        drawingStep.getDrawingPath().addPoint(upX, upY);
        drawingStep.setStepOver(true);
        getHandlingLayer().appendWithDrawingStep(drawingStep);
        notifyUndoRedoStateListener();// 通知状态改变
        notifyStepOver(drawingStep);
        // hide eraser
        getEraserView().setVisibility(GONE);
        // record eraser
        recorder.erase(drawingStep);
        // Cleared so a later draw starts from a new step.
        drawingStep = null;
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // Each zoom key scales the handled layer by 5 percent, and the key is consumed even when
        // no layer is scaled.
        if (KeyEvent.KEYCODE_ZOOM_IN == keyCode) {// 放大图层
            onScaleCurrentLayer(1.05f);
            return true;
        } else if (KeyEvent.KEYCODE_ZOOM_OUT == keyCode) {// 缩小图层
            onScaleCurrentLayer(0.95f);
            return true;
        }
        return super.onKeyDown(keyCode, event);
    }

    private DrawingLayerViewProtocol addLayer(int layerHierarchy) {
        // The new view goes on top of the container and at the end of the list, so both stay in
        // the same order.
        DrawingLayerImageView layerView = new DrawingLayerImageView(getContext(), layerHierarchy);
        layersContainer.addView(layerView);
        getLayerViews().add(layerView);
        return layerView;
    }

    private void removeLayer(int layerHierarchy) {
        List<DrawingLayerViewProtocol> layerViews = getLayerViews();
        // Only the first match is removed, and returning right after the removal stops the loop
        // from iterating a list it has changed.
        for (DrawingLayerViewProtocol layerView : layerViews) {
            if (layerView.getLayerHierarchy() == layerHierarchy) {
                layersContainer.removeView((View) layerView);
                layerViews.remove(layerView);
                return;
            }
        }
    }

    /**
     * Returns the live list, so changes made by callers affect this view's layers.
     */
    public List<DrawingLayerViewProtocol> getLayerViews() {
        if (layerViews == null) layerViews = new ArrayList<>();
        return layerViews;
    }

    private void setHandlingLayer(int handlingLayerHierarchy) {
        // Any hierarchy that no layer view matches, including 0, leaves the base layer handling.
        // Every other view's handling flag is updated here. Zoom keys start a new step after it.
        transformStep = null;
        handlingLayerView = drawingBaseLayer;
        List<DrawingLayerViewProtocol> drawingLayerViews = getLayerViews();
        for (DrawingLayerViewProtocol layerView : drawingLayerViews) {
            layerView.setHandling(layerView.getLayerHierarchy() == handlingLayerHierarchy);
            if (layerView.isHandling()) handlingLayerView = layerView;
        }
    }

    private DrawingLayerViewProtocol getHandlingLayer() {
        return handlingLayerView;
    }

    /**
     * Keeps the order of getStepsToDraw; only steps whose layer has the given hierarchy are
     * returned.
     */
    private List<DrawingStep> getLayerDrawingSteps(int layerHierarchy) {
        List<DrawingStep> steps = new ArrayList<>();
        for (DrawingStep step : drawingData.getStepsToDraw()) {
            if (step.getDrawingLayer().getHierarchy() == layerHierarchy) steps.add(step);
        }
        return steps;
    }

    public void setMarkeMode(boolean markeMode) {
        this.markeMode = markeMode;
        // onTouchEnd reapplies this flag after each touch, so a layer hit only overrides it for
        // one gesture.
        setTransformEnabled(!markeMode);
    }

    public boolean isLayerEnabled() {
        return layerMode;
    }

    public void setLayerEnabled(boolean enabled) {
        this.layerMode = enabled;
        // Every existing view is unmarked as handled and becomes hit-testable only when layer mode
        // is on.
        List<DrawingLayerViewProtocol> drawingLayerViews = getLayerViews();
        for (DrawingLayerViewProtocol layerView : drawingLayerViews) {
            layerView.setHandling(false);
            layerView.setCanHandle(enabled);
        }
    }

    public Uri getImageURI() {
        return imageUri;
    }

    public void setImageURI(Uri imageUri) {
        this.setImageURI(imageUri, imageView.getScaleType());
    }

    public void setImageURI(Uri imageUri, ImageView.ScaleType scaleType) {
        Uri oldValue = this.imageUri;
        this.imageUri = imageUri;
        imageView.setScaleType(scaleType);
        // Rotation and scale are reset only when the URI changes or either value is null, so the
        // reload done by internalClear keeps a rotation already applied.
        if (imageUri == null || oldValue == null || !imageUri.equals(oldValue)) {
            imageView.setRotation(0f);
            imageView.setScaleX(1.0f);
            imageView.setScaleY(1.0f);
        }
        if (null == imageUri) imageView.setImageBitmap(null);
        else {
            RequestOptions requestOptions = new RequestOptions()
                    .error(R.drawable.ic_load_image_error);
            // Glide loads the image into imageView, showing the error drawable if loading fails.
            Glide.with(getContext()).load(imageUri).apply(requestOptions).into(new DrawableImageViewTarget(imageView) {

                @Override
                public void onLoadFailed(@Nullable Drawable errorDrawable) {
                    super.onLoadFailed(errorDrawable);
                    // The retry uses the URI current at click time, which may differ from the one
                    // that failed.
                    if (DrawingView.this.imageUri != null) {
                        // 加载失败时点击图片重试
                        DrawingView.this.imageView.setOnClickListener(new OnClickListener() {
                            @Override
                            public void onClick(View view) {
                                DrawingView.this.setImageURI(DrawingView.this.imageUri);
                            }
                        });
                    }
                }

                @Override
                public void onResourceReady(@NonNull Drawable resource, @Nullable Transition<? super Drawable> transition) {
                    super.onResourceReady(resource, transition);
                    // Stored for rotate(), which uses it to fit the image when it is turned a
                    // quarter turn.
                    DrawingView.this.imageAspectRatio = (float) resource.getIntrinsicWidth() / (float) resource.getIntrinsicHeight();
                    // Removes the retry listener set by an earlier failed load.
                    DrawingView.this.imageView.setOnClickListener(null);
                    DrawingView.this.imageView.setClickable(false);
                }
            });
        }
    }

    public void rotate(float degrees) {
        float imageRotation = imageView.getRotation() + degrees;
        imageView.setRotation(imageRotation);
        // Rotation accumulates, so 450 or -90 also count as a quarter turn. Other angles reset the
        // scale to 1. The scale is the largest that fits the turned image in the view. Example: a
        // 1000×500 view has ratio 2 and scale 0.5. An image of ratio 1.5 is below 2, so the scale
        // becomes 1/1.5 ≈ 0.667; in a 500×1000 view it becomes 1.5.
        if (Math.abs(imageRotation) % 180f == 90f && getWidth() > 0 && getHeight() > 0) {
            float viewAspectRatio = (float) getWidth() / (float) getHeight();
            float scale = Math.min(imageAspectRatio, 1.0f / viewAspectRatio);
            if (imageAspectRatio < viewAspectRatio) scale = Math.min(viewAspectRatio, 1 / imageAspectRatio);
            imageView.setScaleX(scale);
            imageView.setScaleY(scale);
        } else {
            imageView.setScaleX(1.0f);
            imageView.setScaleY(1.0f);
        }
    }

    public Brush getBrush() {
        return brush;
    }

    public boolean setBrush(@NonNull Brush newBrush) {
        // Returns false and keeps the old brush during a touch; the step being drawn holds its own
        // copy anyway.
        if (!isTouching()) {
            brush = newBrush;
            return true;
        }
        return false;
    }

    public void addImage(@NonNull Uri uri) {
        if (!isTouching()) {
            DrawingStep newDrawingStep = drawingData.newDrawingStepOnNextLayer()// 新建图层
                    .setStepType(DrawingStep.StepType.Draw)// 设置为绘制步骤
                    .setStepOver(true);
            DrawingPath path = newDrawingStep.getDrawingPath();
            path.setSmooth(false);
            // The image initially covers the middle half of the view, mapped into surface
            // coordinates. Example: an 800×600 view gives corners (200, 150) and (600, 450) before
            // mapping.
            float[] topLeft = getSurfaceMappedPoint(getWidth() / 4, getHeight() / 4);
            float left = topLeft[0];
            float top = topLeft[1];
            float[] bottomRight = getSurfaceMappedPoint(getWidth() - getWidth() / 4, getHeight() - getHeight() / 4);
            float right = bottomRight[0];
            float bottom = bottomRight[1];
            // Only file URIs are measured; for them the width is kept and the height follows the
            // image ratio, centred on the same point. Example: width 400 and an image of 1000×500
            // give height 200.
            if ("file".equals(uri.getScheme())) {
                Point imageSize = BitmapUtil.getImageSize(getContext(), uri);
                if (imageSize != null) {
                    float width = right - left;
                    float height = (float) imageSize.y * width / (float) imageSize.x;
                    float hCenter = (left + right) / 2, vCenter = (top + bottom) / 2;
                    left = hCenter - width / 2;
                    top = vCenter - height / 2;
                    right = left + width;
                    bottom = top + height;
                }
            }
            // The two path points are the top-left and bottom-right corners of the image
            // rectangle.
            path.addPoint(left, top);
            path.addPoint(right, bottom);
            newDrawingStep.setBrush(new ImageBrush());
            newDrawingStep.getDrawingLayer().setImageUri(uri.toString());
            // The step is already finished, so the view is created and painted at once and the
            // image layer becomes the handled layer; the recorder is not called.
            DrawingLayerViewProtocol layerView = addLayer(newDrawingStep.getDrawingLayer().getHierarchy());
            layerView.appendWithDrawingStep(newDrawingStep);
            layerView.setCanHandle(isLayerEnabled());
            setHandlingLayer(layerView.getLayerHierarchy());
            notifyUndoRedoStateListener();// 通知状态改变
        }
    }

    public void undo() {
        if (!isTouching()) {
            // The data moves first, then every view is rebuilt from it, and the listener sees the
            // new undo/redo state.
            drawingData.undo();
            internalClear();
            internalDrawData();
            notifyUndoRedoStateListener();// 通知状态改变
            recorder.undo();
        }
    }

    public void redo() {
        if (!isTouching()) {
            drawingData.redo();
            internalClear();
            internalDrawData();
            notifyUndoRedoStateListener();// 通知状态改变
            recorder.redo();
        }
    }

    public void clear() {
        if (!isTouching()) {
            // Clearing appends a Clear step, so it can be undone; views are emptied without a
            // rebuild because nothing precedes the new Clear.
            drawingData.newDrawingStepOnBaseLayer().setStepType(DrawingStep.StepType.Clear).setStepOver(true);
            internalClear();
            notifyUndoRedoStateListener();// 通知状态改变
            recorder.clear();
        }
    }

    public void reset() {
        if (!isTouching()) {
            // Discards all history: new data starting with a single Clear step and a new recorder
            // over it.
            drawingData = new DrawingData();
            drawingData.newDrawingStepOnBaseLayer().setStepType(DrawingStep.StepType.Clear).setStepOver(true);
            recorder = new DrawingRecorder(drawingData);
            // 强制刷新 图片
            setImageURI(null, ImageView.ScaleType.CENTER_INSIDE);
            //清除绘制内容
            internalClear();
            notifyUndoRedoStateListener();// 通知状态改变
            resetTransform();// 重置变换
        }
    }

    public void screenshot(int quality, ScreenshotCallback callback) {
        // Files go to a drawings folder in the cache dir, named by nanoTime; the .jpg extension
        // selects JPEG below.
        File file = new File(getContext().getCacheDir(), "drawings/" + System.nanoTime() + ".jpg");
        screenshot(file, quality, callback);
    }

    public void screenshot(final File destination, final int quality, final ScreenshotCallback callback) {
        if (isScreenshot) return;
        isScreenshot = true;
        setDrawingCacheEnabled(true);
        buildDrawingCache();
        // Captures the view with all its children as currently drawn.
        final Bitmap snapshotBitmap = getDrawingCache();
        File parent = destination.getParentFile();
        // A missing bitmap or a parent folder that cannot be created is reported synchronously,
        // and the flag and cache are reset.
        if (null == snapshotBitmap || !(parent.exists() || parent.mkdirs())) {
            isScreenshot = false;
            setDrawingCacheEnabled(false);
            if (null != callback) callback.onScreenshotFailure();
            return;
        }
        // Compression and file writing run on a new thread so the caller's thread is not held up.
        new Thread() {
            @Override
            public void run() {
                FileOutputStream fos = null;
                boolean isSuccess = false;
                try {
                    fos = new FileOutputStream(destination);
                    Bitmap.CompressFormat compressFormat = Bitmap.CompressFormat.JPEG;
                    // The format follows the file extension: .png, in any case, gives PNG, and any
                    // other name gives JPEG.
                    if (destination.getName().toLowerCase().endsWith(".png"))
                        compressFormat = Bitmap.CompressFormat.PNG;
                    isSuccess = snapshotBitmap.compress(compressFormat, quality, fos);
                } catch (Exception e) {
                    e.printStackTrace();
                } finally {
                    try {
                        if (fos != null) fos.close();
                    } catch (IOException e) {
                        e.printStackTrace();
                    }
                }
                // The callback and the cache release are posted to the view's handler; without a
                // handler neither runs.
                final Handler handler = DrawingView.this.getHandler();
                if (null != handler) {
                    if (isSuccess) {
                        handler.post(new Runnable() {
                            @Override
                            public void run() {
                                DrawingView.this.setDrawingCacheEnabled(false);
                                if (null != callback) callback.onScreenshotSuccessful(destination);
                            }
                        });
                    } else {
                        handler.post(new Runnable() {
                            @Override
                            public void run() {
                                DrawingView.this.setDrawingCacheEnabled(false);
                                if (null != callback) callback.onScreenshotFailure();
                            }
                        });
                    }
                }
                // Cleared on the worker thread after the result is posted, allowing the next
                // screenshot.
                isScreenshot = false;
            }
        }.start();
    }

    public DrawingView setOnUndoRedoStateListener(OnUndoRedoStateListener onUndoRedoStateListener) {
        this.undoRedoStateListener = onUndoRedoStateListener;
        return this;
    }

    /**
     * Reports whether drawingData can undo and redo; only one listener is kept.
     */
    public void notifyUndoRedoStateListener() {
        if (undoRedoStateListener != null)
            undoRedoStateListener.onUndoRedoStateChange(this, drawingData.canUndo(), drawingData.canRedo());
    }

    private void internalClear() {
        // Removes every movable layer view, empties the base layer, reloads the image and makes
        // the base layer the handled one, which also ends any scale step.
        if (layerViews != null && layerViews.size() > 0) {
            layersContainer.removeAllViews();
            layerViews.clear();
        }
        drawingBaseLayer.clearDrawing();
        setImageURI(imageUri);// 刷新
        setHandlingLayer(drawingBaseLayer.getLayerHierarchy());// 重新设置句柄
    }

    private void internalDrawData() {
        List<DrawingStep> steps = drawingData.getStepsToDraw();// 获取要绘制的步骤
        // Steps are grouped by hierarchy, with the list index equal to the hierarchy. Example:
        // hierarchies 0, 2, 0, 2 give layers[0] with two steps, layers[1] empty and layers[2] with
        // two steps.
        List<List<DrawingStep>> layers = new ArrayList<>();
        for (int i = 0; i < steps.size(); i++) {
            DrawingStep step = steps.get(i);
            while (layers.size() <= step.getDrawingLayer().getHierarchy())
                layers.add(new ArrayList<DrawingStep>());
            layers.get(step.getDrawingLayer().getHierarchy()).add(step);
        }
        for (int i = 0; i < layers.size(); i++) {
            List<DrawingStep> layerSteps = layers.get(i);
            if (layerSteps.size() == 0) continue;
            // Index 0 is the base layer, which always exists and is only repainted.
            if (i == 0) drawingBaseLayer.refreshWithDrawnSteps(layerSteps);
            else {
                DrawingStep firstStep = layerSteps.get(0);
                // A view is created only when a layer's first step is a Draw; views are added in
                // ascending hierarchy, so higher layers draw on top.
                if (firstStep.getStepType() == DrawingStep.StepType.Draw) {
                    DrawingLayerViewProtocol layerView = addLayer(firstStep.getDrawingLayer().getHierarchy());
                    layerView.refreshWithDrawnSteps(layerSteps);
                    layerView.setCanHandle(isLayerEnabled());
                }
            }
        }
    }

    public boolean saveTrack(File file, boolean isBinFormat) {
        int width = getWidth();
        int height = getHeight();
        // Needs a laid-out size and returns false otherwise.
        if (width <= 0 || height <= 0) return false;
        Drawable bg = getBackground();
        int bgColor = 0;
        // Only a plain colour background is saved; any other background gives colour 0.
        if (null != bg && bg instanceof ColorDrawable) {
            bgColor = ((ColorDrawable) bg).getColor();
        }
        // String.valueOf turns a null imageUri into the text "null".
        return recorder.saveTrack(file, width, height, bgColor, String.valueOf(imageUri), isBinFormat);
    }

    public byte[] getCompactTrackData() {
        int width = getWidth();
        int height = getHeight();
        // Returns null until the view has a size; the background colour rule matches saveTrack.
        if (width <= 0 || height <= 0) return null;
        Drawable bg = getBackground();
        int bgColor = 0;
        if (null != bg && bg instanceof ColorDrawable) {
            bgColor = ((ColorDrawable) bg).getColor();
        }
        return recorder.getCompactTrackData(width, height, bgColor, String.valueOf(imageUri));
    }

    // 设置状态监听器
    public void setOnDrawingStateListener(OnDrawingStateListener onDrawingStateListener) {
        this.drawingStateListener = onDrawingStateListener;
    }

    /**
     * This and the notify methods below do nothing when no listener is set.
     */
    private void notifyTouchBegin() {
        if (drawingStateListener != null) drawingStateListener.onTouchBegin();
    }

    private void notifyFadeLeftEdge(int distance) {
        if (drawingStateListener != null) drawingStateListener.onFadeLeftEdge(distance);
    }

    private void notifyFadeRightEdge(int distance) {
        if (drawingStateListener != null) drawingStateListener.onFadeRightEdge(distance);
    }

    private void notifyTransform(Matrix matrix) {
        if (drawingStateListener != null) drawingStateListener.onTransform(matrix);
    }

    private void notifyStepCreated(DrawingStep step) {
        if (drawingStateListener != null) drawingStateListener.onStepCreated(step);
    }

    private void notifyStepChanged(DrawingStep step) {
        if (drawingStateListener != null) drawingStateListener.onStepChanged(step);
    }

    private void notifyStepOver(DrawingStep step) {
        if (drawingStateListener != null) drawingStateListener.onStepOver(step);
    }

    private void notifyStepCancelled(DrawingStep step) {
        if (drawingStateListener != null) drawingStateListener.onStepCancelled(step);
    }

    private void notifyTouchEnd() {
        if (drawingStateListener != null) drawingStateListener.onTouchEnd();
    }

    @Override
    protected void onFadeLeftEdge(int distance) {
        // Each edge and transform callback runs the superclass first, then forwards to the
        // listener.
        super.onFadeLeftEdge(distance);
        notifyFadeLeftEdge(distance);
    }

    @Override
    protected void onFadeRightEdge(int distance) {
        super.onFadeRightEdge(distance);
        notifyFadeRightEdge(distance);
    }

    @Override
    protected void onTransform(Matrix transform) {
        super.onTransform(transform);
        notifyTransform(transform);
    }
}
