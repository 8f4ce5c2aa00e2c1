/*
 * Exercises MyRecyclerView with headers and GridAdapter, and MyImageSwitcher with its dot
 * indicator. texts builds a plain adapter of count TextViews reading "item" plus the position. The
 * grid test packs seven items into rows of three behind one header and checks layout values and
 * click positions. The switcher test advances the main looper clock to see the automatic slide and
 * the dots that follow it.
 */
package com.support.libs.widgets;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.os.Looper;
import android.os.SystemClock;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.support.libs.R;
import com.support.libs.adapter.GridAdapter;
import com.support.libs.adapter.HeaderFooterAdapter;
import com.valrara.showyu.TestSupport;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class ListWidgetsTest {

    /**
     * Each view holder is a bare TextView, so rows can be read back by their text.
     */
    static RecyclerView.Adapter<RecyclerView.ViewHolder> texts(final int count) {
        return new RecyclerView.Adapter<RecyclerView.ViewHolder>() {
            @Override
            public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int type) {
                return new RecyclerView.ViewHolder(new TextView(parent.getContext())) {
                };
            }

            @Override
            public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
                ((TextView) holder.itemView).setText("item" + position);
            }

            @Override
            public int getItemCount() {
                return count;
            }
        };
    }

    @Test
    public void gridPacksColumnsWithSpacingAndClicksGiveTheItemAfterTheHeader() {
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        MyRecyclerView list = new MyRecyclerView(activity);
        list.setLayoutManager(new LinearLayoutManager(activity));
        TextView header = new TextView(activity);
        header.setText("header");
        list.addHeader(header);
        // Three columns over seven items give three grid rows, and the last row holds only item6.
        GridAdapter grid = new GridAdapter(activity, 3, texts(7));
        grid.setItemSize(50, 60);
        // Argument order, as the assertions below show: left 1, right 2, top 3, bottom 4, divider
        // width 5.
        grid.setPaddingAndDivider(1, 2, 3, 4, 5);
        list.setAdapter(grid);
        final List<Integer> clicks = new ArrayList<>();
        list.setOnItemClickListener(new HeaderFooterAdapter.ItemClickListener() {
            @Override
            public void onItemClick(View v, int pos) {
                clicks.add(pos);
            }

            @Override
            public void onItemLongClick(View v, int pos) {
            }
        });
        activity.setContentView(list);
        shadowOf(Looper.getMainLooper()).idle();

        // One header plus three grid rows.
        assertEquals(4, list.getAdapter().getItemCount());
        assertEquals("header", ((TextView) TestSupport.row(list, 0)).getText().toString());
        LinearLayout last = (LinearLayout) TestSupport.row(list, 3);
        assertEquals(Arrays.asList(1, 3, 2, 4), Arrays.asList(last.getPaddingLeft(), last.getPaddingTop(),
                last.getPaddingRight(), last.getPaddingBottom()));
        assertEquals(3, last.getChildCount());
        assertEquals("item6", ((TextView) last.getChildAt(0)).getText().toString());
        // Cells past the last item stay in the row but are GONE, so every row has three children.
        assertEquals(View.GONE, last.getChildAt(1).getVisibility());
        assertEquals(50, last.getChildAt(0).getLayoutParams().width);
        assertEquals(60, last.getChildAt(0).getLayoutParams().height);
        assertEquals(5, last.getDividerDrawable().getIntrinsicWidth());

        ((LinearLayout) TestSupport.row(list, 2)).getChildAt(1).performClick();
        // The tap above is on grid row 1, cell 1, which is item 4. The listener gets 5, the
        // position counted with the header in front.
        assertEquals(Arrays.asList(5), clicks);

        TextView second = new TextView(activity);
        // A header added after the adapter is set goes in after the first header and shows once
        // the looper runs.
        list.addHeader(second);
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(second, TestSupport.row(list, 1));
    }

    @Test
    public void imageSwitcherSlidesWithDotsAndClickGivesThePosition() {
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        LinearLayout root = new LinearLayout(activity);
        root.setOrientation(LinearLayout.VERTICAL);
        MyImageSwitcher switcher = new MyImageSwitcher(activity);
        LinearLayout dots = new LinearLayout(activity);
        root.addView(switcher, new LinearLayout.LayoutParams(300, 150));
        root.addView(dots);
        switcher.setDotLayout(dots);
        // The dot layout gets one dot per image, with the current one activated.
        switcher.setShowIndicator(true);
        final int[] clicked = {-1};
        switcher.setOnClickListener(v -> clicked[0] = ((MyImageSwitcher) v).getPosition());
        switcher.showImages(Arrays.asList(R.drawable.ic_back, R.drawable.audio_record_0, R.drawable.audio_record_1), 0);
        activity.setContentView(root);
        shadowOf(Looper.getMainLooper()).idle();

        assertEquals(3, dots.getChildCount());
        assertTrue(dots.getChildAt(0).isActivated());
        // Advancing the clock by 3.1 seconds moves to the next image. The dots follow, and the
        // shown view's drawable is the second resource.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(3100));
        assertEquals(1, switcher.getPosition());
        assertTrue(dots.getChildAt(1).isActivated());
        assertFalse(dots.getChildAt(0).isActivated());
        assertEquals(R.drawable.audio_record_0,
                shadowOf(((android.widget.ImageView) switcher.getCurrentView()).getDrawable()).getCreatedFromResId());

        long t = SystemClock.uptimeMillis();
        // A down and an up at the same point with no move count as a click. The switcher's click
        // listener then reads the current position.
        switcher.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, 50, 50, 0));
        switcher.dispatchTouchEvent(MotionEvent.obtain(t, t + 50, MotionEvent.ACTION_UP, 50, 50, 0));
        assertEquals(1, clicked[0]);
        // An empty list leaves the current position as it was.
        switcher.showImages(new ArrayList<>(), 0);
        assertEquals(1, switcher.getPosition());
    }
}
