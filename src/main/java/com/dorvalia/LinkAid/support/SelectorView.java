/*
 * Shows a horizontal row of coloured, labelled boxes that the user drags sideways so that one item
 * sits centred as the selection. Callers fill items with addItem and then call populate, which
 * builds one child view per item; the drag and scroll code indexes those children by item
 * position, so the two must stay in step. A touch listener moves the row while dragging, and on
 * release it snaps to the item nearest the fling's projected centre and reports a changed choice
 * to the listener. scrollToIndex turns an index into the row's translation, and a layout listener
 * re-centres it whenever this view's width changes.
 */
package com.dorvalia.LinkAid.support;

import android.annotation.SuppressLint;
import android.content.Context;
import android.graphics.drawable.GradientDrawable;
import android.text.TextUtils;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.VelocityTracker;
import android.view.View;
import android.view.ViewTreeObserver;
import android.view.animation.DecelerateInterpolator;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.dorvalia.LinkAid.R;

import java.util.ArrayList;
import java.util.Iterator;

public class SelectorView extends RelativeLayout {

	private LinearLayout itemContainer;
	/**
	 * Width of one slot: the 140dp box plus a 10dp margin on each side; every offset and index
	 * calculation divides by it.
	 */
	final int itemWidth = LinkAidUtils.dpToPx(160);

	/**
	 * Handed back unchanged to the listener, so one listener can tell several selectors apart.
	 */
	private int selectionTag;

	/**
	 * selectedIndex is the committed choice; displayedIndex follows the centred item during a drag
	 * and decides which item is enlarged.
	 */
	int selectedIndex = 0, displayedIndex = 0;
	boolean emphasizeSelection = false;

	private OnItemSelectedListener listener;

	public interface OnItemSelectedListener {
		void onItemSelected(int tag, int id, int index);
	}

	public class Item {
		int id, color;
		String label;

		Item (int id, String label, int color) {
			this.id = id;
			this.label = label;
			this.color = color;
		}
	}

	public ArrayList<Item> items = new ArrayList<>();

	public SelectorView(Context context) {
		super(context);
		init(context);
	}

	float touchStartX, scrollOffsetStart;
	int containerWidth;

	VelocityTracker velocityTracker;

