/*
 * Streams raw PCM into an Android AudioTrack and keeps a running estimate of how much written
 * audio has not been played yet. configParams sets the format and the sizes derived from it, init
 * builds the track, write pushes data from the caller's thread, and start begins playback plus a
 * main-thread handler that re-checks the track every 10 ms. Written and played amounts are counted
 * in samples across all channels, and stopPlayback and release zero them and cancel the polling.
 * With buffering enabled, the handler pauses the track when the estimate reaches zero and resumes
 * it once a minimum buffer's worth is queued.
 */
package com.rentevio.media;

import android.media.AudioFormat;
import android.media.AudioManager;
import android.media.AudioTrack;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.util.Log;

/** 使用 AudioTrack 播放 PCM 的一个小封装。 */
public class PCMPlayer implements IAudioPlayer {
    private static final String TAG = "PCMPlayer";

    /**
     * Message code for the 10 ms polling loop in myHandler; it is removed before each new post, so
     * only one loop is pending at a time.
     */
    private static final int MSG_SCHEDUL_PLAYING = 1;

    private int sampleRate;
    private int channels;
    private int bitsOfSample;
    /**
     * Byte count from AudioTrack.getMinBufferSize; the track is given four times this, and the
     * handler resumes playback once this many bytes are buffered.
     */
    private int minBufferSize;
    /**
     * Samples per second across all channels, e.g. 44100 × 2 = 88200 for the defaults; it is the
     * divisor for the millisecond and microsecond conversions.
     */
    private int samplesOfSecond;
    /**
     * Written samples not yet played, refreshed after each write and on each poll, so both the
     * writing thread and the main thread set it.
     */
    private long bufferedSamples;
    private long totalWrittenSamples;
    private AudioTrack audioTrack;
    /**
     * One frame in bytes, 4 for 16-bit stereo; write stops looping once less than this remains.
     */
    private int minWritableBytes;

    private boolean bufferEnabled;
    private int bytesOfSample;

    public PCMPlayer() {
        configParams(44100, 2, 16);
    }

    /**
     * Only stores the format and derived sizes; an existing track keeps its old format until init
     * is called again.
     */
    public PCMPlayer configParams(int sampleRate, int channels, int bitsOfSample) {
        this.sampleRate = sampleRate;
        this.channels = channels;
        this.bitsOfSample = bitsOfSample;
        this.bytesOfSample = bitsOfSample / 8;
        this.samplesOfSecond = sampleRate * channels;
        this.minWritableBytes = bytesOfSample * channels;
        return this;
    }

    public boolean init() {
        // Any channel count other than 2 becomes mono and any bit depth other than 16 becomes
        // 8-bit.
        int channelConfig = channels == 2 ? AudioFormat.CHANNEL_OUT_STEREO : AudioFormat.CHANNEL_OUT_MONO;
        int encodeBit = bitsOfSample == 16 ? AudioFormat.ENCODING_PCM_16BIT : AudioFormat.ENCODING_PCM_8BIT;
        return initAudioTrack(sampleRate, channelConfig, encodeBit);
    }

    private boolean initAudioTrack(int sampleRate, int channelConfig, int encodeFormat) {
        minBufferSize = AudioTrack.getMinBufferSize(sampleRate, channelConfig, encodeFormat);
        // A negative value is an AudioTrack error code for an unsupported format; no track is
        // created and any old one is kept.
        if (minBufferSize < 0) {
            Log.e(TAG, "unsupport config or error params");
            return false;
        }
        // The track gets four times the reported minimum, while the handler's resume threshold
        // stays at one minimum.
        int bufferSize = minBufferSize * 4;
        Log.i(TAG, String.format("min buffer size %d; audio buffer size %d", minBufferSize, bufferSize));
        // Stopping first also cancels polling and zeroes the counters before the track is
        // replaced.
        if (this.isPlaying()) {
            this.stopPlayback();
        }
        if (audioTrack != null) {
            // The old track's native resources go with it.
            release();
        }
        // Streaming mode: audio is fed piece by piece through write rather than loaded up front.
        audioTrack = new AudioTrack(
                AudioManager.STREAM_MUSIC, sampleRate, channelConfig, encodeFormat, bufferSize, AudioTrack.MODE_STREAM);
        return true;
    }

    private void updateBufferInfo() {
        // The head position counts frames, so it is multiplied by channels to match the sample
        // count; e.g. 88200 written and the head at 22050 stereo frames gives 88200 − 44100 =
        // 44100 samples, 500 ms buffered.
        bufferedSamples = totalWrittenSamples - audioTrack.getPlaybackHeadPosition() * channels;
    }

