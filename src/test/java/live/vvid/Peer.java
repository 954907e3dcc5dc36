/*
 * Acts as a second user against the test server, driven over plain HTTP and its own signaling
 * socket, beside the app under test. The constructor signs up, fills the profile with the new
 * session, registers the peer for cleanup and blocks until the socket handshake ends. All requests
 * go through one static client and one answer method, which attaches the session header when there
 * is a token. Pushes arrive on OkHttp's socket thread, are queued in onMessage and are taken by
 * next on the test thread, which keeps the app's main looper running while it waits. Tests must
 * call closeAll once a test ends.
 */
package live.vvid;

import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import java.io.File;
import java.io.IOException;
import java.time.Duration;
import java.util.List;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

import live.vvid.prefs.LocalUserStore;

import okhttp3.FormBody;
import okhttp3.MediaType;
import okhttp3.MultipartBody;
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
 * Another user, a second client speaking the protocol to the replacement server: it signs up with
 * a complete profile, keeps its signaling socket open and collects the pushes that reach it.
 */
public class Peer implements WebSocketListener {
    /**
     * A read timeout of zero turns the read timeout off, so an idle signaling socket is never
     * dropped while a test waits for pushes.
     */
    private static final OkHttpClient client = new OkHttpClient.Builder().readTimeout(0, TimeUnit.MILLISECONDS).build();
    /**
     * Shared by every peer and the test's cleanup; a copy-on-write list lets closeAll iterate
     * while a constructor on another thread may still add.
     */
    private static final List<Peer> open = new CopyOnWriteArrayList<>();
    private static int count;
    /**
     * Filled by onMessage on the socket thread and drained by next on the test thread; a blocking
     * queue carries the hand-off between them.
     */
    private final BlockingQueue<JSONObject> pushes = new LinkedBlockingQueue<>();
    /**
     * Gets one entry when the handshake succeeds; the constructor waits on it.
     */
    private final BlockingQueue<Boolean> opened = new LinkedBlockingQueue<>();
    /**
     * Null until onOpen runs; closeAll swallows the failure if it is still null.
     */
    private WebSocket socket;
    /**
     * Set when this peer, the initiator, sends its offer the moment it is matched.
     */
    public volatile boolean offerWhenMatched;
    public final int id;
    public final String token;
    /** The user as the server answered the profile, with its token. */
    public final JSONObject user;

    /**
     * Signs up with a completed profile (gender 1 male, 2 female) and opens the signaling socket.
     */
    public Peer(String nickname, int gender) throws Exception {
        // Signs up with no session (a null token), and the count is bumped before use, so
        // numbering starts at 1.
        JSONObject signedUp = postAs(null, "/users", "email", "peer" + ++count + "@example.com", "password", "secret")
                .getJSONObject("user");
        id = signedUp.getInt("id");
        token = signedUp.getString("token");
        // Needs the token assigned just above, because post sends it as the session.
        user = post("/users/profile", "nickname", nickname, "birthyear", 1990, "gender", gender, "country", "US",
                "language", "en").getJSONObject("user");
        // Registered before the socket opens, so a peer whose handshake fails is still passed to
        // closeAll.
        open.add(this);
        // The socket path carries the user id, and the token goes as the vvid-auth query parameter
        // instead of a header.
        WebSocketCall.create(client, new Request.Builder().url(ServerTest.server.url() + "/ws/" + id + "?vvid-auth=" + token)
                .build()).enqueue(this);
        // Fails the test if onOpen has not signalled within LIMIT milliseconds.
        if (opened.poll(ServerTest.LIMIT, TimeUnit.MILLISECONDS) == null)
            throw new AssertionError("peer socket not open");
    }

    /**
     * Signs up a peer of this name who sends the app's user a friend request.
     */
    public static Peer askingFriendship(String nickname) throws Exception {
        // Gender 2 is female, following the constructor's rule.
        Peer peer = new Peer(nickname, 2);
        // Requires the app's user to be signed up already, since the request goes to that user's
        // id.
        peer.post("/friends/send", "to", LocalUserStore.getInstance().getUserId());
        return peer;
    }

    /**
     * POSTs the name/value pairs with this peer's session and returns the answer.
     */
    public JSONObject post(String path, Object... params) throws Exception {
        return postAs(token, path, params);
    }

