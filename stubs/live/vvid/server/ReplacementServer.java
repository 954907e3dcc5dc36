// Stands in for the app's backend (HTTP API and signaling WebSocket), which can't be had.
package live.vvid.server;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import fi.iki.elonen.NanoWSD;

import org.json.JSONObject;

/**
 * HTTP API and signaling WebSocket on 127.0.0.1 only. Every JSON answer is the client's envelope
 * {"status":{"code","message"}, ...}; the WebSocket at /ws/{userId}?vvid-auth=token answers
 * "ping" with {"type":"pong"} and carries the pushes.
 */
public class ReplacementServer {
    private final Backend backend = new Backend(this);
    /**
     * The open socket of each user id.
     */
    private final Map<Integer, Http.Socket> sockets = new ConcurrentHashMap<>();
    private Http http;
    /**
     * The URL every API call answers with code -600 while set; null when the service runs.
     */
    private volatile String maintenance;

    /**
     * Starts listening on the given port (0 = any free port); port() tells which one it took.
     * Returns this.
     */
    public ReplacementServer start(int port) throws IOException {
        http = new Http(port);
        // No read timeout: a WebSocket stays open between the client's pings.
        http.start(0, false);
        return this;
    }

    public void stop() {
        http.stop();
        sockets.clear();
    }

    /**
     * Puts the service under maintenance (url) or back in service (null): while it is under
     * maintenance, every API answer is {"status":{"code":-600,"message":url}}.
     */
    public void setMaintenance(String url) {
        maintenance = url;
    }

    public int port() {
        return http.getListeningPort();
    }

    /**
     * The base URL the app's host setting takes, e.g. "http://127.0.0.1:8080".
     */
    public String url() {
        return "http://127.0.0.1:" + port();
    }

    /**
     * Runs the server until the process is ended. The first argument is the port (default 8080,
     * 0 = any free port).
     */
    public static void main(String[] args) throws Exception {
        ReplacementServer server = new ReplacementServer().start(args.length > 0 ? Integer.parseInt(args[0]) : 8080);
        System.out.println("Replacement server listening on " + server.url());
        Thread.currentThread().join();
    }

    /**
     * The HTTP and WebSocket listener on 127.0.0.1.
     */
    private class Http extends NanoWSD {
        Http(int port) {
            super("127.0.0.1", port);
        }

        @Override
        public Response serve(IHTTPSession session) {
            if (isWebsocketRequested(session)) {
                String[] parts = session.getUri().split("/");
                Integer userId = parts.length == 3 && "ws".equals(parts[1]) && parts[2].matches("\\d+") ? Integer.valueOf(parts[2]) : null;
                Integer owner = backend.userIdOfToken(first(session.getParameters().get("vvid-auth")));
                if (userId == null || !userId.equals(owner)) {
                    return newFixedLengthResponse(Response.Status.UNAUTHORIZED, MIME_PLAINTEXT, "invalid session");
                }
            }
            return super.serve(session);
        }

        @Override
        protected WebSocket openWebSocket(IHTTPSession session) {
            return new Socket(session, Integer.parseInt(session.getUri().substring("/ws/".length())));
        }

        @Override
        protected Response serveHttp(IHTTPSession session) {
            String path = session.getUri();
            Map<String, String> params = new HashMap<>();
            Map<String, byte[]> files = new HashMap<>();
            try {
                if (session.getMethod() == Method.POST) {
                    Map<String, String> tempFiles = new HashMap<>();
                    session.parseBody(tempFiles);
                    for (Map.Entry<String, String> entry : tempFiles.entrySet()) {
                        // The temp files are removed once the answer is sent, so their bytes are kept.
                        if (!"postData".equals(entry.getKey())) {
                            files.put(entry.getKey(), Files.readAllBytes(new File(entry.getValue()).toPath()));
                        }
                    }
                }
                for (Map.Entry<String, List<String>> entry : session.getParameters().entrySet()) {
                    params.put(entry.getKey(), first(entry.getValue()));
                }
                params.keySet().removeAll(files.keySet());
            } catch (IOException | ResponseException e) {
                return newFixedLengthResponse(Response.Status.BAD_REQUEST, MIME_PLAINTEXT, e.getMessage());
            }
            // The body is read first, so that none of it is left on a kept-alive connection.
            String maintenanceUrl = maintenance;
            if (maintenanceUrl != null) {
                Map<String, Object> status = new HashMap<>();
                status.put("code", -600);
                status.put("message", maintenanceUrl);
                return newFixedLengthResponse(Response.Status.OK, "application/json; charset=UTF-8",
                        new JSONObject(Collections.singletonMap("status", new JSONObject(status))).toString());
            }
            if (session.getMethod() == Method.GET && path.startsWith("/files/")) {
                Backend.StoredFile file = backend.file(path.substring("/files/".length()));
                if (file == null) {
                    return newFixedLengthResponse(Response.Status.NOT_FOUND, MIME_PLAINTEXT, "not found");
                }
                return newFixedLengthResponse(Response.Status.OK, file.contentType, new java.io.ByteArrayInputStream(file.bytes), file.bytes.length);
            }
            JSONObject answer = backend.handle(session.getMethod() == Method.GET ? "GET" : "POST", path,
                    session.getHeaders().get("vvid-auth"), params, files);
            if (answer == null) {
                return newFixedLengthResponse(Response.Status.NOT_FOUND, MIME_PLAINTEXT, "no such endpoint: " + path);
            }
            return newFixedLengthResponse(Response.Status.OK, "application/json; charset=UTF-8", answer.toString());
        }

        /**
         * One user's signaling socket. A newer socket of the same user replaces an older one.
         */
        private class Socket extends WebSocket {
            private final int userId;

            Socket(IHTTPSession session, int userId) {
                super(session);
                this.userId = userId;
            }

            @Override
            protected void onOpen() {
                sockets.put(userId, this);
                sendType(userId, "connected");
            }

            @Override
            protected void onClose(WebSocketFrame.CloseCode code, String reason, boolean initiatedByRemote) {
                sockets.remove(userId, this);
            }

            @Override
            protected void onMessage(WebSocketFrame message) {
                if ("ping".equals(message.getTextPayload())) {
                    sendType(userId, "pong");
                }
            }

            @Override
            protected void onPong(WebSocketFrame pong) {
            }

            @Override
            protected void onException(IOException exception) {
                sockets.remove(userId, this);
            }
        }
    }

    private static String first(List<String> values) {
        return values == null || values.isEmpty() ? null : values.get(0);
    }

    /**
     * Sends {"type": type} to the user's open socket.
     */
    private void sendType(int userId, String type) {
        push(userId, new JSONObject(Collections.singletonMap("type", type)));
    }

    /**
     * Sends a push as a JSON text frame to the user's open socket. Returns false when the user has
     * none.
     */
    boolean push(int userId, JSONObject json) {
        Http.Socket socket = sockets.get(userId);
        if (socket == null || !socket.isOpen()) {
            return false;
        }
        try {
            socket.send(json.toString());
            return true;
        } catch (IOException e) {
            sockets.remove(userId, socket);
            return false;
        }
    }

    boolean isOnline(int userId) {
        Http.Socket socket = sockets.get(userId);
        return socket != null && socket.isOpen();
    }
}
