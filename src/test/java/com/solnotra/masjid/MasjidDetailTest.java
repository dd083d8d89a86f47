/*
 * Opens one masjid's detail screen from the nearby list and works through what it offers: its
 * events with contact buttons, score buttons and their dialog, the maps app, the list of infos,
 * and the edit form. Child screens are started with next, and their results are handed back with
 * returnResult, since nothing delivers them here on its own. Changes sent to the server are
 * checked by waiting on the views they update, and after an edit by a fresh startMain whose list
 * shows the new state.
 */
package com.solnotra.masjid;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.ResolveInfo;
import android.net.Uri;
import android.preference.PreferenceManager;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.Spinner;
import android.widget.TextView;

import org.junit.Test;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

public class MasjidDetailTest extends JobTestBase {
    /**
     * Works for buttons too, as Button extends TextView.
     */
    static String text(View view) {
        return ((TextView) view).getText().toString();
    }

    @Test
    public void detailShowsEventsScoresAndOpensTheMapsApp() throws Exception {
        MasjidDetailActivity detail = openMasjid(startMain(LAT, LNG), "Masjid Istiqlal");
        // The screen's title is the masjid's name.
        assertEquals("Masjid Istiqlal", detail.getTitle());
        ListView events = detail.findViewById(android.R.id.list);
        int row = rows(events, R.id.textViewTitle).indexOf("Friday sermon");
        // A row view is built from the adapter for that position, so its buttons can be read even
        // if the row is not on screen.
        View friday = events.getAdapter().getView(row, null, events);
        // Contact buttons are set per event: for this one the call button shows and the SMS button
        // is gone.
        assertEquals(View.VISIBLE, friday.findViewById(R.id.buttonCall).getVisibility());
        assertEquals(View.GONE, friday.findViewById(R.id.buttonSms).getVisibility());
        // The score button holds a count, a newline and the category label; only the label is
        // checked.
        assertTrue(text(detail.findViewById(R.id.buttonScorePray)).endsWith("\nPrayers"));

        Intent maps = new Intent(Intent.ACTION_VIEW, Uri.parse("geo:0,0?q=-6.1702,106.8311")).setPackage("com.google.android.apps.maps");
        ResolveInfo app = new ResolveInfo();
        app.activityInfo = new ActivityInfo();
        app.activityInfo.packageName = "com.google.android.apps.maps";
        app.activityInfo.name = "Maps";
        // The package manager is told that the maps app handles this geo intent, so the app's
        // lookup finds it and starts it; the query carries the masjid's coordinates, the same as
        // LAT/LNG.
        shadowOf(detail.getPackageManager()).addResolveInfoForIntent(maps, app);
        detail.onOptionsItemSelected(new RoboMenuItem(R.id.map));
        assertEquals(maps.getData(), shadowOf(detail).getNextStartedActivity().getData());
    }

