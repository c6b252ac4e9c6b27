/*
 * Short-lived activity that asks the system for screen capture consent. On consent it binds
 * ScreenRecorderService, passes the projection through the binder, then unbinds and finishes. On
 * refusal, missing data or a null projection it finishes straight away.
 */
package com.rentevio.microcoursefactory;

import android.app.Activity;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.media.projection.MediaProjection;
import android.media.projection.MediaProjectionManager;
import android.os.Bundle;
import android.os.IBinder;

/**
 * Asks the system for screen capture and hands the projection to ScreenRecorderService, then
 * finishes. A refusal finishes without recording.
 */
public class MediaProjectionActivity extends Activity implements ServiceConnection {
    private static final int REQUEST_MEDIA_PROJECTION = 1;

    private MediaProjection mediaProjection;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Only the first creation asks. After a recreation the pending result still arrives in
        // onActivityResult, and asking again would show a second consent dialog.
        if (savedInstanceState == null) {
            MediaProjectionManager manager = (MediaProjectionManager) getSystemService(Context.MEDIA_PROJECTION_SERVICE);
            startActivityForResult(manager.createScreenCaptureIntent(), REQUEST_MEDIA_PROJECTION);
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        if (requestCode == REQUEST_MEDIA_PROJECTION && resultCode == RESULT_OK && data != null) {
            MediaProjectionManager manager = (MediaProjectionManager) getSystemService(Context.MEDIA_PROJECTION_SERVICE);
            // The projection is kept in a field because the service connects asynchronously and
            // onServiceConnected reads it later.
            mediaProjection = manager.getMediaProjection(resultCode, data);
            if (mediaProjection != null) {
                // Returning here keeps the activity alive until the connection arrives. Finishing
                // now would tear the binding down together with the activity.
                bindService(new Intent(this, ScreenRecorderService.class), this, Context.BIND_AUTO_CREATE);
                return;
            }
        }
        finish();
    }

    @Override
    public void onServiceConnected(ComponentName name, IBinder service) {
        ((ScreenRecorderService.IMediaProjection) service).setUp(mediaProjection);
        // The binder is needed only for the single setUp call, so the activity unbinds right after
        // it and before finishing.
        unbindService(this);
        finish();
    }

    @Override
    public void onServiceDisconnected(ComponentName name) {
    }
}
