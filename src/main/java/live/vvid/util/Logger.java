/*
 * Static wrapper over android.util.Log under the tag VVID. Every method does nothing until enabled
 * is set to true, null messages are ignored, and info formats its message with String.format
 * first.
 */
package live.vvid.util;

import android.util.Log;

public class Logger {
    public static boolean enabled = false;

    private static final String TAG = "VVID";

    public static void debug(String msg) {
        if(enabled && msg != null) {
            Log.d(TAG, msg);
        }
    }

    public static void info(String msg, Object... args) {
        if(enabled && msg != null) {
            Log.i(TAG, String.format(msg, args));
        }
    }

    public static void error(String msg) {
        if(enabled && msg != null) Log.e(TAG, msg);
    }

    public static void errorWithTag(String tag, String msg) {
        if(enabled && tag != null && msg != null) Log.e(tag, msg);
    }

    public static void logException(Throwable t) {
        if(enabled && t != null) Log.e(TAG, t.toString(), t);
    }
}
