/*
 * Runs the sign-up flow. The "step" extra chooses the first fragment: a profile form or a choice
 * of sign-up method. Facebook and Google sign-in each turn the provider's token into a Firebase
 * credential, sign in to Firebase, and then register with the app's own API (FacebookSignUpApi or
 * GoogleSignUpApi). On success, navigateAfterSignIn either shows the profile form, if the stored
 * profile is incomplete, or opens MainActivity. loadingDialog is shared across the flow: the start
 * methods show it, and every end path clears it through dismissLoading. onActivityResult sends
 * RC_SIGN_IN results to the Google path and all other results to Facebook's callback manager.
 */
package live.vvid.activity;

import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.util.Log;

import com.facebook.AccessToken;
import com.facebook.CallbackManager;
import com.facebook.FacebookCallback;
import com.facebook.FacebookException;
import com.facebook.FacebookSdk;
import com.facebook.GraphRequest;
import com.facebook.login.LoginManager;
import com.facebook.login.LoginResult;
import com.google.android.gms.auth.api.Auth;
import com.google.android.gms.auth.api.signin.GoogleSignInAccount;
import com.google.android.gms.auth.api.signin.GoogleSignInOptions;
import com.google.android.gms.auth.api.signin.GoogleSignInResult;
import com.google.android.gms.common.api.GoogleApiClient;
import com.google.firebase.auth.AuthCredential;
import com.google.firebase.auth.FacebookAuthProvider;
import com.google.firebase.auth.FirebaseAuth;
import com.google.firebase.auth.FirebaseUser;
import com.google.firebase.auth.GoogleAuthProvider;

import java.util.Arrays;

import live.vvid.R;
import live.vvid.api.FacebookSignUpApi;
import live.vvid.api.GoogleSignUpApi;
import live.vvid.application.GlobalApplication;
import live.vvid.fragment.signin.SignUpSelectFragment;
import live.vvid.fragment.signin.SignUpWithEmailFragment;
import live.vvid.fragment.signin.UpdateProfileFragment;
import live.vvid.prefs.LocalUserStore;
import live.vvid.session.SignalingClient;
import live.vvid.util.AnalyticsLogger;
import live.vvid.util.DialogUtil;
import live.vvid.util.Logger;
import live.vvid.util.ToastUtils;
import live.vvid.widget.LoadingDialog;

import org.json.JSONObject;

public class SignUpActivity extends BaseActivity implements UpdateProfileFragment.ProfileSavedListener {

    private static final String TAG = "SignUpActivity";
    /**
     * Marks the Google sign-in result in onActivityResult; any other request code is passed to the
     * Facebook callback manager.
     */
    private static final int RC_SIGN_IN = 3;

    private CallbackManager callbackManager;
    private GoogleApiClient googleApiClient;

    private FirebaseAuth firebaseAuth;
    private FirebaseAuth.AuthStateListener authStateListener;

    /**
     * Set by startFacebookSignUp and startGoogleSignUp, and set back to null by dismissLoading.
     */
    private LoadingDialog loadingDialog;

    /**
     * A step of 1 opens the profile form. Any other value, including the default 0 when the extra
     * is absent, opens the method selection.
     */
    public static Intent newIntent(int step) {
        Intent intent = new Intent(GlobalApplication.context, SignUpActivity.class);
        intent.putExtra("step", step);
        return intent;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_sign_up);

        // Drops any open signaling connection before a sign-in starts.
        SignalingClient.getInstance().disconnect();

        int step = getIntent().getIntExtra("step", 0);
        // For example, newIntent(1) yields UpdateProfileFragment with screen name
        // "update_profile", and newIntent(0) yields SignUpSelectFragment with "sign_up_select".
        Fragment fragment = step == 1 ? UpdateProfileFragment.newInstance() :
                SignUpSelectFragment.newInstance();
        String fragmentName = step == 1 ? "update_profile" : "sign_up_select";

        analytics.setCurrentScreen(SignUpActivity.this, fragmentName, null);
        // A recreated activity keeps the fragment that the system restored, such as the profile
        // form opened after sign-in.
        if (savedInstanceState == null) {
            getSupportFragmentManager().beginTransaction()
                    .replace(R.id.container, fragment)
                    .commit();
        }

        initFacebook();
        initGoogle();

