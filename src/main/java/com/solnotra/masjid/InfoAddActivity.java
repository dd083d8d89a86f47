/*
 * Shows a form for creating, updating or deleting one masjid news item and sends it to the server
 * with Retrofit. onCreate fills the fields from the launching intent's extras. An id_event of 0
 * means a new item, and any other value means an existing one whose picture is fetched with
 * Picasso. Picking a picture, removing it and editing the long text go through onActivityResult or
 * direct handlers that update uriImage and hasChanged. The buttons set mode and call
 * submitEventInfo, which copies any picked picture to the cache directory and chooses the upload
 * call. The reply comes back through success or failure, and success returns status and message to
 * the caller.
 */
package com.solnotra.masjid;

import android.annotation.TargetApi;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.DatePickerDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.provider.OpenableColumns;
import android.support.v7.app.AppCompatActivity;
import android.util.Log;
import android.view.MotionEvent;
import android.view.View;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.DatePicker;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdView;
import com.squareup.picasso.Picasso;

import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.SyncFailedException;
import java.text.SimpleDateFormat;
import java.util.Calendar;

import retrofit.RestAdapter;
import retrofit.RetrofitError;
import retrofit.client.Response;
import retrofit.mime.TypedFile;

public class InfoAddActivity extends AppCompatActivity implements View.OnClickListener, retrofit.Callback<MasjidResponse>
{
    private Button btnOk;
    private EditText etTitle;
    private EditText etInfo;
    private ImageView ivEvents;
    private ImageView ivCross;
    private Button btnExpired;
    private Button btnCancel;
    private Button btnDelete;
    private ProgressBar pbAdd;
    /**
     * 0 for a new item; otherwise the server id of the item being edited, which also decides the
     * OK label, the Delete button's visibility and whether a picture is loaded.
     */
    private int id_event;
    private int idmasjid;
    private String title;
    /**
     * REQUEST_OPEN and REQUEST_GET both mark an image pick; only REQUEST_OPEN results have their
     * display name and size queried.
     */
    private static final int REQUEST_OPEN = 1337;
    private static final int REQUEST_GET = 1338;
    /**
     * Result of EditTextActivity, carrying the edited info text under EDIT_TEXT.
     */
    private static final int REQUEST_EDIT = 1339;
    /**
     * Operation code sent to the server: -1 delete, 0 update, 1 add, and 2 update with the picture
     * untouched; set in onClick and possibly rewritten in submitEventInfo.
     */
    private int mode;
    /**
     * Holds the date shown on btnExpired; starts at the current date and is changed by
     * dateSetListener.
     */
    private Calendar dateAndTime;
    private EditText etPhone;
    private EditText etSms;
    private EditText etEmailContact;
    private CheckBox cbExpired;
    /**
     * Picture chosen in this session; null when none was picked or it was removed with
     * deletePicture.
     */
    private Uri uriImage = null;
    String phone;
    String sms;
    String emailContact;
    String email;
    String nickname;
    private AdView adView = null;
    /**
     * True once the user picked or removed a picture; a successful Picasso load of the existing
     * picture resets it to false. When false and no new file exists, an update is sent as mode 2.
     */
    private boolean hasChanged = false;
    /**
     * Extra key shared with EditTextActivity for passing the info text in both directions.
     */
    public static String EDIT_TEXT = "edittext";

    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.info_add_activity);

        SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(this);
        email = preferences.getString("email", "");
        nickname = preferences.getString("nickname", "");
        // Missing extras give 0, so an intent without id_event opens the form for a new item.
        id_event = getIntent().getIntExtra("id_event", 0);
        idmasjid = getIntent().getIntExtra("id_masjid", 0);
        title = getIntent().getStringExtra("title");
        phone = getIntent().getStringExtra("phone");
        sms = getIntent().getStringExtra("sms");
        emailContact = getIntent().getStringExtra("email_contact");
        String eventInfo = getIntent().getStringExtra("event_info");
        int flagDateExpired = getIntent().getIntExtra("flag_date_expired", 0);
        // A missing expiry date becomes the empty string, so the equalsIgnoreCase check below and
        // the button text never get null.
        String dateExpired = getIntent().getStringExtra("date_expired") == null ? "" : getIntent().getStringExtra("date_expired");


        etTitle = (EditText) findViewById(R.id.editTextTitle);
        etInfo = (EditText) findViewById(R.id.editTextInfo);
        btnExpired = (Button) findViewById(R.id.buttonExpired);
        btnOk = (Button) findViewById(R.id.buttonOk);
        btnCancel = (Button) findViewById(R.id.buttonCancel);
        btnDelete = (Button) findViewById(R.id.buttonDelete);
        TextView tvMasjidName = (TextView) findViewById(R.id.textViewMasjidName);
        cbExpired = (CheckBox) findViewById(R.id.checkBox);
        pbAdd = (ProgressBar) findViewById(R.id.progressBar);
        etPhone = (EditText) findViewById(R.id.editTextPhone);
        etSms = (EditText) findViewById(R.id.editTextSms);
        etEmailContact = (EditText) findViewById(R.id.editTextEmailContact);
        ivEvents = (ImageView) findViewById(R.id.imageViewEvents);
        ivCross = (ImageView) findViewById(R.id.imageViewCross);

        etTitle.setText(title);
        etInfo.setText(eventInfo);
        // Tapping the info field opens EditTextActivity with the current text instead of editing
        // in place; the result arrives as REQUEST_EDIT.
        etInfo.setOnTouchListener(new View.OnTouchListener()
        {
            @Override
            public boolean onTouch(View v, MotionEvent event)
            {
                // on touch down, open the text in a separate editor
                if (event.getAction() == MotionEvent.ACTION_DOWN)
                {
                    Log.d(getClass().getSimpleName(), "onTouch");
                    Intent intent = new Intent(InfoAddActivity.this, EditTextActivity.class);
                    intent.putExtra(EDIT_TEXT, etInfo.getText().toString());
                    startActivityForResult(intent, REQUEST_EDIT);
                }
                // Returning true for every action consumes the touch, so the EditText does not
                // handle it itself.
                return true;
            }
        });
        // A nonzero flag_date_expired ticks the checkbox and enables the date button; with 0 the
        // date button stays disabled until the box is ticked.
        cbExpired.setChecked(flagDateExpired != 0);
        btnExpired.setEnabled(flagDateExpired != 0);
        btnExpired.setText(dateExpired);
        etPhone.setText(phone);
        etSms.setText(sms);
        etEmailContact.setText(emailContact);

        ivCross.setVisibility(View.GONE);
        if(id_event != 0)
        {
            String URL_GET_EVENT_PIC = "https://masjid-server.example/apps/masjid/app/geteventpic.php?id_event=";
            // On success the remove cross is shown and hasChanged is reset, since the shown
            // picture is the server's; on error the placeholder is shown without a cross and
            // hasChanged keeps its value.
            Picasso.with(this).load(URL_GET_EVENT_PIC + String.valueOf(id_event)).into(ivEvents, new com.squareup.picasso.Callback() {
                @Override
                public void onSuccess()
                {
                    ivCross.setVisibility(View.VISIBLE);
                    hasChanged = false;
                }

                @Override
                public void onError()
                {
                    ivCross.setVisibility(View.GONE);
                    ivEvents.setImageResource(R.drawable.placeholder);
                    ivEvents.setVisibility(View.VISIBLE);
                }
            }) ;
        }
        else
        {
            ivCross.setVisibility(View.GONE);
        }

        btnExpired.setOnClickListener(this);
        btnOk.setOnClickListener(this);
        btnCancel.setOnClickListener(this);
        btnDelete.setOnClickListener(this);
        cbExpired.setOnClickListener(this);

        // The OK label doubles as state: onClick compares it with the update string to choose
        // between mode 0 and mode 1.
        if(id_event == 0)
        {
            btnOk.setText(getString(android.R.string.ok));
        }
        else
        {
            btnOk.setText("Update");
            btnDelete.setVisibility(View.VISIBLE);
            btnDelete.setOnClickListener(this);
        }

        dateAndTime = Calendar.getInstance();
        // With no stored expiry date the button shows today's date as yyyy-MM-dd; a stored date is
        // shown as given.
        if(dateExpired.equalsIgnoreCase(""))
        {
            updateLabel();
        }

        tvMasjidName.setText(getIntent().getStringExtra("name"));
        idmasjid = getIntent().getIntExtra("id_masjid", 0);

        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        getSupportActionBar().setTitle(getString(R.string.masjid_news));

        adView = (AdView)findViewById(R.id.adView);
        AdRequest adRequest = new AdRequest.Builder()
                .addTestDevice("B3EEABB8EE11C2BE770B684D95219ECB")
                .addTestDevice("TEST_DEVICE_ID")
                .build();

        adView.loadAd(adRequest);
    }

    /**
     * The ad view is paused here, resumed in onResume and destroyed in onDestroy, which ties its
     * lifecycle to the activity's.
     */
    @Override
    public void onStop()
    {
        if (adView != null)
        {
            adView.pause();
        }
        super.onStop();
    }

    @Override
    public void onDestroy()
    {
        if(adView != null)
        {
            adView.removeAllViews();
            adView.destroy();
        }
        super.onDestroy();
    }

    @Override
    public void onResume()
    {
        super.onResume();
        if (adView != null)
        {
            adView.resume();
        }
    }

    /**
     * On KitKat and later the system document picker is used with REQUEST_OPEN; older versions use
     * ACTION_GET_CONTENT with REQUEST_GET. Both results land in onActivityResult.
     */
    @TargetApi(Build.VERSION_CODES.KITKAT)
    public void pickPicture(View view)
    {
        Intent intent = new Intent().setType("image/*");
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT)
        {
            startActivityForResult(intent.setAction(Intent.ACTION_OPEN_DOCUMENT).addCategory(Intent.CATEGORY_OPENABLE), REQUEST_OPEN);
        }
        else
        {
            startActivityForResult(intent.setAction(Intent.ACTION_GET_CONTENT), REQUEST_GET);
        }
    }

    /**
     * Marks the picture as removed. With uriImage null and hasChanged true, submitEventInfo sends
     * the item without a file and keeps mode 0 instead of switching to 2.
     */
    public void deletePicture(View view)
    {
        uriImage = null;
        hasChanged = true;
        ivEvents.setImageResource(R.drawable.placeholder);
        ivCross.setVisibility(View.GONE);
    }

    // receives the edited info text or the picked image
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data)
    {
        if (requestCode == REQUEST_EDIT && resultCode == Activity.RESULT_OK)
        {
            String result = data.getStringExtra(EDIT_TEXT);
            etInfo.setText(result);
        }
        else if(resultCode == RESULT_OK)
        {
            // Any OK result other than REQUEST_EDIT is treated as an image pick; uriImage is
            // cleared first, so a result without data leaves no picture selected.
            ivEvents.setVisibility(View.VISIBLE);
            uriImage = null;
            if (data != null)
            {
                uriImage = data.getData();

                Log.d(getClass().getSimpleName(), uriImage.toString());
                ivEvents.setImageURI(uriImage);
                hasChanged = true;

                Log.d(getClass().getSimpleName(), "getPath()=" + uriImage.getPath());
                Log.d(getClass().getSimpleName(), "getLastPatchSegment=" + uriImage.getLastPathSegment());
                ivCross.setVisibility(View.VISIBLE);

                // For document-picker results the provider is queried only to log the display name
                // and size; a missing cursor, row or column just logs that metadata is
                // unavailable.
                if (requestCode == REQUEST_OPEN)
                {
                    Cursor cursor = getContentResolver().query(uriImage, null, null, null, null);
                    if (cursor != null && cursor.moveToFirst())
                    {
                        int nameIndex = cursor.getColumnIndex(OpenableColumns.DISPLAY_NAME);
                        if (nameIndex >= 0)
                        {
                            Log.d(getClass().getSimpleName(), "Display name: " + cursor.getString(nameIndex));
                        }

                        int sizeIndex = cursor.getColumnIndex(OpenableColumns.SIZE);
                        if (sizeIndex >= 0 && !cursor.isNull(sizeIndex))
                        {
                            Log.d(getClass().getSimpleName(), String.format("Size: %d", cursor.getInt(sizeIndex)));
                        }
                        else
                        {
                            Log.d(getClass().getSimpleName(), "Size not available");
                        }
                    }
                    else
                    {
                        Log.d(getClass().getSimpleName(), "...no metadata available?");
                    }
                    // The cursor is closed whether or not it had a row.
                    if (cursor != null)
                    {
                        cursor.close();
                    }
                }
            }
        }
    }

    @Override
    public void onClick(View v)
    {
        switch (v.getId())
        {
            case R.id.buttonDelete:
                // Delete uses mode -1. The request is sent only when the dialog's Delete button is
                // pressed; Cancel leaves the form unchanged.
                mode = -1;
                AlertDialog.Builder builder = new AlertDialog.Builder(this);
                builder.setTitle("Delete");
                builder.setMessage(getString(R.string.are_you_sure_you_want_to_delete) + title + " ?")
                    .setCancelable(false)
                    .setPositiveButton("Delete", new DialogInterface.OnClickListener()
                    {
                        public void onClick(DialogInterface dialog, int id)
                        {
                            submitEventInfo();
                            dialog.cancel();
                        }
                    })
                    .setNegativeButton(getString(android.R.string.cancel), null);
                AlertDialog alert = builder.create();
                alert.show();
                break;

            // The picker opens on the date held in dateAndTime, which is today unless a date was
            // chosen earlier.
            case R.id.buttonExpired:
                new DatePickerDialog(this, dateSetListener,
                        dateAndTime.get(Calendar.YEAR),
                        dateAndTime.get(Calendar.MONTH),
                        dateAndTime.get(Calendar.DAY_OF_MONTH)).show();
                break;

            case R.id.buttonOk:
                // A picked picture lets the title or the info be empty; without one, both must be
                // filled. For example, an empty title with no picture shows the title toast and
                // sends nothing.
                if(etTitle.getText().toString().equalsIgnoreCase("") && uriImage == null)
                {
                    Toast.makeText(this, getString(R.string.please_input_title), Toast.LENGTH_LONG).show();
                    return;
                }
                if(etInfo.getText().toString().equalsIgnoreCase("") && uriImage == null)
                {
                    Toast.makeText(this, getString(R.string.please_input_news), Toast.LENGTH_LONG).show();
                    return;
                }

                // mode 0 when the OK label matches the update string, mode 1 otherwise.
                if(btnOk.getText().toString().equalsIgnoreCase(getString(R.string.update)))
                {
                    mode = 0;
                }
                else
                {
                    mode = 1;
                }

                submitEventInfo();
                break;

            // Ticking the box only enables the date button; the date text already shown is sent
            // either way, and flag_date_expired tells the server whether it applies.
            case R.id.checkBox:
                btnExpired.setEnabled(cbExpired.isChecked());
                break;

            case R.id.buttonCancel:
                finish();
                break;

            default:
                break;
        }
    }

    /**
     * Disables the buttons and shows the progress bar until success finishes the activity or
     * failure re-enables them, so no second submission can start from the buttons meanwhile. It
     * builds a MasjidInfo from the current field values. It sends it with postEventInfo, or with
     * postEventInfoPic when a picked picture was copied to a file.
     */
    private void submitEventInfo()
    {
        pbAdd.setVisibility(View.VISIBLE);
        btnOk.setEnabled(false);
        btnCancel.setEnabled(false);
        btnDelete.setEnabled(false);

        File file = null;// prepare file
        if(uriImage != null)
        {
            // save uri image to internal storage
            String extension = ".jpg";
            // The extension comes from the last path segment when a dot follows its first
            // character: 'photo.png' gives '.png', while a segment like '1234' or '.hidden' keeps
            // '.jpg'.
            if (uriImage.getLastPathSegment().lastIndexOf(".") > 0)
            {
                extension = uriImage.getLastPathSegment().substring(uriImage.getLastPathSegment().lastIndexOf("."));
            }
            // The cache file name is the same for every picture with the same extension, so an
            // earlier copy is deleted before writing.
            file = new File(getCacheDir(), "temp" + extension);
            if (file.exists())
            {
                file.delete();
            }

            // copy image
            try
            {
                // Copies the picture in 1024-byte chunks; flush and then sync push the bytes to
                // disk before the streams close and the file is uploaded. Errors are only printed,
                // and the submission continues.
                InputStream is = getContentResolver().openInputStream(uriImage);
                FileOutputStream os = new FileOutputStream(file);
                OutputStream bos = new BufferedOutputStream(os);
                byte[] buffer = new byte[1024];

                int n;
                while ((n = is.read(buffer)) != -1)
                {
                    bos.write(buffer, 0, n);
                }
                bos.flush();
                os.getFD().sync();
                bos.close();
                is.close();
            }
            catch (FileNotFoundException e)
            {
                e.printStackTrace();
            }
            catch (SyncFailedException e)
            {
                e.printStackTrace();
            }
            catch (IOException e)
            {
                e.printStackTrace();
            }
        }

        String ROOT_URL = "https://masjid-server.example/apps/masjid";
        RestAdapter restAdapter = new RestAdapter.Builder()
                .setEndpoint(ROOT_URL).build();
        restAdapter.setLogLevel(RestAdapter.LogLevel.FULL);
        MasjidInterface masjidInfoRestInterface = restAdapter.create(MasjidInterface.class);

        // Every field is read from the views, so edits made after onCreate are what gets sent;
        // date_expired is the button's text.
        MasjidInfo info = new MasjidInfo();
        info.id_event = id_event;
        info.id_masjid = idmasjid;
        info.title = etTitle.getText().toString();
        info.event_info = etInfo.getText().toString();
        info.flag_date_expired = cbExpired.isChecked() ? 1 : 0;
        info.date_expired = btnExpired.getText().toString();
        info.phone = etPhone.getText().toString();
        info.sms = etSms.getText().toString();
        info.email_contact = etEmailContact.getText().toString();

        // clear cached image
        if(id_event != 0)
        {
            // Invalidating Picasso's cached copy of this item's picture makes the next load fetch
            // it again after the server has changed it.
            String URL_GET_EVENT_PIC = "https://masjid-server.example/apps/masjid/app/geteventpic.php?id_event=";
            Picasso.with(this).invalidate(URL_GET_EVENT_PIC + String.valueOf(id_event));
        }

        // submit
        if (file == null && mode == 1)
        {
            // Branch order matters. A new item without a picture is sent as mode 1. An existing
            // item with no new file and hasChanged false becomes mode 2. Other no-file cases keep
            // their mode: -1 for delete, or 0 for an update after the picture was removed. Any
            // copied file goes through the multipart call.
            masjidInfoRestInterface.postEventInfo(mode, email, nickname, info, this);
        }
        else if(file == null && !hasChanged && mode != -1)
        {
            mode = 2; // picture unchanged
            masjidInfoRestInterface.postEventInfo(mode, email, nickname, info, this);
        }
        else if (file == null)
        {
            masjidInfoRestInterface.postEventInfo(mode, email, nickname, info, this);
        }
        else
        {
            masjidInfoRestInterface.postEventInfoPic(mode,
                    email, nickname,
                    info.id_event, info.id_masjid, info.title, info.event_info, info.flag_date_expired, info.date_expired, info.phone, info.sms, info.email_contact,
                    new TypedFile("image/*", file), this);
        }
    }

    /**
     * Copies the chosen year, month and day into dateAndTime and refreshes the button text.
     */
    DatePickerDialog.OnDateSetListener dateSetListener =
            new DatePickerDialog.OnDateSetListener()
            {
                @Override
                public void onDateSet(DatePicker view, int year,
                                      int monthOfYear, int dayOfMonth)
                {
                    dateAndTime.set(Calendar.YEAR, year);
                    dateAndTime.set(Calendar.MONTH, monthOfYear);
                    dateAndTime.set(Calendar.DAY_OF_MONTH, dayOfMonth);
                    updateLabel();
                }
            };

    // shows the selected expiry date on the expiry button
    private void updateLabel()
    {
        // Formats in dateAndTime's own time zone, so the button shows the picked day as
        // yyyy-MM-dd.
        SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd");
        sdf.setTimeZone(dateAndTime.getTimeZone());
        btnExpired.setText(sdf.format(dateAndTime.getTime()));
    }

    /**
     * Passes the server's status and message back to the list screen with RESULT_OK and closes;
     * the list skips its reload when status is -1.
     */
    @Override
    public void success(MasjidResponse masjidResponse, Response response)
    {
        Intent intent = new Intent();
        intent.putExtra("status", masjidResponse.status);
        intent.putExtra("message", masjidResponse.message);
        setResult(Activity.RESULT_OK, intent);
        finish();
    }

    /**
     * Undoes the setup done in submitEventInfo so the user can retry, and shows the Retrofit
     * message or a fallback text.
     */
    @Override
    public void failure(RetrofitError e)
    {
        pbAdd.setVisibility(View.GONE);
        btnOk.setEnabled(true);
        btnCancel.setEnabled(true);
        btnDelete.setEnabled(true);
        Toast.makeText(InfoAddActivity.this, e.getMessage() == null ? "Retrofit Error" : e.getMessage(), Toast.LENGTH_LONG).show();
    }
}
