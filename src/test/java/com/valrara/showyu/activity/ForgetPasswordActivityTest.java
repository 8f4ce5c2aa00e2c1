/*
 * Drives ForgetPasswordActivity under Robolectric against the test server that TestSupport starts.
 * One test takes a registered account through the code step and then the new-password step, and
 * proves by logging in over the API that the new password works and the old one does not. The
 * other enters a phone with no account and follows the dialog that appears on to RegisterActivity.
 * Server replies arrive asynchronously, so each step polls with waitFor instead of asserting at
 * once.
 */
package com.valrara.showyu.activity;

import static com.valrara.showyu.TestSupport.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.os.Looper;
import android.text.InputType;
import android.widget.EditText;
import android.widget.TextView;

import com.support.libs.util.CommonUtils;
import com.valrara.showyu.R;
import com.valrara.showyu.TestSupport;
import com.valrara.showyu.config.PrefsHelper;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;

import server.ShowyuServer;

@RunWith(RobolectricTestRunner.class)
public class ForgetPasswordActivityTest {

    /**
     * Logs in directly over the API and returns the result code. The password is sent as
     * md5(md5(password) + salt), and the same salt is also sent as secure_str.
     */
    private static int login(String phone, String password) throws Exception {
        String salt = "s1";
        return TestSupport.call("user/login.json", "phone=" + phone + "&secure_str=" + salt + "&password="
                + CommonUtils.md5(CommonUtils.md5(password) + salt)).getJSONObject("result").getInt("code");
    }

    @Test
    public void resetsPasswordWithCode() throws Exception {
        String phone = TestSupport.register("old123");
        ForgetPasswordActivity a = Robolectric.buildActivity(ForgetPasswordActivity.class).setup().get();
        EditText one = a.findViewById(R.id.edt_one), two = a.findViewById(R.id.edt_two);
        TextView getCode = a.findViewById(R.id.tv_getcode);
        one.setText(phone);
        getCode.performClick();
        // The code is read from the server only once the button is disabled and its text ends in
        // S. This keeps lastCode from being read before the request has been answered.
        waitFor("countdown", () -> !getCode.isEnabled() && getCode.getText().toString().endsWith("S"));
        two.setText(ShowyuServer.lastCode(phone));
        a.findViewById(R.id.tv_next).performClick();
        waitFor("new password step", () -> "密码重置".equals(((TextView) a.findViewById(R.id.tv_tag_one)).getText().toString()));
        // After the code step the first field is reused for the new password, so its input type
        // must now be a hidden text password.
        assertEquals("hidden as typed", InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_PASSWORD, one.getInputType());

        one.setText("new456");
        two.setText("new457");
        a.findViewById(R.id.tv_next).performClick();
        // A mismatched pair keeps the activity open and sets an error on the second field; the
        // matching pair that follows finishes it.
        assertEquals("两次输入的新密码不一致，请重新输入", two.getError().toString());
        two.setText("new456");
        a.findViewById(R.id.tv_next).performClick();
        waitFor("reset", a::isFinishing);
        // The local prefs hold a single md5 of the new password, not the salted form that login
        // sends.
        assertEquals(CommonUtils.md5("new456"), PrefsHelper.getString(a, "prefs_password", null));

        assertEquals(0, login(phone, "new456"));
        // The new password gets code 0 and the old one now gets 2.
        assertEquals(2, login(phone, "old123"));
    }

    @Test
    public void unregisteredPhoneIsOfferedRegistration() {
        TestSupport.startServer();
        ForgetPasswordActivity a = Robolectric.buildActivity(ForgetPasswordActivity.class).setup().get();
        ((TextView) a.findViewById(R.id.edt_one)).setText(TestSupport.newPhone());
        a.findViewById(R.id.tv_getcode).performClick();
        waitFor("not-registered dialog", () -> ShadowAlertDialog.getLatestAlertDialog() != null
                && ShadowAlertDialog.getLatestAlertDialog().isShowing());
        AlertDialog d = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals("您输入的手机号还未注册", shadowOf(d).getMessage().toString());
        // The dialog shows no negative button, so the positive button is the only way on.
        assertFalse(d.getButton(DialogInterface.BUTTON_NEGATIVE).isShown());
        d.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // Idling the main looper runs the work the click posted before the next started activity
        // is read.
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(RegisterActivity.class.getName(), shadowOf(a).getNextStartedActivity().getComponent().getClassName());
        assertTrue(a.isFinishing());
    }
}
