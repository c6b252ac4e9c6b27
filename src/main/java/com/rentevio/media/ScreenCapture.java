/*
 * Captures the screen to an image file by one of two routes and returns that file, or null on
 * failure. The fluent setters store the save format, target file, crop rectangle and maximum
 * width, and both routes apply them in the same order: crop, scale, pick a location, then save at
 * quality 70 through Utils.saveBitmap. One route mirrors the display into an ImageReader through a
 * MediaProjection virtual display and polls for a frame. The other calls SurfaceControl.screenshot
 * by reflection, caching the looked-up Method in a static field shared by all instances. Each
 * intermediate bitmap is recycled once it is replaced or saved.
 */
package com.rentevio.media;

import android.annotation.TargetApi;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.PixelFormat;
import android.graphics.Point;
import android.graphics.Rect;
import android.hardware.display.DisplayManager;
import android.hardware.display.VirtualDisplay;
import android.media.Image;
import android.media.ImageReader;
import android.media.projection.MediaProjection;
import android.os.Build;
import android.util.DisplayMetrics;
import android.view.WindowManager;

import java.io.File;
import java.lang.reflect.Method;
import java.nio.ByteBuffer;

public final class ScreenCapture {
    /**
     * Looked up on the first sysCapture call; if the lookup fails it stays null, the later invoke
     * throws and is caught, and the lookup is tried again on the next call.
     */
    private static Method screenshot;

    private File saveFile;
    /**
     * Applied only when it lies wholly inside the display's real size; otherwise it is ignored.
     */
    private Rect cropRect;
    /**
     * Zero or less means no scaling; otherwise the image is scaled to this width with its height
     * kept in proportion.
     */
    private int maxWidth;
    /**
     * Passed to Utils.saveBitmap; a saveFile ending in .jpg or .png has that suffix stripped
     * whatever this format is.
     */
    private Bitmap.CompressFormat format = Bitmap.CompressFormat.JPEG;

    public ScreenCapture() {}

    public ScreenCapture setSaveFormat(Bitmap.CompressFormat format) {
        this.format = format;
        return this;
    }

    public ScreenCapture setSaveFile(File saveFile) {
        this.saveFile = saveFile;
        return this;
    }

    public ScreenCapture setCropRect(Rect cropRect) {
        this.cropRect = cropRect;
        return this;
    }

    public ScreenCapture setMaxWidth(int maxWidth) {
        this.maxWidth = maxWidth;
        return this;
    }

    public File capture(Context ctx, MediaProjection projection) {
        // Stops the projection afterwards, so it cannot serve another capture.
        return capture(ctx, projection, true);
    }

