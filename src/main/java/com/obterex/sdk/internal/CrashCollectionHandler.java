/*
 * Records each uncaught exception before handing it on. init installs the one shared instance as
 * the thread default handler. uncaughtException logs the stack trace, stores it in the
 * "obterex_crash" preferences keyed by the crash time in milliseconds, then chains to the handler
 * found at install.
 */
package com.obterex.sdk.internal;

import android.content.Context;
import android.util.Log;

import java.io.PrintWriter;
import java.io.StringWriter;

/**
 * Collects uncaught exceptions: each stack trace is kept in the app's preferences, then the
 * handler that was there before gets the exception.
 */
public class CrashCollectionHandler implements Thread.UncaughtExceptionHandler {
    private static final String LOG_TAG = "CrashCollectionHandler";
    private static final CrashCollectionHandler instance = new CrashCollectionHandler();

    private Context context;
    private Thread.UncaughtExceptionHandler previousHandler;

    public static CrashCollectionHandler getInstance() {
        return instance;
    }

    public void init(Context context) {
        // Keeps the application context, so this static singleton holds no activity alive.
        this.context = context.getApplicationContext();
        // Skips a repeated init, since previousHandler would otherwise become this handler and
        // chaining would call itself forever.
        if (Thread.getDefaultUncaughtExceptionHandler() != this) {
            previousHandler = Thread.getDefaultUncaughtExceptionHandler();
            Thread.setDefaultUncaughtExceptionHandler(this);
        }
    }

    @Override
    public void uncaughtException(Thread thread, Throwable throwable) {
        StringWriter trace = new StringWriter();
        throwable.printStackTrace(new PrintWriter(trace));
        Log.e(LOG_TAG, trace.toString());
        // commit writes synchronously, so the trace is stored before the previous handler runs,
        // and that handler may end the process.
        context.getSharedPreferences("obterex_crash", Context.MODE_PRIVATE).edit()
                .putString(String.valueOf(System.currentTimeMillis()), trace.toString()).commit();
        if (previousHandler != null) {
            previousHandler.uncaughtException(thread, throwable);
        }
    }
}
