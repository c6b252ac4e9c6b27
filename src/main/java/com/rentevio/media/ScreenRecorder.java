/*
 * A process-wide singleton shares one screen capture among several subscribers. The first start
 * builds a ScreenStream from the stored size, aspect, frame rate, bit rate and orientation
 * settings and starts it. Later starts only add a subscriber. When the last subscriber stops, the
 * stream is torn down and the settings go back to their defaults. The stream reports back through
 * the ScreenStream.OnStreamListener methods here, which pass the format, encoded frames and the
 * end of the stream to each subscriber; a subscriber that joins a running stream is held back
 * until a key frame. Setters, start, stop and the rotation receiver serialize on the class lock
 * and the subscriber list on clientLock; where both are held, the class lock is taken first.
 */
package com.rentevio.media;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Point;
import android.media.MediaCodec;
import android.media.MediaFormat;
import android.media.projection.MediaProjection;
import android.util.DisplayMetrics;
import android.util.Log;

import java.util.ArrayList;
import java.util.List;

/**
 * 屏幕录制器
 **/
public final class ScreenRecorder implements ScreenStream.OnStreamListener
{
    private static final String TAG = "ScreenRecorder";
    private static final int DEFAULT_FRAME_RATE = 30; // FPS 默认帧率
    private static final int DEFAULT_BIT_RATE = 0;

    /**
     * volatile so that the double-checked locking in getInstance never hands out a reference to a
     * partly built instance.
     */
    private static volatile ScreenRecorder screenRecorder;

    /**
     * Subscribers in the order they started. A listener appears at most once because start checks
     * identity before adding.
     */
    private final List<Client> clients = new ArrayList<>(4);
    private final Object clientLock = new Object();

    /**
     * Rotation last seen, set when the stream is built. The receiver acts only when a
     * configuration change reports a different value.
     */
    private int displayRotation;

    private ScreenStream screenStream;      // 录屏数据流

    private boolean keepAspectRatio = false;// 是否保持宽高比
    private VideoSize size = VideoSize.Original;
    private int frameRate = DEFAULT_FRAME_RATE;
    private int useBitRate = DEFAULT_BIT_RATE; // 码率，0表示按分辨率计算
    private Orientation orientation = Orientation.Auto;

    /**
     * Output format from the stream's first config. It is handed to late subscribers together with
     * their first key frame, and cleared when the stream ends.
     */
    private MediaFormat format;

    private ScreenRecorder()
    {
    }

    public static ScreenRecorder getInstance()
    {
        if (screenRecorder == null) {
            synchronized (ScreenRecorder.class) {
                if (screenRecorder == null) {
                    screenRecorder = new ScreenRecorder();
                }
            }
        }
        return screenRecorder;
    }

    /**
     * Registered in internalStart and unregistered in internalStop, so it only runs while a stream
     * exists. updateScreenDisplayRotation only changes anything when orientation is Sensor.
     */
    private final BroadcastReceiver receiver = new BroadcastReceiver()
    {
        @Override
        public void onReceive(Context context, Intent intent) {
            if (Intent.ACTION_CONFIGURATION_CHANGED.equals(intent.getAction())) {
                int currentRotation = Utils.getDisplayRotation(context);
                if (currentRotation != displayRotation) {
                    displayRotation = currentRotation;
                    synchronized (ScreenRecorder.class) {
                        updateScreenDisplayRotation();
                    }
                }
            }
        }
    };

    /**
     * Like the other setters below, this is ignored with only a log while any subscriber exists.
     * The value is read by internalStart on the first start and reset to its default once the last
     * subscriber stops.
     */
    public void setVideoSize(VideoSize videoSize)
    {
        synchronized (ScreenRecorder.class) {
            if (isActivated()) {
                Log.e(TAG, "只能在录屏服务运行之前设置输出的视频大小");
            }
            else {
                this.size = videoSize;
            }
        }
    }

    public void setKeepAspectRatio(boolean keepAspectRatio)
    {
        synchronized (ScreenRecorder.class) {
            if (isActivated()) {
                Log.e(TAG, "只能在录屏服务运行之前设置参数");
            }
            else {
                this.keepAspectRatio = keepAspectRatio;
            }
        }
    }

    public void setFrameRate(int frameRate)
    {
        synchronized (ScreenRecorder.class) {
            if (isActivated()) {
                Log.e(TAG, "只能在录屏服务运行之前设置参数");
            }
            else {
                this.frameRate = frameRate;
            }
        }
    }

