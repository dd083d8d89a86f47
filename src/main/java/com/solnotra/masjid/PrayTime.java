package com.solnotra.masjid;

import android.content.Context;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.HashMap;
import java.util.Locale;
import java.util.TimeZone;

/**
 * Computes the seven daily times {Fajr, Sunrise, Dhuhr, Asr, Sunset, Maghrib, Isha} from the
 * sun's declination and the equation of time, using the usual low-precision solar formulas.
 * Times are local hours for the given time zone; a time that cannot occur is shown as "-----".
 */
public class PrayTime {

    private static final String INVALID = "-----";
    private static final double RISE_SET_ANGLE = 0.833; // refraction plus the sun's radius

    private int timeFormat = 0;     // 0 "HH:mm", 1 12-hour with am/pm, 2 12-hour, 3 decimal hours
    private int calcMethod = 7;
    private double asrFactor = 1;   // shadow length factor: 1 Shafii, 2 Hanafi
    private int adjustHighLats = 0; // 0 none, 1 middle of night, 2 one-seventh, 3 angle-based
    private int[] offsets = new int[7];

    private double lat;
    private double lng;
    private double timeZone;
    private double jDate; // Julian date at 0h UT of the requested day

    /**
     * Method number to {Fajr angle, Maghrib selector, Maghrib value, Isha selector, Isha value}.
     * Selector 0 means the value is a depression angle, 1 means minutes (after sunset for
     * Maghrib, after Maghrib for Isha). Numbered as in PrayCalculationActivity.
     */
    HashMap<Integer, double[]> methodParams = new HashMap<Integer, double[]>();

    /** The context is what PrayTimeFragment hands over; the computation needs none. */
    public PrayTime(Context context) {
        methodParams.put(0, new double[]{16, 0, 4, 0, 14});      // Jafari
        methodParams.put(1, new double[]{18, 1, 0, 0, 18});      // Karachi
        methodParams.put(2, new double[]{15, 1, 0, 0, 15});      // ISNA
        methodParams.put(3, new double[]{18, 1, 0, 0, 17});      // MWL
        methodParams.put(4, new double[]{18.5, 1, 0, 1, 90});    // Makkah
        methodParams.put(5, new double[]{19.5, 1, 0, 0, 17.5});  // Egypt
        methodParams.put(6, new double[]{17.7, 0, 4.5, 0, 14});  // Tehran
        methodParams.put(7, new double[]{18, 1, 0, 0, 17});      // Custom
    }

    /** The device's standard (non-DST) offset from UTC, in hours. */
    public double getBaseTimeZone() {
        return TimeZone.getDefault().getRawOffset() / 3600000.0;
    }

    public void setTimeFormat(int timeFormat) {
        this.timeFormat = timeFormat;
    }

    public void setCalcMethod(int calcMethod) {
        this.calcMethod = calcMethod;
    }

    public void setAsrJuristic(int juristic) {
        asrFactor = juristic == 1 ? 2 : 1;
    }

    public void setAdjustHighLats(int adjustHighLats) {
        this.adjustHighLats = adjustHighLats;
    }

    /** Minutes added to {Fajr, Sunrise, Dhuhr, Asr, Sunset, Maghrib, Isha}. */
    public void tune(int[] offsets) {
        this.offsets = offsets == null ? new int[7] : Arrays.copyOf(offsets, 7);
    }

    public ArrayList<String> getTimeNames() {
        return new ArrayList<String>(Arrays.asList(
                "Fajr", "Sunrise", "Dhuhr", "Asr", "Sunset", "Maghrib", "Isha"));
    }

    public ArrayList<String> getPrayerTimes(Calendar date, double lat, double lng, double timeZone) {
        this.lat = lat;
        this.lng = lng;
        this.timeZone = timeZone;
        jDate = julianDate(date.get(Calendar.YEAR), date.get(Calendar.MONTH) + 1,
                date.get(Calendar.DAY_OF_MONTH));
        double[] times = computeTimes();
        ArrayList<String> result = new ArrayList<String>();
        for (int i = 0; i < times.length; i++) {
            result.add(format(times[i] + offsets[i] / 60.0));
        }
        return result;
    }

