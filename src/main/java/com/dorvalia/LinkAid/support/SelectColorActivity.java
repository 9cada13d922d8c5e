/*
 * Lets the user pick one entry of CallCategory.colors, shown as a centered row of square swatches
 * added under the popup's top layout. Extras give the message, a group id "gid" and the initially
 * "selected" index. Each swatch tap updates selectedIndex and redraws every swatch. OK returns
 * "gid" and "selected" with RESULT_OK. Cancel and the close icon return RESULT_CANCELED.
 */
package com.dorvalia.LinkAid.support;

import android.content.Intent;
import android.graphics.drawable.GradientDrawable;
import android.graphics.drawable.LayerDrawable;
import android.os.Bundle;
import android.view.Gravity;
import android.view.View;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.dorvalia.LinkAid.R;
import com.dorvalia.LinkAid.calls.CallCategory;

public class SelectColorActivity extends LocaleActivity {
	int selectedIndex;
	int groupId;

	private LinearLayout colorRow;
	/**
	 * Each swatch's tag holds its index into CallCategory.colors, set when onCreate creates it.
	 */
	private View.OnClickListener colorClickListener = new View.OnClickListener() {
		@Override
		public void onClick(View v) {
			int index = (int) v.getTag();
			selectedIndex = index;
			updateSelection();
		}
	};
	
	/**
	 * Expects colorRow to hold one child per color, so it can run only after the swatches are
	 * added. Each swatch gets the selected or unselected background, refilled with the first value
	 * of its color entry.
	 */
	private void updateSelection() {
	 	for(int i = 0; i<CallCategory.colors.length; i++) {
            View v = colorRow.getChildAt(i);
            v.setBackgroundResource(i == selectedIndex ? R.drawable.roundbox_5_selected : R.drawable.roundbox_5_no_selection);
			// The background is reset for every swatch. mutate() gives this view its own drawable,
			// so recoloring layer 0 leaves the other swatches that use the same resource
			// unchanged.
			LayerDrawable bgDrawable = (LayerDrawable) v.getBackground().mutate();
			final GradientDrawable shape = (GradientDrawable) bgDrawable.getDrawable(0);
			shape.setColor(CallCategory.colors[i][0]);	
		}
	}
	
	@Override
	public void finish() {
		super.finish();
		overridePendingTransition(0, R.anim.fade_out);
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_popup);

		Bundle b = getIntent().getExtras();
		if (b != null) {
			TextView tv = (TextView) findViewById(R.id.message);
			tv.setText(b.getString("message", "실행하시겠습니까?"));
			groupId = b.getInt("gid");
			// Not range-checked. An index outside the colors highlights no swatch, and OK returns
			// it unchanged unless a swatch is tapped first.
			selectedIndex = b.getInt("selected");
		}

		Button btnOk = (Button) findViewById(R.id.btn_ok);
		btnOk.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				Intent data = new Intent();
				data.putExtra("gid", groupId);
				data.putExtra("selected", selectedIndex);
				setResult(RESULT_OK, data);
				finish();
			}
		});

		Button btnCancel = (Button) findViewById(R.id.btn_cancel);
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
		
		LinearLayout layout = (LinearLayout) findViewById(R.id.topLayout);
		
		// add color buttons
		colorRow = new LinearLayout(this);
		colorRow.setOrientation(LinearLayout.HORIZONTAL);
		colorRow.setGravity(Gravity.CENTER);
		layout.addView(colorRow, LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT);
			
		// 40dp squares with 8dp margins on every side, so each swatch takes 56dp of the row.
		int swatchSize = LinkAidUtils.dpToPx(40);
		int swatchMargin = LinkAidUtils.dpToPx(8);
	 	for(int i = 0; i<CallCategory.colors.length; i++) {
            View v = new View(this);
            LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(swatchSize, swatchSize);
            lp.setMargins(swatchMargin, swatchMargin, swatchMargin, swatchMargin);
            v.setLayoutParams(lp);
			colorRow.addView(v);	
			v.setTag(i);
			v.setOnClickListener(colorClickListener);			
		}
	 	updateSelection();
	}
}