    public void setBitRate(int bitsPreSecond)
    {
        synchronized (ScreenRecorder.class) {
            if (isActivated()) {
                Log.e(TAG, "只能在录屏服务运行之前设置参数");
            }
            else {
                this.useBitRate = bitsPreSecond;
            }
        }
    }

    public void setDisplayOrientation(Orientation orientation)
    {
        synchronized (ScreenRecorder.class) {
            if (isActivated()) {
                Log.e(TAG, "只能在录屏服务运行之前设置输出的视频方向");
            }
            else {
                this.orientation = orientation;
            }
        }
    }

    /**
     * Does nothing while a stream exists, so only the first subscriber's context and projection
     * are used. The order matters: size first, then bit rate (the default is derived from the
     * chosen size), then orientation (which may swap width and height), then start. With
     * keepAspectRatio the preset is a bound fitted to the screen's shape by setMaxSize; without it
     * the preset is used exactly. Original takes the display's real size.
     */
    private void internalStart(Context context, MediaProjection mediaProjection)
    {
        if (screenStream == null) {
            displayRotation = Utils.getDisplayRotation(context);
            IntentFilter filter = new IntentFilter(Intent.ACTION_CONFIGURATION_CHANGED);
            context.registerReceiver(receiver, filter);

            // The bit rate passed here is always replaced by setBitrate below before the stream
            // starts.
            screenStream = new ScreenStream(context, mediaProjection, frameRate, 2048 * 1000, this);
            if (size == VideoSize.Standard_4K) {
                if (keepAspectRatio) {
                    screenStream.setMaxSize(3840, 2160);
                }
                else {
                    screenStream.setSize(3840, 2160);
                }
            }
            else if (size == VideoSize.Standard_1080P) {
                if (keepAspectRatio) {
                    screenStream.setMaxSize(1920, 1080);
                }
                else {
                    screenStream.setSize(1920, 1080);
                }
            }
            else if (size == VideoSize.Standard_720P) {
                if (keepAspectRatio) {
                    screenStream.setMaxSize(1280, 720);
                }
                else {
                    screenStream.setSize(1280, 720);
                }
            }
            else if (size == VideoSize.Standard_480P) {
                if (keepAspectRatio) {
                    screenStream.setMaxSize(854, 480);
                }
                else {
                    screenStream.setSize(854, 480);
                }
            }
            else {
                Point rs = Utils.getDisplayRealSize(context);
                screenStream.setSize(rs.x, rs.y);
            }

            if (useBitRate > 0) {
                screenStream.setBitrate(useBitRate);
            }
            else {
                // The default is 2048 per pixel of the shorter side: a 1920x1080 size gives 2048 *
                // 1080 = 2211840. The shorter side is unchanged by the orientation swap that
                // follows.
                int bitrate = 2048 * Math.min(getWidth(), getHeight());
                screenStream.setBitrate(bitrate);
            }
            // No virtual display exists yet, so landscape() and portrait() only swap the sides
            // here rather than restarting anything.
            if (orientation == Orientation.Landscape) {
                screenStream.landscape();
            }
            else if (orientation == Orientation.Portrait) {
                screenStream.portrait();
            }
            else if (orientation == Orientation.Auto) {
                // Auto picks landscape when Utils.isPad returns true and portrait otherwise.
                if (Utils.isPad(context)) {
                    screenStream.landscape();
                }
                else {
                    screenStream.portrait();
                }
            }
            else {
                // Sensor, the remaining enum value, lands here: the shape of the current display
                // decides the orientation, and the receiver repeats this on later rotations.
                updateScreenDisplayRotation();
            }
            screenStream.start();
        }
    }

    /**
     * The receiver is unregistered through the stream's context, which is the one it was
     * registered with. Every setting is reset so the next first start doesn't inherit the previous
     * session's values.
     */
    private void internalStop(boolean stopProjection)
    {
        if (screenStream != null) {
            screenStream.getContext().unregisterReceiver(receiver);
            screenStream.stop(stopProjection);
            screenStream = null;
            size = VideoSize.Original;
            orientation = Orientation.Auto;
            keepAspectRatio = false;
            frameRate = DEFAULT_FRAME_RATE;
            useBitRate = DEFAULT_BIT_RATE;
        }
    }

