/*
 * Opens a WebView on the server's user reputation page, passing the email saved in the default
 * SharedPreferences as a query parameter.
 */
package com.solnotra.masjid;

import android.content.SharedPreferences;
import android.net.Uri;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.support.v7.app.AppCompatActivity;
import android.webkit.WebView;

public class WebActivity extends AppCompatActivity {
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.web_activity);

        WebView wv = (WebView)findViewById(R.id.webkit);

        SharedPreferences sp = PreferenceManager
                .getDefaultSharedPreferences(this);

        String email = sp.getString("email","");

        // Uri.encode escapes characters such as @ and + so that the whole email reaches the server
        // as a single parameter value.
        wv.loadUrl("https://api.example/apps/masjid/app/userreputation.php?email="+Uri.encode(email));
    }
}
