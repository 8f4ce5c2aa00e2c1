/*
 * Robolectric test of MainActivity's home tab. After login with a set point balance, it waits for
 * the banner, notice and points to show. It then taps each banner, the notice and four entries and
 * checks the screens they start. tapBanner drives the banner with raw touch events from touch,
 * swiping first when dx is not zero, so the banner's own gesture handling picks which banner
 * opens.
 */
package com.valrara.showyu.fragment;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.widget.TextView;

import com.support.libs.widgets.MyImageSwitcher;
import com.valrara.showyu.R;
import com.valrara.showyu.ShowApp;
import com.valrara.showyu.TestSupport;
import com.valrara.showyu.activity.DuihuanquActivity;
import com.valrara.showyu.activity.MainActivity;
import com.valrara.showyu.activity.ScoreActivity;
import com.valrara.showyu.activity.ShoulaArticleDetailActivity;
import com.valrara.showyu.activity.WebViewActivity;
import com.valrara.showyu.activity.ZhishiActivity;
import com.valrara.showyu.activity.ZhishiDetailActivity;
import com.valrara.showyu.activity.ZhuanjifenActivity;
import com.valrara.showyu.model.User;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class MainFragmentTest {

    @Test
    public void homeShowsBannersNoticeAndPointsAndOpensEachEntry() throws Exception {
        User user = TestSupport.freshLogin();
        // Gives this phone 1234 points on the test server; the score text checked below must show
        // that number.
        server.ShowyuServer.setPoints(user.phone, 1234);
        // Resets the static score fields so a value left by an earlier test cannot satisfy the
        // score check.
        ShowApp.sScoreInit = false;
        ShowApp.sScore = 0;
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        // The tag follows the android:switcher:<pager id>:<position> form used for ViewPager
        // fragments; position 0 is the home page.
        View home = main.getSupportFragmentManager().findFragmentByTag("android:switcher:" + R.id.viewPager + ":0").getView();
        MyImageSwitcher banner = home.findViewById(R.id.banner_image);
        TextView notice = home.findViewById(R.id.tv_notice);
        TextView score = home.findViewById(R.id.tv_score);
        // All three conditions must hold at the same time before the visibility checks and taps go
        // on.
        TestSupport.waitFor("banners, notice and points", () -> banner.getVisibility() == View.VISIBLE
                && "秀域积分商城上新啦".equals(notice.getText().toString()) && "积分:1234".equals(score.getText().toString()));
        assertEquals(View.VISIBLE, home.findViewById(R.id.banner_layout).getVisibility());
        assertEquals(View.VISIBLE, home.findViewById(R.id.ll_notice).getVisibility());

        // Banner 1 is an article without an app (knowledge), banner 2 a web page, banner 3 an app article.
        Intent first = tapBanner(main, banner, 0);
        // A dx of 0 taps the banner shown first, with no swipe.
        assertEquals(ZhishiDetailActivity.class.getName(), first.getComponent().getClassName());
        assertEquals("1", first.getStringExtra("id"));
        // A swipe of -100 moves the touch from x=200 to x=100 before the tap. Called twice, it
        // reaches the second and third banners.
        Intent web = tapBanner(main, banner, -100);
        assertEquals(WebViewActivity.class.getName(), web.getComponent().getClassName());
        assertEquals("http://api.example/showyu/pages/article_2.html", web.getStringExtra("url"));
        assertEquals("积分商城", web.getStringExtra("title"));
        Intent article = tapBanner(main, banner, -100);
        assertEquals(ShoulaArticleDetailActivity.class.getName(), article.getComponent().getClassName());
        assertEquals("101", article.getStringExtra("article_id"));

        home.findViewById(R.id.ll_notice).performClick();
        // The notice tap is checked only by its id extra, "1", not by its target class.
        assertEquals("1", shadowOf(main).getNextStartedActivity().getStringExtra("id"));
        // entries and screens are parallel arrays: clicking entries[i] must start screens[i].
        int[] entries = {R.id.ll_jifen, R.id.ll_duihuan, R.id.ll_zhishi, R.id.ll_zhuanjifen};
        Class<?>[] screens = {ScoreActivity.class, DuihuanquActivity.class, ZhishiActivity.class, ZhuanjifenActivity.class};
        for (int i = 0; i < entries.length; i++) {
            home.findViewById(entries[i]).performClick();
            assertEquals(screens[i].getName(), shadowOf(main).getNextStartedActivity().getComponent().getClassName());
        }
    }

    /** A swipe by dx (0: none), then a tap; returns the screen it started. */
    private static Intent tapBanner(Activity main, MyImageSwitcher banner, int dx) {
        if (dx != 0) touch(banner, 200, 200 + dx);
        touch(banner, 200, 200);
        return shadowOf(main).getNextStartedActivity();
    }

    /**
     * Sends a DOWN at x=from and an UP 50 ms later at x=to, both at y=50. Equal values make a tap,
     * different values a horizontal swipe.
     */
    private static void touch(View v, float from, float to) {
        long t = SystemClock.uptimeMillis();
        v.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, from, 50, 0));
        v.dispatchTouchEvent(MotionEvent.obtain(t, t + 50, MotionEvent.ACTION_UP, to, 50, 0));
    }
}
