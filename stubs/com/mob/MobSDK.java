// Stand-in for com.mob.MobSDK (MobTech SDK core for ShareSDK, served by no registry): init only keeps the
// application context; nothing is sent anywhere.
package com.mob;

import android.content.Context;

public class MobSDK {
    static Context context;

    public static void init(Context ctx) {
        context = ctx.getApplicationContext();
    }
}
