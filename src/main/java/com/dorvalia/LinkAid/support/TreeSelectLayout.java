/*
 * Shows a vertical stack of SelectorView rows, one per category depth, built from CallCategory.all
 * so the user can pick a category at each level. loadChildren fills a row with every category of
 * its depth and recurses up or down to keep the rows a consistent chain, with each CallCategory
 * remembering its last chosen child in lastSelectedChildId. A view laid over the rows captures
 * every touch: vertical drags scroll the stack and snap to the row under the center through
 * selectPosition, while horizontal drags are replayed into the highlighted row. selectedPosition
 * and lastSelectedId are static, so every instance shares them and they survive a refresh.
 */
package com.dorvalia.LinkAid.support;

import android.annotation.SuppressLint;
import android.content.Context;
import android.os.Build;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.view.animation.DecelerateInterpolator;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;

import com.dorvalia.LinkAid.calls.CallCategory;

public class TreeSelectLayout extends RelativeLayout implements SelectorView.OnItemSelectedListener {

    public interface OnSelectionChangedListener {
        void onSelectionChanged(int newId);
    }

    final int itemHeight = LinkAidUtils.dpToPx(90.0F);
    LinearLayout container;
    int viewHeight;
    /**
     * Index of the highlighted row; -1 until the first selectPosition, which clamps it to 0 when
     * rows exist.
     */
    public static int selectedPosition = -1;
    /**
     * Row under the center during a vertical drag; it can differ from selectedPosition until the
     * finger lifts.
     */
    int currentIndex;
    SelectorView activeChild;
    // 0: idle, 1: horizontal drag forwarded to the selected row, 2: vertical scroll between rows
    int touchState = 0;
    /**
     * Category id last reported by selectPosition, which notifies the listener only when the id
     * changes.
     */
    public static int lastSelectedId;
    private OnSelectionChangedListener selectionListener;
    /**
     * Finger position and container offset at ACTION_DOWN, the base that drag offsets are measured
     * from.
     */
    float touchStartX, touchStartY, startTranslationY;

    public TreeSelectLayout(Context context, AttributeSet attrs) {
        super(context, attrs);
        init(context);
    }

    /**
     * Clamps index into the row range, moves emphasis from the old row, reports a changed id, then
     * animates the container so the chosen row sits centered. With no rows index ends at -1,
     * getChildAt returns null and only the animation runs.
     */
    private void selectPosition(int index) {
        if(index < 0) index = 0;
        if(index >= container.getChildCount()) index = container.getChildCount() - 1;
        if(selectedPosition != index) {
            SelectorView oldChild = (SelectorView) container.getChildAt(selectedPosition);
            if(oldChild != null) oldChild.setEmphasizeSelection(false);
            selectedPosition = index;
            currentIndex = index;
        }
        SelectorView child = (SelectorView) container.getChildAt(index);
        if(child != null) {
            child.setEmphasizeSelection(true);
            int newId = child.getSelectedId();
            if(lastSelectedId != newId && selectionListener != null) {
                selectionListener.onSelectionChanged(child.getSelectedId());
            }
            lastSelectedId = newId;
        }
        // Integer arithmetic: with viewHeight 900 and itemHeight 270, index 2 gives 630 / 2 - 540
        // = -225, so row 2 spans 315 to 585 and is centered on 450.
        float destTranslationY = (viewHeight - itemHeight) / 2 - itemHeight * index;
        container.animate().translationY(destTranslationY).setInterpolator(new DecelerateInterpolator()).start();
    }

