// Stand-in for com.facebook.ads.AdSettings (Facebook Audience Network, not served): no ad is ever requested, so test devices change nothing.
package com.facebook.ads;

public final class AdSettings {
    private AdSettings() {
    }

    public static void addTestDevice(String deviceIdHash) {
    }
}
