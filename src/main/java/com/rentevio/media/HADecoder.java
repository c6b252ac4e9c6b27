/*
 * Decodes a compressed audio track with MediaCodec and writes the decoded PCM directly to a
 * PCMPlayer. The constructor reads the sample rate, channel count and optional duration from the
 * given MediaFormat and sets up the decoder and player. start() must run before feedBuffer or
 * decodeAndPlay, because it fetches the buffer arrays both of them index. A caller alternates
 * feedBuffer on the input side and decodeAndPlay on the output side until decodeAndPlay returns
 * DECODE_OVER, then calls stop(). currentPositionUs is guarded by this object's monitor, so it can
 * be read from one thread while another thread writes it.
 */
package com.rentevio.media;

import android.media.MediaCodec;
import android.media.MediaFormat;
import android.util.Log;

import java.nio.ByteBuffer;

/**
 * 硬件音频解码器
 */
@SuppressWarnings("deprecation")
public class HADecoder {
    /**
     * Returned by decodeAndPlay once the end-of-stream flag appears; it differs from the
     * MediaCodec INFO_ codes that the method also returns.
     */
    public static final int DECODE_OVER = -1000;
    /**
     * One BufferInfo is reused by every dequeueOutputBuffer call; its flags are read after each
     * call.
     */
    private final MediaCodec.BufferInfo info = new MediaCodec.BufferInfo();
    private MediaCodec decoder;
    private MediaFormat mediaFormat;
    private PCMPlayer pcmPlayer;
    private byte[] pcmBuffer;
    private int sampleRate = 0;
    private int channels = 0;
    /**
     * Timestamp of the most recently queued input, not of audio already heard.
     */
    private long currentPositionUs = 0L;
    private long durationUs = 0L;
    private ByteBuffer[] inputBuffers;
    private ByteBuffer[] outputBuffers;

    @SuppressWarnings("ConstantConditions")
    public HADecoder(MediaFormat mediaFormat) throws Exception {
        this.mediaFormat = mediaFormat;
        // getInteger throws when the key is absent, so a format without a sample rate or channel
        // count makes the constructor fail.
        sampleRate = mediaFormat.getInteger(MediaFormat.KEY_SAMPLE_RATE);
        channels = mediaFormat.getInteger(MediaFormat.KEY_CHANNEL_COUNT);
        try {
            // Duration is optional; if it is missing, durationUs stays 0.
            durationUs = mediaFormat.getLong(MediaFormat.KEY_DURATION);
        } catch (Exception e) {
            // do nothing
        }

        Log.i(getClass().getSimpleName(), "sampleRate:" + sampleRate + ", channels:" + channels);
        decoder = MediaCodec.createDecoderByType(this.mediaFormat.getString(MediaFormat.KEY_MIME));
        decoder.configure(this.mediaFormat, null, null, 0);

        pcmPlayer = new PCMPlayer();
        pcmPlayer
                .configParams(sampleRate, channels, 16)
                .init();

        // PCM copies from output buffers go through this array, sized by getMaxInputSize and grown
        // for a larger decoded frame.
        pcmBuffer = new byte[getMaxInputSize()];
    }

    public PCMPlayer getAudioPlayer() {
        return pcmPlayer;
    }

    public MediaFormat getMediaFormat() {
        return mediaFormat;
    }

    public int getMaxInputSize() {
        // Falls back to 64 * 1024 = 65536 bytes when the format gives no maximum input size.
        return mediaFormat.containsKey(MediaFormat.KEY_MAX_INPUT_SIZE) ? mediaFormat.getInteger(MediaFormat.KEY_MAX_INPUT_SIZE) : 64 * 1024;
    }

    /**
     * 获取解码流的时长
     */
    public long getDurationUs() {
        return durationUs;
    }

    public int getChannels() {
        return channels;
    }

    public int getSampleRate() {
        return sampleRate;
    }

    /**
     * 获取当前播放的位置
     *
     * @return 当前播放的位置，单位（微秒）
     */
    public long getCurrentPositionUs() {
        // The last queued timestamp minus what the player reports as buffered. For example,
        // 2,000,000 minus 300,000 gives 1,700,000 us. It shares the monitor with feedBuffer's
        // update.
        synchronized (this) {
            return currentPositionUs - pcmPlayer.getBufferdSamplesInUs();
        }
    }

