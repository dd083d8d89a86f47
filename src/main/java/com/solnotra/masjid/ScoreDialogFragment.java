/*
 * Dialog that loads a question with its possible answers for a masjid and question category, shows
 * them in a spinner and, on OK, posts the chosen answer's score. Both requests go through
 * MasjidInterface with this fragment as the Retrofit callback, so success tells the replies apart
 * by the "status" field: a reply without it is the question, and one with status 1 is a post
 * result that is forwarded as a PostScoreEvent. A failure of either request also becomes a
 * PostScoreEvent, with status -1. The progress bar replaces the content views while a request
 * runs, and both callbacks restore them. Each request carries the email and nickname stored in the
 * default SharedPreferences.
 */
package com.solnotra.masjid;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.support.v4.app.DialogFragment;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ProgressBar;
import android.widget.Spinner;
import android.widget.TextView;

import com.google.gson.JsonArray;
import com.google.gson.JsonObject;

import de.greenrobot.event.EventBus;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

import retrofit.Callback;
import retrofit.RestAdapter;
import retrofit.RetrofitError;
import retrofit.client.Response;

public class ScoreDialogFragment extends DialogFragment implements DialogInterface.OnClickListener, Callback<JsonObject> {
    ProgressBar pb;
    TextView tvCurrentScore;
    public static final String ID_QUESTION_CATEGORY = "id_question_category";

    /**
     * The ids go into the arguments bundle so that onCreateDialog can read them again when the
     * fragment is recreated.
     */
    static ScoreDialogFragment newInstance(int idMasjid, int idQuestionCategory) {
        ScoreDialogFragment f = new ScoreDialogFragment();
        Bundle args = new Bundle();
        args.putInt("id_masjid", idMasjid);
        args.putInt(ID_QUESTION_CATEGORY, idQuestionCategory);
        f.setArguments(args);
        return (f);
    }
    private View form = null;
    TextView tvQuestion = null;
    Spinner spAnswer = null;
    TextView tvScore = null;
    private int idMasjid;
    private int idQuestionCategory;

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        form = getActivity().getLayoutInflater().
                inflate(R.layout.score_dialog_fragment, null);
        Bundle arguments = getArguments();
        tvScore = (TextView) form.findViewById(R.id.textViewScore);
        tvCurrentScore = (TextView) form.findViewById(R.id.textViewCurrentScore);
        tvQuestion = (TextView) form.findViewById(R.id.textViewQuestion);
        spAnswer = (Spinner) form.findViewById(R.id.spinnerAnswer);
        pb = (ProgressBar) form.findViewById(R.id.progressBar);

        // A missing key reads as 0, which is then sent to the server as is.
        idMasjid = arguments.getInt("id_masjid");
        idQuestionCategory = arguments.getInt(ID_QUESTION_CATEGORY);

        // The request starts before the dialog is built; the views are already inflated, so the
        // callbacks can fill them whenever the reply comes.
        getQuestion();

