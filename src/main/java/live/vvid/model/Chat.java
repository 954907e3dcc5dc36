/*
 * Models a chat list entry parsed from server JSON, with its numeric status mapped to ChatStatus
 * and a relative time text for display.
 */
package live.vvid.model;

import java.util.Date;

import live.vvid.util.DateHelper;
import live.vvid.util.JsonUtils;

import org.json.JSONObject;

public class Chat {

    public int chatId;
    public int id;
    public int userId;
    public int otherUserId;
    public int type;
    public String lastMessage;
    public Date lastUpdatedAt;
    public Date updatedAt;
    public Date createdAt;
    public int unreadCount;
    public User otherUser;
    /**
     * fromJson never sets otherUser, so it stays null after parsing.
     */
    public ChatStatus status;

    public static enum ChatStatus {
        ACTIVE(1),
        DEACTIVATED(2),
        LEAVED(3),
        UNKNOWN(-100);

        public final int code;

        ChatStatus(int code) {
            this.code = code;
        }

        /**
         * Any code other than 1, 2 or 3, for example 0 or 7, becomes UNKNOWN instead of throwing.
         */
        public static ChatStatus fromCode(int code) {
            ChatStatus status;

            switch (code) {
                case 1:
                    status = ACTIVE;
                    break;
                case 2:
                    status = DEACTIVATED;
                    break;
                case 3:
                    status = LEAVED;
                    break;
                default:
                    status = UNKNOWN;
            }

            return status;
        }
    }

    /**
     * Every numeric field falls back to 0 when its key is missing; the keys mix snake_case ids
     * with camelCase dates and counts and must match the server exactly.
     */
    public static Chat fromJson(final JSONObject json) {
        Chat chat = new Chat();
        chat.chatId = json.optInt("chat_id");
        chat.id = json.optInt("id");
        chat.userId = json.optInt("user_id");
        chat.otherUserId = json.optInt("other_user_id");
        chat.type = json.optInt("type");
        chat.lastMessage = JsonUtils.optString(json, "lastMessage");
        chat.lastUpdatedAt = JsonUtils.optDate(json, "lastUpdatedAt");
        chat.updatedAt = JsonUtils.optDate(json, "updatedAt");
        chat.createdAt = JsonUtils.optDate(json, "createdAt");
        chat.unreadCount = json.optInt("unreadCount");
        // A missing "status" key reads as 0 through optInt, which fromCode turns into UNKNOWN.
        chat.status = ChatStatus.fromCode(json.optInt("status"));
        return chat;
    }

    public String getLastUpdatedText() {
        return DateHelper.formatRelative(lastUpdatedAt);
    }
}