    /**
     * Only Sensor reacts: landscape when the display metrics are wider than tall, else portrait.
     * On a running stream either call rebuilds the encoder and virtual display at the swapped
     * size.
     */
    private void updateScreenDisplayRotation()
    {
        Log.i(TAG, "当前屏幕旋转角度：" + displayRotation * 90);
        if (screenStream != null) {
            if (orientation == Orientation.Sensor) {
                DisplayMetrics metrics = screenStream.getContext().getResources().getDisplayMetrics();
                int x = metrics.widthPixels;
                int y = metrics.heightPixels;
                if (x > y) {
                    screenStream.landscape();
                }
                else {
                    screenStream.portrait();
                }
            }
        }
    }

    /**
     * 开始录屏
     *
     * @param context
     * @param mediaProjection
     * @param listener
     */
    public void start(Context context, MediaProjection mediaProjection, OnStreamListener listener)
    {
        // A listener that is already subscribed returns at once, without touching the stream. A
        // new one is added before internalStart, so it is already in the list when the stream
        // reports its format. Removing it on failure stops the stream if no subscribers remain,
        // but leaves the projection running.
        synchronized (ScreenRecorder.class) {
            synchronized (clientLock) {
                for (Client client : clients) {
                    if (client.listener == listener) {
                        return; // 该订阅者已经启动了
                    }
                }
                clients.add(new Client(listener));
            }
            try {
                internalStart(context, mediaProjection);
            } catch (IllegalStateException e) {
                // The stream failed to start: the subscriber is dropped and the caller told.
                stop(listener, false);
                throw e;
            }
        }
    }

    /**
     * 停止录屏
     *
     * @param listener   订阅者
     * @param projection 是否需要停止MediaProjection
     */
    public void stop(OnStreamListener listener, boolean projection)
    {
        // The listener is sent onStreamStoped only if it had been started. Breaking right after
        // remove keeps the for-each from continuing over the changed list. When no subscribers
        // remain, including when this listener was never subscribed, the stream is torn down;
        // projection says whether the MediaProjection stops too.
        synchronized (ScreenRecorder.class) {
            synchronized (clientLock) {
                for (Client client : clients) {
                    if (client.listener != listener) {
                        continue;
                    }
                    clients.remove(client);
                    if (client.started) {
                        client.listener.onStreamStoped(this);
                        client.started = false;
                    }
                    break;
                }
            }
            if (clients.size() == 0) {
                internalStop(projection);
            }
        }
    }

    /**
     * 停止录屏
     *
     * @param listener 订阅者
     */
    public void stop(OnStreamListener listener)
    {
        // Also stops the MediaProjection once no subscriber remains.
        stop(listener, true);
    }

    /**
     * 是否已经激活（是否正在录屏）
     */
    public boolean isActivated()
    {
        synchronized (clientLock) {
            // True while any subscriber exists; this is the test the setters use to refuse
            // changes.
            return clients.size() > 0;
        }
    }

    /**
     * 是否已经激活（是否正在录屏）
     *
     * @param listener
     */
    public boolean isActivated(OnStreamListener listener)
    {
        synchronized (clientLock) {
            for (Client client : clients) {
                if (client.listener == listener) {
                    return true;
                }
            }
            return false;
        }
    }

    /**
     * The frame-rate and bit-rate keys may be missing from the format. The catch then keeps the
     * configured frame rate and 0 bit rate, which are only logged. Every subscriber listed at this
     * moment is marked started, so it gets frames directly from now on.
     */
    @Override
    public void onStreamStarted(MediaFormat mf)
    {
        Log.i(TAG, "------录屏开始------");
        int width = mf.getInteger(MediaFormat.KEY_WIDTH);
        int height = mf.getInteger(MediaFormat.KEY_HEIGHT);
        int frameRate = getFrameRate();
        int bitRate = 0;
        try {
            frameRate = mf.getInteger(MediaFormat.KEY_FRAME_RATE);
            bitRate = mf.getInteger(MediaFormat.KEY_BIT_RATE);
        }
        catch (Exception ignored) {
        }
        Log.i(TAG, "视频分辨率" + width + "x" + height + ", " + frameRate + " fps, " + bitRate + " kbps");

        synchronized (clientLock) {
            format = mf;
            for (Client client : clients) {
                client.listener.onStreamStarted(this, mf);
                client.started = true;
            }
        }
    }

    /**
     * Only logs the new size. The stored format and the subscribers are left as they are.
     */
    @Override
    public void onStreamConfigChanged(MediaFormat mf)
    {
        Log.i(TAG, "录屏配置信息改变，视频分辨率" + mf.getInteger(MediaFormat.KEY_WIDTH) + "x" + mf.getInteger(MediaFormat.KEY_HEIGHT));
    }