        firebaseAuth = FirebaseAuth.getInstance();
        // This listener only logs state changes; the sign-in flow continues from the task
        // completion listeners, not from here.
        authStateListener = firebaseAuth -> {
            FirebaseUser user = firebaseAuth.getCurrentUser();
            if (user != null) {
                Log.d(TAG, "onAuthStateChanged:signed_in:" + user.getUid());
            } else {
                Log.d(TAG, "onAuthStateChanged:signed_out");
            }
        };
    }

    @Override
    public void onStart() {
        super.onStart();
        // Added here and removed in onStop, so the listener is registered only while the activity
        // is started.
        firebaseAuth.addAuthStateListener(authStateListener);
    }

    @Override
    public void onStop() {
        super.onStop();
        if (authStateListener != null) {
            firebaseAuth.removeAuthStateListener(authStateListener);
        }
    }

    private void initFacebook() {
        // The SDK is initialized before the callback manager and LoginManager are used.
        FacebookSdk.sdkInitialize(GlobalApplication.context);
        callbackManager = CallbackManager.Factory.create();
        // This callback receives Facebook results only because onActivityResult forwards
        // non-Google request codes to callbackManager.
        LoginManager.getInstance().registerCallback(callbackManager,
                new FacebookCallback<LoginResult>() {
                    @Override
                    public void onSuccess(LoginResult loginResult) {
                        AccessToken accessToken = loginResult.getAccessToken();
                        Log.d(TAG, "facebook token received" +
                                ", user id => " + accessToken.getUserId() +
                                ", app id => " + accessToken.getApplicationId());
                        signInWithFacebook(accessToken);
                    }

                    @Override
                    public void onCancel() {
                        dismissLoading();
                    }

                    @Override
                    public void onError(FacebookException error) {
                        ToastUtils.show(R.string.toast_network_failed);
                        Logger.logException(error);
                        dismissLoading();
                    }
                });
    }

    /**
     * Can be called from any end path, and more than once: after the first call, loadingDialog is
     * null and later calls do nothing. Exceptions thrown by dismiss are swallowed.
     */
    private void dismissLoading() {
        if (loadingDialog != null) {
            try {
                loadingDialog.dismiss();
            } catch (Exception ignored) {
            }
            loadingDialog = null;
        }
    }

    private void initGoogle() {
        // requestIdToken makes account.getIdToken() available. That token is needed both for the
        // Firebase credential and for GoogleSignUpApi.
        GoogleSignInOptions gso = new GoogleSignInOptions.Builder(GoogleSignInOptions.DEFAULT_SIGN_IN)
                .requestIdToken(getString(R.string.default_web_client_id))
                .requestEmail()
                .build();
        googleApiClient = new GoogleApiClient.Builder(this)
                .enableAutoManage(this, connectionResult -> dismissLoading())
                .addApi(Auth.GOOGLE_SIGN_IN_API, gso)
                .build();
    }

    /**
     * Works in three steps: sign in to Firebase with the Facebook token, fetch the user's Graph
     * "me" profile, then pass the token and profile JSON to handleFacebookProfile. A failed
     * Firebase sign-in stops at a toast.
     */
    private void signInWithFacebook(AccessToken token) {
        Log.d(TAG, "firebaseAuthWithFB:" + token);

        AuthCredential credential = FacebookAuthProvider.getCredential(token.getToken());
        firebaseAuth.signInWithCredential(credential)
                .addOnCompleteListener(this, task -> {
                    Log.d(TAG, "signInWithCredential:onComplete:" + task.isSuccessful());

                    if (!task.isSuccessful()) {
                        Log.d(TAG, "signInWithCredential", task.getException());
                        ToastUtils.show("Authentication failed.");
                        dismissLoading();
                    } else {
                        GraphRequest request = GraphRequest.newMeRequest(token,
                                (object, response) -> {
                                    if (object != null) {
                                        handleFacebookProfile(token, object);
                                    }
                                });
                        Bundle bundle = new Bundle();
                        // These fields make up the JSON object that handleFacebookProfile sends to
                        // FacebookSignUpApi.
                        bundle.putString("fields", "id,name,link,gender,birthday,email,age_range,picture,timezone,location,locale,cover,about");
                        request.setParameters(bundle);
                        request.executeAsync();
                    }
                });
    }

    private void signInWithGoogle(GoogleSignInAccount account) {
        Log.d(TAG, "firebaseAuthWithGoogle:" + account.getId());

        // The Google credential is built from the ID token alone; no access token is passed.
        AuthCredential credential = GoogleAuthProvider.getCredential(account.getIdToken(), null);
        firebaseAuth.signInWithCredential(credential)
                .addOnCompleteListener(this, task -> {
                    Log.d(TAG, "signInWithCredential:onComplete:" + task.isSuccessful());

                    if (!task.isSuccessful()) {
                        Log.d(TAG, "signInWithCredential", task.getException());
                        ToastUtils.show("Authentication failed.");
                        dismissLoading();
                    } else {
                        verifyGoogleAccount(account);
                    }
                });
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        // Google returns its result here. Every other request code is assumed to belong to the
        // Facebook login.
        if (requestCode == RC_SIGN_IN) {
            GoogleSignInResult result = Auth.GoogleSignInApi.getSignInResultFromIntent(data);
            if (result != null) {
                Log.d(TAG, "google signin result: resultCode = " + resultCode +
                        ", data = " + data +
                        ", isSuccess = " + result.isSuccess());
                if (result.isSuccess()) {
                    // Google Sign In was successful, authenticate with Firebase
                    GoogleSignInAccount account = result.getSignInAccount();
                    signInWithGoogle(account);
                } else {
                    dismissLoading();
                }
            }
        } else {
            callbackManager.onActivityResult(requestCode, resultCode, data);
        }
    }

    /**
     * Public because the API callbacks below can complete after the activity has started
     * finishing. The guard skips navigation in that case. commitAllowingStateLoss lets the
     * fragment swap go through even if the state has already been saved.
     */
    public void navigateAfterSignIn() {
        if (!isFinishing() && !isDestroyed()) {
            // An incomplete profile keeps the user here on the profile form. Otherwise the user
            // goes straight to MainActivity and this activity closes.
            if (LocalUserStore.getInstance().isProfileIncomplete()) {
                analytics.setCurrentScreen(SignUpActivity.this, "update_profile", null);
                Fragment fragment = UpdateProfileFragment.newInstance();
                getSupportFragmentManager().beginTransaction()
                        .replace(R.id.container, fragment)
                        .commitAllowingStateLoss();
            } else {
                startActivity(MainActivity.createIntent());
                finish();
            }
        }
    }

    @Override
    public void onProfileSaved() {
        startActivity(MainActivity.createIntent());
        finish();
    }

    public void startEmailSignUp() {
        AnalyticsLogger.logButtonEvent(analytics, "sign_up_select_email");
        // Only the email form is added to the back stack, so Back returns to the method selection.
        getSupportFragmentManager().beginTransaction()
                .replace(R.id.container, SignUpWithEmailFragment.newInstance())
                .addToBackStack(null)
                .commit();
    }

    public void startFacebookSignUp() {
        AnalyticsLogger.logButtonEvent(analytics, "sign_up_select_facebook");
        // Clears any current Facebook login first, so each attempt goes through the login flow and
        // yields a fresh token.
        LoginManager.getInstance().logOut();
        LoginManager.getInstance().logInWithReadPermissions(this, Arrays.asList("public_profile", "email", "user_birthday", "user_friends"));
        // The spinner is shown after the login is launched. The Facebook callback or the later API
        // steps close it.
        loadingDialog = DialogUtil.showProgressDialog(null, false);
    }

    public void startGoogleSignUp() {
        AnalyticsLogger.logButtonEvent(analytics, "sign_up_select_google");
        Intent signInIntent = Auth.GoogleSignInApi.getSignInIntent(googleApiClient);
        // The result comes back through onActivityResult under RC_SIGN_IN.
        startActivityForResult(signInIntent, RC_SIGN_IN);
        loadingDialog = DialogUtil.showProgressDialog(null, false);
    }

    /**
     * A successful response moves on through navigateAfterSignIn. An unsuccessful one shows the
     * deleted-or-deactivated message. A network error shows the network toast and is logged. The
     * spinner is closed in all three cases.
     */
    private void handleFacebookProfile(AccessToken token, JSONObject me) {
        new FacebookSignUpApi(token.getToken(), me)
                .execute(response -> {
                    if (response.isSuccess()) {
                        navigateAfterSignIn();
                    } else {
                        ToastUtils.show(R.string.deleted_or_deactivated);
                    }
                    dismissLoading();
                }, error -> {
                    ToastUtils.show(R.string.toast_network_failed);
                    Logger.logException(error);
                    dismissLoading();
                });
    }

    /**
     * Same outcome handling as handleFacebookProfile, but the server checks the Google ID token
     * instead of a Facebook token and profile.
     */
    private void verifyGoogleAccount(GoogleSignInAccount account) {
        String idToken = account.getIdToken();
        new GoogleSignUpApi(idToken)
                .execute(response -> {
                    if (response.isSuccess()) {
                        navigateAfterSignIn();
                    } else {
                        ToastUtils.show(R.string.deleted_or_deactivated);
                    }
                    dismissLoading();
                }, error -> {
                    ToastUtils.show(R.string.toast_network_failed);
                    Logger.logException(error);
                    dismissLoading();
                });
    }
}
