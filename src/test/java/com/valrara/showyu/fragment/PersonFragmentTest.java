/*
 * Robolectric test of the person tab. It sets 777 points for a known account and logs that account
 * in. It then switches MainActivity to pager position 2 and waits for the name, points and a
 * decoded avatar. Finally it clicks three rows and checks the screen each one starts.
 */
package com.valrara.showyu.fragment;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.graphics.drawable.BitmapDrawable;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.valrara.showyu.R;
import com.valrara.showyu.ShowApp;
import com.valrara.showyu.TestSupport;
import com.valrara.showyu.activity.DuihuanquActivity;
import com.valrara.showyu.activity.MainActivity;
import com.valrara.showyu.activity.MessageActivity;
import com.valrara.showyu.activity.SetupActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class PersonFragmentTest {

    @Test
    public void personTabShowsNameAvatarPointsAndOpensItsScreens() {
        TestSupport.startServer();
        server.ShowyuServer.setPoints("13800000001", 777);
        TestSupport.login("13800000001", "123456");
        // Resets the static score flag so a score state from an earlier test does not carry over
        // into this one.
        ShowApp.sScoreInit = false;
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        // Clicking rl_3 should bring up pager position 2, whose fragment view is polled until it
        // exists.
        main.findViewById(R.id.rl_3).performClick();
        TestSupport.waitFor("person tab", () -> main.getSupportFragmentManager()
                .findFragmentByTag("android:switcher:" + R.id.viewPager + ":2").getView() != null);
        View person = main.getSupportFragmentManager().findFragmentByTag("android:switcher:" + R.id.viewPager + ":2").getView();
        TextView name = person.findViewById(R.id.tv_name);
        TextView score = person.findViewById(R.id.tv_score);
        ImageView head = person.findViewById(R.id.img_head);
        // The avatar counts as loaded once the ImageView holds a BitmapDrawable; the width check
        // below rules out an empty bitmap.
        TestSupport.waitFor("name, avatar and points", () -> "小美".equals(name.getText().toString())
                && "777".equals(score.getText().toString()) && head.getDrawable() instanceof BitmapDrawable);
        assertTrue(((BitmapDrawable) head.getDrawable()).getBitmap().getWidth() > 0);

        // rows and screens are parallel arrays: clicking rows[i] must start screens[i].
        int[] rows = {R.id.rl_message, R.id.rl_setup, R.id.rl_duihuanqu};
        Class<?>[] screens = {MessageActivity.class, SetupActivity.class, DuihuanquActivity.class};
        for (int i = 0; i < rows.length; i++) {
            person.findViewById(rows[i]).performClick();
            assertEquals(screens[i].getName(), shadowOf(main).getNextStartedActivity().getComponent().getClassName());
        }
    }
}
