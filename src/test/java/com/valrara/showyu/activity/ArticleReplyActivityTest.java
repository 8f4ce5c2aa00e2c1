package com.valrara.showyu.activity;

import static org.junit.Assert.assertEquals;

import android.content.Intent;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.TextView;

import com.valrara.showyu.R;
import com.valrara.showyu.TestSupport;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/**
 * Opens the reply list for article 101 with app id 1, the same extras the Shoula detail screen
 * passes. It checks each reply row's author and text against the local server's data, in list
 * order.
 */
@RunWith(RobolectricTestRunner.class)
public class ArticleReplyActivityTest {

    @Test
    public void listsTheArticlesRepliesWithTheirAuthors() {
        TestSupport.login("13800000002", "123456");
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), ArticleReplyActivity.class)
                .putExtra("articleId", "101").putExtra("appId", "1");
        ArticleReplyActivity a = Robolectric.buildActivity(ArticleReplyActivity.class, intent).setup().get();
        RecyclerView list = a.findViewById(R.id.my_list);
        // The wait needs two adapter items and also row 1 laid out, because the count can change
        // before the rows exist.
        TestSupport.waitFor("replies", () -> list.getAdapter() != null && list.getAdapter().getItemCount() == 2
                && TestSupport.row(list, 1) != null);
        String[][] rows = {{"阿丽", "收藏了。"}, {"小美", "坚持了两周，效果不错！"}};
        // Rows are checked by position, so the order the server returns the replies in matters.
        for (int i = 0; i < rows.length; i++) {
            View row = TestSupport.row(list, i);
            assertEquals(rows[i][0], ((TextView) row.findViewById(R.id.question_name)).getText().toString());
            assertEquals(rows[i][1], ((TextView) row.findViewById(R.id.question_content)).getText().toString());
        }
    }
}
