/*
 * Tests the chat room list on the main screen and opening rooms from it, built on ChatTest's
 * signed-up user and partner. It checks the list rows and the friend and chat-tab markers. It
 * checks paging of older logs and pushed logs in an open room. It checks that answers for a room
 * picked earlier do not land in a room picked after it. It also covers starting a chat from a
 * profile popup, with and without coins.
 */
package live.vvid.chat;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.DialogInterface;
import android.os.Looper;
import android.support.v4.view.ViewPager;
import android.view.View;
import android.widget.Checkable;
import android.widget.ListView;
import android.widget.TextView;

import java.time.Duration;
import java.util.concurrent.ThreadPoolExecutor;

import live.vvid.Peer;
import live.vvid.R;
import live.vvid.StartTest;
import live.vvid.api.BaseApi;
import live.vvid.activity.CoinStoreActivity;
import live.vvid.activity.MainActivity;
import live.vvid.fragment.ChatRoomFragment;
import live.vvid.fragment.ChatRoomListFragment;
import live.vvid.fragment.dialog.ProfileDialogFragment;
import live.vvid.model.Chat;
import live.vvid.model.Message;
import live.vvid.model.User;
import live.vvid.prefs.LocalUserStore;

import org.junit.Test;

/** Room list, open a room, start a chat from a profile (-910 -> coin store). */
public class ChatRoomListTest extends ChatTest {

    @Test
    public void roomListShowsRoomsAndReloadsOnChatLog() throws Exception {
        signUpWithPartner(true);
        // The partner sends a friend request, which stays pending for the friends button check
        // below.
        partner.post("/friends/send", "to", LocalUserStore.getInstance().getUserId());
        ListView list = openRoomList();
        Chat room = (Chat) list.getAdapter().getItem(0);
        assertEquals(chatId, room.chatId);
        assertEquals("Partner", room.otherUser.nickname);
        // A pending friend request marks the friends button; unread messages mark the chat tab.
        assertTrue(((Checkable) fragment(main, ChatRoomListFragment.class).getView().findViewById(R.id.btn_friends)).isChecked());
        Checkable chatTab = main.findViewById(R.id.iv_chatroom);
        // Before the partner writes, the chat tab is not marked.
        assertFalse(chatTab.isChecked());

        partnerWrites("Hello there");
        // The partner's write reaches the app and reloads the list, and the first row then shows
        // it as the last message.
        waitFor(() -> "Hello there".equals(((Chat) list.getAdapter().getItem(0)).lastMessage));
        assertTrue(chatTab.isChecked());
    }

    @Test
    public void openRoomShowsPartnerLogsOlderPagesAndPushedLogs() throws Exception {
        signUpWithPartner(true);
        // 25 logs: the room shows the newest 20, and the older page holds the other 5 plus the
        // partner's greeting, so the total becomes 26.
        for (int i = 1; i <= 25; i++) {
            partnerWrites("message " + i);
        }
        ListView logs = openRoom();
        // Page 0 of the ViewPager holds the open room.
        assertEquals(0, ((ViewPager) main.findViewById(R.id.viewpager)).getCurrentItem());
        TextView title = fragment(main, ChatRoomFragment.class).getView().findViewById(R.id.tv_title);
        assertEquals("Partner", title.getText().toString());
        assertEquals(20, logs.getAdapter().getCount());
        assertEquals("message 25", ((Message) logs.getAdapter().getItem(logs.getAdapter().getCount() - 1)).text);

        // Scrolled to the top, the first row asks for the older page with first_log_id; it ends
        // with the greeting.
        logs.setSelection(0);
        // Moving the main looper on 100 ms lets the list handle the jump to the top and ask for
        // the older page.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
        waitFor(() -> logs.getAdapter().getCount() == 26);
        assertTrue(((Message) logs.getAdapter().getItem(0)).isRecalled());
        assertTrue(((Message) logs.getAdapter().getItem(0)).text.contains("Partner"));
        assertEquals("message 1", ((Message) logs.getAdapter().getItem(1)).text);

        partnerWrites("one more");
        // A pushed log reloads the room to 20 rows with the new log last, at index 19.
        waitFor(() -> logs.getAdapter().getCount() == 20
                && "one more".equals(((Message) logs.getAdapter().getItem(19)).text));
    }

