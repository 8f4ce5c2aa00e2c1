/*
 * Checks that the registration id from a JPush broadcast is stored in preferences and later sent
 * to the server at login. The test registers a fresh account and sends the broadcast to the app's
 * own package. It then idles the looper so the receiver runs, reads the stored preference, logs
 * in, and asks the local server which id it holds for that phone.
 */
package com.valrara.showyu.JPush;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;

import com.valrara.showyu.ShowApp;
import com.valrara.showyu.TestSupport;
import com.valrara.showyu.config.PrefsHelper;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** The push receiver keeps the registration id JPush broadcasts, and login hands it to the server. */
@RunWith(RobolectricTestRunner.class)
public class MyReceiverTest {

    @Test
    public void registrationBroadcastIdIsSentWithLogin() throws Exception {
        String phone = TestSupport.register("123456");
        ShowApp app = (ShowApp) ShowApp.sInstance;
        app.sendBroadcast(new Intent("cn.jpush.android.intent.REGISTRATION").setPackage(app.getPackageName())
                .addCategory(app.getPackageName()).putExtra("cn.jpush.android.REGISTRATION_ID", "190e35f7e0a4b1c2d3e"));
        // The broadcast is delivered through the main looper, so the looper must idle before the
        // preference is read.
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals("190e35f7e0a4b1c2d3e", PrefsHelper.getString(app, "prefs_registration_id", null));

        TestSupport.login(phone, "123456");
        assertEquals("190e35f7e0a4b1c2d3e", server.ShowyuServer.registrationId(phone));
    }
}
