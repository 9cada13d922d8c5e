/*
 * Exercises the app's shared support views one at a time, mostly by building each view directly in
 * a bare Activity or with the context from AppTest and then feeding it raw touch events or layout
 * callbacks. Results come out through listeners that append to lists, through the views' child
 * text, or through a drawn bitmap. Tests that rely on static state, namely CallCategory.all,
 * TreeSelectLayout's selection fields and the default Locale, set that state up themselves and put
 * it back afterwards, because it outlives a single test.
 */
package com.dorvalia.LinkAid;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Rect;
import android.graphics.drawable.GradientDrawable;
import android.os.Bundle;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.dorvalia.LinkAid.calls.CallCategory;
import com.dorvalia.LinkAid.support.ArtCircleProgress;
import com.dorvalia.LinkAid.support.KeyboardVisibilityHelper;
import com.dorvalia.LinkAid.support.LocaleHelper;
import com.dorvalia.LinkAid.support.PopupActivity;
import com.dorvalia.LinkAid.support.RatioBoxLayout;
import com.dorvalia.LinkAid.support.RowTouchHandler;
import com.dorvalia.LinkAid.support.SelectSlideLayout;
import com.dorvalia.LinkAid.support.SelectorView;
import com.dorvalia.LinkAid.support.SortedListAdapter;
import com.dorvalia.LinkAid.support.TreeSelectLayout;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.GraphicsMode;

import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Locale;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** Rules of the shared views that the screens' jobs rest on. */
public class SharedViewsTest extends AppTest {

    @Test
    public void aDialogIsRecreatedWhenTheLanguageChangedWhileItWasAway() {
        // Saved so the finally block can restore the default locale for later tests.
        Locale before = Locale.getDefault();
        try {
            ActivityController<PopupActivity> controller =
                    Robolectric.buildActivity(PopupActivity.class, new Intent().putExtra("cid", 1)).setup();
            PopupActivity first = controller.get();
            // The language changes while the dialog is paused; resume must notice the change and
            // recreate it.
            controller.pause();
            // Picks ko when the language is already ja, so the call always changes the language.
            LocaleHelper.setLocale(context(), "ja".equals(before.getLanguage()) ? "ko" : "ja");
            controller.resume();
            idle();
            assertNotSame(first, controller.get());
        } finally {
            Locale.setDefault(before);
        }
    }

    private static void touch(View view, int action, float x, float y) {
        long t = SystemClock.uptimeMillis();
        // Goes straight to the given view rather than through the window, so x and y are in that
        // view's own coordinates.
        view.dispatchTouchEvent(MotionEvent.obtain(t, t, action, x, y, 0));
    }

    @Test
    public void draggingTheTopRowToAnotherGroupShowsThatGroupsFirstChildBelow() {
        // Static category list shared with the app, cleared before and after so other tests see it
        // empty.
        CallCategory.all.clear();
        CallCategory.all.addAll(Arrays.asList(new CallCategory(1, "A", 0, 0, 0), new CallCategory(3, "A1", 1, 1, 1),
                new CallCategory(2, "B", 0, 0, 2), new CallCategory(4, "B1", 2, 1, 3)));
        // Static selection state, reset so the tree starts from its default selection.
        TreeSelectLayout.selectedPosition = -1;
        TreeSelectLayout.lastSelectedId = 0;
        Activity host = Robolectric.buildActivity(Activity.class).setup().get();
        TreeSelectLayout tree = new TreeSelectLayout(host, null);
        final ArrayList<Integer> picked = new ArrayList<>();
        tree.setOnTreeSelectionChangedListener(new TreeSelectLayout.OnSelectionChangedListener() {
            @Override
            public void onSelectionChanged(int newId) {
                picked.add(newId);
            }
        });
        host.setContentView(tree, new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, 400));
        idle();
        tree.requestLayout();
        idle();
        ViewGroup rows = (ViewGroup) tree.getChildAt(0);
        // Two rows shown, with id 1 selected at first.
        assertEquals(2, rows.getChildCount());
        assertEquals(1, tree.getSelectedId());

