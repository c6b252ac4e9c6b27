package com.android.grafika.gles;

/**
 * Stand-in for Grafika's textured sprite (a GL renderer is not rebuilt here): keeps its texture,
 * position and scale and draws nothing.
 */
public class Sprite2d {
    private final Drawable2d drawable;
    private int textureId;
    private float posX, posY, scaleX = 1, scaleY = 1;

    public Sprite2d(Drawable2d drawable) {
        this.drawable = drawable;
    }

    public void setTexture(int textureId) {
        this.textureId = textureId;
    }

    public void setPosition(float x, float y) {
        posX = x;
        posY = y;
    }

    public void setScale(float x, float y) {
        scaleX = x;
        scaleY = y;
    }

    public void draw(Texture2dProgram program, float[] projectionMatrix) {
    }
}
