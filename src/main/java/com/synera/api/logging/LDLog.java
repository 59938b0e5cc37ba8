/*
 * Routes a message to the Android log priority matching an integer level, dropping null messages
 * and, when the static flag is set, suppressing verbose, debug and info output.
 */
package com.synera.api.logging;

import android.util.Log;

public class LDLog {

    public static final int LEVEL_VERBOSE = 1;
    public static final int LEVEL_DEBUG = 2;
    public static final int LEVEL_INFO = 3;
    public static final int LEVEL_WARN = 4;
    public static final int LEVEL_ERROR = 5;

    /**
     * Global switch read on every call; when true, levels 1 to 3 print nothing, while warn and
     * error still print.
     */
    public static boolean FORCE_DISABLE_UNDER_INFO_LOG = false;

    public static void log(int level, String tag, Object msg) {

        // A null message is reported under the fixed tag "Log" and never reaches toString.
        if (msg == null) {
            Log.w("Log", "ignore null message");
            return;
        }

        // Levels above 5 enter this branch but match neither case, so level 7 prints nothing.
        if (level >= LEVEL_WARN) {
            if (level == LEVEL_WARN) Log.w(tag, msg.toString());
            else if (level == LEVEL_ERROR) Log.e(tag, msg.toString());
        } else {
            try {

                if (!FORCE_DISABLE_UNDER_INFO_LOG) {

                    if (level == LEVEL_VERBOSE) {
                        Log.v(tag, msg.toString());
                    } else if (level == LEVEL_DEBUG) {
                        Log.d(tag, msg.toString());
                    } else if (level == LEVEL_INFO) {
                        Log.i(tag, msg.toString());
                    }

                }

            } catch (Exception e) {
                // Logging failures are ignored
            }
        }

    }

}
