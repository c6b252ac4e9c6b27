package com.android.grafika.gles;

/**
 * Stand-in for Grafika's texture shader program (a GL renderer is not rebuilt here).
 */
public class Texture2dProgram {
    public enum ProgramType {
        TEXTURE_2D, TEXTURE_EXT
    }

    private final ProgramType programType;

    public Texture2dProgram(ProgramType programType) {
        this.programType = programType;
    }

    public void release() {
    }
}
