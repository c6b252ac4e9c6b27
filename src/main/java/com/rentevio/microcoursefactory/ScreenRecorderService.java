/*
 * Runs screen recording as a bound service whose binder both answers IScreenRecorder calls and
 * receives the MediaProjection through IMediaProjection. Crop rectangle and save path are stored
 * first, then setUp sizes the output from the display, starts a ScreenRecorder, broadcasts the
 * start and goes foreground. On trial builds, run re-posts itself on the main looper every second
 * and stops the recording once 120 seconds are reached. tearDown stops the recorder, resets the
 * stored options and posts a completion notification with a thumbnail. It also records the file's
 * Uri in default preferences for getLatestRecording.
 */
package com.rentevio.microcoursefactory;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.ApplicationInfo;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Point;
import android.graphics.Rect;
import android.media.ThumbnailUtils;
import android.media.projection.MediaProjection;
import android.net.Uri;
import android.os.Build;
import android.os.Environment;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.provider.MediaStore;
import android.util.Log;
import android.util.LruCache;
import android.widget.Toast;

import com.rentevio.common.utils.Device;
import com.rentevio.common.utils.Util;
import com.rentevio.screenrecorder.IScreenRecorder;

import java.io.File;

/**
 * 录屏服务
 */
public class ScreenRecorderService extends Service {
    public static final String ACTION = "com.rentevio.microcoursefactory.ScreenRecorderService";
    /**
     * Broadcast with no extras once recording has started or stopped, so other components can
     * track state.
     */
    public static final String ACTION_SCREEN_RECORDER_STARTED = ACTION + ".Started";
    public static final String ACTION_SCREEN_RECORDER_STOPED = ACTION + ".Stoped";

    /**
     * Contract by which a MediaProjection is handed in to begin recording and by which recording
     * is ended.
     */
    public interface IMediaProjection {
        void setUp(MediaProjection mediaProjection);

        void tearDown();
    }

    /**
     * Taken once per class load; the same id serves the foreground notification and the completion
     * notice that replaces it.
     */
    private static final int NOTIFICATION_ID = (int) System.nanoTime();

    /**
     * With the default sizeOf each entry counts as 1, so at most two thumbnails are kept.
     */
    private static LruCache<String, Bitmap> thumbnailCache = new LruCache<String, Bitmap>(2) {
        @Override
        protected int sizeOf(String key, Bitmap value) {
            return super.sizeOf(key, value);
        }

        @Override
        protected void entryRemoved(boolean evicted, String key, Bitmap oldValue, Bitmap newValue) {
            if (oldValue != null && !oldValue.isRecycled()) {
                oldValue.recycle();
            }
        }
    };

    /**
     * Play overlay decoded once per process in onCreate and shared by every thumbnail.
     */
    private static Bitmap playBitmap;

    /**
     * Takes a frame from the video, centre-crops it to width by height while recycling the
     * intermediate frame, then draws the play overlay on it; may return null if no frame can be
     * read.
     */
    private static Bitmap getVideoThumbnail(String filePath, int width, int height, int kind) {
        final Bitmap bitmap = ThumbnailUtils.extractThumbnail(
                ThumbnailUtils.createVideoThumbnail(filePath, kind), width, height,
                ThumbnailUtils.OPTIONS_RECYCLE_INPUT);
        if (bitmap != null && !bitmap.isRecycled() && playBitmap != null && !playBitmap.isRecycled()) {
            final Canvas canvas = new Canvas(bitmap);
            // Centres the overlay, e.g. a 128x128 overlay on a 512x384 thumbnail is drawn at (192,
            // 128).
            canvas.drawBitmap(playBitmap, (bitmap.getWidth() - playBitmap.getWidth()) / 2, (bitmap.getHeight() - playBitmap.getHeight()) / 2, null);
        }
        return bitmap;
    }

    /**
     * Both the remote interface and the recording state holder; it is also the Runnable used for
     * the trial-length check.
     */
    private class ScreenRecorderBinder extends IScreenRecorder.Stub implements IMediaProjection, Runnable {
        private final Handler uiHandler;
        private final String notificationChannelId;
        private final SharedPreferences preferences;

