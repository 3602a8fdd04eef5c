/*
 * Wraps android.util.Log behind one process-wide switch, so debug, info and error lines are
 * written only while the switch is on.
 */
package com.zensatra.common.log;

import android.content.Context;
import android.content.pm.ApplicationInfo;
import android.util.Log;

/**
 * android.util.Log while logging is on.
 */
public class JLog {
    /**
     * Starts false, so nothing is logged until setContext or setLogOn turns it on.
     */
    private static boolean isLogOn;

    /**
     * Turns logging on for a debuggable build, off otherwise.
     */
    public static void setContext(Context context) {
        // FLAG_DEBUGGABLE is set when the manifest marks the app debuggable, as debug builds
        // usually are.
        isLogOn = (context.getApplicationInfo().flags & ApplicationInfo.FLAG_DEBUGGABLE) != 0;
    }

    public static void setLogOn(boolean logOn) {
        isLogOn = logOn;
    }

    public static void d(String tag, String msg) {
        if (isLogOn) {
            Log.d(tag, msg);
        }
    }

    public static void i(String tag, String msg) {
        if (isLogOn) {
            Log.i(tag, msg);
        }
    }

    public static void e(String tag, String msg) {
        if (isLogOn) {
            Log.e(tag, msg);
        }
    }

    public static void e(String tag, String msg, Throwable tr) {
        if (isLogOn) {
            Log.e(tag, msg, tr);
        }
    }
}
