package com.rentevio.media;

import android.media.MediaFormat;

import java.util.ArrayList;
import java.util.List;

/**
 * 对{@link AudioStream}类的封装，支持多个客户端共享同一路音频编码数据<br>
 * 提供和{@link AudioStream}一致的数据接口
 * 
 */
public final class AudioRecorder implements AudioStream.OnStreamListener {
	private static final String TAG = "AudioRecorder";
	private final int sampleRate = 44100, channels = 2, bitrate = 128 * 1000;
	private final List<Client> clients = new ArrayList<Client>(4);
	private final Object lock = new Object();
	private static volatile AudioRecorder audioRecorder = null;
	private MediaFormat format;
	private AudioStream audioStream;

	/**
	 * 监听员，当监听员列表被填充时启动，监听员空则停止
	 *
	 */
	private static class Client {
		private OnStreamListener listener;
		/**
		 * True between this client's onStreamStarted and its onStreamStoped.
		 */
		private boolean started;

		Client(OnStreamListener l) {
			this.listener = l;
		}
	}

	private AudioRecorder() {}

	/**
	 * 获取AudioRecorder的实例，单例
	 * 
	 * @return 返回当前有效的实例
	 */
	public static AudioRecorder getInstance() {
		if (audioRecorder == null) {
			synchronized (AudioRecorder.class) {
				if (audioRecorder == null) {
					audioRecorder = new AudioRecorder();
				}
			}
		}
		return audioRecorder;
	}

	/**
	 * 启动录制操作. Synchronized, so two callers can't both create a stream; a stream that fails
	 * to start is dropped.
	 */
	private synchronized void start() {
		if (audioStream == null) {
			audioStream = new AudioStream(sampleRate, channels, bitrate);
			audioStream.setListener(this);
			try {
				audioStream.start();
			} catch (IllegalStateException e) {
				audioStream = null;
				throw e;
			}
		}
	}

	/**
	 * 停止录制操作, unless a client has joined since the last one left.
	 */
	private synchronized void stop() {
		if (audioStream != null && !isActivated()) {
			audioStream.stop();
			audioStream.setListener(null);
			audioStream = null;
		}
	}

	/**
	 * 添加音频监听员<br>
	 * 注意：外部不要使用长时间占用的接口，在数据发送完后尽快释放，否则会对当前灌入数据产生负面影响
	 * 
	 * @param l
	 *            监听员
	 */
	public void start(OnStreamListener l) {
		synchronized (lock) {
			// A listener that is already registered is ignored, so it gets only one
			// onStreamStarted.
			for (Client c : clients) {
				if (c.listener == l) {
					return;
				}
			}
			clients.add(new Client(l));// 新增
		}
		// Runs outside lock and creates the shared AudioStream only if none is running. If it
		// fails to start, the client is dropped and the caller gets the exception.
		try {
			start();
		} catch (IllegalStateException e) {
			stop(l);
			throw e;
		}
	}

	/**
	 * 停止一个客户端，如果所有会话结束则停止音频捕获
	 * 
	 * @param l
	 *            监听员
	 */
	public void stop(OnStreamListener l) {
		synchronized (lock) {
			for (Client c : clients) {
				if (c.listener == l) {
					// The loop breaks right after the removal, so the iterator never moves over
					// the changed list.
					clients.remove(c);
					if (c.started) {
						// A client that had started gets a final onStreamStoped before it is
						// dropped.
						c.listener.onStreamStoped(this);
						c.started = false;
					}
					break;
				}
			}
		}
		// When the last client leaves, the shared stream is stopped.
		if (clients.size() == 0) {
			stop();
		}
	}

	/**
	 * 当前是否激活状态
	 */
	public boolean isActivated() {
		synchronized (lock) {
			return clients.size() > 0;
		}
	}

	public boolean isActivated(OnStreamListener listener) {
		synchronized (lock) {
			boolean result = false;
			for (Client c : clients) {
				if (c.listener == listener) {
					result = true;
					break;
				}
			}
			return result;
		}
	}

