package live.vvid.event.match;

import live.vvid.api.ApiResponse;

/**
 * Carries the server's answer to a match request refused for lack of coins.
 */
public class NotEnoughCoinEvent {
    public ApiResponse response;

    public NotEnoughCoinEvent(ApiResponse response) {
        this.response = response;
    }
}
