/*
 * Shows a confirmation popup. The launching intent's extras set its title, message, confirm-button
 * text, an optional list of email rows and whether the cancel button is shown. Confirming returns
 * RESULT_OK with those same extras copied back, so the caller can tell which request was answered.
 * Cancelling returns RESULT_CANCELED with no data.
 */
package com.dorvalia.LinkAid.support;

import android.content.Intent;
import android.graphics.Color;
import android.os.Bundle;
import android.text.TextUtils;
import android.util.TypedValue;
import android.view.View;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.dorvalia.LinkAid.R;

import java.util.ArrayList;

public class PopupActivity extends LocaleActivity {
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		setContentView(R.layout.activity_popup_new);

		Button btnOk = (Button) findViewById(R.id.btn_ok);
		Button btnCancel = (Button) findViewById(R.id.btn_cancel);

		Bundle b = getIntent().getExtras();
		// Without extras, the title, message and button keep what the layout defines. The
		// string-resource defaults below apply only when a bundle exists.
		if(b!=null) {
			String name = b.getString("name");
			if (!TextUtils.isEmpty(name)) {
				TextView tv = (TextView) findViewById(R.id.title);
				tv.setText(name);
				tv.setVisibility(View.VISIBLE);
			}
			TextView tv = (TextView) findViewById(R.id.message);
			tv.setText(b.getString("message", getString(R.string.confirm_continue)));
			btnOk.setText(b.getString("positiveText", getString(R.string.execute)));
			// Each address becomes its own white 14dp row with 2dp padding, appended to the bottom
			// layout in list order.
			ArrayList<String> emails = b.getStringArrayList("emails");
			if(emails!=null) {
				LinearLayout bottomLayout = (LinearLayout) findViewById(R.id.bottomLayout);
				int p = LinkAidUtils.dpToPx(2.0f);
				for(String s : emails) {
					TextView emailRow = new TextView(this);
					emailRow.setTextColor(Color.WHITE);
					emailRow.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 14.0f);
					emailRow.setPadding(p,p,p,p);
					emailRow.setText(s);
					bottomLayout.addView(emailRow);
				}
			}
			if(b.getBoolean("noCancel", false)) {
				btnCancel.setVisibility(View.GONE);
			}
		}

		btnOk.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				Intent resultData = new Intent();
				// Copies every extra of the launching intent, so keys such as "name" or "emails"
				// come back unchanged.
				resultData.putExtras(getIntent());
				setResult(RESULT_OK, resultData);
				finish();
			}
		});

		btnCancel.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				setResult(RESULT_CANCELED);
				finish();
			}
		});
	}

    @Override
    public void finish() {
        super.finish();
        // Placed after super.finish() so both buttons close with the fade-out instead of the
        // default transition.
        overridePendingTransition(0, R.anim.fade_out);
    }
}
