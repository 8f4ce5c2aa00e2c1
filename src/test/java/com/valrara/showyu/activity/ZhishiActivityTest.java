/*
 * Covers the knowledge section against the test server after logging in as a fixed test account.
 * It checks the paged article list and the article screen, which shows either a picture pager
 * (layout rl_1) or a web page (layout rl_2), depending on the article. The list runs with a page
 * size of 2, and @After puts the static back to 20. A paged article must keep its current page
 * when the activity is recreated, step its counter and caption page by page, and open the
 * article's web page only when its last picture is tapped.
 */
package com.valrara.showyu.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.support.v4.view.ViewPager;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.webkit.WebView;
import android.widget.ImageView;
import android.widget.TextView;

import com.support.libs.fragment.BaseListFragment;
import com.valrara.showyu.R;
import com.valrara.showyu.TestSupport;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

/** Knowledge: the paged article list and the two kinds of article. */
@RunWith(RobolectricTestRunner.class)
public class ZhishiActivityTest {

    @After
    public void restorePageSize() {
        // pageSize is static, so it must not leak into later list tests.
        BaseListFragment.pageSize = 20;
    }

    @Test
    public void listPagesTheArticlesAndARowOpensItsArticle() throws Exception {
        TestSupport.login("13800000001", "123456");
        // With 2 per page, page 1 gives 3 adapter items, one more than the page size, and
        // scrolling to the end adds one for 4.
        BaseListFragment.pageSize = 2;
        ZhishiActivity zhishi = Robolectric.buildActivity(ZhishiActivity.class).setup().get();
        RecyclerView list = zhishi.findViewById(R.id.my_list);
        TestSupport.waitFor("page 1", () -> list.getAdapter().getItemCount() == 3);
        // Covers load asynchronously, so the test waits for a drawable on row 1.
        TestSupport.waitFor("the cover", () -> ((ImageView) TestSupport.row(list, 1)
                .findViewById(R.id.img_zhishi)).getDrawable() != null);
        TestSupport.scrollEnd(list);
        TestSupport.waitFor("page 2", () -> list.getAdapter().getItemCount() == 4);

        // Row 3, added by page 2, must open the detail screen with its id as a string extra.
        TestSupport.row(list, 3).performClick();
        Intent article = shadowOf(zhishi).getNextStartedActivity();
        assertEquals(ZhishiDetailActivity.class.getName(), article.getComponent().getClassName());
        assertEquals("3", article.getStringExtra("id"));
    }

    /**
     * Waiting for the given layout to show tells which kind of article the server answered with.
     */
    private ZhishiDetailActivity open(String id, int shown) {
        ZhishiDetailActivity article = Robolectric.buildActivity(ZhishiDetailActivity.class,
                new Intent().putExtra("id", id)).setup().get();
        TestSupport.waitFor("article " + id, () -> article.findViewById(shown).getVisibility() == View.VISIBLE);
        return article;
    }

    @Test
    public void pagedArticleKeepsItsPageOnRotation() throws Exception {
        TestSupport.login("13800000001", "123456");
        ActivityController<ZhishiDetailActivity> c = Robolectric.buildActivity(ZhishiDetailActivity.class,
                new Intent().putExtra("id", "1")).setup();
        // rl_1 is the layout the paged article uses.
        TestSupport.waitFor("article", () -> c.get().findViewById(R.id.rl_1).getVisibility() == View.VISIBLE);
        ((ViewPager) c.get().findViewById(R.id.viewPager)).setCurrentItem(1, false);
        // recreate() destroys and rebuilds the activity, as a rotation would; it must come back on
        // page 2 with the counter at 2/2.
        c.recreate();
        TestSupport.waitFor("article again", () -> c.get().findViewById(R.id.rl_1).getVisibility() == View.VISIBLE);
        assertEquals(1, ((ViewPager) c.get().findViewById(R.id.viewPager)).getCurrentItem());
        assertEquals("2/2", ((TextView) c.get().findViewById(R.id.tv_page)).getText().toString());
    }

    @Test
    public void webArticleLoadsItsUrl() throws Exception {
        TestSupport.login("13800000001", "123456");
        ZhishiDetailActivity article = open("2", R.id.rl_2);
        assertEquals("http://api.example/showyu/pages/article_2.html",
                shadowOf((WebView) article.findViewById(R.id.webView)).getLastLoadedUrl());
    }

    @Test
    public void pagedArticleShowsEachPageAndItsLastPageOpensTheWebPage() throws Exception {
        TestSupport.login("13800000001", "123456");
        ZhishiDetailActivity article = open("1", R.id.rl_1);
        ViewPager pager = article.findViewById(R.id.viewPager);
        TextView page = article.findViewById(R.id.tv_page), caption = article.findViewById(R.id.tv_description);
        assertEquals(2, pager.getAdapter().getCount());
        assertEquals("1/2", page.getText().toString());
        assertEquals("冬季空气干燥，补水是第一步。", caption.getText().toString());
        // Pages are ImageView children of the pager, so the test waits for both and for the first
        // picture.
        TestSupport.waitFor("the pictures", () -> pager.getChildCount() == 2
                && ((ImageView) pager.getChildAt(0)).getDrawable() != null);
        pager.getChildAt(0).performClick();
        // Tapping a page that is not the last must start nothing.
        assertNull("not the last page yet", shadowOf(article).getNextStartedActivity());

        pager.setCurrentItem(1, false);
        // An always-true condition makes this a single pass of waitFor before the counter is read.
        TestSupport.waitFor("page 2", () -> true);
        assertEquals("2/2", page.getText().toString());
        assertEquals("睡前敷一片面膜，肌肤更水润。", caption.getText().toString());
        // Only the last page's tap opens WebViewActivity, with that article's page url.
        pager.getChildAt(1).performClick();
        Intent web = shadowOf(article).getNextStartedActivity();
        assertEquals(WebViewActivity.class.getName(), web.getComponent().getClassName());
        assertEquals("http://api.example/showyu/pages/article_1.html", web.getStringExtra("url"));
    }
}
