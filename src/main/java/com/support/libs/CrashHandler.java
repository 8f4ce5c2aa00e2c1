package com.support.libs;

import android.content.Context;

import java.io.File;
import java.io.FileWriter;
import java.io.PrintWriter;
import java.io.StringWriter;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

/**
 * Installs itself as the default handler. A crash writes its trace to a file in logDir, reaches
 * onCrash, and then goes on to the handler that was installed before.
 */
public abstract class CrashHandler implements Thread.UncaughtExceptionHandler {
    protected final Context context;
    private final String logDir;
    private final Thread.UncaughtExceptionHandler previousHandler;

    public CrashHandler(Context context, String logDir) {
        this.context = context;
        this.logDir = logDir;
        // The old handler is kept before being replaced, so crashes still reach the platform's
        // handling after logging.
        this.previousHandler = Thread.getDefaultUncaughtExceptionHandler();
        Thread.setDefaultUncaughtExceptionHandler(this);
    }

    @Override
    public void uncaughtException(Thread thread, Throwable ex) {
        StringWriter writer = new StringWriter();
        ex.printStackTrace(new PrintWriter(writer));
        String message = writer.toString();
        try {
            File dir = new File(logDir);
            dir.mkdirs();
            // Milliseconds in the name give two crashes in the same second separate files.
            // Locale.US keeps the digits ASCII.
            String name = "crash_" + new SimpleDateFormat("yyyyMMdd_HHmmss_SSS", Locale.US).format(new Date()) + ".txt";
            FileWriter out = new FileWriter(new File(dir, name));
            out.write(message);
            out.close();
        } catch (Exception e) {
            // A failed write does not stop onCrash or the chain.
            e.printStackTrace();
        }
        try {
            onCrash(message);
        } finally {
            if (previousHandler != null) {
                previousHandler.uncaughtException(thread, ex);
            }
        }
    }

    /**
     * @param msg the crash's stack trace
     */
    protected abstract void onCrash(String msg);
}
