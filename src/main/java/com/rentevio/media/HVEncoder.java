/*
 * Encodes frames drawn onto an input Surface into a compressed video stream with an Android
 * MediaCodec encoder, draining output on a dedicated thread. Calls must go: constructor,
 * configure(), createInputSurface(), start(), and later stop(). run() pulls output buffers,
 * reports the stream format through onCodecConfig, splitting a config buffer into csd-0 and csd-1
 * when the codec has not reported its own format, and forwards frames through onOutputEncodedData.
 * It also sleeps so output stays at or below MaxFrameRate. The volatile forceInputEOS flag is
 * shared between start(), stop() and run().
 */
package com.rentevio.media;

import android.media.MediaCodec;
import android.media.MediaCodecInfo;
import android.media.MediaFormat;
import android.os.Build;
import android.util.Log;
import android.view.Surface;

import java.nio.ByteBuffer;

public class HVEncoder implements Runnable {
    private static final String TAG = "视频编码器";
    private static int[] SIZE_4K = {3840, 2160};
    private static int[] SIZE_1080P = {1920, 1080};
    private static int[] SIZE_720P = {1280, 720};
    private static int[] SIZE_480P = {854, 480};
    /**
     * Sizes in this table, in either orientation, skip the rounding to multiples of 16 in the
     * constructor.
     */
    private static int[][] STANDARD_SIZE = {SIZE_4K, SIZE_1080P, SIZE_720P, SIZE_480P};

    public interface OnMediaInfoListener {
        void onCodecConfig(MediaFormat format);

        void onOutputEncodedData(ByteBuffer buffer, MediaCodec.BufferInfo info);
    }

    /**
     * Starts true; run() clears it to release the wait in start(), and stop() sets it to make
     * run() return after its current pass.
     */
    private volatile boolean forceInputEOS = true;
    private Thread thread;
    private MediaCodec encoder;
    private MediaFormat outputFormat;
    /**
     * fps capped at 30, e.g. 60 gives 30 and 24 stays 24; used only to throttle output, while
     * KEY_FRAME_RATE keeps the requested fps.
     */
    private final int MaxFrameRate;
    private OnMediaInfoListener onMediaInfoListener;

