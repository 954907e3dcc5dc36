/*
 * Covers the three ways a session ends, each expected to clear the stored token and open the intro
 * screen. Log-out and deactivation go through a settings item and a confirm dialog in one shared
 * helper. Expiry is caused by deactivating the account straight through the API, so the next
 * authenticated call is answered as an invalid session, and the last test checks that local
 * settings survive that.
 */
package live.vvid.account;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.content.DialogInterface;

import live.vvid.R;
import live.vvid.ServerTest;
import live.vvid.activity.IntroActivity;
import live.vvid.activity.MainActivity;
import live.vvid.activity.SettingsActivity;
import live.vvid.api.DeactivateApi;
import live.vvid.api.LoginApi;
import live.vvid.api.PushTokenApi;
import live.vvid.enums.Gender;
import live.vvid.prefs.LocalUserStore;

import org.junit.Test;

/**
 * Log out, deactivate the account and an expired session, each back to the intro screen;
 * a -540 answer to any authenticated call ends the session but keeps the settings.
 */
public class LeaveAccountTest extends ServerTest {

    /** Signs up, presses the settings item and confirms; the session ends and the intro screen opens. */
    private static void confirmedInSettingsLeadsToIntro(String email, int item) throws Exception {
        // A complete profile with a photo is set up before the settings screen opens.
        signUpWithProfile(email, "Nick", Gender.MALE);
        setProfilePhoto();
        SettingsActivity settings = start(SettingsActivity.class, SettingsActivity.newIntent());
        click(settings, item);
        pressDialogButton(DialogInterface.BUTTON_POSITIVE);
        // Waits for the settings screen to finish, since the confirmed action answers
        // asynchronously.
        waitFor(settings::isFinishing);
        assertEquals(IntroActivity.class.getName(), started(settings));
        assertNull(LocalUserStore.getInstance().getToken());
    }

    @Test
    public void logoutAfterConfirmReturnsToIntro() throws Exception {
        confirmedInSettingsLeadsToIntro("logout@example.com", R.id.tv_logout);
    }

    @Test
    public void deactivateEndsAccountAndReturnsToIntro() throws Exception {
        confirmedInSettingsLeadsToIntro("gone@example.com", R.id.tv_unregister);
        // Logging in to a deactivated account is answered with -510.
        assertEquals(-510, call(new LoginApi("gone@example.com", "secret")).status.code);
    }

    @Test
    public void expiredSessionShowsDialogThenIntro() throws Exception {
        signUpWithProfile("expired@example.com", "Nick", Gender.MALE);
        setProfilePhoto();
        // The account ends behind the app's back, so the server no longer knows its session.
        call(new DeactivateApi());
        // Opening the main screen makes an authenticated call, which the server now refuses.
        MainActivity main = start(MainActivity.class, MainActivity.createIntent());
        assertEquals(main.getString(R.string.dlg_login_session_expired_msg), pressDialogButton(DialogInterface.BUTTON_POSITIVE));
        assertNull(LocalUserStore.getInstance().getToken());
        // With the session gone, the store reports the profile as incomplete.
        assertTrue(LocalUserStore.getInstance().isProfileIncomplete());
        assertTrue(main.isFinishing());
        assertEquals(IntroActivity.class.getName(), started(main));
    }

    @Test
    public void invalidSessionOnAnyCallClearsSessionButKeepsSettings() throws Exception {
        signUpWithProfile("rules@example.com", "Nick", Gender.MALE);
        // The alarm is turned off before the session ends, so the check below shows that this
        // setting survives.
        LocalUserStore.getInstance().setAlarmOn(false);
        call(new DeactivateApi());
        // PushTokenApi is just one authenticated call; any such call gets -540 once the account is
        // gone.
        assertEquals(-540, call(new PushTokenApi()).status.code);
        assertNull(LocalUserStore.getInstance().getToken());
        assertFalse(LocalUserStore.getInstance().isAlarmOn());
    }
}
