/*
 * Runs one H.264 screen capture: a MediaProjection virtual display renders into the input surface
 * of an HVEncoder, whose callbacks come back here and go on to a single OnStreamListener. Callers
 * set the output size, bit rate and orientation before start. Calling landscape or portrait after
 * start tears down the encoder and display and builds them again at the swapped size. The first
 * codec config after start reports onStreamStarted and later ones onStreamConfigChanged, tracked
 * by streaming. The SPS/PPS bytes from each config are kept for getSPSPPS, and stop releases
 * everything and drops the projection and listener.
 */
package com.rentevio.media;

import android.content.Context;
import android.graphics.Point;
import android.hardware.display.DisplayManager;
import android.hardware.display.VirtualDisplay;
import android.media.MediaCodec;
import android.media.MediaFormat;
import android.media.projection.MediaProjection;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.Display;
import android.view.WindowManager;

import java.nio.ByteBuffer;
import java.util.concurrent.atomic.AtomicBoolean;

/**
 * 录屏视频编码器
 **/
final class ScreenStream implements HVEncoder.OnMediaInfoListener
{
    static final String MIME_TYPE = MediaFormat.MIMETYPE_VIDEO_AVC;

    private static final String TAG = "ScreenStream";

    private final int displayDpi;
    /**
     * Set by the first codec config after start and cleared by stop. It decides between started
     * and config-changed, and whether stop sends onStreamStoped.
     */
    private final AtomicBoolean streaming = new AtomicBoolean(false);

    private int frameRate;      // FPS 帧率
    private int bitrate;        // 码率
    private int outputWidth;    // 视频分辨率宽
    private int outputHeight;   // 视频分辨率高

    private Context context;
    private MediaProjection mediaProjection;
    private HVEncoder encoder;
    private VirtualDisplay virtualDisplay;
    private OnStreamListener listener;
    /**
     * csd-0 then csd-1 bytes of the latest output format; null before any config and after stop.
     */
    private byte[] spspps;
    /**
     * Reused for every encoded frame and only replaced when a frame is larger, so frame data
     * passed to the listener is valid only until the next frame.
     */
    private byte[] tmpBuffer;

    ScreenStream(Context context, MediaProjection mediaProjection, int frameRate, int bitRate, OnStreamListener lsn)
    {
        this.context = context;
        this.frameRate = frameRate;
        this.bitrate = bitRate;
        this.mediaProjection = mediaProjection;
        this.listener = lsn;

        // Falls back to 1 dpi when no WindowManager is available.
        int densityDpi = 1;
        WindowManager wm = (WindowManager) context.getSystemService(Context.WINDOW_SERVICE);
        if (wm != null) {
            Display display = wm.getDefaultDisplay();
            DisplayMetrics metrics = new DisplayMetrics();
            display.getMetrics(metrics);
            densityDpi = metrics.densityDpi;
        }
        displayDpi = densityDpi;
    }

    Context getContext()
    {
        return context;
    }

    /**
     * Fits the screen's real aspect ratio into the bound. It first tries the full width, capped at
     * the screen's, and derives the height; if that height is over the bound, it takes the height
     * instead and derives the width. Example: for a 1080x2340 screen and a 1920x1080 bound, w=1080
     * gives h=2340, which is too tall, so h=1080 and w=round(1080*1080/2340 -
     * 0.5)=round(497.96)=498. Subtracting 0.5 before rounding rounds the fraction down.
     */
    void setMaxSize(int maxWidth, int maxHeight)
    {
        Point rs = Utils.getDisplayRealSize(context);
        int w = Math.min(maxWidth, rs.x);
        int h = Math.round((float) w * rs.y / rs.x - 0.5f);
        if (w > maxWidth || h > maxHeight) {
            h = Math.min(maxHeight, rs.y);
            w = Math.round((float) h * rs.x / rs.y - 0.5f);
        }
        // & ~1 makes each side even: 886 and 1920 stay, giving 1920x886; an odd 887 becomes 886.
        outputWidth = w & ~1;
        outputHeight = h & ~1;
        Log.i(TAG, String.format("Video size：(%d, %d)", outputWidth, outputHeight));
    }

    /**
     * Takes the size as given, without the fitting or even rounding that setMaxSize applies.
     */
    void setSize(int outputWidth, int outputHeight)
    {
        this.outputWidth = outputWidth;
        this.outputHeight = outputHeight;
        Log.i(TAG, String.format("Video size：(%d, %d)", this.outputWidth, this.outputHeight));
    }

    /**
     * Puts the longer side in width. A restart happens only when a virtual display exists, so
     * before start this only swaps the values.
     */
    void landscape()
    {
        int a = outputWidth;
        int b = outputHeight;
        outputWidth = Math.max(a, b);
        outputHeight = Math.min(a, b);
        Log.i(TAG, "横向输出：" + outputWidth + "x" + outputHeight);
        internalRestart();
    }

    /**
     * Mirror of landscape, with the longer side as height.
     */
    void portrait()
    {
        int a = outputWidth;
        int b = outputHeight;
        outputWidth = Math.min(a, b);
        outputHeight = Math.max(a, b);
        Log.i(TAG, "纵向输出：" + outputWidth + "x" + outputHeight);
        internalRestart();
    }

    void setBitrate(int bitrate)
    {
        this.bitrate = bitrate;
        Log.i(TAG, "BitRate = " + bitrate + "kb/s");
    }

    int getBitrate()
    {
        return bitrate;
    }

    int getOutputWidth()
    {
        return outputWidth;
    }

