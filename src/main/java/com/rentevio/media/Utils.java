/*
 * Static Android helpers for the media code: display size and rotation, a pad check from the
 * screen layout, and bitmap scaling, saving and rotation. Two of them pass straight on to the
 * common utility classes.
 */
package com.rentevio.media;

import android.content.Context;
import android.content.res.Configuration;
import android.graphics.Bitmap;
import android.graphics.Matrix;
import android.graphics.Point;
import android.view.WindowManager;

import com.rentevio.common.utils.BitmapUtil;
import com.rentevio.common.utils.Device;

import java.io.File;

/**
 * 工具类
 */
public final class Utils {

    private Utils() {
    }

    public static Point getDisplayRealSize(Context context) {
        return Device.getDisplayRealSize(context);
    }

    /**
     * @return Surface.ROTATION_0 .. ROTATION_270, i.e. 0 to 3 quarter turns
     */
    public static int getDisplayRotation(Context context) {
        // The rotation is counted from the device's natural orientation, so a phone held upright
        // normally reads 0 and turned on its side reads 1 or 3.
        WindowManager windowManager = (WindowManager) context.getSystemService(Context.WINDOW_SERVICE);
        return windowManager.getDefaultDisplay().getRotation();
    }

    /**
     * A large or extra large screen counts as a pad.
     */
    public static boolean isPad(Context context) {
        // Masking keeps only the size bits of screenLayout. LARGE and XLARGE rank above SMALL and
        // NORMAL, so the >= test accepts both large classes.
        int size = context.getResources().getConfiguration().screenLayout & Configuration.SCREENLAYOUT_SIZE_MASK;
        return size >= Configuration.SCREENLAYOUT_SIZE_LARGE;
    }

    public static Bitmap zoomBitmap(Bitmap bitmap, int width, int height) {
        return Bitmap.createScaledBitmap(bitmap, width, height, true);
    }

    public static File saveBitmap(Bitmap bitmap, File dir, String nameNoExt, Bitmap.CompressFormat format, int quality) {
        return BitmapUtil.saveBitmap(bitmap, dir, nameNoExt, format, quality);
    }

    public static Bitmap rotateBitmapByDegree(Bitmap bitmap, int degree) {
        Matrix matrix = new Matrix();
        // The turn is about the origin, and createBitmap sizes the result to the rotated bounds. A
        // 100x50 bitmap turned 90 degrees comes back 50x100, smoothed because filter is true.
        matrix.postRotate(degree);
        return Bitmap.createBitmap(bitmap, 0, 0, bitmap.getWidth(), bitmap.getHeight(), matrix, true);
    }
}
