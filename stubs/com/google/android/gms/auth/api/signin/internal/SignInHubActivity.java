// Stand-in for com.google.android.gms.auth.api.signin.internal.SignInHubActivity (Google Play services sign-in, not served): answers at once.
package com.google.android.gms.auth.api.signin.internal;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.provider.Settings;

import com.google.android.gms.auth.api.signin.GoogleSignInApi;

import java.util.UUID;

/**
 * Completes the sign-in it is started for, with no Google account: the account is this device
 * (its Android ID, or an id made for this process when it has none), and the ID token, when a
 * server client id was asked for, is made of that client id and the account.
 */
public class SignInHubActivity extends Activity {
    private static String processAccountId;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        String accountId = accountId();
        String serverClientId = getIntent().getStringExtra(GoogleSignInApi.EXTRA_SERVER_CLIENT_ID);
        // The ID token is not a Google-signed JWT, so a server cannot verify it with Google.
        Intent data = new Intent()
                .putExtra(GoogleSignInApi.EXTRA_ID, accountId)
                .putExtra(GoogleSignInApi.EXTRA_ID_TOKEN, serverClientId == null ? null : serverClientId + "|" + accountId);
        // Always RESULT_OK: no account chooser is shown for the user to cancel.
        setResult(RESULT_OK, data);
        finish();
    }

    private String accountId() {
        String androidId = Settings.Secure.getString(getContentResolver(), Settings.Secure.ANDROID_ID);
        if (androidId != null) {
            return androidId;
        }
        synchronized (SignInHubActivity.class) {
            if (processAccountId == null) {
                processAccountId = UUID.randomUUID().toString();
            }
            return processAccountId;
        }
    }
}
