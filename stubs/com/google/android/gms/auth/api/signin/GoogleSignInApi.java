// Stand-in for com.google.android.gms.auth.api.signin.GoogleSignInApi (Google Play services sign-in, not served): signs in on this device, with no Google account.
package com.google.android.gms.auth.api.signin;

import android.content.Intent;

import com.google.android.gms.auth.api.Auth;
import com.google.android.gms.auth.api.signin.internal.SignInHubActivity;
import com.google.android.gms.common.api.GoogleApiClient;

/**
 * The sign-in intent opens {@link SignInHubActivity}, which answers at once with an account for
 * this device; the result intent it returns is read back here.
 */
public class GoogleSignInApi {
    /** The extras the sign-in intent and its result carry. */
    public static final String EXTRA_SERVER_CLIENT_ID = "serverClientId";
    public static final String EXTRA_ID = "id";
    public static final String EXTRA_ID_TOKEN = "idToken";

    public Intent getSignInIntent(GoogleApiClient client) {
        GoogleSignInOptions options = client.getApiOptions(Auth.GOOGLE_SIGN_IN_API);
        return new Intent(client.getContext(), SignInHubActivity.class)
                .putExtra(EXTRA_SERVER_CLIENT_ID, options.serverClientId);
    }

    /**
     * A cancelled sign-in (no data, or data without an account) gives an unsuccessful result.
     */
    public GoogleSignInResult getSignInResultFromIntent(Intent data) {
        if (data == null || data.getStringExtra(EXTRA_ID) == null) {
            return new GoogleSignInResult(null);
        }
        return new GoogleSignInResult(new GoogleSignInAccount(data.getStringExtra(EXTRA_ID), data.getStringExtra(EXTRA_ID_TOKEN)));
    }
}
