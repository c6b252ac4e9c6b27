/*
 * Replays a recorded drawing from a JSON file onto a DrawingView, timing each step against its
 * recorded timestamp. start() takes the view's handler and size on the caller's thread and starts
 * a thread that executes run(). run() parses the file and posts every draw, undo, redo, clear,
 * background and brush change to that handler, so they apply in order on its thread. The listener
 * gets prepared, completion and error through the handler, but stopped directly from
 * stopPlayback(). seekTo() stops the thread and starts it again at a new position.
 */
package com.rentevio.drawing;

import android.os.Handler;
import android.os.SystemClock;
import android.util.Log;

import com.rentevio.drawing.brush.Brush;
import com.rentevio.drawing.util.Helper;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.lang.ref.SoftReference;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * 画板回放器
 */
class DrawingPlayer implements Runnable {

	/**
	 * 播放器状态侦听器
	 */
	interface OnPlayerStateListener {
		void onPrepared(DrawingPlayer mp);
		void onCompletion(DrawingPlayer mp);
		void onError(DrawingPlayer mp);
		void onStoped(DrawingPlayer mp);
	}

	private final File file;
	private Handler handler;
	private int width;
	private int height;
	/**
	 * Held softly so the player does not keep the view alive; each posted task fetches it again
	 * and drops its step if it is gone.
	 */
	private SoftReference<DrawingView> sDrawingView;
	private OnPlayerStateListener listener;
	/**
	 * Non-null from start() until stopPlayback(), even after run() has returned, and isPlaying()
	 * reports exactly that.
	 */
	private Thread thread;
	/**
	 * Total length in milliseconds, read from the file in run(); it is zero before that and after
	 * a stop, which makes getCurrentPosition() return 0.
	 */
	private long duration;
	private long startMoment;
	/**
	 * Playback position the thread starts from; seekTo() sets it before restarting, otherwise
	 * run() replaces it with the file's startPTS.
	 */
	private long startPosition;

	DrawingPlayer(File file) {
		this.file = file;
	}

	DrawingPlayer setDrawingView(DrawingView dv) {
		sDrawingView = new SoftReference<>(dv);
		return this;
	}

	DrawingPlayer setOnPlayerStateListener(OnPlayerStateListener listener) {
		this.listener = listener;
		return this;
	}

	/**
	 * Call only once the view is attached and laid out, because the recorded coordinates are
	 * scaled by the size captured here. The view is reset, so every start redraws from an empty
	 * board. Invalid parameters call onError directly on the caller's thread rather than posting
	 * it.
	 */
	void start() {
		DrawingView dv = sDrawingView.get();
		if (dv != null) {
			handler = dv.getHandler();
			width = dv.getWidth();
			height = dv.getHeight();
			dv.reset();
		}
		if (width <= 0 || height <= 0 || handler == null) {
			Log.e(getClass().getSimpleName(), "画板参数无效");
			if (listener != null) listener.onError(this);
			return;
		}
		if (thread == null || !thread.isAlive()) {
			thread = new Thread(this);
			thread.start();
			Log.i(getClass().getSimpleName(), "start");
		}
	}

	boolean isPlaying() {
		return thread != null;
	}

	/**
	 * Blocks until the playback thread ends; the interrupt wakes its Thread.sleep, and run() exits
	 * through the InterruptedException branch with no error callback.
	 */
	void stopPlayback() {
		if (thread != null) {
			thread.interrupt();
			try {
				thread.join();
			} catch (InterruptedException e) {
				e.printStackTrace();
			}
			thread = null;
			duration = 0;
			startPosition = 0;
			Log.i(getClass().getSimpleName(), "stopPlayback");
			if (listener != null) listener.onStoped(this);
		}
	}

	/**
	 * stopPlayback() zeroes startPosition, so it is set afterwards; start() then resets the view
	 * and run() replays instantly everything from the last Clear at or before msec, waiting only
	 * for later steps. Ignored when not playing or when msec is at or past the end.
	 */
	void seekTo(long msec) {
		if (isPlaying() && msec < duration) {
			stopPlayback();
			startPosition = msec;
			start();
		}
	}

	long getCurrentPosition() {
		if (duration > 0) {
			// Example: startPosition 5000 and 1200 ms elapsed since startMoment with duration 6000
			// gives 6200, capped to 6000.
			return Math.min(SystemClock.uptimeMillis() - startMoment + startPosition, duration);
		}
		return 0;
	}

	long getDuration() {
		return duration;
	}

	int getWidth() {
		return width;
	}

	int getHeight() {
		return height;
	}

	private void notifyPrepared() {
		// Notifications are posted, so callbacks run on the view's handler thread after any
		// drawing steps posted earlier.
		handler.post(new Runnable() {
			public void run() {
				if (listener != null) listener.onPrepared(DrawingPlayer.this);
			}
		});
	}

	private void notifyError() {
		handler.post(new Runnable() {
			public void run() {
				if (listener != null) listener.onError(DrawingPlayer.this);
			}
		});
	}

	private void notifyCompletion() {
		handler.post(new Runnable() {
			public void run() {
				if (listener != null) listener.onCompletion(DrawingPlayer.this);
			}
		});
	}

	// 绘画开始
	private void drawBegin(final float x, final float y) {
		handler.post(new Runnable() {
			public void run() {
				DrawingView dv = sDrawingView.get();
				if (dv != null) dv.onDrawBegin(x, y);
			}
		});
	}

	// 绘画移动
	private void drawMove(final float x, final float y) {
		handler.post(new Runnable() {
			public void run() {
				DrawingView dv = sDrawingView.get();
				if (dv != null) dv.onDrawMove(x, y);
			}
		});
	}

