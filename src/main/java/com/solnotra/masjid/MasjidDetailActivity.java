/*
 * Shows one masjid's detail screen. It reads the masjid's id, name and coordinates from the
 * launching intent, then requests that masjid's event infos and category scores over Retrofit,
 * sending the stored email and nickname. The reply fills a list and five score buttons. The
 * activity is its own Retrofit callback, so success and failure work directly on its views. A map
 * fragment is centred on the coordinates on a fresh start, and both map taps and the map menu item
 * hand the coordinates to the Google Maps app. Score buttons open a rating dialog, and a
 * PostScoreEvent delivered through EventBus rewrites the matching button.
 */
package com.solnotra.masjid;

import android.app.Activity;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.util.Log;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.widget.Button;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdView;
import com.google.android.gms.maps.CameraUpdate;
import com.google.android.gms.maps.CameraUpdateFactory;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.OnMapReadyCallback;
import com.google.android.gms.maps.SupportMapFragment;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.MarkerOptions;
import com.google.gson.JsonArray;
import com.google.gson.JsonObject;

import de.greenrobot.event.EventBus;

import java.util.ArrayList;
import java.util.List;

import retrofit.Callback;
import retrofit.RestAdapter;
import retrofit.RetrofitError;
import retrofit.client.Response;

/**
 * Implements Callback so getMasjidEvents can pass this as the reply handler, and
 * OnMapReadyCallback so the map fragment can hand back its GoogleMap.
 */
