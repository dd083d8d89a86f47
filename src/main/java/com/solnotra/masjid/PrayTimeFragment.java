/*
 * Shows today's prayer times for the device location as an HTML table in a WebView. The fragment
 * registers with EventBus while attached and waits for a location event addressed to page 3, and
 * until then the WebView stays hidden. onCreateView fills in any missing or empty calculation
 * preferences, and calculatePrayTime reads them back into a PrayTime instance, computes the times
 * and renders them. The calculation runs on every resume, and again whenever a new location
 * arrives after the view exists.
 */
package com.solnotra.masjid;

import android.app.Activity;
import android.content.SharedPreferences;
import android.location.Location;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.support.v4.app.Fragment;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;

import de.greenrobot.event.EventBus;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;

public class PrayTimeFragment extends Fragment {

    private WebView webView;

    /**
     * Set only by the location event, so latitude and longitude stay 0.0 until then.
     */
    private Location mCurrentLocation;
    private double latitude;
    private double longitude;

    private SharedPreferences prefs;


    /**
     * Takes no arguments, since all state comes from preferences and the location event.
     */
    static PrayTimeFragment newInstance() {
        return new PrayTimeFragment();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        View v = inflater.inflate(R.layout.pray_time_fragment, container, false);


        webView = (WebView) v.findViewById(R.id.webView);
        // Hidden while no location is known. onResume still fills it using coordinates 0, 0, but
        // the table appears only once the location event sets mCurrentLocation.
        if(mCurrentLocation==null) {
            webView.setVisibility(View.GONE);
        }
        else {
            webView.setVisibility(View.VISIBLE);
        }


        // prefs is assigned here, before onResume calls calculatePrayTime, which depends on it.
        prefs = PreferenceManager.getDefaultSharedPreferences(getActivity());

        SharedPreferences.Editor editPref = prefs.edit();

        // Seeds each missing key with the type that is later read back: method, angles and
        // selectors as int or float, and the rest as strings that calculatePrayTime parses. A key
        // stored with another type would make its getter throw ClassCastException.
        if(!prefs.contains("h12_24")) {
            editPref.putString("h12_24","0");
        }
        if(!prefs.contains("calculation_method")) {
            editPref.putInt("calculation_method",7);
        }
        if(!prefs.contains("fajr_angle")) {
            editPref.putFloat("fajr_angle",20);
        }
        if(!prefs.contains("maghrib_param")) {
            editPref.putFloat("maghrib_param",0);
        }
        if(!prefs.contains("isha_param")) {
            editPref.putFloat("isha_param",18);
        }
        if(!prefs.contains("maghrib_selector")) {
            editPref.putInt("maghrib_selector",0);
        }

        if(!prefs.contains("isha_selector")) {
            editPref.putInt("isha_selector",0);
        }
        if(!prefs.contains("ashar_juristic")) {
            editPref.putString("ashar_juristic","0");
        }
        if(!prefs.contains("high_latitude")) {
            editPref.putString("high_latitude","0");
        }
        if(!prefs.contains("fajr_offset")) {
            editPref.putString("fajr_offset","0");
        }
        if(!prefs.contains("sunrise_offset")) {
            editPref.putString("sunrise_offset","0");
        }
        if(!prefs.contains("dhuhr_offset")) {
            editPref.putString("dhuhr_offset","0");
        }
        if(!prefs.contains("asr_offset")) {
            editPref.putString("asr_offset","0");
        }
        if(!prefs.contains("sunset_offset")) {
            editPref.putString("sunset_offset","0");
        }
        if(!prefs.contains("maghrib_offset")) {
            editPref.putString("maghrib_offset","0");
        }
        if(!prefs.contains("isha_offset")) {
            editPref.putString("isha_offset","0");
        }

        // Empty offsets become "0" because calculatePrayTime passes them to Integer.valueOf, which
        // throws NumberFormatException on an empty string.
        if(prefs.getString("fajr_offset","0").equalsIgnoreCase("")) {
            editPref.putString("fajr_offset","0");
        }
        if(prefs.getString("sunrise_offset","0").equalsIgnoreCase("")) {
            editPref.putString("sunrise_offset","0");
        }
        if(prefs.getString("dhuhr_offset","0").equalsIgnoreCase("")) {
            editPref.putString("dhuhr_offset","0");
        }
        if(prefs.getString("asr_offset","0").equalsIgnoreCase("")) {
            editPref.putString("asr_offset","0");
        }
        if(prefs.getString("sunset_offset","0").equalsIgnoreCase("")) {
            editPref.putString("sunset_offset","0");
        }
        if(prefs.getString("maghrib_offset","0").equalsIgnoreCase("")) {
            editPref.putString("maghrib_offset","0");
        }
        if(prefs.getString("isha_offset","0").equalsIgnoreCase("")) {
            editPref.putString("isha_offset","0");
        }

        // A single commit covers all the seeded keys.
        editPref.commit();

        return v;
    }

