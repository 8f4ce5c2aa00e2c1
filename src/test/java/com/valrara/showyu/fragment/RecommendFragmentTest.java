/*
 * Robolectric tests for the recommend tab. The first clicks each of four tag views and checks that
 * exactly one page in the container is visible, and that both its list and the article table hold
 * just that tag's titles. The second binds two cursor rows to one ShoulaArticleAdapter holder and
 * checks that the label layout is hidden after the second. shown collects the container's visible
 * children, and rowTexts with texts gathers every TextView string in a page's list rows.
 */
package com.valrara.showyu.fragment;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.database.Cursor;
import android.database.MatrixCursor;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.TextView;

import com.valrara.showyu.R;
import com.valrara.showyu.ShowApp;
import com.valrara.showyu.TestSupport;
import com.valrara.showyu.activity.MainActivity;
import com.valrara.showyu.adapter.ShoulaArticleAdapter;
import com.valrara.showyu.provider.ShowyuContract;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class RecommendFragmentTest {

    @Test
    public void eachOfTheFourTagsShowsOnlyItsOwnList() {
        TestSupport.login("13800000002", "123456");
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        // Clicking rl_2 opens the recommend page. Its tag views exist only once the page is built,
        // so the test polls for the first one.
        main.findViewById(R.id.rl_2).performClick();
        TestSupport.waitFor("recommend tab", () -> main.findViewById(R.id.tv_tag_meifu) != null);
        int[] tags = {R.id.tv_tag_meifu, R.id.tv_tag_zhuanyemeinv, R.id.tv_tag_valrara, R.id.tv_tag_shoula};
        // appIds and titles are parallel to tags: tag i lists articles whose appid is appIds[i].
        // For example, the fourth tag reads appid 1 and expects two titles.
        String[] appIds = {"2", "3", "4", "1"};
        List<List<String>> titles = Arrays.asList(Arrays.asList("敏感肌护理要点"), Arrays.asList("专业美容师的一天"),
                Arrays.asList("春季养生小贴士"), Arrays.asList("三招告别小肚腩", "晚餐怎么吃不长胖"));
        ViewGroup container = main.findViewById(R.id.fragment_container_2);
        for (int i = 0; i < tags.length; i++) {
            main.findViewById(tags[i]).performClick();
            List<String> want = titles.get(i);
            // Polls until only one page is visible and its rows contain every expected title,
            // since the list fills after the click.
            TestSupport.waitFor("list " + appIds[i], () -> shown(container).size() == 1
                    && rowTexts(shown(container).get(0)).containsAll(want));
            RecyclerView list = shown(container).get(0).findViewById(R.id.my_list);
            assertEquals(want.size(), list.getAdapter().getItemCount());
            // For that appid, the article table must hold the same count and no title outside the
            // expected list.
            try (Cursor c = main.getContentResolver().query(ShowyuContract.ArticleTable.TABLE_URI, null, "appid=?",
                    new String[]{appIds[i]}, null)) {
                assertEquals(want.size(), c.getCount());
                while (c.moveToNext()) assertTrue(want.contains(c.getString(c.getColumnIndex("title"))));
            }
        }
        // After all four tags, the container holds four pages, one per tag, of which only one was
        // visible at each step.
        assertEquals(4, container.getChildCount());
    }

    @Test
    public void aReboundShoulaRowDropsTheLabelsOfTheRowBefore() {
        ShoulaArticleAdapter adapter = new ShoulaArticleAdapter(ShowApp.sInstance, null);
        // One holder is bound twice, as happens when a row is recycled.
        RecyclerView.ViewHolder holder = adapter.onCreateViewHolder(new FrameLayout(ShowApp.sInstance), 0);
        MatrixCursor rows = new MatrixCursor(new String[]{"title", "view_size", "praise_size", "reply_size", "label", "create_time", "icon_1"});
        // Row a carries a JSON label array and row b a null label. After b is bound, the label
        // layout must be gone even though a had a label.
        rows.addRow(new Object[]{"a", "1", "1", "1", "[\"瘦身\"]", 0, null});
        rows.addRow(new Object[]{"b", "1", "1", "1", null, 0, null});
        rows.moveToFirst();
        adapter.bindView(holder, rows);
        rows.moveToNext();
        adapter.bindView(holder, rows);
        assertEquals(View.GONE, holder.itemView.findViewById(R.id.ll_label).getVisibility());
    }

    /**
     * Several pages stay in the container, so visibility is what picks out the one on screen.
     */
    private static List<View> shown(ViewGroup container) {
        List<View> out = new ArrayList<>();
        for (int i = 0; i < container.getChildCount(); i++) {
            if (container.getChildAt(i).getVisibility() == View.VISIBLE) out.add(container.getChildAt(i));
        }
        return out;
    }

    private static List<String> rowTexts(View page) {
        RecyclerView list = page.findViewById(R.id.my_list);
        List<String> out = new ArrayList<>();
        // A null adapter yields an empty list rather than an exception, and a null row is skipped.
        for (int i = 0; list.getAdapter() != null && i < list.getAdapter().getItemCount(); i++) {
            View row = TestSupport.row(list, i);
            if (row != null) texts(row, out);
        }
        return out;
    }

    /**
     * Recurses through every ViewGroup child depth first, adding each TextView's text in child
     * order.
     */
    private static void texts(View v, List<String> out) {
        if (v instanceof TextView) out.add(((TextView) v).getText().toString());
        for (int i = 0; v instanceof ViewGroup && i < ((ViewGroup) v).getChildCount(); i++) texts(((ViewGroup) v).getChildAt(i), out);
    }
}
