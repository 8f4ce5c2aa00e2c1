/*
 * Checks the settings screen end to end: the points fetched for the logged-in user, the app
 * version, the profile entry, and both answers to the logout prompt. The server's balance is set
 * to 321 and the cached session cleared before the activity is built, so the shown value must come
 * from a fresh fetch. Cancelling the prompt must leave the activity running and the token in
 * place. Confirming finishes the activity, restarts the splash with a login flag, and empties the
 * saved uid and the current user's token.
 */
package com.valrara.showyu.activity;

import static com.valrara.showyu.TestSupport.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.os.Looper;
import android.content.Intent;
import android.text.TextUtils;
import android.widget.TextView;

import com.valrara.showyu.R;
import com.valrara.showyu.ShowApp;
import com.valrara.showyu.TestSupport;
import com.valrara.showyu.config.PrefsHelper;
import com.valrara.showyu.model.User;
import com.valrara.showyu.session.AccountManager;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;

import server.ShowyuServer;

@RunWith(RobolectricTestRunner.class)
public class SetupActivityTest {

    @Test
    public void showsPointsAndVersionOpensProfileAndLogsOut() throws Exception {
        User me = TestSupport.freshLogin();
        // Sets the balance the test server reports for this phone number.
        ShowyuServer.setPoints(me.phone, 321);
        AccountManager.clearSession(); // forget any score another screen loaded
        SetupActivity a = Robolectric.buildActivity(SetupActivity.class).setup().get();
        TextView score = a.findViewById(R.id.tv_score);
        waitFor("points", () -> "321".equals(score.getText().toString()));
        // The version line only has to contain the version, so any label around it is allowed.
        assertTrue(((TextView) a.findViewById(R.id.tv_version)).getText().toString().contains("1.0.0"));

        a.findViewById(R.id.rl_info).performClick();
        assertEquals(ModifyInfoActivity.class.getName(), shadowOf(a).getNextStartedActivity().getComponent().getClassName());

        a.findViewById(R.id.tv_logout).performClick();
        AlertDialog ask = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals("是否选择退出本次登录？", shadowOf(ask).getMessage().toString());
        ask.getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
        // Runs work the dialog click posted to the main looper before the state is checked.
        shadowOf(Looper.getMainLooper()).idle();
        assertFalse(a.isFinishing());
        // Cancelling keeps the same token the fresh login produced.
        assertEquals(me.token, AccountManager.getToken());

        a.findViewById(R.id.tv_logout).performClick();
        ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(a.isFinishing());
        // The splash is looked up on the application's shadow, not the activity's, since that is
        // where this start is recorded.
        Intent next = shadowOf(ShowApp.sInstance).getNextStartedActivity();
        assertEquals(SplashActivity.class.getName(), next.getComponent().getClassName());
        assertTrue(next.getBooleanExtra("login", false));
        // The uid may be null or empty; TextUtils.isEmpty accepts both.
        assertTrue(TextUtils.isEmpty(PrefsHelper.getString(a, "prefs_uid", null)));
        assertNull(AccountManager.getCurrentUser().token);
    }
}
