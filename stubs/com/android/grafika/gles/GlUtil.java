package com.android.grafika.gles;

import java.nio.ByteBuffer;

/**
 * Stand-in for Grafika's GL helpers (a GL renderer is not rebuilt here): the identity matrix and
 * texture names counted up from 1; no GL calls.
 */
public class GlUtil {
    public static final float[] IDENTITY_MATRIX = {
            1, 0, 0, 0,
            0, 1, 0, 0,
            0, 0, 1, 0,
            0, 0, 0, 1};

    private static int lastTextureName;

    static synchronized int nextTextureName() {
        return ++lastTextureName;
    }

    public static void checkGlError(String op) {
    }

    public static int createImageTexture(ByteBuffer data, int width, int height, int format) {
        return nextTextureName();
    }
}
