/*
 * Caches the title, event info and expiry text views and the event image of a row view; subclasses
 * add further views from the same row.
 */
package com.solnotra.masjid;

import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

public class ViewHolderInfo {
    TextView tvTitle;
    TextView tvEventInfo;
    TextView tvDateExpired;
    ImageView ivEvents;

    ViewHolderInfo(View v) {
        tvTitle = (TextView) v.findViewById(R.id.textViewTitle);
        tvEventInfo = (TextView) v.findViewById(R.id.textViewEventInfo);
        tvDateExpired = (TextView) v.findViewById(R.id.textViewExpired);
        ivEvents = (ImageView) v.findViewById(R.id.imageViewEvents);
    }
}