    @TargetApi(value = Build.VERSION_CODES.LOLLIPOP)
    public File capture(Context ctx, MediaProjection projection, boolean release) {
        Point displaySize = Utils.getDisplayRealSize(ctx);
        int displayW = displaySize.x;
        int displayH = displaySize.y;
        // RGBA_8888 matches the ARGB_8888 bitmap the pixels are copied into below, and at most two
        // images can be held at once.
        ImageReader imageReader = ImageReader.newInstance(displayW, displayH, PixelFormat.RGBA_8888, 2);
        DisplayMetrics metrics = new DisplayMetrics();
        WindowManager wm = (WindowManager) ctx.getSystemService(Context.WINDOW_SERVICE);
        // Without a window manager the metrics keep their defaults and that density goes to the
        // virtual display.
        if (wm != null) {
            wm.getDefaultDisplay().getMetrics(metrics);
        }

        VirtualDisplay dispaly = null;
        Image image = null;
        Bitmap captureBmp = null;
        File result = null;

        try {
            // Frames drawn on the virtual display land on the reader's surface; any exception here
            // leaves image null, so nothing is saved but cleanup still runs.
            dispaly =
                    projection.createVirtualDisplay(
                            "screen-capture-display",
                            displayW,
                            displayH,
                            metrics.densityDpi,
                            DisplayManager.VIRTUAL_DISPLAY_FLAG_PUBLIC,
                            imageReader.getSurface(),
                            null,
                            null);
            int numberCount = 10;
            while (numberCount-- > 0) {
                // 最多等待 10 次，每次 100ms，直到取得图像
                try {
                    Thread.sleep(100);
                } catch (InterruptedException e) {
                    e.printStackTrace();
                    // Cancelled: the flag stays set and no frame is taken.
                    Thread.currentThread().interrupt();
                    break;
                }
                // Returns null until a first frame arrives, and hands back only the newest when
                // several are queued.
                image = imageReader.acquireLatestImage();
                if (image != null) {
                    break;
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        if (image != null) {
            Image.Plane[] planes = image.getPlanes();
            ByteBuffer buffer = planes[0].getBuffer();
            // 每个像素的间距
            int pixelStride = planes[0].getPixelStride();
            // 每行的字节数
            int rowStride = planes[0].getRowStride();
            // Rows can be wider than the image; e.g. width 1080, pixelStride 4 and rowStride 4352
            // give 32 padding bytes, a 1088-pixel-wide bitmap for the copy, then a crop back to
            // 1080.
            int rowPadding = rowStride - pixelStride * displayW;
            // 创建位图
            Bitmap bmp = Bitmap.createBitmap(rowPadding / pixelStride + displayW, displayH, Bitmap.Config.ARGB_8888);
            // The padded width makes the bitmap's rows line up with the buffer's rows byte for
            // byte.
            bmp.copyPixelsFromBuffer(buffer);
            bmp = Bitmap.createBitmap(bmp, 0, 0, displayW, displayH);
            // Closing hands the image back to the reader; its pixels already live in the bitmap.
            image.close();
            captureBmp = bmp;

            if (captureBmp != null) {
                // 裁剪
                if (cropRect != null
                        && cropRect.left >= 0
                        && cropRect.top >= 0
                        && cropRect.right <= displayW
                        && cropRect.bottom <= displayH) {
                    // Makes a new bitmap of just the rectangle; the full capture is recycled only
                    // when that succeeds.
                    Bitmap cropped = Bitmap.createBitmap(
                            captureBmp, cropRect.left, cropRect.top, cropRect.width(), cropRect.height());
                    if (cropped != null) {
                        captureBmp.recycle();
                        captureBmp = cropped;
                    }
                }

                int width = maxWidth;
                // Keeps the aspect ratio, e.g. maxWidth 540 on a 1080×2340 image gives 540 × 2340
                // / 1080 = 1170.
                int height = maxWidth * captureBmp.getHeight() / captureBmp.getWidth();
                if (width > 0 && height > 0) {
                    Bitmap zoomed = Utils.zoomBitmap(captureBmp, width, height);
                    if (zoomed != null) {
                        captureBmp.recycle();
                        captureBmp = zoomed;
                    }
                }

                // Default location is a Screenshots folder in the app cache, named by nanoTime so
                // successive captures get distinct names.
                File saveDir = new File(ctx.getCacheDir(), "Screenshots");
                String fileNameNoExt = "screenshot_" + System.nanoTime();
                if (saveFile != null) {
                    // An existing target is deleted first; its parent folder and base name then go
                    // to saveBitmap.
                    if (saveFile.exists()) {
                        saveFile.delete();
                    }
                    saveDir = saveFile.getParentFile();
                    fileNameNoExt = saveFile.getName();
                    // Case-insensitive, e.g. shot.PNG becomes shot, while shot.jpeg keeps its full
                    // name.
                    if (fileNameNoExt.toLowerCase().endsWith(".jpg")
                            || fileNameNoExt.toLowerCase().endsWith(".png")) {
                        fileNameNoExt = fileNameNoExt.substring(0, fileNameNoExt.length() - 4);
                    }
                } else {
                    // Once the cache folder holds more than 20 files, all of them are deleted
                    // before this one is saved; a missing folder lists as null and skips this.
                    File[] files = saveDir.listFiles();
                    int maxCount = 20;
                    if (files != null) {
                        if (files.length > maxCount) {
                            for (File file : files) {
                                file.delete();
                            }
                        }
                    }
                }

                // The file saveBitmap returns becomes the result, and the bitmap is recycled after
                // the save.
                result = Utils.saveBitmap(captureBmp, saveDir, fileNameNoExt, format, 70);
                captureBmp.recycle();
            }
        }

        // Reached after both a finished and a failed capture, so the virtual display and reader
        // are released either way.
        if (dispaly != null) {
            dispaly.release();
        }
        // When false, the projection stays running for further captures by the caller.
        if (release) {
            projection.stop();
        }
        imageReader.close();

        return result;
    }

    /**
     * 通过系统截屏接口截屏，返回保存的文件。
     */
    public File capture(Context ctx) {
        // Same crop, scale and save steps as the projection route, applied to the reflected
        // screenshot.
        Bitmap captureBmp = sysCapture(ctx);
        File result = null;
        if (captureBmp != null) {
            // Crop bounds are checked against the display's real size, not the bitmap's.
            Point displaySize = Utils.getDisplayRealSize(ctx);
            int displayW = displaySize.x;
            int displayH = displaySize.y;

            // 裁剪
            if (cropRect != null
                    && cropRect.left >= 0
                    && cropRect.top >= 0
                    && cropRect.right <= displayW
                    && cropRect.bottom <= displayH) {
                Bitmap cropped = Bitmap.createBitmap(
                        captureBmp, cropRect.left, cropRect.top, cropRect.width(), cropRect.height());
                if (cropped != null) {
                    captureBmp.recycle();
                    captureBmp = cropped;
                }
            }

            int width = maxWidth;
            int height = maxWidth * captureBmp.getHeight() / captureBmp.getWidth();
            if (width > 0 && height > 0) {
                Bitmap zoomed = Utils.zoomBitmap(captureBmp, width, height);
                if (zoomed != null) {
                    captureBmp.recycle();
                    captureBmp = zoomed;
                }
            }

            File saveDir = new File(ctx.getCacheDir(), "Screenshots");
            String fileNameNoExt = "screenshot_" + System.nanoTime();
            if (saveFile != null) {
                if (saveFile.exists()) {
                    saveFile.delete();
                }
                saveDir = saveFile.getParentFile();
                fileNameNoExt = saveFile.getName();
                if (fileNameNoExt.toLowerCase().endsWith(".jpg") || fileNameNoExt.toLowerCase().endsWith(".png")) {
                    fileNameNoExt = fileNameNoExt.substring(0, fileNameNoExt.length() - 4);
                }
            } else {
                // Same 20-file limit on the cache folder as the projection route.
                File[] files = saveDir.listFiles();
                int maxCount = 20;
                if (files != null) {
                    if (files.length > maxCount) {
                        for (File file : files) {
                            file.delete();
                        }
                    }
                }
            }

            result = Utils.saveBitmap(captureBmp, saveDir, fileNameNoExt, format, 70);
            // Recycled after saving whether or not a file came back.
            captureBmp.recycle();
        }
        return result;
    }

    /**
     * 用反射的方式来调用系统的截屏 API
     */
    private static Bitmap sysCapture(Context ctx) {
        if (screenshot == null) {
            try {
                Class<?> SurfaceControl = Class.forName("android.view.SurfaceControl");
                // screenshot(int, int) is static, which is why invoke below passes a null
                // receiver.
                screenshot = SurfaceControl.getMethod("screenshot", int.class, int.class);
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
        Point displaySize = Utils.getDisplayRealSize(ctx);
        int displayW = displaySize.x;
        int displayH = displaySize.y;
        Bitmap bitmap = null;
        try {
            // 反射调用 android.view.SurfaceControl.screenshot，失败时交换宽高再试一次
            bitmap = (Bitmap) screenshot.invoke(null, displayW, displayH);
            // A null or zero-sized bitmap counts as failure; an empty one is recycled before the
            // retry, and an exception from the retry is swallowed.
            if (bitmap == null || bitmap.getWidth() == 0 || bitmap.getHeight() == 0) {
                if (bitmap != null && !bitmap.isRecycled()) {
                    bitmap.recycle();
                }
                try {
                    bitmap = (Bitmap) screenshot.invoke(null, displayH, displayW);
                } catch (Exception ignored) {
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        // 横屏时竖向的图像旋转 270 度
        if (bitmap != null && bitmap.getWidth() < bitmap.getHeight() && displayW > displayH) {
            Bitmap newBmp = Utils.rotateBitmapByDegree(bitmap, 270);
            if (newBmp != bitmap) {
                if (!bitmap.isRecycled()) {
                    bitmap.recycle();
                }
                bitmap = newBmp;
            }
        }
        // Null when the lookup or both invocations failed, which makes capture(Context) return
        // null too.
        return bitmap;
    }
}
