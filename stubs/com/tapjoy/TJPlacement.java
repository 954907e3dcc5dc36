// Stand-in for com.tapjoy.TJPlacement (Tapjoy SDK, not served): its request succeeds with no content.
package com.tapjoy;

import android.os.Handler;
import android.os.Looper;

/**
 * A placement with no offers: a content request succeeds on the main thread, but no content
 * becomes ready, so there is nothing to show.
 */
public class TJPlacement {
    private final TJPlacementListener listener;

    TJPlacement(TJPlacementListener listener) {
        this.listener = listener;
    }

    public void requestContent() {
        new Handler(Looper.getMainLooper()).post(() -> listener.onRequestSuccess(this));
    }

    public boolean isContentReady() {
        return false;
    }

    public void showContent() {
    }
}
