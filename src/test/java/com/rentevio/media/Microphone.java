package com.rentevio.media;

import android.media.AudioFormat;
import android.media.AudioRecord;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

/**
 * The device's microphone for the tests. Robolectric's own AudioRecord shadow answers a minimum
 * buffer of 2 x rate/4 bytes whatever the channel count, which a stereo 44.1 kHz recorder can't
 * take (22050 is not a whole number of 4-byte frames); this one answers 100 ms of whole frames, as
 * a device does, and records the PCM that the test plays, 2 ms a read.
 */
@Implements(AudioRecord.class)
public class Microphone {
    private static volatile short[] signal = {0};
    private static int position;

    /**
     * What the microphone hears from now on, repeated.
     */
    public static void play(short... samples) {
        signal = samples;
    }

    @Implementation
    protected static int native_get_min_buff_size(int sampleRateInHz, int channelCount, int audioFormat) {
        int bytes = audioFormat == AudioFormat.ENCODING_PCM_8BIT ? 1 : 2;
        return sampleRateInHz / 10 * channelCount * bytes;
    }

    @Implementation
    protected int native_start(int syncEvent, int sessionId) {
        return AudioRecord.SUCCESS;
    }

    @Implementation
    protected int native_read_in_byte_array(byte[] audioData, int offsetInBytes, int sizeInBytes, boolean isBlocking) {
        if (sizeInBytes == 0) return 0;
        short[] samples = signal;
        for (int i = 0; i + 1 < sizeInBytes; i += 2) {
            short value = samples[position++ % samples.length];
            audioData[offsetInBytes + i] = (byte) value;
            audioData[offsetInBytes + i + 1] = (byte) (value >> 8);
        }
        try {
            Thread.sleep(2);
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
        }
        return sizeInBytes;
    }
}
