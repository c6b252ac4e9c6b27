package com.rentevio.reg;

import android.content.Context;

import java.io.File;

/**
 * Stand-in for the licence server client, which can't be had here. It always refuses: the
 * environment check never reports a registration and no code is ever accepted, so the app stays a
 * trial.
 */
public final class Reg {

    private Reg() {
    }

    /**
     * @return 0 when registered; here always -1
     */
    public static int checkEnvironment(Context context) {
        return -1;
    }

    /**
     * Refuses every code.
     */
    public static boolean register(Context context, String authCode) {
        return false;
    }

    /**
     * Where the client keeps an accepted code.
     */
    public static File getAuthCodeFile(Context context) {
        return new File(context.getFilesDir(), "auth_code.dat");
    }
}
