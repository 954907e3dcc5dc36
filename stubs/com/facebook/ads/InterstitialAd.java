// Stand-in for com.facebook.ads.InterstitialAd (Facebook Audience Network, not served): never fills.
package com.facebook.ads;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;

/**
 * An interstitial that no ad network fills: each load reports {@link AdError#NO_FILL} to the
 * listener on the main thread, so there is never an ad to show.
 */
public class InterstitialAd implements Ad {
    private InterstitialAdListener listener;

    /**
     * Ignores the context and placement id, which the real ad uses to request a fill.
     */
    public InterstitialAd(Context context, String placementId) {
    }

    public void setAdListener(InterstitialAdListener listener) {
        this.listener = listener;
    }

    public void loadAd() {
        InterstitialAdListener adListener = listener;
        if (adListener != null) {
            new Handler(Looper.getMainLooper()).post(() -> adListener.onError(this, AdError.NO_FILL));
        }
    }

    /**
     * Returns false: no ad is ever loaded.
     */
    public boolean show() {
        return false;
    }

    @Override
    public void destroy() {
        listener = null;
    }
}
