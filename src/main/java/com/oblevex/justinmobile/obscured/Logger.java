package com.oblevex.justinmobile.obscured;

import android.util.Log;

/** Logs to logcat under the class's simple name. */
public class Logger {

    private final String tag;

    Logger(String tag) {
        this.tag = tag;
    }

    public void debug(String message) {
        Log.d(tag, message);
    }

    public void error(String message) {
        Log.e(tag, message);
    }
}
