/*
 * Lists the news items of one masjid fetched from the server, and opens InfoAddActivity to add or
 * edit them. onCreateView reads the masjid id and name from the hosting activity's intent and
 * starts getMyMasjidInfo, whose Retrofit reply arrives in success or failure. Tapping a row passes
 * that row's JSON fields as extras. The add menu item passes only the masjid id and name, so the
 * editor opens as a new item. When the editor returns OK, its message is shown and the list is
 * fetched again unless status is -1.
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
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import com.google.gson.JsonArray;
import com.google.gson.JsonObject;

import java.util.ArrayList;

import retrofit.Callback;
import retrofit.RestAdapter;
import retrofit.RetrofitError;
import retrofit.client.Response;

public class ListInfoFragment extends ListFragment implements Callback<JsonObject>
{
    /**
     * Used for both add and edit launches; onActivityResult only acts on this code.
     */
    static final int INFO_REQUEST = 1339;  // The request code
    private TextView tvEmpty;
    private ProgressBar pbMain;
    private int idMasjid;
    private String masjidName;

    @Override
    public void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        setHasOptionsMenu(true);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
    {
        View view = inflater.inflate(R.layout.edit_list_fragment, container, false);
        // The fragment instance is kept across configuration changes, so its fields survive a
        // rotation.
        setRetainInstance(true);
        tvEmpty = (TextView) view.findViewById(R.id.textViewEmpty);
        TextView tvLocation = (TextView) view.findViewById(R.id.textViewLocation);
        pbMain = (ProgressBar)view.findViewById(R.id.progressBarMainFragment);
        tvLocation.setVisibility(View.GONE);

        // A missing id_masjid gives 0, which is sent to the server unchanged.
        idMasjid = getActivity().getIntent().getIntExtra("id_masjid", 0);
        masjidName = getActivity().getIntent().getStringExtra("name");

        getMyMasjidInfo();
        return view;
    }

    /**
     * Shows the progress bar and requests the items with the stored email and nickname; success or
     * failure hides the bar again.
     */
    private void getMyMasjidInfo()
    {
        pbMain.setVisibility(View.VISIBLE);

        final String ROOT_URL = "https://masjid-server.example/apps/masjid";
        RestAdapter restAdapter = new RestAdapter.Builder().setEndpoint(ROOT_URL).build();
        restAdapter.setLogLevel(RestAdapter.LogLevel.FULL);

        MasjidInterface masjidInfoRestInterface = restAdapter.create(MasjidInterface.class);
        SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(getActivity());

        String email = preferences.getString("email", "");
        String nickname = preferences.getString("nickname", "");

        masjidInfoRestInterface.getEventInfo(idMasjid, email, nickname, this);
    }

    @Override
    public void success(JsonObject jsonObject, Response response)
    {
        // A reply that comes after the user has left the screen is dropped.
        if (!isAdded())
        {
            return;
        }
        // An empty infos array shows the empty-state text in place of the list.
        JsonArray jsonArray = jsonObject.getAsJsonArray("infos");
        if(jsonArray.size() == 0)
        {
            tvEmpty.setVisibility(View.VISIBLE);
            tvEmpty.setText(getString(R.string.dont_have_info));
            getListView().setVisibility(View.GONE);
        }
        else
        {
            getListView().setVisibility(View.VISIBLE);
            tvEmpty.setVisibility(View.GONE);

            // Each array element is read as a JSON object and handed to MasjidInfoAdapter, with 0
            // as its third argument.
            ArrayList<JsonObject> jsonArrayList = new ArrayList<JsonObject>();
            for (int i = 0; i != jsonArray.size(); ++i)
            {
                jsonArrayList.add(jsonArray.get(i).getAsJsonObject());
            }

            setListAdapter(new MasjidInfoAdapter(getActivity(), jsonArrayList, 0));
        }
        pbMain.setVisibility(View.GONE);

    }

    @Override
    public void failure(RetrofitError error)
    {
        // Same guard as in success, since getActivity may return null once the fragment is
        // detached.
        if (!isAdded())
        {
            return;
        }
        pbMain.setVisibility(View.GONE);
        String message = error.getMessage() == null ? "ListInfoFragment.Retrofit Error." : error.getMessage();
        Toast.makeText(getActivity(), message, Toast.LENGTH_LONG).show();
        Log.e(getClass().getSimpleName(), message, error);
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater)
    {
        super.onCreateOptionsMenu(menu, inflater);

        // Inflate the menu; this adds items to the action bar if it is present.
        inflater.inflate(R.menu.actions_info_add, menu);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item)
    {
        int id = item.getItemId();

        //noinspection SimplifiableIfStatement
        if (id == R.id.add)
        {
            // A new item gets no id_event extra, which InfoAddActivity reads as 0.
            Intent intent = new Intent(getActivity(), InfoAddActivity.class);
            intent.putExtra("id_masjid", idMasjid);
            intent.putExtra("name", masjidName);
            startActivityForResult(intent, INFO_REQUEST);
            return true;
        }
        return super.onOptionsItemSelected(item);
    }

    @Override
    public void onListItemClick(ListView l, View v, int position, long id)
    {
        // The extra keys match those read in InfoAddActivity.onCreate; each row must carry all of
        // these fields.
        JsonObject jsonObject = ((MasjidInfoAdapter) getListAdapter()).getItem(position);
        Intent intent = new Intent(getActivity(), InfoAddActivity.class);
        intent.putExtra("id_event", jsonObject.get("id_event").getAsInt());
        intent.putExtra("id_masjid", jsonObject.get("id_masjid").getAsInt());
        intent.putExtra("title", jsonObject.get("title").getAsString());
        intent.putExtra("event_info", jsonObject.get("event_info").getAsString());
        intent.putExtra("flag_date_expired", jsonObject.get("flag_date_expired").getAsInt());
        intent.putExtra("date_expired", jsonObject.get("date_expired").getAsString());
        intent.putExtra("name", jsonObject.get("name").getAsString());
        intent.putExtra("phone", jsonObject.get("phone").getAsString());
        intent.putExtra("sms", jsonObject.get("sms").getAsString());
        intent.putExtra("email_contact", jsonObject.get("email_contact").getAsString());
        startActivityForResult(intent, INFO_REQUEST);
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data)
    {
        // A status of -1 skips the reload; any other status, including a missing one read as 0,
        // fetches the list again.
        if (requestCode == INFO_REQUEST && resultCode == Activity.RESULT_OK)
        {
            String update = data.getStringExtra("message");
            Toast.makeText(getActivity(), update, Toast.LENGTH_LONG).show();
            int status = data.getIntExtra("status", 0);
            if(status != -1)
            {
                getMyMasjidInfo();
            }
        }
    }
}
