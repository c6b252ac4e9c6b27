/*
 * Captures PCM from the platform recorder on a worker thread. It fills one frame-sized byte buffer
 * at a time and hands each full frame to the OnReadPcmDataListener, optionally after passing it
 * through the nested VADHelper. The constructors fix the source, rate, channels and 16-bit depth,
 * and setFrameSize derives the frame size, platform buffer size and frame duration. start opens
 * the recorder and launches run; stop releases the recorder, which makes isRecording false and
 * ends the loop, and then joins the thread.
 */
package com.rentevio.media;

import android.util.Log;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.ShortBuffer;

/**
 * 音频录制类,封装了VAD算法
 */
public final class AudioRecord implements Runnable {
	/**
	 * Scaled down for lower rates: 16000 Hz gives 1024*16000/44100 = 371 samples, so each frame
	 * stays near 23 ms.
	 */
	private static final int DEFAULT_FRAME_SIZE = 1024;// 默认帧大小，以44100(Hz) 为基准，如果采样率低于44100则自适应

	/**
	 * 帧大小（采样点数）
	 * 
	 * @see #setFrameSize(int)
	 */
	private int frameSize;
	private int channelConfig;// 声道
	private int audioFormat;// 采样格式
	private int audioBufSize;// 缓冲区大小
	private int sampleRate;// 采样密度

	private int timeIntervalOfFrame;// 每帧的时间间隔，单位毫秒
	private int minBufSize;
	private int audioSource;

	private Thread thread;
	private byte[] samples;
	private VADHelper vadHelper = new VADHelper();
	/**
	 * Volatile because stop clears it on another thread while run's loop polls it through
	 * isRecording.
	 */
	private volatile android.media.AudioRecord audioRecord;

	private boolean vadEnabled;// VAD开关变量
	private OnReadPcmDataListener onReadPcmDataListener;

	/**
	 * VAD帮助类，对一段PCM裸流的静默监测，并自动将静默部分设置成0
	 */
	private static final class VADHelper {
		/**
		 * smoothFactor moves one step per frame between 0 and 20, and samples are scaled by
		 * factor/20, so a fade in or out spans 20 frames.
		 */
		private static final int SMOOTH_FACTOR_STEP = 1;
		private static final int SMOOTH_FACTOR_MIN = 0;
		private static final int SMOOTH_FACTOR_MAX = 20;
		private static final int THRESHOLDS_STEP = 100;
		private static final int MAX_THRESHOLDS = 1200;

		/**
		 * With 23 ms frames at 44100 Hz, 40 frames is roughly 0.9 s of quiet before a frame counts
		 * as mute.
		 */
		private static final int VALID_VAD_COUNTER = 40;// 判定为静默所需的连续检测次数
		private int thresholds = 300;// 默认静默阀值
		private int smoothFactor = SMOOTH_FACTOR_MAX;// 平滑因子，为0表示静默
		private boolean isMute;
		private int counter;// 连续低于阀值的次数
		private boolean automaticDetection;// 是否打开自动检测静默阀值
		/**
		 * Built by resetThresholdsLevel, which runs when automatic detection is set and on each
		 * entry into mute.
		 */
		private int[] thresholdsLevel;// 阀值等级分布
		private int[] thresholdsLevelLife;// 阀值等级生命值

		void setThresholds(int thresholds) {
			if (!automaticDetection) {// 自动检测状态不能设置thresholds
				// A value above 1200 is stored as 1200. Calls made while automatic detection is on
				// are ignored.
				this.thresholds = Math.min(thresholds, MAX_THRESHOLDS);
			}
		}

		void setAutomaticDetection(boolean isDetection) {
			automaticDetection = isDetection;
			resetThresholdsLevel();
		}

		private void resetThresholdsLevel() {
			// Creates 13 levels, 300, 400 and so on up to 1500; level i collects votes from frames
			// whose peak lies in 100*i to 100*i+99.
			int size = MAX_THRESHOLDS / THRESHOLDS_STEP + 1;
			thresholdsLevel = new int[size];
			thresholdsLevelLife = new int[size];
			for (int i = 0, length = thresholdsLevel.length; i < length; i++) {
				thresholdsLevel[i] = 200 + (THRESHOLDS_STEP * (i + 1));
				thresholdsLevelLife[i] = 0;
			}
		}