        // Cancel has no listener and only dismisses; OK goes to onClick in this class.
        return (new AlertDialog.Builder(getActivity()).setTitle("Please give your opinion")
                .setView(form)
                .setPositiveButton(android.R.string.ok, this)
                .setNegativeButton(android.R.string.cancel, null).create());
    }

    /**
     * Spinner items are raw JsonObjects; both row views replace the default toString text with the
     * item's "answer" field.
     */
    public class AnswerAdapter extends ArrayAdapter<JsonObject> {
        Context ctx;
        @Override
        public View getView(int position, View convertView, ViewGroup parent) {

            View spView = super.getView(position, convertView, parent);
            JsonObject js = getItem(position);
            TextView tv = (TextView) spView.findViewById(android.R.id.text1);
            tv.setText(js.get("answer").getAsString());
            return spView;
        }

        AnswerAdapter(Context ctx, List<JsonObject> score) {
            super(ctx, android.R.layout.simple_spinner_item ,
                    android.R.id.text1, score);
            this.ctx = ctx;
        }

        @Override
        public View getDropDownView(int position, View convertView, ViewGroup parent) {

            View spdpView = super.getDropDownView(position, convertView, parent);
            JsonObject js = getItem(position);
            TextView tv = (TextView) spdpView.findViewById(android.R.id.text1);
            tv.setText(js.get("answer").getAsString());
            return spdpView;
        }
    }


    /**
     * Switches the form to its loading state and asks for the question in the device language (for
     * example "en"); the reply comes back to success or failure.
     */
    private void getQuestion() {

        pb.setVisibility(View.VISIBLE);
        tvQuestion.setVisibility(View.GONE);
        spAnswer.setVisibility(View.GONE);
        tvScore.setVisibility(View.GONE);
        tvCurrentScore.setVisibility(View.GONE);

        // A new adapter and client are built on each call; onClick repeats the same setup.
        RestAdapter adapter = new RestAdapter.Builder().setEndpoint("https://api.example/apps/masjid")
                .build();
        adapter.setLogLevel(RestAdapter.LogLevel.FULL);

        MasjidInterface mi = adapter.create(MasjidInterface.class);


        SharedPreferences sp = PreferenceManager
                .getDefaultSharedPreferences(getActivity());

        // Missing preferences are sent as empty values rather than left out.
        String email = sp.getString("email","");
        String nickname = sp.getString("nickname","");

        mi.getQuestion(idMasjid, idQuestionCategory, Locale.getDefault().getLanguage() , email, nickname, this);
    }



    /**
     * Positive button handler. It posts the "score" of the currently selected answer for this
     * masjid and category. Without a loaded answer there is nothing to post.
     */
    @Override
    public void onClick(DialogInterface dialogInterface, int i) {
        if (spAnswer.getSelectedItem() == null) {
            return;
        }
        pb.setVisibility(View.VISIBLE);
        tvQuestion.setVisibility(View.GONE);
        spAnswer.setVisibility(View.GONE);
        tvScore.setVisibility(View.GONE);
        tvCurrentScore.setVisibility(View.GONE);

        RestAdapter adapter = new RestAdapter.Builder().setEndpoint("https://api.example/apps/masjid")
                .build();
        adapter.setLogLevel(RestAdapter.LogLevel.FULL);

        MasjidInterface mi = adapter.create(MasjidInterface.class);

        SharedPreferences sp = PreferenceManager
                .getDefaultSharedPreferences(getActivity());

        String email = sp.getString("email","");
        String nickname = sp.getString("nickname","");

        // Items are the JsonObjects set in success, so the cast holds, and the posted value is
        // that item's "score" field.
        JsonObject js = (JsonObject)spAnswer.getSelectedItem();
        mi.postScore(idMasjid, idQuestionCategory, email, nickname, js.get("score").getAsInt(),  this);
    }

    @Override
    public void success(JsonObject jo, Response response) {
        pb.setVisibility(View.GONE);
        tvQuestion.setVisibility(View.VISIBLE);
        spAnswer.setVisibility(View.VISIBLE);
        tvScore.setVisibility(View.VISIBLE);
        tvCurrentScore.setVisibility(View.VISIBLE);

        // The question reply expects the fields question, total_score, answer (an array) and
        // user_score.
        if(jo.get("status")==null) {
            // A question that comes after the dialog has closed has nowhere to be shown.
            if (getActivity() == null) {
                return;
            }

            tvQuestion.setText(jo.get("question").getAsString());
            tvCurrentScore.setText(jo.get("total_score").getAsString());
            JsonArray ja = jo.get("answer").getAsJsonArray();
            int score = jo.get("user_score").getAsInt();
            List<JsonObject> list = new ArrayList<JsonObject>();
            int selected = 0;

            // selected ends at the last answer whose score equals user_score; if none match it
            // stays 0, the first item. With scores 1, 2, 3 and a user_score of 2 it is index 1.
            for (int i = 0; i < ja.size(); i++) {
                list.add(ja.get(i).getAsJsonObject());
                if (score == list.get(i).get("score").getAsInt() ) {
                    selected = i;
                }
            }

            AnswerAdapter answerAdapter = new AnswerAdapter(getActivity(), list);

            answerAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
            spAnswer.setAdapter(answerAdapter);
            spAnswer.setSelection(selected, true);
        }
        else {
            // A status other than 1 causes no event and leaves the dialog as it is.
            if(jo.get("status").getAsInt()==1) {
                PostScoreEvent pe = new PostScoreEvent();
                pe.status = jo.get("status").getAsInt();
                pe.message = jo.get("message").getAsString();
                pe.idQuestionCategory = idQuestionCategory;
                pe.totalScore = jo.get("total_score").getAsString();
                EventBus.getDefault().post(pe);

            }
        }

    }

    /**
     * The content views are shown again even when no question was loaded, so the spinner may be
     * empty.
     */
    @Override
    public void failure(RetrofitError error) {
        pb.setVisibility(View.GONE);
        tvQuestion.setVisibility(View.VISIBLE);
        spAnswer.setVisibility(View.VISIBLE);
        tvScore.setVisibility(View.VISIBLE);
        tvCurrentScore.setVisibility(View.VISIBLE);
        // The message can be null, so a fixed text keeps the event's message set.
        String err = error.getMessage()==null?"Retrofit Error":error.getMessage();
        PostScoreEvent pe = new PostScoreEvent();
        pe.status = -1;
        pe.message = err;
        pe.idQuestionCategory = idQuestionCategory;
        EventBus.getDefault().post(pe);
    }


}
