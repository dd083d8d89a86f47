/*
 * Checks PrayTime on its own, with no screens: times builds the date and returns seven formatted
 * times indexed by the constants below, and min turns "HH:mm" into minutes. Results are compared
 * with almanac values, with each other across calculation methods and settings, and across time
 * formats.
 */
package com.solnotra.masjid;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

import java.util.ArrayList;
import java.util.GregorianCalendar;

public class PrayTimeTest {

    /**
     * Index 5, Maghrib, has no constant; methodRules reads it with get(5).
     */
    private static final int FAJR = 0, SUNRISE = 1, DHUHR = 2, ASR = 3, SUNSET = 4, ISHA = 6;

    private static ArrayList<String> times(PrayTime p, double lat, double lng, double tz,
                                           int y, int m, int d) {
        // GregorianCalendar months start at 0, so June (6) is passed as 5.
        return p.getPrayerTimes(new GregorianCalendar(y, m - 1, d), lat, lng, tz);
    }

    private static PrayTime method(int method) {
        PrayTime p = new PrayTime(null);
        p.setCalcMethod(method);
        return p;
    }

    /** "HH:mm" to minutes after midnight. */
    private static int min(String hhmm) {
        // Fails with the string itself as message, for instance on "-----" or a 12-hour time.
        assertTrue(hhmm, hhmm.matches("\\d\\d:\\d\\d"));
        return Integer.parseInt(hhmm.substring(0, 2)) * 60 + Integer.parseInt(hhmm.substring(3));
    }

    @Test
    public void greenwichMatchesAlmanac() {
        // Almanac, Greenwich 51.4779N 0.0E, 21 June 2024 (UTC): sunrise 03:43, noon 12:02, sunset 20:21.
        ArrayList<String> t = times(method(3), 51.4779, 0.0, 0, 2024, 6, 21);
        assertEquals(3 * 60 + 43, min(t.get(SUNRISE)), 2);
        assertEquals(12 * 60 + 2, min(t.get(DHUHR)), 2);
        assertEquals(20 * 60 + 21, min(t.get(SUNSET)), 2);
    }

    @Test
    public void methodRules() {
        ArrayList<String> makkah = times(method(4), 21.4225, 39.8262, 3, 2024, 3, 15);
        // Under this method Isha comes 90 minutes after Maghrib.
        assertEquals(90, min(makkah.get(ISHA)) - min(makkah.get(5)));
        ArrayList<String> egypt = times(method(5), 30.0444, 31.2357, 2, 2024, 3, 15);
        ArrayList<String> isna = times(method(2), 30.0444, 31.2357, 2, 2024, 3, 15);
        assertTrue(min(egypt.get(FAJR)) < min(isna.get(FAJR)));
        // With the same place and date, this method gives an earlier Fajr and a later Isha than
        // the other.
        assertTrue(min(egypt.get(ISHA)) > min(isna.get(ISHA)));
    }

    @Test
    public void hanafiAsrIsLater() {
        PrayTime shafii = method(3);
        PrayTime hanafi = method(3);
        hanafi.setAsrJuristic(1);
        int s = min(times(shafii, 3.139, 101.6869, 8, 2024, 3, 15).get(ASR));
        int h = min(times(hanafi, 3.139, 101.6869, 8, 2024, 3, 15).get(ASR));
        // Asr must come at least 30 minutes later under the Hanafi setting; the message shows both
        // times.
        assertTrue("Shafii " + s + " Hanafi " + h, h > s + 30);
    }

    @Test
    public void highLatitudeRules() {
        // At 60N in late June the sun never gets 17-18 degrees below the horizon.
        ArrayList<String> none = times(method(3), 60, 0, 0, 2024, 6, 21);
        assertEquals("-----", none.get(FAJR));
        assertEquals("-----", none.get(ISHA));

        PrayTime mid = method(3);
        mid.setAdjustHighLats(1);
        ArrayList<String> t = times(mid, 60, 0, 0, 2024, 6, 21);
        int sunset = min(t.get(SUNSET));
        int night = min(t.get(SUNRISE)) + 1440 - sunset;
        // Isha falls at the middle of the night: sunset 1320 (22:00) and sunrise 180 (03:00) give
        // a night of 300 minutes and Isha at 1470 % 1440 = 30, that is 00:30.
        assertEquals((sunset + night / 2.0) % 1440, min(t.get(ISHA)), 1);
        // Fajr falls at that same midpoint, within a minute.
        assertEquals(min(t.get(ISHA)), min(t.get(FAJR)), 1);
    }

    @Test
    public void offsetsAndFormats() {
        // Cairo, 15 March 2024: every time exists, so each slot can be compared.
        ArrayList<String> base = times(method(3), 30.0444, 31.2357, 2, 2024, 3, 15);
        PrayTime tuned = method(3);
        // Each slot is moved by its own minutes, slot i by i + 1.
        tuned.tune(new int[]{1, 2, 3, 4, 5, 6, 7});
        ArrayList<String> t = times(tuned, 30.0444, 31.2357, 2, 2024, 3, 15);
        for (int i = 0; i < 7; i++) {
            assertEquals(i + 1, min(t.get(i)) - min(base.get(i)));
        }

        PrayTime h12 = method(3);
        h12.setTimeFormat(1);
        t = times(h12, 30.0444, 31.2357, 2, 2024, 3, 15);
        // 12-hour times have no leading zero and end in " am" or " pm".
        assertTrue(t.get(SUNRISE), t.get(SUNRISE).matches("6:\\d\\d am"));
        assertTrue(t.get(ASR), t.get(ASR).matches("3:\\d\\d pm"));

        PrayTime decimal = method(3);
        decimal.setTimeFormat(3);
        t = times(decimal, 30.0444, 31.2357, 2, 2024, 3, 15);
        // Decimal hours must match the base Dhuhr within one minute.
        assertEquals(min(base.get(DHUHR)) / 60.0, Double.parseDouble(t.get(DHUHR)), 1 / 60.0);
    }
}
