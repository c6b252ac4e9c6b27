/*
 * Encodes raw PCM byte arrays with an Android MediaCodec audio encoder on a dedicated thread. The
 * constructor picks and configures the codec; start() starts it and launches run(), waiting until
 * that thread is live. feedBuffer() queues arrays in a synchronized list. Each pass of run()
 * copies the oldest array into a codec input buffer, returns it through onReleaseBuffer, then
 * drains every ready output buffer, reporting the format through onCodecConfig and frames through
 * onOutputEncodedData. stop() sets the shared volatile flag, joins the thread, then stops and
 * releases the codec.
 */
package com.rentevio.media;

import android.media.MediaCodec;
import android.media.MediaCodecInfo;
import android.media.MediaFormat;
import android.os.Build;
import android.util.Log;

import java.nio.ByteBuffer;
import java.util.Collections;
import java.util.LinkedList;
import java.util.List;

public class HAEncoder implements Runnable {
    public interface OnMediaInfoListener {
        void onCodecConfig(MediaFormat format);

        /**
         * Called on the encoder thread once the array's bytes have been copied into a codec input
         * buffer; the caller may reuse the array from then on.
         */
        void onReleaseBuffer(byte[] buffer);

        /**
         * Called on the encoder thread; position and limit span exactly the encoded bytes, and the
         * buffer goes back to the codec as soon as this returns, so copy whatever must be kept.
         */
        void onOutputEncodedData(ByteBuffer buffer, MediaCodec.BufferInfo info);
    }

    private Thread thread;
    private MediaCodec encoder;
    private MediaFormat outputFormat;
    /**
     * Starts true so start() can wait for run() to clear it; stop() sets it again, making run()
     * finish its current pass and return. Volatile because different threads write and read it.
     */
    private volatile boolean forceInputEOS = true;
    /**
     * Fetched in start() and read only below API 21, where codec buffers are reached by index into
     * these arrays.
     */
    private ByteBuffer[] inputBuffers;
    private ByteBuffer[] outputBuffers;
    /**
     * FIFO without a size limit: feedBuffer() appends from any thread and run() takes one array
     * from the head per pass.
     */
    private List<byte[]> dataList = Collections.synchronizedList(new LinkedList<byte[]>());
    private OnMediaInfoListener onMediaInfoListener;

    public HAEncoder(String mime, int sample_rate, int channels, int bitrate, OnMediaInfoListener listener) throws Exception {
        this.onMediaInfoListener = listener;

        MediaCodecInfo codecInfo = CodecUtil.findEncoder(mime);
        if (codecInfo == null) {
            return;
        }
        Log.i(getClass().getSimpleName(), "Using codec : " + codecInfo.getName() + " supporting " + mime);
        CodecUtil.listSupportedProfileLevels(codecInfo, mime);

        outputFormat = MediaFormat.createAudioFormat(mime, sample_rate, channels);
        outputFormat.setInteger(MediaFormat.KEY_BIT_RATE, bitrate);
        // KEY_AAC_PROFILE: Set the AAC profile to use, which corresponds
        // to types defined in MediaCodecInfo.CodecProfileLevel such as AACObjectMain.
        outputFormat.setInteger(MediaFormat.KEY_AAC_PROFILE, MediaCodecInfo.CodecProfileLevel.AACObjectLC);
        // KEY_MAX_INPUT_SIZE asks for input buffers of 1024 * 16 = 16384 bytes; a fed array larger
        // than the buffer actually handed out makes put() throw, which ends the run loop.
        outputFormat.setInteger(MediaFormat.KEY_MAX_INPUT_SIZE, getFrameSize() * 16);

        Log.i(getClass().getSimpleName(), "frame size = " + getFrameSize());

        encoder = MediaCodec.createByCodecName(codecInfo.getName());
        if (encoder == null) {
            throw new RuntimeException("init encoder error!");
        }
        Log.d(getClass().getSimpleName(), "Configuring encoder with output format : " + outputFormat);
        encoder.configure(outputFormat, null, null, MediaCodec.CONFIGURE_FLAG_ENCODE);
    }

