/*
 * Event with final fields for an incoming friend request, holding the sender's id and nickname.
 */
package live.vvid.event.push;

import org.json.JSONObject;

public class FriendRequestEvent {
    public final int userId;
    public final String nickname;

    public FriendRequestEvent(int userId, String nickname) {
        this.userId = userId;
        this.nickname = nickname;
    }

    /**
     * Missing fields fall back to the optInt and optString defaults: 0 and an empty string.
     */
    public static FriendRequestEvent fromJson(JSONObject json) {
        return new FriendRequestEvent(
                json.optInt("user_id"),
                json.optString("nickname")
        );
    }
}
