package com.rentevio.media;

import android.app.Activity;
import android.compat.Compatibility;
import android.content.Context;
import android.content.Intent;
import android.media.projection.IMediaProjection;
import android.media.projection.MediaProjection;
import android.media.projection.MediaProjectionManager;
import android.os.Binder;
import android.os.IBinder;

import org.robolectric.util.ReflectionHelpers;

import java.lang.reflect.Proxy;
import java.util.Collections;

/**
 * The system's part of a screen recording, which the host doesn't play: the projection token that
 * the screen capture dialog hands back, and the compat changes of an app targeting SDK 28.
 */
public final class ScreenDevice {

    private ScreenDevice() {
    }

    /**
     * A device enables "a projection needs a callback" only for apps that target SDK 34 or later;
     * Robolectric enables compat changes it doesn't know for every app.
     */
    public static void compatChangesOfTargetSdk28() {
        long requiresCallback = ReflectionHelpers.getStaticField(MediaProjection.class, "MEDIA_PROJECTION_REQUIRES_CALLBACK");
        Compatibility.setOverrides(new Compatibility.ChangeConfig(Collections.emptySet(), Collections.singleton(requiresCallback)));
    }

    /**
     * The result of the system's screen capture dialog: a projection token of our own.
     */
    public static Intent projectionGranted() {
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

    public static MediaProjection projection(Context context) {
        MediaProjectionManager manager = (MediaProjectionManager) context.getSystemService(Context.MEDIA_PROJECTION_SERVICE);
        return manager.getMediaProjection(Activity.RESULT_OK, projectionGranted());
    }
}
