package live.vvid;

import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import java.io.IOException;
import java.util.concurrent.Callable;

import live.vvid.api.EmailSignUpApi;
import live.vvid.api.ProfileApi;
import live.vvid.enums.Gender;
import live.vvid.prefs.LocalUserStore;
import live.vvid.server.ReplacementServer;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/**
 * Runs the app in Robolectric against the replacement server: the server starts once per test
 * class, and the app's host setting points at it.
 */
@RunWith(RobolectricTestRunner.class)
public abstract class ServerTest {
    protected static ReplacementServer server;

    @BeforeClass
    public static void startServer() throws IOException {
        server = new ReplacementServer().start(0);
        System.setProperty("vvid.server", server.url());
    }

    @AfterClass
    public static void stopServer() {
        System.clearProperty("vvid.server");
        server.stop();
    }

    /** Runs the main looper until the condition holds, as the app's requests answer on it. */
    public static void waitFor(Callable<Boolean> condition) {
        long end = System.currentTimeMillis() + 10000;
        try {
            while (!condition.call()) {
                if (System.currentTimeMillis() > end)
                    throw new AssertionError("timed out waiting");
                shadowOf(Looper.getMainLooper()).idle();
                Thread.sleep(20);
            }
        } catch (Exception e) {
            throw new AssertionError(e);
        }
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Signs up by email and completes the profile through the app's own calls, as a user would. */
    public static void signUpWithProfile(String email, String nickname, Gender gender) {
        boolean[] done = {false};
        new EmailSignUpApi(email, "secret").execute2(r -> done[0] = true, e -> done[0] = true);
        waitFor(() -> done[0]);
        done[0] = false;
        new ProfileApi(nickname, 1990, gender, "US", "en").execute2(r -> done[0] = true, e -> done[0] = true);
        waitFor(() -> done[0]);
    }
}
