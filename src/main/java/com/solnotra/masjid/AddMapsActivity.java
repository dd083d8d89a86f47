/*
 * Lets the user drag a marker to set a masjid's coordinates, starting from the lat, lng, name and
 * address passed in. Drag events keep the coordinate labels current, and when a drag ends a
 * GetAddressTask reverse-geocodes the point off the UI thread and, if it finds something, replaces
 * the address label. onOk() returns the labels' coordinates and address as RESULT_OK extras under
 * the keys AddActivity reads in onActivityResult(), while onCancel() finishes with no result.
 */
package com.solnotra.masjid;

import android.content.Context;
import android.content.Intent;
import android.location.Address;
import android.location.Geocoder;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v7.app.ActionBar;
import android.util.Log;
import android.view.View;
import android.widget.TextView;

import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdView;
import com.google.android.gms.maps.CameraUpdate;
import com.google.android.gms.maps.CameraUpdateFactory;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.OnMapReadyCallback;
import com.google.android.gms.maps.SupportMapFragment;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.Marker;
import com.google.android.gms.maps.model.MarkerOptions;

import java.io.IOException;
import java.util.List;
import java.util.Locale;

public class AddMapsActivity extends AbstractMapActivity implements
		GoogleMap.OnMarkerDragListener, OnMapReadyCallback {
	private TextView tvLat, tvLng, tvAddress, tvMasjidName;
	private AdView adView = null;
	private double lat, lng;
	/**
	 * True only on a fresh start, so the camera move and marker are done once; after recreation
	 * the retained map fragment still has them.
	 */
	private boolean needsInit = false;
	private String address, masjidname;
    /**
     * The pending address lookup, cancelled when a newer drag ends or the activity is destroyed.
     */
    private GetAddressTask getAddress = null;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		setContentView(R.layout.add_map_activity);

		lat = getIntent().getDoubleExtra("lat", 0);
		lng = getIntent().getDoubleExtra("lng", 0);
        masjidname = getIntent().getStringExtra("name");
		address = getIntent().getStringExtra("address");
		
		tvLat = (TextView) findViewById(R.id.textViewMasjidLat);
		tvLng = (TextView) findViewById(R.id.textViewMasjidLng);
		tvAddress = (TextView) findViewById(R.id.textViewMasjidAddress);
		tvMasjidName = (TextView) findViewById(R.id.textViewMasjidName);
		
		tvLat.setText(String.valueOf(lat));
		tvLng.setText(String.valueOf(lng));
		
		tvAddress.setText(address);
		tvMasjidName.setText(masjidname);

		// When readyToGo() from AbstractMapActivity returns false no map is requested, so
		// onMapReady never runs.
		if (readyToGo()) {
			SupportMapFragment mapFragment = (SupportMapFragment) getSupportFragmentManager()
					.findFragmentById(R.id.map);

			if (savedInstanceState == null) {
				needsInit = true;
			}

			// Retaining the fragment keeps the map, its camera and marker across configuration
			// changes, which is why needsInit stays false then.
			mapFragment.setRetainInstance(true);
			mapFragment.getMapAsync(this);
		}

		ActionBar actionBar = getSupportActionBar();
		actionBar.setDisplayHomeAsUpEnabled(true);
		actionBar.setTitle(getString(R.string.masjid_data));

		adView = (AdView) findViewById(R.id.adView);
		AdRequest adRequest = new AdRequest.Builder()
				.addTestDevice("B3EEABB8EE11C2BE770B684D95219ECB")
				.addTestDevice("TEST_DEVICE_ID").build();
		adView.loadAd(adRequest);
	}

	public void onCancel(View view) {
		finish();
	}

	/**
	 * The labels are parsed back to doubles; they hold String.valueOf output from onCreate or the
	 * drag handlers.
	 */
	public void onOk(View view) {
		Intent data = new Intent();
		data.putExtra("lat", Double.valueOf(tvLat.getText().toString()));
		data.putExtra("lng", Double.valueOf(tvLng.getText().toString()));
		data.putExtra("address", tvAddress.getText().toString());
		setResult(RESULT_OK, data);
		finish();
	}

	@Override
	public void onMapReady(GoogleMap googleMap) {
		if (needsInit) {
			CameraUpdate center = CameraUpdateFactory
					.newLatLng(new LatLng(lat, lng));
			// Centres instantly on the point, then animates to zoom level 16.
			CameraUpdate zoom = CameraUpdateFactory.zoomTo(16);

			googleMap.moveCamera(center);
			googleMap.animateCamera(zoom);

			addMarker(googleMap, lat, lng);
		}

		// The drag listener is set on every map delivery, including after recreation, because the
		// retained marker can still be dragged.
		googleMap.setMyLocationEnabled(true);
		googleMap.setOnMarkerDragListener(this);
	}

	private void addMarker(GoogleMap googleMap, double lat, double lng) {
		googleMap.addMarker(new MarkerOptions().position(new LatLng(lat, lng))
				.draggable(true));
	}

	/************************************** Listener events *************************************/
	@Override
    public void onMarkerDragStart(Marker marker) {
        LatLng latLng = marker.getPosition();
		tvLat.setText(String.valueOf(latLng.latitude));
		tvLng.setText(String.valueOf(latLng.longitude));
    }

	@Override
    public void onMarkerDrag(Marker marker) {
		LatLng latLng = marker.getPosition();
		tvLat.setText(String.valueOf(latLng.latitude));
		tvLng.setText(String.valueOf(latLng.longitude));
    }

	@Override
    public void onMarkerDragEnd(Marker marker) {
		// Only the end of a drag stores the point in lat and lng and starts a lookup; the start
		// and move handlers just refresh the labels.
		LatLng latLng = marker.getPosition();
		lat = latLng.latitude;
		lng = latLng.longitude;
		tvLat.setText(String.valueOf(lat));
		tvLng.setText(String.valueOf(lng));
        
		// A cancelled task skips onPostExecute, so a slow earlier lookup can't overwrite the
		// address of the newer point.
		if (getAddress!=null) getAddress.cancel(true);
        getAddress = new GetAddressTask(this);
        getAddress.execute(latLng);
    }
	
	@Override
    public void onStop() {
		if (adView != null)
			adView.pause();
		super.onStop();
	}
	
	@Override
	public void onDestroy() {
		if (adView != null) {
			adView.removeAllViews();
			adView.destroy();
		}
		if (getAddress!=null) getAddress.cancel(true);
		super.onDestroy();
	}

	@Override
	public void onResume() {
		super.onResume();
		if (adView != null)
			adView.resume();
	}

    /**
     * An inner class, so it can use the activity's getString() and tvAddress; doInBackground runs
     * off the UI thread and onPostExecute on it.
     */
    protected class GetAddressTask extends AsyncTask<LatLng, Void, String> {
        Context localContext;
        
        private LatLng location;
        
        public GetAddressTask(Context context) {
            super();
            localContext = context;
        }
        
        @Override
        protected String doInBackground(LatLng... params) {
            // Uses the device locale, so the address text comes in the user's language.
            Geocoder geocoder = new Geocoder(localContext, Locale.getDefault());
            location = params[0];
            
            List<Address> addresses = null;
            try {
                // Call the synchronous getFromLocation() method with the latitude and longitude.
                addresses = geocoder.getFromLocation(location.latitude, location.longitude, 1);
            } catch (IOException ioException) {
                // Catch network or other I/O problems.
                // Log an error and return an empty string.
                Log.e(getClass().getSimpleName(), "IO Exception in Geocoder.getFromLocation()");
                ioException.printStackTrace();
                return "";
            } catch (IllegalArgumentException illegalArgumentException) {
                // Catch incorrect latitude or longitude values.
                String errorString = getString(R.string.illegal_argument_exception, 
                        location.latitude, 
                        location.longitude);
                // Log the error and print the stack trace.
                Log.e(getClass().getSimpleName(), errorString);
                illegalArgumentException.printStackTrace();
                return "";
            }
            
            // If no addresses are found, return an empty string, which tells onPostExecute to
            // keep the existing address.
            if (addresses != null && addresses.size() > 0) {
                Address address = addresses.get(0);
                
                // Fills address_output_string with the first address line (empty when there are
                // none), the locality and the country name; the geocoder may leave locality or
                // country null.
                String addressText = getString(R.string.address_output_string,
                    // If there's a street address, add it.
                    address.getMaxAddressLineIndex() >= 0 ?
                            address.getAddressLine(0) : "",
                    // Locality is usually a city.
                    address.getLocality(),
                    // The country of the address.
                    address.getCountryName());

                // Return the text.
                return addressText;
            } else {
                return "";
            }
        }
        
        /**
         * A method that's called once doInBackground() completes. Set the text of the
         * UI element that displays the address. This method runs on the UI thread.
         */
        @Override
        protected void onPostExecute(String address) {
            // Display the results of the lookup.
            if (!address.equalsIgnoreCase("")) tvAddress.setText(address);
            tvAddress.setEnabled(true);
            Log.d(getClass().getSimpleName(), "address=" + address);
        }
    }
}
