/*
 * Checks MainActivity after a login. The first test clicks each of the three tabs and checks that
 * it moves the ViewPager to its page, hosts the expected fragment, and marks only its own icon and
 * text as selected. The second test sets the installed version name to 1.1.0 and confirms that no
 * alert dialog appears.
 */
package com.valrara.showyu.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.support.v4.view.ViewPager;
import android.widget.ImageView;
import android.widget.TextView;

import com.valrara.showyu.R;
import com.valrara.showyu.ShowApp;
import com.valrara.showyu.TestSupport;
import com.valrara.showyu.fragment.MainFragment;
import com.valrara.showyu.fragment.PersonFragment;
import com.valrara.showyu.fragment.RecommendFragment;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {

    @Test
    public void eachTabSwitchesThePageAndItsIconAndColour() {
        TestSupport.login("13800000001", "123456");
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        ViewPager pager = main.findViewById(R.id.viewPager);
        assertEquals(3, pager.getAdapter().getCount());
        int[] tabs = {R.id.rl_1, R.id.rl_2, R.id.rl_3};
        int[] icons = {R.id.img_1, R.id.img_2, R.id.img_3};
        int[] texts = {R.id.tv_1, R.id.tv_2, R.id.tv_3};
        int[][] drawables = {{R.drawable.main_tab_1_uncheck, R.drawable.main_tab_1_check},
                {R.drawable.main_tab_2_uncheck, R.drawable.main_tab_2_check},
                {R.drawable.main_tab_3_uncheck, R.drawable.main_tab_3_check}};
        Class<?>[] pages = {MainFragment.class, RecommendFragment.class, PersonFragment.class};
        int pink = main.getResources().getColor(R.color.main_text_pink);
        int gray = main.getResources().getColor(R.color.main_text_gray);
        // Tabs are picked out of order and start away from index 0, so each change is visible.
        // Ending on 0 also checks the return to the first page.
        for (int pick : new int[]{1, 2, 0}) {
            main.findViewById(tabs[pick]).performClick();
            TestSupport.waitFor("page " + pick, () -> true);
            assertEquals(pick, pager.getCurrentItem());
            // FragmentPagerAdapter tags each fragment as android:switcher: plus the pager id, a
            // colon and the position; this lookup finds the page's fragment that way.
            assertEquals(pages[pick], main.getSupportFragmentManager()
                    .findFragmentByTag("android:switcher:" + R.id.viewPager + ":" + pick).getClass());
            for (int i = 0; i < 3; i++) {
                ImageView icon = main.findViewById(icons[i]);
                // Column 1 of drawables holds the checked icon and column 0 the unchecked one. The
                // picked tab must show its checked icon and pink text, and every other tab its
                // unchecked icon and gray text.
                assertEquals(drawables[i][i == pick ? 1 : 0], shadowOf(icon.getDrawable()).getCreatedFromResId());
                assertEquals(i == pick ? pink : gray, ((TextView) main.findViewById(texts[i])).getCurrentTextColor());
            }
        }
    }

    @Test
    public void noUpdateOfferedOnceTheReleaseIsInstalled() {
        TestSupport.login("13800000001", "123456");
        // versionName is set before the activity starts, so the release check sees 1.1.0 as the
        // installed version.
        shadowOf(ShowApp.sInstance.getPackageManager()).getInternalMutablePackageInfo("com.valrara.showyu").versionName = "1.1.0";
        Robolectric.buildActivity(MainActivity.class).setup();
        // When no dialog comes there is no event to wait for, so the test lets 1.5 seconds of
        // wall-clock time pass and then requires that no alert dialog exists.
        long quiet = System.currentTimeMillis() + 1500;
        TestSupport.waitFor("the release check", () -> System.currentTimeMillis() > quiet);
        assertNull(ShadowAlertDialog.getLatestAlertDialog());
    }
}