    public HVEncoder(String mime, int width, int height, int fps, int bit_rate, OnMediaInfoListener listener) throws Exception {
        this.onMediaInfoListener = listener;
        this.MaxFrameRate = fps <= 30 ? fps : 30;

        MediaCodecInfo codecInfo = CodecUtil.findEncoder(mime);
        if (codecInfo == null) {
            throw new Exception("no encoder for " + mime);
        }

        // 非标准大小的视频尺寸才设置成16的倍数
        if (!isStandardVideoSize(width, height)) {
            // Clearing the low four bits rounds down to a multiple of 16, e.g. 1000 becomes 992.
            width &= ~0xf;
            height &= ~0xf;
        }
        Log.i(TAG, "编码视频大小(" + width + "x" + height + ")");

        outputFormat = MediaFormat.createVideoFormat(mime, width, height);
        outputFormat.setInteger(MediaFormat.KEY_BIT_RATE, bit_rate);
        outputFormat.setInteger(MediaFormat.KEY_FRAME_RATE, fps);
        // 每5秒一个关键帧
        outputFormat.setInteger(MediaFormat.KEY_I_FRAME_INTERVAL, 5);
        // Surface color format means input arrives through createInputSurface(), not through
        // queued buffers.
        outputFormat.setInteger(MediaFormat.KEY_COLOR_FORMAT, MediaCodecInfo.CodecCapabilities.COLOR_FormatSurface);
        // Below API 23 the same keys are set by their literal names.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            outputFormat.setInteger(MediaFormat.KEY_STRIDE, width);
            outputFormat.setInteger(MediaFormat.KEY_SLICE_HEIGHT, height);
        } else {
            outputFormat.setInteger("stride", width);
            outputFormat.setInteger("slice-height", height);
        }
        // The codec is created but not configured; configure() must run before
        // createInputSurface() and start().
        encoder = MediaCodec.createByCodecName(codecInfo.getName());
    }

    /**
     * Example: 1080x1920 matches the 1080p entry swapped and returns true; 1000x500 matches
     * nothing.
     */
    private static boolean isStandardVideoSize(int width, int height) {
        for (int[] size : STANDARD_SIZE) {
            if (size[0] == width && size[1] == height) {
                return true;
            } else if (size[0] == height && size[1] == width) {
                return true;
            }
        }
        return false;
    }

    public void configure() {
        Log.d(TAG, "Configuring encoder with output format : " + outputFormat);
        encoder.configure(outputFormat, null, null, MediaCodec.CONFIGURE_FLAG_ENCODE);
    }

    /**
     * MediaCodec allows this only after configure() and before start().
     */
    public Surface createInputSurface() {
        return encoder.createInputSurface();
    }

    /**
     * Starts the configured codec and its drain thread once, then polls every 5 ms until run()
     * clears forceInputEOS.
     */
    public void start() {
        if (null == thread) {
            encoder.start();

            thread = new Thread(this);
            thread.start();

            while (forceInputEOS) {
                try {
                    Thread.sleep(5);
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        }
    }

    public boolean isEncoding() {
        // False once the run loop has ended, also after an error in it.
        return !forceInputEOS && thread != null && thread.isAlive();
    }

    /**
     * Joins first so run() no longer uses the codec, then releases it; the release happens even if
     * start() was never called.
     */
    public void stop() {
        if (thread != null) {
            forceInputEOS = true;
            try {
                thread.join();
            } catch (InterruptedException e) {
                e.printStackTrace();
            }
            thread = null;
        }
        if (encoder != null) {
            encoder.release();
            encoder = null;
        }
    }

    /**
     * Finds the first two 00 00 00 01 start codes; the first array runs from the first code up to
     * the second, the second from there to the end, start codes included. Example: 00 00 00 01 AA
     * BB 00 00 00 01 CC gives a 6-byte and a 5-byte array.
     */
    private static byte[][] splitSPSPPS(byte[] sps_pps) {
        int fisrt = -1;
        int seconed = -1;
        for (int i = 0; i < sps_pps.length; i++) {
            if (sps_pps[i] == 0x00) {
                if (((i + 3) < sps_pps.length) && sps_pps[i + 1] == 0x00 && sps_pps[i + 2] == 0x00 && 0x01 == sps_pps[i + 3]) {
                    if (-1 == fisrt) {
                        fisrt = i;
                    } else if (-1 == seconed) {
                        seconed = i;
                    }
                }
            }
        }
        // Fewer than two four-byte start codes throws; inside run() that ends the loop.
        if (-1 == fisrt || -1 == seconed) {
            throw new RuntimeException("没有sps pps信息");
        } else {
            byte[] spssByte = new byte[seconed - fisrt];
            System.arraycopy(sps_pps, fisrt, spssByte, 0, spssByte.length);
            byte[] ppsByte = new byte[sps_pps.length - seconed];
            System.arraycopy(sps_pps, seconed, ppsByte, 0, ppsByte.length);
            return new byte[][]{spssByte, ppsByte};
        }
    }

    /**
     * Derived from nanoTime(), so it is monotonic and only meaningful as a difference, as used
     * below.
     */
    private long currentTimeMillis() {
        return System.nanoTime() / 1000000L;
    }

    @Override
    public void run() {
        forceInputEOS = false;
        MediaCodec.BufferInfo info = new MediaCodec.BufferInfo();
        boolean inputEOS = false;
        boolean configSent = false;
        long numOutputFrames = 0;
        // The configured fps, used only to space the rate log.
        int frameSleep = outputFormat.getInteger(MediaFormat.KEY_FRAME_RATE);
        MediaFormat currFmt = null;
        // Baseline for both the throttle and the logged frame rate.
        long startMs = currentTimeMillis();
        // the loop ends after the pass in which the stop request is seen
        while (!inputEOS) {
            try {
                if (forceInputEOS) {
                    Log.i(TAG, "saw input EOS.");
                    inputEOS = true;
                }
                OnMediaInfoListener listener = onMediaInfoListener;

                // dequeue encoded buffers
                int outputBufferIndex = encoder.dequeueOutputBuffer(info, 10000);
                // The 10 ms wait above keeps the loop from spinning while idle and bounds how long
                // a stop request waits to be seen.
                if (outputBufferIndex == MediaCodec.INFO_OUTPUT_FORMAT_CHANGED) {
                    currFmt = encoder.getOutputFormat();
                    Log.d(TAG, "输出格式已更改为：" + currFmt);
                } else if (outputBufferIndex >= 0) {
                    ByteBuffer dstBuf = encoder.getOutputBuffer(outputBufferIndex);
                    dstBuf.position(info.offset);
                    dstBuf.limit(info.offset + info.size);

                    if ((info.flags & MediaCodec.BUFFER_FLAG_CODEC_CONFIG) != 0) {
                        Log.i(TAG, "BUFFER_FLAG_CODEC_CONFIG");
                        if (listener != null) {
                            // With no format reported by the codec, one is built from the
                            // configured mime and size, with the config bytes split into csd-0 and
                            // csd-1, and kept for later passes.
                            if (currFmt == null) {
                                MediaFormat newFmt = MediaFormat.createVideoFormat(
                                        outputFormat.getString(MediaFormat.KEY_MIME),
                                        outputFormat.getInteger(MediaFormat.KEY_WIDTH),
                                        outputFormat.getInteger(MediaFormat.KEY_HEIGHT)
                                );
                                byte[] codecData = new byte[info.size];
                                dstBuf.get(codecData);
                                byte[][] spspps = splitSPSPPS(codecData);
                                newFmt.setByteBuffer("csd-0", ByteBuffer.wrap(spspps[0]));
                                newFmt.setByteBuffer("csd-1", ByteBuffer.wrap(spspps[1]));
                                currFmt = newFmt;
                            }
                            configSent = true;
                        } else {
                            configSent = true;
                        }
                        if (listener != null) {
                            // Keys the codec's format may lack are copied from the configured
                            // format.
                            if (!currFmt.containsKey(MediaFormat.KEY_FRAME_RATE)) {
                                currFmt.setInteger(MediaFormat.KEY_FRAME_RATE, outputFormat.getInteger(MediaFormat.KEY_FRAME_RATE));
                            }
                            if (!currFmt.containsKey(MediaFormat.KEY_BIT_RATE)) {
                                currFmt.setInteger(MediaFormat.KEY_BIT_RATE, outputFormat.getInteger(MediaFormat.KEY_BIT_RATE));
                            }
                            // Runs for every config buffer while a listener is set, so the
                            // listener can see the format more than once.
                            listener.onCodecConfig(currFmt);
                        }
                    } else {
                        // no codec config buffer came first: send the format once
                        if (!configSent) {
                            if (listener != null) {
                                if (currFmt == null) {
                                    MediaFormat newFmt = MediaFormat.createVideoFormat(
                                            outputFormat.getString(MediaFormat.KEY_MIME),
                                            outputFormat.getInteger(MediaFormat.KEY_WIDTH),
                                            outputFormat.getInteger(MediaFormat.KEY_HEIGHT)
                                    );
                                    currFmt = newFmt;
                                }
                                if (!currFmt.containsKey(MediaFormat.KEY_FRAME_RATE)) {
                                    currFmt.setInteger(MediaFormat.KEY_FRAME_RATE, outputFormat.getInteger(MediaFormat.KEY_FRAME_RATE));
                                }
                                if (!currFmt.containsKey(MediaFormat.KEY_BIT_RATE)) {
                                    currFmt.setInteger(MediaFormat.KEY_BIT_RATE, outputFormat.getInteger(MediaFormat.KEY_BIT_RATE));
                                }
                                listener.onCodecConfig(currFmt);
                            }
                            configSent = true;
                        }
                        // regular frame data:
                        if (listener != null) {
                            listener.onOutputEncodedData(dstBuf, info);
                        }

                        numOutputFrames++;
                        // Logs every 3 * fps frames, e.g. every 90 frames at 30 fps.
                        if (numOutputFrames % (3 * frameSleep) == 0) {
                            Log.d(TAG, " numOutputFrames " + (numOutputFrames) +
                                    " actualFrameRate " + (numOutputFrames * 1000.0f / (currentTimeMillis() - startMs)));
                        }

                        // throttle output to at most MaxFrameRate frames per second
                        long spendTime = currentTimeMillis() - startMs;
                        // Example: at MaxFrameRate 30 the 90th frame is due 3000 ms after start;
                        // if 2500 ms have passed, the thread sleeps 500 ms.
                        long waitTime = (numOutputFrames * 1000) / MaxFrameRate;
                        if (waitTime > spendTime) {
                            try {
                                // The sleep happens before releaseOutputBuffer(), so the codec
                                // gets this buffer back only afterwards.
                                Thread.sleep(waitTime - spendTime);
                            } catch (InterruptedException e) {
                                e.printStackTrace();
                            }
                        }
                    }

                    encoder.releaseOutputBuffer(outputBufferIndex, false);

                    if ((info.flags & MediaCodec.BUFFER_FLAG_END_OF_STREAM) != 0) {
                        Log.w(TAG, "reached end of stream unexpectedly");
                        // With no inner loop here, this break ends run() entirely.
                        break;      // out of while
                    }
                } else if (outputBufferIndex != MediaCodec.INFO_TRY_AGAIN_LATER) {
                    // Other negative codes, such as INFO_OUTPUT_BUFFERS_CHANGED, are only logged.
                    Log.w(TAG, "unexpected result from encoder.dequeueOutputBuffer: " + outputBufferIndex);
                }
            } catch (Exception e) {
                // Any exception, including one from splitSPSPPS() or the listener, ends run().
                e.printStackTrace();
                break;
            }
        }
    }
}