    /**
     * Does nothing while a thread exists. Arrays left over from an earlier run are dropped, and
     * the buffer arrays are fetched before the thread starts because run() may index them at once.
     */
    public void start() {
        if (null == thread) {
            dataList.clear();
            encoder.start();
            inputBuffers = encoder.getInputBuffers();
            outputBuffers = encoder.getOutputBuffers();

            thread = new Thread(this);
            thread.start();

            // Polls every 2 ms until run() clears forceInputEOS, so the encoder thread has begun
            // its loop when start() returns.
            while (forceInputEOS) {
                try {
                    Thread.sleep(2);
                } catch (Exception e) {
                }
            }
        }
    }

    public boolean isEncoding() {
        // False once the run loop has ended, also after an error in it.
        return !forceInputEOS && thread != null && thread.isAlive();
    }

    public void feedBuffer(byte[] buffer) {
        dataList.add(buffer);
    }

    /**
     * Joins before stopping and releasing the codec so run() no longer touches it; an exception
     * from encoder.stop() is printed and release() still runs. Without a thread, nothing happens.
     */
    public void stop() {
        if (thread != null) {
            forceInputEOS = true;
            try {
                thread.join();
            } catch (InterruptedException ignore) {
            }
            thread = null;
            if (encoder != null) {
                try {
                    encoder.stop();
                } catch (Exception e) {
                    e.printStackTrace();
                }
                encoder.release();
                encoder = null;
            }
        }
    }

