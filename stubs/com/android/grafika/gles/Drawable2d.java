package com.android.grafika.gles;

/**
 * Stand-in for Grafika's vertex shapes (a GL renderer is not rebuilt here).
 */
public class Drawable2d {
    public enum Prefab {
        FULL_RECTANGLE
    }

    private final Prefab prefab;

    public Drawable2d(Prefab prefab) {
        this.prefab = prefab;
    }
}
