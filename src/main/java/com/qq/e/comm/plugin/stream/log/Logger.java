package com.qq.e.comm.plugin.stream.log;

import android.util.Log;

/**
 * Writes the library's messages to android.util.Log.
 */
public class Logger {
    /**
     * Both methods pass tag and message through unchanged, with no filtering.
     */
    public static void d(String tag, String msg) {
        Log.d(tag, msg);
    }

    public static void w(String tag, String msg) {
        Log.w(tag, msg);
    }
}
