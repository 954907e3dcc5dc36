/*
 * Drives the camera and the WebRTC call through one single-thread executor. Every public call that
 * touches WebRTC objects queues a task, so peerConnection, error and queuedRemoteCandidates are
 * only read and written on that thread, while the volatile fields are read from any thread. start
 * must come before initCapture, because the connection task reads the renderers and EGL context it
 * stores. The description flow is createOffer or createAnswer, then DescriptionObserver sets the
 * local description and hands it to the listener. Remote candidates wait in a queue until the
 * remote description is set. dispose marks the object closed, then queues a teardown that ends by
 * shutting the executor down.
 */
package live.vvid.rtc;

import java.util.ArrayList;
import java.util.List;
import java.util.Timer;
import java.util.TimerTask;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.RejectedExecutionException;

import live.vvid.recorder.PostImageProcessor;
import live.vvid.util.Logger;

import org.webrtc.AudioTrack;
import org.webrtc.Camera1Enumerator;
import org.webrtc.CameraVideoCapturer;
import org.webrtc.EglBase;
import org.webrtc.IceCandidate;
import org.webrtc.MediaStream;
import org.webrtc.PeerConnection;
import org.webrtc.PeerConnectionFactory;
import org.webrtc.SdpObserver;
import org.webrtc.SessionDescription;
import org.webrtc.StatsReport;
import org.webrtc.VideoRenderer;
import org.webrtc.VideoSource;
import org.webrtc.VideoTrack;

/**
 * The camera and, in a call, the peer connection behind a PeerSession. start takes the EGL
 * context and the renderers; initCapture opens the front camera, runs its frames through a
 * PostImageProcessor to the local renderer and, when a remote renderer was given, creates the
 * peer connection that sends the camera and the microphone. All WebRTC work runs in order on this
 * object's own thread, and the listener is called from it.
 */
public class CameraConfig {
    /**
     * The capture and call parameters. Only those the connection acts on are kept: the media
     * engine here has no codecs, bitrates or audio processing to set.
     */
    public static class Settings {
        /**
         * Passed unchanged to createPeerConnection.
         */
        public final List<PeerConnection.IceServer> iceServers;
        /**
         * When false, no camera is opened; with a remote renderer the call then sends audio only.
         */
        public final boolean videoCallEnabled;
        public final int videoWidth;
        public final int videoHeight;
        /**
         * Width, height and frame rate go straight to startCapture.
         */
        public final int videoFps;
        /**
         * Decides whether the frames pass through a PostImageProcessor.
         */
        public final boolean recordEnabled;

        public Settings(List<PeerConnection.IceServer> iceServers, boolean videoCallEnabled, boolean loopback,
                        boolean tracing, int videoWidth, int videoHeight, int videoFps, int videoMaxBitrate,
                        String videoCodec, boolean videoCodecHwAcceleration, boolean recordEnabled,
                        int audioStartBitrate, String audioCodec, boolean noAudioProcessing, boolean aecDump,
                        boolean useOpenSLES, boolean disableBuiltInAEC, boolean disableBuiltInAGC,
                        boolean disableBuiltInNS, boolean enableLevelControl) {
            this.iceServers = iceServers;
            this.videoCallEnabled = videoCallEnabled;
            this.videoWidth = videoWidth;
            this.videoHeight = videoHeight;
            this.videoFps = videoFps;
            this.recordEnabled = recordEnabled;
        }
    }

    /**
     * The executor thread calls these methods, so an implementation that touches views has to post
     * to the main thread itself.
     */
    public interface Listener {
        /**
         * The offer or answer made here, once it is set as the local description.
         */
        void onLocalDescription(SessionDescription sessionDescription);

        void onIceCandidate(IceCandidate iceCandidate);

        void onIceCandidatesRemoved(IceCandidate[] iceCandidates);

        void onIceConnected();

        void onIceDisconnected();

        /**
         * The last call, after dispose has freed everything.
         */
        void onClosed();

        void onStatsReady(StatsReport[] reports);

        void onError(String description);
    }

    /**
     * All WebRTC objects are created, used and disposed on this one thread, in the order the tasks
     * were submitted.
     */
    private final ExecutorService executor = Executors.newSingleThreadExecutor();
    /**
     * One observer serves every offer and answer; its local flag makes onSetSuccess deliver the
     * description rather than drain candidates.
     */
    private final SdpObserver localSdpObserver = new DescriptionObserver(true);
    private final SdpObserver remoteSdpObserver = new DescriptionObserver(false);

    private EglBase.Context eglContext;
    private VideoRenderer.Callbacks localRenderer;
    private VideoRenderer.Callbacks remoteRenderer;
    private Settings settings;
    private Listener listener;

