package com.belsatro.sdk.service.log;

import android.util.Log;

import java.util.Arrays;
import java.util.IllegalFormatException;
import java.util.Locale;

/**
 * The SDK's logging, written to {@link Log}. Messages are String.format patterns filled with the
 * arguments given. Debug and info lines are written only while debug logging is on; warnings and
 * errors always are.
 */
public class QLog {

    private static final String TAG = "QLog";

    /**
     * Levels taken by {@link #log}: 0 for d, 1 for e, 2 for w and 3 for i.
     */
    private static final int LEVEL_DEBUG = 0;
    private static final int LEVEL_ERROR = 1;
    private static final int LEVEL_WARNING = 2;
    private static final int LEVEL_INFO = 3;

    /**
     * Debug logging is on for the whole SDK; nothing switches it off at run time.
     */
    private static final boolean DEBUG = true;

    public static boolean getDebug() {
        return DEBUG;
    }

    public static void d(String tag, String message, Object... args) {
        log(null, tag, message, LEVEL_DEBUG, getDebug(), args);
    }

    public static void i(String tag, String message, Object... args) {
        log(null, tag, message, LEVEL_INFO, getDebug(), args);
    }

    public static void w(String tag, String message, Object... args) {
        log(null, tag, message, LEVEL_WARNING, getDebug(), args);
    }

    public static void w(Throwable throwable, String tag, String message, Object... args) {
        log(throwable, tag, message, LEVEL_WARNING, getDebug(), args);
    }

    public static void e(Throwable throwable, String tag, String message, Object... args) {
        log(throwable, tag, message, LEVEL_ERROR, getDebug(), args);
    }

    /**
     * Writes one line at the given level, with the throwable's stack trace when there is one.
     * With debug false, levels 0 (d) and 3 (i) are dropped. An unknown level is written as debug.
     */
    public static void log(Throwable throwable, String tag, String message, int level, boolean debug, Object... args) {
        if (!debug && (level != LEVEL_ERROR && level != LEVEL_WARNING)) {
            return;
        }

        final String logTag = tag != null ? tag : TAG;
        final String text = format(message, args);

        switch (level) {
            case LEVEL_ERROR:
                if (throwable != null) Log.e(logTag, text, throwable);
                else Log.e(logTag, text);
                break;
            case LEVEL_WARNING:
                if (throwable != null) Log.w(logTag, text, throwable);
                else Log.w(logTag, text);
                break;
            case LEVEL_INFO:
                if (throwable != null) Log.i(logTag, text, throwable);
                else Log.i(logTag, text);
                break;
            case LEVEL_DEBUG:
            default:
                if (throwable != null) Log.d(logTag, text, throwable);
                else Log.d(logTag, text);
                break;
        }
    }

    /**
     * Without arguments the message is written as it is, so a literal "%" needs no escaping. Log
     * does not accept a null message, so null is written as "null". A pattern that does not fit
     * its arguments is written with the arguments appended instead of failing.
     */
    private static String format(String message, Object... args) {
        if (message == null) {
            return "null";
        }
        if (args == null || args.length == 0) {
            return message;
        }

        try {
            return String.format(Locale.US, message, args);
        } catch (IllegalFormatException e) {
            return message + " " + Arrays.toString(args);
        }
    }
}