		private boolean isMute(short[] samples) {
			int max = max(samples);
			if (automaticDetection && max <= MAX_THRESHOLDS) {// 自动检测状态，不处理大于1200的数值
				// A peak of 250 lands at index 2 and votes for threshold 500; the index stays
				// within 0..12 because only peaks up to 1200 get here.
				int levelIdx = max / THRESHOLDS_STEP;
				thresholdsLevelLife[levelIdx]++;// 等级+1，生命值+1

				int maxLife = 0, maxIndex = 0;
				// The strict comparison sends ties to the lowest index, which is the smaller
				// threshold.
				for (int i = 0, length = thresholdsLevel.length; i < length; i++) {
					if (maxLife < thresholdsLevelLife[i]) {
						maxLife = thresholdsLevelLife[i];
						maxIndex = i;
					}
				}
				// 取出数组中生命值最高的等级thresholds
				thresholds = thresholdsLevel[maxIndex];
			}

			if (max < thresholds) {// 小于阀值，计数器加一
				counter++;
				if (counter >= VALID_VAD_COUNTER) {// 到达有效阀值
					// Votes are reset only on entering mute, so each new stretch of quiet starts a
					// fresh vote.
					if (!isMute) {// 如果之前有声音的话静默刷新一次检测阀值点
						isMute = true;
						// 刷新所有声音波阀值生命值和计数
						resetThresholdsLevel();
					}
					return true;
				}
			} else {// 计数器回0
				// Any frame at or above the threshold ends mute at once and restarts the 40-frame
				// count.
				counter = 0;// 回零计数器
				isMute = false;
			}
			return false;
		}

		/**
		 * 返回数组中绝对值最大的值
		 * 
		 * @param array
		 *            需要计算的数组
		 * @return 返回组中绝对值最大的值
		 */
		private int max(short[] array) {
			int max = 0;
			for (short value : array) {
				// The short is widened to int before Math.abs, so -32768 yields 32768 without
				// overflow.
				max = Math.max(max, Math.abs(value));
			}
			return max;
		}

		private short[] clear(short[] array) {
			for (int i = 0, length = array.length; i < length; i++) {
				array[i] = 0;
			}
			return array;
		}

		/**
		 * 平滑声音数据
		 * 
		 * @param samples
		 *            要平滑处理的数据
		 */
		short[] smooth(short[] samples) {
			// The mute decision only moves the fade factor by one step per frame; it does not
			// silence the frame by itself.
			if (isMute(samples)) {// 是一个无声的音，尝试关闭当前编码平滑
				smoothFactor -= SMOOTH_FACTOR_STEP;
				if (smoothFactor < SMOOTH_FACTOR_MIN) {
					smoothFactor = SMOOTH_FACTOR_MIN;
				}
			} else {
				smoothFactor += SMOOTH_FACTOR_STEP;
				if (smoothFactor > SMOOTH_FACTOR_MAX) {
					smoothFactor = SMOOTH_FACTOR_MAX;
				}
			}
			// After 40 quiet frames the factor starts falling from 20 and reaches 0 on the 20th
			// mute frame, from which point frames are zeroed. One loud frame then raises it to 1
			// and scales a sample of 1000 down to 50.
			if (smoothFactor == SMOOTH_FACTOR_MIN) {
				return clear(samples);
			} else if (smoothFactor < SMOOTH_FACTOR_MAX) {// 进行平滑
				for (int i = 0, length = samples.length; i < length; i++) {
					// The product is computed in int, and 32767*20 fits, so only the final
					// narrowing cast is needed.
					samples[i] = (short) (samples[i] * smoothFactor / SMOOTH_FACTOR_MAX);
				}
			}
			return samples;
		}
	}

	/**
	 * @param audioSource
	 *            音频来源
	 * @param sampleRateInHz
	 *            采样密度
	 * @param channelConfig
	 *            声道，1单声道，其他为立体声
	 * @param bitsPerSample
	 *            采样位数，8或16
	 */
	private AudioRecord(int audioSource, int sampleRateInHz, int channelConfig, int bitsPerSample) {
		this.audioSource = audioSource;
		this.sampleRate = sampleRateInHz;
		// Any channel count other than 1 is treated as stereo, and any depth other than 8 as
		// 16-bit.
		this.channelConfig = channelConfig == 1 ? android.media.AudioFormat.CHANNEL_IN_MONO : android.media.AudioFormat.CHANNEL_IN_STEREO;
		this.audioFormat = bitsPerSample == 8 ? android.media.AudioFormat.ENCODING_PCM_8BIT : android.media.AudioFormat.ENCODING_PCM_16BIT;
		// min buffer size
		minBufSize = android.media.AudioRecord.getMinBufferSize(this.sampleRate, this.channelConfig, this.audioFormat);
		// When the platform rejects the combination, frameSize, audioBufSize and
		// timeIntervalOfFrame keep their default of 0.
		if (minBufSize < 0) {
			Log.e(getClass().getSimpleName(), "Unsupport config or error params");
			return;
		}
		Log.d(getClass().getSimpleName(), "audio record min buffer size = " + minBufSize);

		// 默认设值为1024个采样点
		if (sampleRateInHz <= 44100) {
			setFrameSize((DEFAULT_FRAME_SIZE * sampleRateInHz) / 44100);
		} else {
			setFrameSize(DEFAULT_FRAME_SIZE);
		}
	}

