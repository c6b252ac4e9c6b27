package com.android.grafika.gles;

import android.opengl.EGLContext;

/**
 * Stand-in for Grafika's EGL context holder (a GL renderer is not rebuilt here): keeps its flags
 * and does no EGL work.
 */
public final class EglCore {
    public static final int FLAG_RECORDABLE = 0x01;

    private final int flags;

    public EglCore(EGLContext sharedContext, int flags) {
        this.flags = flags;
    }

    public void release() {
    }
}
