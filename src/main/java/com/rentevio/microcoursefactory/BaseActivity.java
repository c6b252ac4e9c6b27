/*
 * AppCompat activity base that forwards each window focus change to every BaseFragment in its
 * fragment manager, after the framework has handled the change.
 */
package com.rentevio.microcoursefactory;

import android.support.v4.app.Fragment;
import android.support.v7.app.AppCompatActivity;

/**
 * Activity base: hands window focus changes on to its BaseFragments.
 */
public class BaseActivity extends AppCompatActivity {

    @Override
    public void onWindowFocusChanged(boolean hasFocus) {
        super.onWindowFocusChanged(hasFocus);
        // Only fragments of this activity's own manager are listed here, not child fragments
        // nested inside them.
        for (Fragment fragment : getSupportFragmentManager().getFragments()) {
            if (fragment instanceof BaseFragment) {
                ((BaseFragment) fragment).onWindowFocusChanged(hasFocus);
            }
        }
    }
}
