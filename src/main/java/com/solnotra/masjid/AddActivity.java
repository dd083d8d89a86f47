/*
 * Shows a form for adding, updating or deleting one masjid, prefilled from the launching intent,
 * and sends it through a Retrofit interface whose replies arrive in success() or failure(). The
 * country spinner is filled from the local database. Each choice down the chain (country,
 * province, city, subdistrict) asks the server for the next level's list, and success() puts that
 * list into the next spinner, so the village list appears only after four round trips. Coordinates
 * and address can be replaced by picking a point in AddMapsActivity, whose result comes back
 * through onActivityResult(). On destroy the country cursor and then its database are closed.
 */
package com.solnotra.masjid;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.support.v4.widget.CursorAdapter;
import android.support.v7.app.ActionBar;
import android.support.v7.app.AppCompatActivity;
import android.util.Log;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ProgressBar;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.Toast;

import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdView;
import com.solnotra.masjid.MasjidResponse.AddressDetail;

import retrofit.RestAdapter;
import retrofit.RetrofitError;
import retrofit.client.Response;

public class AddActivity extends AppCompatActivity implements View.OnClickListener, retrofit.Callback<MasjidResponse>, AdapterView.OnItemSelectedListener {
	private Button btnOk, btnCancel, btnDelete;
	Spinner spinnerCountry, spinnerProvince, spinnerSubDistrict, spinnerCity, spinnerVillage;
	private EditText etMasjidName, etAddress;
	private TextView tvLat, tvLng;
	private double lat, lng;
	private RestAdapter restAdapter;  //Retrofit
    private MasjidInterface mi;
    private ProgressBar pbAdd;
    /**
     * Zero means a new masjid; any other value from the intent turns the form into an update with
     * a delete button.
     */
    private int idmasjid = 0;
    /**
     * Action code sent with postMasjid: 0 for update, 1 for add, -1 for delete, set in onClick
     * just before each submit.
     */
    private int mode = 0;
    private String masjidname = "";
    private AdView adView = null;
    private SharedPreferences prefs;
    private DatabaseHelper db = null;
	private Cursor cursor = null;
    /**
     * The location ids start as the intent's values (0 when absent) and are matched against each
     * level's list as it arrives; idProvince, idDistrict and idSubDistrict are then overwritten by
     * each new choice.
     */
    private int idVillage;
    private int idSubDistrict;
    private int idDistrict;
    private int idProvince;
    private int idCountry;
    
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
		setContentView(R.layout.add_activity);
		
		prefs = PreferenceManager.getDefaultSharedPreferences(this);
		
		lat = getIntent().getDoubleExtra("lat", 0.0);
		lng = getIntent().getDoubleExtra("lng", 0.0);
		idmasjid = getIntent().getIntExtra("id_masjid", 0);
		masjidname = getIntent().getStringExtra("name");
		String address = getIntent().getStringExtra("address");
		idVillage = getIntent().getIntExtra("id_village", 0);
		idSubDistrict = getIntent().getIntExtra("id_sub_district", 0);
		idDistrict = getIntent().getIntExtra("id_district", 0);
		idProvince = getIntent().getIntExtra("id_province", 0);
		idCountry = getIntent().getIntExtra("id_country", 0);
		
		etAddress = (EditText) findViewById(R.id.editTextMasjidAddress);
		etAddress.setText(address);
		
		etMasjidName = (EditText) findViewById(R.id.editTextMasjidName);
		etMasjidName.setText(masjidname);
		
		tvLat = (TextView) findViewById(R.id.textViewMasjidLat);
		tvLat.setText(String.valueOf(lat));
		tvLng = (TextView) findViewById(R.id.textViewMasjidLng);
		tvLng.setText(String.valueOf(lng));
		
		btnOk = (Button) findViewById(R.id.buttonOk);
		btnCancel = (Button) findViewById(R.id.buttonCancel);
		btnDelete = (Button) findViewById(R.id.buttonDelete);
		pbAdd = (ProgressBar) findViewById(R.id.progressBarAdd);
		
		// The button label is the add/update state: onClick reads it back to choose the mode.
		if (idmasjid == 0) {
			btnOk.setText(getString(android.R.string.ok));
		} else {
			btnOk.setText("Update");
			btnDelete.setVisibility(View.VISIBLE);
			btnDelete.setOnClickListener(this);
		}
		
