package com.solnotra.masjid;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.DatePickerDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.location.Address;
import android.location.Geocoder;
import android.net.Uri;
import android.view.MotionEvent;
import android.view.View;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.Spinner;
import android.widget.TextView;

import com.google.android.gms.maps.SupportMapFragment;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.MarkerOptions;

import org.junit.Test;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.util.List;
import java.util.Locale;

@Config(shadows = FormsTest.FoundAddress.class)
public class FormsTest extends JobTestBase {
    /** The address that the device's geocoder finds. */
    @Implements(Geocoder.class)
    public static class FoundAddress {
        static List<Address> found;

        @Implementation
        protected List<Address> getFromLocation(double latitude, double longitude, int maxResults) {
            return found;
        }
    }

    static String text(Activity activity, int id) {
        return ((TextView) activity.findViewById(id)).getText().toString();
    }

    static void geocodeTo(String street) {
        Address address = new Address(Locale.getDefault());
        address.setAddressLine(0, street);
        address.setAddressLine(1, "50480");
        address.setLocality("Kuala Lumpur");
        address.setCountryName("Malaysia");
        FoundAddress.found = List.of(address);
    }

    @Test
    public void aMasjidIsAddedAtTheCurrentPlacePickedOnTheMap() throws Exception {
        geocodeTo("Jalan Perdana");
        MainActivity main = startMain(3.1390, 101.6869);
        main.onOptionsItemSelected(new RoboMenuItem(R.id.add));
        AddActivity add = next(main);
        assertEquals("Jalan Perdana, Kuala Lumpur, Malaysia", text(add, R.id.editTextMasjidAddress));
        add.findViewById(R.id.buttonOk).performClick();
        assertEquals("Please input the masjid's name", ShadowToast.getTextOfLatestToast());
        ((EditText) add.findViewById(R.id.editTextMasjidName)).setText("Masjid Raja Chulan");
        // The villages have not come yet.
        add.findViewById(R.id.buttonOk).performClick();
        assertEquals("Please select the masjid's village", ShadowToast.getTextOfLatestToast());
        villages(add);
        // The country that the location was found in is chosen.
        assertEquals(2, ((Spinner) add.findViewById(R.id.spinnerCountry)).getSelectedItemId());

        add.showMaps(null);
        AddMapsActivity maps = next(add);
        geocodeTo("Jalan Raja Chulan");
        ((SupportMapFragment) maps.getSupportFragmentManager().findFragmentById(R.id.map)).getMapAsync(map ->
                maps.onMarkerDragEnd(map.addMarker(new MarkerOptions().position(new LatLng(3.15, 101.7)))));
        waitFor(() -> text(maps, R.id.textViewMasjidAddress).startsWith("Jalan Raja Chulan"));
        maps.onOk(null);
        returnResult(add, maps);
        assertEquals("3.15", text(add, R.id.textViewMasjidLat));
        assertEquals("Jalan Raja Chulan, Kuala Lumpur, Malaysia", text(add, R.id.editTextMasjidAddress));

        add.findViewById(R.id.buttonOk).performClick();
        returnResult(main, add);
        assertEquals("Added Masjid Raja Chulan", ShadowToast.getTextOfLatestToast());
        ListView list = fragment(main, MasjidFragment.class).getListView();
        waitFor(() -> rows(list, R.id.textViewName).contains("Masjid Raja Chulan"));
    }

    @Test
    public void anInfoWithTextExpiryAndPictureIsAddedToAMasjid() throws Exception {
        MasjidDetailActivity detail = openMasjid(startMain(LAT, LNG), "Masjid Istiqlal");
        detail.onOptionsItemSelected(new RoboMenuItem(R.id.add));
        InfoAddActivity add = next(detail);
        add.findViewById(R.id.buttonOk).performClick();
        assertEquals("Please input a title", ShadowToast.getTextOfLatestToast());
        ((EditText) add.findViewById(R.id.editTextTitle)).setText("Iftar together");
        EditText info = add.findViewById(R.id.editTextInfo);
        info.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, 0, 0, 0));
        EditTextActivity editor = next(add);
        ((EditText) editor.findViewById(R.id.editText)).setText("Dates and rice at Maghrib.");
        editor.onOk(null);
        returnResult(add, editor);
        assertEquals("Dates and rice at Maghrib.", info.getText().toString());

        add.findViewById(R.id.checkBox).performClick();
        add.findViewById(R.id.buttonExpired).performClick();
        DatePickerDialog picker = (DatePickerDialog) ShadowDialog.getLatestDialog();
        picker.updateDate(2030, 0, 15);
        picker.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        shadowOf(add.getMainLooper()).idle();
        assertEquals("2030-01-15", text(add, R.id.buttonExpired));
        ((EditText) add.findViewById(R.id.editTextPhone)).setText("+62 21 1234567");

        Uri picture = Uri.parse("content://gallery.example/pictures/iftar.png");
        shadowOf(add.getContentResolver()).registerInputStreamSupplier(picture,
                () -> add.getResources().openRawResource(R.drawable.placeholder));
        add.pickPicture(null);
        Intent pick = shadowOf(add).getNextStartedActivity();
        assertEquals(Intent.ACTION_OPEN_DOCUMENT, pick.getAction());
        shadowOf(add).receiveResult(pick, Activity.RESULT_OK, new Intent().setData(picture));
        add.findViewById(R.id.buttonOk).performClick();
        returnResult(detail, add);

        ListView events = detail.findViewById(android.R.id.list);
        waitFor(() -> rows(events, R.id.textViewTitle).contains("Iftar together"));
        int row = rows(events, R.id.textViewTitle).indexOf("Iftar together");
        assertEquals("Until: 2030-01-15", rows(events, R.id.textViewExpired).get(row));
        // Opened again from the masjid's infos, it shows the stored picture with its delete cross.
        detail.onOptionsItemSelected(new RoboMenuItem(R.id.info));
        InfoListActivity host = next(detail);
        ListView infos = fragment(host, ListInfoFragment.class).getListView();
        int position = rows(infos, R.id.textViewTitle).indexOf("Iftar together");
        infos.performItemClick(null, position, position);
        InfoAddActivity shown = next(host);
        waitFor(() -> shown.findViewById(R.id.imageViewCross).getVisibility() == View.VISIBLE);
    }
}
