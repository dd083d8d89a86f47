/*
 * Adds the email, SMS, call and share buttons to the views that ViewHolderInfo caches, looking
 * them up in the same row after the parent's fields.
 */
package com.solnotra.masjid;

import android.view.View;
import android.widget.Button;

public class ViewHolderInfoWithButton extends ViewHolderInfo {
    Button btnEmail;
    Button btnSms;
    Button btnCall;
    Button btnShare;

    ViewHolderInfoWithButton(View v) {
        super(v);

        btnEmail = (Button) v.findViewById(R.id.buttonEmail);
        btnSms = (Button) v.findViewById(R.id.buttonSms);
        btnCall = (Button) v.findViewById(R.id.buttonCall);
        btnShare = (Button) v.findViewById(R.id.buttonShare);
    }
}
