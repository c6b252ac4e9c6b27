/*
 * Tests PCM capture with voice-activity fading, shared and single-client AAC recorders with their
 * ADTS headers, and AAC playback through AudioTrack, all under Robolectric. The Config shadows
 * Microphone, whose play call sets the sample values each capture test feeds in, and setUp runs
 * Codecs.install before every test. Recorder and player callbacks arrive on other threads, so
 * results go into synchronized lists, volatile fields or blocks locked on the output stream, and
 * Touch.await advances the main looper until the expected counts appear.
 */
package com.rentevio.media;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;

import android.media.AudioTrack;
import android.media.MediaFormat;

import com.rentevio.drawing.Touch;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowAudioTrack;
import org.robolectric.shadows.ShadowMediaCodecList;
import org.robolectric.util.ReflectionHelpers;

import java.io.ByteArrayOutputStream;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
@Config(shadows = Microphone.class)
public class AudioTest {

    @Before
    public void setUp() {
        // Runs before each test, so the codec list cleared near the end of the recorder test is
        // installed again for later tests.
        Codecs.install();
    }

    /**
     * Reads 16-bit samples in native byte order and keeps the largest absolute value; an empty
     * frame gives 0 and a trailing odd byte is skipped.
     */
    private static short peak(byte[] frame) {
        ByteBuffer buffer = ByteBuffer.wrap(frame).order(ByteOrder.nativeOrder());
        short peak = 0;
        while (buffer.remaining() >= 2) peak = (short) Math.max(peak, Math.abs(buffer.getShort()));
        return peak;
    }

    @Test
    public void audioRecordDeliversWholeFramesAndVadFadesSilenceOut() throws Exception {
        AudioRecord record = new AudioRecord(22050, 1);
        // At 22050 Hz mono a frame is 512 samples of 2 bytes, 1024 bytes; 512 / 22050 s is about
        // 23.2 ms, reported as 23.
        assertEquals(512, record.getFrameSize());
        assertEquals(1024, record.getBufferSize());
        assertEquals(23, record.getTimeIntervalOfFrame());
        List<byte[]> frames = Collections.synchronizedList(new ArrayList<>());
        // Each frame is copied, so frames already stored keep their contents even if the record
        // hands out the same array again.
        record.setOnReadPcmDataListener(pcm -> frames.add(pcm.clone()));
        record.setVADEnabled(true);
        Microphone.play((short) 5000, (short) -5000);
        record.start();
        assertTrue(record.isRecording());
        Touch.await(() -> frames.size() >= 3);
        assertEquals(1024, frames.get(0).length);
        assertEquals(5000, peak(frames.get(0)));

        // quiet below the threshold: 40 frames to count as silence, then 20 to fade to zeros
        Microphone.play((short) 200, (short) -200);
        Touch.await(() -> peak(frames.get(frames.size() - 1)) == 0);
        // Index of the first frame after the silence was detected; the scan below looks for the
        // first frame with sound from there on.
        int silent = frames.size();
        Microphone.play((short) 5000, (short) -5000);
        Touch.await(() -> peak(frames.get(frames.size() - 1)) == 5000);
        // sound comes back by steps of a twentieth
        short first = 0;
        for (int i = silent; i < frames.size() && first == 0; i++) first = peak(frames.get(i));
        // The first non-silent frame peaks at 250, which is 5000 / 20, the first twentieth step of
        // the fade back in.
        assertEquals(250, first);

        record.stop();
        assertFalse(record.isRecording());
        int count = frames.size();
        Thread.sleep(50);
        // No frame may arrive in the 50 ms after stop.
        assertEquals(count, frames.size());
    }

    static class Events implements AudioRecorder.OnStreamListener {
        final List<String> events = Collections.synchronizedList(new ArrayList<>());
        /**
         * Written on the recorder's callback thread and read on the test thread, hence volatile.
         */
        volatile MediaFormat format;

        @Override
        public void onStreamStarted(AudioRecorder recorder, MediaFormat format) {
            this.format = format;
            events.add("started");
        }

        @Override
        public void onStreamData(AudioRecorder recorder, byte[] buffer, int offset, int size, long presentationTimeUs, int flag) {
            events.add("data");
        }

