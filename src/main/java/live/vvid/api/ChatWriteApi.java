/*
 * Sends a chat message. Text is posted as form fields to /chats/write, and a file to
 * /chats/upload.
 */
package live.vvid.api;

import java.io.File;

public class ChatWriteApi extends AuthenticatedApi {
    private final String path;
    @Override
    protected String path() {
        return path;
    }

    public ChatWriteApi(int chatId, String message) {
        super();

        maxRetries = 0;
        this.path = "/chats/write";

        putParam("chat_id", chatId);
        putParam("message", message);
    }

    /**
     * The File parameter makes BaseApi send a multipart body, which is why this constructor uses
     * the upload path.
     */
    public ChatWriteApi(int chatId, File file) {
        super();

        maxRetries = 0;
        this.path = "/chats/upload";

        putParam("chat_id", chatId);
        putParam("uploadFile", file);
    }
}