    /**
     * POSTs the name/value pairs with the given session (none when null) and returns the answer.
     */
    public static JSONObject postAs(String token, String path, Object... params) throws Exception {
        FormBody.Builder form = new FormBody.Builder();
        // Params must alternate name and value; an odd count throws ArrayIndexOutOfBoundsException
        // on the last name, and toString lets numbers pass as values.
        for (int i = 0; i < params.length; i += 2)
            form.add(params[i].toString(), params[i + 1].toString());
        return answer(token, new Request.Builder().url(ServerTest.server.url() + path).post(form.build()));
    }

    public JSONObject get(String path) throws Exception {
        return getAs(token, path);
    }

    /**
     * GETs the path with the given session and returns the answer.
     */
    public static JSONObject getAs(String token, String path) throws Exception {
        return answer(token, new Request.Builder().url(ServerTest.server.url() + path));
    }

    /**
     * POSTs a JPEG file as "uploadFile" with the name/value pairs, a multipart form.
     */
    public JSONObject upload(String path, File file, Object... params) throws Exception {
        MultipartBody.Builder form = new MultipartBody.Builder().setType(MultipartBody.FORM)
                .addFormDataPart("uploadFile", file.getName(), RequestBody.create(MediaType.parse("image/jpeg"), file));
        for (int i = 0; i < params.length; i += 2)
            form.addFormDataPart(params[i].toString(), params[i + 1].toString());
        return answer(token, new Request.Builder().url(ServerTest.server.url() + path).post(form.build()));
    }

    /**
     * Sends the request with the session header only when a token is given, and reads the body as
     * one JSON object whatever the HTTP status; a body that is not a JSON object throws
     * JSONException.
     */
    private static JSONObject answer(String token, Request.Builder request) throws Exception {
        if (token != null)
            request.header("vvid-auth", token);
        // Try-with-resources closes the response, and with it the connection, even when parsing
        // fails.
        try (Response response = client.newCall(request.build()).execute()) {
            return new JSONObject(response.body().string());
        }
    }

    /**
     * Relays a signaling or match message to the other user, as the app's MatchMessageApi does.
     */
    public void send(int matchId, JSONObject message) throws Exception {
        // The message goes as a form field holding its JSON text.
        post("/matches/" + matchId + "/message", "message", message.toString());
    }

    /**
     * Waits for the next push of this type while the app's main looper runs, its clock going with
     * the real one; pushes of other types before it are dropped.
     */
    public JSONObject next(String type) throws InterruptedException {
        // The deadline is wall-clock, so the test fails after LIMIT milliseconds even if the
        // looper's clock is ahead.
        long end = System.currentTimeMillis() + ServerTest.LIMIT;
        while (System.currentTimeMillis() < end) {
            // A 20 ms poll keeps the looper moving: each empty poll advances the main looper's
            // clock 20 ms, so app timers keep pace with real time.
            JSONObject push = pushes.poll(20, TimeUnit.MILLISECONDS);
            if (push == null)
                shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(20));
            else if (type.equals(push.optString("type")))
                return push;
        }
        throw new AssertionError("no " + type + " push");
    }

    /** Closes the sockets of every peer made so far. */
    static void closeAll() {
        // Closes with code 1000, the normal closure code; a peer with no socket, or one already
        // closed, fails quietly.
        for (Peer peer : open) {
            try {
                peer.socket.close(1000, "");
            } catch (Exception ignored) {
                // closed already
            }
        }
        // Cleared so the next test starts with no peers from this one.
        open.clear();
    }

    @Override
    public void onOpen(WebSocket webSocket, Response response) {
        // Stored before the signal below, so the constructor returns only after socket is set.
        socket = webSocket;
        opened.add(true);
    }

    @Override
    public void onMessage(ResponseBody message) throws IOException {
        try {
            JSONObject push = new JSONObject(message.string());
            // An initiator answers a matched push at once, on the socket thread and before the
            // push is queued, so the offer is already on the way when a test sees the push.
            if (offerWhenMatched && "matched".equals(push.optString("type")))
                send(push.getJSONObject("match").getInt("id"), new JSONObject().put("type", "offer").put("sdp", "v=0\r\n"));
            pushes.add(push);
        } catch (Exception e) {
            // The listener may only throw IOException, so parsing and sending failures are
            // wrapped.
            throw new IOException(e);
        } finally {
            // The body is closed whether parsing succeeds or not.
            message.close();
        }
    }

    /**
     * Failures, pongs and closes are ignored; a failed handshake shows up only as the
     * constructor's timeout.
     */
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
