/*
 * Shows a list of strings sliding in from the bottom and returns the position of the tapped row.
 * Extras supply the "items" list, whether rows show their header icon ("header", default true),
 * and the "selected" index to highlight. A missing list or an out-of-range index falls back to 0.
 * Tapping a row returns RESULT_OK with the launching extras plus "selected". Tapping the
 * background only finishes, leaving the default RESULT_CANCELED.
 */
package com.dorvalia.LinkAid.support;

import android.annotation.SuppressLint;
import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.dorvalia.LinkAid.R;

import java.util.ArrayList;

/**
 * Generic list view for popup selection
 *
 */
public class SelectActivity extends LocaleActivity {
	/**
	 * Reads items, showHeader and selectedIndex straight from the activity, so onCreate fills them
	 * before attaching the adapter.
	 */
	private ItemAdapter adapter = new ItemAdapter();
    private ArrayList<String> items;
    private boolean showHeader;
    private int selectedIndex;

    @Override
    public void finish() {
        super.finish();
        overridePendingTransition(0, R.anim.fade_out);
    }
    
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_selectpopup);
        RelativeLayout rl = (RelativeLayout) findViewById(R.id.backScreen);
        rl.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });
        Bundle b = getIntent().getExtras();
        if (b != null) {
            items = b.getStringArrayList("items");
            showHeader = b.getBoolean("header", true);
            selectedIndex = b.getInt("selected");
            // Example: "selected" of 5 with three items resets to 0, so the first row is
            // highlighted rather than none.
            if(items == null || selectedIndex < 0 || selectedIndex >= items.size()) {
                selectedIndex = 0;
            }
        }
		
		// setup list
		RecyclerView rv = (RecyclerView) findViewById(R.id.itemListView);
		rv.setAdapter(adapter);
		rv.setLayoutManager(new LinearLayoutManager(this));
		// Only single taps act. Long presses and row buttons are ignored.
		rv.addOnItemTouchListener(new RowTouchHandler(this, rv, new RowTouchHandler.OnRowActionListener() {
			@Override
			public void onItemLongClick(View view, int position) {
			}

			@Override
			@SuppressLint("InflateParams")
			public void onItemClick(View view, int position) {
                Intent resultData = new Intent();
                resultData.putExtras(getIntent().getExtras());
                // Uses the same "selected" key the caller sent for the initial highlight,
                // overwriting the copied value.
                resultData.putExtra("selected", position);
                setResult(RESULT_OK, resultData);
                finish();
			}

			@Override
			public void onButtonClick(int buttonId, int position) {
			}
		}));
		
		// growing from bottom animation
		Animation anim = AnimationUtils.loadAnimation(this, R.anim.slide_in_bottom);
		rv.startAnimation(anim);
	}


	private class ItemAdapter extends RecyclerView.Adapter {
		private final int VIEW_TYPE_ITEM = 1;
		
		@Override
		public int getItemCount() {
            // A missing list shows zero rows.
            return items == null ? 0 : items.size();
		}

		@Override
		public long getItemId(int position) {
			// Positions outside the list report -1.
			return (items != null && position < items.size() && position >= 0) ? position : -1;
		}

		@Override
		public int getItemViewType(int position) {
			return VIEW_TYPE_ITEM;
		}

		@Override
		public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
			ItemViewHolder vh = (ItemViewHolder) holder;
            vh.title.setText(items.get(position));
			vh.headerIcon.setVisibility(showHeader ? View.VISIBLE : View.GONE);
            // Rows are recycled, so both branches set the color and the arrow image. Dropping one
            // would carry the highlight over to a reused row.
            if(position == selectedIndex) {
                vh.title.setTextColor(0xff4a90e2);
                vh.headerIcon.setImageResource(R.drawable.arrow_dn_blue);
            } else {
                vh.title.setTextColor(0xff4a4a4a);
                vh.headerIcon.setImageResource(R.drawable.arrow_dn_grey);
            }
		}

		@Override
		public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
			View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.row_select_item, parent, false);
			return new ItemViewHolder(view);
		}

		private class ItemViewHolder extends RecyclerView.ViewHolder {
			ImageView headerIcon;
            TextView title;

			ItemViewHolder(View view) {
				super(view);
				headerIcon = (ImageView) view.findViewById(R.id.icon_header);
                title = (TextView) view.findViewById(R.id.title);
			}
		}
	}
}
