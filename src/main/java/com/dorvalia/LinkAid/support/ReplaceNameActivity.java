/*
 * Collects text from one input field and asks the caller to apply one of three batch name edits:
 * replacing the given search text, prepending the input, or appending it. Each action first opens
 * a confirmation dialog. Only the dialog's positive button sets RESULT_OK, with the launching
 * extras plus "replaceText" and an "action" code of "rep", "add_f" or "add_b". The cancel button
 * and the close icon both return RESULT_CANCELED. Dismissing a dialog leaves the screen open for
 * another choice.
 */
package com.dorvalia.LinkAid.support;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageButton;

import com.dorvalia.LinkAid.R;

public class ReplaceNameActivity extends LocaleActivity {
    /**
     * Becomes null when the extras lack "searchText". The isEmpty check below treats null like an
     * empty string.
     */
    String searchText = "";
    EditText replaceInput;

    @Override
    public void finish() {
        super.finish();
        overridePendingTransition(0, R.anim.fade_out);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

		setContentView(R.layout.activity_replace_name);

        Button btnReplace = (Button) findViewById(R.id.btn_replace);
        Button btnAddFront = (Button) findViewById(R.id.btn_add_front);
        Button btnAddBack = (Button) findViewById(R.id.btn_add_back);
        Button btnCancel = (Button) findViewById(R.id.btn_cancel);
        replaceInput = (EditText) findViewById(R.id.et_replace);

        Bundle b = getIntent().getExtras();
        if (b != null) {
            searchText = b.getString("searchText");
        }

        // Replacing needs something to search for, so with no search text only the add actions are
        // usable.
        if (TextUtils.isEmpty(searchText)) {
            btnReplace.setEnabled(false);
        }

        btnReplace.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Read once per tap and kept final, so the dialog returns exactly the text shown
                // in its message even if the field is edited afterwards.
                final String repText = replaceInput.getText().toString();
                // Unlike the add actions, an empty input is accepted here, so the caller may
                // receive an empty "replaceText" for "rep". The format string takes the search
                // text first, then the replacement.
                new AlertDialog.Builder(ReplaceNameActivity.this, AlertDialog.THEME_DEVICE_DEFAULT_LIGHT).setTitle(R.string.batch_replacement).setMessage(String.format(getString(R.string.confirm_batch_replacement), searchText, repText)).setPositiveButton(R.string.execute, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        Intent resultData = new Intent();
                        resultData.putExtras(getIntent().getExtras());
                        resultData.putExtra("replaceText", repText);
                        resultData.putExtra("action", "rep");
                        setResult(RESULT_OK, resultData);
                        finish();
                    }
                }).setNegativeButton(R.string.cancel, null).show();
            }
        });

        btnAddFront.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                final String repText = replaceInput.getText().toString();
                // Prepending nothing changes no name, so an empty input shows no dialog and
                // returns nothing.
                if (repText.length() < 1) {
                    return;
                }

                new AlertDialog.Builder(ReplaceNameActivity.this, AlertDialog.THEME_DEVICE_DEFAULT_LIGHT).setTitle(R.string.batch_add_name).setMessage(String.format(getString(R.string.confirm_add_front), repText)).setPositiveButton(R.string.execute, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        Intent resultData = new Intent();
                        // Copies every launching extra, including "searchText", before adding this
                        // action's keys.
                        resultData.putExtras(getIntent());
                        resultData.putExtra("replaceText", repText);
                        resultData.putExtra("action", "add_f");
                        setResult(RESULT_OK, resultData);
                        finish();
                    }
                }).setNegativeButton(R.string.cancel, null).show();
            }
        });

        btnAddBack.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                final String repText = replaceInput.getText().toString();
                // Same empty-input guard as the prepend action.
                if (repText.length() < 1) {
                    return;
                }

                new AlertDialog.Builder(ReplaceNameActivity.this, AlertDialog.THEME_DEVICE_DEFAULT_LIGHT).setTitle(R.string.batch_add_name).setMessage(String.format(getString(R.string.confirm_add_back), repText)).setPositiveButton(R.string.execute, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        Intent resultData = new Intent();
                        resultData.putExtras(getIntent());
                        resultData.putExtra("replaceText", repText);
                        resultData.putExtra("action", "add_b");
                        setResult(RESULT_OK, resultData);
                        finish();
                    }
                }).setNegativeButton(R.string.cancel, null).show();
            }
        });

		// Cancel and the close icon behave identically.
		btnCancel.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				setResult(RESULT_CANCELED);
				finish();
			}
		});

		ImageButton btClose = (ImageButton) findViewById(R.id.btn_close);
		btClose.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                setResult(RESULT_CANCELED);
                finish();
            }
        });
	}
}
