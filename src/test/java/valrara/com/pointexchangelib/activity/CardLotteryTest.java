/*
 * Exercises the nine-card points lottery in PointExchangeActivity, and its rule and record
 * screens, against the local test server. open starts the screen with the user's token and host as
 * extras and waits until the balance line shows the expected points. card finds a card view by
 * resource name, built from imageView_, then back or front, then a number from 1 to 9. flipsDone
 * advances the main looper two seconds so that flips finish. The tests check that a draw costs ten
 * points and adds the prize, that the cards turn and turn back, and that too few points draw
 * nothing. They also check that records list twenty per page, including a draw whose prize no
 * longer exists.
 */
package valrara.com.pointexchangelib.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.content.Intent;
import android.os.Looper;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.valrara.showyu.ApiClient;
import com.valrara.showyu.TestSupport;
import com.valrara.showyu.model.User;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.time.Duration;

import valrara.com.pointexchangelib.R;

@RunWith(RobolectricTestRunner.class)
public class CardLotteryTest {

    private static Intent withSession(Class<?> screen, User user) {
        return new Intent(RuntimeEnvironment.getApplication(), screen)
                .putExtra("token", user.token).putExtra("host", ApiClient.apiUrl);
    }

    private static PointExchangeActivity open(User user, int points) {
        PointExchangeActivity activity = Robolectric.buildActivity(PointExchangeActivity.class,
                withSession(PointExchangeActivity.class, user)).setup().get();
        TextView balance = (TextView) activity.findViewById(R.id.tv_point);
        TestSupport.waitFor("the points", () -> ("我的积分: " + points).equals(balance.getText().toString()));
        return activity;
    }

    private static View card(PointExchangeActivity a, String face, int n) {
        // The id is looked up by name at run time, so renaming a card view is not caught at
        // compile time.
        return a.findViewById(a.getResources().getIdentifier("imageView_" + face + n, "id", a.getPackageName()));
    }

    private static void flipsDone() {
        // Two seconds of main-looper time is what this test allows for the flip animations to end.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(2000));
    }

    @Test
    public void drawPaysTenShowsThePrizeTurnsTheCardsAndAgainTurnsThemBack() throws Exception {
        User user = TestSupport.freshLogin();
        PointExchangeActivity activity = open(user, 100);
        // Tapping a card's back opens the pay dialog; confirming it asks the server for a draw.
        card(activity, "back", 5).performClick();
        Dialog pay = ShadowDialog.getLatestDialog();
        pay.findViewById(R.id.btn_ok).performClick();
        // The prize dialog replaces the pay dialog as the latest one.
        TestSupport.waitFor("the prize", () -> ShadowDialog.getLatestDialog() != pay);
        Dialog prizeDialog = ShadowDialog.getLatestDialog();
        String prizeText = ((TextView) prizeDialog.findViewById(R.id.tv_price)).getText().toString();
        // For example, "15积分" gives 15.
        int prize = Integer.parseInt(prizeText.replace("积分", ""));
        // 100 − 10 for the draw + prize.
        assertEquals(90 + prize, server.ShowyuServer.points(user.phone));
        assertEquals("我的积分: " + (90 + prize), ((TextView) activity.findViewById(R.id.tv_point)).getText().toString());

        prizeDialog.findViewById(R.id.btn_ok).performClick();
        flipsDone();
        for (int n = 1; n <= 9; n++) {
            assertEquals(View.VISIBLE, card(activity, "front", n).getVisibility());
            assertEquals(View.INVISIBLE, card(activity, "back", n).getVisibility());
        }
        // The tapped card's front shows the drawable named after the prize; for example, a prize
        // of 15 shows icon_point15.
        int icon = activity.getResources().getIdentifier("icon_point" + prize, "drawable", activity.getPackageName());
        assertEquals(icon, shadowOf(((ImageView) card(activity, "front", 5)).getDrawable()).getCreatedFromResId());

        // while the prize is shown a card tap draws nothing
        card(activity, "back", 1).performClick();
        // No new dialog appears, so no draw started.
        assertSame(prizeDialog, ShadowDialog.getLatestDialog());
        activity.findViewById(R.id.btn_again).performClick();
        flipsDone();
        for (int n = 1; n <= 9; n++) {
            assertEquals(View.VISIBLE, card(activity, "back", n).getVisibility());
            assertEquals(View.INVISIBLE, card(activity, "front", n).getVisibility());
        }
    }