    /**
     * Fills the row at depth with every category of that level and picks a default item; loadPrev
     * walks upward selecting parentId in the row above, loadNext walks downward under the selected
     * id using its remembered child. A parent with no categories at this depth removes this row
     * and every row below it.
     */
    private void loadChildren(int depth, int parentId, int nullItemId, int selectParentId, boolean loadPrev, boolean loadNext) {
        boolean isParentExpandable = false;
        for(CallCategory category : CallCategory.all) {
            if(category.level == depth && category.parentId == parentId) {
                isParentExpandable = true;
                break;
            }
        }
        if(isParentExpandable) {
            // Missing rows are created up to depth so getChildAt(depth) exists; each row is
            // registered with its own index, which comes back as the first argument of
            // onItemSelected.
            for(int i =container.getChildCount(); i <= depth; i++) {
                SelectorView selectorView = new SelectorView(getContext());
                selectorView.setOnItemSelectedListener(i, this);
                container.addView(selectorView, ViewGroup.LayoutParams.MATCH_PARENT, itemHeight);
            }
            SelectorView selectorView = (SelectorView) container.getChildAt(depth);
            selectorView.clearItems();
            int defaultSelectedIndex = -1;
            for (CallCategory category : CallCategory.all) {
                if(category.level != depth) continue;
                // When nullItemId is -1 the first category whose parent is parentId becomes the
                // default; otherwise only the category whose id equals nullItemId does, and item 0
                // is the fallback.
                if((defaultSelectedIndex == -1 && nullItemId == -1 && category.parentId == parentId) || category.id == nullItemId) defaultSelectedIndex = selectorView.items.size();
                selectorView.addItem(category.id, category.name, category.getColor());
            }
            int selectedId;
            if(defaultSelectedIndex != -1) selectedId = selectorView.items.get(defaultSelectedIndex).id;
            else {
                defaultSelectedIndex = 0;
                selectedId = selectorView.items.get(0).id;
            }
            selectorView.populate(defaultSelectedIndex, selectParentId);
            if(loadPrev && depth > 0) {
                CallCategory prevCategory = CallCategory.findById(parentId);
                if (prevCategory != null) {
                    prevCategory.lastSelectedChildId = selectedId;
                    // The upward recursion stops at depth 0 or when parentId has no category, and
                    // passes false for loadNext so it never turns back down.
                    loadChildren(depth - 1, prevCategory.parentId, parentId, selectParentId, true, false);
                }
            }
            if(loadNext) {
                CallCategory curCategory = CallCategory.findById(selectedId);
                if (curCategory != null) {
                    loadChildren(depth + 1, selectedId, curCategory.lastSelectedChildId, 0, false, true);
                }
            }
        } else {
            while(container.getChildAt(depth) != null) {
                // removeViewAt shifts later rows down to depth, so the loop clears every row from
                // depth to the end.
                container.removeViewAt(depth);
            }
        }
    }

    @Override
    public void onItemSelected(int index, int parentId, int position) {
        CallCategory parentCategory = CallCategory.findById(parentId);
        if(parentCategory != null) {
            CallCategory grandParentCategory = CallCategory.findById(parentCategory.parentId);
            if(grandParentCategory != null) {
                if(index > 0) {
                    int curParentId = ((SelectorView)container.getChildAt(index - 1)).getSelectedId();
                    int grandParentId = grandParentCategory.id;
                    if(curParentId != grandParentId) {
                        loadChildren(index - 1, grandParentCategory.parentId, grandParentId, 0, true, false);
                    }
                }
                // Recording the choice on its parent lets a later reload of that parent restore
                // it.
                grandParentCategory.lastSelectedChildId = parentId;
            }
            loadChildren(index + 1, parentId, parentCategory.lastSelectedChildId, 0, false, true);
        }

        if(selectionListener != null) {
            // The listener is called on every pick, even when the id has no CallCategory,
            // independently of the lastSelectedId check in selectPosition.
            selectionListener.onSelectionChanged(parentId);
        }
    }

