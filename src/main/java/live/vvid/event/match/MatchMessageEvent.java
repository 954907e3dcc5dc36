/*
 * Event with final fields pairing a match id with a raw JSON message, posted for match_message
 * pushes.
 */
package live.vvid.event.match;

import org.json.JSONObject;

public class MatchMessageEvent {

    public final int matchId;
    public final JSONObject message;

    public MatchMessageEvent(int matchId, JSONObject message) {
        this.matchId = matchId;
        this.message = message;
    }
}