		btnOk.setOnClickListener(this);
		btnCancel.setOnClickListener(this);
		
		ActionBar actionBar = getSupportActionBar();
		actionBar.setDisplayHomeAsUpEnabled(true);
		actionBar.setTitle(getString(R.string.masjid_data));
		
		adView = (AdView)findViewById(R.id.adView);
		AdRequest adRequest = new AdRequest.Builder()
		.addTestDevice("B3EEABB8EE11C2BE770B684D95219ECB")
		.addTestDevice("TEST_DEVICE_ID")
		.build();
		adView.loadAd(adRequest);
		
		spinnerCountry = (Spinner) findViewById(R.id.spinnerCountry);
		spinnerProvince = (Spinner) findViewById(R.id.spinnerProvince);
		spinnerCity = (Spinner) findViewById(R.id.spinnerCity);
		spinnerSubDistrict = (Spinner) findViewById(R.id.spinnerSubdistrict);
		spinnerVillage = (Spinner) findViewById(R.id.spinnerVillage);
		
		if(cursor==null){
			db = new DatabaseHelper(this);
			SQLiteDatabase sd = db.getReadableDatabase();
			// The id column is aliased to _id because cursor adapters need a column of that name;
			// the adapter then hands that value to onItemSelected as the row id, which is sent as
			// the country id.
			cursor = sd.query(DatabaseHelper.TABLE_COUNTRY, new String[]{"id_country as _id",DatabaseHelper.COUNTRY_NAME}, null, null, null, null, DatabaseHelper.COUNTRY_NAME);
			cursor.getCount();
		}
		
		android.support.v4.widget.SimpleCursorAdapter adapter =
			new android.support.v4.widget.SimpleCursorAdapter(AddActivity.this,
			android.R.layout.simple_spinner_item,
			cursor,
			new String[]{DatabaseHelper.COUNTRY_NAME},
			new int[]{android.R.id.text1},
			0);
		adapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
		spinnerCountry.setAdapter(adapter);
		
		// Country name saved in preferences, used only when the intent gives no country id.
		String country = prefs.getString("country", "");
		
		// Listeners are attached before the preselection, so the chosen country, or the first row
		// when none is chosen, starts the province request.
		spinnerCountry.setOnItemSelectedListener(this);
		spinnerProvince.setOnItemSelectedListener(this);
		spinnerCity.setOnItemSelectedListener(this);
		spinnerSubDistrict.setOnItemSelectedListener(this);
		spinnerVillage.setOnItemSelectedListener(this);
		int i;
		int n = 0;
		
		// An intent country id wins over the saved name; when no row matches, n stays 0 and the
		// first row is chosen. Example: idCountry 5 found in the third row gives n = 2.
		if (idCountry != 0) {
			for (i = 0; i < adapter.getCount(); i++) {
				cursor.moveToPosition(i);
				int idx = cursor.getInt(cursor.getColumnIndex("_id"));
				if (idx == idCountry) {
					Log.d("TAG", "Found match based on idCountry");
					n = i;
					break;
				}
			}
			spinnerCountry.setSelection(n,true);
		} else if (!country.equalsIgnoreCase("")) {
			for (i = 0; i < adapter.getCount(); i++) {
				cursor.moveToPosition(i);
				String countryName = cursor.getString(cursor.getColumnIndex(DatabaseHelper.COUNTRY_NAME));
				if (countryName.contentEquals(country)) {
					Log.d("TAG", "Found match based on prefs");
					n = i;
					break;
				}
			}
			spinnerCountry.setSelection(n,true);
		}
		
    	restAdapter = new RestAdapter.Builder()
        .setEndpoint("https://api.example/apps/masjid")
        .build();
   	
    	//Log Level
    	restAdapter.setLogLevel(RestAdapter.LogLevel.FULL);

