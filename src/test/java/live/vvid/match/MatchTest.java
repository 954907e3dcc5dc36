package live.vvid.match;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.Looper;
import android.view.View;

import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

import live.vvid.R;
import live.vvid.ServerTest;
import live.vvid.activity.MainActivity;
import live.vvid.activity.MatchActivity;
import live.vvid.enums.Gender;
import live.vvid.model.Match;
import live.vvid.session.MatchManager;
import live.vvid.session.SignalingClient;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;

/**
 * J18-J25: the random video match, the app's user against a second client driven from the test.
 */
public class MatchTest extends ServerTest {
    private final List<ActivityController<? extends Activity>> controllers = new ArrayList<>();
    private final List<Peer> peers = new ArrayList<>();

    @After
    public void closeAll() {
        for (ActivityController<? extends Activity> controller : controllers)
            controller.pause().stop().destroy();
        for (Peer peer : peers)
            peer.close();
        SignalingClient.getInstance().disconnect();
        waitFor(() -> true);
    }

    private <T extends Activity> T open(Class<T> type, Intent intent) {
        ActivityController<T> controller = Robolectric.buildActivity(type, intent).setup();
        controllers.add(controller);
        waitFor(() -> true);
        return controller.get();
    }

    private Peer peer(String email, String nickname, int gender) throws Exception {
        Peer peer = new Peer(server.url(), email, nickname, gender);
        peers.add(peer);
        return peer;
    }

    /**
     * Signs the app's user up, opens the main screen and starts matching with its start button.
     */
    private MatchActivity startMatching(String email) {
        signUpWithProfile(email, "Alice", Gender.FEMALE);
        MainActivity main = open(MainActivity.class, null);
        main.findViewById(R.id.btn_start).performClick();
        Intent[] next = {null};
        waitFor(() -> (next[0] = shadowOf(main).getNextStartedActivity()) != null
                && next[0].getComponent().getClassName().equals(MatchActivity.class.getName()));
        return open(MatchActivity.class, next[0]);
    }

    private static void idleFor(int seconds) {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(seconds));
    }

    @Test
    public void matchConnectsThroughOfferAndAnswerRelayedByServer() throws Exception {
        MatchActivity activity = startMatching("a18@example.com");
        waitFor(() -> MatchManager.getInstance().getCurrentMatch() != null);
        Peer bob = peer("b18@example.com", "Bob", 1);
        int matchId = bob.post("/matches").getJSONObject("match").getInt("id");

        JSONObject offer = bob.next("offer");
        assertEquals(matchId, offer.getInt("match_id"));
        bob.send(matchId, new JSONObject().put("type", "answer").put("sdp", offer.getString("sdp")));
        bob.next("candidate");
        waitFor(() -> true);
        idleFor(3);
        Match match = MatchManager.getInstance().getCurrentMatch();
        assertEquals(matchId, match.id);
        assertEquals("Bob", match.getOpponent().nickname);
        assertEquals(View.VISIBLE, activity.findViewById(R.id.v_matched_streaming).getVisibility());
    }
}
