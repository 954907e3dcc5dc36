// Stand-in for com.tapjoy.Tapjoy (Tapjoy SDK, not served): never connected, so no offer content.
package com.tapjoy;

import android.app.Activity;

/**
 * Tapjoy with no offer wall behind it. Nothing connects it, so {@link #isConnected()} is false.
 */
public final class Tapjoy {
    private Tapjoy() {
    }

    public static TJPlacement getPlacement(String placementName, TJPlacementListener listener) {
        return new TJPlacement(listener);
    }

    public static boolean isConnected() {
        return false;
    }

    public static void onActivityStart(Activity activity) {
    }

    public static void onActivityStop(Activity activity) {
    }
}