        private ScreenRecorder recorder;
        private Rect cropRect;
        private File dstFile;

        private static final String PREFERENCE_KEY_LATEST_RECORDING = "latest_recording";

        /**
         * On Android O and later a channel named after the app, with the package name as id, is
         * created; earlier versions keep a null id and never set it on notifications.
         */
        private ScreenRecorderBinder() {
            this.uiHandler = new Handler(Looper.getMainLooper());
            final Context context = getApplicationContext();
            final NotificationManager notificationManager = (NotificationManager) context.getSystemService(NOTIFICATION_SERVICE);
            if (notificationManager != null && Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                final ApplicationInfo appInfo = context.getApplicationInfo();
                final NotificationChannel notificationChannel = new NotificationChannel(appInfo.packageName, appInfo.loadLabel(context.getPackageManager()), NotificationManager.IMPORTANCE_HIGH);
                notificationChannel.enableLights(false);
                notificationChannel.setShowBadge(true);
                notificationChannel.setLockscreenVisibility(Notification.VISIBILITY_PUBLIC);
                notificationManager.createNotificationChannel(notificationChannel);
                this.notificationChannelId = notificationChannel.getId();
            } else {
                this.notificationChannelId = null;
            }
            this.preferences = PreferenceManager.getDefaultSharedPreferences(context);
        }

        /**
         * Fits the display aspect into the limits, first by width, then by height if a side is too
         * large, and rounds both down to a multiple of 16. Example: a 2340x1080 display with
         * limits 1280x720 gives w 1280, h 1280*1080/2340 = 590, which fits, and the rounding makes
         * it 1280x576.
         */
        private Point getMaxSize(int maxWidth, int maxHeight) {
            Point displaySize = Device.getDisplayRealSize(getApplicationContext());
            int w;
            int h;
            if (maxWidth > 0) {
                w = Math.min(maxWidth, displaySize.x);
            } else {
                w = displaySize.x;
            }
            h = w * displaySize.y / displaySize.x;
            // A portrait 1080x2340 display gives w 1080 and h 2340 here, so height wins: h 720, w
            // 720*1080/2340 = 332, rounded to 320x720.
            if (w > maxWidth || h > maxHeight) {
                if (maxHeight > 0) {
                    h = Math.min(maxHeight, displaySize.y);
                } else {
                    h = displaySize.y;
                }
                w = h * displaySize.x / displaySize.y;
            }
            // 宽高对齐到16的倍数
            w = w & 0xfffffff0;
            h = h & 0xfffffff0;
            return new Point(w, h);
        }

