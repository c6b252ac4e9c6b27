/*
 * Hosts a PlayerFragment in the activity's content area, passing it the launching intent's data
 * URI, and finishes when the fragment asks to close.
 */
package com.rentevio.microcoursefactory;

import android.os.Bundle;

public class PlayerActivity extends BaseActivity implements PlayerFragment.OnRequestClosePlayerListener {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // A recreated activity keeps the fragment that the fragment manager restored.
        if (savedInstanceState == null) {
            Bundle args = new Bundle();
            // The video URI is the intent's data and is passed to the fragment under its DATA_URI
            // key.
            args.putParcelable(PlayerFragment.DATA_URI, getIntent().getData());

            PlayerFragment fragment = new PlayerFragment();
            fragment.setArguments(args);

            getSupportFragmentManager().beginTransaction().replace(android.R.id.content, fragment, PlayerFragment.class.getName()).commit();
        }
    }

    @Override
    public void onRequestClosePlayer() {
        finish();
    }

}
