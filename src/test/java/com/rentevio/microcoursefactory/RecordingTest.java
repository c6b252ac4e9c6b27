/*
 * Drives MainActivity's screen recorder end to end under Robolectric. start() installs fake codecs
 * and microphone samples, binds the real ScreenRecorderService and launches the activity, and
 * record() walks the popup and the media projection dialog to grant capture. The tests then reach
 * the service's private binder and recorder by reflection, feed encoded frames straight into its
 * video encoder at chosen presentation times, and check the popup, notifications, output files and
 * the recorder's own fields. The service and activity fields are set only by start(), so every
 * test calls it before any other helper, and tearDown relies on that.
 */
package com.rentevio.microcoursefactory;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.compat.Compatibility;
import android.content.Context;
import android.content.Intent;
import android.media.MediaCodec;
import android.net.Uri;
import android.os.Environment;
import android.view.View;
import android.widget.TextView;

import com.rentevio.drawing.Touch;
import com.rentevio.media.Codecs;
import com.rentevio.media.Microphone;
import com.rentevio.media.ScreenDevice;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.annotation.Config;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.ShadowWindowManagerImpl;
import org.robolectric.util.ReflectionHelpers;

import java.io.File;
import java.util.List;

/**
 * Microphone is registered as a Robolectric shadow; start() queues its samples through
 * Microphone.play.
 */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = Microphone.class)
public class RecordingTest {

    private final Application app = RuntimeEnvironment.getApplication();
    private ServiceController<ScreenRecorderService> service;
    private MainActivity activity;

    /**
     * Takes the last view added to the window manager, so it assumes the recorder popup is the
     * most recently shown window; with no windows added, get(-1) throws.
     */
    private View popup() {
        ShadowWindowManagerImpl wm = Shadow.extract(activity.getSystemService(Context.WINDOW_SERVICE));
        List<View> views = wm.getViews();
        return views.get(views.size() - 1);
    }

    /**
     * Follows the service's private binder field to its recorder field; the result is null when no
     * recording was started, which the refused-capture test asserts.
     */
    private Object screenRecorder() {
        Object binder = ReflectionHelpers.getField(service.get(), "binder");
        return ReflectionHelpers.getField(binder, "recorder");
    }

    @After
    public void tearDown() {
        // the service's end finishes any recording still running
        service.destroy();
        // Clears compat change overrides so those applied in start() do not carry into the next
        // test.
        Compatibility.clearOverrides();
    }

    /**
     * Waits, running the main thread, until the recorder's encoder and muxer run.
     */
    private static void awaitEncoding(Object screenRecorder) throws InterruptedException {
        // Polls the recorder's private mMuxerStarted flag; every test waits here before calling
        // frame().
        Touch.await(() -> (Boolean) ReflectionHelpers.getField(screenRecorder, "mMuxerStarted"));
    }

    /**
     * An encoded frame that the screen's encoder puts out at the given time.
     */
    private static void frame(Object screenRecorder, long presentationTimeUs, boolean keyFrame) {
        // Every frame carries the same fixed payload; only the presentation time and the key-frame
        // flag vary, and those two drive the recorder's pause, resume and limit logic.
        Codecs.output(ReflectionHelpers.getField(screenRecorder, "mVideoEncoder"), new byte[]{0, 0, 0, 1, 0x65, 1, 2, 3},
                presentationTimeUs, keyFrame ? MediaCodec.BUFFER_FLAG_KEY_FRAME : 0);
    }

    private MainActivity start(File recordingDir) {
        // Compat changes, codecs and microphone samples are set up before the service and activity
        // exist, so both see them from creation on.
        ScreenDevice.compatChangesOfTargetSdk28();
        Codecs.install();
        Microphone.play((short) 1000, (short) -1000);
        Arguments arguments = new Arguments();
        arguments.recordingDir = recordingDir;
        // The service is built and its binder registered before the activity is set up, so the
        // activity's bindService call receives that binder.
        service = RecorderServiceBinding.bind();
        activity = Robolectric.buildActivity(MainActivity.class, new Intent().putExtra("arguments", arguments)).setup().get();
        // Runs the main looper for 600 ms so work posted during setup has run before the test
        // starts clicking.
        Touch.idle(600);
        return activity;
    }

