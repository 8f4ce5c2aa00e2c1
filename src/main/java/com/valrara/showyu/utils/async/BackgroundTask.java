package com.valrara.showyu.utils.async;

/**
 * Background work for the app runs on android.os.AsyncTask, which needs no setup, so init() has
 * nothing to prepare.
 */
public class BackgroundTask {

    /**
     * Calling this any number of times, or never, has no effect.
     */
    public static void init() {
    }
}