	/**
	 * 1024 samples of 16-bit stereo give 1024*2*16/8 = 4096 bytes.
	 */
	private static int getBufferSizeOfBytes(final int frameSize, final int channels, final int bitsPerSample) {
		// frame size * channels * bps / 8
		return frameSize * channels * bitsPerSample / 8;
	}

	/**
	 * @param sampleRate
	 *            采样密度
	 * @param channels
	 *            声道，1单声道，2立体声
	 */
	public AudioRecord(int sampleRate, int channels) {
		this(android.media.MediaRecorder.AudioSource.MIC, sampleRate, channels);
	}

	public AudioRecord(int audioSource, int sampleRate, int channels) {
		this(audioSource, sampleRate, channels, 16);
	}

	/**
	 * 设置帧的尺寸
	 * 
	 * @param frameSize
	 *            帧尺寸
	 */
	private void setFrameSize(int frameSize) {
		// Clearing bit 2 leaves 1024 and 371 unchanged but turns 372 into 368.
		this.frameSize = frameSize & ~4;// 清除值为4的位
		// 计算当前帧需要的缓冲区长度,采样点 * 通道数 * 采样比特位/8
		int currentBufferSize = getBufferSizeOfBytes(this.frameSize, getChannels(), getBitsPerSample());

		Log.d(getClass().getSimpleName(), "bufferSizeOfBytes = " + currentBufferSize);

		// 取最小缓冲区与两帧数据长度中较大者
		this.audioBufSize = Math.max(minBufSize, currentBufferSize * 2);
		Log.d(getClass().getSimpleName(), "Audio record current buffer size = " + audioBufSize);

		// 计算该缓冲时间间隔
		this.timeIntervalOfFrame = (this.frameSize * 1000) / this.sampleRate;
		Log.d(getClass().getSimpleName(), String.format("timeIntervalOfFrame = %d ms", this.timeIntervalOfFrame));
	}

	/**
	 * 开启或关闭vad，默认vad为<b>关</b>
	 * 
	 * @param enable
	 *            true为开，false为关
	 */
	public void setVADEnabled(boolean enable) {
		this.vadEnabled = enable;
	}

	/**
	 * 获取是否开启vad，默认vad为<b>关</b>
	 * 
	 * @return 开启为true，否则为false
	 */
	public boolean isVADEnabled() {
		return this.vadEnabled;
	}

	/**
	 * 设置门限阀值
	 * 
	 * @param threshold
	 *            大于1200时按1200处理
	 */
	public void setVADSensitivity(int threshold) {
		// Has no effect while automatic detection is on.
		vadHelper.setThresholds(threshold);
	}

	/**
	 * 设置是否开启自动调节静音阀值，默认为<b>关</b><br>
	 * 开启后外部调用{@link #setVADSensitivity}将无效
	 * 
	 * @param enable
	 *            true为开
	 */
	public void setAutomaticDetectionMuteEnabled(boolean enable) {
		// Each call rebuilds the level table and discards the earlier votes.
		vadHelper.setAutomaticDetection(enable);
	}

	/**
	 * 获取每帧时间间隔
	 * 
	 * @return 毫秒
	 */
	public int getTimeIntervalOfFrame() {
		return timeIntervalOfFrame;
	}

	/**
	 * 获取音频数据缓冲区大小
	 * 
	 * @see #setFrameSize(int)
	 * 
	 * @return 返回缓冲区字节大小
	 */
	public int getBufferSize() {
		return getBufferSizeOfBytes(frameSize, getChannels(), getBitsPerSample());
	}

	/**
	 * 获取帧大小
	 * 
	 * @see #setFrameSize(int)
	 * 
	 * @return 帧大小
	 */
	public int getFrameSize() {
		return this.frameSize;
	}

	/**
	 * 获取采样密度
	 * 
	 * @return 采样密度
	 */
	public int getSampleRate() {
		return this.sampleRate;
	}

	/**
	 * 获取声道数
	 * 
	 * @return 1为单声道，2为立体声
	 */
	public int getChannels() {
		return android.media.AudioFormat.CHANNEL_IN_MONO == this.channelConfig ? 1 : 2;
	}

