/*
 * Lets the user pick how prayer times are calculated and saves the choice in the default shared
 * preferences, which PrayTimeFragment reads back. onCreate loads the stored method number and
 * custom parameters into radio buttons, text fields and spinners. onClick enables the custom
 * inputs only when the custom button is clicked. setCalculationMethod validates and commits the
 * choice and closes the screen, while cancel closes it without saving. A banner ad is loaded on
 * create and is paused, resumed and destroyed with the activity's lifecycle.
 */
package com.solnotra.masjid;

import android.content.SharedPreferences;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.support.v7.app.AppCompatActivity;
import android.view.View;
import android.widget.EditText;
import android.widget.RadioButton;
import android.widget.Spinner;
import android.widget.Toast;

import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdView;

public class PrayCalculationActivity extends AppCompatActivity implements View.OnClickListener{
    /**
     * Inputs for the custom method: the text is saved as floats, and the spinners' selected
     * positions are saved as maghrib_selector and isha_selector.
     */
    private EditText etFajrAngle;
    private EditText etMaghribParam;
    private EditText etIshaParam;
    private Spinner spMaghrib;
    private Spinner spIsha;
    /**
     * One button per method, in the order of the stored numbers 0 to 7, with custom as 7.
     */
    private RadioButton rbJafari;
    private RadioButton rbKarachi;
    private RadioButton rbISNA;
    private RadioButton rbMWL;
    private RadioButton rbMakkah;
    private RadioButton rbEgypt;
    private RadioButton rbTehran;
    private RadioButton rbCustom;

    private SharedPreferences prefs;


