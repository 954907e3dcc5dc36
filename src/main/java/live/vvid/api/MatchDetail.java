/*
 * Fetches one match with a GET and starts the signalling client's connection while the request is
 * being prepared.
 */
package live.vvid.api;

import java.io.IOException;

import org.json.JSONException;

import live.vvid.session.SignalingClient;

public class MatchDetail extends AuthenticatedApi {
    private final int matchId;

    public MatchDetail(int matchId) {
        this.matchId = matchId;
    }

    @Override
    protected HttpMethod method() {
        return HttpMethod.GET;
    }

    @Override
    protected String path() {
        return "/matches/" + matchId;
    }

    @Override
    protected void onBeforeExecute() throws IOException, JSONException {
        super.onBeforeExecute();
        SignalingClient.getInstance().connect();
    }

}
