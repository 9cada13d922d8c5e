/*
 * A horizontal slider that snaps to one of a list of text items, drawing a dotted track with a
 * label under each item, a "title : value" line and a clear button. Callers add items and then
 * call rebuild, which creates one dot per slot and one label per item. A global layout listener
 * measures the track into trackRect and moves each label under its dot. Touches turn x into an
 * item index through getSpacerWidth, and setSlidePosition recolours dots and updates the text. The
 * SlideListener hears the position when a touch ends and when the selection is cleared;
 * selectedPosition -99 means nothing is chosen.
 */
package com.dorvalia.LinkAid.support;

import android.annotation.SuppressLint;
import android.content.Context;
import android.graphics.Color;
import android.graphics.Rect;
import android.util.AttributeSet;
import android.util.Log;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewTreeObserver;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.dorvalia.LinkAid.R;

import java.util.ArrayList;

public class SelectSlideLayout extends RelativeLayout {
    /**
     * onPositionSelected fires when a touch ends or is cancelled, onCleared when the clear button
     * is tapped.
     */
    public interface SlideListener {
        void onCleared();
        void onPositionSelected(int position);
    }

    /**
     * Number of empty dot slots between two item dots; with 3 items and gapCount 1 the track has 5
     * slots and the items sit on slots 0, 2 and 4.
     */
    private int gapCount=0;
    private TextView valueText;
    private TextView clearButton;
    private SlideListener listener;
    /**
     * Prefix of the value line, shown as "title : item".
     */
    private String title="Set cycle";

    LinearLayout sliderTrack;
    RelativeLayout labelLayout;

    // -99 marks that no position is selected
    private int selectedPosition=-99;
    /**
     * Track bounds in this layout's coordinates, refreshed on each layout pass; empty before the
     * first one, so getSpacerWidth returns 0 until then.
     */
    private Rect trackRect=new Rect();
    private ArrayList<String> items=new ArrayList<>();

    public SelectSlideLayout(Context context) {
        super(context);
        init(context);
    }

    public SelectSlideLayout(Context context, AttributeSet attrs) {
        super(context, attrs);
        init(context);
    }

    /**
     * Gives the selected item's text, or the "not set" string when the position is -99 or outside
     * the item list.
     */
    private String getSelectedText(){
        if (selectedPosition>-1 && selectedPosition<items.size()){
            return items.get(selectedPosition);
        }

        return getContext().getString(R.string.not_set);
    }

    /**
     * Rounds the touch x to the nearest item, one item every (gapCount+1) slots. For example, with
     * a slot of 20 and gapCount 1 the step is 40, so an offset of 50 gives 1.25 and truncates
     * to 1. The result is clamped into [0, size-1].
     */
    private void updatePositionFromTouch(MotionEvent event){
        float spacer=getSpacerWidth() * (gapCount+1);
        // Subtracts the track's left edge so x is measured from the start of the track.
        int position = (int) ((event.getX()-trackRect.left)/spacer);
        if (position<0){
            position=0;
        }
        if (position>=items.size()){
            position=items.size()-1;
        }
        // setSlidePosition runs only when the item under the finger changes, so moving within one
        // item causes no redraw.
        if (selectedPosition!=position){
            setSlidePosition(position);
        }

        Log.d("LinkAid", "pos:"+position);
    }

    /**
     * Item index maps to dot child index*(gapCount+1); with gapCount 1, item 2 is child 4. -99 and
     * indexes with no child are ignored.
     */
    private void updateDot(int index, boolean selected){
        if (index==-99){
            return;
        }
        View dot=sliderTrack.getChildAt(index * (gapCount+1));
        if (dot!=null){
            ((ImageView)dot).setImageResource(selected ? R.drawable.oval_20_orange : R.drawable.oval_6_darkgrey);
        }
    }

    public void addItem(String item){
        // Only stores the text; nothing is drawn until rebuild runs.
        items.add(item);
    }

    public int getSelectedValue(){
        // The selected item's index, or -99 when nothing is chosen.
        return selectedPosition;
    }

    public float getSpacerWidth() {
        int width=trackRect.width();
        // Width of one slot: the track width divided by the slot count using integer division, so
        // 100 px over 3 items with gapCount 0 gives 33. The slot count is at least 1 whenever
        // items is non-empty.
        float spacerWidth=items.isEmpty() ? 0 : width/((gapCount+1)*items.size()-gapCount);

        // No items or a track not yet measured gives 0, which callers treat as "not laid out".
        if (!(spacerWidth>0f)){
            return 0f;
        }

        return spacerWidth;
    }