        @Override
        public void onStreamStoped(AudioRecorder recorder) {
            events.add("stopped");
        }
    }

    @Test
    public void audioRecorderSharesOneAacStreamAmongItsClients() throws Exception {
        Microphone.play((short) 3000, (short) -3000);
        AudioRecorder recorder = AudioRecorder.getInstance();
        Events first = new Events(), late = new Events();
        recorder.start(first);
        // The duplicate start of the same client must not produce a second started event: events 0
        // and 1 are started and data.
        recorder.start(first);
        Touch.await(() -> first.events.size() > 2);
        assertEquals("started", first.events.get(0));
        assertEquals("data", first.events.get(1));
        assertEquals(44100, first.format.getInteger(MediaFormat.KEY_SAMPLE_RATE));
        assertEquals(2, first.format.getInteger(MediaFormat.KEY_CHANNEL_COUNT));

        recorder.start(late);
        Touch.await(() -> late.events.size() > 1);
        assertEquals("started", late.events.get(0));
        // A client joining a running stream gets a started event with a format equal to the first
        // client's.
        assertEquals(first.format, late.format);

        // Stopping one client sends stopped only to it and leaves the other active; stopping the
        // last one deactivates the recorder.
        recorder.stop(first);
        assertEquals("stopped", first.events.get(first.events.size() - 1));
        assertTrue(recorder.isActivated(late));
        assertFalse(recorder.isActivated(first));
        recorder.stop(late);
        assertEquals("stopped", late.events.get(late.events.size() - 1));
        assertFalse(recorder.isActivated());

        byte[] packet = new byte[107];
        // A 7-byte header precedes the 100-byte payload, giving 107.
        assertEquals(107, recorder.copyWithHeader(new byte[100], 0, 100, packet));
        assertEquals((byte) 0xFF, packet[0]);
        assertEquals((byte) 0xF9, packet[1]);
        assertEquals((byte) 0x50, packet[2]);
        // The 13-bit frame length spans bytes 3 to 5: for 107, byte 3 holds 0 in its low bits,
        // byte 4 holds 107 >> 3 = 13 and byte 5's top three bits hold 107 & 7 = 3, so 13 << 3 | 3
        // = 107.
        assertEquals(107, ((packet[3] & 3) << 11) | ((packet[4] & 0xFF) << 3) | ((packet[5] & 0xFF) >> 5));
        assertEquals((byte) 0xFC, packet[6]);

        // with no AAC encoder the start fails to its caller and leaves no client
        ShadowMediaCodecList.reset();
        assertThrows(IllegalStateException.class, () -> recorder.start(new Events()));
        assertFalse(recorder.isActivated());
    }

    @Test
    public void systemAudioRecorderStreamsAacAt48kHz() throws Exception {
        Microphone.play((short) 3000, (short) -3000);
        List<String> events = Collections.synchronizedList(new ArrayList<>());
        List<MediaFormat> formats = new ArrayList<>();
        // Unlike AudioRecorder, this recorder has one listener given at construction and is
        // started and stopped without a client argument.
        SystemAudioRecorder recorder = new SystemAudioRecorder(new SystemAudioRecorder.OnStreamListener() {
            @Override
            public void onStreamStarted(SystemAudioRecorder r, MediaFormat outputFormat) {
                formats.add(outputFormat);
                events.add("started");
            }

            @Override
            public void onStreamData(SystemAudioRecorder r, byte[] data, int offset, int size, long timestamp, int flags) {
                events.add("data");
            }

            @Override
            public void onStreamStoped(SystemAudioRecorder r) {
                events.add("stopped");
            }
        });
        recorder.start();
        Touch.await(() -> events.size() > 2);
        assertEquals("started", events.get(0));
        assertEquals(48000, formats.get(0).getInteger(MediaFormat.KEY_SAMPLE_RATE));
        recorder.stop();
        assertEquals("stopped", events.get(events.size() - 1));

        byte[] packet = new byte[57];
        // 50 payload bytes plus the 7-byte header give 57.
        assertEquals(57, recorder.copyWithHeader(new byte[50], 0, 50, packet));
        // AAC LC, 48 kHz (index 3), two channels
        assertEquals(0x4C, packet[2] & 0xFF);
        assertEquals(0x80, packet[3] & 0xFF);
        // 57 is below 2048, so byte 3 keeps only its channel bits; byte 4 holds 57 >> 3 = 7 and
        // byte 5's top bits 57 & 7 = 1.
        assertEquals(57, ((packet[3] & 3) << 11) | ((packet[4] & 0xFF) << 3) | ((packet[5] & 0xFF) >> 5));
    }

