/*
 * Event with final fields for a received like, holding the sender's id, nickname and heart count.
 */
package live.vvid.event.push;

import org.json.JSONObject;

public class HeartEvent {
    public final int userId;
    public final String nickname;
    public final int quantity;

    public HeartEvent(int userId, String nickname, int quantity) {
        this.userId = userId;
        this.nickname = nickname;
        this.quantity = quantity;
    }

    /**
     * quantity defaults to 1 when absent, so a like push without a count still counts as one
     * heart; a missing user_id gives 0.
     */
    public static HeartEvent fromJson(JSONObject json) {
        return new HeartEvent(
                json.optInt("user_id"),
                json.optString("nickname"),
                json.optInt("quantity", 1)
        );
    }
}