    public float getSlideX(int position){
        float spacerWidth=getSpacerWidth();

        if (spacerWidth==0f){
            return 0;
        }

        // Centre of the item's slot measured from the track's centre, for use as a translation of
        // centred labels; with width 100, slot 33 and gapCount 0, item 0 gives 16.5 - 50 = -33.5
        // and item 1 gives -0.5.
        return (spacerWidth * ((gapCount+1)*position+.5f) - trackRect.width()/2);
    }

    public void init(Context context){
        // Builds the view tree in code: an 8 dp padded frame holding a track row, a label row, the
        // value text and the clear button, then attaches the touch and layout listeners.
        int padding=LinkAidUtils.dpToPx(8);
        setPadding(padding, padding, padding, padding);
        setClipToPadding(false);

        LinearLayout trackLayout=new LinearLayout(context);
        trackLayout.setOrientation(LinearLayout.HORIZONTAL);
        trackLayout.setGravity(Gravity.CENTER_VERTICAL);
        trackLayout.setClipChildren(false);
        trackLayout.setClipToPadding(false);
        trackLayout.setTranslationY(LinkAidUtils.dpToPx(8));
        addView(trackLayout, LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT);

            ImageView leftArrow=new ImageView(context);
            leftArrow.setImageResource(R.drawable.slider_arrow_l);
            LinearLayout.LayoutParams leftArrowParams=new LinearLayout.LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
            leftArrowParams.leftMargin=LinkAidUtils.dpToPx(10);
            leftArrowParams.weight=0;
            leftArrow.setLayoutParams(leftArrowParams);
            trackLayout.addView(leftArrow);

            sliderTrack=new LinearLayout(context);
            sliderTrack.setOrientation(LinearLayout.HORIZONTAL);
            sliderTrack.setGravity(Gravity.CENTER_VERTICAL);
            sliderTrack.setBackgroundResource(R.drawable.slider_mid);
            sliderTrack.setPadding(LinkAidUtils.dpToPx(4), 0,LinkAidUtils.dpToPx(4),  0);
            // Zero width with weight 1 lets the track take all the space the two arrows leave.
            LinearLayout.LayoutParams trackParams=new LinearLayout.LayoutParams(0, LinkAidUtils.dpToPx(10));
            trackParams.weight=1;
            sliderTrack.setLayoutParams(trackParams);
            sliderTrack.setClipChildren(false);
            sliderTrack.setClipToPadding(false);
            trackLayout.addView(sliderTrack);

            ImageView rightArrow=new ImageView(context);
            rightArrow.setImageResource(R.drawable.slider_arrow_r);
            LinearLayout.LayoutParams rightArrowParams=new LinearLayout.LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
            rightArrowParams.rightMargin=LinkAidUtils.dpToPx(10);
            rightArrowParams.weight=0;
            rightArrow.setLayoutParams(rightArrowParams);
            trackLayout.addView(rightArrow);

        labelLayout=new RelativeLayout(context);
        labelLayout.setTranslationY(LinkAidUtils.dpToPx(28));
        RelativeLayout.LayoutParams lp=new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT);
        lp.addRule(CENTER_VERTICAL, TRUE);
        labelLayout.setLayoutParams(lp);
        addView(labelLayout);

