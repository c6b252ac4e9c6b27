/*
 * Records PCM through AudioRecord with VAD and automatic thresholds, encodes it to AAC with
 * HAEncoder and reports the results to one OnStreamListener. Each PCM frame is copied into a
 * pooled buffer and fed to the encoder. The encoder hands buffers back through onReleaseBuffer for
 * reuse, announces its format through onCodecConfig, and delivers encoded output through
 * onOutputEncodedData. start builds the encoder before recording begins, so PCM frames never
 * arrive without one. stop reports onStreamStoped only if a format had been announced.
 */
package com.rentevio.media;

import android.media.MediaCodec;
import android.media.MediaFormat;

import java.nio.ByteBuffer;
import java.util.concurrent.atomic.AtomicBoolean;

/**
 * PCM录制并编码为AAC的音频流，默认开启VAD（人声监测），字长默认为16。
 */
final class AudioStream implements HAEncoder.OnMediaInfoListener, AudioRecord.OnReadPcmDataListener {
	private static final String MIME_TYPE = "audio/mp4a-latm";// 编码MIME类型
	private final AtomicBoolean streaming = new AtomicBoolean(false);
	private ObjectRecycler<byte[]> cache;
	private HAEncoder encoder;
	private AudioRecord audioRecord;
	private OnStreamListener listener;
	private byte[] tmpBuffer;
	private int bitrate;

	/**
	 * 音频流监听器
	 */
	interface OnStreamListener {
		/**
		 * 输出编码后的音频数据
		 * 
		 * @param buffer
		 *            数据缓冲区
		 * @param offset
		 *            数据偏移量
		 * @param size
		 *            缓冲区的数据字节大小
		 * @param presentationTimeUs
		 *            当前数据的时间戳，单位微秒
		 * @param flag
		 *            编码输出的标志位
		 */
		void onStreamData(byte[] buffer, int offset, int size, long presentationTimeUs, int flag);

		/**
		 * 开始录音，准备可以接收编码后的data
		 * 
		 * @param format
		 *            音频流数据格式
		 */
		void onStreamStarted(MediaFormat format);

		/**
		 * 编码结束
		 */
		void onStreamStoped();
	}

	AudioStream(int sampleRate, int channels, int bitrate) {
		// Makes no buffers of its own; OnReadPcmData allocates whenever the pool returns null or
		// an array that is too small.
		this.cache = new ObjectRecycler<byte[]>() {
			@Override
			public byte[] newInstance() {
				return null;
			}
		};
		this.bitrate = bitrate;
		// config audio record
		audioRecord = new AudioRecord(sampleRate, channels);
		audioRecord.setOnReadPcmDataListener(this);
		// Open the automatic PCM VAD
		audioRecord.setVADEnabled(true);// Open VAD
		audioRecord.setAutomaticDetectionMuteEnabled(true);// Use automatic smart detection
	}

	@Override
	public void OnReadPcmData(byte[] pcm) {
		byte[] wrapper = cache.obtainBuffer();// 从缓存池取出可复用的缓冲区
		if (wrapper == null || wrapper.length < pcm.length) {
			wrapper = new byte[pcm.length];
		}

		// AudioRecord refills the same frame array each time, so the encoder must get its own
		// copy.
		System.arraycopy(pcm, 0, wrapper, 0, pcm.length);// 深拷贝
		encoder.feedBuffer(wrapper);
	}

	@Override
	public void onCodecConfig(MediaFormat format) {
		streaming.set(true);
		if (listener != null) {
			listener.onStreamStarted(format);
		}
	}

	@Override
	public void onOutputEncodedData(ByteBuffer outputBuffer, MediaCodec.BufferInfo bufferInfo) {
		if (listener != null) {
			final int size = outputBuffer.remaining();
			// tmpBuffer is reused for every output, so the listener must consume or copy the bytes
			// before returning.
			if (tmpBuffer == null || tmpBuffer.length < size) {
				tmpBuffer = new byte[size];
			}
			outputBuffer.get(tmpBuffer, 0, size);
			listener.onStreamData(tmpBuffer, 0, size, bufferInfo.presentationTimeUs, bufferInfo.flags);
		}
	}

	@Override
	public void onReleaseBuffer(byte[] buffer) {
		// 当前data已用完，可以被复用
		cache.recycle(buffer);
	}

	/**
	 * 开始
	 */
	public void start() {
		// start audio encode
		try {
			encoder = new HAEncoder(MIME_TYPE, audioRecord.getSampleRate(), audioRecord.getChannels(), bitrate, this);
			encoder.start();
			// start pcm loop
			audioRecord.start();
		} catch (Exception e) {
			e.printStackTrace();
			// 启动失败：停止已启动的部分并告知调用者
			stop();
			throw new IllegalStateException("audio stream failed to start", e);
		}
	}

	/**
	 * 停止
	 */
	public void stop() {
		audioRecord.stop();
		if (encoder != null) {
			encoder.stop();
			encoder = null;
		}
		// The listener hears about the stop only if onCodecConfig had marked the stream as
		// started.
		if (streaming.get()) {
			streaming.set(false);
			if (listener != null) {
				listener.onStreamStoped();
			}
		}
		cache.clear();// 清空data池
	}

	/**
	 * 设置成功监听器
	 * 
	 * @param l
	 *            监听器，null则被释放
	 */
	public void setListener(OnStreamListener l) {
		listener = l;
	}
}
