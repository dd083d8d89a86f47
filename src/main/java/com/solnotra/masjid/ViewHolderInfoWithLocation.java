/*
 * Extends the button holder with location, address, distance and popularity text views; the last
 * two use the textViewDistance and textViewScore ids that ViewHolder also reads.
 */
package com.solnotra.masjid;

import android.view.View;
import android.widget.TextView;

public class ViewHolderInfoWithLocation extends ViewHolderInfoWithButton {
    TextView tvEventInfoLocation;
    TextView tvEventInfoLocationAddress;
    TextView tvEventInfoLocationDistance;
    TextView tvEventInfoPopularity;

    ViewHolderInfoWithLocation(View v) {
        super(v);
        tvEventInfoLocation = (TextView) v.findViewById(R.id.textViewEvenLocation);
        tvEventInfoLocationAddress = (TextView) v.findViewById(R.id.textViewEvenLocationAddress);
        tvEventInfoLocationDistance= (TextView) v.findViewById(R.id.textViewDistance);
        tvEventInfoPopularity= (TextView) v.findViewById(R.id.textViewScore);

        // All four start hidden, so they take no space in the row until a caller makes them
        // visible.
        tvEventInfoLocation.setVisibility(View.GONE);
        tvEventInfoLocationAddress.setVisibility(View.GONE);
        tvEventInfoLocationDistance.setVisibility(View.GONE);
        tvEventInfoPopularity.setVisibility(View.GONE);
    }
}
