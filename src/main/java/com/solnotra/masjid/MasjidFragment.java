/*
 * Lists masjids near the device or matching a search. When a LocationReadyEvent for page 0 arrives
 * through EventBus, the fragment stores the location and sends either a nearest-masjid or a search
 * request, then fills the list from the MasjidCatalog reply. Email, nickname and radius are
 * re-read from default preferences in onResume and sent with each request. Tapping a row starts
 * MasjidDetailActivity with that masjid's fields as extras. EventBus registration in onAttach is
 * undone in onDetach, and the fragment instance is retained across configuration changes.
 */
package com.solnotra.masjid;

import android.app.Activity;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.support.v4.app.ListFragment;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import de.greenrobot.event.EventBus;

import retrofit.Callback;
import retrofit.RestAdapter;
import retrofit.RetrofitError;
import retrofit.client.Response;

public class MasjidFragment extends ListFragment implements Callback<MasjidCatalog> {
	private TextView tvEmpty;
	private ProgressBar pbMain;
	/**
	 * Starts as an empty string, while email stays null until onResume reads preferences.
	 */
	private String nickname="";
	private String email;
	private double lat,lng;
	private int radius;
	/**
	 * Shared key strings. ID_MASJID, NAME, STATUS and MESSAGE equal the keys MasjidDetailActivity
	 * reads from its extras and activity results.
	 */
	public static final String EMAIL_CONTACT="email_contact";
	public static final String PHONE="phone";
	public static final String SMS="sms";
	public static final String NAME="name";
	public static final String TITLE="title";
	public static final String EVENT_INFO="event_info";
	public static final String ID_MASJID="id_masjid";
	public static final String ID_EVENT="id_event";
	public static final String FLAG_DATE_EXPIRED="flag_date_expired";
	public static final String DATE_EXPIRED="date_expired";
	public static final String STATUS="status";
	public static final String MESSAGE="message";

	
	static MasjidFragment newInstance() {
		MasjidFragment mf=new MasjidFragment();
		Log.w("MasjidFragment","newInstance");
		return mf;
	}
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// Retaining the instance keeps lat, lng and the other fields across rotation, while
		// onCreateView rebuilds the views each time.
		setRetainInstance(true);
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		View result=inflater.inflate(R.layout.main_fragment, container, false);        
		tvEmpty = (TextView)result.findViewById(R.id.textViewEmpty);
		// The empty text is set here, but success decides whether it is visible.
		tvEmpty.setText(getString(R.string.empty_masjid));
		pbMain=(ProgressBar)result.findViewById(R.id.progressBarMainFragment);
		return (result);
	}

	@Override
	public void success(MasjidCatalog masjids, Response response) {
		// A reply that comes after the user has left the screen is dropped.
		if (!isAdded()) {
			return;
		}
		pbMain.setVisibility(View.GONE);
		
	    // masjids.masjids is read as a non-null list. An empty list shows the empty text, and an
	    // adapter is still set so earlier rows are cleared.
	    if(masjids.masjids.isEmpty()) {  
	    	tvEmpty.setVisibility(View.VISIBLE);
	    }
	    else { 
	    	tvEmpty.setVisibility(View.GONE);
	    }
	    setListAdapter(new MasjidAdapter(getActivity(),masjids.masjids));
	}

	@Override
	public void failure(RetrofitError retrofitError) {
		// Same guard as success: getActivity() is null once the fragment is detached, and the
		// toast needs that context.
		if (!isAdded()) {
			return;
		}
		pbMain.setVisibility(View.GONE);
	    
	    String error;
		if (retrofitError.getMessage()==null) {
			error="error retrofit";
		}
		else {
			error=retrofitError.getMessage();
		}
		Toast.makeText(getActivity(), error, Toast.LENGTH_LONG).show();
		Log.e(this.getClass().getSimpleName(),"Exception from Retrofit request to Masjid", retrofitError);
	}

    /**
     * Sends mode 0 with the stored location and radius; searchMasjid uses another overload with
     * mode 2 and the search text.
     */
    private void getNearestMasjid() {
    	pbMain.setVisibility(View.VISIBLE);
    	RestAdapter restAdapter = new RestAdapter.Builder().setEndpoint("https://api.example/apps/masjid").build();
		restAdapter.setLogLevel(RestAdapter.LogLevel.FULL);
		MasjidInterface masjidInterface=restAdapter.create(MasjidInterface.class);
		masjidInterface.getMasjid(lat, lng, radius, email, nickname, 0, this);
    }	
	@Override
	public void onResume() {
		super.onResume();

    	Log.w(this.getClass().getSimpleName(),"onResume()");
	    SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(getActivity());
	    email = preferences.getString("email", "");
	    nickname = preferences.getString("nickname", "");
	    // Radius defaults to 20 when none is stored. Because these values are re-read on every
	    // resume, changes saved to preferences apply to the next request.
	    radius= preferences.getInt("radius",20);			
	}
	
	@Override
    public void onListItemClick(ListView l, View v, int position, long id) {
		// Casts back to the MasjidAdapter that success installs. MasjidDetailActivity reads the
		// id, name, lat and lng extras directly. The address and region ids go along for the
		// screens it forwards its own intent to.
		Masjid m = ((MasjidAdapter)getListAdapter()).getItem(position);
		Intent intent=new Intent(getActivity(),MasjidDetailActivity.class);
		intent.putExtra(ID_MASJID, m.id_masjid);
		intent.putExtra("lat", m.lat);
		intent.putExtra("lng", m.lng);
		intent.putExtra(NAME, m.name);
		intent.putExtra("address", m.address);
		intent.putExtra("id_village", m.id_village);
		intent.putExtra("id_sub_district", m.id_sub_district);
		intent.putExtra("id_district", m.id_district);
		intent.putExtra("id_province", m.id_province);
		intent.putExtra("id_country", m.id_country);
		startActivity(intent);
	}
    
    
    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        // Registered while attached so location events can start requests.
        EventBus.getDefault().register(this);
    }    

    @Override
    public void onDetach() {
        EventBus.getDefault().unregister(this);
        super.onDetach();
    }
    
    private void searchMasjid(String search) {
    	pbMain.setVisibility(View.VISIBLE);
    	RestAdapter restAdapter = new RestAdapter.Builder().setEndpoint("https://api.example/apps/masjid").build();
		restAdapter.setLogLevel(RestAdapter.LogLevel.FULL);
		MasjidInterface masjidInterface=restAdapter.create(MasjidInterface.class);
		masjidInterface.getMasjid(lat, lng, radius, email, nickname, 2, search, this);
    }  
    
    public void onEventMainThread(LocationReadyEvent event) {
    	Log.w(this.getClass().getSimpleName(), "onEventMainThread. search="+event.search);
    	// Events for any page other than 0 are ignored. An empty search string selects the nearest
    	// lookup; for example, page 0 with search "abc" calls searchMasjid("abc"). The search
    	// field must be non-null.
    	if (event.page == 0) {
	    	lat = event.mCurrentLocation.getLatitude();
	    	lng = event.mCurrentLocation.getLongitude();	
        	if (event.search.equalsIgnoreCase("")) {
        		getNearestMasjid();
        	}
        	else {
        		searchMasjid(event.search);
        	}
    	}
    }
	
}
