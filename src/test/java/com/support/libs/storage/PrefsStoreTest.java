/*
 * Checks that PrefsStore writes strings and ints to the "user_data" preferences and longs to
 * "request_time". It also checks that clearing request times leaves user values alone.
 */
package com.support.libs.storage;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;

import android.content.Context;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class PrefsStoreTest {

    /** PrefsStore keeps its two files in statics; a new test application needs them opened again. */
    static void reopen() throws Exception {
        // Reflection sets both private static fields to null. The names must match PrefsStore's
        // fields, or getDeclaredField throws.
        for (String name : new String[]{"userPrefs", "requestTimePrefs"}) {
            java.lang.reflect.Field f = PrefsStore.class.getDeclaredField(name);
            f.setAccessible(true);
            f.set(null, null);
        }
    }

    @Test
    public void userValuesAndLongsGoToTheirOwnFiles() throws Exception {
        reopen();
        Context ctx = RuntimeEnvironment.getApplication();
        PrefsStore.putString(ctx, "pref_apk_url", "http://api.example/a.apk");
        PrefsStore.putInt(ctx, "pref_version", 3);
        PrefsStore.putLong(ctx, "banner_time", 1234L);

        assertEquals("http://api.example/a.apk", ctx.getSharedPreferences("user_data", 0).getString("pref_apk_url", null));
        assertEquals(3, ctx.getSharedPreferences("user_data", 0).getInt("pref_version", 0));
        assertEquals(1234L, ctx.getSharedPreferences("request_time", 0).getLong("banner_time", 0));
        // The long is stored only in request_time and is not copied into user_data.
        assertFalse(ctx.getSharedPreferences("user_data", 0).contains("banner_time"));
        assertEquals(1234L, PrefsStore.getLong(ctx, "banner_time", 0));

        // Clears request_time only: banner_time reads the default 0, and pref_version is still 3.
        PrefsStore.clearRequestTime(ctx);
        assertEquals(0L, PrefsStore.getLong(ctx, "banner_time", 0));
        assertEquals(3, PrefsStore.getInt(ctx, "pref_version", 0));
    }
}
