/*
 * Shows a full-screen replay of the drawing file named by the intent's URI, with a seek bar and
 * elapsed and total time labels. Playback starts once the DrawingView has a non-zero size, from
 * onStart or a layout change, and is torn down in onStop. Player callbacks run a 300 ms progress
 * poll on the view's handler, and releasing the seek bar seeks the player.
 */
package com.rentevio.drawing;

import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.support.annotation.Nullable;
import android.support.v7.app.AppCompatActivity;
import android.view.View;
import android.view.WindowManager;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.Toast;

import java.io.File;
import java.util.Locale;

/**
 * 画板回放播放器
 */
public class DrawingPlayerActivity extends AppCompatActivity
	implements View.OnLayoutChangeListener, DrawingPlayer.OnPlayerStateListener,
	SeekBar.OnSeekBarChangeListener {

	/**
	 * Reschedules itself every 300 ms until its callbacks are removed; when no player is running
	 * the bar and label show the full length.
	 */
	private final Runnable updateProgress = new Runnable() {
		@Override
		public void run() {
			if (isPlaying()) {
				seekBar.setProgress((int) player.getCurrentPosition());
				minLabel.setText(format(player.getCurrentPosition()));
			} else {
				seekBar.setProgress(seekBar.getMax());
				minLabel.setText(format(seekBar.getMax()));
			}
			handler.postDelayed(this, 300);
		}
	};

	private DrawingView drawingView;
	private DrawingPlayer player;
	private SeekBar seekBar;
	private Handler handler;
	private TextView minLabel;
	private TextView maxLabel;
	private Uri uri;

	@Override
	protected void onCreate(@Nullable Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// 全屏并保持屏幕常亮
		getWindow().addFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN |
		WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
		setContentView(R.layout.activity_drawing_player);
		drawingView = findViewById(R.id.drawingView);
		drawingView.setEnabled(false);
		drawingView.addOnLayoutChangeListener(this);
		seekBar = findViewById(R.id.seekBar);
		seekBar.setOnSeekBarChangeListener(this);
		minLabel = findViewById(R.id.min);
		maxLabel = findViewById(R.id.max);
		uri = getIntent().getData();
	}

	@Override
	protected void onNewIntent(Intent intent) {
		super.onNewIntent(intent);
		setIntent(intent);
		uri = intent.getData();
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		drawingView.removeOnLayoutChangeListener(this);
	}

	@Override
	protected void onStart() {
		super.onStart();
		// 大小已经明确调整开始播放
		if (!isPlaying() && drawingView.getWidth() > 0 && drawingView.getHeight() > 0) startPlayback();
	}

	@Override
	protected void onStop() {
		super.onStop();
		// Discards the player, so onStart builds a new one that replays from the beginning.
		stopPlayback();
	}

	@Override
	public void onLayoutChange(View v, int left, int top, int right, int bottom, int oldLeft, int oldTop, int oldRight, int oldBottom) {
		// The player scales to the size it captured at start, so a resize needs a fresh player.
		if (drawingView.getWidth() > 0 && drawingView.getHeight() > 0) {
			// 大小已经明确
			if (!isPlaying()) {
				startPlayback();
			} else if (player.getWidth() != drawingView.getWidth() || player.getHeight() != drawingView.getHeight()) {
				// 画板大小发生变化，重新开始播放
				stopPlayback();
				startPlayback();
			}
		}
	}

	@Override
	public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {

	}

	@Override
	public void onStartTrackingTouch(SeekBar seekBar) {

	}

	@Override
	public void onStopTrackingTouch(SeekBar seekBar) {
		// Progress is in milliseconds because onPrepared sets the maximum to the duration.
		if (isPlaying()) player.seekTo(seekBar.getProgress());
	}

	@Override
	public void onPrepared(DrawingPlayer player) {
		// Runs on the view's handler once the file is parsed; the handler is saved here, so the
		// progress poll and the null checks in onStoped and onError depend on this having run.
		seekBar.setMax((int) player.getDuration());
		maxLabel.setText(format(player.getDuration()));
		handler = drawingView.getHandler();
		handler.postDelayed(updateProgress, 300);
		updateProgress.run();
	}

	@Override
	public void onCompletion(DrawingPlayer mp) {
		updateProgress.run();
		handler.removeCallbacks(updateProgress);
	}

	@Override
	public void onStoped(DrawingPlayer player) {
		// 未准备完成时没有 handler
		if (handler != null) {
			updateProgress.run();
			handler.removeCallbacks(updateProgress);
		}
	}

	@Override
	public void onError(DrawingPlayer player) {
		if (handler != null) handler.removeCallbacks(updateProgress);
		Toast.makeText(this, R.string.drawing_player_error, Toast.LENGTH_SHORT).show();
	}

	private boolean isPlaying() {
		return player != null && player.isPlaying();
	}

	private void startPlayback() {
		// At most one player exists; its file comes from the path of the intent's URI, which
		// onNewIntent may replace.
		if (player == null) {
			player = new DrawingPlayer(new File(uri.getPath()))
				.setDrawingView(drawingView)
				.setOnPlayerStateListener(this);
			player.start();
		}
	}

	private void stopPlayback() {
		if (player != null) {
			player.stopPlayback();
			player = null;
		}
	}

	private String format(long milliSeconds) {
		// Example: 3725000 ms is 3725 s, giving 1 h 2 min 5 s and "01:02:05"; 65000 ms gives
		// "01:05".
		int time = (int) (milliSeconds / 1000);
		int seconds = time % 60;
		int minutes = (time / 60) % 60;
		int hours = time / 3600;
		if (hours > 0) {
			return String.format(Locale.US, "%02d:%02d:%02d", hours, minutes, seconds);
		} else {
			return String.format(Locale.US, "%02d:%02d", minutes, seconds);
		}
	}
}
