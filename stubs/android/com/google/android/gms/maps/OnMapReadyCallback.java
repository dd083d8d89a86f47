/* Stand-in for Google Maps (drawn by the Google Play services app, which no host here has): called members only. */
package com.google.android.gms.maps;

public interface OnMapReadyCallback {
    void onMapReady(GoogleMap googleMap);
}
