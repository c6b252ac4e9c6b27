/*
 * Player contract: start, write short or byte arrays, set volume, stop playback and release.
 */
package com.rentevio.media;

public interface IAudioPlayer {
    void start();

    void write(short[] buffer, int offset, int length);

    void write(byte[] buffer, int offset, int length);

    boolean isPlaying();

    void setVolume(float volume);

    void stopPlayback();

    void release();
}
