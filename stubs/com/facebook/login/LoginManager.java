// Stand-in for com.facebook.login.LoginManager (Facebook SDK login: served, but its login needs Facebook's servers): completes each login at once with a local token.
package com.facebook.login;

import android.app.Activity;
import android.os.Handler;
import android.os.Looper;
import android.provider.Settings;
import android.text.TextUtils;

import com.facebook.AccessToken;
import com.facebook.CallbackManager;
import com.facebook.FacebookCallback;
import com.facebook.FacebookSdk;

import java.util.Collection;
import java.util.UUID;

/**
 * Logs in without Facebook: the user is this device (its Android ID, or an id made for this process
 * when it has none), and the token is made of the app id, that user and the permissions asked for.
 * The registered callback gets it on the main thread.
 */
public class LoginManager {
    private static final LoginManager INSTANCE = new LoginManager();

    private FacebookCallback<LoginResult> callback;
    private String processUserId;

    private LoginManager() {
    }

    public static LoginManager getInstance() {
        return INSTANCE;
    }

    /**
     * The callback manager is ignored: in the real SDK it routes the login activity's result, but
     * no activity runs here.
     */
    public void registerCallback(CallbackManager callbackManager, FacebookCallback<LoginResult> callback) {
        this.callback = callback;
    }

    public void logInWithReadPermissions(Activity activity, Collection<String> permissions) {
        String applicationId = FacebookSdk.getApplicationId();
        String userId = userId(activity);
        AccessToken accessToken = new AccessToken(applicationId + "|" + userId + "|" + TextUtils.join(",", permissions),
                applicationId, userId);
        FacebookCallback<LoginResult> loginCallback = callback;
        new Handler(Looper.getMainLooper()).post(() -> {
            AccessToken.setCurrentAccessToken(accessToken);
            if (loginCallback != null) {
                loginCallback.onSuccess(new LoginResult(accessToken));
            }
        });
    }

    public void logOut() {
        // Clears only the token; the real logOut also clears the current profile.
        AccessToken.setCurrentAccessToken(null);
    }

    private synchronized String userId(Activity activity) {
        String androidId = Settings.Secure.getString(activity.getContentResolver(), Settings.Secure.ANDROID_ID);
        if (androidId != null) {
            return androidId;
        }
        if (processUserId == null) {
            processUserId = UUID.randomUUID().toString();
        }
        return processUserId;
    }
}
