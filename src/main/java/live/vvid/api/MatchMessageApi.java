/*
 * Sends a JSON message tied to a match, passing the JSON as a single string field.
 */
package live.vvid.api;

import org.json.JSONException;
import org.json.JSONObject;

public class MatchMessageApi extends AuthenticatedApi {
    private final int matchId;

    @Override
    protected String path() {
        return "/matches/" + matchId + "/message";
    }

    public MatchMessageApi(int matchId, JSONObject message) {
        super();

        this.matchId = matchId;

        // This writes match_id into the caller's own JSONObject. If that fails, the trace is
        // printed and the message is sent without it.
        try {
            message.put("match_id", matchId);
        } catch (JSONException e) {
            e.printStackTrace();
        }

        putParam("message", message.toString());
    }
}