public class MasjidDetailActivity extends AbstractMapActivity implements Callback<JsonObject> ,
																		 OnMapReadyCallback{
	private ProgressBar pb;
	private ListView lv;
	private TextView tvEmpty;
	private String masjidName,email,nickname;
	private int idMasjid;
	private double lat,lng;
	private Button btnAccuracy,btnPray,btnWoman,btnMan,btnToilet;
    private AdView adView = null;
    /**
     * Set to true only when onCreate runs without saved state and the map is set up. onMapReady
     * then centres the camera and adds the marker; after a recreation with saved state this class
     * does neither again.
     */
    private boolean needsInit = false;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// Registered before any request is sent so PostScoreEvent reaches onEventMainThread;
		// onDestroy undoes this.
		EventBus.getDefault().register(this);
		setContentView(R.layout.masjid_detail_activity);
		
		pb=(ProgressBar)findViewById(R.id.progressBar);
		lv=(ListView)findViewById(android.R.id.list);
		tvEmpty = (TextView)findViewById(R.id.textViewEmpty);
		btnAccuracy=(Button)findViewById(R.id.buttonScoreAccuracy);
		btnPray=(Button)findViewById(R.id.buttonScorePray);
		btnWoman=(Button)findViewById(R.id.buttonScoreWoman);
		btnMan=(Button)findViewById(R.id.buttonScoreMan);
		btnToilet=(Button)findViewById(R.id.buttonScoreToilet);

		masjidName = getIntent().getStringExtra("name");
		setTitle(masjidName);
		// Missing extras fall back to 0, so an intent without id_masjid requests id 0 and one
		// without coordinates places the map at 0,0.
		idMasjid = getIntent().getIntExtra("id_masjid", 0);
		lat=getIntent().getDoubleExtra("lat",0);
		lng=getIntent().getDoubleExtra("lng",0);
		
		SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(this);
		// Empty strings are sent to the server when no email or nickname has been stored.
		email = preferences.getString("email", "");
		nickname = preferences.getString("nickname", "");
		getMasjidEvents();

	      adView = (AdView)this.findViewById(R.id.adView);
	       
	      AdRequest.Builder builder = new AdRequest.Builder();
	      AdRequest adRequest = builder.addTestDevice("B3EEABB8EE11C2BE770B684D95219ECB")
	                                   .addTestDevice("TEST_DEVICE_ID")
	                                   .build(); 
	      adView.loadAd(adRequest);
	
	    // The map is set up only when readyToGo() from the base class returns true; otherwise
	    // needsInit stays false and no map callback is requested.
	    if(readyToGo()) {
	    	SupportMapFragment mapFragment = (SupportMapFragment)getSupportFragmentManager().findFragmentById(R.id.map);

	    	if(savedInstanceState == null) {    		  
	    		// first time, we must initialize the map
	    		this.needsInit = true;
	    	}	    	
	    	// A retained fragment survives configuration changes. Together with needsInit, this
	    	// keeps a rotated screen from being re-centred.
	    	mapFragment.setRetainInstance(true);
	    	mapFragment.getMapAsync(this);
	    }	
	}

	/**
	 * Shows the progress bar and sends the event-info request for idMasjid; success or failure
	 * hides the bar again. A new RestAdapter is built on every call, including each reload from
	 * onActivityResult. The final argument 1 is passed to getEventInfo as given.
	 */
	private void getMasjidEvents() {
		pb.setVisibility(View.VISIBLE);
		
		RestAdapter restAdapter = new RestAdapter.Builder().setEndpoint("https://api.example/apps/masjid").build();
		// FULL prints the headers and bodies of each request and reply to the log.
		restAdapter.setLogLevel(RestAdapter.LogLevel.FULL);
		MasjidInterface masjidInterface=restAdapter.create(MasjidInterface.class);
		masjidInterface.getEventInfo(idMasjid, email, nickname, 1, this);

	}
	
	@Override
	public void success(JsonObject jsonObjectEventAndScore, Response response) {
		// The reply is read as holding both an infos array and a scores array, and size() is
		// called on each.
		JsonArray jsonArrayInfos=jsonObjectEventAndScore.getAsJsonArray("infos");
		JsonArray jsonArrayScores=jsonObjectEventAndScore.getAsJsonArray("scores");
		
		// An empty infos array swaps the list for the empty-state text; the scores below are still
		// applied.
		if (jsonArrayInfos.size() == 0) {
			tvEmpty.setVisibility(View.VISIBLE);
			tvEmpty.setText(getString(R.string.no_event_masjid));
			lv.setVisibility(View.GONE);
		} else {
			lv.setVisibility(View.VISIBLE);
			tvEmpty.setVisibility(View.GONE);
			List<JsonObject> listMasjids = new ArrayList<JsonObject>();
			
			for (int i=0;i<jsonArrayInfos.size();i++) {
				listMasjids.add(jsonArrayInfos.get(i).getAsJsonObject());
			}
			// Mode 1 makes MasjidInfoAdapter wire the contact and share buttons. It also skips the
			// location and distance rows that only mode 2 fills.
			lv.setAdapter(new MasjidInfoAdapter(this, listMasjids,1));
		}

		//show score
		String scoreText;
		// Each score entry's category, 1 to 5, picks the button. For example,
		// {id_question_category:3, total_score:7} sets the woman button to "7\nWoman Prayer Tool".
		// Other category numbers are ignored, and buttons whose category is absent from the reply
		// keep their current text.
		for (int i=0;i<jsonArrayScores.size();i++) {
			switch (jsonArrayScores.get(i).getAsJsonObject().get("id_question_category").getAsInt()){
				case 1:
					scoreText=String.valueOf(jsonArrayScores.get(i).getAsJsonObject().get("total_score").getAsInt())+"\nLocation Accuracy";
					btnAccuracy.setText(scoreText);
					break;
				case 2:
					scoreText=String.valueOf(jsonArrayScores.get(i).getAsJsonObject().get("total_score").getAsInt())+"\nPrayers";
					btnPray.setText(scoreText);
					break;
				case 3:
					scoreText=String.valueOf(jsonArrayScores.get(i).getAsJsonObject().get("total_score").getAsInt())+"\nWoman Prayer Tool";
					btnWoman.setText(scoreText);
					break;
				case 4:
					scoreText=String.valueOf(jsonArrayScores.get(i).getAsJsonObject().get("total_score").getAsInt())+"\nMan Prayer Tool";
					btnMan.setText(scoreText);
					break;
				case 5:
					scoreText=String.valueOf(jsonArrayScores.get(i).getAsJsonObject().get("total_score").getAsInt())+"\nToilet Cleanliness";
					btnToilet.setText(scoreText);
					break;
			}
		}
		
		// Hidden only after both the list and the score buttons have been filled.
		pb.setVisibility(View.GONE);
	}

	@Override
	public void failure(RetrofitError retrofitError) {
		pb.setVisibility(View.GONE);
		String error;
		// A RetrofitError may carry no message; a fixed text is used then, so the toast and log
		// entry still have something to show.
		if (retrofitError.getMessage()==null) {
			error="MasjidDetailActivity.Retrofit Error.";
		}
		else {
			error=retrofitError.getMessage();
		}
		Toast.makeText(this, error, Toast.LENGTH_LONG).show();
		Log.e(this.getClass().getSimpleName(), error,retrofitError);
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		MenuInflater inflater = getMenuInflater();
		inflater.inflate(R.menu.actions_masjid_detail, menu);
		
		return super.onCreateOptionsMenu(menu);
	}
	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		Intent intent;
		Uri gmmIntentUri;
		switch (item.getItemId()) {
			// Add and edit both use INFO_REQUEST, so onActivityResult treats their results the
			// same way.
			case R.id.add:
				intent=new Intent(this,InfoAddActivity.class);
				intent.putExtra("id_masjid", idMasjid);
				intent.putExtra("name", masjidName);
				startActivityForResult(intent, ListInfoFragment.INFO_REQUEST);
				return true;
			case R.id.edit:
				// The detail's own extras carry the masjid's id, name, place and address ids.
				startActivityForResult(new Intent(getIntent()).setClass(this, AddActivity.class), ListInfoFragment.INFO_REQUEST);
				return true;
			case R.id.info:
				// Copies all of this screen's extras to the info list screen; no result is
				// expected back.
				startActivity(new Intent(getIntent()).setClass(this, InfoListActivity.class));
				return true;
			case R.id.map:
				// Builds a geo query from the coordinates; for example, lat -6.2 and lng 106.8
				// give geo:0,0?q=-6.2,106.8. setPackage limits the intent to the Google Maps app.
				// When that app is absent, resolveActivity returns null and the item does nothing,
				// though it still reports the click as handled.
				gmmIntentUri = Uri.parse("geo:0,0?q="+String.valueOf(lat)+","+String.valueOf(lng));
			    intent = new Intent(Intent.ACTION_VIEW, gmmIntentUri);
			    intent.setPackage("com.google.android.apps.maps");
			    if (intent.resolveActivity(getPackageManager()) != null) {
			        startActivity(intent);
			    }
				return true;
		default:
			return super.onOptionsItemSelected(item);
		}
	}
	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		// Only RESULT_OK from an INFO_REQUEST child is handled. The child's message is toasted
		// and, unless status is -1, events and scores are fetched again. A missing status reads as
		// 0 and so also triggers the reload.
		if (requestCode == ListInfoFragment.INFO_REQUEST) {
			if (resultCode == Activity.RESULT_OK) {
				Toast.makeText(MasjidDetailActivity.this, data.getStringExtra("message"), Toast.LENGTH_LONG).show();			
				if (data.getIntExtra("status", 0) !=-1) {
					getMasjidEvents();	
				}
			}
		}
	}

	@Override
	public void onStop() {
		    
        // Pauses the ad while the screen is hidden; onResume resumes it.
        if (adView != null) {
            adView.pause();
        }            
        super.onStop();
	}

	@Override
	public void onDestroy() {
	    if (adView != null) {
	            adView.removeAllViews();
	            adView.destroy();
	    }
		// Matches the register call in onCreate, so events posted after the activity is gone are
		// not delivered to it.
		EventBus.getDefault().unregister(this);
		super.onDestroy();

	}	
		
	@Override
	public void onResume() {
		super.onResume();
		
        if (adView != null) {
            adView.resume();
        } 
		
	}
	
	
	@Override
	public void onMapReady(GoogleMap map){
	    	// Camera and marker are set only on a fresh start, but the click listener below is
	    	// installed every time the map becomes ready.
	    	if (needsInit) {
	        CameraUpdate center=
                CameraUpdateFactory.newLatLng(new LatLng(lat, lng));
	        // The camera jumps to the masjid first, then animates to zoom level 10 from there.
	        CameraUpdate zoom= CameraUpdateFactory.zoomTo(10);

	        map.moveCamera(center);
	        map.animateCamera(zoom);    	
	        
	        addMarker(map,lat, lng);
	    	}
            // A tap anywhere opens the same Google Maps query as the map menu item, using the
            // masjid's stored coordinates rather than the tapped point.
            map.setOnMapClickListener(new GoogleMap.OnMapClickListener() { 
                @Override 
                public void onMapClick(LatLng point) { 

                	Uri gmmIntentUri = Uri.parse("geo:0,0?q="+String.valueOf(lat)+","+String.valueOf(lng));
                    Intent intent = new Intent(Intent.ACTION_VIEW, gmmIntentUri);
                    intent.setPackage("com.google.android.apps.maps");
                    if (intent.resolveActivity(getPackageManager()) != null) {
                        startActivity(intent);
                    }

                } 
            }); 
	}
	
    /**
     * The marker is draggable, but dragging moves only the marker; the lat and lng fields keep
     * their values.
     */
    private void addMarker(GoogleMap map, double lat, double lon) {
        map.addMarker(new MarkerOptions()
        .position(new LatLng(lat, lon))
        .draggable(true));
    }
    
	/**
	 * Receives the clicked score button; its id picks category 1 to 5, the same numbering that
	 * success reads. An id outside the five leaves the category at 0.
	 */
	public void showScoreDialog(View view) {
		int idQuestionCategory=0;
		
		switch (view.getId()) {
			case R.id.buttonScoreAccuracy:
				idQuestionCategory=1;
				break;
			case R.id.buttonScorePray:
				idQuestionCategory=2;
				break;
			case R.id.buttonScoreWoman:
				idQuestionCategory=3;
				break;
			case R.id.buttonScoreMan:
				idQuestionCategory=4;
				break;
			case R.id.buttonScoreToilet:
				idQuestionCategory=5;
				break;
		}
		// The dialog gets the masjid id and chosen category and is shown under the tag
		// scoredialog.
		ScoreDialogFragment dialogFragment=ScoreDialogFragment.newInstance(idMasjid, idQuestionCategory);
		dialogFragment.show(getSupportFragmentManager(), "scoredialog");
	}
	
    /**
     * The onEventMainThread name makes EventBus deliver on the main thread, so the buttons can be
     * changed directly. Status 1 writes totalScore into its category's button with the same labels
     * success uses; any other status toasts the event's message instead.
     */
    public void onEventMainThread(PostScoreEvent event) {
		int idQuestionCategory = event.idQuestionCategory;
		String totalScore=event.totalScore;
		String scoreText;
		
		if (event.status==1) {
			switch (idQuestionCategory) {
				case 1:
					scoreText=totalScore+"\nLocation Accuracy";
					btnAccuracy.setText(scoreText);
					break;
				case 2:
					scoreText=totalScore+"\nPrayers";
					btnPray.setText(scoreText);
					break;
				case 3:
					scoreText=totalScore+"\nWoman Prayer Tool";
					btnWoman.setText(scoreText);
					break;
				case 4:
					scoreText=totalScore+"\nMan Prayer Tool";
					btnMan.setText(scoreText);
					break;
				case 5:
					scoreText=totalScore+"\nToilet Cleanliness";
					btnToilet.setText(scoreText);
					break;
			}
		}
		else {
			Toast.makeText(MasjidDetailActivity.this, event.message, Toast.LENGTH_LONG).show();
		}
		
    }	
	
}
