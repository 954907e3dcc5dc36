/*
 * Runs the WebRTC call for one match over a CameraConfig connection and relays its signalling
 * through MatchMessageApi. start registers for EventBus pushes, disposes the connection left by
 * the previous session, and starts capture with this object as the connection listener. Local SDP
 * and ICE candidates go out as JSON messages tagged with the match id. Remote SDP and candidate
 * pushes for the same id are applied on the main handler. The match owner sends the offer and the
 * other side answers.
 */
package live.vvid.session;

import java.lang.ref.WeakReference;

import live.vvid.api.FinishMatch.FinishReason;
import live.vvid.api.MatchMessageApi;
import live.vvid.application.GlobalApplication;
import live.vvid.event.PeerConnectionErrorEvent;
import live.vvid.event.push.FinishedEvent;
import live.vvid.event.push.SessionDescriptionEvent;
import live.vvid.event.push.CandidateEvent;
import live.vvid.event.push.RemoveCandidatesEvent;
import live.vvid.config.ParameterHelper;
import live.vvid.rtc.CameraConfig;
import live.vvid.model.Match;
import live.vvid.util.IceCandidateJson;
import live.vvid.util.JsonUtils;
import live.vvid.util.Logger;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.webrtc.EglBase;
import org.webrtc.IceCandidate;
import org.webrtc.SessionDescription;
import org.webrtc.StatsReport;
import org.webrtc.VideoRenderer;

//代表一个peer的连接
public class PeerSession implements CameraConfig.Listener {
    /**
     * Static and weak, so a new session can dispose the last connection without keeping it alive.
     */
    private static WeakReference<CameraConfig> previousConnectionRef = null;
    /**
     * Non-null from start until onClosed; dispose alone does not clear it.
     */
    private CameraConfig connection;
    private Match       match;
    private ConnectedListener connectedListener;

    public interface ConnectedListener {
        void onConnected();
    }

    /**
     * When true, start and release skip EventBus registration, so remote pushes never reach this
     * session.
     */
    private boolean eventBusDisabled;

    public PeerSession(Match match, ConnectedListener connectedListener) {
        this.match = match;
        this.connectedListener = connectedListener;
    }

    /**
     * A second call on a started session does nothing.
     */
    public void start(EglBase eglBase, VideoRenderer.Callbacks localRenderer, VideoRenderer.Callbacks remoteRenderer) {
        if (connection != null)
            return;

        if (!eventBusDisabled) {
            EventBus.getDefault().register(this);
            Logger.error("EventBus.getDefault().register(this); - " + this);
        }

        // 释放上一个连接
        if (previousConnectionRef != null) {
            // If that connection has already been collected, nothing is disposed.
            CameraConfig previousConnection = previousConnectionRef.get();
            if (previousConnection != null)
                previousConnection.dispose();
        }

        connection = new CameraConfig();
        // The new connection becomes the one the next session disposes.
        previousConnectionRef = new WeakReference<>(connection);
        connection.start(eglBase.getEglBaseContext(), localRenderer, remoteRenderer);
        // Capture starts with this session as listener, and the callbacks below begin from here.
        connection.initCapture(ParameterHelper.getCaptureConfig(), this);
    }

    public CameraConfig getConnection() {
        return connection;
    }

    /**
     * createOffer, switchCamera, isFrontFacing and isActive need a started session that onClosed
     * has not cleared.
     */
    public void createOffer() {
        connection.createOffer();
    }

    public void switchCamera() {
        connection.switchCamera();
    }

    public boolean isFrontFacing() {
        // A null device name counts as front. Only a name containing "Facing back" counts as rear.
        String deviceName = connection.getDeviceName();
        return deviceName == null || !deviceName.contains("Facing back");
    }

    public void setAudioEnabled(boolean enabled) {
        // Reads the field once, so the check and the call use the same reference even if onClosed
        // clears it in between.
        CameraConfig connectionLocal = connection;
        if (connectionLocal != null) {
            connectionLocal.setAudioEnabled(enabled);
        }
    }

    public void setVideoEnabled(boolean enabled) {
        CameraConfig connectionLocal = connection;
        if (connectionLocal != null) {
            connectionLocal.setVideoEnabled(enabled);
        }
    }

    private void reportCriticalError(String errorMessage) {
        Logger.error("Critical error: " + errorMessage);
        EventBus.getDefault().post(new PeerConnectionErrorEvent(errorMessage));
    }

    /**
     * Returns false if never started or already closed. dispose leaves the field set; only
     * onClosed clears it. A session closed by a newer one still leaves the event bus here.
     */
    public boolean release() {
        if (!eventBusDisabled) {
            EventBus.getDefault().unregister(this);
            Logger.error("EventBus.getDefault().unregister(this); - " + this);
        }

        if (connection == null)
            return false;

        // Dropped before dispose so that a late onIceConnected cannot report a connection on a
        // released session.
        connectedListener = null;
        connection.dispose();
        return true;
    }

    public boolean isActive() {
        return connection.isActive();
    }

    public void setEventBusDisabled(boolean eventBusDisabled) {
        this.eventBusDisabled = eventBusDisabled;
    }

