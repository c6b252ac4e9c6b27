package com.android.grafika;

import android.hardware.Camera;

/**
 * Stand-in for the camera helper of the Grafika sample code (not a served package): finds the
 * front camera through android.hardware.Camera.
 */
public class CameraUtils {

    public static boolean hasFrontCamera() {
        return getFrontCameraID() != -1;
    }

    /**
     * @return the id of the first front-facing camera, or -1 when there is none
     */
    public static int getFrontCameraID() {
        Camera.CameraInfo info = new Camera.CameraInfo();
        for (int i = 0; i < Camera.getNumberOfCameras(); i++) {
            Camera.getCameraInfo(i, info);
            if (info.facing == Camera.CameraInfo.CAMERA_FACING_FRONT) {
                return i;
            }
        }
        return -1;
    }
}
