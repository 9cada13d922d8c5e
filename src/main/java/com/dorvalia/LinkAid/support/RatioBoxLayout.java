/*
 * Draws a horizontal bar split into boxes whose widths follow integer weights, each labelled with
 * its rounded percentage or its raw weight. Callers add segments with addSegment, then call
 * rebuild. rebuild recomputes the percentages and replaces every child with one RelativeLayout
 * cell per segment. Changes to centered or showPercent show only on the next rebuild. After
 * layout, onLayout hides any label too wide for its cell. With no segments, a single "no data"
 * cell fills the bar.
 */
package com.dorvalia.LinkAid.support;

import android.content.Context;
import android.graphics.Color;
import android.graphics.drawable.GradientDrawable;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.dorvalia.LinkAid.R;

import java.util.ArrayList;

/**
 * Horizontal layout of weighted ratio boxes, each labelled with its value
 * 
 */
public class RatioBoxLayout extends LinearLayout {
	/**
	 * percent is filled only by computePercents. A color of 0 marks a no-data cell.
	 */
	private class Segment {
		int color;
		int weight;
		int percent;
		Segment(int color, int weight) {
			this.color = color;
			this.weight = weight;
		}
	}

	ArrayList<Segment> segments = new ArrayList<Segment>();	
	public boolean centered = true;
	public boolean showPercent = true;
	
	public RatioBoxLayout(Context context, AttributeSet attrs) {
		super(context, attrs);
		initOrientation();
	}

	/**
	 * The cell has zero base width and takes its share from the weight, so a weight-3 segment
	 * beside a weight-1 segment gets three quarters of the bar. The label is added second so that
	 * onLayout finds it at child index 1.
	 */
	private void addBox(Segment seg) {
		RelativeLayout rl = new RelativeLayout(getContext());		
		LinearLayout.LayoutParams cellParams = new LinearLayout.LayoutParams(0, LayoutParams.MATCH_PARENT);
		cellParams.weight = seg.weight;
		rl.setLayoutParams(cellParams);		

		View box = new View(getContext());
		// Color 0 picks the opaque drawable and a "no data" label, so a real segment added with
		// color 0 looks the same.
		if(seg.color == 0) {
			box.setBackgroundResource(R.drawable.roundbox_3_opaque);
		} else {
			box.setBackgroundResource(R.drawable.roundbox_3_black);
			GradientDrawable gd = (GradientDrawable) box.getBackground();
			gd.setColor(seg.color);
		}
		RelativeLayout.LayoutParams boxParams = new RelativeLayout.LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT);
		boxParams.leftMargin = 1;
		boxParams.rightMargin = 1;
		// When not centered, the box leaves 12dp free at the bottom, and the grey label sits there
		// below it.
		if(!centered) {
			boxParams.bottomMargin = LinkAidUtils.dpToPx(12.0f);
		}
		box.setLayoutParams(boxParams);
		rl.addView(box);			
		
		TextView tv = new TextView(getContext());
		tv.setText(seg.color == 0? "no data" : Integer.toString(showPercent ? seg.percent : seg.weight));
		tv.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 10);
		tv.setTextColor(centered? Color.WHITE : Color.GRAY);
		tv.setSingleLine();
		RelativeLayout.LayoutParams labelParams = new RelativeLayout.LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);		
		if(centered) {
			labelParams.addRule(RelativeLayout.CENTER_IN_PARENT, RelativeLayout.TRUE);
		} else {
			labelParams.addRule(RelativeLayout.CENTER_HORIZONTAL, RelativeLayout.TRUE);
			labelParams.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM, RelativeLayout.TRUE);			
		}
		tv.setLayoutParams(labelParams);
		rl.addView(tv);
		
		addView(rl);
	}
	
	/**
	 * Convert weights into percents, normalized to total 100
	 */
	private void computePercents() {
		// compute total
		int total = 0;
		for (Segment seg : segments) {
			total += seg.weight;
		}
		
		// compute percent and find segment with max percent
		if (total>0) {
			int size = segments.size();
			for (int i=0; i<size; i++) {
				Segment seg = segments.get(i);
				// Example: weights 1, 1, 1 give a total of 3, and each 33.33 rounds to 33, so the
				// sum is 99.
				seg.percent = Math.round(seg.weight * 100f / total);
			}
			
			int maxPercent = 0;
			int maxSeg = 0;
			int totalPercent = 0;
			size = segments.size();
			for (int i=0; i<size; i++) {
				Segment seg = segments.get(i);
				totalPercent += seg.percent;
				// The strict comparison keeps the first of several equal maxima. With weights 1,
				// 1, 1 the first segment absorbs the missing point, giving 34, 33, 33.
				if (seg.percent > maxPercent) {
					maxPercent = seg.percent;
					maxSeg = i;
				}
			}
			
			// apply normalization to max
			segments.get(maxSeg).percent += 100-totalPercent;		
		}
	}
	
	public void addSegment(int color, int weight) {
		// Zero and negative weights are dropped, which keeps the total positive whenever any
		// segment exists.
		if(weight>0) {
			segments.add(new Segment(color, weight));
		}
	}
	
	public void clear() {
		segments.clear();
	}
	
	public void initOrientation() {
		setOrientation(HORIZONTAL);
	}
	
	public void rebuild() {
		removeAllViews();
		computePercents();
		if (segments.size() < 1) {
			// The placeholder is never stored in segments, so getTotalWeight still returns 0.
			addBox(new Segment(0, 1));
		} else {
			for(Segment seg : segments) {
				addBox(seg);
			}
		}
	}
	
	public int getTotalWeight() {
		int total = 0;
		for(Segment seg : segments) {
			total += seg.weight;
		}
		return total;
	}

	@Override
	protected void onLayout(boolean changed, int left, int top, int right, int bottom) {
		super.onLayout(changed, left, top, right, bottom);
		// Widths are known only after layout. A label at least as wide as its cell is hidden
		// rather than clipped. This check runs only when the bounds change.
		if(changed) {
			int size = getChildCount();
			for (int i=0; i<size; i++) {
				RelativeLayout rl = (RelativeLayout) getChildAt(i);
				TextView tv = (TextView) rl.getChildAt(1);
				int tvWidth = tv.getWidth();
				int boxWidth = rl.getWidth();
				tv.setVisibility(tvWidth >= boxWidth ? View.GONE : View.VISIBLE);
			}
		}
	}
}
