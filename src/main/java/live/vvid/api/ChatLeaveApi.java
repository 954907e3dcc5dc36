/*
 * Asks the server to take the current user out of the chat with the given id.
 */
package live.vvid.api;

public class ChatLeaveApi extends AuthenticatedApi {
    @Override
    protected String path() {
        return "/chats/leave";
    }

    public ChatLeaveApi(int chatId) {
        super();

        putParam("chat_id", chatId);
    }
}
