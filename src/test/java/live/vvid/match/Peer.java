package live.vvid.match;

import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import java.io.IOException;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

import okhttp3.FormBody;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.RequestBody;
import okhttp3.Response;
import okhttp3.ResponseBody;
import okhttp3.ws.WebSocket;
import okhttp3.ws.WebSocketCall;
import okhttp3.ws.WebSocketListener;
import okio.Buffer;

import org.json.JSONObject;

/**
 * The other user of a match, a second client speaking the protocol to the replacement server: it
 * signs up, keeps its signaling socket open and collects the pushes that reach it.
 */
class Peer implements WebSocketListener {
    private static final OkHttpClient client = new OkHttpClient.Builder().readTimeout(0, TimeUnit.MILLISECONDS).build();
    private final String url;
    private final BlockingQueue<JSONObject> pushes = new LinkedBlockingQueue<>();
    private final BlockingQueue<Boolean> opened = new LinkedBlockingQueue<>();
    private WebSocket socket;
    final int id;
    final String token;

    /**
     * Signs up with a completed profile (gender 1 male, 2 female) and opens the signaling socket.
     */
    Peer(String url, String email, String nickname, int gender) throws Exception {
        this.url = url;
        JSONObject user = post("/users", "email", email, "password", "secret").getJSONObject("user");
        id = user.getInt("id");
        token = user.getString("token");
        post("/users/profile", "nickname", nickname, "birthyear", 1990, "gender", gender, "country", "US", "language", "en");
        WebSocketCall.create(client, new Request.Builder().url(url + "/ws/" + id + "?vvid-auth=" + token).build()).enqueue(this);
        if (opened.poll(10, TimeUnit.SECONDS) == null)
            throw new AssertionError("peer socket not open");
    }

    /**
     * POSTs the name/value pairs with this peer's session and returns the answer.
     */
    JSONObject post(String path, Object... params) throws Exception {
        FormBody.Builder form = new FormBody.Builder();
        for (int i = 0; i < params.length; i += 2)
            form.add(params[i].toString(), params[i + 1].toString());
        Request.Builder request = new Request.Builder().url(url + path).post(form.build());
        if (token != null)
            request.header("vvid-auth", token);
        try (Response response = client.newCall(request.build()).execute()) {
            return new JSONObject(response.body().string());
        }
    }

    /**
     * Relays a signaling or match message to the other user, as the app's MatchMessageApi does.
     */
    void send(int matchId, JSONObject message) throws Exception {
        post("/matches/" + matchId + "/message", "message", message.toString());
    }

    /**
     * Waits for the next push of this type, running the app's main looper meanwhile; pushes of
     * other types before it are dropped.
     */
    JSONObject next(String type) throws InterruptedException {
        long end = System.currentTimeMillis() + 10000;
        while (System.currentTimeMillis() < end) {
            JSONObject push = pushes.poll(20, TimeUnit.MILLISECONDS);
            if (push == null)
                shadowOf(Looper.getMainLooper()).idle();
            else if (type.equals(push.optString("type")))
                return push;
        }
        throw new AssertionError("no " + type + " push");
    }

    void close() {
        try {
            socket.close(1000, "");
        } catch (Exception ignored) {
        }
    }

    @Override
    public void onOpen(WebSocket webSocket, Response response) {
        socket = webSocket;
        opened.add(true);
    }

    @Override
    public void onMessage(ResponseBody message) throws IOException {
        try {
            pushes.add(new JSONObject(message.string()));
        } catch (org.json.JSONException e) {
            throw new IOException(e);
        } finally {
            message.close();
        }
    }

    @Override
    public void onFailure(IOException e, Response response) {
    }

    @Override
    public void onPong(Buffer payload) {
    }

    @Override
    public void onClose(int code, String reason) {
    }
}
