package live.vvid.api;

import java.io.IOException;

import org.json.JSONException;

import live.vvid.prefs.LocalUserStore;

/**
 * Base for calls that need the session token.
 */
public class AuthenticatedApi extends ProgressApi {

    @Override
    protected void onBeforeExecute() throws IOException, JSONException {
        super.onBeforeExecute();
        // The token header is added after the parent's headers.
        putHeader("vvid-auth", LocalUserStore.getKey().getToken());
    }

    @Override
    protected void handleResponse(ApiResponse resp) {
        super.handleResponse(resp);

        // Code -540 clears the local session, after the parent handler has run.
        if (resp.status.code == -540) {
            LocalUserStore.getKey().clearSession();
        }
    }

}


// vim: set tabstop=4 shiftwidth=4 :