    private PeerConnectionFactory factory;
    private PeerConnection peerConnection;
    private MediaStream localStream;
    private Camera1Enumerator cameraEnumerator;
    private CameraVideoCapturer videoCapturer;
    private VideoSource videoSource;
    private VideoTrack localVideoTrack;
    private AudioTrack localAudioTrack;
    /**
     * Held from onCreateSuccess until the set succeeds, so the listener receives the description
     * that was actually applied.
     */
    private SessionDescription localDescription;
    /**
     * Remote candidates that came before the remote description; null once it is set.
     */
    private List<IceCandidate> queuedRemoteCandidates = new ArrayList<>();
    /**
     * Remembered so that tracks created later in createConnection start muted or unmuted as
     * already requested; both start as true.
     */
    private boolean audioEnabled = true;
    private boolean videoEnabled = true;
    /**
     * Set once by reportError; after that, description and candidate tasks do nothing and onError
     * is not called again.
     */
    private boolean error;
    /**
     * Only touched inside the synchronized enableStatsEvents.
     */
    private Timer statsTimer;

    /**
     * Written on the executor thread, including the switchCamera callback, and read by
     * getDeviceName from any thread.
     */
    private volatile String deviceName;
    private volatile boolean connected;
    /**
     * Set on the caller's thread by dispose before the teardown runs, so isClosed turns true at
     * once.
     */
    private volatile boolean closed;

    /**
     * These are plain writes; they reach the executor thread because initCapture queues its task
     * after them.
     */
    public void start(EglBase.Context eglContext, VideoRenderer.Callbacks localRenderer,
                      VideoRenderer.Callbacks remoteRenderer) {
        this.eglContext = eglContext;
        this.localRenderer = localRenderer;
        this.remoteRenderer = remoteRenderer;
    }

    /**
     * Settings and listener are stored before the task is queued, so createConnection sees both.
     */
    public void initCapture(Settings settings, Listener listener) {
        this.settings = settings;
        this.listener = listener;
        execute(this::createConnection);
    }

    /**
     * Starts the call from this side, the one that owns the match: creates the offer, which the
     * listener gets through onLocalDescription.
     */
    public void createOffer() {
        // Without a remote renderer there is no peer connection, so the offer is skipped without
        // any callback.
        execute(() -> {
            if (peerConnection != null && !error) {
                peerConnection.createOffer(localSdpObserver);
            }
        });
    }

    /**
     * Switches between the front and the back camera.
     */
    public void switchCamera() {
        execute(() -> {
            if (videoCapturer != null) {
                // The callback gets the new camera's facing. The loop keeps the last device with
                // that facing, so with two front cameras the later name is recorded.
                videoCapturer.switchCamera(isFrontCamera -> {
                    for (String name : cameraEnumerator.getDeviceNames()) {
                        if (cameraEnumerator.isFrontFacing(name) == isFrontCamera) {
                            deviceName = name;
                        }
                    }
                });
            }
        });
    }

    /**
     * The camera in use, e.g. "Camera 1, Facing front, Orientation 270"; null until it is open.
     */
    public String getDeviceName() {
        return deviceName;
    }

    public void setAudioEnabled(boolean enabled) {
        // The state is stored even before the track exists, so createConnection applies it later.
        execute(() -> {
            audioEnabled = enabled;
            if (localAudioTrack != null) {
                localAudioTrack.setEnabled(enabled);
            }
        });
    }

    public void setVideoEnabled(boolean enabled) {
        execute(() -> {
            videoEnabled = enabled;
            if (localVideoTrack != null) {
                localVideoTrack.setEnabled(enabled);
            }
        });
    }

    /**
     * On success remoteSdpObserver drains the queued candidates; on failure reportError is called.
     */
    public void setRemoteDescription(SessionDescription sessionDescription) {
        execute(() -> {
            if (peerConnection != null && !error) {
                peerConnection.setRemoteDescription(remoteSdpObserver, sessionDescription);
            }
        });
    }

    /**
     * Meant for the side that received an offer; the executor runs it after any
     * setRemoteDescription task submitted earlier.
     */
    public void createAnswer() {
        execute(() -> {
            if (peerConnection != null && !error) {
                peerConnection.createAnswer(localSdpObserver);
            }
        });
    }

    public void addIceCandidate(IceCandidate candidate) {
        execute(() -> {
            if (peerConnection != null && !error) {
                // For example, candidates A and B that arrive before the answer are stored here
                // and added in that order when the remote description is set. Later candidates go
                // straight to the connection.
                if (queuedRemoteCandidates != null) {
                    queuedRemoteCandidates.add(candidate);
                } else {
                    peerConnection.addIceCandidate(candidate);
                }
            }
        });
    }

