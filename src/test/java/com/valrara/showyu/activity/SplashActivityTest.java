/*
 * Covers the app's start path with the test server running: the application's crash handler, image
 * cache and push registration id, the splash fragment, the splash image it fetches and caches, and
 * the switch to login when no one is logged in. Three more tests start from a saved session. A
 * normal one refreshes the user and messages and opens the main screen. One whose last login time
 * is set to 1 logs in again with the stored password digest and gets a new token. One whose token
 * the server has expired is sent back to the splash with the login flag and an emptied uid.
 */
package com.valrara.showyu.activity;

import static com.valrara.showyu.TestSupport.freshLogin;
import static com.valrara.showyu.TestSupport.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.database.Cursor;
import android.support.v4.app.Fragment;
import android.widget.ImageView;

import cn.jpush.android.api.JPushInterface;

import com.support.libs.CrashHandler;
import com.support.libs.storage.AppConfig;
import com.support.libs.util.CommonUtils;
import com.valrara.showyu.R;
import com.valrara.showyu.ShowApp;
import com.valrara.showyu.TestSupport;
import com.valrara.showyu.config.PrefsHelper;
import com.valrara.showyu.fragment.LoginFragment;
import com.valrara.showyu.fragment.SplashFragment;
import com.valrara.showyu.model.User;
import com.valrara.showyu.provider.ShowyuContract;
import com.valrara.showyu.session.AccountManager;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.io.File;

/** The start (ShowApp, splash, login when no one is logged in) and the auto-login of a saved session. */
@RunWith(RobolectricTestRunner.class)
public class SplashActivityTest {

    @Before
    public void setUp() {
        // Each test talks to the server, and the account listener is cleared so none left
        // registered by an earlier test is still attached.
        TestSupport.startServer();
        AccountManager.setListener(null);
        AccountManager.clearSession();
    }

    /**
     * Returns the fragment now in the container, or null before any has been added.
     */
    private static Fragment shown(SplashActivity activity) {
        return activity.getSupportFragmentManager().findFragmentById(R.id.fragment_container);
    }

    /** Waits for the app to start the given activity and returns its intent. */
    private static Intent started(Class<?> cls) {
        // A one-element array lets the lambda store the match, since locals captured by a lambda
        // must be effectively final.
        Intent[] found = new Intent[1];
        waitFor(cls.getSimpleName(), () -> {
            Intent next;
            // Drains started intents until one matches. Each poll consumes an intent, so a skipped
            // one is gone for later calls, and once found the loop stops taking more.
            while (found[0] == null && (next = shadowOf(ShowApp.sInstance).getNextStartedActivity()) != null) {
                if (next.getComponent().getClassName().equals(cls.getName())) found[0] = next;
            }
            return found[0] != null;
        });
        return found[0];
    }

    private static int count(android.net.Uri table, String userId) {
        // try-with-resources closes the cursor even when getCount throws.
        try (Cursor c = ShowApp.sInstance.getContentResolver().query(table, null, "user_id=?", new String[]{userId}, null)) {
            return c.getCount();
        }
    }

    @Test
    public void startShowsSplashCachesItsImageThenLogin() {
        ShowApp app = (ShowApp) ShowApp.sInstance;
        // The runner has already created the application, so its crash handler and cache can be
        // checked before any activity exists.
        assertTrue(Thread.getDefaultUncaughtExceptionHandler() instanceof CrashHandler);
        assertNotNull(app.getImageCache());
        SplashActivity activity = Robolectric.buildActivity(SplashActivity.class).setup().get();
        assertTrue(shown(activity) instanceof SplashFragment);
        assertNotNull(((ImageView) activity.findViewById(R.id.logo_image)).getDrawable());
        // push: the registration id JPush hands over at init is kept for login
        assertEquals(JPushInterface.getRegistrationID(app), PrefsHelper.getString(app, "prefs_registration_id", null));

        // The splash image URL arrives from the server asynchronously, so the test waits for it
        // before building the file path from it.
        waitFor("splash image config", () -> !PrefsHelper.getString(app, "prefs_splash_image", "").isEmpty());
        String url = PrefsHelper.getString(app, "prefs_splash_image", "");
        // The cached file sits under picDirPath, named by extractName of the URL; a length above 0
        // means bytes were written.
        waitFor("splash image file", () -> new File(AppConfig.picDirPath + CommonUtils.extractName(url)).length() > 0);
        waitFor("login screen", () -> shown(activity) instanceof LoginFragment);
    }

    @Test
    public void savedSessionRefreshesUserAndMessagesThenMain() throws Exception {
        User user = freshLogin();
        TestSupport.call("user/modify_info", "token=" + user.token + "&nickname=splash");
        // With the message table emptied first, any row counted later was loaded by this start.
        ShowApp.sInstance.getContentResolver().delete(ShowyuContract.MessageTable.TABLE_URI, null, null);
        AccountManager.clearSession();
        // Drops activities started during login, so started() only sees ones from the splash.
        shadowOf(ShowApp.sInstance).clearNextStartedActivities();

        Robolectric.buildActivity(SplashActivity.class).setup();
        waitFor("user info", () -> "splash".equals(AccountManager.getCurrentUser().name));
        waitFor("messages", () -> count(ShowyuContract.MessageTable.TABLE_URI, user.id) > 0);
        started(MainActivity.class);
        TestSupport.call("user/modify_info", "token=" + user.token + "&nickname=again");
        AccountManager.clearSession(); // this time nothing has loaded the user before the auto-login
        // Called directly, without an activity; it must still refresh the name to the second
        // nickname.
        AccountManager.autoLogin(ShowApp.sInstance);
        waitFor("user info again", () -> "again".equals(AccountManager.getCurrentUser().name));
    }

    @Test
    public void weekOldSessionLogsInAgainWithThePasswordDigest() throws Exception {
        User user = freshLogin();
        // The saved password is the MD5 digest, not the plain text.
        assertEquals(CommonUtils.md5("123456"), PrefsHelper.getString(ShowApp.sInstance, "prefs_password", null));
        // A last login time of 1 ms after the epoch makes the session look long past, so the start
        // must log in again and the saved token must change.
        PrefsHelper.putLong(ShowApp.sInstance, "prefs_user_last_login_time", 1);
        AccountManager.clearSession();
        shadowOf(ShowApp.sInstance).clearNextStartedActivities();

        Robolectric.buildActivity(SplashActivity.class).setup();
        waitFor("new token", () -> !user.token.equals(PrefsHelper.getString(ShowApp.sInstance, "prefs_user_token", "")));
        started(MainActivity.class);
    }

    @Test
    public void expiredTokenLogsOutToLogin() throws Exception {
        User user = freshLogin();
        // From here on the server rejects this token.
        server.ShowyuServer.expireToken(user.token);
        AccountManager.clearSession();
        shadowOf(ShowApp.sInstance).clearNextStartedActivities();

        Robolectric.buildActivity(SplashActivity.class).setup();
        Intent relogin = started(SplashActivity.class);
        assertTrue(relogin.getBooleanExtra("login", false));
        // The expired session leaves an empty string as the uid, not null.
        assertEquals("", PrefsHelper.getString(ShowApp.sInstance, "prefs_uid", null));
        // Relaunched with the login extra, the splash shows the login fragment as soon as it is
        // set up.
        assertTrue(shown(Robolectric.buildActivity(SplashActivity.class, relogin).setup().get()) instanceof LoginFragment);
    }
}
