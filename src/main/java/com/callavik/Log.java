/*
 * Wraps android.util.Log with one process-wide threshold: each method forwards only when the
 * threshold is at or below its own level. With the default WARN, only w and e reach Android's log.
 * setDebug changes the threshold for every caller at once.
 */
package com.callavik;

public class Log {
    /**
     * Android priorities rise VERBOSE(2), DEBUG(3), INFO(4), WARN(5), ERROR(6), so a smaller value
     * lets more through.
     */
    private static int debug = android.util.Log.WARN;

    /**
     * setDebug(android.util.Log.VERBOSE) enables every method, while any value above ERROR, such
     * as ASSERT, silences them all.
     */
    public static void setDebug(int db) {
        debug = db;
    }

    public static void v(String tag, String msg) {

        if (debug <= android.util.Log.VERBOSE) {
            android.util.Log.v(tag, msg);
        }
    }

    public static void v(String tag, String msg, Throwable tr) {

        if (debug <= android.util.Log.VERBOSE) {

            android.util.Log.v(tag, msg, tr);

        }
    }

    public static void d(String tag, String msg) {

        if (debug <= android.util.Log.DEBUG) {

            android.util.Log.d(tag, msg);

        }

    }

    public static void d(String tag, String msg, Throwable tr) {

        if (debug <= android.util.Log.DEBUG) {

            android.util.Log.d(tag, msg, tr);

        }
    }

    public static void i(String tag, String msg) {

        if (debug <= android.util.Log.INFO) {

            android.util.Log.i(tag, msg);

        }
    }

    public static void i(String tag, String msg, Throwable tr) {

        if (debug <= android.util.Log.INFO) {

            android.util.Log.i(tag, msg, tr);

        }

    }

    /**
     * Passes for every threshold up to ERROR, so errors are the last output to disappear.
     */
    public static void e(String tag, String msg) {
        if (debug <= android.util.Log.ERROR) {

            android.util.Log.e(tag, msg);
        }
    }


    public static void e(String tag, String msg, Throwable tr) {

        if (debug <= android.util.Log.ERROR) {
            android.util.Log.e(tag, msg, tr);

        }
    }

    public static void w(String tag, String msg) {
        if (debug <= android.util.Log.WARN) {
            android.util.Log.w(tag, msg);
        }
    }

    public static void w(String tag, String msg, Throwable tr) {

        if (debug <= android.util.Log.WARN) {

            android.util.Log.w(tag, msg, tr);

        }
    }

}
