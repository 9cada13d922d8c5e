/*
 * Shows one tutorial page, chosen by the "index" extra, inside the tutorial_base frame and tags
 * the prev and next buttons with the page numbers on either side. Clicking a button with an
 * Integer tag finishes the activity, returning that number as "index" with RESULT_OK unless it is
 * 999, which closes without a result; the activity never opens the next page itself. Following
 * next tags, pages run 301, 302, 303, 401, 402, 403, 501, 101, 201, and 201 closes.
 */
package com.dorvalia.LinkAid.support;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.Button;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.dorvalia.LinkAid.MainActivity;
import com.dorvalia.LinkAid.R;

public class TutorialActivity extends LocaleActivity {

    /**
     * Page number read from the intent extras; stays 0 when no extras were given.
     */
    public int index = 0;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.tutorial_base);

        Button btnPrev = (Button) findViewById(R.id.btn_prev);
        btnPrev.setOnClickListener(buttonListener);
        Button btnNext = (Button) findViewById(R.id.btn_next);
        btnNext.setOnClickListener(buttonListener);

        RelativeLayout btnLayout = (RelativeLayout) findViewById(R.id.btn_layout);
        Animation animation = AnimationUtils.loadAnimation(this, R.anim.blink);
        btnLayout.startAnimation(animation);

        View adView = findViewById(R.id.adView);
        MainActivity mainActivity = MainActivity.getInstance();
        // The ad view is hidden only when MainActivity has a live instance whose adLayout is GONE;
        // otherwise it keeps the visibility the layout gives it.
        if(mainActivity != null && mainActivity.adLayout.getVisibility() == View.GONE) {
            adView.setVisibility(View.GONE);
        }
        Bundle extras = getIntent().getExtras();
        if(extras != null) {
            index = extras.getInt("index", 0);
        }

        int layoutId = 0;
        LayoutInflater inflater = (LayoutInflater)getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        // Without an inflater no page is inflated and the buttons get no tags, so clicking them
        // does nothing.
        if(inflater != null) {
            switch(index) {
                case 101:
                    layoutId = R.layout.tutorial_dial_1;
                    btnPrev.setTag(501);
                    btnNext.setTag(201);
                    break;
                case 201:
                    layoutId = R.layout.tutorial_reports_1;
                    btnPrev.setTag(101);
                    // The last page relabels next as close and tags it 999, which onClick treats
                    // as finishing without a result.
                    btnNext.setText(R.string.close);
                    btnNext.setTag(999);
                    break;
                case 301:
                    layoutId = R.layout.tutorial_home_1;
                    // The first page of the sequence hides the back button instead of giving it a
                    // tag.
                    btnPrev.setVisibility(View.GONE);
                    btnNext.setTag(302);
                    break;
                case 302:
                    layoutId = R.layout.tutorial_home_2;
                    btnPrev.setTag(301);
                    btnNext.setTag(303);
                    break;
                case 303:
                    layoutId = R.layout.tutorial_home_3;
                    btnPrev.setTag(302);
                    btnNext.setTag(401);
                    break;
                case 401:
                    layoutId = R.layout.tutorial_linkboard_1;
                    btnPrev.setTag(303);
                    btnNext.setTag(402);
                    break;
                case 402:
                    layoutId = R.layout.tutorial_linkboard_2;
                    btnPrev.setTag(401);
                    btnNext.setTag(403);
                    break;
                case 403:
                    layoutId = R.layout.tutorial_linkboard_3;
                    btnPrev.setTag(402);
                    btnNext.setTag(501);
                    break;
                case 501:
                    layoutId = R.layout.tutorial_contacts_1;
                    btnPrev.setTag(403);
                    btnNext.setTag(101);
                    break;
            }
            RelativeLayout contentView = findViewById(R.id.content);
            contentView.addView(inflater.inflate(layoutId, contentView, false),
                    RelativeLayout.LayoutParams.MATCH_PARENT, RelativeLayout.LayoutParams.MATCH_PARENT);
            // On page 403 the selected_info text is filled by formatting n_people_selected with a
            // fixed name and a count of 2.
            if(index == 403) {
                TextView selectedInfo = findViewById(R.id.selected_info);
                String selectedNames = "Mike";
                int numSelected = 2;
                selectedInfo.setText(String.format(getString(R.string.n_people_selected), selectedNames, numSelected));
            }
        }
    }

    View.OnClickListener buttonListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            Object tag = v.getTag();
            if (tag instanceof Integer) {
                // This local shadows the index field: it is the target page number from the tag,
                // not the current page.
                Integer index = (Integer) tag;
                if(index == 999) finish();
                else {
                    Intent resultIntent = new Intent();
                    resultIntent.putExtra("index", index.intValue());
                    setResult(Activity.RESULT_OK, resultIntent);
                    finish();
                }
            }
        }
    };

    @Override
    public void finish() {
        super.finish();
        // Every finish, from either button path or elsewhere, uses fade_out as the exit animation.
        overridePendingTransition(0, R.anim.fade_out);
    }
}
