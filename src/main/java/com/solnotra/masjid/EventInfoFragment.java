package com.solnotra.masjid;

import android.app.Activity;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.support.v4.app.ListFragment;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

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
 * Lists the events of the masjids near the last reported location, with their masjid, address and
 * distance.
 */
public class EventInfoFragment extends ListFragment implements Callback<JsonObject> {
    private TextView tvEmpty;
    private TextView tvLocation;
    private ProgressBar pbMain;

    static EventInfoFragment newInstance(int mode) {
        EventInfoFragment f = new EventInfoFragment();
        Bundle args = new Bundle();
        args.putInt("mode", mode);
        f.setArguments(args);
        return f;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setRetainInstance(true);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View result = inflater.inflate(R.layout.edit_list_fragment, container, false);
        tvEmpty = (TextView) result.findViewById(R.id.textViewEmpty);
        tvLocation = (TextView) result.findViewById(R.id.textViewLocation);
        pbMain = (ProgressBar) result.findViewById(R.id.progressBarMainFragment);
        return result;
    }

    @Override
    public void success(JsonObject jsonObject, Response response) {
        // A reply that comes after the user has left the screen is dropped.
        if (!isAdded()) {
            return;
        }
        pbMain.setVisibility(View.GONE);
        JsonArray jsonArray = jsonObject.getAsJsonArray("infos");
        tvEmpty.setText(getString(R.string.no_event));
        tvEmpty.setVisibility(jsonArray.size() == 0 ? View.VISIBLE : View.GONE);
        List<JsonObject> infos = new ArrayList<JsonObject>();
        for (int i = 0; i < jsonArray.size(); i++) {
            infos.add(jsonArray.get(i).getAsJsonObject());
        }
        setListAdapter(new MasjidInfoAdapter(getActivity(), infos, 2));
    }

    @Override
    public void failure(RetrofitError retrofitError) {
        if (!isAdded()) {
            return;
        }
        pbMain.setVisibility(View.GONE);
        String error = retrofitError.getMessage() == null ? "error retrofit" : retrofitError.getMessage();
        Toast.makeText(getActivity(), error, Toast.LENGTH_LONG).show();
        Log.e(getClass().getSimpleName(), "Exception from Retrofit request to events", retrofitError);
    }

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        EventBus.getDefault().register(this);
    }

    @Override
    public void onDetach() {
        EventBus.getDefault().unregister(this);
        super.onDetach();
    }

    /**
     * Only page 1 events load the nearest events, with the preferences that MasjidFragment reads.
     */
    public void onEventMainThread(LocationReadyEvent event) {
        if (event.page == 1) {
            tvLocation.setText(event.address);
            pbMain.setVisibility(View.VISIBLE);
            SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(getActivity());
            RestAdapter restAdapter = new RestAdapter.Builder().setEndpoint("https://api.example/apps/masjid").build();
            MasjidInterface masjidInterface = restAdapter.create(MasjidInterface.class);
            masjidInterface.getNearestEvents(event.mCurrentLocation.getLatitude(), event.mCurrentLocation.getLongitude(),
                    preferences.getInt("radius", 20), preferences.getString("email", ""),
                    preferences.getString("nickname", ""), getArguments().getInt("mode"), this);
        }
    }
}