    private double[] computeTimes() {
        double[] p = methodParams.get(calcMethod);
        if (p == null) {
            p = methodParams.get(7);
        }
        // Rough first guesses; each pass evaluates the sun at the previous estimate.
        double[] guess = {5, 6, 12, 13, 18, 18, 18};
        double[] t = guess;
        for (int pass = 0; pass < 2; pass++) {
            t = new double[7];
            t[0] = sunAngleTime(p[0], guess[0], true);
            t[1] = sunAngleTime(RISE_SET_ANGLE, guess[1], true);
            t[2] = midDay(guess[2]);
            t[3] = asrTime(guess[3]);
            t[4] = sunAngleTime(RISE_SET_ANGLE, guess[4], false);
            t[5] = p[1] == 0 ? sunAngleTime(p[2], guess[5], false) : t[4] + p[2] / 60;
            t[6] = p[3] == 0 ? sunAngleTime(p[4], guess[6], false) : t[5] + p[4] / 60;
            for (int i = 0; i < 7; i++) {
                if (!Double.isNaN(t[i])) {
                    guess[i] = t[i];
                }
            }
        }
        if (adjustHighLats != 0) {
            double night = fixHour(t[1] - t[4]); // sunset to next sunrise
            t[0] = clampToNight(t[0], t[1], p[0], night, true);
            if (p[1] == 0) {
                t[5] = clampToNight(t[5], t[4], p[2], night, false);
            }
            if (p[3] == 0) {
                t[6] = clampToNight(t[6], t[4], p[4], night, false);
            }
        }
        return t;
    }

    /** Keeps a twilight time within its portion of the night from sunrise (before) or sunset. */
    private double clampToNight(double time, double base, double angle, double night,
                                boolean before) {
        double portion = night * (adjustHighLats == 1 ? 0.5
                : adjustHighLats == 2 ? 1.0 / 7 : angle / 60.0);
        double diff = before ? base - time : time - base;
        if (Double.isNaN(time) || diff > portion) {
            return before ? base - portion : base + portion;
        }
        return time;
    }

    /** Local time of solar noon, evaluated at the approximate local time t. */
    private double midDay(double t) {
        return 12 + timeZone - lng / 15 - sunPosition(t)[1];
    }

    /** Local time when the sun is the given angle below the horizon, before or after noon. */
    private double sunAngleTime(double angle, double t, boolean beforeNoon) {
        double decl = sunPosition(t)[0];
        double cosH = (-sin(angle) - sin(decl) * sin(lat)) / (cos(decl) * cos(lat));
        double h = Math.toDegrees(Math.acos(cosH)) / 15; // NaN when never reached
        return midDay(t) + (beforeNoon ? -h : h);
    }

    /** Asr: an object's shadow equals factor times its length plus its noon shadow. */
    private double asrTime(double t) {
        double decl = sunPosition(t)[0];
        double altitude = Math.toDegrees(Math.atan(1 / (asrFactor + Math.tan(
                Math.toRadians(Math.abs(lat - decl))))));
        return sunAngleTime(-altitude, t, false);
    }

    /** {declination in degrees, equation of time in hours} at local time t of the day. */
    private double[] sunPosition(double t) {
        double d = jDate + (t - timeZone) / 24 - 2451545.0;
        double g = fixAngle(357.529 + 0.98560028 * d);  // mean anomaly
        double q = fixAngle(280.459 + 0.98564736 * d);  // mean longitude
        double l = fixAngle(q + 1.915 * sin(g) + 0.020 * sin(2 * g)); // ecliptic longitude
        double e = 23.439 - 0.00000036 * d;              // obliquity
        double ra = fixHour(Math.toDegrees(Math.atan2(cos(e) * sin(l), cos(l))) / 15);
        double eqt = q / 15 - ra;
        eqt -= 24 * Math.floor((eqt + 12) / 24);
        double decl = Math.toDegrees(Math.asin(sin(e) * sin(l)));
        return new double[]{decl, eqt};
    }

    /** Julian date at 0h UT of a Gregorian calendar date. */
    private static double julianDate(int year, int month, int day) {
        if (month <= 2) {
            year -= 1;
            month += 12;
        }
        double a = Math.floor(year / 100.0);
        double b = 2 - a + Math.floor(a / 4);
        return Math.floor(365.25 * (year + 4716)) + Math.floor(30.6001 * (month + 1))
                + day + b - 1524.5;
    }

    private String format(double time) {
        if (Double.isNaN(time)) {
            return INVALID;
        }
        if (timeFormat == 3) {
            return String.format(Locale.US, "%.2f", fixHour(time));
        }
        time = fixHour(time + 0.5 / 60); // round to the nearest minute
        int hours = (int) Math.floor(time);
        int minutes = (int) Math.floor((time - hours) * 60);
        if (timeFormat != 1 && timeFormat != 2) {
            return String.format(Locale.US, "%02d:%02d", hours, minutes);
        }
        String text = String.format(Locale.US, "%d:%02d", (hours + 11) % 12 + 1, minutes);
        return timeFormat == 1 ? text + (hours < 12 ? " am" : " pm") : text;
    }

    private static double sin(double deg) {
        return Math.sin(Math.toRadians(deg));
    }

    private static double cos(double deg) {
        return Math.cos(Math.toRadians(deg));
    }

    private static double fixAngle(double a) {
        return a - 360 * Math.floor(a / 360);
    }

    private static double fixHour(double a) {
        a -= 24 * Math.floor(a / 24);
        return a >= 24 ? a - 24 : a;
    }
}