    int getOutputHeight()
    {
        return outputHeight;
    }

    byte[] getSPSPPS()
    {
        return spspps;
    }

    /**
     * getAndSet means only the first config after start reports onStreamStarted. Configs after a
     * restart from landscape or portrait report onStreamConfigChanged. The SPS/PPS bytes are
     * refreshed in both cases.
     */
    @Override
    public void onCodecConfig(MediaFormat outputFormat)
    {
        spspps = copySPSPPS(outputFormat);
        if (streaming.getAndSet(true)) {
            if (listener != null) {
                listener.onStreamConfigChanged(outputFormat);
            }
        }
        else {
            if (listener != null) {
                listener.onStreamStarted(outputFormat);
            }
        }
    }

    @Override
    public void onOutputEncodedData(ByteBuffer encodedData, MediaCodec.BufferInfo info)
    {
        if (listener != null) {
            // Copies the buffer from position to limit, so the listener always gets the frame at
            // offset 0.
            int bufferSize = encodedData.remaining();
            if (tmpBuffer == null || tmpBuffer.length < bufferSize) {
                tmpBuffer = new byte[bufferSize];
            }
            encodedData.get(tmpBuffer, 0, encodedData.remaining());
            listener.onStreamData(tmpBuffer, 0, bufferSize, info.presentationTimeUs, info.flags);
        }
    }

    public final synchronized void start()
    {
        // With a zero or negative size, frame rate or bit rate, it only logs and returns without
        // throwing.
        if (outputWidth > 0 && outputHeight > 0 && frameRate > 0 && bitrate > 0) {
            internalStart();
            // internalStart released what it set up if it failed.
            if (encoder == null) {
                throw new IllegalStateException("screen stream failed to start");
            }
        }
        else {
            Log.e(TAG, "无效的参数！");
        }
    }

    public final synchronized void stop(boolean projection)
    {
        // The encoder and display are released first. Buffers are cleared and onStreamStoped is
        // sent only if a config had arrived.
        internalStop(projection);
        if (streaming.getAndSet(false)) {
            tmpBuffer = null;
            spspps = null;
            if (listener != null) {
                listener.onStreamStoped();
            }
        }
        mediaProjection = null;
        listener = null;
    }

    /**
     * Only a running stream is rebuilt, and the projection is kept alive across the rebuild.
     */
    private synchronized void internalRestart()
    {
        if (virtualDisplay != null) {
            internalStop(false);
            internalStart();
        }
    }

    /**
     * The encoder is configured before its input surface becomes the virtual display's target, and
     * it starts last. Any failure releases the partial setup and leaves encoder null, which start
     * checks.
     */
    private void internalStart()
    {
        try {
            encoder = new HVEncoder(MIME_TYPE, outputWidth, outputHeight, frameRate, bitrate, this);
            encoder.configure();
            virtualDisplay = mediaProjection.createVirtualDisplay(
                    "screencast-display-" + displayDpi, outputWidth, outputHeight, displayDpi,
                    DisplayManager.VIRTUAL_DISPLAY_FLAG_PUBLIC,
                    encoder.createInputSurface(), null, null);
            encoder.start();
        }
        catch (Exception ex) {
            ex.printStackTrace();
            internalStop(false);
        }
    }

    /**
     * Each resource is checked for null, so this also undoes a half-finished internalStart. The
     * projection stops only when asked.
     */
    private void internalStop(boolean projection)
    {
        if (encoder != null) {
            encoder.stop();
            encoder = null;
        }
        if (virtualDisplay != null) {
            virtualDisplay.release();
            virtualDisplay = null;
        }
        if (mediaProjection != null && projection) {
            mediaProjection.stop();
        }
    }

    /**
     * Joins csd-0 and csd-1, in that order, into one array. It reads through the backing arrays,
     * so the buffers' positions are left unchanged. Returns null when neither key is present.
     */
    private static byte[] copySPSPPS(MediaFormat format)
    {
        ByteBuffer sps_buffer = null;
        ByteBuffer pps_buffer = null;
        int length = 0;
        if (format.containsKey("csd-0")) {
            sps_buffer = format.getByteBuffer("csd-0");
            length += sps_buffer.remaining();
        }
        if (format.containsKey("csd-1")) {
            pps_buffer = format.getByteBuffer("csd-1");
            length += pps_buffer.remaining();
        }
        if (length > 0) {
            byte[] spspps = new byte[length];
            int start = 0;
            if (sps_buffer != null) {
                int size = sps_buffer.remaining();
                System.arraycopy(sps_buffer.array(), sps_buffer.position(), spspps, start, size);
                start += size;
            }
            if (pps_buffer != null) {
                int size = pps_buffer.remaining();
                System.arraycopy(pps_buffer.array(), pps_buffer.position(), spspps, start, size);
            }
            return spspps;
        }
        return null;
    }

    /**
     * 录屏数据回调监听
     */
    interface OnStreamListener
    {
        /**
         * 通知开始录屏
         *
         * @param outputFormat 视频分辨率
         */
        void onStreamStarted(MediaFormat outputFormat);

        /**
         * 新录屏后的数据
         *
         * @param data
         * @param offset
         * @param size
         * @param timestamp
         * @param flags
         */
        void onStreamData(byte[] data, int offset, int size, long timestamp, int flags);

        /**
         * 通知结束录屏
         */
        void onStreamStoped();

        /**
         * 录屏配置发生改变
         *
         * @param outputFormat
         */
        void onStreamConfigChanged(MediaFormat outputFormat);
    }


}
