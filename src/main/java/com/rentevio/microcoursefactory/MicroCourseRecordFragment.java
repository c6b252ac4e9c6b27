/*
 * Hosts a course-recording screen: files picked through an external app are shown in a content
 * layer, with a drawing overlay and a draggable front-camera preview on top, while a bound
 * IScreenRecorder service captures the screen. RecordEventHandler is registered as both a
 * broadcast receiver and a service connection in onCreateView and must be unregistered and unbound
 * in onDestroyView. It writes recorder, isRecording and isPaused into the fragment, and each write
 * is followed by updateViews refreshing the popup controls. While recording, updateTimeHander
 * polls the service every 330 ms for the elapsed time and pause state. Focus and lifecycle changes
 * call the recorder's keepStaticFrame/clearStaticFrame and pause or resume video content.
 */
package com.rentevio.microcoursefactory;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.graphics.Bitmap;
import android.graphics.Rect;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.os.Message;
import android.os.RemoteException;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;
import android.util.Log;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.ImageView;
import android.widget.TextView;

import com.android.grafika.CameraUtils;
import com.bumptech.glide.Glide;
import com.bumptech.glide.request.RequestOptions;
import com.bumptech.glide.request.target.SimpleTarget;
import com.bumptech.glide.request.transition.Transition;
import com.bumptech.glide.signature.MediaStoreSignature;
import com.rentevio.common.utils.BitmapUtil;
import com.rentevio.common.utils.FileUtil;
import com.rentevio.common.utils.Util;
import com.rentevio.common.widget.FloatFrameLayout;
import com.rentevio.common.widget.PopupWindow;
import com.rentevio.drawing.DrawingView;
import com.rentevio.drawing.brush.Brush;
import com.rentevio.screenrecorder.IScreenRecorder;
import com.journeyapps.barcodescanner.CameraPreview;
import com.journeyapps.barcodescanner.camera.CameraSettings;

import java.io.File;
import java.lang.ref.SoftReference;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;

/**
 * All menu buttons share this class as their click listener and are told apart by id in onClick; a
 * PlayerFragment shown as content calls onRequestClosePlayer to be removed.
 */
public class MicroCourseRecordFragment extends BaseFragment implements View.OnClickListener, PlayerFragment.OnRequestClosePlayerListener {

    /**
     * When this fragment argument is true, onCreateView hides the whole menu layer.
     */
    static final String ARG_HIDE_MENUS = "hide_menus";
    /**
     * Extensions are lowercase and matched exactly, so they depend on getFileSuffix lowercasing
     * the name first.
     */
    private static final String[] SUPPORT_IMAGE_TYPE_ARRAY = new String[]{"jpg", "png", "bmp", "gif"};
    private static final String[] SUPPORT_AUDIO_TYPE_ARRAY = new String[]{"aac", "m4a", "mp3", "wav", "flac", "amr", "ogg"};
    private static final String[] SUPPORT_VIDEO_TYPE_ARRAY = new String[]{"mp4", "avi", "mkv", "mov", "flv", "mpg", "vob"};
    /**
     * Used both for the external file chooser and for the external capture picker, so both results
     * take the same "uri" extra path in onActivityResult.
     */
    private static final int PICK_FILE = 101;
    private static final int TAKE_PHOTO = 102;
    /**
     * Holds the target of the local capture started in onClick until onActivityResult reads it;
     * being static, every instance shares it.
     */
    private static Uri photoUri;
    private ViewGroup menuLayer;
    private ViewGroup contentLayer;
    private ViewGroup topLayer;
    private View screenshotPreview;
    private View brush;
    private View mediaRecorder;
    private CameraPreview cameraPreview;

    /**
     * Copies of the service's state, set by broadcasts, by the binding and by the timer's polling;
     * they are not read back from the service on each use.
     */
    private boolean isPaused;
    private boolean isRecording;
    /**
     * The popup and its three views exist only while the popup is shown; hideMediaRecorder nulls
     * them and updateViews checks all three before touching them.
     */
    private PopupWindow mediaRecordWindow;
    private TextView timeTextView;
    private ImageView record;
    private TextView pause;
    private DrawingView drawingView;
    /**
     * Last source shown, used by showContent to skip reopening the same file; reset by
     * removeCurrentContent.
     */
    private ContentSource currentSource;
    private RecordEventHandler eventHandler;
    /**
     * Null until the binding connects and again after a disconnect; updateViews disables the
     * record button while it is null.
     */
    private IScreenRecorder recorder;

