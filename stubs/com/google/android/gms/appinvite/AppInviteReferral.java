// Stand-in for com.google.android.gms.appinvite.AppInviteReferral (Google Play services App Invites, not served).
package com.google.android.gms.appinvite;

import android.content.Intent;

public final class AppInviteReferral {
    private AppInviteReferral() {
    }

    /**
     * The deep link is the invitation intent's data.
     */
    public static String getDeepLink(Intent intent) {
        return intent.getDataString();
    }
}
