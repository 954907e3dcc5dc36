package live.vvid.chat;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.support.v4.view.ViewPager;
import android.widget.ListView;
import android.widget.TextView;

import live.vvid.R;
import live.vvid.StartTest;
import live.vvid.activity.MainActivity;
import live.vvid.fragment.ChatRoomFragment;
import live.vvid.fragment.ChatRoomListFragment;
import live.vvid.model.Chat;
import live.vvid.model.Message;

import org.junit.Test;

/** J26 room list, J27 open a room. */
public class ChatRoomListTest extends ChatTest {

    private MainActivity main;

    /** Starts the app and opens the room list by its bottom button; returns the list. */
    private ListView openRoomList() throws Exception {
        main = (MainActivity) StartTest.launch();
        main.findViewById(R.id.v_chatroom_button_wrapper).performClick();
        ListView list = fragment(main, ChatRoomListFragment.class).getView().findViewById(R.id.list_view);
        waitFor(() -> list.getAdapter().getCount() == 1);
        return list;
    }

    @Test
    public void roomListShowsRoomsAndReloadsOnChatLog() throws Exception {
        signUpWithPartner(true);
        ListView list = openRoomList();
        Chat room = (Chat) list.getAdapter().getItem(0);
        assertEquals(chatId, room.chatId);
        assertEquals("Partner", room.otherUser.nickname);

        partnerWrites("Hello there");
        waitFor(() -> "Hello there".equals(((Chat) list.getAdapter().getItem(0)).lastMessage));
    }

    @Test
    public void openRoomShowsPartnerLogsOlderPagesAndPushedLogs() throws Exception {
        signUpWithPartner(true);
        for (int i = 1; i <= 25; i++) {
            partnerWrites("message " + i);
        }
        ListView rooms = openRoomList();
        rooms.performItemClick(rooms.getChildAt(0), 0, 0);
        assertEquals(0, ((ViewPager) main.findViewById(R.id.viewpager)).getCurrentItem());

        ChatRoomFragment roomFragment = fragment(main, ChatRoomFragment.class);
        TextView title = roomFragment.getView().findViewById(R.id.tv_title);
        ListView logs = roomFragment.getView().findViewById(R.id.list_view);
        waitFor(() -> "Partner".equals(title.getText().toString()) && logs.getAdapter().getCount() >= 20);
        assertEquals("message 25", ((Message) logs.getAdapter().getItem(logs.getAdapter().getCount() - 1)).text);

        // The oldest page comes with first_log_id once the first row shows; it ends with the greeting.
        waitFor(() -> logs.getAdapter().getCount() == 26);
        assertTrue(((Message) logs.getAdapter().getItem(0)).isRecalled());
        assertEquals("message 1", ((Message) logs.getAdapter().getItem(1)).text);

        partnerWrites("one more");
        waitFor(() -> logs.getAdapter().getCount() == 21
                && "one more".equals(((Message) logs.getAdapter().getItem(20)).text));
    }
}
