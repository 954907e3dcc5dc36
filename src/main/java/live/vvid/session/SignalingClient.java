/*
 * Holds one WebSocket to the signalling server for the logged-in user and passes incoming JSON to
 * PushDataHandler. connect, send and disconnect run on a single-thread executor, so they act on
 * socketListener in submission order. Each SocketListener owns its socket and a ping timer that
 * reconnects when no pong arrives in time. A listener that resets itself clears socketListener
 * only if it is still the current one, which lets connect start a new socket.
 */
package live.vvid.session;

import android.os.SystemClock;

import java.io.IOException;
import java.util.Locale;
import java.util.Timer;
import java.util.TimerTask;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.TimeUnit;

import live.vvid.event.PushDataHandler;
import live.vvid.config.ServerHost;
import live.vvid.config2.SettingsManager;
import live.vvid.prefs.LocalUserStore;
import live.vvid.util.Logger;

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

public class SignalingClient {
    private final ExecutorService executor;
    private final OkHttpClient httpClient;
    private static SignalingClient instance;
    private SocketListener socketListener;

    /**
     * Uses double-checked creation on the class lock; the first call builds the executor and the
     * client.
     */
    public static SignalingClient getInstance() {
        if (instance != null)
            return instance;

        synchronized (SignalingClient.class) {
            if (instance != null)
                return instance;

            instance = new SignalingClient();
            return instance;
        }
    }

    private SignalingClient() {
        executor = Executors.newSingleThreadExecutor();
        // A zero read timeout disables the timeout, so an idle socket is not dropped while it
        // waits for pushes.
        httpClient = new OkHttpClient.Builder().readTimeout(0, TimeUnit.MILLISECONDS).build();
    }

    //与服务器建立socket连接
    public void connect() {
        // No socket is opened without a positive user id.
        if (LocalUserStore.getInstance().getUserId() <= 0) {
            log("signaling channel connection denied: my id is " + LocalUserStore.getInstance().getUserId());
            return;
        }
        executor.execute(() -> {
            // A listener exists from enqueue until reset, so this also blocks a second connect
            // while the handshake is pending.
            if (socketListener != null) {
                log("socket is already connected");
                return;
            }
            // The URL carries the user id in the path and the token as a query parameter.
            String url = String.format(Locale.US, "%s/ws/%d?vvid-auth=%s", ServerHost.url("wss://api.videochat.example"), LocalUserStore.getInstance().getUserId(), LocalUserStore.getInstance().getToken());
            Request request = new Request.Builder().url(url).build();
            WebSocketCall webSocketCall = WebSocketCall.create(httpClient, request);
            // Assigned before the handshake finishes; the onOpen check relies on this.
            socketListener = new SocketListener();
            webSocketCall.enqueue(socketListener);
        });
    }

    private class SocketListener implements WebSocketListener {
        private WebSocket socket;
        private Timer     pingTimer;
        private long      lastPongTime;

        @Override
        public void onOpen(WebSocket webSocket, Response response) {
            log("onOpen thread: " + Thread.currentThread() + ", socket = " + webSocket);
            socket = webSocket;

            final int pingTimeout  = SettingsManager.INSTANCE.pingTimeout;

            pingTimer = new Timer();
            // The first run comes after pingTimeout, then one runs every pingInterval. Each run
            // pings, sleeps pingTimeout on the timer thread, and reconnects if the last pong is
            // more than pingTimeout plus one second old. For example, with 5000 ms, a pong older
            // than 6000 ms queues disconnect, then connect, on the executor.
            pingTimer.scheduleAtFixedRate(new TimerTask() {
                @Override
                public void run() {
                    sendPing();
                    SystemClock.sleep(pingTimeout);
                    if (System.currentTimeMillis() - lastPongTime > pingTimeout + 1000) {
                        disconnect();
                        connect();
                    }
                }
            }, pingTimeout, SettingsManager.INSTANCE.pingInterval);
            // A disconnect during the handshake has already dropped this listener, so the socket
            // it opened is closed, in order after that disconnect.
            executor.execute(() -> {
                if (socketListener != this)
                    close();
            });
        }

        @Override
        public void onFailure(IOException e, Response response) {
            Logger.logException(e);
            log("onFailure: " + response + ", socket = null;");
            resetSocket();
        }

        @Override
        public void onPong(Buffer payload) {
            log("PONG: " + payload.readUtf8());
        }

        @Override
        public void onMessage(ResponseBody response) throws IOException {
            // Trying to get TEXT content
            if (response.contentType() == WebSocket.TEXT) {
                // A message whose type is pong only refreshes lastPongTime. Any other text, or
                // null when parsing failed, goes to PushDataHandler.
                final String content = response.string();
                log("WSS->C: " + content);
                JSONObject json = null;
                try {
                    json = new JSONObject(content);
                    if (json.optString("type").equals("pong")) {
                        lastPongTime = System.currentTimeMillis();
                        return;
                    }
                } catch (Exception e) {
                    Logger.logException(e);
                }
                try {
                    PushDataHandler.handle(json);
                } catch (Exception e) {
                    Logger.logException(e);
                }
            }
            // Bodies that are not text are closed without being read.
            response.close();
        }

        @Override
        public void onClose(int code, String reason) {
            resetSocket();
            log("onClose(" + code + ", " + reason + "), socket = null;");
        }

        /**
         * Messages sent before onOpen or after reset are dropped silently.
         */
        private void sendMessage(String message) {
            if (socket == null)
                return;
            try {
                log("C->WSS: " + message);
                socket.sendMessage(RequestBody.create(WebSocket.TEXT, message));
            } catch (Exception e) {
                Logger.logException(e);
            }
        }

        /**
         * Cancelling the timer stops this listener's ping checks. socketListener is cleared only
         * when it is this listener, so a stale listener cannot drop a newer connection.
         */
        private void resetSocket() {
            if (pingTimer != null) {
                pingTimer.cancel();
                pingTimer = null;
            }
            log("socket = null;");
            socket = null;
            if (socketListener == this)
                socketListener = null;
        }

        public void close() {
            try {
                // Code 1000 is a normal closure. Any failure is logged, and the state is reset
                // anyway.
                socket.close(1000, "");
            } catch (Exception e) {
                Logger.logException(e);
            }
            resetSocket();
        }
    }

    private void sendPing() {
        // Goes through the same executor queue as every other message.
        send("ping");
    }

    public void disconnect() {
        // Closing goes through the listener, whose close also resets it, so a later connect can
        // open a new socket.
        executor.execute(() -> {
            if (socketListener != null)
                socketListener.close();
        });
    }

    public void send(String content) {
        executor.execute(() -> {
            if (socketListener != null)
                socketListener.sendMessage(content);
        });
    }

    private void log(String text) {
        Logger.debug("[WS] " + text);
    }
}
