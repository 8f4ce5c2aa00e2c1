/*
 * Robolectric tests of login on the splash screen opened with the login extra. They cover a
 * successful login, a wrong password, an unregistered phone, and input refused before any request.
 * setUp starts the server, drops any login listener and session, builds the activity and clears
 * recorded launches, so each test sees only what its own actions start. submit fills both fields
 * through fill and clicks the login button; fill alone lets a test check the button state without
 * clicking.
 */
package com.valrara.showyu.fragment;

import static com.valrara.showyu.TestSupport.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.Cursor;
import android.os.Looper;
import android.widget.EditText;
import android.widget.TextView;

import com.valrara.showyu.R;
import com.valrara.showyu.ShowApp;
import com.valrara.showyu.TestSupport;
import com.valrara.showyu.activity.MainActivity;
import com.valrara.showyu.activity.RegisterActivity;
import com.valrara.showyu.activity.SplashActivity;
import com.valrara.showyu.config.PrefsHelper;
import com.valrara.showyu.provider.ShowyuContract;
import com.valrara.showyu.session.AccountManager;
import com.valrara.showyu.widgets.ViewableTextView;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

/** Phone and password login on the login screen, against the local server. */
@RunWith(RobolectricTestRunner.class)
public class LoginFragmentTest {

    private SplashActivity activity;

    @Before
    public void setUp() {
        TestSupport.startServer();
        // Clearing the listener and session first keeps state from an earlier test out of this
        // one's login.
        AccountManager.setListener(null);
        AccountManager.clearSession();
        activity = Robolectric.buildActivity(SplashActivity.class,
                new Intent(ShowApp.sInstance, SplashActivity.class).putExtra("login", true)).setup().get();
        // Setup may already have recorded started activities. Clearing them means later
        // getNextStartedActivity calls see only what the login causes.
        shadowOf(ShowApp.sInstance).clearNextStartedActivities();
    }

    /**
     * The password field is a ViewableTextView whose first child is the EditText, so the text goes
     * to child 0.
     */
    private void fill(String phone, String password) {
        ((EditText) activity.findViewById(R.id.edt_phone)).setText(phone);
        ((EditText) ((ViewableTextView) activity.findViewById(R.id.edt_password)).getChildAt(0)).setText(password);
    }

    private void submit(String phone, String password) {
        fill(phone, password);
        activity.findViewById(R.id.tv_login).performClick();
    }

    @Test
    public void loginSavesTokenAndUserRowThenOpensMain() throws Exception {
        // register returns the phone of an account created with password secret1, which the login
        // below then uses.
        String phone = TestSupport.register("secret1");
        submit(phone, "secret1");
        Intent[] next = new Intent[1];
        // The lambda keeps the Intent as it polls, because getNextStartedActivity removes what it
        // returns and a second call would not return it again.
        waitFor("main", () -> (next[0] = shadowOf(activity).getNextStartedActivity()) != null);
        assertEquals(MainActivity.class.getName(), next[0].getComponent().getClassName());
        // A successful login must also finish the splash activity.
        assertTrue(activity.isFinishing());
        assertFalse(PrefsHelper.getString(activity, "prefs_user_token", "").isEmpty());
        // Looks up the user row by phone. Its token must equal the saved preference, so both
        // stores agree after login.
        try (Cursor c = activity.getContentResolver().query(ShowyuContract.UserTable.TABLE_URI, null, "phone=?", new String[]{phone}, null)) {
            assertTrue(c.moveToFirst());
            assertEquals("测试", c.getString(c.getColumnIndex("name")));
            assertEquals(PrefsHelper.getString(activity, "prefs_user_token", ""), c.getString(c.getColumnIndex("token")));
        }
        assertEquals(phone, AccountManager.getCurrentUser().phone);
    }

    @Test
    public void wrongPasswordShowsServerMessage() {
        // 13800000001 is an account the server knows (PersonFragmentTest logs in with it), so only
        // the password is wrong here.
        submit("13800000001", "wrong-password");
        waitFor("server message", () -> "密码错误".equals(String.valueOf(ShadowToast.getTextOfLatestToast())));
        assertNull(shadowOf(activity).getNextStartedActivity());
        assertFalse(activity.isFinishing());
        // The listener writes the error text into this one-element array from its callback.
        String[] told = new String[1]; // the waiting screen hears of the refusal too
        AccountManager.setListener(new AccountManager.LoginListener() {
            public void onSuccess(org.json.JSONObject o) { }
            public void onError(String text, boolean toast) { told[0] = text; }
            public void onLoginRequired() { }
        });
        // A direct login call with the listener set must deliver the same server message through
        // onError.
        AccountManager.login(activity, "13800000001", "wrong-password", true);
        waitFor("error to the listener", () -> "密码错误".equals(told[0]));
    }

    @Test
    public void unregisteredPhoneOffersRegistration() {
        submit(TestSupport.newPhone(), "123456");
        // The dialog appears only after the server replies, so it is polled for.
        waitFor("register dialog", () -> ShadowAlertDialog.getLatestAlertDialog() != null);
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals("您输入的手机号还未注册", shadowOf(dialog).getMessage().toString());
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // Idles the main looper so any work posted by the button click runs before the started
        // activity is read.
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(RegisterActivity.class.getName(), shadowOf(activity).getNextStartedActivity().getComponent().getClassName());
    }

    @Test
    public void emptyOrShortFieldsAreRefusedBeforeAnyRequest() {
        TextView button = activity.findViewById(R.id.tv_login);
        // Four cases: both fields empty, password empty, phone empty, and a five-character
        // password. Each must leave the button disabled after submit.
        for (String[] input : new String[][]{{"", ""}, {"13800000001", ""}, {"", "123456"}, {"13800000001", "12345"}}) {
            submit(input[0], input[1]);
            assertFalse(input[0] + "/" + input[1], button.isEnabled());
        }
        // Waits 1.5 s so that a request sent by mistake would have time to answer, then checks
        // that nothing appeared.
        long quiet = System.currentTimeMillis() + 1500;
        waitFor("a reply that should not come", () -> System.currentTimeMillis() > quiet);
        assertNull(ShadowToast.getLatestToast());
        assertNull(ShadowAlertDialog.getLatestAlertDialog());
        assertNull(shadowOf(activity).getNextStartedActivity());
        // An 11-digit phone with a six-character password must re-enable the button, which shows
        // the button was disabled by the input rather than stuck.
        fill("13800000001", "123456");
        assertTrue(button.isEnabled());
    }
}
