/*
 * Robolectric tests of the task-list screen. A logged-in user opens it, each of its six rows is
 * tapped, and the Intent each tap starts is checked for its target class and extras. openTasks
 * builds the activity and waits until the list holds six rows before any tap. tap clicks a row's
 * item view and reads back the started activity from the shadow. The second test feeds a result
 * back to the screen and checks the toast and the reloaded user.
 */
package com.valrara.showyu.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.support.v7.widget.RecyclerView;
import android.webkit.WebView;
import android.widget.TextView;

import com.example.puzzle.activity.PuzzleListActivity;
import com.lorvebex.activity.StartActivity;
import com.valrara.showyu.ApiClient;
import com.valrara.showyu.R;
import com.valrara.showyu.TestSupport;
import com.valrara.showyu.model.User;
import com.valrara.showyu.session.AccountManager;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

import valrara.com.diffrentlib.activity.DifferentMainActivity;
import valrara.com.pointexchangelib.activity.PointExchangeActivity;

@RunWith(RobolectricTestRunner.class)
public class ZhuanjifenActivityTest {

    /**
     * Builds and sets up the activity, then blocks until the adapter reports six items, so that
     * later taps find a row at every position from 0 to 5.
     */
    private ZhuanjifenActivity openTasks() {
        ZhuanjifenActivity activity = Robolectric.buildActivity(ZhuanjifenActivity.class).setup().get();
        RecyclerView list = (RecyclerView) activity.findViewById(R.id.recyclerView);
        TestSupport.waitFor("the task list", () -> list.getAdapter().getItemCount() == 6);
        return activity;
    }

    /**
     * Clicks the rl_item view inside the row rather than the row itself. It then returns the next
     * Intent the shadow recorded, which is null if the click started nothing.
     */
    private Intent tap(ZhuanjifenActivity activity, int position) {
        RecyclerView list = (RecyclerView) activity.findViewById(R.id.recyclerView);
        TestSupport.row(list, position).findViewById(R.id.rl_item).performClick();
        return shadowOf(activity).getNextStartedActivity();
    }

    @Test
    public void eachTaskOpensItsScreenWithItsExtras() throws Exception {
        // The user from freshLogin supplies the token and id that the started screens must receive
        // as extras.
        User user = TestSupport.freshLogin();
        ZhuanjifenActivity activity = openTasks();
        RecyclerView list = (RecyclerView) activity.findViewById(R.id.recyclerView);
        TextView name = (TextView) TestSupport.row(list, 1).findViewById(R.id.tv_name);
        assertEquals("美豆大作战", name.getText().toString());

        // Row 0 is checked only for its target class; none of its extras are asserted.
        assertEquals(ZhishiTopQuestionActivity.class.getName(), tap(activity, 0).getComponent().getClassName());
        // Row 1 uses the keys userToken, userId and baseUrl, unlike the later modules, which use
        // token and host.
        Intent bean = tap(activity, 1);
        assertEquals(StartActivity.class.getName(), bean.getComponent().getClassName());
        assertEquals(user.token, bean.getStringExtra("userToken"));
        assertEquals(user.id, bean.getStringExtra("userId"));
        assertEquals(ApiClient.apiUrl, bean.getStringExtra("baseUrl"));
        // modules and positions are parallel arrays, so index i pairs a class with a row. For
        // example, i=1 means row 4 must start DifferentMainActivity.
        Class<?>[] modules = {PuzzleListActivity.class, DifferentMainActivity.class, PointExchangeActivity.class};
        int[] positions = {2, 4, 5};
        for (int i = 0; i < 3; i++) {
            Intent module = tap(activity, positions[i]);
            assertEquals(modules[i].getName(), module.getComponent().getClassName());
            assertEquals(user.token, module.getStringExtra("token"));
            assertEquals(ApiClient.apiUrl, module.getStringExtra("host"));
        }

        // task 4 is the H5 game, started without a result; its page carries the user's token
        Intent forward = tap(activity, 3);
        assertEquals(ForwardGameActivity.class.getName(), forward.getComponent().getClassName());
        // The captured Intent is fed into a real ForwardGameActivity so the URL its WebView loaded
        // can be read from the WebView's shadow.
        ForwardGameActivity game = Robolectric.buildActivity(ForwardGameActivity.class, forward).setup().get();
        String url = shadowOf((WebView) game.findViewById(R.id.webView)).getLastLoadedUrl();
        // The URL doubles as the failure message, so a mismatch prints what was loaded. startsWith
        // allows any parameters after the token.
        assertTrue(url, url.startsWith("https://h5.example/h5/game/forward/index.html?token=" + user.token));
    }

    @Test
    public void sessionExpiredResultRefreshesTheUserAndShowsTheMessage() throws Exception {
        TestSupport.freshLogin();
        ZhuanjifenActivity activity = openTasks();
        // Row 5's Intent is kept so the result below can be routed back as the answer to that
        // launch.
        Intent started = tap(activity, 5);
        // Dirties the cached name so that only a fresh reload of the user can restore it.
        AccountManager.getCurrentUser().name = "stale";
        // The test treats result code 2 with a message extra as an expired session. The screen
        // must toast that message and reload the user.
        shadowOf(activity).receiveResult(started, 2, new Intent().putExtra("message", "登录已失效，请重新登录"));
        assertEquals("登录已失效，请重新登录", ShadowToast.getTextOfLatestToast());
        // The reload is asynchronous, so the name is polled until it matches the server's value
        // again.
        TestSupport.waitFor("the user reloaded", () -> "测试".equals(AccountManager.getCurrentUser().name));
    }
}