        @Override
        public void setUp(MediaProjection mediaProjection) {
            // A second setUp while recording is ignored; the current recorder is kept.
            if (recorder == null) {
                int max_width, max_height;
                if (Settings.isVideoFHD(getApplicationContext())) {
                    max_width = 1920;
                    max_height = 1080;
                } else {
                    max_width = 1280;
                    max_height = 720;
                }
                final Point maxSize = getMaxSize(max_width, max_height);
                final int w = maxSize.x;
                final int h = maxSize.y;
                // About one bit per pixel, rounded down to a multiple of 64000, e.g. 1280x720 =
                // 921600 gives 896000 and 1920x1080 gives 2048000.
                final int bit = Math.round(w * h * 1f) / 64000 * 64000;
                Log.i("bitrate", String.valueOf(bit));
                final File file;
                final File dir;
                // A path from setSavePath wins; otherwise a timestamped name in the public Movies
                // folder is used.
                if (dstFile != null) {
                    dir = dstFile.getParentFile();
                    file = dstFile;
                } else {
                    dir = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_MOVIES);
                    file = new File(dir, Util.addDateTime("Course_") + ".mp4");
                }
                // If the folder cannot be made, nothing starts and no broadcast or notification is
                // sent.
                if (dir.exists() || dir.mkdirs()) {
                    Rect cropRect = null;
                    final Point dstSize = Device.getDisplayRealSize(getApplicationContext());
                    // The crop rectangle is given in display pixels and is scaled to the output
                    // size, e.g. with display 2340 wide and output 1280 a left edge of 234 becomes
                    // 128.
                    final float x_scale = w * 1f / dstSize.x;
                    final float y_scale = h * 1f / dstSize.y;
                    if (this.cropRect != null) {
                        cropRect = new Rect();
                        cropRect.left = Math.round(this.cropRect.left * x_scale);
                        cropRect.top = Math.round(this.cropRect.top * y_scale);
                        cropRect.right = Math.round(this.cropRect.right * x_scale);
                        cropRect.bottom = Math.round(this.cropRect.bottom * y_scale);
                    }
                    recorder = new ScreenRecorder(getApplicationContext(), mediaProjection, w, h, 15, bit, file.getAbsolutePath());
                    recorder.configureVoice(44100, 2);
                    recorder.setCropRect(cropRect);
                    recorder.start();
                    Log.i(getClass().getSimpleName(), "开始录屏...");
                    // 发送开始录屏广播
                    sendBroadcast(new Intent(ACTION_SCREEN_RECORDER_STARTED));
                    // 显示状态栏图标
                    String message = getString(R.string.recorder_notification_recording);
                    Notification.Builder builder = new Notification.Builder(getApplicationContext())
                            .setTicker(message)
                            .setContentText(message)
                            .setSmallIcon(getApplicationInfo().icon)
                            .setWhen(System.currentTimeMillis());
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                        builder.setChannelId(notificationChannelId);
                    }
                    // Keeps the service in the foreground for the whole recording; tearDown
                    // removes this notification.
                    startForeground(NOTIFICATION_ID, builder.build());
                    // 检测录屏时长
                    if (Settings.isTrialVersion(getApplicationContext())) {
                        // Starts the one-second length check, which runs until the limit is hit or
                        // tearDown removes it.
                        uiHandler.post(this);
                    }
                }
            }
        }

        @Override
        public synchronized void tearDown() {
            if (recorder != null) {
                uiHandler.removeCallbacks(this);
                // The file is read before quit and before the recorder reference is cleared.
                final File file = recorder.getMediaFile();
                recorder.quit();
                recorder = null;
                // Crop and save path are reset, so the next recording goes back to the full screen
                // and the default folder unless they are set again.
                cropRect = null;
                dstFile = null;
                Log.i(getClass().getSimpleName(), "停止录屏...");
                // 发送停止录屏广播
                sendBroadcast(new Intent(ACTION_SCREEN_RECORDER_STOPED));
                // 取消状态栏图标
                stopForeground(true);
                // 显示结束提醒通知
                if (file.exists()) {
                    // A completion notice is only shown for a file that was actually written.
                    final Intent intent = new Intent(getApplicationContext(), PlayerActivity.class);
                    Uri uri = Uri.fromFile(file);
                    intent.setDataAndType(uri, "video/mp4");
                    // Tapping the notice opens PlayerActivity with the file Uri and the video/mp4
                    // type.
                    PendingIntent pendingIntent = PendingIntent.getActivity(getApplicationContext(), 0, intent, 0);
                    Bitmap bitmap = getVideoThumbnail(file.getAbsolutePath(), 512, 384, MediaStore.Images.Thumbnails.MINI_KIND);
                    Notification.BigPictureStyle bigPictureStyle = new Notification.BigPictureStyle();
                    bigPictureStyle.setSummaryText(getText(R.string.recorder_notification_content)).bigPicture(bitmap);
                    Notification.Builder builder = new Notification.Builder(getApplicationContext())
                            .setTicker(getText(R.string.recorder_notification_title))
                            .setContentTitle(getText(R.string.recorder_notification_title))
                            .setContentText(getText(R.string.recorder_notification_content))
                            .setSmallIcon(getApplicationInfo().icon)
                            .setLargeIcon(bitmap)
                            .setContentIntent(pendingIntent)
                            .setStyle(bigPictureStyle)
                            .setWhen(System.currentTimeMillis());
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                        builder.setChannelId(notificationChannelId);
                    }
                    final Notification notification = builder.build();
                    // Dismisses the notice when it is tapped.
                    notification.flags |= Notification.FLAG_AUTO_CANCEL;
                    final NotificationManager notificationManager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
                    if (notificationManager != null) {
                        notificationManager.notify(NOTIFICATION_ID, notification);
                    }
                    if (bitmap != null) {
                        // The cache keeps the bitmap alive after it is handed to the notification;
                        // a later entry for the same path recycles the previous one.
                        thumbnailCache.put(file.getAbsolutePath(), bitmap);
                    }
                    // 通知媒体库刷新
                    uri = Uri.fromFile(file);
                    // Asks the media scanner to index the new file so galleries can find it.
                    sendBroadcast(new Intent(Intent.ACTION_MEDIA_SCANNER_SCAN_FILE, uri));
                    // 保存视频URI
                    preferences.edit().putString(PREFERENCE_KEY_LATEST_RECORDING, uri.toString()).apply();
                }
            }
        }

        @Override
        public void setCropRect(Rect rect) {
            cropRect = rect;
        }

        @Override
        public void setSavePath(String savePath) {
            // Null goes back to the default Movies location. If there is no parent folder or it
            // cannot be created, the previous path is kept.
            if (savePath == null) {
                dstFile = null;
            } else {
                final File file = new File(savePath);
                final File dir = file.getParentFile();
                // A path with no parent folder is ignored, so dstFile keeps its previous value.
                if (dir != null && (dir.exists() || dir.mkdirs())) {
                    dstFile = file;
                }
            }
        }

        @Override
        public void keepStaticFrame() {
            if (recorder != null)
                recorder.setKeepStaticFrame(true);
        }

        @Override
        public void clearStaticFrame() {
            if (recorder != null)
                recorder.setKeepStaticFrame(false);
        }

        @Override
        public void start() {
            if (recorder != null) {
                if (recorder.isPaused()) {
                    recorder.setPause(false);
                }
            } else {
                Intent intent = new Intent(getApplicationContext(), MediaProjectionActivity.class);
                intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_NEW_TASK);
                startActivity(intent);
            }
        }

        @Override
        public void pause() {
            if (recorder != null) {
                recorder.setPause(true);
            }
        }

        @Override
        public void stopRecord() {
            tearDown();
        }

        @Override
        public boolean isRecording() {
            return recorder != null;
        }

        @Override
        public boolean isPaused() {
            return recorder != null && recorder.isPaused();
        }

        @Override
        public long getCurrentPosition() {
            if (recorder != null) {
                long pts = recorder.getPts();
                if (pts > 0) {
                    pts = pts / 1000;//毫秒
                } else {
                    pts = 0;
                }
                return pts;
            }
            return 0;
        }

        @Override
        public Uri getLatestRecording() {
            final String uri = preferences.getString(PREFERENCE_KEY_LATEST_RECORDING, null);
            if (uri != null) {
                return Uri.parse(uri);
            }
            return null;
        }

        @Override
        public void run() {
            // 检查录屏时长
            if (recorder != null) {
                long pts = recorder.getPts();
                // Once the limit is hit it returns without posting again; stopRecord has already
                // removed pending callbacks.
                if (pts >= 120000000L) {//120秒
                    stopRecord();
                    Toast.makeText(getApplicationContext(), R.string.toast_recorder_limit, Toast.LENGTH_LONG).show();
                    return;
                }
            }
            // Also re-posts if the recorder is already gone; tearDown removes the callback before
            // that can happen.
            uiHandler.postDelayed(this, 1000);//1秒后再次检查
        }
    }

    private ScreenRecorderBinder binder;

    public ScreenRecorderService() {
    }

    @Override
    public void onCreate() {
        super.onCreate();
        Log.i(getClass().getSimpleName(), "录屏服务启动！");
        // The binder is created here and not in a field initializer because its constructor needs
        // the application context and system services.
        binder = new ScreenRecorderBinder();
        if (playBitmap == null) {
            playBitmap = BitmapFactory.decodeResource(getResources(), R.mipmap.movie_preview);
        }
    }

    @Override
    public IBinder onBind(Intent intent) {
        return binder;
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // Ends any active recording when the service is destroyed, so the file is closed and the
        // completion notice is still shown.
        binder.tearDown();
        Log.i(getClass().getSimpleName(), "录屏服务停止！");
    }
}