        // A horizontal drag of one card width over the top row picks its second card.
        View overlay = tree.getChildAt(1);
        // Width of the first card in the top row, the distance of one step.
        float width = ((ViewGroup) ((ViewGroup) rows.getChildAt(0)).getChildAt(0)).getChildAt(0).getWidth();
        touch(overlay, MotionEvent.ACTION_DOWN, 200, 50);
        // A 20 px move first, then one full card width further left.
        touch(overlay, MotionEvent.ACTION_MOVE, 180, 50);
        touch(overlay, MotionEvent.ACTION_MOVE, 180 - width, 50);
        touch(overlay, MotionEvent.ACTION_UP, 180 - width, 50);
        idle();
        // The listener got 1 as well as 2, so the starting selection is reported too.
        assertEquals(Arrays.asList(1, 2), picked);
        assertEquals(2, tree.getSelectedId());
        // The second row now shows card 4.
        assertEquals(4, ((SelectorView) rows.getChildAt(1)).getSelectedId());
        CallCategory.all.clear();
    }

    /** A tap at the middle of target, which lies inside list, with screen coordinates as raw ones. */
    private static void tap(RecyclerView list, View target) {
        int[] at = new int[2], origin = new int[2];
        target.getLocationOnScreen(at);
        list.getLocationOnScreen(origin);
        float x = at[0] + target.getWidth() / 2f, y = at[1] + target.getHeight() / 2f;
        long t = SystemClock.uptimeMillis();
        for (int action : new int[]{MotionEvent.ACTION_DOWN, MotionEvent.ACTION_UP}) {
            // DOWN is 0 and UP is 1, so DOWN is stamped t and UP t + 50.
            MotionEvent event = MotionEvent.obtain(t, t + 50 * action, action, x, y, 0);
            // Sets x and y relative to the list while the raw coordinates stay on screen.
            event.setLocation(x - origin[0], y - origin[1]);
            list.dispatchTouchEvent(event);
        }
    }

    @Test
    public void aRowTapGoesToTheRowUnlessItHitsAnEnabledImageButton() {
        final Activity host = Robolectric.buildActivity(Activity.class).setup().get();
        final RecyclerView list = new RecyclerView(host);
        list.setLayoutManager(new LinearLayoutManager(host));
        list.setAdapter(new RecyclerView.Adapter<RecyclerView.ViewHolder>() {
            @Override
            public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
                LinearLayout row = new LinearLayout(host);
                ImageButton button = new ImageButton(host);
                button.setId(R.id.btn_ok);
                // Each row is a 60 by 60 button followed by 200 by 60 text.
                row.addView(button, 60, 60);
                row.addView(new TextView(host), 200, 60);
                return new RecyclerView.ViewHolder(row) {};
            }

            @Override
            public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
                // Only the third row's button is disabled.
                holder.itemView.findViewById(R.id.btn_ok).setEnabled(position != 2);
            }

            @Override
            public int getItemCount() {
                return 3;
            }
        });
        final ArrayList<String> actions = new ArrayList<>();
        list.addOnItemTouchListener(new RowTouchHandler(host, list, new RowTouchHandler.OnRowActionListener() {
            public void onItemClick(View v, int position) { actions.add("row " + position); }
            public void onItemLongClick(View v, int position) { actions.add("long " + position); }
            public void onButtonClick(int buttonId, int position) { actions.add((buttonId == R.id.btn_ok ? "button " : "? ") + position); }
        }));
        host.setContentView(list);
        idle();
        ViewGroup second = (ViewGroup) list.getChildAt(1), third = (ViewGroup) list.getChildAt(2);
        tap(list, second.getChildAt(1));
        tap(list, second.getChildAt(0));
        tap(list, third.getChildAt(0));
        // Text tap gives the row, an enabled button gives the button, a disabled button gives the
        // row.
        assertEquals(Arrays.asList("row 1", "button 1", "row 2"), actions);
    }

    public static class KeyboardHost extends Activity implements KeyboardVisibilityHelper.KeyboardListener {
        final ArrayList<String> events = new ArrayList<>();
        final Rect visible = new Rect();

        @Override
        protected void onCreate(Bundle savedInstanceState) {
            super.onCreate(savedInstanceState);
            // Reports the test's rect as the visible frame, so the test decides how much the
            // keyboard seems to cover.
            setContentView(new FrameLayout(this) {
                @Override
                public void getWindowVisibleDisplayFrame(Rect outRect) {
                    outRect.set(visible);
                }
            });
            KeyboardVisibilityHelper.attach(this);
        }

        public void onKeyboardShown() { events.add("shown"); }
        public void onKeyboardHidden() { events.add("hidden"); }
    }

    @Test
    public void aDropOfMoreThanAQuarterOfTheScreenIsTheKeyboard() {
        KeyboardHost host = Robolectric.buildActivity(KeyboardHost.class).setup().get();
        idle();
        View content = ((ViewGroup) host.findViewById(android.R.id.content)).getChildAt(0);
        int height = content.getRootView().getHeight();
        // Bottoms: full height gives hidden; half gives shown; 5/8 is still a drop over a quarter,
        // so no second shown; full height again gives hidden.
        for (int bottom : new int[]{height, height / 2, height * 5 / 8, height}) {
            host.visible.bottom = bottom;
            // Fires the global-layout callback by hand after each change.
            content.getViewTreeObserver().dispatchOnGlobalLayout();
        }
        assertEquals(Arrays.asList("hidden", "shown", "hidden"), host.events);
    }

    @Test
    public void ratioLabelsArePercentsAddingUpTo100() {
        RatioBoxLayout bar = new RatioBoxLayout(context(), null);
        // Weights 1, 0, 1, 1: the zero segment gets no child and the other three a third each.
        bar.addSegment(0xff0000ff, 1);
        bar.addSegment(0xff00ff00, 0);
        bar.addSegment(0xffff0000, 1);
        bar.addSegment(0xffffff00, 1);
        bar.rebuild();
        ArrayList<String> labels = new ArrayList<>();
        for (int i = 0; i < bar.getChildCount(); i++)
            labels.add(((TextView) ((ViewGroup) bar.getChildAt(i)).getChildAt(1)).getText().toString());
        // Each third is 33.33; the labels 34, 33, 33 add up to 100.
        assertEquals(Arrays.asList("34", "33", "33"), labels);
        bar.clear();
        bar.rebuild();
        // After clear, one child remains with the text "no data".
        assertEquals("no data", ((TextView) ((ViewGroup) bar.getChildAt(0)).getChildAt(1)).getText().toString());
    }

    @Test
    public void cardsKeepTheirOwnColoursAndADragReportsThePickedIndex() {
        Activity host = Robolectric.buildActivity(Activity.class).setup().get();
        SelectorView row = new SelectorView(host);
        final ArrayList<Integer> picked = new ArrayList<>();
        // Tag 7 comes back as the first argument of the callback.
        row.setOnItemSelectedListener(7, new SelectorView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(int tag, int id, int index) {
                picked.addAll(Arrays.asList(tag, id, index));
            }
        });
        int[] colours = {0xFFE57373, 0xFF81C784, 0xFF64B5F6};
        for (int i = 0; i < colours.length; i++)
            row.addItem(10 + i, "G" + i, colours[i]);
        host.setContentView(row, new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, 200));
        row.populate(0, 0);
        idle();
        ViewGroup cards = (ViewGroup) row.getChildAt(0);
        for (int i = 0; i < colours.length; i++) {
            View box = ((ViewGroup) cards.getChildAt(i)).getChildAt(1);
            // Each card's box keeps its own fill colour.
            assertEquals(colours[i], ((GradientDrawable) box.getBackground()).getColor().getDefaultColor());
        }
        float width = cards.getChildAt(0).getWidth();
        touch(row, MotionEvent.ACTION_DOWN, 200, 50);
        touch(row, MotionEvent.ACTION_MOVE, 200 - width, 50);
        touch(row, MotionEvent.ACTION_UP, 200 - width, 50);
        // One card width left from x 200 picks index 1: tag 7, id 11, index 1.
        assertEquals(Arrays.asList(7, 11, 1), picked);
    }

    @Test
    public void aTouchOnASliderWithoutItemsLeavesItNotSet() {
        Activity host = Robolectric.buildActivity(Activity.class).setup().get();
        SelectSlideLayout slider = new SelectSlideLayout(host);
        host.setContentView(slider, new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, 200));
        // Sets -99 on a slider that has no items.
        slider.setSlidePosition(-99);
        idle();
        touch(slider, MotionEvent.ACTION_DOWN, 100, 40);
        touch(slider, MotionEvent.ACTION_UP, 100, 40);
        // After the tap the label still reads not set.
        assertEquals("Set cycle : Not set", ((TextView) slider.getChildAt(2)).getText().toString());
    }

    @Test
    public void reapplyingTheFilterDropsAnItemRemovedFromTheList() {
        ArrayList<String> names = new ArrayList<>(Arrays.asList("Kim", "Lee", "Park"));
        SortedListAdapter<String, SortedListAdapter.BoundViewHolder> adapter =
                new SortedListAdapter<String, SortedListAdapter.BoundViewHolder>(context(), String.class, names) {
            @Override
            protected boolean areItemsTheSame(String oldItem, String newItem) {
                return oldItem.equals(newItem);
            }

            @Override
            public SortedListAdapter.BoundViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
                return null;
            }
        };
        adapter.setComparator(String.CASE_INSENSITIVE_ORDER);
        // Removes Lee from the backing list itself, without telling the adapter.
        names.remove("Lee");
        adapter.applyFilter();
        assertEquals(2, adapter.getItemCount());
        // applyFilter rereads the list: Kim and Park remain in case-insensitive order.
        assertEquals("Park", adapter.getItem(1));
    }

    private static Bitmap drawn(View view) {
        // Runs 3 s of main-looper time so an animated setProgress has reached its end before
        // drawing.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(3));
        Bitmap bitmap = Bitmap.createBitmap(view.getWidth(), view.getHeight(), Bitmap.Config.ARGB_8888);
        view.draw(new Canvas(bitmap));
        return bitmap;
    }

    @Test
    @GraphicsMode(GraphicsMode.Mode.NATIVE)
    public void progressAboveTheMaximumDrawsTheFullRing() {
        ArtCircleProgress ring = new ArtCircleProgress(context(), null);
        int size = View.MeasureSpec.makeMeasureSpec(400, View.MeasureSpec.EXACTLY);
        ring.measure(size, size);
        // Measured and laid out by hand at 400 by 400, with no window.
        ring.layout(0, 0, 400, 400);
        ring.setMaxProgress(100);
        ring.setProgress(100, true);
        Bitmap full = drawn(ring);
        ring.setProgress(125, true);
        // 125 against a maximum of 100 draws exactly as 100 does.
        assertTrue(drawn(ring).sameAs(full));
    }
}