    /**
     * Record in the popup, then the system's capture dialog granting the projection.
     */
    private void record() {
        activity.findViewById(R.id.recorder).performClick();
        popup().findViewById(R.id.record).performClick();
        // Clicking record starts MediaProjectionActivity, which in turn asks for the system
        // capture intent for a result.
        Intent projection = shadowOf(app).getNextStartedActivity();
        assertEquals(MediaProjectionActivity.class.getName(), projection.getComponent().getClassName());
        ActivityController<MediaProjectionActivity> dialog = Robolectric.buildActivity(MediaProjectionActivity.class, projection).setup();
        Intent capture = shadowOf(dialog.get()).getNextStartedActivityForResult().intent;
        // RESULT_OK with granted projection data lets recording begin; the refused-capture test
        // sends RESULT_CANCELED instead.
        shadowOf(dialog.get()).receiveResult(capture, Activity.RESULT_OK, ScreenDevice.projectionGranted());
        Touch.idle(100);
        assertTrue(dialog.get().isFinishing());
    }

    private TextView pauseButton() {
        return popup().findViewById(R.id.pauseAndResume);
    }

    /**
     * Lets the popup's poller (every 330 ms) read the service.
     */
    private void poll() {
        // 400 ms is longer than the 330 ms interval, so at least one poll runs.
        Touch.idle(400);
    }

    @Test
    public void recordPauseResumeStopAndPlayBack() throws Exception {
        File dir = new File(app.getCacheDir(), "recordings");
        start(dir);
        record();
        Object recorder = screenRecorder();
        assertNotNull(recorder);
        // The recorder button turns activated once recording is running; the stop steps below wait
        // for it to clear.
        Touch.await(() -> activity.findViewById(R.id.recorder).isActivated());
        assertNotNull(shadowOf(service.get()).getLastForegroundNotification());
        assertEquals(app.getString(R.string.recorder_notification_recording),
                shadowOf(service.get()).getLastForegroundNotification().extras.getCharSequence(Notification.EXTRA_TEXT).toString());

        awaitEncoding(recorder);
        frame(recorder, 5_000_000, true);
        frame(recorder, 7_000_000, false);
        activity.findViewById(R.id.recorder).performClick();
        // The timer counts from the first frame: 7_000_000 − 5_000_000 µs is 2 s, shown as
        // "00:02".
        Touch.await(() -> "00:02".equals(((TextView) popup().findViewById(R.id.time)).getText().toString()));
        assertEquals(app.getString(R.string.record_pause), pauseButton().getText().toString());

        // pause takes effect at the next frame; frames while paused are dropped
        pauseButton().performClick();
        frame(recorder, 8_000_000, false);
        Touch.await(() -> app.getString(R.string.record_resume).equals(pauseButton().getText().toString()));
        frame(recorder, 20_000_000, false);
        pauseButton().performClick();
        // resume waits for a key frame, which continues from where the pause began
        frame(recorder, 21_000_000, false);
        frame(recorder, 22_000_000, true);
        frame(recorder, 23_000_000, false);
        // A getPts of 3 s, far below the 23 s raw time of the last frame, shows the paused span
        // was taken out of the output timeline.
        Touch.await(() -> ((Long) ReflectionHelpers.callInstanceMethod(recorder, "getPts")) == 3_000_000L);

        activity.findViewById(R.id.recorder).performClick();
        // Polling first lets the popup learn the service is recording, so the record button now
        // stops it.
        poll();
        popup().findViewById(R.id.record).performClick();
        Touch.await(() -> !activity.findViewById(R.id.recorder).isActivated());
        // Exactly one Course_*.mp4 file must land in the given recordingDir.
        File[] files = dir.listFiles();
        assertEquals(1, files.length);
        assertTrue(files[0].getName().matches("Course_.*\\.mp4"));
        assertTrue(files[0].length() > 0);
        NotificationManager notifications = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
        Notification finished = shadowOf(notifications).getAllNotifications().get(0);
        assertEquals(app.getString(R.string.recorder_notification_title), finished.extras.getCharSequence(Notification.EXTRA_TITLE).toString());

        // After a finished recording the popup's pause button becomes a playback button that opens
        // PlayerActivity on the file just written.
        activity.findViewById(R.id.recorder).performClick();
        poll();
        assertEquals(app.getString(R.string.playback), pauseButton().getText().toString());
        pauseButton().performClick();
        Intent player = shadowOf(activity).getNextStartedActivity();
        assertEquals(PlayerActivity.class.getName(), player.getComponent().getClassName());
        assertEquals(Uri.fromFile(files[0]), player.getData());
    }

