/*
 * Drives the points screen against the test server: a fresh login exchanges one item, then the
 * activity is built with a page size of one, so the second point change can only appear after
 * scrolling to the end. Row 0 carries the points, the user's name and a button to the exchange
 * screen. Later rows are single point changes, newest first. The page size is a static shared by
 * list fragments, so the @After hook puts it back to 20.
 */
package com.valrara.showyu.activity;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.TextView;

import com.support.libs.fragment.BaseListFragment;
import com.valrara.showyu.R;
import com.valrara.showyu.ShowApp;
import com.valrara.showyu.TestSupport;
import com.valrara.showyu.model.User;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

/** Points record: the user's points and the paged list of point changes. */
@RunWith(RobolectricTestRunner.class)
public class ScoreActivityTest {

    @After
    public void restorePageSize() {
        // pageSize is static, so a value left at 1 would carry into any later test that builds a
        // list.
        BaseListFragment.pageSize = 20;
    }

    /**
     * The cast assumes the id names a TextView inside that row.
     */
    private static String text(RecyclerView list, int position, int id) {
        return ((TextView) TestSupport.row(list, position).findViewById(id)).getText().toString();
    }

    @Test
    public void showsThePointsAndPagesThePointChanges() throws Exception {
        User user = TestSupport.freshLogin();
        TestSupport.call("shop/exchange_item", "token=" + user.token + "&item_id=1&name=a&address=b&phone=13912345678");
        // The cached score is set to 100 and marked not loaded, so the 50 expected below can only
        // come from the server, not from this preset value.
        ShowApp.sScore = 100;
        ShowApp.sScoreInit = false;
        // With one change per page, page 1 holds row 0 plus the exchange (2 items), and page 2
        // adds the registration bonus (3 items).
        BaseListFragment.pageSize = 1;
        ScoreActivity score = Robolectric.buildActivity(ScoreActivity.class).setup().get();
        RecyclerView list = score.findViewById(R.id.my_list);
        TestSupport.waitFor("page 1", () -> list.getAdapter().getItemCount() == 2);
        TestSupport.waitFor("the points", () -> text(list, 0, R.id.tv_score).equals("积分：50"));
        assertEquals("测试", text(list, 0, R.id.tv_name));
        assertEquals("兑换补水面膜", text(list, 1, R.id.tv_name));
        assertEquals("-50", text(list, 1, R.id.tv_score));

        TestSupport.scrollEnd(list);
        TestSupport.waitFor("page 2", () -> list.getAdapter().getItemCount() == 3);
        assertEquals("新用户注册", text(list, 2, R.id.tv_name));
        assertEquals("+100", text(list, 2, R.id.tv_score));

        // The button on row 0 must open the exchange screen.
        TestSupport.row(list, 0).findViewById(R.id.tv_duihuan).performClick();
        assertEquals(DuihuanquActivity.class.getName(), shadowOf(score).getNextStartedActivity().getComponent().getClassName());
    }
}