	@Override
	public void onStreamStarted(MediaFormat format) {
		// Listeners are called while lock is held, so a slow listener delays every other client
		// and every start() or stop() caller.
		synchronized (lock) {
			this.format = format;
			// 通知当前所有监听器
			for (Client c : clients) {
				c.listener.onStreamStarted(this, format);
				c.started = true;
			}
		}
	}

	@Override
	public void onStreamData(byte[] buffer, int offset, int size, long presentationTimeUs, int flags) {
		synchronized (lock) {
			for (Client c : clients) {
				if (c.started) {
					c.listener.onStreamData(this, buffer, offset, size, presentationTimeUs, flags);
				} else {// 先发送开始后发送数据
					// A client added after the stream started receives the cached format before
					// its first data.
					c.listener.onStreamStarted(this, format);
					c.listener.onStreamData(this, buffer, offset, size, presentationTimeUs, flags);
					c.started = true;
				}
			}
		}
	}

	@Override
	public void onStreamStoped() {
		synchronized (lock) {
			// Cleared so a format from an ended stream is never sent to a client that joins later.
			format = null;
			// 通知当前所有监听器
			for (Client c : clients) {
				if (c.started) {
					c.listener.onStreamStoped(this);
					c.started = false;
				}
			}
		}
	}

	/**
	 * 拷贝音频数据并附加7字节的ADTS头
	 * 
	 * @param frameBuffer
	 *            源数据
	 * @param offset
	 *            源数据偏移量
	 * @param sampleSize
	 *            源数据大小
	 * @param acceptBuffer
	 *            结果数据，数据容量要比原始数据大7字节
	 * 
	 * @return 返回实际的数据长度
	 */
	public int copyWithHeader(byte[] frameBuffer, int offset, int sampleSize, byte[] acceptBuffer) {
		// acceptBuffer must hold sampleSize + 7 bytes. The data is copied in after the header.
		int length = sampleSize + 7;
		addADTSHeader(acceptBuffer, length);
		System.arraycopy(frameBuffer, offset, acceptBuffer, 7, sampleSize);
		return length;
	}

	/**
	 * 添加ADTS头
	 * 
	 * @param packet
	 *            数据buffer
	 * @param length
	 *            包含7字节头在内的帧长度
	 */
	private void addADTSHeader(byte[] packet, int length) {
		// AAC LC，44100Hz，双声道
		packet[0] = (byte) 0xFF;
		packet[1] = (byte) 0xF9;
		packet[2] = (byte) 0x50;
		// length is a 13-bit field: its top 2 bits go into byte 3, bits 3..10 into byte 4, and
		// bits 0..2 into the top of byte 5. For length 207, byte 4 is 25 and byte 5 is 0xFF.
		// Lengths of 8192 or more carry into the fixed bits of byte 3.
		packet[3] = (byte) (0x80 + (length >> 11));
		packet[4] = (byte) ((length & 0x7FF) >> 3);
		packet[5] = (byte) (((length & 7) << 5) + 0x1F);
		packet[6] = (byte) 0xFC;
	}

	/**
	 * 音频流监听器
	 */
	public interface OnStreamListener {
		/**
		 * 开始录音，准备可以接收编码后的data<br>
		 * 注意：如果重复调用{@link #start(OnStreamListener)}添加相同的监听器，这里只返回一次，<br>
		 * 
		 * @param recorder
		 *            回调的对象
		 * @param format
		 *            音频流数据格式
		 */
		void onStreamStarted(AudioRecorder recorder, MediaFormat format);

		/**
		 * 输出编码后的音频数据
		 * 
		 * @param recorder
		 *            数据来源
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
		void onStreamData(AudioRecorder recorder, byte[] buffer, int offset, int size, long presentationTimeUs, int flag);

		/**
		 * 编码结束
		 * 
		 * @param recorder
		 *            数据来源
		 */
		void onStreamStoped(AudioRecorder recorder);
	}

	/**
	 * 获取可用的码率
	 */
	public int getBitrate() {
		return bitrate;
	}

	/**
	 * 获取播放的声道数，1单声道 2立体声
	 */
	public int getChannels() {
		return channels;
	}

	/**
	 * 获取采样密度
	 */
	public int getSampleRate() {
		return sampleRate;
	}
}
