/*
 * Sends an authenticated request to the chat list path with no parameters.
 */
package live.vvid.api;

public class ChatList extends AuthenticatedApi {

    @Override
    protected String path() {
        return "/chats/list";
    }

}