    @Test
    public void ratingACategoryShowsItsNewTotalAndRemembersTheAnswer() throws Exception {
        MainActivity main = startMain(LAT, LNG);
        PreferenceManager.getDefaultSharedPreferences(main).edit().putString("email", "rater@example.com").commit();
        MasjidDetailActivity detail = openMasjid(main, "Masjid Istiqlal");
        Button toilet = detail.findViewById(R.id.buttonScoreToilet);
        // Each answer is a spinner position, and the total shown afterwards is that position plus
        // one: 2 gives 3, then 1 gives 2. A second answer replaces the first instead of adding to
        // it.
        for (int answer : new int[]{2, 1}) {
            toilet.performClick();
            shadowOf(main.getMainLooper()).idle();
            ScoreDialogFragment dialog = (ScoreDialogFragment) detail.getSupportFragmentManager().findFragmentByTag("scoredialog");
            // The answer spinner shows only once the question has come from the server.
            waitFor(() -> dialog.spAnswer.getVisibility() == View.VISIBLE);
            assertEquals("How clean are the toilets and the ablution area?", text(dialog.tvQuestion));
            // The second time the dialog opens on the answer given the first time.
            assertEquals(answer == 2 ? 0 : 2, dialog.spAnswer.getSelectedItemPosition());
            dialog.spAnswer.setSelection(answer);
            ((AlertDialog) dialog.getDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
            int total = answer + 1;
            waitFor(() -> text(toilet).equals(total + "\nToilet Cleanliness"));
        }

        // OK before the question has come closes the dialog, and its late answer changes nothing.
        toilet.performClick();
        detail.getSupportFragmentManager().executePendingTransactions();
        ScoreDialogFragment early = (ScoreDialogFragment) detail.getSupportFragmentManager().findFragmentByTag("scoredialog");
        // onClick is called directly while the question is still loading, standing for a press of
        // OK.
        early.onClick(early.getDialog(), DialogInterface.BUTTON_POSITIVE);
        early.dismiss();
        detail.getSupportFragmentManager().executePendingTransactions();
        // Waiting for the progress bar to go lets the late answer be handled before the total is
        // checked.
        waitFor(() -> early.pb.getVisibility() == View.GONE);
        // The total is still the 2 left by the second round.
        assertEquals("2\nToilet Cleanliness", text(toilet));
    }

    @Test
    public void infosOfAMasjidAreAddedUpdatedAndDeleted() throws Exception {
        MasjidDetailActivity detail = openMasjid(startMain(LAT, LNG), "Masjid Cut Meutia");
        // Left before its list has come, the screen is opened again.
        detail.onOptionsItemSelected(new RoboMenuItem(R.id.info));
        // This first info screen is destroyed as soon as it starts, before its list comes.
        leave(next(detail));
        detail.onOptionsItemSelected(new RoboMenuItem(R.id.info));
        InfoListActivity host = next(detail);
        assertEquals("Masjid Cut Meutia", host.getTitle());
        ListInfoFragment infos = fragment(host, ListInfoFragment.class);
        TextView empty = infos.getView().findViewById(R.id.textViewEmpty);
        waitFor(() -> empty.getVisibility() == View.VISIBLE);
        // This masjid starts with no infos, so the empty text shows.
        assertEquals("This masjid has no infos yet", text(empty));

        infos.onOptionsItemSelected(new RoboMenuItem(R.id.add));
        InfoAddActivity add = next(host);
        ((EditText) add.findViewById(R.id.editTextTitle)).setText("Quran class");
        ((EditText) add.findViewById(R.id.editTextInfo)).setText("Every Sunday after Asr.");
        add.findViewById(R.id.buttonOk).performClick();
        // returnResult waits for the add screen to finish and hands its result to the host, which
        // then shows the new info.
        returnResult(host, add);
        // The list's string form shows exactly one row with that title.
        assertEquals("[Quran class]", rows(infos.getListView(), R.id.textViewTitle).toString());

        // A click on row 0 with no view opens that info for update; the button then reads
        // "Update".
        infos.getListView().performItemClick(null, 0, 0);
        InfoAddActivity update = next(host);
        assertEquals("Update", text(update.findViewById(R.id.buttonOk)));
        ((EditText) update.findViewById(R.id.editTextTitle)).setText("Quran class for children");
        update.findViewById(R.id.buttonOk).performClick();
        returnResult(host, update);
        waitFor(() -> rows(infos.getListView(), R.id.textViewTitle).contains("Quran class for children"));

        infos.getListView().performItemClick(null, 0, 0);
        InfoAddActivity delete = next(host);
        delete.findViewById(R.id.buttonDelete).performClick();
        // Deleting asks for a confirmation first; its positive button is pressed.
        ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        returnResult(host, delete);
        // The empty text showing again means the list has no infos left.
        waitFor(() -> empty.getVisibility() == View.VISIBLE);
    }

    @Test
    public void aMasjidIsUpdatedAndDeletedFromItsDetail() throws Exception {
        MasjidDetailActivity detail = openMasjid(startMain(LAT, LNG), "Masjid Sunda Kelapa");
        detail.onOptionsItemSelected(new RoboMenuItem(R.id.edit));
        AddActivity edit = next(detail);
        // villages waits until the address spinners have come down to the village and no progress
        // bar shows.
        Spinner village = villages(edit);
        assertEquals("Update", text(edit.findViewById(R.id.buttonOk)));
        // The edit form opens filled in with the masjid's own village.
        assertEquals("Menteng", village.getSelectedItem().toString());
        ((EditText) edit.findViewById(R.id.editTextMasjidName)).setText("Masjid Agung Sunda Kelapa");
        edit.findViewById(R.id.buttonOk).performClick();
        returnResult(detail, edit);
        assertEquals("Updated Masjid Agung Sunda Kelapa", ShadowToast.getTextOfLatestToast());
        // A fresh start reloads the nearby list, which now holds the new name.
        MainActivity main = startMain(LAT, LNG);
        assertTrue(rows(fragment(main, MasjidFragment.class).getListView(), R.id.textViewName).contains("Masjid Agung Sunda Kelapa"));

        detail = openMasjid(main, "Masjid Agung Sunda Kelapa");
        detail.onOptionsItemSelected(new RoboMenuItem(R.id.edit));
        AddActivity delete = next(detail);
        villages(delete);
        delete.findViewById(R.id.buttonDelete).performClick();
        ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // The deleted masjid's detail screen stays open and is used once more below.
        returnResult(detail, delete);
        // An update of the masjid, now gone, is refused, and the form can be used again.
        detail.onOptionsItemSelected(new RoboMenuItem(R.id.edit));
        AddActivity gone = next(detail);
        villages(gone);
        gone.findViewById(R.id.buttonOk).performClick();
        // The re-enabled button shows the refused update has finished and the form can be sent
        // again.
        waitFor(() -> gone.findViewById(R.id.buttonOk).isEnabled());
        // The refusal comes back as a toast naming the masjid.
        assertEquals("Masjid 4 does not exist", ShadowToast.getTextOfLatestToast());
        assertFalse(busy(gone.getWindow().getDecorView()));
        // A fresh list no longer holds the deleted masjid.
        assertFalse(rows(fragment(startMain(LAT, LNG), MasjidFragment.class).getListView(), R.id.textViewName)
                .contains("Masjid Agung Sunda Kelapa"));
    }
}
