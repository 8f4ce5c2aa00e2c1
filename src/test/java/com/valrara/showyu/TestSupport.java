package com.valrara.showyu;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import android.text.TextUtils;

import com.valrara.showyu.config.PrefsHelper;
import com.valrara.showyu.model.User;
import com.valrara.showyu.session.AccountManager;

import org.json.JSONObject;

import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.time.Duration;
import java.util.Scanner;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.function.BooleanSupplier;

/** Shared by the tests: the local server, waiting on the main looper, fresh accounts and a logged-in session. */
public final class TestSupport {

    /**
     * Seeded from the clock so each run uses other numbers against the same server. For example,
     * 1700000123456 ms gives a start of 123456.
     */
    private static final AtomicInteger PHONES = new AtomicInteger((int) (System.currentTimeMillis() % 1000000));

    private TestSupport() {
    }

    public static void startServer() {
        server.ShowyuServer.start();
    }

    /** Lets the main looper run (its clock moves on too) until the condition holds; fails after 10 s. */
    public static void waitFor(String what, BooleanSupplier condition) {
        // The limit is 10 000 ms of wall time.
        long end = System.currentTimeMillis() + 10000;
        while (!condition.getAsBoolean()) {
            assertTrue("timed out waiting for " + what, System.currentTimeMillis() < end);
            // Each round moves the looper's clock 20 ms so delayed posts run. The sleep gives
            // background threads real time.
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(20));
            try {
                Thread.sleep(10);
            } catch (InterruptedException e) {
                throw new AssertionError(e);
            }
        }
        // Runs whatever the condition's last round left posted.
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** A phone number no account has yet in this run. */
    public static String newPhone() {
        // "139" plus eight digits. The modulus keeps the counter to eight digits, so 123457 gives
        // 13900123457.
        return String.format("139%08d", PHONES.incrementAndGet() % 100000000);
    }

    /** Registers an account on the server the way the app does (code, then md5 of the password). */
    public static String register(String password) throws Exception {
        startServer();
        String phone = newPhone();
        call("verification_code/send.json", "phone=" + phone + "&type=1");
        // The code is read back from the server rather than received by the phone.
        String code = server.ShowyuServer.lastCode(phone);
        JSONObject reply = call("user/register", "phone=" + phone + "&code=" + code + "&password="
                + com.support.libs.util.CommonUtils.md5(password) + "&nickname=" + URLEncoder.encode("测试", "UTF-8")
                + "&sex=1&age=20");
        // A result code of 0 means the account was created.
        assertTrue(reply.toString(), reply.getJSONObject("result").getInt("code") == 0);
        return phone;
    }

    /** Logs in through the app's own AccountManager and waits until the session is saved. */
    public static User login(String phone, String password) {
        startServer();
        // Clearing first means a token from an earlier session cannot satisfy the wait.
        AccountManager.clearSession();
        AccountManager.login(ShowApp.sInstance, phone, com.support.libs.util.CommonUtils.md5(password), true);
        // Both the stored token and the in-memory user with this phone must be present, so a
        // previous user's state does not count.
        waitFor("login", () -> !TextUtils.isEmpty(PrefsHelper.getString(ShowApp.sInstance, "prefs_user_token", null))
                && AccountManager.getCurrentUser().token != null && phone.equals(AccountManager.getCurrentUser().phone));
        return AccountManager.getCurrentUser();
    }

    /** A new account, logged in. */
    public static User freshLogin() throws Exception {
        return login(register("123456"), "123456");
    }

    /** A plain POST to the local server, as a form. */
    public static JSONObject call(String path, String form) throws Exception {
        HttpURLConnection c = (HttpURLConnection) new URL(ApiClient.apiUrl + path).openConnection();
        c.setDoOutput(true);
        c.setRequestMethod("POST");
        c.setRequestProperty("Content-Type", "application/x-www-form-urlencoded");
        try (OutputStream out = c.getOutputStream()) {
            out.write(form.getBytes("UTF-8"));
        }
        // The "\\A" delimiter reads the whole body as one token. An empty body gives "", and the
        // JSONObject constructor then throws.
        try (InputStream in = c.getInputStream(); Scanner s = new Scanner(in, "UTF-8").useDelimiter("\\A")) {
            return new JSONObject(s.hasNext() ? s.next() : "");
        }
    }

    /** The view a list shows for this adapter position (a list stand-in holds a ListView), or null when it is not laid out. */
    public static android.view.View row(android.support.v7.widget.RecyclerView list, int position) {
        android.widget.ListView rows = (android.widget.ListView) list.getChildAt(0);
        // Only visible rows have child views, so the position is offset by the first visible one.
        // A position that is not shown gives null.
        return rows.getChildAt(position - rows.getFirstVisiblePosition());
    }

    /** A drag that comes to rest at the list's end (a list stand-in holds a ListView): the app's lists load their next page. */
    public static void scrollEnd(android.support.v7.widget.RecyclerView list) {
        // 1 then 0 are the touch-scroll and idle scroll states. reportScrollStateChange is not
        // public, so reflection calls it.
        for (int state : new int[]{1, 0}) {
            org.robolectric.util.ReflectionHelpers.callInstanceMethod(android.widget.AbsListView.class, list.getChildAt(0),
                    "reportScrollStateChange", org.robolectric.util.ReflectionHelpers.ClassParameter.from(int.class, state));
        }
    }
}
