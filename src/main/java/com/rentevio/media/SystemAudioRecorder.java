/*
 * Captures the system audio mix through an AudioRecord on the REMOTE_SUBMIX source and encodes it
 * to AAC with an HAEncoder. Format, frames and the end of the stream go to a single
 * OnStreamListener. start builds the encoder and starts it before the recorder. Each PCM read is
 * copied into a pooled array and fed to the encoder, and arrays handed back through
 * onReleaseBuffer return to the pool. isOpened makes repeated start or stop calls do nothing, and
 * streaming makes stop report the end only after onStreamStarted was sent.
 */
package com.rentevio.media;

import android.annotation.TargetApi;
import android.media.MediaCodec;
import android.media.MediaFormat;
import android.os.Build;

import java.nio.ByteBuffer;
import java.util.concurrent.atomic.AtomicBoolean;

/**
 * 系统内部声音录音机
 **/
@TargetApi(Build.VERSION_CODES.KITKAT)
public final class SystemAudioRecorder implements AudioRecord.OnReadPcmDataListener,
        HAEncoder.OnMediaInfoListener
{
    private final AtomicBoolean streaming = new AtomicBoolean(false);

    private HAEncoder encoder;
    private AudioRecord audioRecord;

    private AtomicBoolean isOpened;
    private OnStreamListener listener;
    /**
     * newInstance returns null, so an empty pool yields null and OnReadPcmData allocates instead.
     */
    private ObjectRecycler<byte[]> cache = new ObjectRecycler<byte[]>()
    {
        @Override
        public byte[] newInstance()
        {
            return null;
        }
    };
    private byte[] tmpBuffer;


    public SystemAudioRecorder(OnStreamListener lsn)
    {
        listener = lsn;
        isOpened = new AtomicBoolean(false);
        audioRecord = new AudioRecord(android.media.MediaRecorder.AudioSource.REMOTE_SUBMIX, getSampleRate(), getChannels());
        audioRecord.setOnReadPcmDataListener(this);
    }

    public void start()
    {
        if (!isOpened.get()) {
            // Set before the encoder is built, so stop() still cleans up if construction or start
            // throws; the failure then reaches the caller.
            isOpened.set(true);
            try {
                encoder = new HAEncoder(MediaFormat.MIMETYPE_AUDIO_AAC, audioRecord.getSampleRate(),
                        audioRecord.getChannels(), getBitrate(), this);
                encoder.start();
                audioRecord.start();
            }
            catch (Exception e) {
                e.printStackTrace();
                stop();
                throw new IllegalStateException("system audio failed to start", e);
            }
        }
    }

    public void stop()
    {
        if (isOpened.get()) {
            isOpened.set(false);
            audioRecord.stop();
            if (encoder != null) {
                encoder.stop();
                encoder = null;
            }
            cache.clear();
            if (streaming.get()) {
                streaming.set(false);
                if (listener != null) {
                    listener.onStreamStoped(this);
                }
            }
        }
    }

    @Override
    public void OnReadPcmData(byte[] pcmData)
    {
        byte[] buffer = cache.obtainBuffer();
        // A new array is made when the pool is empty or the pooled array is shorter than this
        // read.
        if (buffer == null || buffer.length < pcmData.length) {
            buffer = new byte[pcmData.length];
        }
        System.arraycopy(pcmData, 0, buffer, 0, pcmData.length);

        encoder.feedBuffer(buffer);
    }

    @Override
    public void onReleaseBuffer(byte[] buffer)
    {
        cache.recycle(buffer);
    }

    @Override
    public void onCodecConfig(MediaFormat outputFormat)
    {
        // Marks that onStreamStarted has gone out, so stop later sends onStreamStoped.
        streaming.set(true);
        if (listener != null) {
            listener.onStreamStarted(this, outputFormat);
        }
    }

    @Override
    public void onOutputEncodedData(ByteBuffer encodedData, MediaCodec.BufferInfo info)
    {
        if (listener != null) {
            int bufferSize = encodedData.remaining();
            // The same array is reused for every frame, so data passed to the listener is valid
            // only during the callback.
            if (tmpBuffer == null || tmpBuffer.length < bufferSize) {
                tmpBuffer = new byte[bufferSize];
            }
            encodedData.get(tmpBuffer, 0, bufferSize);
            listener.onStreamData(this, tmpBuffer, 0, bufferSize, info.presentationTimeUs, info.flags);
        }
    }

    /**
     * out must hold size + 7 bytes. The length written into the header includes the header: a
     * 300-byte frame gives 307.
     */
    public int copyWithHeader(byte[] src, int offset, int size, byte[] out)
    {
        int realSize = size + 7;
        addADTSHeader(out, realSize);
        System.arraycopy(src, offset, out, 7, size);
        return realSize;
    }

    /**
     * The frame length is split across bytes 3 to 5: length >> 11 in byte 3, bits 10 to 3 in byte
     * 4, and the low three bits at the top of byte 5. The profile, frequency and channel fields
     * are fixed and don't read getSampleRate or getChannels.
     */
    private void addADTSHeader(byte[] packet, int length)
    {
        int profile = 2; // AAC LC
        int freqIdx = 3; // 48KHz
        int chanCfg = 2; // CPE

        packet[0] = (byte) 0xFF;
        packet[1] = (byte) 0xF9;
        packet[2] = (byte) (((profile - 1) << 6) + (freqIdx << 2) + (chanCfg >> 2));
        packet[3] = (byte) (((chanCfg & 3) << 6) + (length >> 11));
        packet[4] = (byte) ((length & 0x7FF) >> 3);
        packet[5] = (byte) (((length & 7) << 5) + 0x1F);
        packet[6] = (byte) 0xFC;
    }

    public int getBitrate()
    {
        // Fixed at 128000, passed to the encoder by start. The sample rate and channel getters
        // below are also fixed and are given to AudioRecord in the constructor.
        return 128000;
    }

    public int getChannels()
    {
        return 2;
    }

    public int getSampleRate()
    {
        return 48000;
    }

    /**
     * 内置声音流数据监听器
     */
    public interface OnStreamListener
    {
        /**
         * 开始
         *
         * @param recorder     声音录制器
         * @param outputFormat 输出参数
         */
        void onStreamStarted(SystemAudioRecorder recorder, MediaFormat outputFormat);

        /**
         * 音频数据回调
         *
         * @param recorder  声音录制器
         */
        void onStreamData(SystemAudioRecorder recorder, byte[] data, int offset, int size, long timestamp, int flags);

        /**
         * 结束
         *
         * @param recorder 声音录制器
         */
        void onStreamStoped(SystemAudioRecorder recorder);
    }

}