    @Override
    public void write(byte[] buffer, int offset, int length) {
        int writen = 0;
        // Writes the unwritten tail again, 5 ms apart, until an error, an interrupt, or less than
        // one frame is left; e.g. 4098 bytes at 16-bit stereo with 4096 accepted counts 2048
        // samples, leaves 2 bytes < 4, and ends with those 2 bytes not written.
        do {
            writen = audioTrack.write(buffer, offset, length);
            // A negative result is an AudioTrack error code; it is logged after the loop and the
            // counters are left as they were.
            if (writen < 0) {
                break;
            }
            length -= writen;
            offset += writen;
            totalWrittenSamples += writen / bytesOfSample;
            if (length < minWritableBytes) {
                break;
            }
            try {
                Thread.sleep(5);
            } catch (InterruptedException e) {
                e.printStackTrace();
                // Interrupted: the rest is not written and the flag stays set.
                Thread.currentThread().interrupt();
                break;
            }
        } while (true);
        if (writen < 0) {
            Log.e(TAG, "audioTrack write data occur error: " + writen);
        }
        updateBufferInfo();
    }

    @Override
    public void write(short[] buffer, int offset, int length) {
        int writen = 0;
        // Same loop as the byte version, but offset and length count shorts, so they are doubled
        // to compare and count in bytes; e.g. 1024 shorts at 16-bit adds 2048 / 2 = 1024 samples.
        do {
            writen = audioTrack.write(buffer, offset, length);
            if (writen < 0) break;
            length -= writen;
            offset += writen;
            totalWrittenSamples += (writen << 1) / bytesOfSample;
            if ((length << 1) < minWritableBytes) {
                break;
            }
            try {
                Thread.sleep(5);
            } catch (InterruptedException e) {
                e.printStackTrace();
                // Interrupted: the rest is not written and the flag stays set.
                Thread.currentThread().interrupt();
                break;
            }
        } while (true);
        if (writen < 0) {
            Log.e(TAG, "audioTrack write data occur error: " + writen);
        }
        updateBufferInfo();
    }

    /**
     * 设置音量，0 ~ 1.0
     */
    @Override
    public void setVolume(float volume) {
        if (this.audioTrack != null) {
            audioTrack.setVolume(volume);
        }
    }

    /**
     * 缓冲
     */
    public void setBufferEnabled(boolean en) {
        this.bufferEnabled = en;
    }

    public long getBufferdSamplesInMs() {
        // Integer result, e.g. 8820 buffered samples at 88200 per second gives 100 ms.
        return bufferedSamples * 1000 / samplesOfSecond;
    }

    public long getBufferdSamplesInUs() {
        // Same conversion in microseconds: 8820 samples gives 100000 µs.
        return bufferedSamples * 1000_000 / samplesOfSecond;
    }

    @Override
    public boolean isPlaying() {
        return audioTrack != null && audioTrack.getPlayState() == AudioTrack.PLAYSTATE_PLAYING;
    }

    @Override
    public void start() {
        // Requires a successful init, since audioTrack is not checked for null here.
        audioTrack.play();
        // Removing first keeps a repeated start from running two polling loops.
        myHandler.removeMessages(MSG_SCHEDUL_PLAYING);
        myHandler.sendEmptyMessage(MSG_SCHEDUL_PLAYING);
    }

    @Override
    public void stopPlayback() {
        myHandler.removeMessages(MSG_SCHEDUL_PLAYING);
        audioTrack.stop();
        // stop() takes the playback head back to 0.
        bufferedSamples = totalWrittenSamples = 0;
    }

    @Override
    public void release() {
        // audioTrack still refers to the released track afterwards, so init must run before the
        // player is used again.
        myHandler.removeMessages(MSG_SCHEDUL_PLAYING);
        audioTrack.release();
        bufferedSamples = totalWrittenSamples = 0;
    }

    /**
     * Runs on the main looper whatever thread called start, so pause and resume decisions are made
     * there.
     */
    private Handler myHandler = new Handler(Looper.getMainLooper()) {
        @Override
        public void handleMessage(Message msg) {
            if (msg.what == MSG_SCHEDUL_PLAYING) {
                if (audioTrack != null) {
                    updateBufferInfo();
                    if (bufferEnabled) {
                        // Buffered samples are turned into bytes to compare with minBufferSize;
                        // between zero and that threshold the current play state is left alone.
                        long bufSize = bufferedSamples * bytesOfSample;
                        if (bufSize <= 0) {
                            // 没有待播放的数据
                            if (audioTrack.getPlayState() == AudioTrack.PLAYSTATE_PLAYING) {
                                audioTrack.pause();
                                Log.i(TAG, "pause, bufferedSize=" + bufSize);
                            }
                        } else if (bufSize >= minBufferSize) {
                            // 缓冲足够时恢复播放
                            if (audioTrack.getPlayState() == AudioTrack.PLAYSTATE_PAUSED) {
                                audioTrack.play();
                                Log.i(TAG, "play, bufferedSize=" + bufSize);
                            }
                        }
                    } else {
                        // With buffering off, a track left paused by earlier buffering is resumed
                        // on the next poll.
                        if (audioTrack.getPlayState() == AudioTrack.PLAYSTATE_PAUSED) {
                            audioTrack.play();
                        }
                    }
                }
                // Reposts itself every 10 ms, even with no track, until stopPlayback or release
                // removes it.
                sendEmptyMessageDelayed(MSG_SCHEDUL_PLAYING, 10);
            }
        }
    };
}