    @Test
    public void aacPlayerDecodesPacketsToPcmOnTheAudioTrack() throws Exception {
        ByteArrayOutputStream played = new ByteArrayOutputStream();
        List<AudioTrack> tracks = new ArrayList<>();
        // Collects every byte written to any AudioTrack and the tracks written to; it runs on the
        // player's thread, so the stream is locked.
        ShadowAudioTrack.OnAudioDataWrittenListener listener = (track, data, format) -> {
            synchronized (played) {
                played.write(data, 0, data.length);
                if (!tracks.contains(track)) tracks.add(track);
            }
        };
        ShadowAudioTrack.addAudioDataListener(listener);
        try {
            AACPlayer player = new AACPlayer(16000, 1);
            player.setVolume(0.5f);
            player.start();
            assertTrue(player.isPlaying());
            player.write(new byte[]{1, 2, 3}, 0, 3);
            // Only bytes 4 and 5 are fed, from offset 1.
            player.write(new byte[]{9, 4, 5}, 1, 2);
            Touch.await(() -> {
                synchronized (played) {
                    return played.size() >= 20;
                }
            });
            // The expected output repeats each fed byte four times in order, 1 to 5; the 9 before
            // offset 1 never reaches the track.
            assertArrayEquals(new byte[]{1, 1, 1, 1, 2, 2, 2, 2, 3, 3, 3, 3, 4, 4, 4, 4, 5, 5, 5, 5}, played.toByteArray());
            // the decoder's config and the track follow the stream: 16 kHz mono
            assertEquals(ByteBuffer.wrap(new byte[]{0x14, 0x08}), Codecs.aacDecoderFormat.getByteBuffer("csd-0"));
            assertEquals(16000, tracks.get(0).getSampleRate());
            assertEquals(1, tracks.get(0).getChannelCount());
            // The volume is read from the track's own field by reflection; the next check shows a
            // later setVolume reaches the running track.
            assertEquals(0.5f, (float) ReflectionHelpers.getField(tracks.get(0), "mLeftVolume"), 0);
            player.setVolume(0.25f);
            assertEquals(0.25f, (float) ReflectionHelpers.getField(tracks.get(0), "mRightVolume"), 0);
            player.stopPlayback();
            assertFalse(player.isPlaying());

            // a decoded frame larger than the stream's max input size is played whole
            MediaFormat small = MediaFormat.createAudioFormat(Codecs.AAC, 16000, 1);
            // A maximum input size of 2 bytes, smaller than the decoded frame the test expects to
            // be played whole.
            small.setInteger(MediaFormat.KEY_MAX_INPUT_SIZE, 2);
            HADecoder decoder = new HADecoder(small);
            decoder.start();
            decoder.feedBuffer(new byte[]{6, 7}, 0, 2, 0);
            int index = -1;
            // decodeAndPlay returns a negative index until output is ready, so it is retried up to
            // 100 times.
            for (int i = 0; i < 100 && index < 0; i++) index = decoder.decodeAndPlay();
            assertTrue(index >= 0);
            decoder.stop();

            // a new init releases the old track
            PCMPlayer pcm = new PCMPlayer();
            pcm.init();
            AudioTrack old = ReflectionHelpers.getField(pcm, "audioTrack");
            pcm.init();
            // A released AudioTrack reports STATE_UNINITIALIZED, so the second init must have
            // released the first track.
            assertEquals(AudioTrack.STATE_UNINITIALIZED, old.getState());
            pcm.release();
        } finally {
            // The listener is registered statically on ShadowAudioTrack, so it is removed even
            // when an assertion fails, keeping it out of later tests.
            ShadowAudioTrack.removeAudioDataListener(listener);
        }
    }
}
