/*
 * Drives the two-choice betting screen DifferentMainActivity against the local test server. open
 * starts the screen with a user's token and the API host as extras, then waits until the last
 * period's title is shown. The tests compare what the screen shows with the server's get_play_info
 * answer and with the server's point balance. playInfo picks one element of that answer's data
 * array; the tests read index 0 as the current period and index 1 for the last period's stats.
 * Server state such as the day (advanceDays) and balances (setPoints) is changed directly through
 * server.ShowyuServer.
 */
package valrara.com.diffrentlib.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.view.View;
import android.widget.CheckBox;
import android.widget.TextView;

import com.valrara.showyu.ApiClient;
import com.valrara.showyu.TestSupport;
import com.valrara.showyu.model.User;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

import valrara.com.diffrentlib.R;

@RunWith(RobolectricTestRunner.class)
public class DifferentMainActivityTest {

    private static DifferentMainActivity open(User user) {
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), DifferentMainActivity.class)
                .putExtra("token", user.token).putExtra("host", ApiClient.apiUrl);
        DifferentMainActivity activity = Robolectric.buildActivity(DifferentMainActivity.class, intent).setup().get();
        // The last period's title is filled from the server, so a non-empty title means the page
        // has loaded.
        TestSupport.waitFor("the periods", () -> text(activity, R.id.tv_last_title).length() > 0);
        return activity;
    }

    private static String text(Activity a, int id) {
        return ((TextView) a.findViewById(id)).getText().toString();
    }

    private static void tap(Activity a, int id, int times) {
        // Clicks the view the given number of times; zero clicks nothing.
        for (int i = 0; i < times; i++) a.findViewById(id).performClick();
    }

    private static JSONObject playInfo(User user, int period) throws Exception {
        return TestSupport.call("game/difference/get_play_info", "token=" + user.token).getJSONArray("data").getJSONObject(period);
    }

    @Test
    public void betChoosesASideAndAStakeOfOneToSixAndIsPlacedOnce() throws Exception {
        User user = TestSupport.freshLogin();
        DifferentMainActivity activity = open(user);
        JSONObject current = playInfo(user, 0).getJSONObject("topic");
        assertEquals(current.getString("title"), text(activity, R.id.tv_current_title));
        assertEquals(new JSONObject(current.getString("choice")).getString("second"), text(activity, R.id.tv_answer2));
        int pool = Integer.parseInt(text(activity, R.id.tv_current_total_point));

        // Trace of the clamping: the stake starts at 1, and two minus taps keep it at 1. Eight
        // plus taps stop at 6, and three minus taps then give 3.
        tap(activity, R.id.cb_b, 1);
        tap(activity, R.id.tv_minus, 2);
        assertEquals("1", text(activity, R.id.tv_number));
        tap(activity, R.id.tv_plus, 8);
        assertEquals("6", text(activity, R.id.tv_number));
        tap(activity, R.id.tv_minus, 3);
        assertEquals("3", text(activity, R.id.tv_number));

        tap(activity, R.id.btn_pay, 1);
        Dialog pay = ShadowDialog.getLatestDialog();
        // Three stakes cost 15 points, which is 5 points per stake.
        assertEquals("15积分", ((TextView) pay.findViewById(R.id.tv_pay_point)).getText().toString());
        pay.findViewById(R.id.btn_ok).performClick();
        TestSupport.waitFor("the bet", () -> text(activity, R.id.btn_pay).equals("您已选择B,投注积分15分"));
        assertEquals(String.valueOf(pool + 15), text(activity, R.id.tv_current_total_point));
        // A fresh login starts with 100 points here, so 100 − 15 = 85.
        assertEquals(85, server.ShowyuServer.points(user.phone));

        // a second bet in the same period is not offered
        tap(activity, R.id.btn_pay, 1);
        // A second tap on the pay button opens no new dialog.
        assertSame(pay, ShadowDialog.getLatestDialog());
        // A newly opened screen reads the bet back from the server: B is checked and locked, and
        // the balance is unchanged.
        DifferentMainActivity again = open(user);
        TestSupport.waitFor("the bet shown", () -> text(again, R.id.btn_pay).startsWith("您已选择B"));
        CheckBox b = (CheckBox) again.findViewById(R.id.cb_b);
        assertTrue(b.isChecked());
        assertFalse(b.isEnabled());
        assertEquals(85, server.ShowyuServer.points(user.phone));
    }

    @Test
    public void lastPeriodShowsBothSidesTheWinnerAndPaysTheWinOnce() throws Exception {
        // Moving on a day gives a period that no earlier test has bet on.
        server.ShowyuServer.advanceDays(1); // a period nobody has bet on yet
        User other1 = TestSupport.freshLogin(), other2 = TestSupport.freshLogin(), user = TestSupport.freshLogin();
        String period = playInfo(user, 0).getJSONObject("topic").getString("id");
        // The user puts 1 stake on A and each other user puts 6 on B, so A ends with fewer stakes
        // and is the winner shown below.
        TestSupport.call("game/difference/save_play_info", "token=" + user.token + "&topic_id=" + period + "&stake_count=1&choice=A");
        for (User other : new User[]{other1, other2}) {
            TestSupport.call("game/difference/save_play_info", "token=" + other.token + "&topic_id=" + period + "&stake_count=6&choice=B");
        }
        // Moving on another day makes the period just bet on the last period.
        server.ShowyuServer.advanceDays(1);

        DifferentMainActivity activity = open(user);
        assertEquals(View.VISIBLE, activity.findViewById(R.id.rl_last_time).getVisibility());
        JSONObject stats = playInfo(user, 1).getJSONObject("stats");
        int a = stats.getInt("first_count"), b = stats.getInt("second_count");
        assertTrue("A has fewer stakes", a < b);
        assertEquals("共" + a + "注", text(activity, R.id.tv_last_number_a));
        assertEquals("共" + b + "注", text(activity, R.id.tv_last_number_b));
        assertEquals("本期中奖选项为A", text(activity, R.id.tv_win_answer));
        assertEquals("您的选择：A,共投注：1注5积分。", text(activity, R.id.tv_user_pick));
        // The whole pool in points is split over A's stakes with integer division; with 1 stake on
        // A and 12 on B, (1 + 12) * 5 / 1 = 65.
        int win = (a + b) * 5 / a;
        assertEquals("恭喜获得" + win + "积分，点击领取", text(activity, R.id.btn_get_last));

        tap(activity, R.id.btn_get_last, 1);
        TestSupport.waitFor("the claim", () -> text(activity, R.id.btn_get_last).equals("已领取" + win + "积分"));
        // 100 − 5 for the single stake = 95, plus the win.
        assertEquals(95 + win, server.ShowyuServer.points(user.phone));
        // Tapping again and calling save_win_points directly are both refused: the call gives a
        // non-zero result code, and the balance stays unchanged.
        tap(activity, R.id.btn_get_last, 1);
        JSONObject twice = TestSupport.call("game/difference/save_win_points", "token=" + user.token + "&topic_id=" + period);
        assertNotEquals(0, twice.getJSONObject("result").getInt("code"));
        assertEquals(95 + win, server.ShowyuServer.points(user.phone));
    }

    @Test
    public void fivePointsPayForOneStake() throws Exception {
        User user = TestSupport.freshLogin();
        // Exactly the price of one stake.
        server.ShowyuServer.setPoints(user.phone, 5);
        DifferentMainActivity activity = open(user);
        tap(activity, R.id.cb_a, 1);
        // the balance comes with its own request: tap until it is in
        TestSupport.waitFor("the pay dialog", () -> {
            tap(activity, R.id.btn_pay, 1);
            return ShadowDialog.getLatestDialog() != null;
        });
        // The default stake of 1 is offered at its 5-point price.
        assertEquals("5积分", ((TextView) ShadowDialog.getLatestDialog().findViewById(R.id.tv_pay_point)).getText().toString());
    }
}