    /**
     * Stays null until onCreate looks it up, so the lifecycle methods check it first.
     */
    private AdView adView=null;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.pray_calculation_activity);
        rbJafari=(RadioButton) findViewById(R.id.rbJafari);
        rbKarachi=(RadioButton) findViewById(R.id.rbKarachi);
        rbISNA=(RadioButton) findViewById(R.id.rbISNA);
        rbMWL=(RadioButton) findViewById(R.id.rbMWL);
        rbMakkah=(RadioButton) findViewById(R.id.rbMakkah);
        rbEgypt=(RadioButton) findViewById(R.id.rbEgypt);
        rbTehran=(RadioButton) findViewById(R.id.rbTehran);
        rbCustom=(RadioButton) findViewById(R.id.rbCustom);

        etFajrAngle=(EditText) findViewById(R.id.etFajrAngle);
        etMaghribParam=(EditText) findViewById(R.id.etMaghribParam);
        etIshaParam=(EditText) findViewById(R.id.etIshaParam);
        spMaghrib=(Spinner) findViewById(R.id.spMaghribSelector);
        spIsha=(Spinner) findViewById(R.id.spIshaSelector);

        rbJafari.setOnClickListener(this);
        rbKarachi.setOnClickListener(this);
        rbISNA.setOnClickListener(this);
        rbMWL.setOnClickListener(this);
        rbMakkah.setOnClickListener(this);
        rbEgypt.setOnClickListener(this);
        rbTehran.setOnClickListener(this);
        rbCustom.setOnClickListener(this);

        prefs = PreferenceManager.getDefaultSharedPreferences(this);
        // With no stored method, 7 selects the custom button. Any value outside 0 to 7 leaves
        // every button unchecked.
        int calculation_method=prefs.getInt("calculation_method",7);
        switch(calculation_method) {
            case 0:
                rbJafari.setChecked(true);
                break;
            case 1:
                rbKarachi.setChecked(true);
                break;
            case 2:
                rbISNA.setChecked(true);
                break;
            case 3:
                rbMWL.setChecked(true);
                break;
            case 4:
                rbMakkah.setChecked(true);
                break;
            case 5:
                rbEgypt.setChecked(true);
                break;
            case 6:
                rbTehran.setChecked(true);
                break;
            case 7:
                rbCustom.setChecked(true);
                break;
            default:
                break;
        }

        // Stored floats are shown through String.valueOf, so a default of 20 appears as 20.0.
        etFajrAngle.setText(String.valueOf(prefs.getFloat("fajr_angle",20)));
        etMaghribParam.setText(String.valueOf(prefs.getFloat("maghrib_param",0)));
        etIshaParam.setText(String.valueOf(prefs.getFloat("isha_param",18)));

        int maghrib_selector=prefs.getInt("maghrib_selector",0);
        int isha_selector=prefs.getInt("isha_selector",0);
        // Spinner positions are restored directly, as they were saved from
        // getSelectedItemPosition.
        spMaghrib.setSelection(maghrib_selector);
        spIsha.setSelection(isha_selector);
        // Same enable rule as onClick, applied once for the restored selection.
        if (rbCustom.isChecked()) {
            etFajrAngle.setEnabled(true);
            etMaghribParam.setEnabled(true);
            etIshaParam.setEnabled(true);
            spIsha.setEnabled(true);
            spMaghrib.setEnabled(true);


        } else {
            etFajrAngle.setEnabled(false);
            etMaghribParam.setEnabled(false);
            etIshaParam.setEnabled(false);
            spIsha.setEnabled(false);
            spMaghrib.setEnabled(false);
        }


        // Look up the AdView as a resource and load a request.
        adView = (AdView) this.findViewById(R.id.adView);
        // The listed test devices are registered so they receive test ads rather than live ones.
        AdRequest adRequest = new AdRequest.Builder()
                .addTestDevice("B3EEABB8EE11C2BE770B684D95219ECB")
                .addTestDevice("TEST_DEVICE_ID")
                .build();
        adView.loadAd(adRequest);



    }





    /** Called when leaving the activity */
    @Override
    public void onStop() {

        // The ad is paused when the activity stops and resumed in onResume.
        if (adView != null) {
            adView.pause();
        }
        super.onStop();
    }

    /** Called when returning to the activity */
    @Override
    public void onResume() {
        super.onResume();
        if (adView != null) {
            adView.resume();
        }
    }



    /** Called before the activity is destroyed */
    @Override
    public void onDestroy() {
        // Child views are removed before destroy so the ad releases its resources along with the
        // activity.
        if (adView != null) {
            adView.removeAllViews();
            adView.destroy();
        }
        super.onDestroy();
    }

    @Override
    public void onClick(View v) {
        // Every radio button shares this listener, so any click other than custom disables the
        // five custom inputs.
        if (v.getId() == R.id.rbCustom)
        {
            etFajrAngle.setEnabled(true);
            etMaghribParam.setEnabled(true);
            etIshaParam.setEnabled(true);
            spIsha.setEnabled(true);
            spMaghrib.setEnabled(true);


        } else {

            etFajrAngle.setEnabled(false);
            etMaghribParam.setEnabled(false);
            etIshaParam.setEnabled(false);
            spIsha.setEnabled(false);
            spMaghrib.setEnabled(false);

        }

    }


    /**
     * Takes a View so it can serve as a click handler. On custom with an empty field or one that is
     * no number, it shows a toast and returns without saving or closing.
     */
    public void setCalculationMethod(View v) {
        // Nothing in the editor is written until commit, so each early return leaves the stored
        // settings unchanged.
        SharedPreferences.Editor editPref = prefs.edit();

        // Custom is checked first. The empty checks run in the order fajr, Maghrib, Isha, and only
        // the first empty field is reported.
        if(rbCustom.isChecked()) {
            if(etFajrAngle.getText().toString().equalsIgnoreCase("")) {
                Toast.makeText(this,"Please input fajr angle value",Toast.LENGTH_LONG).show();
                return;
            }
            else if(etMaghribParam.getText().toString().equalsIgnoreCase("")) {
                Toast.makeText(this,"Please input Maghrib parameter",Toast.LENGTH_LONG).show();
                return;
            }
            else if(etIshaParam.getText().toString().equalsIgnoreCase("")) {
                Toast.makeText(this,"Please input Isha parameter",Toast.LENGTH_LONG).show();
                return;
            }
            else {
                try {
                    // The puts start before all parsing is done, but a NumberFormatException skips
                    // commit, so not even the method number 7 is saved. Example: fajr 18.5,
                    // Maghrib 0 and Isha 17 are saved as 18.5f, 0.0f and 17.0f, together with the
                    // two spinner positions.
                    editPref.putInt("calculation_method", 7);
                    editPref.putFloat("fajr_angle", Float.valueOf(etFajrAngle.getText().toString()));
                    editPref.putFloat("maghrib_param",Float.valueOf(etMaghribParam.getText().toString()));
                    editPref.putFloat("isha_param",Float.valueOf(etIshaParam.getText().toString()));
                    editPref.putInt("maghrib_selector",spMaghrib.getSelectedItemPosition());
                    editPref.putInt("isha_selector",spIsha.getSelectedItemPosition());
                }
                catch (NumberFormatException e) {
                    // Text such as a lone "." or "-" is no number. Nothing is committed.
                    Toast.makeText(this,"Please input numbers only",Toast.LENGTH_LONG).show();
                    return;
                }
            }
        }
        else if(rbJafari.isChecked()) {

            editPref.putInt("calculation_method",0);
        }
        else if(rbKarachi.isChecked()) {

            editPref.putInt("calculation_method",1);
        }
        else if(rbISNA.isChecked()) {

            editPref.putInt("calculation_method",2);
        }
        else if(rbMWL.isChecked()) {

            editPref.putInt("calculation_method",3);
        }
        else if(rbMakkah.isChecked()) {

            editPref.putInt("calculation_method",4);
        }
        else if(rbEgypt.isChecked()) {

            editPref.putInt("calculation_method",5);
        }
        else if(rbTehran.isChecked()) {

            editPref.putInt("calculation_method",6);
        }

        // commit writes synchronously before finish closes the screen. If no button is checked,
        // the editor is empty and nothing changes.
        editPref.commit();




        finish();
    }
    /**
     * Click handler that closes the screen without touching the preferences.
     */
    public void cancel(View v) {
        finish();
    }
}
