// Stand-in for com.facebook.ads.NativeAd (Facebook Audience Network, not served): never fills.
package com.facebook.ads;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.view.View;
import android.widget.ImageView;

import java.util.List;

/**
 * A native ad that no ad network fills: each load reports {@link AdError#NO_FILL} to the listener
 * on the main thread. With no ad loaded, it has no title, text, icon or call to action.
 */
public class NativeAd implements Ad {
    private AdListener listener;

    public enum MediaCacheFlag {
        ALL
    }

    public static class Image {
    }

    /**
     * Ignores both arguments, which the real ad needs to request a fill.
     */
    public NativeAd(Context context, String placementId) {
    }

    public void setAdListener(AdListener listener) {
        this.listener = listener;
    }

    public void loadAd(MediaCacheFlag flag) {
        AdListener adListener = listener;
        if (adListener != null) {
            new Handler(Looper.getMainLooper()).post(() -> adListener.onError(this, AdError.NO_FILL));
        }
    }

    public String getAdTitle() {
        return null;
    }

    public String getAdSocialContext() {
        return null;
    }

    public String getAdBody() {
        return null;
    }

    public String getAdCallToAction() {
        return null;
    }

    public Image getAdIcon() {
        return null;
    }

    /**
     * Leaves the view as it is: there is no ad image to show.
     */
    public static void downloadAndDisplayImage(Image image, ImageView imageView) {
    }

    /**
     * Sets no click handling, unlike the real ad, which opens the advertiser on a click.
     */
    public void registerViewForInteraction(View view, List<View> clickableViews) {
    }

    public void unregisterView() {
    }

    @Override
    public void destroy() {
        listener = null;
    }
}
