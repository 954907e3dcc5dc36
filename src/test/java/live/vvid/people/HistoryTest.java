/*
 * Checks the history page against matches and hearts made on the test server. openHistory opens
 * the page on a main screen that is already running and waits for its adapter. The adapter's
 * position 0 is a header showing the received heart count, and the match rows follow from position
 * 1. One test pairs the user with a peer through signaling and opens the matched user's profile;
 * the other sends hearts and follows the header to the heart list.
 */
package live.vvid.people;

import static org.junit.Assert.assertEquals;

import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import live.vvid.R;
import live.vvid.Peer;
import live.vvid.ServerTest;
import live.vvid.activity.HeartListActivity;
import live.vvid.activity.MainActivity;
import live.vvid.enums.Gender;
import live.vvid.fragment.HistoryFragment;
import live.vvid.fragment.dialog.ProfileDialogFragment;
import live.vvid.prefs.LocalUserStore;
import live.vvid.session.SignalingClient;

import org.junit.Test;
import org.robolectric.Robolectric;

/**
 * Match history from the bottom button, its cells opening the profile popup; the received
 * hearts screen from the history header.
 */
public class HistoryTest extends ServerTest {

    /** Opens the history page of a new main screen; returns its list once it holds the rows. */
    static ListView openHistory(MainActivity main, int rows) {
        // The condition is already true, so waitFor returns after its first check; this call is
        // used only for whatever waitFor runs before checking.
        waitFor(() -> true);
        main.findViewById(R.id.v_history_button_wrapper).performClick();
        ListView list = fragment(main, HistoryFragment.class).getView().findViewById(R.id.list_view);
        // The header is counted as well: asking for 1 row waits for a count of 2, and asking for 0
        // rows waits for the header alone.
        waitFor(() -> list.getAdapter().getCount() == 1 + rows);
        return list;
    }

    @Test
    public void matchedUserCellOpensProfilePopup() throws Exception {
        signUpWithProfile("history@example.com", "Me", Gender.MALE);
        String token = LocalUserStore.getInstance().getToken();
        int me = LocalUserStore.getInstance().getUserId();
        Peer ann = new Peer("Ann", 2);
        SignalingClient.getInstance().connect();
        // Ann is paired with my waiting match once my signaling socket is open.
        waitFor(() -> Peer.postAs(token, "/matches") != null
                && ann.post("/matches").getJSONObject("match").getJSONObject("initiator").getInt("id") == me);
        MainActivity main = Robolectric.setupActivity(MainActivity.class);
        ListView list = openHistory(main, 1);

        // Position 1 is the first match row after the header; its fl_first cell holds the square
        // that opens the profile popup.
        list.getAdapter().getView(1, null, list).findViewById(R.id.fl_first).findViewById(R.id.v_square).performClick();
        waitFor(() -> main.getSupportFragmentManager().findFragmentByTag(ProfileDialogFragment.TAG) != null);
        View popup = main.getSupportFragmentManager().findFragmentByTag(ProfileDialogFragment.TAG).getView();
        assertEquals("Ann", ((TextView) popup.findViewById(R.id.tv_nickname)).getText().toString());
    }

    @Test
    public void headerOpensReceivedHearts() throws Exception {
        signUpWithProfile("hearts@example.com", "Me", Gender.MALE);
        Peer bob = new Peer("Bob", 2);
        // Bob sends three hearts to the local user's id through the server.
        bob.post("/users/thumbsup", "user_id", String.valueOf(LocalUserStore.getInstance().getUserId()), "quantity", "3");
        MainActivity main = Robolectric.setupActivity(MainActivity.class);
        // The local store must already show 3 before the history opens, or the header could be
        // built with an older count.
        waitFor(() -> LocalUserStore.getInstance().getUser().heartInfo.heartCount == 3);
        ListView list = openHistory(main, 0);
        View header = list.getAdapter().getView(0, null, list);
        assertEquals("3", ((TextView) header.findViewById(R.id.tv_heart_count)).getText().toString());

        header.findViewById(R.id.ll_hearts).performClick();
        HeartListActivity hearts = follow(main, HeartListActivity.class);
        // The heart list's subtitle repeats the same count of 3.
        assertEquals("3", ((TextView) hearts.findViewById(R.id.tv_sub_title)).getText().toString());
    }
}
