// Stand-in for com.google.android.gms.appinvite.AppInviteApi (Google Play services App Invites, not served): reads the invite from the activity's intent.
package com.google.android.gms.appinvite;

import android.app.Activity;
import android.content.Intent;

import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.common.api.PendingResult;
import com.google.android.gms.common.api.Status;

/**
 * An invitation is the deep link that opened the activity: its intent's data. An activity opened
 * without one has no invitation.
 */
public class AppInviteApi {

    /**
     * Ignores the client and autoLaunchDeepLink; the real API can launch the deep link itself when
     * asked.
     */
    public PendingResult<AppInviteInvitationResult> getInvitation(GoogleApiClient client, Activity activity, boolean autoLaunchDeepLink) {
        Intent intent = activity.getIntent();
        boolean invited = intent != null && intent.getData() != null;
        Status status = invited ? Status.RESULT_SUCCESS : Status.RESULT_CANCELED;
        return new PendingResult<>(new AppInviteInvitationResult() {
            @Override
            public Status getStatus() {
                return status;
            }

            @Override
            public Intent getInvitationIntent() {
                return invited ? intent : null;
            }
        });
    }
}
