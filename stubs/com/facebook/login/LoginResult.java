// Stand-in for com.facebook.login.LoginResult (Facebook SDK login: served, but its login needs Facebook's servers).
package com.facebook.login;

import com.facebook.AccessToken;

public class LoginResult {
    private final AccessToken accessToken;

    /**
     * Holds no granted or declined permissions, unlike the real result.
     */
    public LoginResult(AccessToken accessToken) {
        this.accessToken = accessToken;
    }

    public AccessToken getAccessToken() {
        return accessToken;
    }
}
