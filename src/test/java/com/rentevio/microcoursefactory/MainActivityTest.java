/*
 * Checks how MainActivity starts on Robolectric. With Arguments in the intent, it shows
 * MicroCourseRecordFragment in the content slot, passes those Arguments on, shows the menu layer
 * and makes the window full screen; with the hide-menus extra, the menu layer is gone. AppStart
 * and RecordScreenTest use the start helper too.
 */
package com.rentevio.microcoursefactory;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;
import android.support.v4.app.Fragment;
import android.view.View;
import android.view.WindowManager;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {

    /**
     * RecorderServiceBinding.bind runs before the activity exists. setup then takes the activity
     * through create, start and resume. Idling the main looper runs posted work, such as fragment
     * transactions, so callers see the finished layout.
     */
    static MainActivity start(Intent intent) {
        RecorderServiceBinding.bind();
        MainActivity activity = Robolectric.buildActivity(MainActivity.class, intent).setup().get();
        shadowOf(Looper.getMainLooper()).idle();
        return activity;
    }

    @Test
    public void startShowsTheRecordScreenFullScreenWithItsExtras() {
        Arguments arguments = new Arguments();
        arguments.fromPackage = "com.example.host";
        MainActivity activity = start(new Intent().putExtra("arguments", arguments));
        Fragment fragment = activity.getSupportFragmentManager().findFragmentById(android.R.id.content);
        assertTrue(fragment instanceof MicroCourseRecordFragment);
        // The Arguments go through the fragment's Bundle as a Parcelable, so the test checks a
        // field of the copy it receives.
        Arguments received = fragment.getArguments().getParcelable("arguments");
        assertEquals("com.example.host", received.fromPackage);
        assertEquals(View.VISIBLE, activity.findViewById(R.id.menuLayer).getVisibility());
        assertNotNull(activity.findViewById(R.id.contentLayer));
        // Only the FLAG_FULLSCREEN bit is tested; other window flags may be set as well.
        assertTrue((activity.getWindow().getAttributes().flags & WindowManager.LayoutParams.FLAG_FULLSCREEN) != 0);
    }

    @Test
    public void hideMenusHidesTheMenu() {
        MainActivity activity = start(new Intent().putExtra(MicroCourseRecordFragment.ARG_HIDE_MENUS, true));
        assertEquals(View.GONE, activity.findViewById(R.id.menuLayer).getVisibility());
    }
}