	public void init(Context context) {

		// The row is translated and can be wider than this view, so children are drawn outside its
		// bounds instead of being clipped.
		setClipChildren(false);

		itemContainer = new LinearLayout(context);
		itemContainer.setOrientation(LinearLayout.HORIZONTAL);
		addView(itemContainer, LayoutParams.WRAP_CONTENT, LayoutParams.MATCH_PARENT);

		setOnTouchListener(new OnTouchListener() {
			@SuppressLint("ClickableViewAccessibility")
			@Override
			public boolean onTouch(View v, MotionEvent event) {
				switch (event.getAction()) {

					case MotionEvent.ACTION_DOWN:
						// One tracker is reused for each gesture and is recycled on up or cancel.
						if (velocityTracker == null) velocityTracker = VelocityTracker.obtain();
						else velocityTracker.clear();
						touchStartX = event.getX();
						scrollOffsetStart = itemContainer.getTranslationX();
						return true;

					case MotionEvent.ACTION_MOVE:
						velocityTracker.addMovement(event);
						float dx = event.getX() - touchStartX;
						float newScroll = scrollOffsetStart + dx;
						itemContainer.setTranslationX(newScroll);

						// Gives the item under this view's centre in slot units: width 1080,
						// itemWidth 480, newScroll -660 gives (540+660)/480 = 2.5.
						float pos = (containerWidth / 2 - newScroll) / (float)itemWidth;
						// The cast truncates toward zero, so shifting by 2 makes -0.5 give -1
						// rather than 0; the clamp below then limits it to the items.
						int current = (int) (pos + 2) - 2;
						if (current < 0) current = 0;
						if (current > items.size() - 1) current = items.size() - 1;
						if (current != displayedIndex) {
							displayedIndex = current;
							updateItemScales();
						}

						return false;

					case MotionEvent.ACTION_CANCEL:
					case MotionEvent.ACTION_UP:
						// Velocity is in pixels per quarter-slot of milliseconds, so subtracting
						// it projects the centre forward: a leftward fling gives a negative
						// velocity and a higher index.
						velocityTracker.computeCurrentVelocity(itemWidth / 4);
						float projectedCenter = containerWidth / 2 - itemContainer.getTranslationX() - velocityTracker.getXVelocity();
						velocityTracker.recycle();
						velocityTracker = null;
						int selectedPos = (int) (projectedCenter / (float) itemWidth + 2) - 2;
						if (selectedPos < 0) selectedPos = 0;
						if (selectedPos >= items.size()) selectedPos = items.size() - 1;
						// Fires before scrollToIndex updates selectedIndex, and only when the
						// landing position differs from the current selection.
						if (selectedIndex != selectedPos && listener != null)
							listener.onItemSelected(selectionTag, items.get(selectedPos).id, selectedPos);
						scrollToIndex(selectedPos, true);
						break;
				}
				return false;
			}
		});

		getViewTreeObserver().addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
			@Override
			public void onGlobalLayout() {
				// containerWidth starts at 0, so the first layout and any later resize re-centre
				// the selection without animating.
				if (containerWidth != getWidth()) {
					containerWidth = getWidth();
					scrollToIndex(selectedIndex, false);
				}
			}
		});

	}

	/**
	 * Reads child i for item i, so it relies on populate having built a child for every item.
	 */
	private void updateItemScales() {
		for (int i = 0, n = items.size(); i < n; ++i) {
			View child = itemContainer.getChildAt(i);
			if (emphasizeSelection && i == displayedIndex) {
				child.animate().cancel();
				child.animate().scaleX(1.2f).start();
				child.animate().scaleY(1.2f).start();
			} else {
				child.animate().cancel();
				child.animate().scaleX(1f).start();
				child.animate().scaleY(1f).start();
			}
		}
	}

	private void scrollToIndex(int index, boolean animate) {
		if (index < 0)
			index = 0;
		// With no items the index ends at -1, which getSelectedId then reports as -1.
		if (index >= items.size())
			index = items.size() - 1;
		if (selectedIndex != index) {
			selectedIndex = index;
			displayedIndex = index;
			updateItemScales();
		}

		// Centres slot index: width 1080, itemWidth 480, index 2 gives (1080-480)/2 - 960 = -660.
		float xOffset = (containerWidth - itemWidth) / 2 - itemWidth * index;
		if (animate) {
			itemContainer.animate().translationX(xOffset).setInterpolator(new DecelerateInterpolator()).start();
		} else {
			itemContainer.setTranslationX(xOffset);
		}
	}

	public void addItem(int id, String label, int color) { items.add(new Item(id, label, color)); }

	public void clearItems() { items.clear(); itemContainer.removeAllViews(); }


	public int getSelectedId() {
		if (selectedIndex >= 0 && selectedIndex < items.size()) {
			return items.get(selectedIndex).id;
		}
		else return -1;
	}

	/**
	 * Rebuilds all item views; animFrom 1 slides the row in from the left, -1 from the right edge,
	 * and 0 places it without animating.
	 */
	public void populate(int selectedIndex, int animFrom) {

		itemContainer.removeAllViews();
		final int margin = LinkAidUtils.dpToPx(10);
		final int boxWidth = LinkAidUtils.dpToPx(140);
		final int boxHeight = LinkAidUtils.dpToPx(60);

		for (Item item: items) {

			RelativeLayout container = new RelativeLayout(getContext());
			LinearLayout.LayoutParams containerLayoutParams = new LinearLayout.LayoutParams(boxWidth, boxHeight);
			containerLayoutParams.setMargins(margin, margin, margin, margin);
			container.setLayoutParams(containerLayoutParams);
			itemContainer.addView(container, itemWidth, LinkAidUtils.dpToPx(80));

			View shadow = new View(getContext());
			shadow.setBackgroundResource(R.drawable.roundbox_24_shadow);
			RelativeLayout.LayoutParams shadowLP = new RelativeLayout.LayoutParams(boxWidth, boxHeight);
			shadowLP.addRule(RelativeLayout.CENTER_HORIZONTAL, RelativeLayout.TRUE);
			shadowLP.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM, RelativeLayout.TRUE);
			shadow.setLayoutParams(shadowLP);
			container.addView(shadow);

			RelativeLayout box = new RelativeLayout(getContext());
			box.setBackgroundResource(R.drawable.roundbox_35_red);
			((GradientDrawable)box.getBackground().mutate()).setColor(item.color);
			RelativeLayout.LayoutParams boxLayoutParams = new RelativeLayout.LayoutParams(boxWidth, boxHeight);
			boxLayoutParams.addRule(RelativeLayout.CENTER_IN_PARENT, RelativeLayout.TRUE);
			box.setLayoutParams(boxLayoutParams);
			container.addView(box);

			TextView label = new TextView(getContext());
			label.setText(item.label);
			label.setTextColor(0xFFFFFFFF);
			label.setSingleLine();
			label.setEllipsize(TextUtils.TruncateAt.END);
			label.setGravity(Gravity.CENTER);
			label.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 16);
			box.addView(label, LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT);

		}

		RelativeLayout.LayoutParams itemContainerLP = (RelativeLayout.LayoutParams) itemContainer.getLayoutParams();
		// 160dp per item, the same as itemWidth; the right margin below is negative once the items
		// overflow this view.
		int totalWidth = LinkAidUtils.dpToPx(80 + 20 + 60) * items.size();
		itemContainerLP.rightMargin = getWidth() - totalWidth;
		switch (animFrom) {
			case 1:
				itemContainer.setTranslationX(-totalWidth);
				break;
			case -1:
				itemContainer.setTranslationX(getWidth());
				break;
		}
		scrollToIndex(selectedIndex, animFrom != 0);
		updateItemScales();

	}

	public void setOnItemSelectedListener(int tag, OnItemSelectedListener listener) {
		this.selectionTag = tag;
		this.listener = listener;
	}

	public void setEmphasizeSelection(boolean emphasize) {
		if (emphasizeSelection != emphasize) {
			emphasizeSelection = emphasize;
			updateItemScales();
		}
	}

}
