/*
 * Drives the friend screens end to end against the test server: peers created through Peer send
 * requests or create rooms, and the app screens are then started, clicked and followed with the
 * ServerTest helpers. Each test first signs up a fresh local user, because the list contents, the
 * room id and the invite screen all depend on that account's state. The results are checked twice:
 * once in the app's views and adapters, and once on the server by posting as the other peer.
 */
package live.vvid.people;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.content.pm.ResolveInfo;
import android.net.Uri;
import android.os.Looper;
import android.support.v4.view.ViewPager;
import android.view.View;
import android.widget.ListView;

import java.time.Duration;

import live.vvid.R;
import live.vvid.Peer;
import live.vvid.ServerTest;
import live.vvid.activity.FriendListActivity;
import live.vvid.activity.IntroActivity;
import live.vvid.activity.InviteFriendActivity;
import live.vvid.activity.MainActivity;
import live.vvid.enums.Gender;
import live.vvid.fragment.ChatRoomFragment;
import live.vvid.fragment.ChatRoomListFragment;
import live.vvid.model.Chat;
import live.vvid.model.User;
import live.vvid.prefs.LocalUserStore;

import org.junit.Test;
import org.robolectric.RuntimeEnvironment;

/**
 * Friends: the list from the room list, accepting and rejecting requests; the invite
 * buttons, the invite screen and an incoming invite link.
 */
public class FriendsTest extends ServerTest {

    /**
     * Finds the adapter position whose User carries this nickname and inflates a fresh view for it
     * with getView(i, null, list), so the clicks reach a view bound to that item even if the list
     * has laid out no child for it. A missing nickname throws an AssertionError naming it, which
     * fails the calling test.
     */
    static View rowOf(ListView list, String nickname) {
        for (int i = 0; i < list.getAdapter().getCount(); i++) {
            if (((User) list.getAdapter().getItem(i)).nickname.equals(nickname)) {
                return list.getAdapter().getView(i, null, list);
            }
        }
        throw new AssertionError("no row for " + nickname);
    }

    @Test
    public void requestsAreAcceptedAndRejectedFromTheList() throws Exception {
        signUpWithProfile("friends@example.com", "Me", Gender.MALE);
        // Both requests exist before the main screen opens, so the friend list's first load should
        // hold exactly two rows.
        Peer ann = Peer.askingFriendship("Ann");
        Peer bob = Peer.askingFriendship("Bob");
        MainActivity main = start(MainActivity.class, null);
        main.findViewById(R.id.btn_friends_wrapper).performClick();
        ListView list = follow(main, FriendListActivity.class).findViewById(R.id.list_view);
        waitFor(() -> list.getAdapter().getCount() == 2);

        rowOf(list, "Ann").findViewById(R.id.btn_ok).performClick();
        // Accepting keeps both rows, so the wait cannot rely on the count alone; it also waits
        // until the row at index 1 is no longer highlighted.
        waitFor(() -> list.getAdapter().getCount() == 2 && !((User) list.getAdapter().getItem(1)).highlighted);
        rowOf(list, "Bob").findViewById(R.id.btn_cancel).performClick();
        waitFor(() -> list.getAdapter().getCount() == 1);
        assertEquals("Ann", ((User) list.getAdapter().getItem(0)).nickname);
        assertFalse(((User) list.getAdapter().getItem(0)).highlighted);
        // The server must agree: Ann now has one friend, and Bob, who was rejected, has none.
        assertEquals(1, ann.post("/friends/list").getJSONArray("friends").length());
        assertEquals(0, bob.post("/friends/list").getJSONArray("friends").length());
    }

    @Test
    public void inviteLinkOpensTheRoomItNames() throws Exception {
        signUpWithProfile("link@example.com", "Me", Gender.MALE);
        // Posting as the local token creates a chat with a second peer, and the room id from the
        // reply becomes the link target.
        int roomId = Peer.postAs(LocalUserStore.getInstance().getToken(), "/chats/create", "user_id",
                new Peer("Ann", 2).id).getJSONObject("chat").getInt("id");
        Intent link = new Intent(Intent.ACTION_VIEW, Uri.parse("vvid://chat/" + roomId))
                .addCategory(Intent.CATEGORY_BROWSABLE);
        ResolveInfo opener = RuntimeEnvironment.getApplication().getPackageManager().resolveActivity(link, 0);
        assertEquals(IntroActivity.class.getName(), opener.activityInfo.name);

        MainActivity main = follow(start(IntroActivity.class, link), MainActivity.class);
        waitForRequests();
        // The room is looked up 3 s after the link is read, in the list loaded by then.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(3));
        assertEquals(0, ((ViewPager) main.findViewById(R.id.viewpager)).getCurrentItem());
        // The room shown by ChatRoomFragment is read from its private field "room" and must be the
        // one the link named.
        assertEquals(roomId, ((Chat) field(fragment(main, ChatRoomFragment.class), "room")).id);
    }

    @Test
    public void inviteButtonsOpenTheInviteScreen() throws Exception {
        signUpWithProfile("invite@example.com", "Me", Gender.MALE);
        MainActivity main = start(MainActivity.class, null);
        // Three entry points are checked in turn: the room list's find-user button, the empty
        // friend list's invite button, and btn_invite_friend.
        fragment(main, ChatRoomListFragment.class).getView().findViewById(R.id.btn_find_user).performClick();
        follow(main, InviteFriendActivity.class);
        main.findViewById(R.id.btn_friends_wrapper).performClick();
        Activity friends = follow(main, FriendListActivity.class);
        // The new account has no friends, so the list should settle on its empty view, which holds
        // btn_invite.
        waitFor(() -> friends.findViewById(R.id.empty_view).getVisibility() == View.VISIBLE);
        friends.findViewById(R.id.btn_invite).performClick();
        follow(friends, InviteFriendActivity.class);
        friends.findViewById(R.id.btn_invite_friend).performClick();
        Activity invite = follow(friends, InviteFriendActivity.class);

        invite.findViewById(R.id.btn_share).performClick();
        // The share button should start a chooser that wraps an ACTION_SEND intent whose text is
        // the invite_message string.
        Intent chooser = shadowOf(invite).getNextStartedActivity();
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
        Intent share = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_SEND, share.getAction());
        assertEquals(invite.getString(R.string.invite_message), share.getStringExtra(Intent.EXTRA_TEXT));
    }
}
