// Stand-in for com.facebook.AccessToken (Facebook SDK core: served, but its login and Graph requests need Facebook's servers): the token the stand-in login made.
package com.facebook;

/**
 * A login's token, with the user and app it was made for. The current one lives for as long as
 * the process.
 */
public final class AccessToken {
    private static volatile AccessToken currentAccessToken;

    private final String token;
    private final String applicationId;
    private final String userId;

    /**
     * Records no permissions or expiry time, unlike the real AccessToken.
     */
    public AccessToken(String token, String applicationId, String userId) {
        this.token = token;
        this.applicationId = applicationId;
        this.userId = userId;
    }

    public static AccessToken getCurrentAccessToken() {
        return currentAccessToken;
    }

    public static void setCurrentAccessToken(AccessToken accessToken) {
        currentAccessToken = accessToken;
    }

    public String getToken() {
        return token;
    }

    public String getApplicationId() {
        return applicationId;
    }

    public String getUserId() {
        return userId;
    }
}
