// Stand-in for com.facebook.GraphRequest (Facebook SDK core: served, but its login and Graph requests need Facebook's servers): answers "me" from the access token alone.
package com.facebook;

import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * A "me" request. With no Graph server, the only field it knows is the user's id, which the access
 * token carries; the answer comes on the main thread.
 */
public class GraphRequest {
    private final AccessToken accessToken;
    private final GraphJSONObjectCallback callback;

    public interface GraphJSONObjectCallback {
        void onCompleted(JSONObject object, GraphResponse response);
    }

    private GraphRequest(AccessToken accessToken, GraphJSONObjectCallback callback) {
        this.accessToken = accessToken;
        this.callback = callback;
    }

    public static GraphRequest newMeRequest(AccessToken accessToken, GraphJSONObjectCallback callback) {
        return new GraphRequest(accessToken, callback);
    }

    /**
     * The fields asked for are not looked up: only the id is known.
     */
    public void setParameters(Bundle parameters) {
    }

    /**
     * Returns nothing, where the real method returns the task it starts.
     */
    public void executeAsync() {
        new Handler(Looper.getMainLooper()).post(() -> {
            JSONObject me = new JSONObject();
            try {
                me.put("id", accessToken.getUserId());
            } catch (JSONException e) {
                throw new IllegalStateException(e);
            }
            // The response carries no error or raw data, unlike a real Graph response.
            callback.onCompleted(me, new GraphResponse());
        });
    }
}
