package live.vvid.event.match;

import live.vvid.api.ApiResponse;

/**
 * Wraps the ApiResponse in the field named chatLog. The field is mutable.
 */
public class NotEnoughCoinEvent {
    public ApiResponse chatLog;

    public NotEnoughCoinEvent(ApiResponse chatLog) {
        this.chatLog = chatLog;
    }
}
