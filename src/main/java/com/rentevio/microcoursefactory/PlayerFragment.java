/*
 * Plays one video URI in a VideoView with a tap-to-show controller made of a seek bar, time labels
 * and a play/pause button. When shown, the controller is refreshed every 200 ms by a main-thread
 * Runnable and hides itself 5 seconds after the last touch or seek. The playback position and
 * whether the user paused are kept across fragment pause and recreation; the position is applied
 * once the player reports it is prepared. Completion or an error clears the prepared flag, so the
 * next play reloads the URI, and completion asks the parent fragment or host context to close the
 * player.
 */
package com.rentevio.microcoursefactory;

import android.content.Context;
import android.media.MediaPlayer;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.support.v4.app.Fragment;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.VideoView;

import com.rentevio.common.utils.Util;

public class PlayerFragment extends BaseFragment implements MediaPlayer.OnPreparedListener, MediaPlayer.OnCompletionListener, MediaPlayer.OnErrorListener, View.OnTouchListener {
    private static final String TAG = PlayerFragment.class.getSimpleName();

    public static final String DATA_URI = "data_uri";

    /**
     * Bound to the main looper so updateTask always touches views on the UI thread.
     */
    private final Handler handler = new Handler(Looper.getMainLooper());

    private VideoView videoView;

    private View controller;
    private TextView timeTextView;
    private TextView durationTextView;
    private SeekBar seekBar;
    private ImageView playback;

    /**
     * Playback position in milliseconds, recorded by pause() and saved state; onPrepared seeks to
     * it once and then clears it.
     */
    private int position;
    private Uri uri;
    /**
     * Wall-clock time after which updateTask hides the controller; each showController call moves
     * it 5 seconds ahead.
     */
    private long stopTime;
    /**
     * Set only by the play/pause button; it keeps resume() from restarting a video the user
     * stopped.
     */
    private boolean userPaused;
    /**
     * False after completion or an error, which makes togglePlayPause set the URI again before
     * starting.
     */
    private boolean prepared;

    /**
     * Restarts playback unless the user paused it; in that case the controller is shown instead,
     * so the paused state is visible.
     */
    public void resume() {
        if (videoView != null && !videoView.isPlaying()) {
            if (!userPaused) {
                videoView.start();
            } else {
                showController();
            }
        }
    }

    /**
     * Records the position in every case: it pauses and reads the position if playing, just reads
     * it if stopped, and falls back to 0 when there is no view.
     */
    public void pause() {
        if (videoView != null && videoView.isPlaying()) {
            videoView.pause();
            position = videoView.getCurrentPosition();
        } else if (videoView != null) {
            position = videoView.getCurrentPosition();
        } else {
            position = 0;
        }
    }

    private void togglePlayPause() {
        if (videoView != null) {
            if (videoView.isPlaying()) {
                videoView.pause();
                userPaused = true;
            } else {
                if (!prepared) { // 重新加载数据
                    videoView.setVideoURI(uri);
                }
                videoView.start();
                userPaused = false;
            }
        }
    }

    /**
     * Reads the current position once, so the seek bar and the time label show the same value.
     */
    private void updateViews() {
        int position = videoView.getCurrentPosition();
        // 更新进度条
        seekBar.setProgress(position);
        // 更新时间
        timeTextView.setText(Util.generateTime(position));
        durationTextView.setText(Util.generateTime(videoView.getDuration()));
        // 正在播放改变播放/暂停的Icon
        if (videoView.isPlaying()) {
            playback.setImageResource(R.mipmap.movie_playview_pause);
        } else {
            playback.setImageResource(R.mipmap.movie_playview_play);
        }
    }

    /**
     * Removing the callback before posting keeps a single refresh loop running, even when touches
     * arrive in quick succession.
     */
    private void showController() {
        controller.setVisibility(View.VISIBLE);
        handler.removeCallbacks(updateTask);
        handler.post(updateTask);
        stopTime = System.currentTimeMillis() + 5000;
    }

    private void hideController() {
        controller.setVisibility(View.GONE);
        handler.removeCallbacks(updateTask);
    }