    @Test
    public void tooFewPointsDrawNothingWhileRulesAndRecordsOpen() throws Exception {
        User user = TestSupport.freshLogin();
        // One point less than the 10-point draw price.
        server.ShowyuServer.setPoints(user.phone, 9);
        PointExchangeActivity activity = open(user, 9);
        card(activity, "back", 2).performClick();
        assertEquals("您的积分不足！", ShadowToast.getTextOfLatestToast());
        // Short of points, the screen shows a toast instead of a pay dialog.
        assertNull(ShadowDialog.getLatestDialog());

        activity.findViewById(R.id.iv_rule).performClick();
        Intent rules = shadowOf(activity).getNextStartedActivity();
        assertEquals(RuleActivity.class.getName(), rules.getComponent().getClassName());
        RuleActivity rule = Robolectric.buildActivity(RuleActivity.class, rules).setup().get();
        rule.findViewById(R.id.tv_btn).performClick();
        // The rules screen's button closes it.
        assertTrue(rule.isFinishing());

        activity.findViewById(R.id.iv_record).performClick();
        Intent records = shadowOf(activity).getNextStartedActivity();
        assertEquals(RecordListActivity.class.getName(), records.getComponent().getClassName());
        // The records screen gets the session token through its intent.
        assertEquals(user.token, records.getStringExtra("token"));
        assertEquals(9, server.ShowyuServer.points(user.phone));
    }

    @Test
    public void recordsListTheDrawsPagedWithPointsAndTime() throws Exception {
        User user = TestSupport.freshLogin();
        server.ShowyuServer.setPoints(user.phone, 1000);
        // 21 draws at 10 points each cost 210, which the 1000-point balance covers.
        for (int i = 0; i < 21; i++) TestSupport.call("game/lottery/draw_prize", "token=" + user.token);
        RecordListActivity activity = Robolectric.buildActivity(RecordListActivity.class,
                withSession(RecordListActivity.class, user)).setup().get();
        RecyclerView list = (RecyclerView) activity.findViewById(R.id.my_list);
        TestSupport.waitFor("the records", () -> list.getAdapter() != null && list.getAdapter().getItemCount() >= 20);
        // Still 20 after the wait, so the first page holds 20 of the 21 draws.
        assertEquals(20, list.getAdapter().getItemCount());
        TestSupport.waitFor("layout", () -> TestSupport.row(list, 0) != null);
        View row = TestSupport.row(list, 0);
        String points = ((TextView) row.findViewById(R.id.tv_price)).getText().toString();
        // The prize shown must be one of these point values.
        assertTrue(points, points.matches("(1|5|10|15|20|30|40|50|100)积分"));
        String time = ((TextView) row.findViewById(R.id.tv_time)).getText().toString();
        // The time is shown as year.month.day hour:minute:second, for example 2024.01.02 03:04:05.
        assertTrue(time, time.matches("20\\d\\d\\.\\d\\d\\.\\d\\d \\d\\d:\\d\\d:\\d\\d"));
    }

    @Test
    public void aDrawWithoutAPrizeListsAsNoPoints() throws Exception {
        User user = TestSupport.login("13800000002", "123456"); // the seed holds a draw of hers whose prize is gone
        RecordListActivity activity = Robolectric.buildActivity(RecordListActivity.class,
                withSession(RecordListActivity.class, user)).setup().get();
        RecyclerView list = (RecyclerView) activity.findViewById(R.id.my_list);
        TestSupport.waitFor("the record", () -> TestSupport.row(list, 0) != null);
        // A draw with no prize left still lists, showing 0 points.
        assertEquals("0积分", ((TextView) TestSupport.row(list, 0).findViewById(R.id.tv_price)).getText().toString());
    }
}
