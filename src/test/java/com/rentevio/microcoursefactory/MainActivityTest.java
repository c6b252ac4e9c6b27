package com.rentevio.microcoursefactory;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;

import android.view.View;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {

    @Test
    public void startShowsTheRecordScreen() {
        RecorderServiceBinding.bind();
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        View menu = activity.findViewById(R.id.menuLayer);
        assertNotNull(menu);
        assertEquals(View.VISIBLE, menu.getVisibility());
    }
}
