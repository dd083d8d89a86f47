package com.solnotra.masjid;

import android.content.Intent;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.view.View;
import android.widget.EditText;

/**
 * Multi-line editor for InfoAddActivity's text, passed in and returned under EDIT_TEXT.
 */
public class EditTextActivity extends AppCompatActivity {
    private EditText etText;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.edit_text_activity);
        etText = (EditText) findViewById(R.id.editText);
        etText.setText(getIntent().getStringExtra(InfoAddActivity.EDIT_TEXT));
    }

    public void onOk(View view) {
        setResult(RESULT_OK, new Intent().putExtra(InfoAddActivity.EDIT_TEXT, etText.getText().toString()));
        finish();
    }

    public void onCancel(View view) {
        finish();
    }
}
