/*
 * Carries a drawing view's state through a Parcel. The recorder, the drawing data and the brush go
 * in as Java-serialized objects, the image URI as a Parcelable, and the two mode flags as ints. A
 * Parcel is read back by position, so the private Parcel constructor must read fields in exactly
 * the order writeToParcel writes them. CREATOR is how the framework rebuilds the state.
 */
package com.rentevio.drawing;

import android.net.Uri;
import android.os.Parcel;
import android.os.Parcelable;
import android.view.View;

import com.rentevio.drawing.brush.Brush;
import com.rentevio.drawing.model.DrawingData;

/**
 * DrawingView 的保存状态：录制器、绘制数据、画笔、图片URI和两种模式
 */
class DrawingSavedState extends View.BaseSavedState {
    private final DrawingRecorder drawingRecorder;
    private final DrawingData drawingData;
    private final Brush brush;
    private final Uri imageUri;
    private final boolean markeMode;
    private final boolean layerMode;

    /**
     * Keeps the references it is given; nothing is copied until writeToParcel runs.
     */
    DrawingSavedState(Parcelable superState, DrawingRecorder drawingRecorder, DrawingData drawingData, Brush brush, Uri imageUri, boolean markeMode, boolean layerMode) {
        super(superState);
        this.drawingRecorder = drawingRecorder;
        this.drawingData = drawingData;
        this.brush = brush;
        this.imageUri = imageUri;
        this.markeMode = markeMode;
        this.layerMode = layerMode;
    }

    private DrawingSavedState(Parcel in) {
        super(in);
        // Reads mirror writeToParcel field for field; any added field has to go into both at the
        // same position.
        drawingRecorder = (DrawingRecorder) in.readSerializable();
        drawingData = (DrawingData) in.readSerializable();
        brush = (Brush) in.readSerializable();
        // Uri's class loader lets the Parcel find Uri's creator. A null URI comes back as null.
        imageUri = in.readParcelable(Uri.class.getClassLoader());
        // Booleans travel as 1 or 0 ints.
        markeMode = in.readInt() != 0;
        layerMode = in.readInt() != 0;
    }

    @Override
    public void writeToParcel(Parcel out, int flags) {
        super.writeToParcel(out, flags);
        // Each writeSerializable call serializes its object graph separately, so a step referenced
        // by both the recorder and the data is restored as two distinct objects.
        out.writeSerializable(drawingRecorder);
        out.writeSerializable(drawingData);
        out.writeSerializable(brush);
        out.writeParcelable(imageUri, flags);
        out.writeInt(markeMode ? 1 : 0);
        out.writeInt(layerMode ? 1 : 0);
    }

    DrawingRecorder getDrawingRecorder() {
        return drawingRecorder;
    }

    DrawingData getDrawingData() {
        return drawingData;
    }

    Brush getBrush() {
        return brush;
    }

    Uri getImageUri() {
        return imageUri;
    }

    boolean isMarkeMode() {
        return markeMode;
    }

    boolean isLayerMode() {
        return layerMode;
    }

    /**
     * The framework looks up this public static field by the name CREATOR to rebuild the state.
     */
    public static final Parcelable.Creator<DrawingSavedState> CREATOR = new Parcelable.Creator<DrawingSavedState>() {
        @Override
        public DrawingSavedState createFromParcel(Parcel in) {
            return new DrawingSavedState(in);
        }

        @Override
        public DrawingSavedState[] newArray(int size) {
            return new DrawingSavedState[size];
        }
    };
}