    @Override
    public void run() {
        forceInputEOS = false;
        MediaCodec.BufferInfo info = new MediaCodec.BufferInfo();
        int rate = outputFormat.getInteger(MediaFormat.KEY_SAMPLE_RATE);
        int channelCount = outputFormat.getInteger(MediaFormat.KEY_CHANNEL_COUNT);
        boolean inputEOS = false;
        // Counts sample frames queued so far; each input's timestamp is derived from it.
        long frameIndex = 0;
        boolean configSent = false;
        MediaFormat currFmt = null;
        // Array taken from the queue but not yet copied; it carries over passes in which no input
        // buffer came free, so order is kept.
        byte[] copyBuf = null;
        // the loop ends after the pass in which the stop request is seen
        while (!inputEOS) {
            try {
                if (forceInputEOS) {
                    // inform the encoder we will not push any more input
                    Log.i(getClass().getSimpleName(), "saw input EOS.");
                    inputEOS = true;
                }
                OnMediaInfoListener listener = onMediaInfoListener;
                // --------------------------------------------------------------
                if (copyBuf == null && dataList.size() > 0) {
                    copyBuf = dataList.remove(0);
                }
                // feed encoder input by sending input buffers
                if (copyBuf != null) {
                    // fill buffer if available data before timeout
                    int inputBufIndex = encoder.dequeueInputBuffer(5000);
                    // Negative means nothing came free within the 5 ms wait; copyBuf stays set and
                    // is retried on the next pass.
                    if (inputBufIndex >= 0) {
                        ByteBuffer dstBuf;
                        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.LOLLIPOP)
                            dstBuf = inputBuffers[inputBufIndex];
                        else
                            dstBuf = encoder.getInputBuffer(inputBufIndex);
                        int length;
                        long presentationTimeUs;
                        // On the stopping pass the pending array's bytes are not copied: an empty
                        // buffer flagged end of stream is queued instead, and the array is still
                        // handed back through onReleaseBuffer.
                        if (inputEOS) {
                            dstBuf.clear();
                            length = 0;
                            presentationTimeUs = 0;
                        } else {
                            dstBuf.clear();
                            dstBuf.put(copyBuf);
                            dstBuf.flip();
                            // Example, with two bytes per sample per channel: after 4096 bytes of
                            // stereo, frameIndex is 4096 / 2 / 2 = 1024, so at 44100 Hz the next
                            // buffer is stamped 1000000 * 1024 / 44100 = 23219 us.
                            presentationTimeUs = 1000000L * frameIndex / rate;
                            length = copyBuf.length;
                            frameIndex += length / channelCount / 2;
                        }
                        // put input buffer to encoder:
                        // we just queue the buffer as is and encode directly.  We assume the input buffer is
                        // fully filled with the input data (we can assume as we don't know how to handle the partial data)
                        int flags = inputEOS ? MediaCodec.BUFFER_FLAG_END_OF_STREAM : 0; // BUFFER_FLAG_END_OF_STREAM only signaled in the last frame
                        // After flip() or clear() the position is 0, so data always starts at the
                        // front of the buffer.
                        encoder.queueInputBuffer(inputBufIndex, dstBuf.position(), length, presentationTimeUs, flags);
                        if (listener != null) {
                            listener.onReleaseBuffer(copyBuf); // 通知外部该缓冲区已被使用（释放）
                        }
                        copyBuf = null;
                    }
                }

                // dequeue encoded buffers
                while (true) {
                    // A timeout of 0 never blocks: this loop drains every output buffer already
                    // ready and leaves on INFO_TRY_AGAIN_LATER.
                    int outputBufferIndex = encoder.dequeueOutputBuffer(info, 0);
                    if (outputBufferIndex == MediaCodec.INFO_TRY_AGAIN_LATER) {
                        break;     // out of while
                    } else if (outputBufferIndex == MediaCodec.INFO_OUTPUT_BUFFERS_CHANGED) {
                        outputBuffers = encoder.getOutputBuffers();
                        Log.d(getClass().getSimpleName(), "encoder output buffers have changed.");
                    } else if (outputBufferIndex == MediaCodec.INFO_OUTPUT_FORMAT_CHANGED) {
                        currFmt = encoder.getOutputFormat();
                        Log.d(getClass().getSimpleName(), "encoder output format has changed to " + currFmt);
                    } else if (outputBufferIndex < 0) {
                        Log.w(getClass().getSimpleName(), "unexpected result from encoder.dequeueOutputBuffer: " + outputBufferIndex);
                        // let's ignore it
                    } else {
                        ByteBuffer dstBuf;
                        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.LOLLIPOP)
                            dstBuf = outputBuffers[outputBufferIndex];
                        else
                            dstBuf = encoder.getOutputBuffer(outputBufferIndex);
                        dstBuf.position(info.offset);
                        dstBuf.limit(info.offset + info.size);

                        // Config data reaches the listener only inside a format, never through
                        // onOutputEncodedData.
                        if ((info.flags & MediaCodec.BUFFER_FLAG_CODEC_CONFIG) != 0) {
                            Log.i(getClass().getSimpleName(), "BUFFER_FLAG_CODEC_CONFIG");
                            if (listener != null) {
                                // With no format reported by the codec, one is rebuilt from the
                                // configured mime, rate, channels and bit rate, with the config
                                // bytes as csd-0.
                                if (currFmt == null) {
                                    MediaFormat newFmt = MediaFormat.createAudioFormat(outputFormat.getString(MediaFormat.KEY_MIME), rate, channelCount);
                                    newFmt.setInteger(MediaFormat.KEY_BIT_RATE, outputFormat.getInteger(MediaFormat.KEY_BIT_RATE));
                                    byte[] codecData = new byte[info.size];
                                    dstBuf.get(codecData);
                                    newFmt.setByteBuffer("csd-0", ByteBuffer.wrap(codecData));
                                    listener.onCodecConfig(newFmt);
                                } else {
                                    listener.onCodecConfig(currFmt);
                                }
                            }
                            configSent = true;
                        } else {
                            // no codec config buffer came first: send the format once
                            if (!configSent) {
                                if (listener != null) {
                                    // This fallback format carries no csd-0 because no config
                                    // bytes have been seen.
                                    if (currFmt == null) {
                                        MediaFormat newFmt = MediaFormat.createAudioFormat(outputFormat.getString(MediaFormat.KEY_MIME), rate, channelCount);
                                        newFmt.setInteger(MediaFormat.KEY_BIT_RATE, outputFormat.getInteger(MediaFormat.KEY_BIT_RATE));
                                        listener.onCodecConfig(newFmt);
                                    } else {
                                        listener.onCodecConfig(currFmt);
                                    }
                                }
                                configSent = true;
                            }
                            // regular frame data:
                            if (listener != null) {
                                listener.onOutputEncodedData(dstBuf, info);
                            }
                        }
                        encoder.releaseOutputBuffer(outputBufferIndex, false);
                        if ((info.flags & MediaCodec.BUFFER_FLAG_END_OF_STREAM) != 0) {
                            Log.w(getClass().getSimpleName(), "reached end of stream unexpectedly");
                            // This leaves only the drain loop; the outer loop still runs until the
                            // stop flag has been seen.
                            break;      // out of while
                        }
                    }
                }
            } catch (Exception e) {
                // Any exception from the codec or a listener ends run(), and queued arrays are no
                // longer taken.
                e.printStackTrace();
                break;
            }
        }
    }

    public int getFrameSize() {
        return 1024;
    }
}
