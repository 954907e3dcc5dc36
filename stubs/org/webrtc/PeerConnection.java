// Stands in for WebRTC's org.webrtc.PeerConnection: offers, answers and candidates as text, connected once both descriptions are set, the sent video shown as the received one.
package org.webrtc;

import java.util.ArrayList;
import java.util.List;
import java.util.Random;

/**
 * There is no network. Setting the local description produces one host candidate per media
 * section. Once the local and the remote description are both set, the connection reports
 * CHECKING then CONNECTED, and from then on the frames of the local video tracks also reach the
 * remote stream's video track. Observer and SdpObserver calls come on the calling thread.
 */
public class PeerConnection {
    public static class IceServer {
        public final String uri;
        public final String username;
        public final String password;

        public IceServer(String uri) {
            this(uri, "", "");
        }

        public IceServer(String uri, String username, String password) {
            this.uri = uri;
            this.username = username;
            this.password = password;
        }
    }

    public enum IceConnectionState {
        NEW, CHECKING, CONNECTED, COMPLETED, FAILED, DISCONNECTED, CLOSED
    }

    public interface Observer {
        void onIceCandidate(IceCandidate candidate);

        void onIceCandidatesRemoved(IceCandidate[] candidates);

        void onIceConnectionChange(IceConnectionState newState);

        void onAddStream(MediaStream stream);
    }

    private static final String[] MEDIA_IDS = {"audio", "video"};

    private final Observer observer;
    private final Random random = new Random();
    private final List<MediaStream> localStreams = new ArrayList<>();
    private final List<IceCandidate> remoteCandidates = new ArrayList<>();
    private final List<VideoRenderer> relays = new ArrayList<>();
    private SessionDescription localDescription;
    private SessionDescription remoteDescription;
    private MediaStream remoteStream;
    private IceConnectionState iceConnectionState = IceConnectionState.NEW;

    PeerConnection(Observer observer) {
        this.observer = observer;
    }

    public synchronized boolean addStream(MediaStream stream) {
        return localStreams.add(stream);
    }

    public void createOffer(SdpObserver sdpObserver) {
        if (isClosed()) {
            sdpObserver.onCreateFailure("The connection is closed");
            return;
        }
        sdpObserver.onCreateSuccess(new SessionDescription(SessionDescription.Type.OFFER, createSdp()));
    }

    public void createAnswer(SdpObserver sdpObserver) {
        SessionDescription remote;
        synchronized (this) {
            remote = remoteDescription;
        }
        if (isClosed() || remote == null || remote.type != SessionDescription.Type.OFFER) {
            sdpObserver.onCreateFailure("No remote offer to answer");
            return;
        }
        sdpObserver.onCreateSuccess(new SessionDescription(SessionDescription.Type.ANSWER, createSdp()));
    }

    public void setLocalDescription(SdpObserver sdpObserver, SessionDescription sdp) {
        synchronized (this) {
            if (iceConnectionState == IceConnectionState.CLOSED) {
                sdpObserver.onSetFailure("The connection is closed");
                return;
            }
            localDescription = sdp;
        }
        sdpObserver.onSetSuccess();
        int port = 40000 + random.nextInt(20000);
        for (int i = 0; i < MEDIA_IDS.length; i++) {
            observer.onIceCandidate(new IceCandidate(MEDIA_IDS[i], i,
                    "candidate:" + (i + 1) + " 1 udp 2122260223 127.0.0.1 " + (port + i) + " typ host generation 0"));
        }
        connectIfReady();
    }

    public void setRemoteDescription(SdpObserver sdpObserver, SessionDescription sdp) {
        MediaStream stream;
        synchronized (this) {
            // Any non-null text is accepted here, while WebRTC parses the SDP and fails on text it
            // cannot read.
            if (iceConnectionState == IceConnectionState.CLOSED || sdp.description == null) {
                sdpObserver.onSetFailure("The connection is closed or the description is empty");
                return;
            }
            remoteDescription = sdp;
            // The remote stream always gets one audio and one video track, whatever the remote SDP
            // announces, and is made only once per connection.
            stream = remoteStream == null ? new MediaStream() : null;
            if (stream != null) {
                stream.addTrack(new AudioTrack());
                stream.addTrack(new VideoTrack());
                remoteStream = stream;
            }
        }
        sdpObserver.onSetSuccess();
        if (stream != null) {
            observer.onAddStream(stream);
        }
        connectIfReady();
    }