	/**
	 * 获取采样比特深度
	 * 
	 * @return 返回8或16
	 */
	public int getBitsPerSample() {
		return android.media.AudioFormat.ENCODING_PCM_8BIT == this.audioFormat ? 8 : 16;
	}

	/**
	 * 启动录制
	 * 
	 * @throws Exception
	 *             初始化录音设备失败
	 */
	public synchronized void start() throws Exception {
		// A second start while recording is only logged, so there is at most one worker thread.
		if (audioRecord != null) {
			Log.e(getClass().getSimpleName(), "AudioRecorder already is runing");
			return;
		}
		audioRecord = new android.media.AudioRecord(this.audioSource, this.sampleRate, this.channelConfig, this.audioFormat, this.audioBufSize);
		// On failure the half-built recorder is released and the field cleared, so a later start
		// can retry.
		if (audioRecord.getState() != android.media.AudioRecord.STATE_INITIALIZED) {
			audioRecord.release();
			audioRecord = null;
			throw new RuntimeException("AudioRecord initialization failed");
		}
		audioRecord.startRecording();

		// samples holds exactly one frame, while the platform buffer holds at least two.
		this.samples = new byte[getBufferSize()];
		this.thread = new Thread(this);
		this.thread.start();

		Log.i(getClass().getSimpleName(), "start() successful!");
	}

	/**
	 * 获取当前的录音状态
	 * 
	 * @return 当前正在录音返回true，否则返回false
	 */
	public boolean isRecording() {
		// Reads the volatile field once, so the null check and the state query use the same
		// object.
		android.media.AudioRecord audioRecord = this.audioRecord;
		return audioRecord != null && audioRecord.getRecordingState() == android.media.AudioRecord.RECORDSTATE_RECORDING;
	}

	/**
	 * 停止录制
	 */
	public synchronized void stop() {
		// Clearing audioRecord first makes isRecording false, which ends run's loop so that the
		// join below can return.
		if (audioRecord != null) {
			if (audioRecord.getState() == android.media.AudioRecord.STATE_INITIALIZED) {
				audioRecord.stop();
			}
			audioRecord.release();
			audioRecord = null;
		}
		if (thread != null) {
			try {
				thread.join();
			} catch (InterruptedException e) {
				e.printStackTrace();
			}
			thread = null;
		}

		Log.i(getClass().getSimpleName(), "stop() successful!");
	}

	/**
	 * 设置录音监听器
	 * 
	 * @param l
	 *            监听器
	 */
	public void setOnReadPcmDataListener(OnReadPcmDataListener l) {
		onReadPcmDataListener = l;
	}

	@Override
	public void run() {
		int offset = 0;// 当前帧已读取的字节数
		ShortBuffer shortBuffer = null, shortBufferWrapper = null;
		while (isRecording()) {
			try {
				// A partial read advances offset. The full frame is delivered on the pass after
				// the buffer fills, when the read is asked for zero bytes.
				int r = audioRecord.read(samples, offset, samples.length - offset);
				if (offset == samples.length) {
					if (onReadPcmDataListener != null) {
						if (vadEnabled) {
							// The views are made once. shortBufferWrapper reads and writes samples
							// in native byte order, and shortBuffer is a heap copy whose backing
							// array VADHelper edits.
							if (shortBuffer == null) {
								shortBuffer = ShortBuffer.allocate(samples.length / 2);
								ByteBuffer byteBuffer = ByteBuffer.wrap(samples);
								byteBuffer.order(ByteOrder.nativeOrder());
								shortBufferWrapper = byteBuffer.asShortBuffer();
							}
							// Both positions are reset so that the whole frame is copied out and
							// written back.
							shortBuffer.clear();// 复用
							shortBufferWrapper.clear();
							shortBuffer.put(shortBufferWrapper);

							shortBufferWrapper.clear();
							// The smoothed shorts overwrite samples, so the listener receives the
							// VAD-processed bytes.
							shortBufferWrapper.put(vadHelper.smooth(shortBuffer.array()));
						}
						// samples is refilled for the next frame, so the listener must copy
						// anything it keeps.
						onReadPcmDataListener.OnReadPcmData(samples);// 发送数据，监听器不得阻塞
					}
					offset = 0;
				} else if (r > 0) {
					offset += r;
				}
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
	}

	/**
	 * PCM 数据获取监听接口
	 */
	public static interface OnReadPcmDataListener {
		/**
		 * PCM 数据返回
		 * 
		 * @param pcm
		 *            返回的一帧PCM数据
		 */
		void OnReadPcmData(byte[] pcm);
	}
}
