package com.android.grafika.gles;

import android.view.Surface;

/**
 * Stand-in for Grafika's EGL window surface (a GL renderer is not rebuilt here): it renders nothing
 * into its Surface, whose size it does not know (0 x 0).
 */
public class WindowSurface {
    private final Surface surface;
    private final boolean releaseSurface;
    private long presentationTime;

    public WindowSurface(EglCore eglCore, Surface surface, boolean releaseSurface) {
        this.surface = surface;
        this.releaseSurface = releaseSurface;
    }

    public int getWidth() {
        return 0;
    }

    public int getHeight() {
        return 0;
    }

    public void makeCurrent() {
    }

    public void setPresentationTime(long nsecs) {
        presentationTime = nsecs;
    }

    public boolean swapBuffers() {
        return true;
    }

    /**
     * Releases the Surface when asked to; an encoder without native support hands none.
     */
    public void release() {
        if (releaseSurface && surface != null) {
            surface.release();
        }
    }
}
