package com.android.grafika.gles;

/**
 * Stand-in for Grafika's full-frame blitter (a GL renderer is not rebuilt here): hands out texture
 * names and draws nothing.
 */
public class FullFrameRect {
    private final Texture2dProgram program;

    public FullFrameRect(Texture2dProgram program) {
        this.program = program;
    }

    public int createTextureObject() {
        return GlUtil.nextTextureName();
    }

    public void drawFrame(int textureId, float[] texMatrix) {
    }

    public void release(boolean doEglCleanup) {
    }
}
