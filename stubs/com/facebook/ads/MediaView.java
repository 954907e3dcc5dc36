// Stand-in for com.facebook.ads.MediaView (Facebook Audience Network, not served): an empty frame, as no ad has media.
package com.facebook.ads;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.FrameLayout;

public class MediaView extends FrameLayout {

    public MediaView(Context context) {
        super(context);
    }

    public MediaView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    /**
     * Ignores the ad; the real view shows its media.
     */
    public void setNativeAd(NativeAd nativeAd) {
    }
}
