/*
 * Requests the logs of one chat with another user under the session token; a starting log id can
 * be added.
 */
package live.vvid.api;

public class ChatLogs extends AuthenticatedApi {
    @Override
    protected String path() {
        return "/chats/logs";
    }

    public ChatLogs(int chatId, int otherUserId) {
        putParam("chat_id", chatId);
        putParam("other_user_id", otherUserId);
    }

    /**
     * Optional; it returns this so it can be chained after the constructor and before execute.
     */
    public ChatLogs setFirstLogId(long firstLogId) {
        putParam("first_log_id", firstLogId);
        return this;
    }
}