    private static boolean keepsStaticFrame(Object recorder) {
        // mKeepStaticFrame is an AtomicBoolean, read here without changing it.
        return ((java.util.concurrent.atomic.AtomicBoolean) ReflectionHelpers.getField(recorder, "mKeepStaticFrame")).get();
    }

    @Test
    public void losingWindowFocusKeepsAStaticFrameAndRegainingClearsItLater() throws Exception {
        start(null);
        record();
        Object recorder = screenRecorder();
        awaitEncoding(recorder);
        activity.onWindowFocusChanged(false);
        // Losing focus sets the flag at once, with no delay.
        assertTrue(keepsStaticFrame(recorder));
        activity.onWindowFocusChanged(true);
        // Still set after 400 ms and clear after 600 ms in total, so the delayed clear fires after
        // more than 400 ms and within 600 ms.
        Touch.idle(400);
        assertTrue(keepsStaticFrame(recorder));
        Touch.idle(200);
        assertFalse(keepsStaticFrame(recorder));
        // a loss within the 500 ms cancels the pending clear
        activity.onWindowFocusChanged(false);
        activity.onWindowFocusChanged(true);
        activity.onWindowFocusChanged(false);
        Touch.idle(600);
        // Focus lost again right after regaining, so the pending clear never ran and the flag is
        // still set 600 ms later.
        assertTrue(keepsStaticFrame(recorder));

        // a crop recorder that quits before the main thread has set up its GL
        File file = new File(app.getCacheDir(), "quit.mp4");
        ScreenRecorder early = new ScreenRecorder(app, ScreenDevice.projection(app), 320, 480, 15, 1_000_000, file.getPath());
        early.setCropRect(new android.graphics.Rect(0, 0, 320, 480));
        early.start();
        early.quit();
        // No assertion follows; this part passes as long as quitting early and then running the
        // main thread throws nothing.
        Touch.idle(100);
    }

    @Test
    public void aTrialRecordingStopsAt120Seconds() throws Exception {
        start(null);
        record();
        Object recorder = screenRecorder();
        awaitEncoding(recorder);
        frame(recorder, 1_000_000, true);
        // 120_000_000 − 1_000_000 µs is 119 s of recording, under the limit, so the recorder stays
        // active through the next second of polling.
        frame(recorder, 120_000_000, false);
        Touch.idle(1100);
        assertTrue(activity.findViewById(R.id.recorder).isActivated());
        // 121 − 1 s reaches 120 s, which stops the recording and shows the limit toast.
        frame(recorder, 121_000_000, false);
        Touch.await(() -> !activity.findViewById(R.id.recorder).isActivated());
        assertEquals(app.getString(R.string.toast_recorder_limit), ShadowToast.getTextOfLatestToast());
        // without a recording dir the file goes to Movies
        File movies = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_MOVIES);
        // Exactly one file must appear in the public Movies directory.
        assertEquals(1, movies.listFiles().length);
    }

    @Test
    public void theSelfieToggleShowsTheCameraAndARefusedCaptureRecordsNothing() {
        start(null);
        View preview = activity.findViewById(R.id.cameraPreview);
        activity.findViewById(R.id.recorder).performClick();
        View selfie = popup().findViewById(R.id.selfie);
        assertFalse(selfie.isActivated());
        // Each click on the selfie toggle flips between showing the camera preview and hiding it
        // with GONE.
        selfie.performClick();
        assertTrue(selfie.isActivated());
        assertEquals(View.VISIBLE, preview.getVisibility());
        selfie.performClick();
        assertEquals(View.GONE, preview.getVisibility());

        popup().findViewById(R.id.record).performClick();
        Intent projection = shadowOf(app).getNextStartedActivity();
        ActivityController<MediaProjectionActivity> dialog = Robolectric.buildActivity(MediaProjectionActivity.class, projection).setup();
        Intent capture = shadowOf(dialog.get()).getNextStartedActivityForResult().intent;
        // A cancelled capture returns null data.
        shadowOf(dialog.get()).receiveResult(capture, Activity.RESULT_CANCELED, null);
        Touch.idle(100);
        assertTrue(dialog.get().isFinishing());
        // No recorder is created and the recorder button never turns activated.
        assertEquals(null, screenRecorder());
        assertFalse(activity.findViewById(R.id.recorder).isActivated());
    }
}
