/*
 * A thin wrapper over android.util.Log that writes every level under one tag and formats the
 * message only when arguments are given.
 */
package com.pp.emocam.util;

import android.util.Log;

/** Formats messages and writes them to android.util.Log. */
public final class Logger {
    private static final String TAG = "EmoCam";

    private static String format(String format, Object... args) {
        // Without arguments the text is logged as given, so a message containing a bare % does not
        // make String.format throw.
        return args.length > 0 ? String.format(format, args) : format;
    }

    public void debug(String format, Object... args) {
        Log.d(TAG, format(format, args));
    }

    public void info(String format, Object... args) {
        Log.i(TAG, format(format, args));
    }

    public void warn(String format, Object... args) {
        Log.w(TAG, format(format, args));
    }

    public void error(Throwable t, String format, Object... args) {
        // Passing the throwable lets Log append its stack trace to the message.
        Log.e(TAG, format(format, args), t);
    }
}