    /**
     * Read from the "arguments" parcelable and may be null; each use checks it and falls back to
     * public storage directories or skips the external pickers.
     */
    private Arguments arguments;

    @Nullable
    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_micro_course_record, container, false);
        menuLayer = view.findViewById(R.id.menuLayer);
        contentLayer = view.findViewById(R.id.contentLayer);
        topLayer = view.findViewById(R.id.topLayer);
        screenshotPreview = view.findViewById(R.id.screenshotPreview);
        brush = view.findViewById(R.id.brush);
        brush.setOnClickListener(this);
        view.findViewById(R.id.settings).setOnClickListener(this);
        view.findViewById(R.id.close).setOnClickListener(this);
        view.findViewById(R.id.screenshot).setOnClickListener(this);
        view.findViewById(R.id.resources).setOnClickListener(this);
        view.findViewById(R.id.camera).setOnClickListener(this);
        // The local name shadows the recorder field; this view is the menu button that opens the
        // recorder popup.
        View recorder = view.findViewById(R.id.recorder);
        recorder.setOnClickListener(this);
        {
            // Adds 16 dp to both the height and the top padding, so the content area keeps its
            // size; at density 2.0 that is 32 px of each.
            int padding = Math.round(16 * getDisplayDensity());
            ViewGroup.LayoutParams lp = recorder.getLayoutParams();
            lp.height += padding;
            recorder.setLayoutParams(lp);
            recorder.setPadding(recorder.getPaddingLeft(), recorder.getPaddingTop() + padding, recorder.getPaddingRight(), recorder.getPaddingBottom());
        }
        mediaRecorder = recorder;

        // One object serves as both receiver and connection, so registration and binding here are
        // undone together in onDestroyView.
        eventHandler = new RecordEventHandler(this);
        Context context = inflater.getContext();
        IntentFilter intentFilter = new IntentFilter();
        intentFilter.addAction("com.rentevio.microcoursefactory.ScreenRecorderService.Started");
        intentFilter.addAction("com.rentevio.microcoursefactory.ScreenRecorderService.Stoped");
        context.registerReceiver(eventHandler, intentFilter);
        Intent intent = new Intent("com.rentevio.microcoursefactory.ScreenRecorderService");
        // Restricting the intent to this app's package makes the implicit service action resolve
        // only to the app's own recorder service.
        intent.setPackage(context.getApplicationContext().getPackageName());
        context.bindService(intent, eventHandler, Context.BIND_AUTO_CREATE);

        cameraPreview = view.findViewById(R.id.cameraPreview);
        cameraPreview.setUseTextureView(true);
        cameraPreview.setClickable(true);
        CameraSettings cameraSettings = cameraPreview.getCameraSettings();
        // The front camera is requested only when one exists; otherwise the library's default
        // camera id is left unchanged.
        if (CameraUtils.hasFrontCamera()) {
            cameraSettings.setRequestedCameraId(CameraUtils.getFrontCameraID());
        }
        FloatFrameLayout floatingView = view.findViewById(R.id.floatingView);
        floatingView.setOnUpdateViewPositionListener(new FloatFrameLayout.OnUpdateViewPositionListener() {
            @Override
            public void onUpdateViewPosition(View v, int x, int y) {
                // Clamps the dragged view inside topLayer: with a width of 1000 and a view width
                // of 200, x = 900 becomes 800 and x = -30 becomes 0.
                v.setX(Math.min(Math.max(0, x), topLayer.getWidth() - v.getWidth()));
                v.setY(Math.min(Math.max(0, y), topLayer.getHeight() - v.getHeight()));
            }
        });

        drawingView = view.findViewById(R.id.drawingView);
        // Marker mode with a red brush 3 dp wide; the brush is set back so the changed color and
        // size take effect.
        drawingView.setMarkeMode(true);
        Brush b = drawingView.getBrush();
        b.setColor(0xffff0000);
        b.setSize(3 * getDisplayDensity());
        drawingView.setBrush(b);

        // With no arguments the menus stay visible and arguments stays null.
        Bundle args = getArguments();
        if (args != null) {
            arguments = args.getParcelable("arguments");
            if (args.getBoolean(ARG_HIDE_MENUS, false)) {
                menuLayer.setVisibility(View.GONE);
            }
        }

        return view;
    }

    /**
     * Gaining focus schedules clearStaticFrame 500 ms later and resumes video content; losing
     * focus cancels any pending clear, asks the recorder to keep a static frame and pauses video
     * content.
     */
    @Override
    protected void onWindowFocusChanged(boolean hasFocus) {
        super.onWindowFocusChanged(hasFocus);
        if (hasFocus) {
            clearStaticFrame();
            Fragment fragment = getCurrentContent();
            if (fragment != null && fragment instanceof PlayerFragment) {
                PlayerFragment player = (PlayerFragment) fragment;
                player.resume();
            }
        } else {
            keepStaticFrame();
            Fragment fragment = getCurrentContent();
            if (fragment != null && fragment instanceof PlayerFragment) {
                PlayerFragment player = (PlayerFragment) fragment;
                player.pause();
            }
        }
    }

    @Override
    public void onDestroyView() {
        // The popup is dismissed first, while the view still exists, so the recorder menu button's
        // activated state can still be updated.
        hideMediaRecorder();
        // Unbinding and unregistering must mirror onCreateView; eventHandler is nulled afterwards
        // because the same object cannot be registered twice.
        Context context = contentLayer.getContext();
        context.unbindService(eventHandler);
        context.unregisterReceiver(eventHandler);
        eventHandler = null;
        super.onDestroyView();
    }

    /**
     * Inflates a new popup on each call; its listeners read the fragment's state fields at click
     * time rather than copying them.
     */
    private void showMediaRecorder(View anchor) {
        View v = LayoutInflater.from(anchor.getContext()).inflate(R.layout.view_media_recorder, null);
        timeTextView = v.findViewById(R.id.time);
        record = v.findViewById(R.id.record);
        record.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                try {
                    // While recording, the button stops; otherwise it dismisses the popup, then
                    // sets the crop rect, save path and start in that order on the service.
                    if (isRecording) {
                        recorder.stopRecord();
                    } else {
                        hideMediaRecorder();
                        Rect cropRect = new Rect();
                        // The crop rect is the content layer's rectangle in screen coordinates, so
                        // the menus beside it are not passed to the recorder.
                        contentLayer.getGlobalVisibleRect(cropRect);
                        recorder.setCropRect(cropRect);
                        // Name is Util.addDateTime applied to "Course_" plus ".mp4", saved in
                        // arguments.recordingDir if given, otherwise in the public Movies
                        // directory.
                        String fileName = Util.addDateTime("Course_") + ".mp4";
                        if (arguments != null && arguments.recordingDir != null) {
                            File file = new File(arguments.recordingDir, fileName);
                            recorder.setSavePath(file.getAbsolutePath());
                        } else {
                            File file = new File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_MOVIES), fileName);
                            recorder.setSavePath(file.getAbsolutePath());
                        }
                        recorder.start();
                    }
                } catch (RemoteException ignored) {
                    ignored.printStackTrace();
                }
            }
        });
        // This button has two roles: pause/resume while recording, or playback of the latest
        // recording when idle.
        pause = v.findViewById(R.id.pauseAndResume);
        pause.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View anchor) {
                if (isRecording) {
                    try {
                        // Resuming goes through start() on the service, and the popup is dismissed
                        // before it, as with a fresh start.
                        if (isPaused) {
                            hideMediaRecorder();
                            recorder.start();
                        } else {
                            recorder.pause();
                        }
                    } catch (RemoteException ignored) {
                        ignored.printStackTrace();
                    }
                } else {
                    try {
                        // Nothing happens if the service has no latest recording; the popup is
                        // dismissed only after the player activity is started.
                        Uri uri = recorder.getLatestRecording();
                        if (uri != null) {
                            Context context = anchor.getContext();
                            Intent intent = new Intent(context, PlayerActivity.class);
                            intent.setDataAndType(uri, "video/mp4");
                            startActivity(intent);
                            hideMediaRecorder();
                        }
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }
            }
        });
        View selfie = v.findViewById(R.id.selfie);
        // The toggle's activated state starts from the preview's current visibility, so it stays
        // correct each time the popup is rebuilt.
        selfie.setActivated(cameraPreview.getVisibility() == View.VISIBLE);
        selfie.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (v.isActivated()) {
                    v.setActivated(false);
                    cameraPreview.setVisibility(View.GONE);
                } else {
                    v.setActivated(true);
                    cameraPreview.setVisibility(View.VISIBLE);
                }
            }
        });
        mediaRecordWindow = new PopupWindow(v, ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        mediaRecordWindow.setBackgroundResource(R.drawable.bg_recorder);
        mediaRecordWindow.setArrow(PopupWindow.Arrow.RIGHT);
        // Anchored to the top-end of the anchor's parent area, with the x offset reduced by the
        // arrow size so the right-pointing arrow meets the button.
        mediaRecordWindow.showAtLocation(anchor, Gravity.TOP | Gravity.END, anchor.getWidth() - mediaRecordWindow.getArrowSize(), anchor.getTop());
        // Fills the new views with the current state at once instead of waiting for the next
        // broadcast.
        if (canUpdateUI()) {
            updateViews();
        }
    }

    /**
     * Works when no popup is shown; nulling the views makes updateViews and the timer skip them
     * until the popup is shown again.
     */
    private void hideMediaRecorder() {
        if (mediaRecordWindow != null && mediaRecordWindow.isShowing()) {
            mediaRecordWindow.dismiss();
        }
        mediaRecordWindow = null;
        pause = null;
        record = null;
        timeTextView = null;
        View v = getView();
        if (v != null) {
            // Keeps the menu button's activated look in step with recording once the popup is
            // gone.
            v.findViewById(R.id.recorder).setActivated(isRecording);
        }
    }

    private void clearStaticFrame() {
        // The 500 ms delay lets the window settle after regaining focus; keepStaticFrame removes
        // this runnable if focus is lost again first.
        getHandler().postDelayed(clearStaticFrame, 500);
    }

    private Runnable clearStaticFrame = new Runnable() {
        @Override
        public void run() {
            // Checked at run time, since the service may have stopped or disconnected during the
            // delay.
            if (recorder != null && isRecording) {
                try {
                    recorder.clearStaticFrame();
                } catch (RemoteException e) {
                    e.printStackTrace();
                }
            }
        }
    };

    private void keepStaticFrame() {
        // A pending clear is cancelled first so it cannot run after the keep request and undo it.
        getHandler().removeCallbacks(clearStaticFrame);
        if (recorder != null && isRecording) {
            try {
                recorder.keepStaticFrame();
            } catch (RemoteException e) {
                e.printStackTrace();
            }
        }
    }

    @Override
    public void onResume() {
        super.onResume();
        cameraPreview.resume();
        // When the window lacks focus, onWindowFocusChanged schedules the clear on gaining it
        // instead.
        if (getActivity() != null && getActivity().hasWindowFocus()) {
            clearStaticFrame();
        }
        // The popup state is refreshed 500 ms later, when canUpdateUI is checked again.
        updateViewsLater();
    }

    @Override
    public void onPause() {
        super.onPause();
        keepStaticFrame();
        cameraPreview.pause();
        // Stops the time polling; updateViews starts it again when the popup is refreshed while
        // recording.
        updateTimeHander.removeMessages(1);
    }

    @Override
    public void onClick(View v) {
        // Java matches case labels regardless of order, so default covers the close button and any
        // other unlisted id, removing the content and closing the brush.
        switch (v.getId()) {
            case R.id.brush:
                toggleBrush();
                break;
            default:
                removeCurrentContent();
                closeBrush();
                break;
            case R.id.settings:
                startActivity(new Intent(v.getContext(), Settings.class));
                break;
            case R.id.screenshot:
                screenshot();
                break;
            case R.id.recorder:
                showMediaRecorder(v);
                break;
            case R.id.resources:
                // Without a source package the resources button does nothing; the chooser class
                // name also comes from the arguments.
                if (arguments != null && arguments.fromPackage != null) {
                    Intent intent = new Intent();
                    intent.setClassName(arguments.fromPackage, arguments.fileChooser);
                    intent.putExtra("local_storage", true);
                    try {
                        startActivityForResult(intent, PICK_FILE);
                    } catch (Exception ignore) {
                        ignore.printStackTrace();
                    }
                }
                break;
            case R.id.camera:
                // The external picker is tried first with capture and crop extras under PICK_FILE;
                // the return skips the local capture when it starts.
                if (arguments != null && arguments.fromPackage != null) {
                    Intent intent = new Intent();
                    intent.setClassName(arguments.fromPackage, "com.rentevio.smartclass.teacher.ExternalFilePicker");
                    intent.putExtra("capture", true);
                    intent.putExtra("crop", true);
                    try {
                        startActivityForResult(intent, PICK_FILE);
                        return;
                    } catch (Exception ignore) {
                        ignore.printStackTrace();
                    }
                }
                // Reached without arguments or when the external picker fails to start; the
                // returned Uri is kept for onActivityResult.
                photoUri = startCaptureActivityForResult(TAKE_PHOTO);
                break;
        }
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Both external pickers return a Uri in the "uri" extra, and only its path is used to
        // build the File.
        if (requestCode == PICK_FILE) {
            if (resultCode == Activity.RESULT_OK) {
                Uri uri = data.getParcelableExtra("uri");
                Log.d("file", uri.toString());
                final File file = new File(uri.getPath());
                handleTaskInForeground(new Runnable() {
                    @Override
                    public void run() {
                        // Type is chosen from the lowercase suffix: "Lesson.MP4" gives "mp4" and a
                        // video, "slides.pdf" a PDF, and a name with no dot gives "" and
                        // TYPE_OTHER.
                        String suffix = getFileSuffix(file.getName());
                        int type;
                        switch (suffix) {
                            case "pdf":
                                type = ContentSource.TYPE_PDF;
                                break;
                            default:
                                if (contains(SUPPORT_IMAGE_TYPE_ARRAY, suffix)) {
                                    type = ContentSource.TYPE_IMAGE;
                                } else if (contains(SUPPORT_VIDEO_TYPE_ARRAY, suffix)) {
                                    type = ContentSource.TYPE_VIDEO;
                                } else if (contains(SUPPORT_AUDIO_TYPE_ARRAY, suffix)) {
                                    type = ContentSource.TYPE_AUDIO;
                                } else {
                                    type = ContentSource.TYPE_OTHER;
                                }
                                break;
                        }
                        showContent(new ContentSource(file, type));
                    }
                });
            }
        } else if (requestCode == TAKE_PHOTO) {
            // The local capture result is read from the static photoUri; the file is added to the
            // media store before being shown as an image.
            if (resultCode == Activity.RESULT_OK && photoUri != null) {
                final File file = new File(photoUri.getPath());
                FileUtil.fileScan(topLayer.getContext(), photoUri);
                handleTaskInForeground(new Runnable() {
                    @Override
                    public void run() {
                        showContent(new ContentSource(file, ContentSource.TYPE_IMAGE));
                    }
                });
            }
        }
    }

    @Override
    public void onRequestClosePlayer() {
        // Removal is deferred through handleTaskInForeground rather than done inside the player's
        // callback.
        handleTaskInForeground(new Runnable() {
            @Override
            public void run() {
                removeCurrentContent();
            }
        });
    }

    /**
     * Replaces whatever is in testContainer with a reader for the file, using the same
     * "content_viewer" tag; currentSource is not updated here.
     */
    void testOffice(final File file) {
        handleTaskInForeground(new Runnable() {
            @Override
            public void run() {
                removeCurrentContent();
                ContentSource source = new ContentSource(file, ContentSource.TYPE_OTHER);
                int id = R.id.testContainer;
                String tag = "content_viewer";
                getChildFragmentManager().beginTransaction()
                        .replace(id, source.createViewer(), tag).commit();
            }
        });
    }

    private void showContent(ContentSource source) {
        // Equality compares only files, so reopening the same file does nothing even if its type
        // differs.
        if (source.equals(this.currentSource)) {
            return;
        }

        FragmentManager manager = getChildFragmentManager();
        FragmentTransaction ft = manager.beginTransaction();
        ft.setCustomAnimations(android.R.anim.fade_in, android.R.anim.fade_out);

        final String tag = "content_viewer";
        // The previous viewer is found by the shared tag and removed in the same transaction that
        // adds the new one, with a fade between them.
        Fragment old = manager.findFragmentByTag(tag);
        if (old != null) {
            ft.remove(old);
        }
        ft.add(R.id.contentContainer, source.createViewer(), tag);
        ft.commit();

        this.currentSource = source;
        // Any drawing is cleared when the content changes, since it was made over the old content.
        closeBrush();
    }

    /**
     * Returns whichever fragment last used the "content_viewer" tag, from showContent or
     * testOffice.
     */
    private Fragment getCurrentContent() {
        return getChildFragmentManager().findFragmentByTag("content_viewer");
    }

    private void removeCurrentContent() {
        Fragment fragment = getCurrentContent();
        if (fragment != null) {
            getChildFragmentManager().beginTransaction().remove(fragment).commit();
            // currentSource is reset only when a viewer existed, so the same file can then be
            // shown again.
            currentSource = null;
        }
    }

    /**
     * Turning the brush off also clears the strokes; turning it on shows the view with nothing
     * drawn.
     */
    private void toggleBrush() {
        if (brush.isActivated()) {
            brush.setActivated(false);
            drawingView.setVisibility(View.GONE);
            drawingView.clear();
        } else {
            brush.setActivated(true);
            drawingView.setVisibility(View.VISIBLE);
        }
    }

    /**
     * Unlike toggleBrush this never turns the brush on, so it can be called whenever content
     * changes.
     */
    private void closeBrush() {
        if (brush.isActivated()) {
            brush.setActivated(false);
            drawingView.clear();
            drawingView.setVisibility(View.GONE);
        }
    }

    private void screenshot() {
        if (contentLayer != null) {
            // Only contentLayer is captured through its drawing cache; the cache is disabled again
            // afterwards whether or not saving succeeded.
            contentLayer.setDrawingCacheEnabled(true);
            contentLayer.buildDrawingCache();
            Bitmap bitmap = contentLayer.getDrawingCache();
            if (bitmap != null) {
                // Saved as JPEG into arguments.snapshotDir when given, otherwise the public
                // Pictures directory, named by Util.addDateTime(null).
                File save2Dir = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_PICTURES);
                if (arguments != null && arguments.snapshotDir != null) {
                    save2Dir = arguments.snapshotDir;
                }
                File file = BitmapUtil.saveBitmap(bitmap, save2Dir, Util.addDateTime(null), Bitmap.CompressFormat.JPEG);
                if (file != null && file.exists()) {
                    // 图片媒体库扫描
                    FileUtil.fileScan(contentLayer.getContext(), file);
                    // 显示一个缩略图, 并执行动画
                    RequestOptions options = new RequestOptions().signature(new MediaStoreSignature("", file.lastModified(), 0));
                    // The thumbnail is loaded into screenshotPreview and plays R.anim.screenshot,
                    // then hides.
                    Glide.with(this)
                            .load(file).apply(options)
                            .into(new AnimationTarget(screenshotPreview, R.anim.screenshot));
                }
            }
            contentLayer.setDrawingCacheEnabled(false);
        }
    }

    private void updateViewsLater() {
        // The 500 ms delay is rechecked with canUpdateUI when it fires, as the fragment may have
        // paused meanwhile.
        Handler handler = getHandler();
        handler.postDelayed(new Runnable() {
            @Override
            public void run() {
                if (canUpdateUI()) {
                    updateViews();
                }
            }
        }, 500);
    }

    private void updateViews() {
        // Pending ticks are removed first so that only one polling message is queued when it is
        // sent again below.
        updateTimeHander.removeMessages(1);
        if (record != null && pause != null && timeTextView != null) {
            // Until the service binds, the record button is disabled because its click calls the
            // recorder.
            record.setEnabled(recorder != null);

            if (isRecording) {
                record.setImageResource(R.drawable.btn_record_stop);
                if (isPaused) {
                    pause.setCompoundDrawablesWithIntrinsicBounds(0, R.drawable.btn_record_resume, 0, 0);
                    pause.setText(R.string.record_resume);
                } else {
                    pause.setCompoundDrawablesWithIntrinsicBounds(0, R.drawable.btn_record_pause, 0, 0);
                    pause.setText(R.string.record_pause);
                }
                updateTimeHander.sendEmptyMessage(1);
            } else {
                timeTextView.setText(Util.generateTime(0));
                record.setImageResource(R.drawable.btn_record);
                pause.setCompoundDrawablesWithIntrinsicBounds(0, R.drawable.btn_playback, 0, 0);
                pause.setText(R.string.playback);
            }
        }
        // Runs even with the popup closed, so the menu button always reflects recording.
        mediaRecorder.setActivated(isRecording);
    }

    /**
     * A Glide target that puts the loaded drawable into the layout's R.id.image, shows the layout,
     * plays the given animation and hides the layout when the animation ends.
     */
    private static class AnimationTarget extends SimpleTarget<Drawable> implements Animation.AnimationListener {

        private View layout;
        private ImageView image;
        private int anim;

        AnimationTarget(View layout, int anim) {
            this.layout = layout;
            this.image = layout.findViewById(R.id.image);
            this.anim = anim;
        }

        @Override
        public void onResourceReady(@NonNull Drawable resource, Transition<? super Drawable> transition) {
            image.setImageDrawable(resource);
            layout.setVisibility(View.VISIBLE);
            Animation animation = AnimationUtils.loadAnimation(layout.getContext(), anim);
            animation.setAnimationListener(this);
            layout.startAnimation(animation);
        }

        @Override
        public void onAnimationStart(Animation animation) {
        }

        @Override
        public void onAnimationEnd(Animation animation) {
            layout.setVisibility(View.GONE);
        }

        @Override
        public void onAnimationRepeat(Animation animation) {
        }
    }

    private static class RecordEventHandler extends BroadcastReceiver implements ServiceConnection {

        /**
         * A soft reference, so this handler does not keep the fragment strongly reachable; each
         * callback returns early once it is cleared.
         */
        private SoftReference<MicroCourseRecordFragment> parentRef;

        public RecordEventHandler(MicroCourseRecordFragment parent) {
            this.parentRef = new SoftReference<>(parent);
        }

        private MicroCourseRecordFragment getFragment() {
            return parentRef.get();
        }

        @Override
        public void onReceive(Context context, Intent intent) {
            MicroCourseRecordFragment parent = getFragment();
            if (parent == null) return;
            String action = intent.getAction();
            // Both actions reset the pause flag, since a fresh start or a stop leaves the
            // recording unpaused; the time polling then restarts through updateViews.
            if ("com.rentevio.microcoursefactory.ScreenRecorderService.Started".equals(action)) {
                parent.isRecording = true;
                parent.isPaused = false;
            } else if ("com.rentevio.microcoursefactory.ScreenRecorderService.Stoped".equals(action)) {
                parent.isRecording = false;
                parent.isPaused = false;
            }
            if (parent.canUpdateUI()) {
                parent.updateViews();
            }
        }

        @Override
        public void onServiceConnected(ComponentName name, IBinder service) {
            MicroCourseRecordFragment parent = getFragment();
            if (parent == null) return;
            // The current state is read right after binding, so a recording already running when
            // the fragment opens is shown correctly.
            parent.recorder = IScreenRecorder.Stub.asInterface(service);
            try {
                parent.isRecording = parent.recorder.isRecording();
                parent.isPaused = parent.recorder.isPaused();
            } catch (RemoteException e) {
                e.printStackTrace();
            }
            if (parent.canUpdateUI()) {
                parent.updateViews();
            }
        }

        @Override
        public void onServiceDisconnected(ComponentName name) {
            MicroCourseRecordFragment parent = getFragment();
            if (parent == null) return;
            // Only the interface is dropped; the state flags keep their last values until the next
            // broadcast or binding.
            parent.recorder = null;
        }
    }

    /**
     * Runs on the main thread with message what = 1; each tick shows the elapsed time while the
     * popup exists and picks up pause changes made through the service.
     */
    private Handler updateTimeHander = new Handler(Looper.getMainLooper()) {
        @Override
        public void handleMessage(Message msg) {
            if (recorder != null) {
                long position = 0;
                boolean isPaused = false;
                try {
                    if (timeTextView != null) {
                        position = recorder.getCurrentPosition();
                        timeTextView.setText(Util.generateTime(position));
                    }
                    isPaused = recorder.isPaused();
                } catch (RemoteException ignore) {
                    ignore.printStackTrace();
                }
                // A change of pause state refreshes the buttons, e.g. resume to pause after the
                // pause button was pressed.
                if (MicroCourseRecordFragment.this.isPaused != isPaused) {
                    MicroCourseRecordFragment.this.isPaused = isPaused;
                    updateViews();
                }
            }
            // Reschedules every 330 ms while recording, even if the service is momentarily null;
            // the chain ends once isRecording is false.
            if (isRecording) {
                sendEmptyMessageDelayed(msg.what, 330);
            }
        }
    };

    /**
     * A displayable file with its type; equality and ordering use only the file, not the type.
     */
    private static class ContentSource implements Comparable<ContentSource> {
        static final int TYPE_OTHER = 0, TYPE_IMAGE = 1, TYPE_VIDEO = 2, TYPE_AUDIO = 3, TYPE_PDF = 4;
        public File file;
        public int type;

        ContentSource(File f, int t) {
            this.file = f;
            this.type = t;
        }

        @Override
        public boolean equals(Object obj) {
            if (obj == null) return false;
            if (obj instanceof ContentSource) {
                return file.equals(((ContentSource) obj).file);
            } else return super.equals(obj);
        }

        @Override
        public int compareTo(@NonNull ContentSource o) {
            return this.file.compareTo(o.file);
        }

        /**
         * Images open in a gallery of their folder, video in PlayerFragment, and PDF, audio and
         * other types in ReaderFragment with the file itself.
         */
        Fragment createViewer() {
            Fragment f;
            Bundle args = new Bundle();
            switch (type) {
                case TYPE_IMAGE:
                    f = new PhotoViewerFragment();
                    File[] items = file.getParentFile().listFiles();
                    // Example: a folder with a.jpg modified at 300, b.png at 100 and notes.txt,
                    // opened on b.png, gives urls [a, b] newest first and index 1.
                    if (items != null && items.length > 0) {
                        List<File> list = new ArrayList<>();
                        for (File f1 : items) {
                            String suffix = getFileSuffix(f1.getName());
                            if (contains(SUPPORT_IMAGE_TYPE_ARRAY, suffix)) {
                                list.add(f1);
                            }
                        }
                        // If the folder holds no matching images, the photo viewer gets no
                        // arguments at all.
                        if (list.size() > 0) {
                            Collections.sort(list, new Comparator<File>() {
                                @Override
                                public int compare(File o1, File o2) {
                                    if (o1.lastModified() > o2.lastModified()) {
                                        return -1000;
                                    }
                                    if (o1.lastModified() < o2.lastModified()) {
                                        return 1000;
                                    }
                                    return 0;
                                }
                            });
                            String[] paths = new String[list.size()];
                            for (int i = 0; i < paths.length; i++) {
                                paths[i] = "file://" + list.get(i).getAbsolutePath();
                            }
                            args.putStringArray("urls", paths);
                            args.putInt("index", list.indexOf(this.file));
                            f.setArguments(args);
                        }
                    }
                    break;
                case TYPE_VIDEO:
                    f = new PlayerFragment();
                    args.putParcelable("data_uri", Uri.fromFile(file));
                    f.setArguments(args);
                    break;
                default:
                    f = new ReaderFragment();
                    args.putSerializable("file", file);
                    f.setArguments(args);
                    break;
            }
            return f;
        }
    }

    /**
     * Lowercases the text after the last dot: "Slide.PNG" gives "png", "archive.tar.gz" gives
     * "gz", and both "notes" and "notes." give "".
     */
    private static String getFileSuffix(String fileName) {
        if (fileName != null) {
            int index = fileName.lastIndexOf('.');
            if (index != -1) {
                // 获取后缀并跳过点本身
                return fileName.substring(index + 1).toLowerCase();
            }
        }
        return "";
    }

    /**
     * Exact, case-sensitive comparison, so callers pass suffixes from getFileSuffix; an empty
     * string matches no entry.
     */
    private static boolean contains(String[] arr, String s) {
        for (String item : arr) {
            if (item.equals(s)) return true;
        }
        return false;
    }
}
