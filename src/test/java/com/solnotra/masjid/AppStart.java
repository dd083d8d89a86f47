package com.solnotra.masjid;

import static org.robolectric.Shadows.shadowOf;

import android.support.v4.view.ViewPager;
import android.webkit.WebView;
import android.widget.ListView;

import org.junit.Test;

/**
 * The README's start: runs MainActivity under Robolectric against the server stand-in, hands it
 * the location -Dlat, -Dlng (default central Jakarta) and prints what the Masjid and Pray Time
 * tabs show. Not one of the tests: run it with mvn test -Dtest=AppStart.
 */
public class AppStart extends JobTestBase {
    @Test
    public void run() throws Exception {
        MainActivity main = startMain(Double.parseDouble(System.getProperty("lat", "" + LAT)),
                Double.parseDouble(System.getProperty("lng", "" + LNG)));
        ListView list = fragment(main, MasjidFragment.class).getListView();
        System.out.println("Masjids near you: " + rows(list, R.id.textViewName));
        System.out.println("Their distances: " + rows(list, R.id.textViewDistance));
        ((ViewPager) main.findViewById(R.id.pager)).setCurrentItem(3);
        shadowOf(main.getMainLooper()).idle();
        WebView table = (WebView) fragment(main, PrayTimeFragment.class).getView();
        System.out.println("Prayer times: " + shadowOf(table).getLastLoadDataWithBaseURL().data
                .replaceAll("</tr>", "\n").replaceAll("<[^>]+>", " ").replaceAll(" +", " "));
    }
}
