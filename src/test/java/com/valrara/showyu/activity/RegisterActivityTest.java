/*
 * Walks RegisterActivity from the phone step to the profile step against the test server. One test
 * completes a full registration with code, password, nickname, age, sex and avatar. It must end at
 * MainActivity with the account stored on the server and the code used up. The other test checks
 * the refusals for a taken phone, a wrong code and a blank nickname, then goes back to the phone
 * step and forward again. The main looper is idled forward explicitly to check the 60-second
 * resend countdown.
 */
package com.valrara.showyu.activity;

import static com.valrara.showyu.TestSupport.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import android.widget.TextView;

import com.valrara.showyu.R;
import com.valrara.showyu.TestSupport;
import com.valrara.showyu.model.User;
import com.valrara.showyu.session.AccountManager;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

import java.time.Duration;

import server.ShowyuServer;

@RunWith(RobolectricTestRunner.class)
public class RegisterActivityTest {

    private RegisterActivity activity;

    @Before
    public void open() {
        TestSupport.startServer();
        AccountManager.clearSession();
        activity = Robolectric.buildActivity(RegisterActivity.class).setup().get();
    }

    private void type(int id, String text) {
        ((TextView) activity.findViewById(id)).setText(text);
    }

    /** Phone step: asks for a code, then sends it (or a wrong one) with a password. */
    private void phoneStep(String phone, boolean rightCode) {
        type(R.id.edt_one, phone);
        activity.findViewById(R.id.tv_getcode).performClick();
        // Waits until the server has a code for this phone before reading it.
        waitFor("code sent", () -> ShowyuServer.lastCode(phone) != null);
        String code = ShowyuServer.lastCode(phone);
        // A wrong code is the real one plus 1, wrapped to four digits, so it never matches. For
        // example 0420 becomes 0421, and 9999 becomes 0000.
        type(R.id.edt_two, rightCode ? code : String.format("%04d", (Integer.parseInt(code) + 1) % 10000));
        type(R.id.edt_three, "abc123");
        activity.findViewById(R.id.tv_next).performClick();
    }

    @Test
    public void registersWithCodePasswordProfileAndAvatar() throws Exception {
        String phone = TestSupport.newPhone();
        TextView getCode = activity.findViewById(R.id.tv_getcode);
        phoneStep(phone, true);
        // The profile step is detected by name_edt appearing in the layout.
        waitFor("profile step", () -> activity.findViewById(R.id.name_edt) != null);
        assertFalse(getCode.isEnabled());
        // One second in, the text reads 5, a digit and S, such as 59S. After 59 more seconds the
        // button is enabled again and shows 重发.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        assertTrue(getCode.getText().toString(), getCode.getText().toString().matches("5\\dS"));
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(59));
        assertTrue(getCode.isEnabled());
        assertEquals("重发", getCode.getText().toString());

        type(R.id.name_edt, "小红");
        activity.findViewById(R.id.tv_age).performClick();
        // Age and sex are set through the shared wheel helper, and the avatar through the shared
        // picker helper.
        ModifyInfoActivityTest.choose("25");
        activity.findViewById(R.id.tv_sex).performClick();
        ModifyInfoActivityTest.choose("女");
        activity.findViewById(R.id.img_head).performClick();
        ModifyInfoActivityTest.pickPhoto(activity);
        waitFor("uploaded photo shown", () -> photoShown(activity.findViewById(R.id.img_head)));
        activity.findViewById(R.id.tv_complete).performClick();
        waitFor("registered", activity::isFinishing);

        // Finishing registration must start MainActivity and leave the new account as the current
        // user, with the same avatar URL the server holds.
        assertEquals(MainActivity.class.getName(), shadowOf(activity).getNextStartedActivity().getComponent().getClassName());
        User me = AccountManager.getCurrentUser();
        assertEquals(phone, me.phone);
        assertEquals("小红", me.name);
        JSONObject onServer = TestSupport.call("user/query_user_info.json", "token=" + me.token).getJSONObject("data");
        assertEquals("小红", onServer.getString("nickname"));
        assertEquals(2, onServer.getInt("sex"));
        assertTrue(onServer.getString("head_image").startsWith("http://api.example/showyu/files/upload/"));
        assertEquals(onServer.getString("head_image"), me.headIcon);
        // Completing registration removes the stored code, so lastCode returns null.
        assertNull("the code is used up", ShowyuServer.lastCode(phone));
    }

    /** The 3:2 photo, not the square placeholder. */
    static boolean photoShown(android.widget.ImageView v) {
        // Any drawable whose width differs from its height counts as the photo; null means nothing
        // is set yet.
        android.graphics.drawable.Drawable d = v.getDrawable();
        return d != null && d.getIntrinsicWidth() != d.getIntrinsicHeight();
    }

    @Test
    public void refusesTakenPhoneWrongCodeAndEmptyNickname() throws Exception {
        type(R.id.edt_one, "13800000001");
        activity.findViewById(R.id.tv_getcode).performClick();
        // The phone already has an account, so a toast refuses it. The getcode button stays
        // enabled, meaning no countdown started.
        waitFor("taken phone refused", () -> "该手机号已注册".equals(ShadowToast.getTextOfLatestToast()));
        assertTrue(activity.findViewById(R.id.tv_getcode).isEnabled());

        String phone = TestSupport.newPhone();
        phoneStep(phone, false);
        waitFor("wrong code refused", () -> "验证码错误".equals(ShadowToast.getTextOfLatestToast()));
        // After the wrong code the profile step's field does not exist yet.
        assertNull(activity.findViewById(R.id.name_edt));

        // Retrying with the real code on the same screen moves on without asking for a new code.
        type(R.id.edt_two, ShowyuServer.lastCode(phone));
        activity.findViewById(R.id.tv_next).performClick();
        waitFor("profile step", () -> activity.findViewById(R.id.name_edt) != null);
        // A nickname of only spaces is refused with the length toast, even though a sex has been
        // chosen.
        type(R.id.name_edt, "  ");
        activity.findViewById(R.id.tv_sex).performClick();
        ModifyInfoActivityTest.choose("男");
        activity.findViewById(R.id.tv_complete).performClick();
        assertEquals("请输入2-18位昵称", ShadowToast.getTextOfLatestToast());
        // Idling lets any posted finish run before the check that the activity is still open.
        shadowOf(Looper.getMainLooper()).idle();
        assertFalse(activity.isFinishing());
        // The server's login reply for this phone is pinned to code 9 after the refused
        // completion.
        assertEquals(9, TestSupport.call("user/login.json", "phone=" + phone).getJSONObject("result").getInt("code"));

        activity.onHomeClicked(); // back to the phone step, then on again
        shadowOf(Looper.getMainLooper()).idle();
        activity.findViewById(R.id.tv_next).performClick();
        // isShown is checked instead of presence because name_edt already exists from the first
        // pass; the phone field must now be hidden.
        waitFor("profile step again", () -> activity.findViewById(R.id.name_edt).isShown());
        assertFalse(activity.findViewById(R.id.edt_one).isShown());
    }
}
