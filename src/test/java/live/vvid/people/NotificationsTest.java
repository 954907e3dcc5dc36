/*
 * Exercises the notification list against the test server, where each peer made with
 * askingFriendship adds a friend-request notification next to the account's welcome-coin one.
 * rowOf locates rows by type and message prefix, so the tests do not depend on row order. Clicks
 * go through fresh adapter views; what they do is checked through started activities, the profile
 * dialog fragment, and friend lists read back from the server. The second test reuses one row view
 * across items to check that state left by one notification does not carry over to the next.
 */
package live.vvid.people;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;

import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import live.vvid.R;
import live.vvid.Peer;
import live.vvid.ServerTest;
import live.vvid.activity.CoinStoreActivity;
import live.vvid.activity.MainActivity;
import live.vvid.activity.NotificationListActivity;
import live.vvid.enums.Gender;
import live.vvid.fragment.HomeFragment;
import live.vvid.fragment.dialog.ProfileDialogFragment;
import live.vvid.model.Notification;
import live.vvid.prefs.LocalUserStore;
import live.vvid.widget.RemoteCircleImageView;

import org.junit.Test;

/**
 * The notification list from the home screen; a row opens the store or the profile popup by
 * its type, friend-request rows accept and reject, btn_close closes.
 */
public class NotificationsTest extends ServerTest {

    /**
     * Returns the first position whose Notification has this type and whose message starts with
     * the given text; a prefix is enough because the tests pass only a name or "Welcome". It
     * throws an AssertionError when no row matches.
     */
    static int rowOf(ListView list, Notification.NotificationType type, String message) {
        for (int i = 0; i < list.getAdapter().getCount(); i++) {
            Notification item = (Notification) list.getAdapter().getItem(i);
            if (item.type == type && item.message.startsWith(message)) {
                return i;
            }
        }
        throw new AssertionError("no " + type + " row " + message);
    }

    @Test
    public void rowsOpenByTypeAndAnswerFriendRequests() throws Exception {
        signUpWithProfile("notifications@example.com", "Me", Gender.MALE);
        Peer ann = Peer.askingFriendship("Ann");
        Peer bob = Peer.askingFriendship("Bob");
        MainActivity main = start(MainActivity.class, null);
        fragment(main, HomeFragment.class).getView().findViewById(R.id.btn_notification).performClick();
        NotificationListActivity activity = follow(main, NotificationListActivity.class);
        ListView list = activity.findViewById(R.id.list_view);
        // Three rows are expected: the welcome coin notice plus the requests from Ann and Bob.
        waitFor(() -> list.getAdapter().getCount() == 3);

        int coin = rowOf(list, Notification.NotificationType.DEFAULT_COIN, "Welcome");
        // performItemClick is given a freshly inflated view, the row position and an id of 0, much
        // as the ListView would report a tap.
        list.performItemClick(list.getAdapter().getView(coin, null, list), coin, 0);
        // A DEFAULT_COIN row should start the coin store.
        assertEquals(CoinStoreActivity.class.getName(), started(activity));
        // A FRIEND_REQUEST row should open the sender's profile popup.
        int annRow = rowOf(list, Notification.NotificationType.FRIEND_REQUEST, "Ann");
        list.performItemClick(list.getAdapter().getView(annRow, null, list), annRow, 0);
        waitFor(() -> activity.getSupportFragmentManager().findFragmentByTag(ProfileDialogFragment.TAG) != null);
        View popup = activity.getSupportFragmentManager().findFragmentByTag(ProfileDialogFragment.TAG).getView();
        assertEquals("Ann", ((TextView) popup.findViewById(R.id.tv_nickname)).getText().toString());

        View annView = list.getAdapter().getView(annRow, null, list);
        // Pending friend-request rows show the accept and reject buttons.
        assertEquals(View.VISIBLE, annView.findViewById(R.id.v_buttons).getVisibility());
        annView.findViewById(R.id.btn_ok).performClick();
        // Acceptance is confirmed on the server, where Ann's friend list reaches one entry.
        waitFor(() -> ann.post("/friends/list").getJSONArray("friends").length() == 1);
        int bobRow = rowOf(list, Notification.NotificationType.FRIEND_REQUEST, "Bob");
        list.getAdapter().getView(bobRow, null, list).findViewById(R.id.btn_cancel).performClick();
        activity.findViewById(R.id.btn_close).performClick();
        // btn_close only finishes the activity; the rejection sent just before may still be in
        // flight.
        assertTrue(activity.isFinishing());
        // The app is left before the answer comes: the list reloads with no screen for its dialog.
        String token = LocalUserStore.getInstance().getToken();
        leaveAsFreshStart();
        waitFor(() -> activity.findViewById(R.id.ll_empty).getVisibility() == View.VISIBLE);
        // Neither request is still pending for the local user, and Bob gained no friend, so the
        // rejection reached the server.
        assertEquals(0, Peer.postAs(token, "/friends/list").getJSONArray("friendrequests").length());
        assertEquals(0, bob.post("/friends/list").getJSONArray("friends").length());
    }

    @Test
    public void recycledRowShowsOnlyItsOwnPicture() throws Exception {
        signUpWithProfile("notification-rows@example.com", "Me", Gender.MALE);
        Peer ann = Peer.askingFriendship("Ann");
        // Only Ann gets a profile photo, served by the test server itself; Bob keeps none.
        ann.post("/users/profile", "profile_url", server.url() + "/ann.jpg", "profile_thumb_url", server.url() + "/ann.jpg");
        Peer.askingFriendship("Bob");
        NotificationListActivity activity = start(NotificationListActivity.class, NotificationListActivity.newIntent(false));
        ListView list = activity.findViewById(R.id.list_view);
        waitFor(() -> list.getAdapter().getCount() == 3);
        int annRow = rowOf(list, Notification.NotificationType.FRIEND_REQUEST, "Ann");
        int bobRow = rowOf(list, Notification.NotificationType.FRIEND_REQUEST, "Bob");
        int coin = rowOf(list, Notification.NotificationType.DEFAULT_COIN, "Welcome");
        // One row view and its avatar are reused for every getView call below, as the ListView
        // would recycle it.
        View row = list.getAdapter().getView(annRow, null, list);
        RemoteCircleImageView avatar = row.findViewById(R.id.iv_profile);

        // Bob has no photo: his row, recycled while Ann's photo loads, stops loading.
        list.getAdapter().getView(bobRow, row, list);
        // The avatar's private "loading" flag must be cleared once the row is rebound to Bob.
        assertFalse((Boolean) field(avatar, "loading"));
        // The coin icon goes when the row shows Ann's photo again.
        list.getAdapter().getView(annRow, row, list);
        // The coin row sets img_noti_coin on the same avatar, so binding Ann's row afterwards must
        // replace that resource.
        list.getAdapter().getView(coin, row, list);
        list.getAdapter().getView(annRow, row, list);
        assertNotEquals(R.drawable.img_noti_coin, field(avatar, "mResource"));
    }
}
