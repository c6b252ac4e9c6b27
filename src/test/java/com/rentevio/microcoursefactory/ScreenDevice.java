package com.rentevio.microcoursefactory;

import android.content.Intent;
import android.media.MediaCodec;
import android.compat.Compatibility;
import android.media.projection.IMediaProjection;
import android.media.projection.MediaProjection;
import android.media.projection.MediaProjectionManager;
import android.os.Binder;
import android.os.IBinder;

import com.rentevio.drawing.Touch;

import org.robolectric.util.ReflectionHelpers;

import java.lang.reflect.Proxy;
import java.nio.ByteBuffer;
import java.util.Collections;

/**
 * The system's and the device's part of a recording, which the host doesn't play: the projection
 * token that the screen capture dialog hands back, and encoded frames coming out of the screen.
 */
final class ScreenDevice {

    private ScreenDevice() {
    }

    /**
     * A device enables "a projection needs a callback" only for apps that target SDK 34 or later;
     * Robolectric enables compat changes it doesn't know for every app.
     */
    static void compatChangesOfTargetSdk28() {
        long requiresCallback = ReflectionHelpers.getStaticField(MediaProjection.class, "MEDIA_PROJECTION_REQUIRES_CALLBACK");
        Compatibility.setOverrides(new Compatibility.ChangeConfig(Collections.emptySet(), Collections.singleton(requiresCallback)));
    }

    /**
     * The result of the system's screen capture dialog: a projection token of our own.
     */
    static Intent projectionGranted() {
        Binder token = new Binder();
        IMediaProjection projection = (IMediaProjection) Proxy.newProxyInstance(IMediaProjection.class.getClassLoader(),
                new Class<?>[]{IMediaProjection.class}, (proxy, method, args) -> {
                    if (method.getName().equals("asBinder")) return token;
                    Class<?> type = method.getReturnType();
                    if (type == boolean.class) return false;
                    if (type == int.class) return 0;
                    if (type == long.class) return 0L;
                    return null;
                });
        token.attachInterface(projection, IMediaProjection.class.getName());
        Intent data = new Intent();
        data.putExtra(ReflectionHelpers.getStaticField(MediaProjectionManager.class, "EXTRA_MEDIA_PROJECTION"), (IBinder) token);
        return data;
    }

    /**
     * Waits, running the main thread, until the recorder's encoder and muxer run.
     */
    static void awaitEncoding(Object screenRecorder) throws InterruptedException {
        Touch.await(() -> (Boolean) ReflectionHelpers.getField(screenRecorder, "mMuxerStarted"));
    }

    /**
     * An encoded frame that the screen's encoder puts out at the given time.
     */
    static void frame(Object screenRecorder, long presentationTimeUs, boolean keyFrame) {
        MediaCodec encoder = ReflectionHelpers.getField(screenRecorder, "mVideoEncoder");
        int index = encoder.dequeueInputBuffer(1_000_000);
        ByteBuffer buffer = encoder.getInputBuffer(index);
        buffer.put(new byte[]{0, 0, 0, 1, 0x65, 1, 2, 3});
        encoder.queueInputBuffer(index, 0, 8, presentationTimeUs, keyFrame ? MediaCodec.BUFFER_FLAG_KEY_FRAME : 0);
    }
}
