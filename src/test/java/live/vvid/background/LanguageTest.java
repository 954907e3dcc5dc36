/*
 * Checks that a locale-change broadcast makes the app send the new default language to the server.
 * The test reads the language back as another client using the user's token.
 */
package live.vvid.background;

import android.content.Intent;

import java.util.Locale;

import live.vvid.Peer;
import live.vvid.ServerTest;
import live.vvid.enums.Gender;
import live.vvid.prefs.LocalUserStore;

import org.junit.After;
import org.junit.Test;
import org.robolectric.RuntimeEnvironment;

/**
 * A change of the device language is sent to the server as the profile's language.
 */
public class LanguageTest extends ServerTest {
    /**
     * The default locale is process-wide, so it is saved here and put back after each test,
     * keeping later tests in their own language.
     */
    private final Locale before = Locale.getDefault();

    @After
    public void restoreLocale() {
        Locale.setDefault(before);
    }

    @Test
    public void localeChangeUpdatesProfileLanguage() throws Exception {
        signUpWithProfile("language@example.com", "Me", Gender.MALE);
        String token = LocalUserStore.getInstance().getToken();
        Locale.setDefault(Locale.FRENCH);
        RuntimeEnvironment.getApplication().sendBroadcast(new Intent(Intent.ACTION_LOCALE_CHANGED));
        waitFor(() -> "fr".equals(Peer.getAs(token, "/users/profile").getJSONObject("user").optString("language")));
    }
}
