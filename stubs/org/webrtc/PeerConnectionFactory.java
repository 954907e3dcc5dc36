// Stands in for WebRTC's org.webrtc.PeerConnectionFactory: makes the stand-in connections, streams, tracks and sources.
package org.webrtc;

import java.util.List;

public class PeerConnectionFactory {
    public PeerConnection createPeerConnection(List<PeerConnection.IceServer> iceServers,
                                               PeerConnection.Observer observer) {
        return new PeerConnection(observer);
    }

    public MediaStream createLocalMediaStream(String label) {
        return new MediaStream();
    }

    /**
     * The source takes the frames of the given capturer from Camera1Enumerator.
     */
    public VideoSource createVideoSource(CameraVideoCapturer capturer) {
        // Any capturer that is not a Camera1Enumerator.Camera1Capturer throws ClassCastException
        // here, unlike WebRTC.
        VideoSource source = new VideoSource();
        ((Camera1Enumerator.Camera1Capturer) capturer).source = source;
        return source;
    }

    public VideoTrack createVideoTrack(String id, VideoSource source) {
        VideoTrack track = new VideoTrack();
        source.tracks.add(track);
        return track;
    }

    public AudioTrack createAudioTrack(String id) {
        return new AudioTrack();
    }

    public void dispose() {
    }
}
