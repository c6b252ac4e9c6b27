/*
 * Starts MainActivity the way a launcher does, through MainActivityTest.start. It then walks the
 * window's view tree depth first and prints each visible view's class, resource entry name, text
 * and size, indented two spaces per level. Finally it draws the whole window into
 * target/app-start.png, a path relative to the working directory.
 */
package com.rentevio.microcoursefactory;

import android.content.Intent;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;

/**
 * The README's start command (not one of the tests): starts the launcher activity as a user does,
 * prints the visible views with their ids and texts, and writes target/app-start.png.
 */
@RunWith(RobolectricTestRunner.class)
public class AppStart {

    @Test
    public void start() throws IOException {
        MainActivity activity = MainActivityTest.start(new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER));
        View root = activity.getWindow().getDecorView();
        print(root, "");
        // The bitmap takes the decor view's laid-out size. If the window had a zero width or
        // height, createBitmap would throw before anything is drawn.
        Bitmap bitmap = Bitmap.createBitmap(root.getWidth(), root.getHeight(), Bitmap.Config.ARGB_8888);
        root.draw(new Canvas(bitmap));
        File png = new File("target/app-start.png");
        try (FileOutputStream out = new FileOutputStream(png)) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        System.out.println("Window drawn to " + png.getAbsolutePath());
    }

    private static void print(View view, String indent) {
        // A view that is invisible or gone is skipped together with its whole subtree.
        if (view.getVisibility() != View.VISIBLE) return;
        String id = "";
        if (view.getId() != View.NO_ID) {
            try {
                // An id with no resource entry throws NotFoundException. The view is then printed
                // without an id.
                id = " #" + view.getResources().getResourceEntryName(view.getId());
            } catch (Resources.NotFoundException ignored) {
            }
        }
        String text = view instanceof TextView ? " \"" + ((TextView) view).getText() + "\"" : "";
        // Each line reads like: FrameLayout #content [320x470], followed by the quoted text for a
        // TextView.
        System.out.println(indent + view.getClass().getSimpleName() + id + text
                + " [" + view.getWidth() + "x" + view.getHeight() + "]");
        if (view instanceof ViewGroup) {
            ViewGroup group = (ViewGroup) view;
            for (int i = 0; i < group.getChildCount(); i++) {
                print(group.getChildAt(i), indent + "  ");
            }
        }
    }
}
