package com.rentevio.microcoursefactory;

import android.os.Bundle;

/**
 * The launcher: shows the record screen full screen with the extras it was started with.
 */
public class MainActivity extends BaseActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        if (savedInstanceState == null) {
            MicroCourseRecordFragment fragment = new MicroCourseRecordFragment();
            fragment.setArguments(getIntent().getExtras());
            getSupportFragmentManager().beginTransaction().replace(android.R.id.content, fragment).commit();
        }
    }
}
