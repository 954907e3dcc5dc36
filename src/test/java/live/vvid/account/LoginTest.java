/*
 * Logs in through the screens, from the intro and from a login intent that carries an email, after
 * a sign-up whose local session was cleared. Input is checked on the device before sending: a
 * short password gives a toast, while a wrong one comes back from the server and marks the
 * password field.
 */
package live.vvid.account;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import android.content.Intent;
import android.support.design.widget.TextInputLayout;
import android.widget.EditText;

import live.vvid.R;
import live.vvid.ServerTest;
import live.vvid.activity.IntroActivity;
import live.vvid.activity.LoginActivity;
import live.vvid.activity.MainActivity;
import live.vvid.enums.Gender;
import live.vvid.prefs.LocalUserStore;

import org.junit.Test;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

/**
 * Log in with email.
 */
public class LoginTest extends ServerTest {

    @Test
    public void logInFromIntroOpensMain() throws Exception {
        signUpWithProfile("login@example.com", "Nick", Gender.MALE);
        setProfilePhoto();
        // Only the local session goes; the account stays on the server for the login.
        LocalUserStore.getInstance().clearSession();
        IntroActivity intro = start(IntroActivity.class, IntroActivity.createIntent());
        click(intro, R.id.btn_login);
        LoginActivity activity = follow(intro, LoginActivity.class);
        type(activity, R.id.et_email, "login@example.com");
        type(activity, R.id.et_password, "secret");
        click(activity, R.id.btn_submit);
        waitFor(activity::isFinishing);
        assertEquals(MainActivity.class.getName(), started(activity));
        assertEquals("login@example.com", LocalUserStore.getInstance().getUser().email);
    }

    @Test
    public void shortPasswordIsRefusedAndWrongOneMarksPasswordField() throws Exception {
        signUpWithProfile("marks@example.com", "Nick", Gender.MALE);
        setProfilePhoto();
        LocalUserStore.getInstance().clearSession();
        // The email extra fills in the email field, as the next assertion checks.
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), LoginActivity.class).putExtra("email", "marks@example.com");
        LoginActivity activity = start(LoginActivity.class, intent);
        assertEquals("marks@example.com", ((EditText) activity.findViewById(R.id.et_email)).getText().toString());

        // Three characters are refused on the device, so the toast is already there once the click
        // has run the looper.
        type(activity, R.id.et_password, "abc");
        click(activity, R.id.btn_submit);
        assertEquals(activity.getString(R.string.toast_login_password_too_short), ShadowToast.getTextOfLatestToast());

        // This password is long enough to be sent, and the server refuses it.
        type(activity, R.id.et_password, "wrong");
        click(activity, R.id.btn_submit);
        TextInputLayout password = activity.findViewById(R.id.til_password);
        // The field error comes with the server's answer, so the test waits for it.
        waitFor(() -> password.getError() != null);
        assertEquals(activity.getString(R.string.login_info_incorrect), password.getError().toString());
        // A failed login stores no token.
        assertNull(LocalUserStore.getInstance().getToken());
    }
}
