package com.solnotra.masjid;

import android.support.v7.app.AppCompatActivity;

/**
 * Base of the screens that show a map.
 */
public abstract class AbstractMapActivity extends AppCompatActivity {

    /**
     * Called after setContentView: the map can be set up when the layout holds the map fragment.
     */
    protected boolean readyToGo() {
        return getSupportFragmentManager().findFragmentById(R.id.map) != null;
    }
}
