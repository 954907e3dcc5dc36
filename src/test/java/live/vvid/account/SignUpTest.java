/*
 * Drives the sign-up screen, whose container fragment changes as the flow goes on. A new email
 * leads to the profile form with a stored session. A taken email falls back to logging in, which
 * marks the password field when the password is wrong and opens the main screen for a complete
 * profile when it is right. Facebook and Google sign-ins each store a token and lead to the
 * profile form.
 */
package live.vvid.account;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertNotNull;
import static org.robolectric.Shadows.shadowOf;

import android.support.design.widget.TextInputLayout;
import android.support.v4.app.Fragment;

import com.google.android.gms.auth.api.signin.internal.SignInHubActivity;

import live.vvid.R;
import live.vvid.ServerTest;
import live.vvid.activity.MainActivity;
import live.vvid.activity.SignUpActivity;
import live.vvid.enums.Gender;
import live.vvid.fragment.signin.UpdateProfileFragment;
import live.vvid.prefs.LocalUserStore;

import org.junit.Test;
import org.robolectric.shadows.ShadowActivity;

/**
 * Sign up with email (with the -520 fall-back to log-in), Facebook and Google sign-in.
 */
public class SignUpTest extends ServerTest {

    /**
     * The fragment showing in the activity's container, which the flow swaps step by step.
     */
    private static Fragment shown(SignUpActivity activity) {
        return activity.getSupportFragmentManager().findFragmentById(R.id.container);
    }

    private static SignUpActivity signUpScreen() {
        return start(SignUpActivity.class, SignUpActivity.newIntent(0));
    }

    @Test
    public void emailSignUpOpensProfileForm() {
        SignUpActivity activity = signUpScreen();
        click(activity, R.id.btn_email);
        type(activity, R.id.et_email, "new@example.com");
        // Four characters is long enough for the sign-up to be sent.
        type(activity, R.id.et_password, "abcd");
        click(activity, R.id.btn_submit);
        waitFor(() -> shown(activity) instanceof UpdateProfileFragment);
        assertEquals("new@example.com", LocalUserStore.getInstance().getUser().email);
        assertNotNull(LocalUserStore.getInstance().getToken());
    }

    @Test
    public void takenEmailLogsInAndCompleteProfileOpensMain() throws Exception {
        signUpWithProfile("taken@example.com", "Nick", Gender.MALE);
        setProfilePhoto();
        // Clears only the local session, so the account stays taken on the server.
        LocalUserStore.getInstance().clearSession();
        SignUpActivity activity = signUpScreen();
        click(activity, R.id.btn_email);
        type(activity, R.id.et_email, "taken@example.com");
        // The taken email makes sign-up fall back to a login, which fails on this password.
        type(activity, R.id.et_password, "wrong");
        click(activity, R.id.btn_submit);
        TextInputLayout password = activity.findViewById(R.id.til_password);
        waitFor(() -> password.getError() != null);
        assertNull(LocalUserStore.getInstance().getToken());

        // With the right password the fall-back login succeeds, and since this profile is complete
        // the main screen opens.
        type(activity, R.id.et_password, "secret");
        click(activity, R.id.btn_submit);
        waitFor(activity::isFinishing);
        assertEquals(MainActivity.class.getName(), started(activity));
        assertEquals("taken@example.com", LocalUserStore.getInstance().getUser().email);
    }

    @Test
    public void facebookSignInOpensProfileForm() {
        SignUpActivity activity = signUpScreen();
        click(activity, R.id.btn_facebook);
        waitFor(() -> shown(activity) instanceof UpdateProfileFragment);
        assertNotNull(LocalUserStore.getInstance().getToken());
    }

    @Test
    public void googleSignInOpensProfileForm() {
        SignUpActivity activity = signUpScreen();
        click(activity, R.id.btn_google);
        // The Google button starts an activity for result; the test starts that activity itself
        // and hands its result code and intent back to the sign-up screen.
        ShadowActivity.IntentForResult request = shadowOf(activity).getNextStartedActivityForResult();
        SignInHubActivity hub = start(SignInHubActivity.class, request.intent);
        shadowOf(activity).receiveResult(request.intent, shadowOf(hub).getResultCode(), shadowOf(hub).getResultIntent());
        waitFor(() -> shown(activity) instanceof UpdateProfileFragment);
        assertNotNull(LocalUserStore.getInstance().getToken());
    }
}
