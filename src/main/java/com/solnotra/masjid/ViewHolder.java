/*
 * Keeps the address, distance and score text views found once in a row view, so they can be reused
 * without repeated findViewById lookups.
 */
package com.solnotra.masjid;

import android.view.View;
import android.widget.TextView;

public class ViewHolder {
    TextView tvDistance;
    TextView tvScore;
    TextView tvAddress;

    ViewHolder(View v) {
        tvAddress = (TextView) v.findViewById(R.id.textViewAddress);
        tvDistance = (TextView) v.findViewById(R.id.textViewDistance);
        tvScore = (TextView) v.findViewById(R.id.textViewScore);


    }
}
