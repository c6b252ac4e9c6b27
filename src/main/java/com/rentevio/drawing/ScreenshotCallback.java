/*
 * Receives a screenshot's outcome: the written file, or a failure with no details.
 */
package com.rentevio.drawing;

import java.io.File;

/**
 * 截图结果回调
 */
public interface ScreenshotCallback {
    void onScreenshotSuccessful(File file);

    void onScreenshotFailure();
}
