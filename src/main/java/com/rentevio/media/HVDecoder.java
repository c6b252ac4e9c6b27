/*
 * Wraps an Android MediaCodec video decoder that renders to a Surface and is driven by the caller,
 * with no thread of its own. After construction the caller calls start(), then alternates
 * feedBuffer() with compressed data and decodeVideo(), passes each non-negative index it returns
 * to render(), and finally calls stop() to release the codec. Duration comes from the input
 * format, and position is the timestamp of the last queued input.
 */
package com.rentevio.media;

import android.media.MediaCodec;
import android.media.MediaCodecInfo;
import android.media.MediaFormat;
import android.util.Log;
import android.view.Surface;

import java.nio.ByteBuffer;

public class HVDecoder {
    private static final String TAG = "视频解码器";
    /**
     * Kept apart from the small negative INFO_ codes that decodeVideo() also returns.
     */
    public static final int DECODE_OVER = -1000;
    private MediaCodec decoder;
    private MediaFormat mediaFormat;
    private MediaCodec.BufferInfo info;
    private long currentPositionUs, durationUs;

    public HVDecoder(MediaFormat mediaFormat, Surface surface) throws Exception {
        this.mediaFormat = mediaFormat;
        if (mediaFormat.containsKey(MediaFormat.KEY_DURATION)) {
            this.durationUs = mediaFormat.getLong(MediaFormat.KEY_DURATION);
        }
        String mime = this.mediaFormat.getString(MediaFormat.KEY_MIME);
        // The named decoder CodecUtil finds is preferred; otherwise the platform picks one by mime
        // type.
        MediaCodecInfo codecInfo = CodecUtil.findDecoder(mime);
        if (codecInfo != null) {
            decoder = MediaCodec.createByCodecName(codecInfo.getName());
            decoder.configure(this.mediaFormat, surface, null, 0);
        } else {
            decoder = MediaCodec.createDecoderByType(mime);
            decoder.configure(this.mediaFormat, surface, null, 0);
        }
    }

    public MediaFormat getMediaFormat() {
        return mediaFormat;
    }

    /**
     * Reads mediaFormat, which decodeVideo() replaces with the codec's output format on a format
     * change, so the size may differ once decoding starts.
     */
    public int getVideoWidth() {
        return mediaFormat.getInteger(MediaFormat.KEY_WIDTH);
    }

    public int getVideoHeight() {
        return mediaFormat.getInteger(MediaFormat.KEY_HEIGHT);
    }

    public float getFrameRate() {
        if (mediaFormat.containsKey(MediaFormat.KEY_FRAME_RATE)) {
            // getFloat() throws a ClassCastException when the rate was stored as an integer, so
            // the integer read is the fallback; 0 means no rate is known.
            try {
                return mediaFormat.getFloat(MediaFormat.KEY_FRAME_RATE);
            } catch (Exception e) {
                return mediaFormat.getInteger(MediaFormat.KEY_FRAME_RATE);
            }
        }
        return 0;
    }

    /**
     * 以微秒为单位的视频长度
     */
    public long getDurationUs() {
        return durationUs;
    }

    /**
     * 以微秒为单位的当前播放位置
     */
    public long getCurrentPositionUs() {
        return currentPositionUs;
    }

    public void start() {
        this.decoder.start();
    }

    /**
     * @param presentationTimeUs 微秒
     * @return -1 表示已解码完毕
     */
    public int feedBuffer(byte[] buf, int offset, int length, long presentationTimeUs) {
        // Never blocks: 0 is returned when no input buffer is free, and the caller should retry
        // the same data. A negative length queues an empty end-of-stream buffer.
        int inputIndex = decoder.dequeueInputBuffer(0);
        if (inputIndex >= 0) {
            if (length < 0) {
                decoder.queueInputBuffer(inputIndex, 0, 0, 0, MediaCodec.BUFFER_FLAG_END_OF_STREAM);
                return -1;
            } else {
                ByteBuffer byteBuffer = decoder.getInputBuffer(inputIndex);
                byteBuffer.clear();
                byteBuffer.put(buf, offset, length);
                byteBuffer.flip();
                decoder.queueInputBuffer(inputIndex, 0, length, presentationTimeUs, 0);
                currentPositionUs = presentationTimeUs;
                return length;
            }
        }
        return 0;
    }

    /**
     * @return DECODE_OVER 表示已经完成
     */
    public int decodeVideo() {
        //获取视频数据的信息
        if (info == null) {
            info = new MediaCodec.BufferInfo();
        }
        //预设一个生成的视频帧队列，解码后会放到该队列中，调用releaseOutputBuffer(outIndex,
        //render)方法则会去掉该队列中已显示的帧
        //调用该方法生成视频帧队列，会根据实际情况（解码速度）生成0~n个不同的队列，而不是固定一个
        int outputIndex = decoder.dequeueOutputBuffer(info, 10000);
        // The dequeue above waits up to 10 ms; a non-negative result is an output buffer index for
        // render(), a negative one an INFO_ code.
        switch (outputIndex) {
            case MediaCodec.INFO_OUTPUT_FORMAT_CHANGED:
                mediaFormat = decoder.getOutputFormat();
                Log.d(TAG, "输出格式已更改为：" + mediaFormat);
                break;
            default:
                break;
        }
        if ((info.flags & MediaCodec.BUFFER_FLAG_END_OF_STREAM) != 0) {
            Log.d(TAG, "OutputBuffer BUFFER_FLAG_END_OF_STREAM");
            return DECODE_OVER;
        }
        return outputIndex;
    }

    /**
     * outputBufferIndex must be a non-negative index from decodeVideo() that has not been rendered
     * yet.
     */
    public void render(int outputBufferIndex) {
        //调用该方法会传递队列中的数据给surface，并移除队列中的队列
        decoder.releaseOutputBuffer(outputBufferIndex, true);
    }

    public void stop() {
        // After release() the codec cannot be restarted; a new HVDecoder is needed.
        decoder.release();
        this.currentPositionUs = this.durationUs = 0;
    }
}
