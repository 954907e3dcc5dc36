package live.vvid.chat;

import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;

import live.vvid.ServerTest;
import live.vvid.enums.Gender;
import live.vvid.prefs.LocalUserStore;

import okhttp3.FormBody;
import okhttp3.OkHttpClient;
import okhttp3.Request;

import org.json.JSONObject;

/**
 * Shared set-up of the chat tests: I sign up in the app, the chat partner signs up as a second
 * client over HTTP, and a room between us comes from /chats/create.
 */
abstract class ChatTest extends ServerTest {
    private static int users;
    /** The partner's user as the server answered it to the partner, with its session token. */
    JSONObject partner;
    int chatId;

    /** Calls the server as a second client would, with the given session token (or none). */
    static JSONObject post(String token, String path, String... keysAndValues) throws Exception {
        FormBody.Builder form = new FormBody.Builder();
        for (int i = 0; i < keysAndValues.length; i += 2) {
            form.add(keysAndValues[i], keysAndValues[i + 1]);
        }
        Request.Builder request = new Request.Builder().url(server.url() + path).post(form.build());
        if (token != null) {
            request.header("vvid-auth", token);
        }
        return new JSONObject(new OkHttpClient().newCall(request.build()).execute().body().string());
    }

    /** Signs up another user over HTTP with a complete profile; returns its user with its token. */
    static JSONObject signUpOther(String nickname) throws Exception {
        String token = post(null, "/users", "email", "other" + ++users + "@example.com", "password", "secret")
                .getJSONObject("user").getString("token");
        return post(token, "/users/profile", "nickname", nickname, "birthyear", "1992", "gender", "2",
                "country", "US", "language", "en").getJSONObject("user");
    }

    /** Signs me up in the app and the partner over HTTP; with a room, the partner opens it with me. */
    void signUpWithPartner(boolean withRoom) throws Exception {
        signUpWithProfile("me" + ++users + "@example.com", "Me", Gender.MALE);
        partner = signUpOther("Partner");
        if (withRoom) {
            chatId = post(partner.getString("token"), "/chats/create", "user_id", "" + LocalUserStore.getKey().getUserId())
                    .getJSONObject("chat").getInt("chat_id");
        }
    }

    /** Writes a text into the room as the partner. */
    void partnerWrites(String text) throws Exception {
        post(partner.getString("token"), "/chats/write", "chat_id", "" + chatId, "message", text);
    }

    static <T extends Fragment> T fragment(FragmentActivity activity, Class<T> type) {
        for (Fragment fragment : activity.getSupportFragmentManager().getFragments()) {
            if (type.isInstance(fragment)) {
                return type.cast(fragment);
            }
        }
        throw new AssertionError("no " + type.getSimpleName());
    }
}
