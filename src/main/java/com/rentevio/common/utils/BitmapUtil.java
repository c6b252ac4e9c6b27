/*
 * Static bitmap helpers that share no state. They read an image's pixel size from a content URI
 * without decoding its pixels, write a bitmap to a file named by its compression format, and
 * return an ARGB_8888 version of a bitmap. Failures print a stack trace and yield null.
 */
package com.rentevio.common.utils;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Point;
import android.net.Uri;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;

/**
 * 位图工具类
 */
public final class BitmapUtil {

    private BitmapUtil() {
    }

    /**
     * 只读取图片的尺寸，不解码整张图片
     *
     * @return 图片的宽高，无法读取时返回null
     */
    public static Point getImageSize(Context context, Uri uri) {
        BitmapFactory.Options options = new BitmapFactory.Options();
        // With inJustDecodeBounds set, decodeStream only fills outWidth and outHeight and
        // allocates no pixel memory.
        options.inJustDecodeBounds = true;
        try (InputStream in = context.getContentResolver().openInputStream(uri)) {
            BitmapFactory.decodeStream(in, null, options);
        } catch (Exception e) {
            e.printStackTrace();
            return null;
        }
        // A stream that is not a decodable image leaves the bounds non-positive, so that case also
        // returns null.
        if (options.outWidth <= 0 || options.outHeight <= 0) {
            return null;
        }
        return new Point(options.outWidth, options.outHeight);
    }

    /**
     * 以最高质量保存位图
     */
    public static File saveBitmap(Bitmap bitmap, File dir, String name, Bitmap.CompressFormat format) {
        // PNG is lossless and ignores the quality value; for JPEG and WebP, 100 keeps the most
        // detail.
        return saveBitmap(bitmap, dir, name, format, 100);
    }

    /**
     * 保存位图到目录，扩展名由格式决定，例如 JPEG 保存为 name.jpg
     *
     * @return 保存的文件，失败时返回null
     */
    public static File saveBitmap(Bitmap bitmap, File dir, String name, Bitmap.CompressFormat format, int quality) {
        // The directory either exists already or is created along with any missing parents; if
        // mkdirs fails, nothing is written.
        if (!(dir.exists() || dir.mkdirs())) {
            return null;
        }
        // Any format other than PNG or JPEG gets ".webp". For example, name "photo" with JPEG
        // becomes photo.jpg inside dir.
        String ext = format == Bitmap.CompressFormat.PNG ? ".png" : format == Bitmap.CompressFormat.JPEG ? ".jpg" : ".webp";
        // A file with the same name is overwritten.
        File file = new File(dir, name + ext);
        try (FileOutputStream out = new FileOutputStream(file)) {
            if (bitmap.compress(format, quality, out)) {
                return file;
            }
        } catch (IOException e) {
            e.printStackTrace();
        }
        // Reached when compress returns false or writing throws. The stream is already closed
        // here, so the partial file can be removed.
        file.delete();
        return null;
    }

    /**
     * 转换成可以上传为 GL_RGBA 纹理的 ARGB_8888 位图；已经是该格式时返回参数本身
     */
    public static Bitmap createTextureBitmap(Bitmap bitmap) {
        if (bitmap.getConfig() == Bitmap.Config.ARGB_8888) {
            return bitmap;
        }
        // The copy is a new immutable bitmap. Callers that recycle the result must first check
        // whether it is the argument itself.
        return bitmap.copy(Bitmap.Config.ARGB_8888, false);
    }
}