    @Test
    public void answersOfThePreviousRoomStayOutOfTheNextOne() throws Exception {
        signUpWithPartner(true);
        partnerWrites("from Partner");
        Peer other = new Peer("Other", 2);
        // A second peer creates its own room with this user and writes in it, so the list holds
        // two rooms.
        int otherChatId = other.post("/chats/create", "user_id", LocalUserStore.getInstance().getUserId())
                .getJSONObject("chat").getInt("chat_id");
        other.post("/chats/write", "chat_id", otherChatId, "message", "from Other");
        // The main screen is launched after both rooms exist, so the list loads both.
        main = (MainActivity) StartTest.launch();
        main.findViewById(R.id.v_chatroom_button_wrapper).performClick();
        ListView rooms = fragment(main, ChatRoomListFragment.class).getView().findViewById(R.id.list_view);
        waitFor(() -> rooms.getAdapter().getCount() == 2);
        waitForRequests();
        // The order of the two rows is not assumed: the partner's row is found by chat id, and the
        // other row is 1 minus it.
        int partnerRow = ((Chat) rooms.getAdapter().getItem(0)).chatId == chatId ? 0 : 1;
        View room = fragment(main, ChatRoomFragment.class).getView();
        TextView title = room.findViewById(R.id.tv_title);
        ListView logs = room.findViewById(R.id.list_view);

        // The partner's room is picked and its user and logs answer; before they are handled,
        // the other room is picked, whose answers the server holds back meanwhile.
        ThreadPoolExecutor executor = (ThreadPoolExecutor) field(BaseApi.class, "executor");
        // Counts finished tasks on the API executor, read by reflection; waiting for done + 2
        // means the partner room's two requests have returned.
        long done = executor.getCompletedTaskCount();
        rooms.performItemClick(null, partnerRow, 0);
        while (executor.getCompletedTaskCount() < done + 2) {
            // Polls every 20 ms from the test thread, since these tasks run off the main looper.
            Thread.sleep(20);
        }
        // While the server's backend lock is held, the main looper handles the switch and the
        // partner room's answers. The empty title and list show that those answers were dropped
        // for the room now picked.
        synchronized (field(server, "backend")) {
            rooms.performItemClick(null, 1 - partnerRow, 0);
            shadowOf(Looper.getMainLooper()).idle();
            assertEquals("", title.getText().toString());
            assertEquals(0, logs.getAdapter().getCount());
        }
        // Once the lock is released, the other room's answers fill in its title and logs.
        waitFor(() -> "Other".equals(title.getText().toString()) && logs.getAdapter().getCount() > 0);
        assertEquals("from Other", ((Message) logs.getAdapter().getItem(logs.getAdapter().getCount() - 1)).text);
    }

    /** Shows the partner's profile popup over the main screen and presses its message button. */
    private void messageFromProfile() throws Exception {
        // The popup is shown directly for the partner's user, built from the partner's JSON.
        ProfileDialogFragment.newInstance(User.fromJson(partner.user)).show(main.getSupportFragmentManager(), ProfileDialogFragment.TAG);
        waitFor(() -> true);
        fragment(main, ProfileDialogFragment.class).getView().findViewById(R.id.iv_message).performClick();
        // The message button asks first, and the positive button confirms opening a chat.
        pressDialogButton(DialogInterface.BUTTON_POSITIVE);
    }

    @Test
    public void messageFromProfileCreatesRoomAndOpensIt() throws Exception {
        // With false, no room exists yet between the two, as the partner's list of exactly one
        // room afterwards shows.
        signUpWithPartner(false);
        main = (MainActivity) StartTest.launch();
        messageFromProfile();
        TextView title = fragment(main, ChatRoomFragment.class).getView().findViewById(R.id.tv_title);
        waitFor(() -> "Partner".equals(title.getText().toString()));
        assertEquals(0, ((ViewPager) main.findViewById(R.id.viewpager)).getCurrentItem());
        assertEquals(1, partner.post("/chats/list").getJSONArray("chats").length());
        // The room list reloads on the room's creation.
        ListView rooms = fragment(main, ChatRoomListFragment.class).getView().findViewById(R.id.list_view);
        waitFor(() -> rooms.getAdapter().getCount() == 1);
    }

    @Test
    public void messageFromProfileWithoutCoinsLeadsToCoinStore() throws Exception {
        signUpWithPartner(false);
        // Each new room costs a coin: three rooms spend the coins a new user gets.
        for (int i = 0; i < 3; i++) {
            // Each room is created as this user with a fresh peer, so the partner gets none of
            // them.
            Peer.postAs(LocalUserStore.getInstance().getToken(), "/chats/create", "user_id", new Peer("Other", 2).id);
        }
        main = (MainActivity) StartTest.launch();
        messageFromProfile();
        waitFor(() -> shownAlert() != null && shownAlert().findViewById(R.id.alertTitle) != null);
        assertEquals("Not enough coins", ((TextView) shownAlert().findViewById(R.id.alertTitle)).getText().toString());
        // Page 2 stays current, because no room was opened.
        assertEquals(2, ((ViewPager) main.findViewById(R.id.viewpager)).getCurrentItem());
        // No room was made with the partner.
        assertEquals(0, partner.post("/chats/list").getJSONArray("chats").length());
        assertEquals(main.getString(R.string.btn_purchase_coins),
                shownAlert().getButton(DialogInterface.BUTTON_POSITIVE).getText().toString());
        pressDialogButton(DialogInterface.BUTTON_POSITIVE);
        // Confirming the alert must have started CoinStoreActivity from the main screen.
        follow(main, CoinStoreActivity.class);
    }
}