    /**
     * 启动解码器
     */
    public void start() {
        decoder.start();
        // These arrays exist only after start; feedBuffer and decodeAndPlay index them, so calling
        // either one earlier fails.
        inputBuffers = decoder.getInputBuffers();
        outputBuffers = decoder.getOutputBuffers();
        if (pcmPlayer != null) {
            pcmPlayer.start();
        }
    }

    /**
     * 填充编码数据到解码器
     *
     * @param inbuf       编码数据缓存
     * @param inputOffset 编码数据偏移
     * @param inputLength 编码数据长度，小于0表示输入结束
     * @param timestamp   时间戳
     * @return 编码数据长度，输入结束返回-1，没有可用的输入缓存返回0
     */
    public int feedBuffer(byte[] inbuf, int inputOffset, int inputLength, long timestamp) {
        // Waits up to 5000 us for a free input buffer; a return of 0 means the caller must retry
        // with the same data.
        int inIndex = decoder.dequeueInputBuffer(5000);
        if (inIndex >= 0) {
            // A negative length queues an empty buffer flagged end-of-stream; the end then shows
            // up as DECODE_OVER from decodeAndPlay.
            if (inputLength < 0) {
                decoder.queueInputBuffer(inIndex, 0, 0, 0, MediaCodec.BUFFER_FLAG_END_OF_STREAM);
                return -1;
            }
            // fill inputBuffers[inputBufferIndex] with valid data
            ByteBuffer byteBuffer = inputBuffers[inIndex];
            // Clear, put, then flip so the buffer holds exactly inputLength bytes from position 0;
            // put throws when inputLength exceeds the buffer's capacity.
            byteBuffer.clear();
            byteBuffer.put(inbuf, inputOffset, inputLength);
            byteBuffer.flip();
            decoder.queueInputBuffer(inIndex, 0, inputLength, timestamp, 0);
            synchronized (this) {
                currentPositionUs = timestamp;
            }
            return inputLength;
        }
        return 0;
    }

    /**
     * 解码编码数据
     *
     * @return >=0 成功输出了数据，返回OutputBuffer的索引，DECODE_OVER 解码完毕，其它负数 MediaCodec 的 INFO 状态
     */
    public int decodeAndPlay() {
        int outIndex = decoder.dequeueOutputBuffer(info, 10000);
        switch (outIndex) {
            case MediaCodec.INFO_OUTPUT_BUFFERS_CHANGED:
                Log.i(getClass().getSimpleName(), "INFO_OUTPUT_BUFFERS_CHANGED");
                // Replaces the cached array so later output indices refer to the codec's new
                // buffers.
                outputBuffers = decoder.getOutputBuffers();
                break;
            case MediaCodec.INFO_OUTPUT_FORMAT_CHANGED:
                // Subsequent data will conform to new format.
                Log.i(getClass().getSimpleName(), "Format changed, new format " + decoder.getOutputFormat());
                break;
            case MediaCodec.INFO_TRY_AGAIN_LATER:
                break;
            default:
                // 将解码后的 PCM 数据写入播放器
                ByteBuffer outbuf = outputBuffers[outIndex];
                if (pcmPlayer != null) {
                    // Grows the copy array when a decoded frame is larger than getMaxInputSize.
                    if (pcmBuffer.length < info.size) pcmBuffer = new byte[info.size];
                    outbuf.get(pcmBuffer, 0, info.size);
                    pcmPlayer.write(pcmBuffer, 0, info.size);
                    outbuf.clear();
                }
                // Every dequeued output buffer is handed back to the codec, even without a player;
                // otherwise the codec would run out of output buffers.
                decoder.releaseOutputBuffer(outIndex, true);
                break;
        }

        // All decoded frames have been rendered, we can stop playing now
        if ((info.flags & MediaCodec.BUFFER_FLAG_END_OF_STREAM) != 0) {
            Log.d(getClass().getSimpleName(), "OutputBuffer BUFFER_FLAG_END_OF_STREAM");
            return DECODE_OVER;
        }
        return outIndex;
    }

    /**
     * 停止解码器
     */
    public void stop() {
        if (pcmPlayer != null) {
            pcmPlayer.release();
        }
        // After release the codec cannot be restarted; playing again needs a new HADecoder.
        decoder.release();
        currentPositionUs = 0L;
        durationUs = 0L;
    }
}
