package com.rentevio.microcoursefactory;

import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Environment;
import android.os.Handler;
import android.os.Looper;
import android.provider.MediaStore;
import android.support.v4.app.Fragment;
import android.support.v4.content.FileProvider;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

/**
 * Fragment base: a main-thread handler, tasks that wait for the foreground, and the built-in photo
 * capture.
 */
public class BaseFragment extends Fragment {

    private final Handler handler = new Handler(Looper.getMainLooper());
    private final List<Runnable> foregroundTasks = new ArrayList<>();

    protected Handler getHandler() {
        return handler;
    }

    /**
     * True while the fragment is attached and has its view.
     */
    protected boolean canUpdateUI() {
        return isAdded() && getView() != null;
    }

    /**
     * Runs the task now while the fragment is resumed, otherwise when it is resumed next.
     */
    protected void handleTaskInForeground(Runnable task) {
        if (isResumed()) {
            task.run();
        } else {
            foregroundTasks.add(task);
        }
    }

    @Override
    public void onResume() {
        super.onResume();
        List<Runnable> tasks = new ArrayList<>(foregroundTasks);
        foregroundTasks.clear();
        for (Runnable task : tasks) {
            task.run();
        }
    }

    protected float getDisplayDensity() {
        return getResources().getDisplayMetrics().density;
    }

    /**
     * Starts the camera app to take a photo into a new file under the app's Pictures folder.
     *
     * @return the file Uri of the photo to be, or null when no camera app can be started
     */
    protected Uri startCaptureActivityForResult(int requestCode) {
        Context context = getContext();
        File file = new File(context.getExternalFilesDir(Environment.DIRECTORY_PICTURES), "IMG_" + System.currentTimeMillis() + ".jpg");
        File dir = file.getParentFile();
        if (!(dir.exists() || dir.mkdirs())) {
            return null;
        }
        Intent intent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
        // The camera app writes through a content Uri that this app grants it.
        Uri output = FileProvider.getUriForFile(context, context.getPackageName() + ".fileprovider", file);
        intent.putExtra(MediaStore.EXTRA_OUTPUT, output);
        intent.addFlags(Intent.FLAG_GRANT_WRITE_URI_PERMISSION);
        try {
            startActivityForResult(intent, requestCode);
        } catch (ActivityNotFoundException e) {
            e.printStackTrace();
            return null;
        }
        return Uri.fromFile(file);
    }

    protected void onWindowFocusChanged(boolean hasFocus) {
    }
}
