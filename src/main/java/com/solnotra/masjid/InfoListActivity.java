package com.solnotra.masjid;

import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;

/**
 * Hosts ListInfoFragment, which reads the masjid's id and name from this activity's intent.
 */
public class InfoListActivity extends AppCompatActivity {
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setTitle(getIntent().getStringExtra("name"));
        if (savedInstanceState == null) {
            getSupportFragmentManager().beginTransaction()
                    .add(android.R.id.content, new ListInfoFragment()).commit();
        }
    }
}
