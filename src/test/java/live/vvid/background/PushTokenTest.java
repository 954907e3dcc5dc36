/*
 * Checks both routes that send the Firebase push token: a token refresh in
 * VVIDFirebaseInstanceIdService and opening MainActivity. Each runs for a freshly signed-up user
 * and waits until the server's record for that user holds the token.
 */
package live.vvid.background;

import com.google.firebase.iid.FirebaseInstanceId;

import java.util.Map;

import live.vvid.ServerTest;
import live.vvid.activity.MainActivity;
import live.vvid.enums.Gender;
import live.vvid.prefs.LocalUserStore;
import live.vvid.service.VVIDFirebaseInstanceIdService;

import org.junit.Test;
import org.robolectric.Robolectric;

/**
 * The push token reaches the server from the main screen and from a token refresh.
 */
public class PushTokenTest extends ServerTest {

    /** The push token the server holds for a user, read from the server's own objects. */
    static String pushTokenOf(int userId) throws Exception {
        // Walks the server's private fields by reflection: backend, then its users map keyed by
        // user id, then that user's pushToken.
        return (String) field(((Map<?, ?>) field(field(server, "backend"), "users")).get(userId), "pushToken");
    }

    @Test
    public void mainScreenAndTokenRefreshSendTheToken() throws Exception {
        String token = FirebaseInstanceId.getInstance().getToken();
        signUpWithProfile("token-refresh@example.com", "Me", Gender.MALE);
        int refreshed = LocalUserStore.getInstance().getUserId();
        // The refresh is triggered by hand on a set-up service for the first user.
        Robolectric.setupService(VVIDFirebaseInstanceIdService.class).onTokenRefresh();
        waitFor(() -> token.equals(pushTokenOf(refreshed)));

        // A second user keeps the two routes apart, so the main screen's send cannot be mistaken
        // for the refresh's.
        signUpWithProfile("token-main@example.com", "Me", Gender.MALE);
        int started = LocalUserStore.getInstance().getUserId();
        Robolectric.setupActivity(MainActivity.class);
        waitFor(() -> token.equals(pushTokenOf(started)));
    }
}
