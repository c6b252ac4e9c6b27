/*
 * Plays AAC frames by queueing them from write and, on a worker thread started by start, feeding
 * them to an HADecoder built from the AAC MediaFormat set up in the constructor. The worker feeds
 * at most one packet per pass and calls decodeAndPlay on every pass, and it ends once quit is set.
 * stopPlayback sets quit, joins the worker and drops any queued packets. Volume is kept in a
 * field, so it reaches the decoder's PCMPlayer whether it is set before or after playback starts.
 */
package com.rentevio.media;

import android.media.MediaFormat;

import java.nio.ByteBuffer;
import java.util.Arrays;
import java.util.Collections;
import java.util.LinkedList;
import java.util.List;
import java.util.concurrent.atomic.AtomicBoolean;

/**
 * AAC音频数据播放器
 */
public class AACPlayer implements Runnable, IAudioPlayer {
	private final AtomicBoolean quit = new AtomicBoolean(false);
	private Thread thread;
	private volatile float volume;
	private PCMPlayer audioPlayer;
	private MediaFormat format;
	private final List<Packet> packetList = Collections.synchronizedList(new LinkedList<Packet>());
	private static class Packet {
		byte[] buffer;
		int offset;
		int sampleSize;
		long pts;
	}

	public AACPlayer(int sampleRate, int channels) {
		format = MediaFormat.createAudioFormat(MediaFormat.MIMETYPE_AUDIO_AAC, sampleRate, channels);
		// AudioSpecificConfig: AAC LC, the sample rate's index and the channel count; 44100 Hz
		// stereo gives 0x12 0x10.
		int index = Arrays.asList(96000, 88200, 64000, 48000, 44100, 32000, 24000, 22050, 16000, 12000, 11025, 8000, 7350).indexOf(sampleRate);
		format.setByteBuffer("csd-0", ByteBuffer.wrap(new byte[] {(byte) (0x10 | index >> 1), (byte) ((index & 1) << 7 | channels << 3)}));
	}

	/**
	 * 播放音频数据
	 * 
	 * @param buffer
	 *            数据
	 * @param offset
	 *            缓冲区的偏移点
	 * @param sampleSize
	 *            播放多少字节的数据
	 */
	@Override
	public void write(byte[] buffer, int offset, int sampleSize) {
		if (quit.get()) {
			return;
		}
		Packet packet = new Packet();
		// Only the reference is queued, not a copy, so the caller must not overwrite the array
		// until the worker has fed it.
		packet.buffer = buffer;
		packet.offset = offset;
		packet.sampleSize = sampleSize;
		packet.pts = -1;
		packetList.add(packet);
	}

	@Override
	public void write(short[] data, int offset, int size) {
		throw new UnsupportedOperationException("不支持的接口");
	}

	@Override
	public boolean isPlaying() {
		// True from start until stopPlayback, even if the worker has already ended with an
		// exception.
		return thread != null;
	}

	/**
	 * 启动播放
	 */
	@Override
	public synchronized void start() {
		if (thread == null) {
			quit.set(false);
			thread = new Thread(this);
			thread.start();
		}
	}

	/**
	 * 停止播放
	 */
	@Override
	public synchronized void stopPlayback() {
		quit.set(true);
		if (thread != null) {
			try {
				thread.join();
			} catch (InterruptedException e) {
				e.printStackTrace();
			}
			thread = null;
		}
		// Cleared after the join, so no stale packets reach the decoder on the next start.
		packetList.clear();
	}

	/**
	 * 释放播放器
	 */
	@Override
	public void release() {}

	/**
	 * 设置音量
	 * 
	 * @param volume
	 *            0~1.0
	 */
	@Override
	public void setVolume(float volume) {
		this.volume = volume;
		PCMPlayer audioPlayer = this.audioPlayer;
		if (audioPlayer != null) {
			audioPlayer.setVolume(volume);
		}
	}

	@Override
	public void run() {
		HADecoder decoder = null;
		try {
			decoder = new HADecoder(format);
			decoder.start();

			audioPlayer = decoder.getAudioPlayer();
			// Applies any volume that was set before the player existed.
			audioPlayer.setVolume(volume);

			while (!quit.get()) {
				// When the queue is empty the loop does not wait; it goes straight on to
				// decodeAndPlay.
				if (packetList.size() > 0) {
					Packet packet = packetList.remove(0);
					decoder.feedBuffer(packet.buffer, packet.offset, packet.sampleSize, packet.pts);
					// 积压过多时丢弃，避免播放延迟
					if (packetList.size() > 24) {
						packetList.clear();
					}
				}
				decoder.decodeAndPlay();
			}
		} catch (Exception e) {
			e.printStackTrace();
		} finally {
			if (decoder != null) {
				decoder.stop();
			}
		}
	}

}