    public void removeIceCandidates(IceCandidate[] candidates) {
        execute(() -> {
            if (peerConnection != null && !error) {
                // Queued candidates are added first, so the removal finds them.
                drainCandidates();
                // Candidates already removed by this point are not matched; the drain above makes
                // sure queued ones are present first.
                peerConnection.removeIceCandidates(candidates);
            }
        });
    }

    /**
     * Turns the statistics reports on, one every periodMs, or off.
     */
    public synchronized void enableStatsEvents(boolean enable, int periodMs) {
        // The method is synchronized because dispose calls it from another thread. Any running
        // timer is cancelled first, so at most one timer ever runs.
        if (statsTimer != null) {
            statsTimer.cancel();
            statsTimer = null;
        }
        // Not restarted after dispose. Timer.schedule throws IllegalArgumentException unless
        // periodMs is positive, and the first report is queued at once because the delay is 0.
        if (enable && !closed) {
            statsTimer = new Timer();
            statsTimer.schedule(new TimerTask() {
                @Override
                public void run() {
                    // The timer thread only queues the request, so getStats runs on the executor
                    // thread like every other WebRTC call.
                    execute(() -> {
                        if (peerConnection != null) {
                            peerConnection.getStats(reports -> listener.onStatsReady(reports));
                        }
                    });
                }
            }, 0, periodMs);
        }
    }

    /**
     * True while the call is connected and not closed.
     */
    public boolean isActive() {
        // connected is cleared on DISCONNECTED and in the teardown, and closed is set at the start
        // of dispose, so either makes this false.
        return connected && !closed;
    }

    public boolean isClosed() {
        return closed;
    }

    /**
     * Stops the camera, closes the call and frees everything, then calls onClosed. Later calls
     * to this object do nothing.
     */
    public void dispose() {
        // A second call returns here, so the teardown is queued only once.
        if (closed) {
            return;
        }
        closed = true;
        // Stops further stats tasks from being queued behind the teardown.
        enableStatsEvents(false, 0);
        execute(() -> {
            // The connection goes first, before the capturer, source and tracks it sends from.
            if (peerConnection != null) {
                peerConnection.dispose();
                peerConnection = null;
            }
            if (videoCapturer != null) {
                // Stops the capture thread and releases the image processor.
                videoCapturer.dispose();
                videoCapturer = null;
            }
            if (videoSource != null) {
                videoSource.dispose();
                videoSource = null;
            }
            if (localStream != null) {
                localStream.dispose();
                localStream = null;
            }
            if (localVideoTrack != null) {
                localVideoTrack.dispose();
                localVideoTrack = null;
            }
            if (localAudioTrack != null) {
                localAudioTrack.dispose();
                localAudioTrack = null;
            }
            // The factory goes last, after everything it created.
            if (factory != null) {
                factory.dispose();
                factory = null;
            }
            connected = false;
            Logger.debug("CameraConfig closed");
            // Null only if initCapture was never called.
            if (listener != null) {
                listener.onClosed();
            }
            // Shutting down inside the last task lets tasks queued earlier finish; anything
            // submitted later is rejected and dropped by execute.
            executor.shutdown();
        });
    }

    /**
     * Runs once, on the executor thread. The first device is the default and any front-facing
     * device overrides it. For example, with devices [back0, front1], front1 is chosen; with only
     * [back0], back0 is used.
     */
    private void createConnection() {
        factory = new PeerConnectionFactory();
        if (settings.videoCallEnabled) {
            cameraEnumerator = new Camera1Enumerator(false);
            String[] deviceNames = cameraEnumerator.getDeviceNames();
            String cameraName = deviceNames.length > 0 ? deviceNames[0] : null;
            for (String name : deviceNames) {
                if (cameraEnumerator.isFrontFacing(name)) {
                    cameraName = name;
                }
            }
            // With no camera at all the method stops before any peer connection is made, so a
            // video call without a camera never gets a connection and later offers are ignored.
            if (cameraName == null) {
                reportError("No camera");
                return;
            }
            videoCapturer = cameraEnumerator.createCapturer(cameraName);
            deviceName = cameraName;
            // The processor is attached before the video source is created and before capture
            // starts.
            if (settings.recordEnabled) {
                // The beauty filter and the video recorder work on the frames in this processor.
                videoCapturer.setImageProcessor(new PostImageProcessor(eglContext));
            }
            videoSource = factory.createVideoSource(videoCapturer);
            localVideoTrack = factory.createVideoTrack("ARDAMSv0", videoSource);
            localVideoTrack.setEnabled(videoEnabled);
            if (localRenderer != null) {
                localVideoTrack.addRenderer(new VideoRenderer(localRenderer));
            }
            // Capture starts last, after the track and the local renderer are attached.
            videoCapturer.startCapture(settings.videoWidth, settings.videoHeight, settings.videoFps);
        }

        // Without a remote renderer only the local preview runs and no call is set up.
        if (remoteRenderer != null) {
            localStream = factory.createLocalMediaStream("ARDAMS");
            // Null here only when videoCallEnabled is false, giving an audio-only stream.
            if (localVideoTrack != null) {
                localStream.addTrack(localVideoTrack);
            }
            localAudioTrack = factory.createAudioTrack("ARDAMSa0");
            localAudioTrack.setEnabled(audioEnabled);
            localStream.addTrack(localAudioTrack);
            peerConnection = factory.createPeerConnection(settings.iceServers, new ConnectionObserver());
            peerConnection.addStream(localStream);
        }
    }

