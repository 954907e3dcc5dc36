// Stand-in for com.tapjoy.TJPlacement (Tapjoy SDK, not served): its content is a plain dialog saying no offers are available.
package com.tapjoy;

import android.app.AlertDialog;
import android.os.Handler;
import android.os.Looper;

/**
 * A placement with no offers behind it: a content request succeeds on the main thread and its
 * content is then ready; showing it opens a plain dialog, standing for the offer wall, on the
 * activity that Tapjoy last saw start. No coins are given.
 */
public class TJPlacement {
    private final TJPlacementListener listener;
    private boolean contentReady;

    TJPlacement(TJPlacementListener listener) {
        this.listener = listener;
    }

    /**
     * Succeeds even when Tapjoy is not connected, where the real placement reports
     * onRequestFailure.
     */
    public void requestContent() {
        new Handler(Looper.getMainLooper()).post(() -> {
            listener.onRequestSuccess(this);
            contentReady = true;
            listener.onContentReady(this);
        });
    }

    public boolean isContentReady() {
        return contentReady;
    }

    public void showContent() {
        new AlertDialog.Builder(Tapjoy.startedActivity)
                .setMessage("No offers are available right now.")
                .setPositiveButton(android.R.string.ok, null)
                .setOnDismissListener(dialog -> listener.onContentDismiss(this))
                .show();
        listener.onContentShow(this);
    }
}