    	//API Object
    	mi = restAdapter.create(MasjidInterface.class);
	}

	@Override
	public void onClick(View view) {
		switch (view.getId()) {
			case R.id.buttonOk:
				// Checks stop at the first failure: name, then address, then a chosen village,
				// which exists only once the address cascade has finished.
				if(etMasjidName.getText().toString().equalsIgnoreCase(""))
					Toast.makeText(AddActivity.this, getString(R.string.please_input_masjid_name), Toast.LENGTH_LONG).show();
				else if (etAddress.getText().toString().equalsIgnoreCase(""))
					Toast.makeText(AddActivity.this, getString(R.string.please_input_masjid_address), Toast.LENGTH_LONG).show();
				else if (spinnerVillage.getSelectedItem() == null)
					Toast.makeText(AddActivity.this, getString(R.string.please_select_village), Toast.LENGTH_LONG).show();
				else {
					// A cancelled delete leaves mode at -1, so the mode is set again from the
					// button label before every save.
					if (btnOk.getText().toString().equalsIgnoreCase("Update"))
						mode = 0;
					else
						mode = 1;
					submitMasjid();
				}
				break;
			case R.id.buttonCancel:
				finish();
				break;
			case R.id.buttonDelete:
				// The mode is set now but sent only if the dialog's Delete button is pressed.
				mode = -1;
				
				AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder(this);
				alertDialogBuilder.setTitle("Delete");
				// Not cancelable by back or an outside touch, so only the two buttons close the
				// dialog.
				alertDialogBuilder
					.setMessage(getString(R.string.are_you_sure_you_want_to_delete) + masjidname + " ?")
					.setCancelable(false)
					.setPositiveButton("Delete", new DialogInterface.OnClickListener(){
						@Override
						public void onClick(DialogInterface dialog,int id) {
							submitMasjid ();
							dialog.cancel();
						}
					})
					.setNegativeButton(getString(android.R.string.cancel) ,null);
				
				AlertDialog alertDialog = alertDialogBuilder.create();
				alertDialog.show();
				break;
		}
	}

	/**
	 * Sends the form with the current mode. The buttons stay disabled until failure() or a refusal
	 * in success() re-enables them, or success() closes the activity.
	 */
	private void submitMasjid() {
		// With all three buttons disabled a second request can't start while one is pending.
		pbAdd.setVisibility(View.VISIBLE);
		btnOk.setEnabled(false);
		btnCancel.setEnabled(false);
		btnDelete.setEnabled(false);
		
		Masjid m = new Masjid();
		m.address = etAddress.getText().toString();
		m.name = etMasjidName.getText().toString();
		// The labels hold String.valueOf output of a double, written in onCreate or after a map
		// pick, so they parse back.
		m.lat = Double.valueOf(tvLat.getText().toString());
		m.lng = Double.valueOf(tvLng.getText().toString());
		m.added_email = prefs.getString("email", "");
		m.added_nickname = prefs.getString("nickname", "");
		m.id_masjid = idmasjid;
		// The village list exists only after the cascade in success() has reached level 3. OK asks
		// for a village; a delete sent before then keeps the one from the intent.
		m.id_village = spinnerVillage.getSelectedItem() == null ? idVillage
				: ((MasjidResponse.AddressDetail) spinnerVillage.getSelectedItem())._id;
		
		//Sending Data through API
		mi.postMasjid(mode, m, this);
	}

	/**
	 * Opens the map picker with the form's current values; request code 1440 is matched in
	 * onActivityResult.
	 */
	public void showMaps(View view) {
		Intent intent = new Intent(this, AddMapsActivity.class);
		intent.putExtra("lat", Double.valueOf(tvLat.getText().toString()));
		intent.putExtra("lng", Double.valueOf(tvLng.getText().toString()));
		intent.putExtra("address", etAddress.getText().toString());
		intent.putExtra("name", etMasjidName.getText().toString());
		startActivityForResult(intent, 1440);
	}

	@Override
	public void success(MasjidResponse masjidResponse, Response response) {
		// Status 1 means the action succeeded: the status and message go back to the caller and
		// the form closes.
		if (masjidResponse.status == 1) {
			Intent data = new Intent();
			data.putExtra("status", masjidResponse.status);
			data.putExtra("message", masjidResponse.message);
			setResult(RESULT_OK, data);
			finish();
		}
		else if (masjidResponse.status == -2) {
			ArrayAdapter<AddressDetail> adapter = new ArrayAdapter<AddressDetail>(AddActivity.this,android.R.layout.simple_spinner_item, masjidResponse.details);
			adapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
			switch (masjidResponse.mode){
				case 0:
					spinnerProvince.setAdapter(adapter);
					// Preselects the row matching the remembered id; with no match the spinner
					// keeps its first row. Example: idProvince 12 at index 4 selects index 4.
					for (int i=0; i<masjidResponse.details.size(); i++){
						if (masjidResponse.details.get(i)._id == idProvince) {
							spinnerProvince.setSelection(i);
							break;
						}
					}
					break;
				case 1:
					spinnerCity.setAdapter(adapter);
					for (int i=0; i<masjidResponse.details.size(); i++){
						if (masjidResponse.details.get(i)._id == idDistrict) {
							spinnerCity.setSelection(i);
							break;
						}
					}
					break;
				case 2:
					spinnerSubDistrict.setAdapter(adapter);
					for (int i=0; i<masjidResponse.details.size(); i++){
						if (masjidResponse.details.get(i)._id == idSubDistrict) {
							spinnerSubDistrict.setSelection(i);
							break;
						}
					}
					break;
				// Level 3 is the last: onItemSelected has no case for the village spinner, so the
				// chain stops here.
				case 3:
					spinnerVillage.setAdapter(adapter);
					for (int i=0; i<masjidResponse.details.size(); i++){
						if (masjidResponse.details.get(i)._id == idVillage) {
							spinnerVillage.setSelection(i);
							break;
						}
					}
					break;
			}
		}
		else {
			// A refused save, update or delete gives the form back.
			pbAdd.setVisibility(View.GONE);
			btnOk.setEnabled(true);
			btnCancel.setEnabled(true);
			btnDelete.setEnabled(true);
			Toast.makeText(this, masjidResponse.message, Toast.LENGTH_LONG).show();
		}
	}
	
	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		if (requestCode == 1440) { // AddMapsActivity
			// Leaving the map without OK gives no RESULT_OK, so the form is left as it was.
			if (resultCode == RESULT_OK) {
				tvLat.setText(String.valueOf(data.getDoubleExtra("lat", 0)));
				tvLng.setText(String.valueOf(data.getDoubleExtra("lng", 0)));
				etAddress.setText(data.getStringExtra("address"));
			}
		}
	}

	@Override
	public void failure(RetrofitError retrofitError) {
		pbAdd.setVisibility(View.GONE);
		btnOk.setEnabled(true);
		btnCancel.setEnabled(true);
		btnDelete.setEnabled(true);
		// A Retrofit error may have no message, so a fixed text is shown in its place.
		Toast.makeText(this, 
				(retrofitError.getMessage() == null ? "Retrofit Error" : retrofitError.getMessage()), Toast.LENGTH_LONG).show();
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
		
		((CursorAdapter) spinnerCountry.getAdapter()).getCursor().close();
		// Closed after the country cursor above, which was queried from this database.
		db.close();
		super.onDestroy();
	}

	@Override
	public void onResume() {
		super.onResume();
		if (adView != null)
			adView.resume();
	}

	/**
	 * Each choice sends its id with the level to fetch next, country 0 up to subdistrict 3;
	 * replies return to success() as status -2 lists. The country spinner passes its cursor row
	 * id, the others the _id of the AddressDetail at pos.
	 */
	@Override
	public void onItemSelected(AdapterView<?> adapterView, View view,
			int pos, long id) {
		switch (adapterView.getId()){
		case R.id.spinnerCountry:
			mi.getAddressDetail(0, id, this);
			break;
		case R.id.spinnerProvince:
			AddressDetail province = (AddressDetail) adapterView.getAdapter().getItem(pos);
			idProvince = province._id;
			mi.getAddressDetail(1, province._id, this);
			break;
		case R.id.spinnerCity:
			AddressDetail district = (AddressDetail) adapterView.getAdapter().getItem(pos);
			idDistrict = district._id;
			mi.getAddressDetail(2, district._id, this);
			break;
		case R.id.spinnerSubdistrict:
			AddressDetail subdistrict = (AddressDetail) adapterView.getAdapter().getItem(pos);
			idSubDistrict = subdistrict._id;
			mi.getAddressDetail(3, subdistrict._id, this);
			break;
		}
	}

	@Override
	public void onNothingSelected(AdapterView<?> arg0) {
		Toast.makeText(this, "onNothingSelected", Toast.LENGTH_LONG).show();
	}
}
