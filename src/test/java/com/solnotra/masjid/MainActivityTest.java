/*
 * Drives the main screen's tabs and menu as a user would, each test beginning with startMain,
 * which closes earlier screens, starts MainActivity, feeds it a location and waits for the masjid
 * list. Tabs are chosen by ViewPager position (1 events, 2 Qibla, 3 prayer times) and then read
 * from their fragments' views. The prayer table is read back from the HTML that the Pray Time tab
 * loads into its WebView (prayerTimes) and turned into minutes (minutes), so settings made on
 * other screens are checked by their effect on that table. Menu items are fired with RoboMenuItem,
 * and the screen each one asks for is started with next.
 */
package com.solnotra.masjid;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.hardware.Sensor;
import android.hardware.SensorManager;
import android.preference.EditTextPreference;
import android.preference.ListPreference;
import android.preference.PreferenceActivity;
import android.preference.PreferenceFragment;
import android.preference.PreferenceManager;
import android.support.v4.view.MenuItemCompat;
import android.support.v4.view.ViewPager;
import android.support.v7.view.menu.MenuBuilder;
import android.support.v7.widget.SearchView;
import android.view.View;
import android.webkit.WebView;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import org.junit.Test;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.SensorEventBuilder;
import org.robolectric.shadows.ShadowSensor;
import org.robolectric.shadows.ShadowToast;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.TimeZone;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class MainActivityTest extends JobTestBase {
    @Test
    public void nearbyMasjidsAreListedNearestFirstOrSaidToBeNone() throws Exception {
        // The list is sorted nearest first, so only its first two rows are compared; rows farther
        // away do not affect the test.
        ListView list = fragment(startMain(LAT, LNG), MasjidFragment.class).getListView();
        assertEquals(List.of("Masjid Istiqlal", "Masjid Cut Meutia"), rows(list, R.id.textViewName).subList(0, 2));
        // The distance is written in kilometres with three decimals, and it is the second row's,
        // the nearer masjid being the first.
        assertEquals("Distance: 1.848 km", rows(list, R.id.textViewDistance).get(1));

        // startMain closes the first main screen, so only this one runs; latitude 0, longitude -30
        // is open sea, with nothing near it.
        MasjidFragment atSea = fragment(startMain(0, -30), MasjidFragment.class);
        TextView empty = atSea.getView().findViewById(R.id.textViewEmpty);
        // The empty text can show only after the nearby query has answered, so the test waits for
        // it instead of checking at once.
        waitFor(() -> empty.getVisibility() == View.VISIBLE);
        assertEquals("No masjid found near you", empty.getText().toString());
    }

    @Test
    public void searchFindsMasjidsByNameAnywhere() throws Exception {
        MainActivity main = startMain(LAT, LNG);
        ListView list = fragment(main, MasjidFragment.class).getListView();
        // The result is dropped: the call only waits until the nearby list has filled, so a count
        // of one afterwards comes from the search and not from a list still loading.
        rows(list, R.id.textViewName);
        // The options menu is built by hand into a MenuBuilder so that the SearchView action view
        // of the search item can be reached.
        MenuBuilder menu = new MenuBuilder(main);
        main.onCreateOptionsMenu(menu);
        SearchView search = (SearchView) MenuItemCompat.getActionView(menu.findItem(R.id.search));
        // An upper-case word from the middle of "Masjid Negara" finds it, so the match ignores
        // case and is not tied to the start of the name.
        search.setQuery("NEGARA", true);
        waitFor(() -> list.getAdapter().getCount() == 1);
        assertEquals("Masjid Negara", rows(list, R.id.textViewName).get(0));

        // Left while a search is on its way, the app takes its answer without a screen to show it.
        search.setQuery("ISTIQLAL", true);
        // leave destroys the main screen at once, while the ISTIQLAL query is still out.
        leave(main);
        // The fresh start idles the looper while it waits, which lets the late answer come in; an
        // exception from it would fail the test here.
        startMain(LAT, LNG);
    }

    @Test
    public void eventsTabListsNearbyEventsWithTheirMasjid() throws Exception {
        MainActivity main = startMain(LAT, LNG);
        ((ViewPager) main.findViewById(R.id.pager)).setCurrentItem(1);
        ListView list = fragment(main, EventInfoFragment.class).getListView();
        // The row is found by title, so the test holds however many other events are listed and in
        // whatever order.
        int row = rows(list, R.id.textViewTitle).indexOf("Friday sermon");
        assertEquals("Location: Masjid Istiqlal", rows(list, R.id.textViewEvenLocation).get(row));
        // A distance of 0.000 km means the event's masjid lies at LAT/LNG itself.
        assertEquals("Distance: 0.000 km", rows(list, R.id.textViewDistance).get(row));
    }

    @Test
    public void qiblaTabShowsBearingAndDistanceToTheKaaba() throws Exception {
        SensorManager sensors = (SensorManager) RuntimeEnvironment.getApplication().getSystemService(Context.SENSOR_SERVICE);
        Sensor gravity = ShadowSensor.newInstance(Sensor.TYPE_ACCELEROMETER);
        Sensor magnetic = ShadowSensor.newInstance(Sensor.TYPE_MAGNETIC_FIELD);
        // Both sensors are registered before the app starts; the next test shows that without them
        // the Qibla tab reports no compass.
        shadowOf(sensors).addSensor(gravity);
        shadowOf(sensors).addSensor(magnetic);
        MainActivity main = startMain(LAT, LNG);
        ((ViewPager) main.findViewById(R.id.pager)).setCurrentItem(2);
        // Runs the main-thread work queued by the page change before any sensor event is sent.
        shadowOf(main.getMainLooper()).idle();
        // Lying flat with its top to the north: the Qibla of Jakarta is at 295 degrees, ~7,920 km.
        shadowOf(sensors).sendSensorEventToListeners(SensorEventBuilder.newBuilder(gravity, new float[]{0, 0, 9.81f}).build());
        shadowOf(sensors).sendSensorEventToListeners(SensorEventBuilder.newBuilder(magnetic, new float[]{0, 22, -40}).build());
        View qibla = fragment(main, QiblaDirectionFragment.class).getView();
        String heading = ((TextView) qibla.findViewById(R.id.tvHeadingQibla)).getText().toString();
        // With the device's top to the north, the label reads 360 − 295 = 65 degrees, after the
        // degree sign is stripped; 0.3 degrees of difference is allowed.
        assertEquals(65, Double.parseDouble(heading.replace("°", "")), 0.3);
        String distance = ((TextView) qibla.findViewById(R.id.tvDistanceQibla)).getText().toString();
        // The distance label ends in " km"; 15 km either way is allowed.
        assertEquals(7920, Double.parseDouble(distance.replace(" km", "")), 15);
    }

    @Test
    public void qiblaTabSaysSoWhenTheCompassSensorsAreMissing() {
        MainActivity main = startMain(LAT, LNG);
        ((ViewPager) main.findViewById(R.id.pager)).setCurrentItem(2);
        // No sensors are added in this test, unlike the one above.
        View qibla = fragment(main, QiblaDirectionFragment.class).getView();
        assertEquals("This device has no compass sensors", ((TextView) qibla.findViewById(R.id.tvDescription)).getText().toString());
        // The same message shows twice: in the tab's description and as a toast.
        assertEquals("This device has no compass sensors", ShadowToast.getTextOfLatestToast());
    }

    /** Turns to the Pray Time tab and reads its table: name to time. */
    static Map<String, String> prayerTimes(MainActivity main) {
        // The times in the table follow the default time zone, so it is fixed to UTC+7 for
        // Jakarta.
        TimeZone.setDefault(TimeZone.getTimeZone("Asia/Jakarta"));
        ((ViewPager) main.findViewById(R.id.pager)).setCurrentItem(3);
        shadowOf(main.getMainLooper()).idle();
        WebView table = (WebView) fragment(main, PrayTimeFragment.class).getView();
        // Each row is matched as "<td>name</td><td>" followed by the time up to the next tag or
        // the line's end; the LinkedHashMap keeps table order, which the seven-name check relies
        // on.
        Matcher m = Pattern.compile("<td>(\\w+)</td><td>([^<]*)\n").matcher(shadowOf(table).getLastLoadDataWithBaseURL().data);
        Map<String, String> times = new LinkedHashMap<String, String>();
        while (m.find()) {
            times.put(m.group(1), m.group(2));
        }
        return times;
    }

    static int minutes(String time) {
        // Reads characters 0–1 as hours and 3–4 as minutes, so "11:53" gives 11 × 60 + 53 = 713; a
        // one-digit hour such as "9:05 am" would fail to parse.
        return Integer.parseInt(time.substring(0, 2)) * 60 + Integer.parseInt(time.substring(3, 5));
    }

    @Test
    public void prayTimeTabShowsTheSevenTimesOfTheLocation() {
        Map<String, String> times = prayerTimes(startMain(LAT, LNG));
        assertEquals(List.of("Fajr", "Sunrise", "Dhuhr", "Asr", "Sunset", "Maghrib", "Isha"), new ArrayList<String>(times.keySet()));
        // Solar noon at 106.83 E is 11:53 in UTC+7, give or take the equation of time (up to 16.5 min).
        assertEquals(713, minutes(times.get("Dhuhr")), 17);
        int sunrise = minutes(times.get("Sunrise")), sunset = minutes(times.get("Sunset"));
        // Dhuhr must sit within 2 minutes of the middle of the day: sunrise 345 (05:45) and sunset
        // 1080 (18:00) would give 712.5.
        assertEquals(minutes(times.get("Dhuhr")), (sunrise + sunset) / 2.0, 2);
    }

    @Test
    public void calculationMethodIsSavedAndCustomNeedsItsValues() throws Exception {
        MainActivity main = startMain(LAT, LNG);
        main.onOptionsItemSelected(new RoboMenuItem(R.id.calculation_method));
        PrayCalculationActivity calc = next(main);
        calc.findViewById(R.id.rbCustom).performClick();
        ((EditText) calc.findViewById(R.id.etIshaParam)).setText("");
        // The button handler is called directly, with no view; the toast and the screen staying
        // open show that the empty Isha value was refused.
        calc.setCalculationMethod(null);
        assertEquals("Please input Isha parameter", ShadowToast.getTextOfLatestToast());
        assertFalse(calc.isFinishing());
        ((EditText) calc.findViewById(R.id.etIshaParam)).setText(".");
        calc.setCalculationMethod(null);
        assertEquals("Please input numbers only", ShadowToast.getTextOfLatestToast());
        assertFalse(calc.isFinishing());

        calc.findViewById(R.id.rbMakkah).performClick();
        calc.setCalculationMethod(null);
        // Finishing shows the Makkah choice was accepted; the table read next shows it was saved
        // and applied.
        assertTrue(calc.isFinishing());
        Map<String, String> times = prayerTimes(main);
        // Under this method Isha comes exactly 90 minutes after Maghrib.
        assertEquals(90, minutes(times.get("Isha")) - minutes(times.get("Maghrib")));
    }

    @Test
    public void settingsSetTheTimeFormatAndTheUser() throws Exception {
        MainActivity main = startMain(LAT, LNG);
        main.onOptionsItemSelected(new RoboMenuItem(R.id.settings));
        SettingsPreferences settings = next(main);
        List<PreferenceActivity.Header> headers = new ArrayList<PreferenceActivity.Header>();
        settings.onBuildHeaders(headers);
        // Opening the first header queues its fragment; the idle that follows runs that
        // transaction so the fragment can be fetched.
        settings.onHeaderClick(headers.get(0), 0);
        shadowOf(main.getMainLooper()).idle();
        PreferenceFragment fragment = (PreferenceFragment) settings.getFragmentManager().getFragments().get(0);
        ((ListPreference) fragment.findPreference("h12_24")).setValue("1");
        ((EditTextPreference) fragment.findPreference("nickname")).setText("Ali");
        // setText on the preference writes straight through to the default shared preferences.
        assertEquals("Ali", PreferenceManager.getDefaultSharedPreferences(main).getString("nickname", ""));
        // Dhuhr near 11:53 falls before noon, so in 12-hour form it ends in " am"; minutes() is
        // not used here, as the hour may have one digit.
        assertTrue(prayerTimes(main).get("Dhuhr").endsWith(" am"));

        Intent other = new Intent(main, SettingsPreferences.class)
                .putExtra(PreferenceActivity.EXTRA_SHOW_FRAGMENT, MasjidFragment.class.getName());
        // Asking the settings screen to show a fragment that is not one of its own makes its start
        // throw.
        assertThrows(RuntimeException.class, () -> start(SettingsPreferences.class, other));
    }

    @Test
    public void reputationPageIsAskedForTheUsersEmail() throws Exception {
        MainActivity main = startMain(LAT, LNG);
        // commit writes at once, before the menu item reads the email.
        PreferenceManager.getDefaultSharedPreferences(main).edit().putString("email", "ali+1@example.com").commit();
        main.onOptionsItemSelected(new RoboMenuItem(R.id.reputation));
        WebView page = next(main).findViewById(R.id.webkit);
        // The email is URL-encoded in the query: "+" becomes %2B and "@" becomes %40.
        assertEquals("https://api.example/apps/masjid/app/userreputation.php?email=ali%2B1%40example.com",
                shadowOf(page).getLastLoadedUrl());
    }
}
