/*
 * Robolectric tests for the bean game, covering the lobby (StartActivity), the round screen
 * (GameActivity) and their dialogs, each run against the test server with a fresh login. The
 * helpers open the lobby with the user extras and wait for its points and play counts. They then
 * tap Start to get the round intent, build the round from it, and find or press AlertDialogs. The
 * tests check the lobby counts and exit prompt, the scoring of sent peas, paid rounds once free
 * plays run out, an expired session, and a round left offline.
 */
package com.lorvebex.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.os.Looper;
import android.view.KeyEvent;
import android.view.View;
import android.widget.TextView;

import com.lorvebex.library.R;
import com.support.libs.storage.PrefsStore;
import com.valrara.showyu.ApiClient;
import com.valrara.showyu.TestSupport;
import com.valrara.showyu.model.User;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;

import java.time.Duration;

@RunWith(RobolectricTestRunner.class)
public class BeanGameTest {

    /** The lobby as the task list opens it, once its counts have arrived (the layout shows 积分：0 until then). */
    private StartActivity lobby(User user) {
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), StartActivity.class)
                .putExtra("userId", user.id).putExtra("userToken", user.token)
                .putExtra("userName", user.name).putExtra("baseUrl", ApiClient.apiUrl);
        StartActivity start = Robolectric.buildActivity(StartActivity.class, intent).setup().get();
        TextView score = (TextView) start.findViewById(R.id.tv_score);
        // Compares with the server's live count, so the wait also holds when a test has changed
        // the points beforehand.
        TestSupport.waitFor("points", () -> ("积分：" + server.ShowyuServer.points(user.phone)).equals(score.getText().toString()));
        TestSupport.waitFor("plays", () -> !((TextView) start.findViewById(R.id.tv_can_play_num)).getText().toString().isEmpty());
        return start;
    }

    /** Start tapped in the lobby: the intent of the round screen it hands on to. */
    private Intent roundIntent(User user) {
        StartActivity start = lobby(user);
        start.findViewById(R.id.img_start).performClick();
        // Start closes the lobby and hands on to the round screen, so the next started activity is
        // the round.
        assertTrue(start.isFinishing());
        return shadowOf(start).getNextStartedActivity();
    }

    private GameActivity round(User user) {
        return Robolectric.buildActivity(GameActivity.class, roundIntent(user)).setup().get();
    }

    private static String text(Activity a, int id) {
        return ((TextView) a.findViewById(id)).getText().toString();
    }

    private static AlertDialog dialog(String startsWith) {
        AlertDialog d = ShadowAlertDialog.getLatestAlertDialog();
        assertNotNull(d);
        String message = shadowOf(d).getMessage().toString();
        // Accepts the text at the start or anywhere in the message, and uses the message as the
        // failure text.
        assertTrue(message, message.startsWith(startsWith) || message.contains(startsWith));
        return d;
    }

    /** Taps a dialog button; its listener runs from the main looper. */
    private static void press(AlertDialog d, int which) {
        d.getButton(which).performClick();
        shadowOf(Looper.getMainLooper()).idle();
    }

    @Test
    public void lobbyShowsPointsAndFreePlaysOpensRulesAndAsksBeforeLeaving() throws Exception {
        User user = TestSupport.freshLogin();
        // flag=1 records one free play. The lobby then shows 4 left, and five such calls use every
        // free play, as the paid-round test relies on.
        TestSupport.call("game/beautybean/save_play_info", "token=" + user.token + "&flag=1");
        StartActivity start = lobby(user);
        assertEquals("积分：100", text(start, R.id.tv_score));
        assertEquals("4", text(start, R.id.tv_can_play_num));

        start.findViewById(R.id.tv_rule).performClick();
        Intent rules = shadowOf(start).getNextStartedActivity();
        assertEquals(RuleActivity.class.getName(), rules.getComponent().getClassName());
        // Building RuleActivity from the intent checks that the rules screen starts.
        Robolectric.buildActivity(RuleActivity.class, rules).setup();

        // The back key and the back image raise the same exit prompt. Negative keeps the lobby,
        // and positive finishes it.
        start.onKeyDown(KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
        press(dialog("确定退出本次游戏？"), DialogInterface.BUTTON_NEGATIVE);
        assertFalse(start.isFinishing());
        start.findViewById(R.id.img_back).performClick();
        press(dialog("确定退出本次游戏？"), DialogInterface.BUTTON_POSITIVE);
        assertTrue(start.isFinishing());
    }

    @Test
    public void roundScoresSentPeasAndTheServerTurnsThemIntoPoints() throws Exception {
        User user = TestSupport.freshLogin();
        // With NEED_GUIDE true, the round opens with its guide overlay, and tapping it lets the
        // round begin.
        PrefsStore.putBoolean(RuntimeEnvironment.getApplication(), "NEED_GUIDE", true);
        GameActivity game = round(user);
        View guide = game.findViewById(R.id.rl_guide);
        assertEquals(View.VISIBLE, guide.getVisibility());
        guide.performClick();
        // The round screen showing 4 free plays left means the round has started and used one
        // play.
        TestSupport.waitFor("the round to start", () -> "4".equals(text(game, R.id.tv_can_play_num)));

        // tap "send" over and over: each pea adds or takes its value, the sum never drops below 0
        int sum = 0, sends = 0;
        TextView once = (TextView) game.findViewById(R.id.tv_once_point);
        for (int i = 0; i < 24; i++) {
            // Advancing the clock 250 ms between taps gives a new pea time to get ready.
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(250));
            // Cleared first, so a tap that sent nothing leaves the label empty and can be told
            // apart from one that did.
            once.setText(null);
            game.findViewById(R.id.img_send).performClick();
            if (once.getText().length() == 0) continue; // no pea ready to send
            sends++;
            // Peas may be negative, but the sum is clamped at 0. For example, a sum of 3 and a pea
            // of -5 gives 0, not -2.
            sum = Math.max(0, sum + Integer.parseInt(once.getText().toString().replace("+", "")));
            assertEquals(sum == 0 ? "0" : "+" + sum, text(game, R.id.tv_sum_point));
        }
        assertTrue("peas were sent: " + sends, sends >= 3);
        final int beans = sum;

        // Thirty seconds of clock runs the round out.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(30));
        TestSupport.waitFor("the round's result", () -> ShadowAlertDialog.getLatestAlertDialog() != null
                && ShadowAlertDialog.getLatestAlertDialog().isShowing());
        // Points are the bean sum divided by 10 and rounded down, so 47 beans give 4 points.
        dialog("您本次游戏共获得：" + beans / 10 + "积分。今天还可以免费玩4次");
        assertEquals(100 + beans / 10, server.ShowyuServer.points(user.phone));
        TestSupport.waitFor("the new points on screen", () -> ("积分：" + (100 + beans / 10)).equals(text(game, R.id.tv_score)));
    }

    @Test
    public void withoutFreePlaysAPaidRoundNeedsTwoConfirmationsAndEightPoints() throws Exception {
        User user = TestSupport.freshLogin();
        // Five saved plays use every free play of the day.
        for (int i = 0; i < 5; i++) TestSupport.call("game/beautybean/save_play_info", "token=" + user.token + "&flag=1");
        PrefsStore.putBoolean(RuntimeEnvironment.getApplication(), "NEED_GUIDE", false);
        GameActivity game = round(user);
        // There are two prompts, free plays used up and then the 8-point cost, and each positive
        // press moves on to the next.
        press(dialog("今日免费次数已用完"), DialogInterface.BUTTON_POSITIVE);
        press(dialog("您将消耗8积分兑换一次游戏"), DialogInterface.BUTTON_POSITIVE);
        // 100 points minus the 8-point fee leaves 92, on screen and on the server alike.
        TestSupport.waitFor("the paid round", () -> "积分：92".equals(text(game, R.id.tv_score)));
        assertEquals(92, server.ShowyuServer.points(user.phone));

        // With 7 points, below the 8 a round costs, the round only reports too few points and
        // closes, and the server balance stays unchanged.
        server.ShowyuServer.setPoints(user.phone, 7);
        GameActivity poor = round(user);
        press(dialog("您的积分不足"), DialogInterface.BUTTON_POSITIVE);
        assertTrue(poor.isFinishing());
        assertEquals(7, server.ShowyuServer.points(user.phone));
    }

    @Test
    public void expiredSessionEndsTheRoundWithResultTwoForTheTaskList() throws Exception {
        User user = TestSupport.freshLogin();
        PrefsStore.putBoolean(RuntimeEnvironment.getApplication(), "NEED_GUIDE", false);
        Intent next = roundIntent(user);
        // The lobby forwards its result, so what the round returns reaches the task list that
        // opened the lobby.
        assertTrue((next.getFlags() & Intent.FLAG_ACTIVITY_FORWARD_RESULT) != 0);
        // The token expires after the round intent is made but before the round starts, so the
        // round meets a lapsed session.
        server.ShowyuServer.expireToken(user.token);
        GameActivity game = Robolectric.buildActivity(GameActivity.class, next).setup().get();
        TestSupport.waitFor("the game to close", game::isFinishing);
        // Result code 2 with a message extra tells the task list that the login has lapsed.
        assertEquals(2, shadowOf(game).getResultCode());
        assertEquals("登录已失效，请重新登录", shadowOf(game).getResultIntent().getStringExtra("message"));
    }

    @Test
    public void aRoundTurnedOfflineRunsOutAndClosesWhenItsPointsCannotBeSaved() throws Exception {
        User user = TestSupport.freshLogin();
        PrefsStore.putBoolean(RuntimeEnvironment.getApplication(), "NEED_GUIDE", false);
        ActivityController<GameActivity> game = Robolectric.buildActivity(GameActivity.class, roundIntent(user)).setup();
        TestSupport.waitFor("the round to start", () -> "4".equals(text(game.get(), R.id.tv_can_play_num)));
        // Clearing the active network makes the device look offline to the recreated screen.
        shadowOf((ConnectivityManager) RuntimeEnvironment.getApplication().getSystemService(Context.CONNECTIVITY_SERVICE)).setActiveNetworkInfo(null);
        game.recreate(); // no new round can start: the turned screen counts down the round it had
        assertFalse(game.get().isFinishing());
        // Thirty-one seconds outlasts the round, whose points then cannot be saved offline, so the
        // screen finishes.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(31));
        assertTrue(game.get().isFinishing());
    }
}