    /**
     * data is the stream's reused buffer and is valid only during this call. A subscriber that has
     * not started gets the stored format and then the key frame in the same step, so its first
     * data can be decoded on its own.
     */
    @Override
    public void onStreamData(byte[] data, int offset, int size, long ts, int flags)
    {
        synchronized (clientLock) {
            for (Client client : clients) {
                if (client.started) {
                    client.listener.onStreamData(this, data, offset, size, ts, flags);
                }
                else {
                    // 未开始录屏的客户端等待接收到关键帧后才能开始
                    if (isKeyFrame(flags)) {
                        client.listener.onStreamStarted(this, format);
                        client.listener.onStreamData(this, data, offset, size, ts, flags);
                        client.started = true;
                    }
                }
            }
        }
    }

    /**
     * Only started subscribers are notified and marked not started. The list itself is kept, so a
     * subscriber stays registered until it calls stop.
     */
    @Override
    public void onStreamStoped()
    {
        Log.i(TAG, "------录屏结束------");
        synchronized (clientLock) {
            format = null;
            for (Client client : clients) {
                if (client.started) {
                    client.listener.onStreamStoped(this);
                    client.started = false;
                }
            }
        }
    }

    /**
     * 将编码后的H.264裸流数据的关键帧前加上SPS和PPS
     *
     * @param data   H.264视频数据
     * @param flags  数据帧类型
     * @param output 加了SPS和PPS的数据
     * @return 返回output的有效数据长度
     */
    public int copyWithHeader(byte[] data, int offset, int size, int flags, byte[] output)
    {
        // Key frames get the header only once a codec config has supplied one. output must hold
        // spspps.length + size bytes. For example, a 30-byte header and a 5000-byte key frame
        // return 5030, and an 800-byte non-key frame returns 800.
        byte[] spspps = getSPSPPS();
        if (spspps != null && isKeyFrame(flags)) {
            System.arraycopy(spspps, 0, output, 0, spspps.length);
            System.arraycopy(data, offset, output, spspps.length, size);
            return spspps.length + size;
        }
        else {
            System.arraycopy(data, offset, output, 0, size);
            return size;
        }
    }

    public byte[] getSPSPPS()
    {
        // Reads the running stream, so it is meaningful only between the first start and the last
        // stop, like the size and bit-rate getters below.
        return screenStream.getSPSPPS();
    }

    public int getWidth()
    {
        // Width after the orientation swap, so it is the longer side in landscape.
        return screenStream.getOutputWidth();
    }

    public int getHeight()
    {
        return screenStream.getOutputHeight();
    }

    public int getBitrate()
    {
        return screenStream.getBitrate();
    }

    public int getFrameRate()
    {
        // The configured value, which may differ from what the encoder reports in its format.
        return frameRate;
    }

    public static boolean isKeyFrame(int flags)
    {
        // Tests only the sync-frame bit, so other flags set alongside it don't change the result.
        return (flags & MediaCodec.BUFFER_FLAG_SYNC_FRAME) == MediaCodec.BUFFER_FLAG_SYNC_FRAME;
    }

    private static class Client
    {
        private OnStreamListener listener;
        /**
         * True once this subscriber has had onStreamStarted and is being sent every frame; cleared
         * when it is sent onStreamStoped.
         */
        private boolean started;

        Client(OnStreamListener listener)
        {
            this.listener = listener;
        }
    }

    public enum VideoSize
    {
        Standard_480P,  // 480P
        Standard_720P,  // 720P
        Standard_1080P, // 1080P
        Standard_4K,    // 4K
        Original        // 与本机屏幕分辨率相同
    }

    public enum Orientation
    {
        Auto,       // 根据pad或phone判断，pad横屏，手机竖屏
        /**
         * Chooses landscape or portrait from the live display shape and follows rotations while
         * recording.
         */
        Sensor,
        Landscape,
        Portrait
    }

    /**
     * 录屏回调监听器
     */
    public interface OnStreamListener
    {
        /**
         * 开始录屏
         *
         * @param format 视频格式，可以通过format获取视频的分辨率，fps，码率
         */
        void onStreamStarted(ScreenRecorder recorder, MediaFormat format);

        /**
         * 录屏数据的回调
         *
         * @param data
         * @param offset
         * @param size
         * @param timestampUs 时间戳，单位：微秒
         * @param flags       数据类型，包括I帧、PPS、SPS、P帧、B帧
         */
        void onStreamData(ScreenRecorder recorder, byte[] data, int offset, int size, long timestampUs, int flags);

        /**
         * 录屏结束
         */
        void onStreamStoped(ScreenRecorder recorder);
    }
}
