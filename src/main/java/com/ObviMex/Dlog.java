/*
 * Wraps Log.d so that all debug logging can be switched off through the static debuggable flag.
 */
package com.ObviMex;

import android.util.Log;

public class Dlog {
    public static boolean debuggable = true;

    public static int d(String tag, String msg) {
        if (debuggable) {
            return Log.d(tag, msg);
        }
        return 0;
    }
}