    /**
     * Example: shown at t=0, the task refreshes about every 200 ms until the first run after
     * t=5000, which hides the controller and ends the loop.
     */
    private final Runnable updateTask = new Runnable() {

        @Override
        public void run() {
            if (System.currentTimeMillis() > stopTime) {
                hideController();
            } else {
                updateViews();
                handler.postDelayed(this, 200);
            }
        }
    };

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Bundle args = getArguments();
        if (args != null) {
            uri = args.getParcelable(DATA_URI);
        }
    }

    @Nullable
    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {

        // Restores the pause flag and position; the position then waits until onPrepared to be
        // applied.
        if (savedInstanceState != null) {
            userPaused = savedInstanceState.getBoolean("user_paused", false);
            position = savedInstanceState.getInt("position", 0);
        }

        View view = inflater.inflate(R.layout.activity_player, container, false);
        controller = view.findViewById(R.id.controller);
        playback = view.findViewById(R.id.playback);
        timeTextView = view.findViewById(R.id.time);
        durationTextView = view.findViewById(R.id.duration);
        seekBar = view.findViewById(R.id.seekBar);
        videoView = view.findViewById(R.id.videoView);
        videoView.setOnPreparedListener(this);
        videoView.setOnCompletionListener(this);
        videoView.setOnErrorListener(this);
        videoView.setOnTouchListener(this);
        videoView.setVideoURI(uri);
        playback.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                togglePlayPause();
            }
        });
        seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
            @Override
            public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                // Only user drags seek; each drag step also pushes back the hide deadline.
                if (fromUser) {
                    videoView.seekTo(progress);
                    showController();
                }
            }

            @Override
            public void onStartTrackingTouch(SeekBar seekBar) {
                // Dragging pauses playback and records the position; releasing resumes unless the
                // user had paused.
                pause();
            }

            @Override
            public void onStopTrackingTouch(SeekBar seekBar) {
                resume();
            }
        });
        return view;
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        outState.putBoolean("user_paused", userPaused);
        outState.putInt("position", position);
    }

    @Override
    public void onPause() {
        super.onPause();
        // Hiding first stops the refresh loop before playback is paused.
        hideController();
        pause();
    }

    @Override
    public void onResume() {
        super.onResume();
        resume();
    }

    @Override
    public void onPrepared(final MediaPlayer player) {
        prepared = true;
        // Seeks only to a non-zero saved position, then clears it so a later prepare starts from
        // the beginning.
        if (position > 0) {
            videoView.seekTo(position);
            position = 0;
        }
        // The bar's maximum is the duration in milliseconds, so a progress value can go straight
        // to seekTo.
        seekBar.setMax(videoView.getDuration());
        seekBar.setProgress(position);
        handleTaskInForeground(new Runnable() {
            @Override
            public void run() {
                updateViews();
            }
        });
    }

    @Override
    public void onCompletion(MediaPlayer player) {
        // Clearing prepared and position means the next play reloads the URI and starts from 0.
        prepared = false;
        position = 0;
        videoView.stopPlayback();
        handleTaskInForeground(new Runnable() {
            @Override
            public void run() {
                updateViews();
            }
        });
        onRequestClose();
    }

    @Override
    public boolean onError(MediaPlayer player, final int what, int extra) {
        prepared = false;
        position = 0;
        handleTaskInForeground(new Runnable() {
            @Override
            public void run() {
                updateViews();
            }
        });
        // Returns true for server-died and unknown errors, marking them handled. Other codes
        // return false, which leaves them to the VideoView's own error handling.
        if (what == MediaPlayer.MEDIA_ERROR_SERVER_DIED) {
            Log.e(TAG, "Media Error,Server Died" + extra);
            return true;
        } else if (what == MediaPlayer.MEDIA_ERROR_UNKNOWN) {
            Log.e(TAG, "Media Error,Error Unknown " + extra);
            return true;
        }
        return false;
    }

    @Override
    public boolean onTouch(View view, MotionEvent event) {
        if (event.getAction() == MotionEvent.ACTION_DOWN) {
            showController();
        }
        // Returns false so the touch is not consumed and still reaches the VideoView.
        return false;
    }

    public static interface OnRequestClosePlayerListener {
        public void onRequestClosePlayer();
    }

    private void onRequestClose() {
        Fragment fragment = getParentFragment();
        // The parent fragment is asked first; if it does not implement the listener, the host
        // context is asked; if neither does, nothing happens.
        if (fragment != null && fragment instanceof OnRequestClosePlayerListener) {
            ((OnRequestClosePlayerListener) fragment).onRequestClosePlayer();
            return;
        }
        Context context = getContext();
        if (context != null && context instanceof OnRequestClosePlayerListener) {
            ((OnRequestClosePlayerListener) context).onRequestClosePlayer();
            return;
        }
    }
}
