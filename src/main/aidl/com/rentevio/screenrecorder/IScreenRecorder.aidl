package com.rentevio.screenrecorder;

import android.graphics.Rect;
import android.net.Uri;

interface IScreenRecorder {
    void setCropRect(in Rect rect);
    void setSavePath(String savePath);
    void keepStaticFrame();
    void clearStaticFrame();
    void start();
    void pause();
    void stopRecord();
    boolean isRecording();
    boolean isPaused();
    long getCurrentPosition();
    Uri getLatestRecording();
}