	// 绘画结束
	private void drawEnd(final float x, final float y) {
		handler.post(new Runnable() {
			public void run() {
				DrawingView dv = sDrawingView.get();
				if (dv != null) dv.onDrawEnd(x, y, DrawingLayout.Reason.Draw);
			}
		});
	}

	// 撤销
	private void undo() {
		handler.post(new Runnable() {
			public void run() {
				DrawingView dv = sDrawingView.get();
				if (dv != null) dv.undo();
			}
		});
	}

	// 重做
	private void redo() {
		handler.post(new Runnable() {
			public void run() {
				DrawingView dv = sDrawingView.get();
				if (dv != null) dv.redo();
			}
		});
	}

	// 清空画板
	private void clear() {
		handler.post(new Runnable() {
			public void run() {
				DrawingView dv = sDrawingView.get();
				if (dv != null) dv.clear();
			}
		});
	}

	// 设置背景颜色
	private void setBackground(final int color) {
		handler.post(new Runnable() {
			public void run() {
				DrawingView dv = sDrawingView.get();
				if (dv != null) dv.setBackgroundColor(color);
			}
		});
	}

	// 设置画笔属性
	private void setBrush(final float size, final int color, final boolean eraser) {
		// The view's current brush is changed and set back, so its other properties carry over
		// between steps.
		handler.post(new Runnable() {
			public void run() {
				DrawingView dv = sDrawingView.get();
				if (dv != null) {
					Brush brush = dv.getBrush();
					brush.setSize(size);
					brush.setColor(color);
					brush.setIsEraser(eraser);
					dv.setBrush(brush);
				}
			}
		});
	}

	// 查找上一个 Clear 动作的位置
	private int findLastClearStepIndex(JSONArray steps, long pts) {
		// Skipping to the latest Clear avoids replaying strokes it wiped; on any JSON error, or
		// with no such Clear, the result 0 replays from the first step.
		try {
			for (int i = steps.length() - 1; i >= 0; i--) {
				JSONObject step = steps.getJSONObject(i);
				if (step.getLong("pts") <= pts) {
					History.Action action = History.Action.valueOf(step.getString("action"));
					if (action == History.Action.Clear) return i;
				}
			}
		} catch (Exception e) {e.printStackTrace();}
		return 0;
	}

	@Override
	public void run() {
		if (file.exists() && file.isFile()) {
			FileInputStream fis = null;
			try {
				fis = new FileInputStream(file);
				byte[] buffer = new byte[(int)file.length()];
				// The file is read in one call; if fewer bytes arrive, nothing is parsed and no
				// callback fires.
				if (buffer.length == fis.read(buffer) ) {
					JSONObject json = new JSONObject(new String(buffer));
					JSONArray steps = json.getJSONArray("steps");// 动作集合
					duration = json.getLong("duration");
					startMoment = SystemClock.uptimeMillis();
					notifyPrepared();
					setBackground(Helper.parseColor(json.getString("background")));
					if (steps != null) {
						// 查找最后一个清空指令
						int clearIndex = findLastClearStepIndex(steps, startPosition);
						// 计算初始的播放位置
						if (startPosition == 0) startPosition = json.getLong("startPTS");
						// On a first start the Clear search above ran with position 0, before
						// startPTS was applied, so only a Clear at pts 0 or earlier moves the
						// starting index.
						long nextPTS;
						for (int i = clearIndex; i < steps.length(); i++) {
							JSONObject step = steps.getJSONObject(i);
							History.Action action = History.Action.valueOf(step.getString("action"));
							nextPTS = step.getLong("pts");
							// Steps stamped before startPosition run at once, fast-forwarding to
							// the seek point; later ones sleep until the position reaches their
							// pts, e.g. position 5000 and pts 7000 sleeps about 2000 ms,
							// rechecking in case sleep ends early.
							if (nextPTS >= startPosition) {
								for (; getCurrentPosition() < nextPTS; Thread.sleep(Math.max(nextPTS - getCurrentPosition(), 0))) ;
							}
							if (action == History.Action.Undo) {
								undo();
							} else if (action == History.Action.Redo) {
								redo();
							} else if (action == History.Action.Clear) {
								clear();
							} else {
								// 设置画笔
								float size = (float) step.getDouble("size") * height;
								// Size is stored relative to the height and points relative to
								// width and height, so replay scales to the view's size.
								int color = Helper.parseColor(step.getString("color"));
								setBrush(size, color, action == History.Action.Erase);
								// 绘制点
								JSONArray points = step.getJSONArray("points");
								if (points.length() > 0) {
									for (int j = 0; j < points.length(); j++) {
										JSONObject point = points.getJSONObject(j);
										nextPTS = point.getLong("pts");
										if (nextPTS >= startPosition) {
											for (; getCurrentPosition() < nextPTS; Thread.sleep(Math.max(nextPTS - getCurrentPosition(), 0)));
										}
										// Point 0 begins the stroke and the last ends it; moves
										// start at index 2, so index 1 is drawn only when it is
										// last, and a one-point stroke gets begin and end at the
										// same spot.
										if (j == 0) drawBegin((float) point.getDouble("x") * width, (float) point.getDouble("y") * height);
										if (j == points.length() - 1) drawEnd((float) point.getDouble("x") * width, (float) point.getDouble("y") * height);
										else if (j >= 2)
											drawMove((float) point.getDouble("x") * width, (float) point.getDouble("y") * height);
									}
								}
							}
						}
					}
					notifyCompletion();
				}
			}  catch (Exception  e) {
				e.printStackTrace();
				// A stopPlayback interrupt is no error.
				if (!(e instanceof InterruptedException)) notifyError();
			} finally {
				if (fis != null) {
					try {
						fis.close();
					} catch (IOException e) {
						e.printStackTrace();
					}
				}
			}
		}
	}
}
