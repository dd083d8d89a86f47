package com.solnotra.masjid;

import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.location.Location;
import android.location.LocationManager;
import android.os.Looper;
import android.support.v4.app.Fragment;
import android.support.v7.app.AppCompatActivity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ProgressBar;
import android.widget.ListView;
import android.widget.Spinner;
import android.widget.TextView;

import org.junit.After;
import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.locks.LockSupport;
import java.util.function.BooleanSupplier;

import masjidserver.MasjidServer;

/** Runs the app's jobs as a user would: from its activities, against the server stand-in. */
@RunWith(RobolectricTestRunner.class)
public abstract class JobTestBase {
    static final double LAT = -6.1702, LNG = 106.8311;
    private final List<ActivityController<?>> started = new ArrayList<ActivityController<?>>();

    @Before
    public void startServer() {
        MasjidServer.start();
    }

    @After
    public void destroyActivities() {
        try {
            for (ActivityController<?> controller : started) {
                Activity activity = controller.get();
                waitFor(() -> activity.isFinishing() || !busy(activity.getWindow().getDecorView()));
            }
        } finally {
            for (ActivityController<?> controller : started) {
                controller.pause().stop().destroy();
            }
            started.clear();
        }
    }

    /** Whether a progress bar shows, as while a request of the app is on its way. */
    static boolean busy(View view) {
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                if (busy(((ViewGroup) view).getChildAt(i))) {
                    return true;
                }
            }
        }
        return view instanceof ProgressBar && view.isShown();
    }

    <T extends Activity> T start(Class<T> type, Intent intent) {
        ActivityController<T> controller = Robolectric.buildActivity(type, intent).setup();
        started.add(controller);
        shadowOf(Looper.getMainLooper()).idle();
        return controller.get();
    }

    /** Starts the activity that the given one asked for last, as Android would. */
    @SuppressWarnings("unchecked")
    <T extends Activity> T next(Activity from) throws ClassNotFoundException {
        Intent intent = shadowOf(from).getNextStartedActivity();
        return start((Class<T>) Class.forName(intent.getComponent().getClassName()), intent);
    }

    @SuppressWarnings("unchecked")
    static <T> T fragment(AppCompatActivity activity, Class<T> type) {
        for (Fragment f : activity.getSupportFragmentManager().getFragments()) {
            if (type.isInstance(f)) {
                return (T) f;
            }
        }
        throw new AssertionError(type + " not shown");
    }

    /** Closes the screen at once, as a user who goes back while it still loads. */
    void leave(Activity activity) {
        for (ActivityController<?> controller : started) {
            if (controller.get() == activity) {
                started.remove(controller);
                controller.pause().stop().destroy();
                return;
            }
        }
    }

    /** Starts the app anew, the screens of an earlier start closed. */
    MainActivity startMain(double lat, double lng) {
        destroyActivities();
        MainActivity main = start(MainActivity.class, null);
        Location location = new Location(LocationManager.GPS_PROVIDER);
        location.setLatitude(lat);
        location.setLongitude(lng);
        location.setTime(System.currentTimeMillis());
        shadowOf((LocationManager) RuntimeEnvironment.getApplication()
                .getSystemService(Context.LOCATION_SERVICE)).simulateLocation(location);
        MasjidFragment masjids = fragment(main, MasjidFragment.class);
        waitFor(() -> masjids.getListAdapter() != null);
        return main;
    }

    /** Taps the masjid of that name in the Masjid tab and returns its detail screen. */
    MasjidDetailActivity openMasjid(MainActivity main, String name) throws ClassNotFoundException {
        ListView list = fragment(main, MasjidFragment.class).getListView();
        int position = rows(list, R.id.textViewName).indexOf(name);
        list.performItemClick(list.getAdapter().getView(position, null, list), position, position);
        MasjidDetailActivity detail = next(main);
        waitFor(() -> !busy(detail.getWindow().getDecorView()));
        return detail;
    }

    /** Waits until the form's address lists have come down to its villages, and returns them. */
    static Spinner villages(AddActivity form) {
        Spinner villages = form.findViewById(R.id.spinnerVillage);
        waitFor(() -> villages.getSelectedItem() != null && !busy(form.getWindow().getDecorView()));
        return villages;
    }

    /** Hands the result of a finished activity to the one that started it. */
    static void returnResult(Activity parent, Activity child) {
        waitFor(child::isFinishing);
        shadowOf(parent).receiveResult(child.getIntent(), shadowOf(child).getResultCode(), shadowOf(child).getResultIntent());
        shadowOf(Looper.getMainLooper()).idle();
    }

    static void waitFor(BooleanSupplier condition) {
        long deadline = System.currentTimeMillis() + 15000;
        while (true) {
            // Moves the clock too, for what the app's libraries delay on their own threads.
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(20));
            if (condition.getAsBoolean()) {
                return;
            }
            if (System.currentTimeMillis() > deadline) {
                fail("timed out");
            }
            LockSupport.parkNanos(20000000);
        }
    }

    /** Waits until the list shows rows, and returns the text of the given view in each. */
    static List<String> rows(ListView list, int id) {
        waitFor(() -> list.getAdapter() != null && !list.getAdapter().isEmpty());
        List<String> texts = new ArrayList<String>();
        for (int i = 0; i < list.getAdapter().getCount(); i++) {
            View row = list.getAdapter().getView(i, null, list);
            texts.add(((TextView) row.findViewById(id)).getText().toString());
        }
        return texts;
    }
}
