/*
 * Provides the chat tests' shared steps on top of the server test base. It signs up the app's user
 * and a partner client, lets the partner create a room, and opens the room list and a room through
 * the real screens. signUpWithPartner must run first, because partnerWrites, partnerSendsPhoto and
 * partnerLastLog all use the partner and the chatId it sets. openRoom builds on openRoomList,
 * which leaves main holding the launched activity for later lookups.
 */
package live.vvid.chat;

import android.graphics.Bitmap;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import java.io.File;
import java.io.FileOutputStream;

import live.vvid.Peer;
import live.vvid.R;
import live.vvid.ServerTest;
import live.vvid.StartTest;
import live.vvid.activity.MainActivity;
import live.vvid.enums.Gender;
import live.vvid.fragment.ChatRoomFragment;
import live.vvid.fragment.ChatRoomListFragment;
import live.vvid.prefs.LocalUserStore;

import org.json.JSONObject;
import org.robolectric.RuntimeEnvironment;

/**
 * Shared set-up of the chat tests: I sign up in the app, the chat partner signs up as a second
 * client, and a room between us comes from /chats/create.
 */
abstract class ChatTest extends ServerTest {
    /**
     * Static, so the count runs across every test in the process and each signUpWithPartner call
     * gets an email no earlier call used.
     */
    private static int users;
    /** The chat partner, a second client. */
    Peer partner;
    MainActivity main;
    /**
     * Stays 0 unless signUpWithPartner ran with a room; the partner's writes, uploads and log
     * reads all send it.
     */
    int chatId;

    /**
     * Starts the app and opens the room list by its bottom button; returns the list once its
     * loads have all landed and the app's signaling socket is open.
     */
    ListView openRoomList() throws Exception {
        main = (MainActivity) StartTest.launch();
        main.findViewById(R.id.v_chatroom_button_wrapper).performClick();
        ListView list = fragment(main, ChatRoomListFragment.class).getView().findViewById(R.id.list_view);
        // Exactly one row is expected, the single room signUpWithPartner(true) creates; a run
        // without a room never meets this condition.
        waitFor(() -> list.getAdapter().getCount() == 1);
        waitForSignaling();
        waitForRequests();
        return list;
    }

    /** Opens the room from the room list and waits for its partner and logs; returns the log list. */
    ListView openRoom() throws Exception {
        ListView rooms = openRoomList();
        // Clicks position 0, the only room in the list.
        rooms.performItemClick(rooms.getChildAt(0), 0, 0);
        View room = fragment(main, ChatRoomFragment.class).getView();
        ListView logs = room.findViewById(R.id.list_view);
        // The title turns to the partner's nickname once the room knows its partner; the log count
        // only has to be positive, not a set number.
        waitFor(() -> "Partner".equals(((TextView) room.findViewById(R.id.tv_title)).getText().toString())
                && logs.getAdapter().getCount() > 0);
        return logs;
    }

    /** Signs me up in the app and the partner over HTTP; with a room, the partner opens it with me. */
    void signUpWithPartner(boolean withRoom) throws Exception {
        // Pre-increment makes the first address use 1, the next 2, and so on.
        signUpWithProfile("me" + ++users + "@example.com", "Me", Gender.MALE);
        partner = new Peer("Partner", 2);
        if (withRoom) {
            chatId = partner.post("/chats/create", "user_id", LocalUserStore.getInstance().getUserId())
                    .getJSONObject("chat").getInt("chat_id");
        }
    }

    /** Writes a text into the room as the partner. */
    void partnerWrites(String text) throws Exception {
        partner.post("/chats/write", "chat_id", chatId, "message", text);
    }

    /** Sends a picture into the room as the partner, a multipart upload; returns the picture's URL. */
    String partnerSendsPhoto(File picture) throws Exception {
        JSONObject log = partner.upload("/chats/upload", picture, "chat_id", chatId).getJSONObject("chatlog");
        // The log's extra field is itself a JSON string, so it is parsed a second time to reach
        // image_url.
        return new JSONObject(log.getString("extra")).getString("image_url");
    }

    /** The newest log of the room as the partner reads it from the server. */
    JSONObject partnerLastLog() throws Exception {
        // Takes index 0 of the returned list, the entry this helper treats as the newest.
        return partner.post("/chats/logs", "chat_id", chatId, "other_user_id", LocalUserStore.getInstance().getUserId())
                .getJSONArray("chatlogs").getJSONObject(0);
    }

    /** Writes a small JPEG picture into the app's cache; returns its file. */
    static File picture(String name) throws Exception {
        File file = new File(RuntimeEnvironment.getApplication().getCacheDir(), name);
        // Only a readable JPEG matters here; 40 by 30 keeps the file small.
        Bitmap bitmap = Bitmap.createBitmap(40, 30, Bitmap.Config.ARGB_8888);
        try (FileOutputStream out = new FileOutputStream(file)) {
            bitmap.compress(Bitmap.CompressFormat.JPEG, 90, out);
        }
        return file;
    }
}
