/*
 * Checks the crash handler chain in one run. Constructing a CrashHandler installs it as the
 * default handler. An uncaught exception then writes one trace file into the given directory,
 * passes the same text to onCrash, and reaches the handler installed before it. The finally block
 * restores the original default handler so other tests keep theirs.
 */
package com.support.libs;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.nio.file.Files;

@RunWith(RobolectricTestRunner.class)
public class CrashHandlerTest {

    @Test
    public void crashWritesTraceReachesOnCrashThenThePreviousHandler() throws Exception {
        Thread.UncaughtExceptionHandler saved = Thread.getDefaultUncaughtExceptionHandler();
        // One-element arrays let the lambda and the anonymous subclass record values from inside.
        final Throwable[] previous = new Throwable[1];
        final String[] crash = new String[1];
        File dir = new File(RuntimeEnvironment.getApplication().getCacheDir(), "log");
        try {
            // This is installed before the CrashHandler, so it becomes the previous handler the
            // crash must reach.
            Thread.setDefaultUncaughtExceptionHandler((t, e) -> previous[0] = e);
            CrashHandler handler = new CrashHandler(RuntimeEnvironment.getApplication(), dir.getPath()) {
                @Override
                protected void onCrash(String msg) {
                    crash[0] = msg;
                }
            };
            assertSame(handler, Thread.getDefaultUncaughtExceptionHandler());
            RuntimeException boom = new IllegalStateException("boom");
            // Calls the handler directly, on this thread, so the test keeps running after the
            // crash.
            Thread.getDefaultUncaughtExceptionHandler().uncaughtException(Thread.currentThread(), boom);

            File[] logs = dir.listFiles();
            assertEquals(1, logs.length);
            String trace = new String(Files.readAllBytes(logs[0].toPath()), "UTF-8");
            assertTrue(trace, trace.contains("IllegalStateException: boom") && trace.contains("CrashHandlerTest"));
            assertEquals(trace, crash[0]);
            assertSame(boom, previous[0]);
        } finally {
            Thread.setDefaultUncaughtExceptionHandler(saved);
        }
    }
}
