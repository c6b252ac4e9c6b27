package com.rentevio.media;

import android.os.Build;

/**
 * CPU特性
 */
public final class CPU {
    /**
     * Intel CPU: the device runs an x86 ABI.
     */
    static final int FEATURE_INTEL = 0x40;

    private CPU() {
    }

    /**
     * Feature bits of the device CPU, read from the ABIs the platform reports.
     */
    public static int getFeature() {
        int feature = 0;
        for (String abi : Build.SUPPORTED_ABIS) {
            if (abi.startsWith("x86")) {
                feature |= FEATURE_INTEL;
            }
        }
        return feature;
    }
}