    @Override
    public void onLocalDescription(final SessionDescription sessionDescription) {
        // Runs in the background. The owner's description goes out as an offer and the other
        // side's as an answer, whatever sessionDescription.type says.
        GlobalApplication.runInBackground(new Runnable() {

            @Override
            public void run() {
                Logger.debug("Sending " + sessionDescription.type);
                if (match.isMine()) {
                    new MatchMessageApi(match.id, JsonUtils.toJsonObject("type", "offer", "sdp", sessionDescription.description))
                            .execute(null, null);
                } else {
                    new MatchMessageApi(match.id, JsonUtils.toJsonObject("type", "answer", "sdp", sessionDescription.description))
                            .execute(null, null);
                }
            }
        });
    }

    @Override
    public void onIceCandidate(IceCandidate iceCandidate) {
        // Sent on the calling thread. The label, id and candidate keys carry the m-line index, mid
        // and sdp.
        new MatchMessageApi(match.id,
                JsonUtils.toJsonObject(
                        "type", "candidate",
                        "label", iceCandidate.sdpMLineIndex,
                        "id", iceCandidate.sdpMid,
                        "candidate", iceCandidate.sdp)
        ).execute(null, null);
    }

    @Override
    public void onIceCandidatesRemoved(IceCandidate[] iceCandidates) {
        try {
            JSONObject jsonObject = new JSONObject();
            jsonObject.put("type", "remove-candidates");
            JSONArray jarr = new JSONArray();
            // Each removed candidate is converted by IceCandidateJson, and one JSONException
            // aborts the whole message.
            for (IceCandidate candidate : iceCandidates)
                jarr.put(IceCandidateJson.toJson(candidate));
            jsonObject.put("candidates", jarr);
            new MatchMessageApi(match.id, jsonObject).execute(null, null);
        } catch (JSONException e) {
            Logger.logException(e);
        }
    }

    @Override
    public void onIceConnected() {
        // Handled on the main handler. A connection that has been cleared or closed by then skips
        // the listener.
        GlobalApplication.handler.post(new Runnable() {

            @Override
            public void run() {
                Logger.debug("ICE connected");
                CameraConfig connectionLocal = connection;
                if (connectionLocal == null || connectionLocal.isClosed()) {
                    Logger.debug("Call is connected in closed or error state");
                    return;
                }

                if (connectedListener != null) {
                    connectedListener.onConnected();
                }
                connectionLocal.enableStatsEvents(false, 1000);
            }
        });
    }

    @Override
    public void onIceDisconnected() {
        // MatchManager.onMatchFinished ends the current match when this id matches it.
        EventBus.getDefault().post(new FinishedEvent(match.id, FinishReason.ICE_DISCONNECTED));
    }

    @Override
    public void onClosed() {
        // Clearing the field also lets a later start call create a new connection.
        connection = null;
    }

    @Override
    public void onStatsReady(StatsReport[] reports) {
    }

    @Override
    public void onError(String description) {
        reportCriticalError(description);
    }

    @Subscribe
    public void onRemoteDescription(SessionDescriptionEvent event) {
        if (!isCurrentMatch(event.matchId)) {
            return;
        }
        final SessionDescription sdp = event.description;
        //如果收到的是对方发来的sdp offer并且自己是A，或者接收到的是sdp answer，本机是B，就返回
        if ((sdp.type == SessionDescription.Type.OFFER && match.isMine()) || (sdp.type == SessionDescription.Type.ANSWER && !match.isMine())) {
            return;
        }
        // Applied on the main handler. Only the non-owner answers, right after the offer is set as
        // the remote description.
        GlobalApplication.handler.post(() -> {
            CameraConfig connectionLocal = connection;
            if (connectionLocal == null) {
                return;
            }
            Logger.debug("Received remote " + sdp.type);
            connectionLocal.setRemoteDescription(sdp);
            if (!match.isMine()) {
                Logger.debug("Creating ANSWER...");
                connectionLocal.createAnswer();
            }
        });
    }

    @Subscribe
    public void onRemoteIceCandidate(CandidateEvent event) {
        if (!isCurrentMatch(event.matchId)) {
            return;
        }
        // Candidates are queued to the main handler in arrival order and dropped once the
        // connection is gone.
        GlobalApplication.handler.post(() -> {
            CameraConfig connectionLocal = connection;
            if (connectionLocal != null) {
                connectionLocal.addIceCandidate(event.candidate);
            }
        });
    }

    @Subscribe
    public void onRemoteIceCandidatesRemoved(final RemoveCandidatesEvent event) {
        if (!isCurrentMatch(event.matchId)) {
            return;
        }
        GlobalApplication.handler.post(() -> {
            CameraConfig connectionLocal = connection;
            if (connectionLocal != null) {
                connectionLocal.removeIceCandidates(event.candidates);
            }
        });
    }

    /**
     * Filters out pushes for other matches and logs why. A null match rejects everything.
     */
    private boolean isCurrentMatch(int matchId) {
        if (match == null) {
            Logger.debug("match == null");
        } else if (match.id != matchId) {
            Logger.error("wrong match: currentMatch: " + match.id + ", incomingMatch ID: " + matchId);
        } else {
            return true;
        }
        return false;
    }
}
