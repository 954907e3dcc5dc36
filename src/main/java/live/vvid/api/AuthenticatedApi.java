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
        // The token header is added after the parent's headers. A session another call's -540 has
        // cleared sends none (a null header value fails the request), so this call gets its -540.
        if (LocalUserStore.getInstance().getToken() != null)
            putHeader("vvid-auth", LocalUserStore.getInstance().getToken());
    }

    @Override
    protected void handleResponse(ApiResponse resp) {
        super.handleResponse(resp);

        // Code -540 clears the local session, after the parent handler has run.
        if (resp.status.code == -540) {
            LocalUserStore.getInstance().clearSession();
        }
    }

}


// vim: set tabstop=4 shiftwidth=4 :
