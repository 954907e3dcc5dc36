/*
 * Tests leaving and reporting a chat room from the room's side drawer, reading the result from the
 * partner's side of the server. It also checks that a room the partner already left hides the
 * message input. pressDrawerItem opens the drawer and waits until it is open before pressing.
 * waitForEmptyRoomList checks that the app went back to the room list page.
 */
package live.vvid.chat;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.content.DialogInterface;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Looper;
import android.support.v4.widget.DrawerLayout;
import android.support.v4.view.ViewPager;
import android.view.Gravity;
import android.view.View;
import android.widget.ListView;

import java.time.Duration;

import live.vvid.R;
import live.vvid.fragment.ChatRoomFragment;
import live.vvid.fragment.ChatRoomListFragment;

import org.junit.Test;

/** Leave room, report in chat. */
public class ChatLeaveTest extends ChatTest {

    /** The room's status as the partner sees it: 1 active, 3 left by me. */
    private int partnerRoomStatus() throws Exception {
        // Reads the status of the partner's first listed room; with only the one room, that is
        // this test's room.
        return partner.post("/chats/list").getJSONArray("chats").getJSONObject(0).getInt("status");
    }

    /** Opens the room's drawer and presses one of its items. */
    private void pressDrawerItem(int id) throws Exception {
        View room = fragment(main, ChatRoomFragment.class).getView();
        room.findViewById(R.id.iv_menu).performClick();
        // The drawer slides open, frame by frame, before its items can be pressed.
        View window = main.getWindow().getDecorView();
        // A canvas on a bitmap the size of the window; drawing into it each turn drives the
        // drawer's slide animation.
        Canvas frame = new Canvas(Bitmap.createBitmap(window.getWidth(), window.getHeight(), Bitmap.Config.ARGB_8888));
        DrawerLayout drawer = room.findViewById(R.id.drawer_layout);
        waitFor(() -> {
            window.draw(frame);
            // Each turn draws one frame and moves the main looper 16 ms on, about one frame at 60
            // per second, until the drawer reports it is open.
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(16));
            return drawer.isDrawerOpen(Gravity.START);
        });
        room.findViewById(id).performClick();
    }

    /** Waits for the room list page to show again, empty. */
    private void waitForEmptyRoomList() {
        ListView rooms = fragment(main, ChatRoomListFragment.class).getView().findViewById(R.id.list_view);
        // Page 1 of the main ViewPager is the room list, and a count of 0 shows the room was
        // dropped from it.
        waitFor(() -> ((ViewPager) main.findViewById(R.id.viewpager)).getCurrentItem() == 1 && rooms.getAdapter().getCount() == 0);
    }

    @Test
    public void leaveAsksFirstThenLeavesToRoomList() throws Exception {
        signUpWithPartner(true);
        openRoom();
        pressDrawerItem(R.id.tv_leave);
        // Cancelling the confirmation leaves the room untouched, so the partner still sees status
        // 1.
        pressDialogButton(DialogInterface.BUTTON_NEGATIVE);
        assertEquals(1, partnerRoomStatus());

        pressDrawerItem(R.id.tv_leave);
        pressDialogButton(DialogInterface.BUTTON_POSITIVE);
        waitForEmptyRoomList();
        assertEquals(3, partnerRoomStatus());
    }

    @Test
    public void reportSendsReportThenLeavesToRoomList() throws Exception {
        signUpWithPartner(true);
        openRoom();
        pressDrawerItem(R.id.tv_report);
        // Confirming a report also leaves the room, so the partner sees status 3, the same as
        // after a leave.
        pressDialogButton(DialogInterface.BUTTON_POSITIVE);
        waitForEmptyRoomList();
        assertEquals(3, partnerRoomStatus());
    }

    @Test
    public void roomLeftByPartnerHidesInput() throws Exception {
        signUpWithPartner(true);
        // The partner leaves before the room is opened, so the room loads in its already-left
        // state.
        partner.post("/chats/leave", "chat_id", chatId);
        openRoom();
        assertEquals(View.GONE, fragment(main, ChatRoomFragment.class).getView().findViewById(R.id.input_window).getVisibility());
    }
}
