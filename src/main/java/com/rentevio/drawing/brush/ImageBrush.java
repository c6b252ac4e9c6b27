/*
 * Brush with zero size and colour. Layer views and the recorder skip it when handling strokes.
 */
package com.rentevio.drawing.brush;

/**
 * 图片画笔：步骤的两个点是图片框的左上角和右下角，图片来自图层的URI
 */
public class ImageBrush extends Brush {
    public ImageBrush() {
        super(0, 0);
    }
}