    /**
     * Returns false when no remote description is set yet.
     */
    public synchronized boolean addIceCandidate(IceCandidate candidate) {
        if (remoteDescription == null) {
            return false;
        }
        return remoteCandidates.add(candidate);
    }

    public synchronized boolean removeIceCandidates(IceCandidate[] candidates) {
        for (IceCandidate candidate : candidates) {
            for (int i = remoteCandidates.size() - 1; i >= 0; i--) {
                IceCandidate added = remoteCandidates.get(i);
                if (added.sdpMLineIndex == candidate.sdpMLineIndex && added.sdp.equals(candidate.sdp)) {
                    remoteCandidates.remove(i);
                }
            }
        }
        return true;
    }

    public boolean getStats(StatsObserver statsObserver) {
        IceConnectionState state;
        synchronized (this) {
            state = iceConnectionState;
        }
        statsObserver.onComplete(new StatsReport[] {
                new StatsReport("Conn-" + state, "googCandidatePair", System.currentTimeMillis())});
        return true;
    }

    /**
     * Stops the relayed video. The observer is not called.
     */
    public void close() {
        synchronized (this) {
            if (iceConnectionState == IceConnectionState.CLOSED) {
                return;
            }
            iceConnectionState = IceConnectionState.CLOSED;
            for (MediaStream stream : localStreams) {
                for (VideoTrack track : stream.videoTracks) {
                    for (VideoRenderer relay : relays) {
                        track.removeRenderer(relay);
                    }
                }
            }
            relays.clear();
        }
    }

    public void dispose() {
        close();
        synchronized (this) {
            localStreams.clear();
            remoteCandidates.clear();
            if (remoteStream != null) {
                remoteStream.dispose();
                remoteStream = null;
            }
        }
    }

    private synchronized boolean isClosed() {
        return iceConnectionState == IceConnectionState.CLOSED;
    }

    /**
     * No remote candidate is needed or used here: the connection comes up as soon as both
     * descriptions are set, while real ICE must first find a working candidate pair.
     */
    private void connectIfReady() {
        synchronized (this) {
            if (localDescription == null || remoteDescription == null
                    || iceConnectionState != IceConnectionState.NEW) {
                return;
            }
            iceConnectionState = IceConnectionState.CONNECTED;
            for (VideoTrack remoteTrack : remoteStream.videoTracks) {
                VideoRenderer relay = new VideoRenderer(remoteTrack::renderFrame);
                relays.add(relay);
                for (MediaStream stream : localStreams) {
                    for (VideoTrack track : stream.videoTracks) {
                        track.addRenderer(relay);
                    }
                }
            }
        }
        observer.onIceConnectionChange(IceConnectionState.CHECKING);
        observer.onIceConnectionChange(IceConnectionState.CONNECTED);
    }

    /**
     * The text is the same every time apart from the random session id, and has no ICE
     * credentials, no DTLS fingerprint and no lines for the added streams, unlike WebRTC's
     * descriptions.
     */
    private String createSdp() {
        return "v=0\r\n"
                + "o=- " + (random.nextLong() & Long.MAX_VALUE) + " 2 IN IP4 127.0.0.1\r\n"
                + "s=-\r\n"
                + "t=0 0\r\n"
                + "a=group:BUNDLE audio video\r\n"
                + "m=audio 9 UDP/TLS/RTP/SAVPF 111\r\n"
                + "c=IN IP4 0.0.0.0\r\n"
                + "a=mid:audio\r\n"
                + "a=sendrecv\r\n"
                + "a=rtpmap:111 opus/48000/2\r\n"
                + "m=video 9 UDP/TLS/RTP/SAVPF 96\r\n"
                + "c=IN IP4 0.0.0.0\r\n"
                + "a=mid:video\r\n"
                + "a=sendrecv\r\n"
                + "a=rtpmap:96 VP8/90000\r\n";
    }
}
