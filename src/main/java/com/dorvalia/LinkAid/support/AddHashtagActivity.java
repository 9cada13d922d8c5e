/*
 * Collects one hashtag from the user and hands it back to the activity that started this one. The
 * OK button returns RESULT_OK with the launching intent's extras echoed back plus a "hashtag"
 * extra. Cancel and close both return RESULT_CANCELED. All three paths end in finish, which hides
 * the keyboard and fades the screen out.
 */
package com.dorvalia.LinkAid.support;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageButton;

import com.dorvalia.LinkAid.R;

public class AddHashtagActivity extends LocaleActivity {
    EditText hashtagInput;

    @Override
    public void finish() {
        super.finish();
        // The keyboard is hidden here because onCreate opened it for the input field; the fade
        // then replaces the default exit animation.
        LinkAidUtils.toggleKeyboard(this, null, false);
        overridePendingTransition(0, R.anim.fade_out);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_add_hashtag);

        Button ok = (Button) findViewById(R.id.btn_ok);
        Button cancel = (Button) findViewById(R.id.btn_cancel);

        hashtagInput = (EditText) findViewById(R.id.et_hashtag);

        ok.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View arg0) {
                Intent data = new Intent();
                // Copying the caller's extras back lets it match the reply to whatever it passed
                // in; the text is returned as typed, even when empty.
                Bundle bundle = getIntent().getExtras();
                if (bundle != null) {
                    data.putExtras(bundle);
                }

                data.putExtra("hashtag", hashtagInput.getText().toString());

                setResult(RESULT_OK, data);
                finish();
            }
        });

        cancel.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View arg0) {
                setResult(RESULT_CANCELED);
                finish();
            }
        });

        ImageButton closeBtn = (ImageButton) findViewById(R.id.btn_close);
        closeBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View arg0) {
                setResult(RESULT_CANCELED);
                finish();
            }
        });

        InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
        if (imm != null) {
            // The soft keyboard is only requested once the field has actually taken focus, so the
            // user can type at once.
            if (hashtagInput.requestFocus()) {
                imm.showSoftInput(hashtagInput, 0);
            }
        }
    }
}
