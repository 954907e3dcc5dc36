/*
 * Asks for a match using the stored gender and area preferences, and first connects the signaling
 * client.
 */
package live.vvid.api;

import java.io.IOException;

import org.json.JSONException;

import live.vvid.prefs.LocalUserStore;
import live.vvid.session.SignalingClient;

public class MatchesApi extends AuthenticatedApi {
    private String path;

    @Override
    protected String path() {
        return path;
    }

    public MatchesApi() {
        super();

        this.timeoutMs = 5000;
        this.maxRetries = 0;
        this.path = "/matches";

        putParam("genderFavor", LocalUserStore.getInstance().getGenderFavor().code);
        putParam("countryFavor", LocalUserStore.getInstance().getAreaFavor().value);
    }

    /**
     * The connect happens on the worker thread before the request is built. If it throws, the
     * match request is not sent and the exception goes to the error listener.
     */
    @Override
    protected void onBeforeExecute() throws IOException, JSONException {
        super.onBeforeExecute();

        SignalingClient.getInstance().connect();
    }
}