    public void init(Context context) {
        // Clipping is off on both layers so rows translated outside the container's bounds still
        // draw.
        setClipChildren(false);
        container = new LinearLayout(context);
        container.setOrientation(LinearLayout.VERTICAL);
        container.setClipChildren(false);
        addView(container, ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        View captureView = new View(context);
        // Added after the container and filling the whole layout, this view sits on top and
        // receives all touches, so rows only see the events dispatched to them by hand below.
        addView(captureView, ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);
        captureView.setOnTouchListener(new OnTouchListener() {
            @SuppressLint("ClickableViewAccessibility")
            @Override
            public boolean onTouch(View view, MotionEvent event) {
                switch(event.getAction()) {
                    case MotionEvent.ACTION_DOWN: {
                        touchState = 0;
                        touchStartX = event.getX();
                        touchStartY = event.getY();
                        startTranslationY = container.getTranslationY();
                        // Claiming the down event is what makes later move and up events arrive
                        // here.
                        return true;
                    }
                    case MotionEvent.ACTION_MOVE: {
                        switch(touchState) {
                            case 0: {
                                // Horizontal movement beyond 10 pixels while staying within 10
                                // vertically starts forwarding to the highlighted row, beginning
                                // with a synthesized down event at the current point.
                                if (Math.abs(event.getX() - touchStartX) > 10 && Math.abs(event.getY() - touchStartY) <= 10) {
                                    touchState = 1;
                                    activeChild = (SelectorView) container.getChildAt(selectedPosition);
                                    if(activeChild != null) {
                                        MotionEvent delivery = MotionEvent.obtain(0, event.getEventTime(), MotionEvent.ACTION_DOWN, event.getX(), event.getY(), 0);
                                        activeChild.dispatchTouchEvent(delivery);
                                    }
                                }
                                // Vertical movement beyond 10 pixels starts a row scroll; both
                                // tests cannot pass on one event, and once forwarding has begun
                                // later moves never return to this state.
                                if (Math.abs(event.getY() - touchStartY) > 10) {
                                    touchState = 2;
                                }
                                break;
                            }
                            case 1: {
                                if(activeChild != null) {
                                    MotionEvent delivery = MotionEvent.obtain(0, event.getEventTime(), MotionEvent.ACTION_MOVE, event.getX(), event.getY(), 0);
                                    activeChild.dispatchTouchEvent(delivery);
                                }
                                break;
                            }
                            case 2: {
                                float dest = startTranslationY + (event.getY() - touchStartY);
                                container.setTranslationY(dest);

                                // Index of the row under the vertical center: with viewHeight 900,
                                // itemHeight 270 and dest -225, (450 + 225) / 270 = 2. Dragging
                                // past either end can give an index with no row, which getChildAt
                                // answers with null and selectPosition later clamps.
                                int expectedIndex = (int) (viewHeight / 2 - dest) / itemHeight;
                                if(currentIndex != expectedIndex) {
                                    SelectorView oldChild = (SelectorView) container.getChildAt(currentIndex);
                                    if(oldChild != null) oldChild.setEmphasizeSelection(false);
                                    currentIndex = expectedIndex;
                                    SelectorView newChild = (SelectorView) container.getChildAt(expectedIndex);
                                    if(newChild != null) newChild.setEmphasizeSelection(true);
                                }
                                break;
                            }
                        }
                        return false;
                    }
                    case MotionEvent.ACTION_UP:
                    case MotionEvent.ACTION_CANCEL: {
                        switch(touchState) {
                            case 1: {
                                if(activeChild != null) {
                                    MotionEvent delivery = MotionEvent.obtain(0, event.getEventTime(), MotionEvent.ACTION_UP, event.getX(), event.getY(), 0);
                                    activeChild.dispatchTouchEvent(delivery);
                                    activeChild = null;
                                }
                                break;
                            }
                            case 2: {
                                // Snaps to the row under the center, clamped, and notifies the
                                // listener if the category id changed.
                                selectPosition(currentIndex);
                                break;
                            }
                        }
                        touchState = 0;
                        return false;
                    }
                }
                return false;
            }
        });
        // One-shot listener: it removes itself on the first layout, records the measured height
        // that centering depends on, and builds the rows.
        getViewTreeObserver().addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
            @Override
            public void onGlobalLayout() {
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN)
                    getViewTreeObserver().removeOnGlobalLayoutListener(this);
                else
                    getViewTreeObserver().removeGlobalOnLayoutListener(this);
                viewHeight = getHeight();
                refresh();
            }
        });
    }

    /**
     * Rebuilds from the root: depth 0 under parent 0 with nullItemId -1 picks the first root
     * category, and loadNext follows each remembered child down. The shared selectedPosition is
     * then reapplied, clamped to the new row count.
     */
    public void refresh() {
        container.removeAllViews();
        loadChildren(0, 0, -1, 0, false, true);
        selectPosition(selectedPosition);
    }

    public int getSelectedId() {
        SelectorView child = (SelectorView) container.getChildAt(selectedPosition);
        // Returns -1 when no row is highlighted.
        return child == null ? -1 : child.getSelectedId();
    }

    public void setOnTreeSelectionChangedListener(OnSelectionChangedListener selectionListener) {
        this.selectionListener = selectionListener;
    }
}
