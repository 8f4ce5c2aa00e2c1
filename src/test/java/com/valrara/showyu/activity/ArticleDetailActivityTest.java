/*
 * Opens each of the three article detail screens from its row in the main screen's Recommend tab.
 * The tests check the counts loaded from the local server, the URL given to the WebView and, where
 * a screen has one, the intent to the reply list. openFromList logs in a fixed account, picks a
 * tag, taps the first row and returns the started intent. Each test builds the detail activity
 * from that intent and waits for its counts. One test opens the Meifu screen with no extras and
 * checks that back finishes it.
 */
package com.valrara.showyu.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.support.v7.widget.RecyclerView;
import android.view.KeyEvent;
import android.view.View;
import android.webkit.WebView;
import android.widget.TextView;

import com.valrara.showyu.R;
import com.valrara.showyu.TestSupport;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

/** The three article screens, each opened from its row in the Recommend tab. */
@RunWith(RobolectricTestRunner.class)
public class ArticleDetailActivityTest {

    /**
     * Base URL of the pages the detail screens must load; an article's page is recommend_ plus its
     * id plus .html.
     */
    static final String PAGES = "http://api.example/showyu/pages/";

    /** Opens the Recommend tab, picks the tag and taps the list's first row; returns the started screen's intent. */
    static Intent openFromList(int tag) {
        TestSupport.login("13800000002", "123456");
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        main.findViewById(R.id.rl_2).performClick();
        TestSupport.waitFor("tags", () -> main.findViewById(tag) != null);
        main.findViewById(tag).performClick();
        // The list may be rebound when the server's rows arrive, so the row is tapped as soon as it is there.
        TestSupport.waitFor("first row tapped", () -> {
            // The shoula tag counts as switched at once. Any other tag counts as switched once the
            // container has two children.
            boolean switched = tag == R.id.tv_tag_shoula || ((android.view.ViewGroup) main.findViewById(R.id.fragment_container_2)).getChildCount() == 2;
            // Until the tab has switched and some list is visible, row stays null and the wait
            // keeps polling.
            android.view.View row = !switched || shownList(main) == null ? null : TestSupport.row(shownList(main), 0);
            if (row != null) row.performClick();
            return row != null;
        });
        // The row click is recorded on the main activity's shadow as its next started activity.
        return shadowOf(main).getNextStartedActivity();
    }

    /**
     * Returns the list inside the first visible child of the container, or null while no child is
     * visible.
     */
    private static RecyclerView shownList(MainActivity main) {
        android.view.ViewGroup c = main.findViewById(R.id.fragment_container_2);
        for (int i = 0; i < c.getChildCount(); i++) {
            if (c.getChildAt(i).getVisibility() == View.VISIBLE) return c.getChildAt(i).findViewById(R.id.my_list);
        }
        return null;
    }

    private static String text(Activity a, int id) {
        return ((TextView) a.findViewById(id)).getText().toString();
    }

    @Test
    public void shoulaShowsCountsAndPageAndOpensItsReplies() {
        Intent intent = openFromList(R.id.tv_tag_shoula);
        assertEquals(ShoulaArticleDetailActivity.class.getName(), intent.getComponent().getClassName());
        // Shoula is given the article id as a string extra.
        assertEquals("101", intent.getStringExtra("article_id"));
        ShoulaArticleDetailActivity a = Robolectric.buildActivity(ShoulaArticleDetailActivity.class, intent).setup().get();
        // The view count becoming 2 marks the detail request as done. The like count and page are
        // then checked without waiting.
        TestSupport.waitFor("detail", () -> "2".equals(text(a, R.id.tv_view_num)));
        assertEquals("30", text(a, R.id.tv_like_num));
        assertEquals(PAGES + "recommend_101.html", shadowOf((WebView) a.findViewById(R.id.webview)).getLastLoadedUrl());
        a.findViewById(R.id.ll_view).performClick();
        Intent replies = shadowOf(a).getNextStartedActivity();
        assertEquals(ArticleReplyActivity.class.getName(), replies.getComponent().getClassName());
        assertEquals("101", replies.getStringExtra("articleId"));
        // The reply screen gets the article id and app id 1 here; the Zhuanye screen passes 3.
        assertEquals("1", replies.getStringExtra("appId"));
    }

    @Test
    public void meifuShowsTitleCountsAndPage() {
        Intent intent = openFromList(R.id.tv_tag_meifu);
        assertEquals(MeifuArticleDetailActivity.class.getName(), intent.getComponent().getClassName());
        // Meifu is also given the article's title as an extra.
        assertEquals("敏感肌护理要点", intent.getStringExtra("article_title"));
        MeifuArticleDetailActivity a = Robolectric.buildActivity(MeifuArticleDetailActivity.class, intent).setup().get();
        assertEquals("推荐详情", text(a, R.id.toolbar_title));
        // The view count the list row passed on. Requiring at least 95 shows the row carried the
        // server's count and not the default 0.
        int listed = intent.getIntExtra("view_number", 0);
        assertTrue(listed >= 95);
        // The detail request counts this view.
        TestSupport.waitFor("detail", () -> String.valueOf(listed + 1).equals(text(a, R.id.tv_view_num)));
        assertEquals("20", text(a, R.id.tv_like_num));
        // This screen's WebView id is webView, unlike the Shoula screen's webview.
        assertEquals(PAGES + "recommend_201.html", shadowOf((WebView) a.findViewById(R.id.webView)).getLastLoadedUrl());
    }

    @Test
    public void meifuWithoutAnArticleClosesOnBack() {
        // Built with no intent extras, so the screen has no article.
        MeifuArticleDetailActivity a = Robolectric.buildActivity(MeifuArticleDetailActivity.class).setup().get();
        // A full down and up key pair is sent, because back is handled on key up.
        a.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
        a.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_BACK));
        assertTrue(a.isFinishing());
    }

    @Test
    public void zhuanyeMeinvShowsCountsAndPageAndOpensItsReplies() {
        Intent intent = openFromList(R.id.tv_tag_zhuanyemeinv);
        assertEquals(ZhuanyeMeinvArticleDetailActivity.class.getName(), intent.getComponent().getClassName());
        assertEquals("301", intent.getStringExtra("article_id"));
        ZhuanyeMeinvArticleDetailActivity a = Robolectric.buildActivity(ZhuanyeMeinvArticleDetailActivity.class, intent).setup().get();
        // Both counts are checked inside the wait, so neither is read before the request has
        // filled it.
        TestSupport.waitFor("detail", () -> "1".equals(text(a, R.id.tv_view_num)) && "9".equals(text(a, R.id.tv_like_num)));
        assertEquals(PAGES + "recommend_301.html", shadowOf((WebView) a.findViewById(R.id.webView)).getLastLoadedUrl());
        a.findViewById(R.id.ll_view).performClick();
        Intent replies = shadowOf(a).getNextStartedActivity();
        assertEquals(ArticleReplyActivity.class.getName(), replies.getComponent().getClassName());
        assertEquals("301", replies.getStringExtra("articleId"));
        assertEquals("3", replies.getStringExtra("appId"));
    }
}