    public void calculatePrayTime() {
        PrayTime prayers = new PrayTime(getActivity());
        double baseTimeZone=prayers.getBaseTimeZone();
        Log.w(getClass().getSimpleName(),"timezone="+String.valueOf(baseTimeZone));

        // h12_24 is stored as text, so it is parsed here, and a non-numeric value would throw.
        prayers.setTimeFormat(Integer.valueOf(prefs.getString("h12_24","0")));

        int method=prefs.getInt("calculation_method",7);


        // The custom array is put into methodParams under key 7 before setCalcMethod, in the order
        // fajr angle, Maghrib selector, Maghrib value, Isha selector, Isha value. With the
        // defaults this is {20, 0, 0, 0, 18}.
        if(method==7) {
            // Custom method: parameters come from the saved preferences
            double[] custom={prefs.getFloat("fajr_angle",20),
                    prefs.getInt("maghrib_selector",0),
                    prefs.getFloat("maghrib_param",0),
                    prefs.getInt("isha_selector",0),
                    prefs.getFloat("isha_param",18)
            };

            prayers.methodParams.put(7,custom);

        }

        prayers.setCalcMethod(method);

        prayers.setAsrJuristic(Integer.valueOf(prefs.getString("ashar_juristic","0")));

        prayers.setAdjustHighLats(Integer.valueOf(prefs.getString("high_latitude","0")));

        // Each offset falls back to "0" when empty, so an empty Asr offset yields 0 and "5" yields
        // 5. Other non-numeric text still throws.
        int[] offsets = {Integer.valueOf((prefs.getString("fajr_offset","0").equalsIgnoreCase(""))?"0":prefs.getString("fajr_offset","0")),
                Integer.valueOf((prefs.getString("sunrise_offset","0").equalsIgnoreCase(""))?"0":prefs.getString("sunrise_offset","0")),
                Integer.valueOf((prefs.getString("dhuhr_offset","0").equalsIgnoreCase(""))?"0":prefs.getString("dhuhr_offset","0")),
                Integer.valueOf((prefs.getString("asr_offset","0").equalsIgnoreCase(""))?"0":prefs.getString("asr_offset","0")),
                Integer.valueOf((prefs.getString("sunset_offset","0").equalsIgnoreCase(""))?"0":prefs.getString("sunset_offset","0")),
                Integer.valueOf((prefs.getString("maghrib_offset","0").equalsIgnoreCase(""))?"0":prefs.getString("maghrib_offset","0")),
                Integer.valueOf((prefs.getString("isha_offset","0").equalsIgnoreCase(""))?"0":prefs.getString("isha_offset","0"))
        }; // {Fajr, Sunrise, Dhuhr, Asr, Sunset, Maghrib, Isha}
        prayers.tune(offsets);

        // Times are computed for today's date, taken from a calendar in the default time zone.
        Date now = new Date();
        Calendar cal = Calendar.getInstance();
        cal.setTime(now);

        // The names come from the same PrayTime, and the loop reads them at the same positions as
        // the times.
        ArrayList<String> prayerTimes = prayers.getPrayerTimes(cal, latitude, longitude, baseTimeZone);
        ArrayList<String> prayerNames = prayers.getTimeNames();


        StringBuilder sb = new StringBuilder();
        sb.append("<html><head><link rel=\"stylesheet\" type=\"text/css\" href=\"harga.css\" /></head>");
        sb.append("<body><table id=\"customers\">");
        for (int i = 0; i < prayerTimes.size(); i++) {
            // Even rows are plain and odd rows get class alt, so row 0 is plain and row 1 is alt.
            if(i%2==0) {
            sb.append("<tr>");
            } else {
                sb.append("<tr class=\"alt\">");
            }
            sb.append("<td>");
            sb.append(prayerNames.get(i));
            sb.append("</td>");
            sb.append("<td>");
            sb.append(prayerTimes.get(i)+"\n");
            sb.append("</td>");
            sb.append("</tr>");
        }
        sb.append("</table><br /><br />");
        sb.append("Calculation Based On:<br /> <a href=\"http://praytimes.org\">http://praytimes.org</a></body></html>");
        // The asset base URL lets the relative harga.css link load from the app's assets folder.
        webView.loadDataWithBaseURL( "file:///android_asset/", sb.toString(), "text/html", "utf-8", null );
    }

    @Override
    public void onResume() {
        super.onResume();

        // Running on each resume picks up any settings changed while another screen was in front.
        calculatePrayTime();
    }

    /**
     * EventBus calls this on the main thread because of its method name. Only events for page 3,
     * the prayer time tab in the pager, are taken.
     */
    public void onEventMainThread(LocationReadyEvent event){

        Log.w(getClass().getSimpleName(),"onEventMainThread."+event.search);
        if(event.page==3) {
            mCurrentLocation=event.mCurrentLocation;
            latitude=mCurrentLocation.getLatitude();
            longitude=mCurrentLocation.getLongitude();
            Log.w(getClass().getSimpleName(),"onEventMainThread.LAT="+String.valueOf(latitude)+". LNG="+String.valueOf(longitude));

            // Before onCreateView the location is only kept: the view shows it once created, and
            // onResume calculates.
            if (webView != null) {
                webView.setVisibility(View.VISIBLE);
                calculatePrayTime();
            }
        }
    }



    @Override
    public void onDetach() {
        // Unregistering on detach pairs with the register in onAttach, so a detached fragment
        // receives no events.
        EventBus.getDefault().unregister(this);
        super.onDetach();
    }

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        // Registering on attach means events can arrive before onCreateView, which is why the
        // handler checks webView.
        EventBus.getDefault().register(this);

    }
}
