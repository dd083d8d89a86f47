/*
 * Shows a compass image that turns toward a fixed target point, along with the device heading, the
 * heading relative to that point and the distance to it. onCreateView checks for the needed
 * sensors, onResume registers this listener for the accelerometer and magnetic-field sensors, and
 * onPause unregisters it. onSensorChanged smooths each sensor's readings through lowPass and
 * combines them into an azimuth. It then subtracts the bearing to the target, corrects for screen
 * rotation and animates the image from its last angle. The bearing and distance come from a
 * LocationReadyEvent delivered by the EventBus, which the fragment joins in onAttach and leaves in
 * onDetach; the compass and target views stay hidden until a location arrives.
 */
package com.solnotra.masjid;

import android.app.Activity;
import android.content.Context;
import android.hardware.Sensor;
import android.hardware.SensorEvent;
import android.hardware.SensorEventListener;
import android.hardware.SensorManager;
import android.location.Location;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.Surface;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.view.animation.Animation;
import android.view.animation.RotateAnimation;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import de.greenrobot.event.EventBus;

import java.util.ArrayList;
import java.util.List;

public class QiblaDirectionFragment extends Fragment implements SensorEventListener {

    /**
     * Last angle the image was animated to, in degrees. It is the start of the next animation and
     * the reference for picking the shortest turn.
     */
    private float currentDegree = 0f;
    private SensorManager mSensorManager;
    private boolean sensorAvailable = false;
    private ImageView image;
    /**
     * Bearing in degrees east of true north from the current location to the target, as given by
     * Location.bearingTo (range -180 to 180); it stays 0 until a location event arrives.
     */
    private double direction = 0;
    /**
     * Distance to the target in kilometres, set from the metres that distanceTo returns.
     */
    private double distanceQibla = 0;
    Location mCurrentLocation;
    TextView tvHeading;
    TextView tvHeadingQibla;
    TextView tvDistanceQibla;
    TextView tvHeadingQiblaDesc;
    TextView tvDistanceQiblaDesc;


    static QiblaDirectionFragment newInstance() {

        return new QiblaDirectionFragment();


    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        Log.w(getClass().getSimpleName(), "onCreateView");

        View v = inflater.inflate(R.layout.qibla_direction_fragment, container, false);
        image = (ImageView) v.findViewById(R.id.imageViewCompass);
        tvHeading = (TextView) v.findViewById(R.id.tvHeading);
        tvHeadingQibla = (TextView) v.findViewById(R.id.tvHeadingQibla);
        tvDistanceQibla = (TextView) v.findViewById(R.id.tvDistanceQibla);
        tvHeadingQiblaDesc = (TextView) v.findViewById(R.id.tvHeadingQiblaDesc);
        tvDistanceQiblaDesc = (TextView) v.findViewById(R.id.tvDistanceQiblaDesc);

        mSensorManager = (SensorManager) getActivity()
                .getSystemService(Context.SENSOR_SERVICE);

        // Sensors of both types are counted together, so any two of them meet the check below.
        List<Sensor> sensors = new ArrayList<Sensor>(mSensorManager.getSensorList(
                Sensor.TYPE_ALL));
        int i = 0;
        for (Sensor sensor : sensors) {
            if ((sensor.getType() == Sensor.TYPE_ACCELEROMETER) || (sensor.getType() == Sensor.TYPE_MAGNETIC_FIELD)) {
                i++;
            }
        }

        // With fewer than two, a toast is shown and tvDescription explains why; the listener is
        // still registered in onResume.
        if (i >= 2) {
            sensorAvailable = true;
        } else {
            Toast.makeText(getActivity(), getActivity().getString( R.string.sensor_not_available), Toast.LENGTH_LONG).show();
            TextView tvDescription = (TextView) v.findViewById(R.id.tvDescription);
            tvDescription.setText(getActivity().getString( R.string.sensor_not_available));
        }

        // A retained instance keeps mCurrentLocation, direction and distance across configuration
        // changes, while onCreateView still rebuilds the views.
        setRetainInstance(true);

        return v;
    }

    @Override
    public void onResume() {
        super.onResume();
        // for the system's orientation sensor registered listeners
        mSensorManager.registerListener(this, mSensorManager.getDefaultSensor(Sensor.TYPE_ACCELEROMETER),
                SensorManager.SENSOR_DELAY_NORMAL);
        mSensorManager.registerListener(this, mSensorManager.getDefaultSensor(Sensor.TYPE_MAGNETIC_FIELD),
                SensorManager.SENSOR_DELAY_NORMAL);

        // After a rotation the retained location is already known, so the target views are shown
        // at once instead of waiting for a new event.
        if(mCurrentLocation==null) {
            image.setVisibility(View.GONE);
            tvDistanceQibla.setVisibility(View.GONE);
            tvHeadingQibla.setVisibility(View.GONE);
            tvDistanceQiblaDesc.setVisibility(View.GONE);
            tvHeadingQiblaDesc.setVisibility(View.GONE);
        }
        else {
            image.setVisibility(View.VISIBLE);
            tvDistanceQibla.setVisibility(View.VISIBLE);
            tvHeadingQibla.setVisibility(View.VISIBLE);
            tvDistanceQiblaDesc.setVisibility(View.VISIBLE);
            tvHeadingQiblaDesc.setVisibility(View.VISIBLE);
        }

    }

    @Override
    public void onPause() {
        // to stop the listener
        mSensorManager.unregisterListener(this);
        super.onPause();
    }