    /**
     * The queue is added in arrival order and then set to null, which switches addIceCandidate to
     * adding directly from then on. This runs on the remote onSetSuccess and before
     * removeIceCandidates.
     */
    private void drainCandidates() {
        if (queuedRemoteCandidates != null) {
            for (IceCandidate candidate : queuedRemoteCandidates) {
                peerConnection.addIceCandidate(candidate);
            }
            queuedRemoteCandidates = null;
        }
    }

    /**
     * The log happens at once on the caller's thread. The flag and onError go through the
     * executor, so the flag is only touched there and onError fires at most once. When called from
     * a task, the report runs after that task ends.
     */
    private void reportError(String description) {
        Logger.error("CameraConfig error: " + description);
        execute(() -> {
            if (!error) {
                error = true;
                listener.onError(description);
            }
        });
    }

    /**
     * Tasks that come after dispose has finished are dropped.
     */
    private void execute(Runnable task) {
        // After shutdown the executor throws RejectedExecutionException, which is caught here so
        // late calls do nothing.
        try {
            executor.execute(task);
        } catch (RejectedExecutionException e) {
            Logger.debug("CameraConfig is closed");
        }
    }

    private class ConnectionObserver implements PeerConnection.Observer {
        @Override
        public void onIceCandidate(IceCandidate candidate) {
            // WebRTC calls this observer on its own thread; posting the call keeps every listener
            // call on the executor thread.
            execute(() -> listener.onIceCandidate(candidate));
        }

        @Override
        public void onIceCandidatesRemoved(IceCandidate[] candidates) {
            execute(() -> listener.onIceCandidatesRemoved(candidates));
        }

        @Override
        public void onIceConnectionChange(PeerConnection.IceConnectionState newState) {
            execute(() -> {
                Logger.debug("ICE connection state: " + newState);
                // Only CONNECTED, DISCONNECTED and FAILED are acted on; other states are just
                // logged. FAILED goes through reportError and leaves connected as it was.
                if (newState == PeerConnection.IceConnectionState.CONNECTED) {
                    connected = true;
                    listener.onIceConnected();
                } else if (newState == PeerConnection.IceConnectionState.DISCONNECTED) {
                    connected = false;
                    listener.onIceDisconnected();
                } else if (newState == PeerConnection.IceConnectionState.FAILED) {
                    reportError("ICE connection failed.");
                }
            });
        }

        @Override
        public void onAddStream(MediaStream stream) {
            execute(() -> {
                // A remote stream is shown only when it has exactly one video track; an audio-only
                // stream is left alone.
                if (peerConnection != null && remoteRenderer != null && stream.videoTracks.size() == 1) {
                    VideoTrack remoteVideoTrack = stream.videoTracks.get(0);
                    remoteVideoTrack.setEnabled(true);
                    remoteVideoTrack.addRenderer(new VideoRenderer(remoteRenderer));
                }
            });
        }
    }

    /**
     * For the local side, sets the created description and then hands it to the listener; for the
     * remote side, adds the candidates that waited for it.
     */
    private class DescriptionObserver implements SdpObserver {
        private final boolean local;

        DescriptionObserver(boolean local) {
            this.local = local;
        }

        @Override
        public void onCreateSuccess(SessionDescription sessionDescription) {
            // Only the local observer receives created descriptions, since createOffer and
            // createAnswer both pass localSdpObserver. The description is set through that same
            // observer, so onSetSuccess takes the local branch.
            execute(() -> {
                if (peerConnection != null && !error) {
                    localDescription = sessionDescription;
                    peerConnection.setLocalDescription(localSdpObserver, sessionDescription);
                }
            });
        }

        @Override
        public void onSetSuccess() {
            execute(() -> {
                if (peerConnection == null || error) {
                    return;
                }
                // On the local side the listener gets the stored description; on the remote side
                // the waiting candidates are added.
                if (local) {
                    listener.onLocalDescription(localDescription);
                } else {
                    drainCandidates();
                }
            });
        }

        @Override
        public void onCreateFailure(String error) {
            // Inside these two methods the name error means the String parameter, not the field.
            reportError("Create SDP error: " + error);
        }

        @Override
        public void onSetFailure(String error) {
            reportError("Set SDP error: " + error);
        }
    }
}
