// Stand-in for com.facebook.ads.AdChoicesView (Facebook Audience Network, not served): an empty view, as no ad has AdChoices.
package com.facebook.ads;

import android.content.Context;
import android.widget.LinearLayout;

public class AdChoicesView extends LinearLayout {

    public AdChoicesView(Context context, NativeAd nativeAd, boolean expandable) {
        super(context);
    }
}