        valueText=new TextView(context);
        valueText.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 16);
        valueText.setTextColor(Color.BLACK);
        lp=new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
        lp.addRule(ALIGN_PARENT_LEFT, TRUE);
        lp.addRule(ALIGN_PARENT_TOP, TRUE);
        valueText.setLayoutParams(lp);
        addView(valueText);

        clearButton=new TextView(context);
        clearButton.setText(R.string.clear);
        clearButton.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 16);
        clearButton.setAllCaps(false);
        clearButton.setBackgroundResource(R.drawable.selector_btn_pushed);
            lp=new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
            lp.addRule(ALIGN_PARENT_RIGHT, TRUE);
            lp.addRule(ALIGN_PARENT_TOP, TRUE);
        clearButton.setLayoutParams(lp);
        clearButton.setMinWidth(0);
        clearButton.setMinimumWidth(0);
        clearButton.setMinHeight(0);
        clearButton.setMinimumHeight(0);
        padding=LinkAidUtils.dpToPx(3);
        int sidePadding=LinkAidUtils.dpToPx(5);
        clearButton.setPadding(sidePadding, padding, sidePadding, padding);
        clearButton.setTranslationY(LinkAidUtils.dpToPx(-3));
        addView(clearButton);
        clearButton.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                // Clearing unhighlights the old dot and shows "not set"; the button stays
                // activated until a real position is chosen again.
                setSlidePosition(-99);
                if (listener!=null){
                    listener.onCleared();
                }
                clearButton.setActivated(true);
            }
        });

        setOnTouchListener(new OnTouchListener() {
            @SuppressLint("ClickableViewAccessibility")
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                // DOWN and MOVE return true so this view keeps getting the gesture; UP and CANCEL
                // both count as a release and report the final position.
                switch (event.getAction()) {
                    case MotionEvent.ACTION_DOWN:
                        updatePositionFromTouch(event);
                        return true;
                    case MotionEvent.ACTION_CANCEL:
                    case MotionEvent.ACTION_UP:
                        updatePositionFromTouch(event);
                        if (listener!=null){
                            listener.onPositionSelected(selectedPosition);
                        }
                        return false;
                    case MotionEvent.ACTION_MOVE:
                        updatePositionFromTouch(event);
                        return true;
                }
                return false;
            }
        });

        getViewTreeObserver().addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
            @Override
            public void onGlobalLayout() {
                // Drawing rect is in the track's own coordinates, so it is offset into this
                // layout's coordinates to match the touch x values.
                sliderTrack.getDrawingRect(trackRect);
                offsetDescendantRectToMyCoords(sliderTrack, trackRect);
                int l=items.size();
                // Expects one label per item, which rebuild provides, and repositions them each
                // time the layout changes.
                for (int i=0;i<l;i++){
                    labelLayout.getChildAt(i).setTranslationX(getSlideX(i));
                }
            }
        });
    }

    public void rebuild(){
        sliderTrack.removeAllViews();

        int l;

        // Total slot count: every item has a dot and gapCount empty dots sit between neighbours,
        // the same count getSpacerWidth divides by.
        l=(gapCount+1)*this.items.size() - gapCount;
        for (int i=0;i<l;i++){
            ImageView dot=new ImageView(getContext());
            dot.setImageResource(R.drawable.oval_6_darkgrey);
            dot.setScaleType(ImageView.ScaleType.CENTER);
            // Equal weights give each slot the same width, which is what the spacer arithmetic
            // assumes.
            LinearLayout.LayoutParams params=new LinearLayout.LayoutParams(0, LinkAidUtils.dpToPx(20));
            params.weight=1;
            dot.setLayoutParams(params);
            sliderTrack.addView(dot);
        }

        // Labels are recreated in item order so label i matches item i in the layout listener.
        labelLayout.removeAllViews();
        l=this.items.size();
        for (int i=0;i<l;i++){
            TextView t=new TextView(getContext());
            t.setText(items.get(i));
            t.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 14);
            t.setTextColor(0xFF6F6F6F);
            RelativeLayout.LayoutParams lp=new RelativeLayout.LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
            lp.addRule(CENTER_HORIZONTAL, TRUE);
            t.setLayoutParams(lp);
            labelLayout.addView(t);
        }
    }
    
    public void setSelectSlideLayoutListener(SlideListener listener){
        this.listener=listener;
    }

    public void setSlidePosition(int newPosition){
        // The old dot is unhighlighted before selectedPosition changes, while it still points at
        // the old index.
        updateDot(selectedPosition, false);
        if (newPosition==-99) {
            selectedPosition=newPosition;
        } else {
            // Any value other than -99 is clamped into [0, size-1]; 7 with 3 items becomes 2.
            if (newPosition<0){
                newPosition=0;
            }
            if (newPosition>=items.size()){
                newPosition=items.size()-1;
            }
            selectedPosition=newPosition;
            updateDot(selectedPosition, true);
            clearButton.setActivated(false);
        }

        // The value line is refreshed in both branches.
        valueText.setText(String.format("%s : %s", title, getSelectedText()));
    }

    public void setTitle(String title){
        this.title=title;
        // Shows the bare title until the next setSlidePosition adds the " : value" part.
        valueText.setText(title);
    }
}
