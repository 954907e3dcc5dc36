// Stand-in for com.tapjoy.Tapjoy (Tapjoy SDK, not served): connects at once; its placements show a plain dialog with no offers.
package com.tapjoy;

import android.app.Activity;
import android.content.Context;

/**
 * Tapjoy with no offer wall behind it. A connect succeeds at once, whatever the key.
 */
public final class Tapjoy {
    private static boolean connected;
    /** The activity that last started and has not stopped since, where content shows. */
    static Activity startedActivity;

    private Tapjoy() {
    }

    public static boolean connect(Context context, String sdkKey) {
        connected = true;
        return true;
    }

    /**
     * Ignores the name, while a real placement loads the content set up under it.
     */
    public static TJPlacement getPlacement(String placementName, TJPlacementListener listener) {
        return new TJPlacement(listener);
    }

    public static boolean isConnected() {
        return connected;
    }

    public static void onActivityStart(Activity activity) {
        startedActivity = activity;
    }

    public static void onActivityStop(Activity activity) {
        if (startedActivity == activity) {
            startedActivity = null;
        }
    }
}
