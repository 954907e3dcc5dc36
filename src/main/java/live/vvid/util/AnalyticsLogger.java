/*
 * Logs a Firebase Analytics event named "btn_" plus the given name, with no parameters; for
 * example, "save" becomes "btn_save".
 */
package live.vvid.util;

import com.google.firebase.analytics.FirebaseAnalytics;

public class AnalyticsLogger {
    public static void logButtonEvent(FirebaseAnalytics analytics, String evt) {
        analytics.logEvent("btn_" + evt, null);
    }
}
