// Stand-in for com.google.android.gms.common.api.PendingResult (Google Play services base: served, but its client connects only through the Play services app): a result already known.
package com.google.android.gms.common.api;

import android.os.Handler;
import android.os.Looper;

/**
 * A result that is already known; the callback gets it on the main thread.
 */
public class PendingResult<R extends Result> {
    private final R result;

    public PendingResult(R result) {
        this.result = result;
    }

    /**
     * Any number of callbacks get the result; the real one allows only one.
     */
    public void setResultCallback(ResultCallback<? super R> callback) {
        new Handler(Looper.getMainLooper()).post(() -> callback.onResult(result));
    }
}
