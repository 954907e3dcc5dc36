package live.vvid.people;

import java.io.IOException;

import live.vvid.server.ReplacementServer;

import okhttp3.FormBody;
import okhttp3.OkHttpClient;
import okhttp3.Request;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * A second user who talks to the replacement server over HTTP, as another client would.
 */
public class Peer {
    private static final OkHttpClient client = new OkHttpClient();
    private final ReplacementServer server;
    public final int id;
    private final String token;

    /**
     * Signs up by email and names the new user.
     */
    public Peer(ReplacementServer server, String email, String nickname) throws IOException, JSONException {
        this.server = server;
        JSONObject user = call(null, "/users", "email", email, "password", "secret").getJSONObject("user");
        id = user.getInt("id");
        token = user.getString("token");
        post("/users/profile", "nickname", nickname, "birthyear", "1990", "gender", "2", "country", "US");
    }

    /**
     * Posts the form fields given as name, value pairs; returns the answer.
     */
    public JSONObject post(String path, String... fields) throws IOException, JSONException {
        return call(token, path, fields);
    }

    /**
     * Gets a path with a session token; returns the answer.
     */
    public static JSONObject get(ReplacementServer server, String token, String path) throws IOException, JSONException {
        Request request = new Request.Builder().url(server.url() + path).header("vvid-auth", token).build();
        return new JSONObject(client.newCall(request).execute().body().string());
    }

    private JSONObject call(String token, String path, String... fields) throws IOException, JSONException {
        FormBody.Builder body = new FormBody.Builder();
        for (int i = 0; i < fields.length; i += 2) {
            body.add(fields[i], fields[i + 1]);
        }
        Request.Builder request = new Request.Builder().url(server.url() + path).post(body.build());
        if (token != null) {
            request.header("vvid-auth", token);
        }
        return new JSONObject(client.newCall(request.build()).execute().body().string());
    }
}
