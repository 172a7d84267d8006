/*
 * Every public method ends in write with a level, an optional context, a tag and a finished
 * message. format builds the message. write sends it to the matching android.util.Log call,
 * appends it to a present context's entry, and then hands warnings and errors to the error
 * reporter. That reporter is static state set through setErrorReporter and read once per write.
 */
package com.calravik.retail.android.internal.util;

import android.content.Context;
import android.util.Log;

import com.calravik.retail.android.internal.core.ErrorReporter;
import com.calravik.retail.android.internal.model.BeaconRegion;

import java.util.Arrays;
import java.util.IllegalFormatException;
import java.util.Locale;

/**
 * Writes the SDK's log lines to the Android log. A line written under a present context is also
 * appended to that context's debug log entry. Warnings and errors also go to the error reporter,
 * once one is set, which reports those that carry a throwable.
 */
public final class Logger {
    /**
     * Volatile so a reporter set on one thread is seen by writes on any thread; it is null until
     * setErrorReporter runs.
     */
    private static volatile ErrorReporter errorReporter;

    private Logger() {
    }

    public static void setErrorReporter(ErrorReporter reporter) {
        errorReporter = reporter;
    }

    /**
     * Logged at info level under the given context, so the line also reaches that context's debug
     * entry.
     */
    public static void log(Context context, Optional<BeaconRegion> logContext, String tag, String format, Object... args) {
        write(Log.INFO, logContext, tag, format(format, args), null);
    }

    /**
     * A failure logged on the ordinary path: written as a warning with its throwable.
     */
    public static void log(Context context, String tag, String message, Throwable throwable) {
        // Reaches the reporter as a warning, with the throwable present when it is non-null.
        write(Log.WARN, LogContext.none(), tag, message, throwable);
    }

    public static void log(Context context, String tag, String format, Object... args) {
        write(Log.INFO, LogContext.none(), tag, format(format, args), null);
    }

    public static void debug(Context context, Optional<BeaconRegion> logContext, String tag, String format, Object... args) {
        write(Log.DEBUG, logContext, tag, format(format, args), null);
    }

    public static void warn(Context context, String tag, String message) {
        // Reaches the reporter as a warning with an absent throwable.
        write(Log.WARN, LogContext.none(), tag, message, null);
    }

    /**
     * A call whose fourth argument is a Throwable binds here rather than to the varargs overload,
     * because Java tries non-varargs overloads first.
     */
    public static void logError(Context context, String tag, String message, Throwable throwable) {
        write(Log.ERROR, LogContext.none(), tag, message, throwable);
    }

    public static void logError(Context context, String tag, String format, Object... args) {
        // Unlike the Throwable overload, the text is formatted first, and the reporter gets an
        // absent throwable.
        write(Log.ERROR, LogContext.none(), tag, format(format, args), null);
    }

    /**
     * Same as logError; throwable may be null.
     */
    public static void logException(Context context, String tag, String message, Throwable throwable) {
        // Delegates straight to logError, so the line is logged at error level.
        logError(context, tag, message, throwable);
    }

    public static void error(Context context, String tag, String message, Throwable throwable) {
        logError(context, tag, message, throwable);
    }

    /**
     * Formats only when there are arguments. A format that does not fit its arguments is not an
     * error: the text is kept as written, followed by the arguments.
     */
    private static String format(String format, Object[] args) {
        // Without arguments the text is used unchanged, so a lone % in a plain message cannot make
        // formatting fail.
        if (args == null || args.length == 0) {
            return format;
        }
        try {
            // Locale.US keeps the decimal point; for example, %.4f of 52.3701 gives "52.3701" even
            // on devices whose locale uses a comma.
            return String.format(Locale.US, format, args);
        } catch (IllegalFormatException e) {
            // Example: format "x=%d" with args ["a"] fails the conversion and gives "x=%d [a]".
            return format + " " + Arrays.toString(args);
        }
    }

    private static void write(int level, Optional<BeaconRegion> logContext, String tag, String message, Throwable throwable) {
        switch (level) {
            case Log.DEBUG:
                Log.d(tag, message);
                break;
            case Log.INFO:
                Log.i(tag, message);
                break;
            case Log.WARN:
                // Log.w and Log.e accept a null throwable, so one call serves both cases.
                Log.w(tag, message, throwable);
                break;
            // Any level other than DEBUG, INFO and WARN is written as an error.
            default:
                Log.e(tag, message, throwable);
                break;
        }

        if (logContext.isPresent()) {
            // The entry gets the tag as a prefix, for example "BaseTrigger: Significant location
            // change: ...".
            logContext.get().entry.append(tag + ": " + message);
        }

        // Reading the reporter once into a local means a concurrent setErrorReporter cannot swap
        // it between the null check and the call.
        ErrorReporter reporter = errorReporter;
        if (reporter != null) {
            // Debug and info lines never reach the reporter.
            if (level == Log.WARN) {
                reporter.onWarning(tag, message, Optionals.fromNullable(throwable));
            } else if (level == Log.ERROR) {
                reporter.onError(tag, message, Optionals.fromNullable(throwable));
            }
        }
    }
}