    /**
     * Smoothed last readings of each sensor; null until that sensor reports once, and both are
     * needed before an orientation can be computed.
     */
    float[] mGravity = null;
    float[] mGeomagnetic = null;

    @Override
    public void onSensorChanged(SensorEvent event) {

        // Each event updates only its own sensor's array; the other keeps its last smoothed value.
        if (event.sensor.getType() == Sensor.TYPE_ACCELEROMETER)
            mGravity = lowPass(event.values, mGravity);
        if (event.sensor.getType() == Sensor.TYPE_MAGNETIC_FIELD)
            mGeomagnetic = lowPass(event.values, mGeomagnetic);
        String degrees = getString( R.string.degrees);

        if (mGravity != null && mGeomagnetic != null) {
            float R[] = new float[9];
            float I[] = new float[9];
            // Returns false when the readings give no usable orientation, for example in free
            // fall, and then the display is left unchanged.
            boolean success = SensorManager.getRotationMatrix(R, I, mGravity,
                    mGeomagnetic);
            if (success) {
                float orientation[] = new float[3];
                SensorManager.getOrientation(R, orientation);
                // orientation[0] is the azimuth in radians from -π to π, so the heading shown
                // ranges from -180 to 180 degrees.
                float azimut = (float) Math.toDegrees(orientation[0]);
                Log.w(getClass().getSimpleName(), "azimut=" + String.valueOf(azimut));


                // get the angle around the z-axis rotated
                float degree = azimut;

                tvHeading.setText(String.format("%.3f", degree) + degrees);

                // Heading relative to the target: with a heading of 30 and a bearing of 100 this
                // gives -70.
                degree = (float) (degree - direction);
                tvHeadingQibla.setText(String.format("%.3f", degree) + degrees);

                tvDistanceQibla.setText(String.format("%.3f", distanceQibla )+" km");

                // In landscape the sensor axes differ from the screen's, so 90 degrees is added
                // for ROTATION_90 and subtracted for ROTATION_270; 0 and 180 are left as they are.
                int rotation = ((WindowManager) getActivity().getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay().getRotation();
                switch (rotation) {
                    case Surface.ROTATION_90:
                        Log.w(getClass().getSimpleName(),"Surface.ROTATION_90");
                        degree = degree + 90;
                        break;
                    case Surface.ROTATION_270:
                        Log.w(getClass().getSimpleName(),"Surface.ROTATION_270");
                        degree = degree - 90;
                        break;
                }
                // Negated because the image has to turn against the device's rotation to keep
                // pointing at the target.
                degree = -degree;
                // Of the angles that show the same heading, the one nearest the last turns the
                // short way, also across -180/180.
                degree = currentDegree + ((degree - currentDegree) % 360 + 540) % 360 - 180;

                // create a rotation animation (reverse turn degree degrees)
                RotateAnimation ra = new RotateAnimation(currentDegree, degree,
                        Animation.RELATIVE_TO_SELF, 0.5f, Animation.RELATIVE_TO_SELF,
                        0.5f);

                // how long the animation will take place
                ra.setDuration(210);

                // keep the final rotation after the animation ends
                ra.setFillAfter(true);

                // Start the animation
                image.startAnimation(ra);

                // Stored unwrapped, so it can pass ±180: from 170, a target of -175 gives (-345 %
                // 360 + 540) % 360 - 180 = 15, so degree becomes 185 and the image turns 15
                // degrees instead of 345.
                currentDegree = degree;

            }
        }
    }


    /**
     * Exponential smoothing: each value moves ALPHA of the way toward the new reading, e.g. 10
     * with input 20 becomes 11.5. On the first call it returns the input array itself.
     */
    protected float[] lowPass(float[] input, float[] output) {
        if (output == null)
            return input;

        for (int i = 0; i < input.length; i++) {
            output[i] = output[i] + ALPHA * (input[i] - output[i]);
        }
        return output;
    }

    @Override
    public void onAccuracyChanged(Sensor sensor, int accuracy) {

    }

    /**
     * EventBus calls this on the main thread, so views can be changed directly; only events whose
     * page is 2 are taken.
     */
    public void onEventMainThread(LocationReadyEvent ev) {
        if(ev.page==2) {
            mCurrentLocation = ev.mCurrentLocation;
            Location local = new Location("");
            local.setLatitude(21.4225);
            local.setLongitude(39.8262181);

            // bearingTo and distanceTo both work from the event's location, so direction and
            // distance always describe the same fix.
            direction = mCurrentLocation.bearingTo(local);
            distanceQibla = mCurrentLocation.distanceTo(local)/1000;
            image.setVisibility(View.VISIBLE);
            tvDistanceQibla.setVisibility(View.VISIBLE);
            tvHeadingQibla.setVisibility(View.VISIBLE);
            tvDistanceQiblaDesc.setVisibility(View.VISIBLE);
            tvHeadingQiblaDesc.setVisibility(View.VISIBLE);
        }
    }

    @Override
    public void onDetach() {
        EventBus.getDefault().unregister(this);
        super.onDetach();
    }

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        // Registering here and unregistering in onDetach keeps the subscription to the time the
        // fragment is attached to an activity.
        EventBus.getDefault().register(this);

    }

    /**
     * Each new reading adds 15% of its difference from the last smoothed value; a lower value
     * steadies the image but makes it slower to follow.
     */
    static final float ALPHA = 0.15f; // low-pass filter smoothing factor

}
