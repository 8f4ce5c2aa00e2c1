// Stand-in for cn.jpush.android.api.JPushInterface (JPush push SDK, served by no registry). Nothing is sent
// anywhere: init hands the app a registration id as the real service does, by the REGISTRATION broadcast to the
// app's own receiver. The id is made once per install and kept in this stand-in's own SharedPreferences.
package cn.jpush.android.api;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.provider.Settings;
import android.util.Log;

import java.security.SecureRandom;

public class JPushInterface {
    public static final String ACTION_REGISTRATION_ID = "cn.jpush.android.intent.REGISTRATION";
    public static final String EXTRA_REGISTRATION_ID = "cn.jpush.android.REGISTRATION_ID";
    private static boolean debug;

    public static void setDebugMode(boolean enabled) {
        debug = enabled;
    }

    public static void init(Context context) {
        String id = getRegistrationID(context);
        if (debug) {
            Log.d("JPush", "registration id " + id);
        }
        String pkg = context.getPackageName();
        context.sendBroadcast(new Intent(ACTION_REGISTRATION_ID).setPackage(pkg).addCategory(pkg)
                .putExtra(EXTRA_REGISTRATION_ID, id));
    }

    public static String getRegistrationID(Context context) {
        SharedPreferences prefs = context.getSharedPreferences("jpush_standin", Context.MODE_PRIVATE);
        String id = prefs.getString("registration_id", null);
        // An id is made on the first call, even before init; the real SDK returns an empty string
        // until registration completes.
        if (id == null) {
            StringBuilder sb = new StringBuilder();
            SecureRandom random = new SecureRandom();
            for (int i = 0; i < 19; i++) {
                sb.append(Character.forDigit(random.nextInt(16), 16));
            }
            id = sb.toString();
            prefs.edit().putString("registration_id", id).commit();
        }
        return id;
    }

    public static String getUdid(Context context) {
        return Settings.Secure.getString(context.getContentResolver(), Settings.Secure.ANDROID_ID);
    }
}
