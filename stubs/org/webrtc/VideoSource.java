// Stands in for WebRTC's org.webrtc.VideoSource: passes a capturer's frames on to its tracks.
package org.webrtc;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

public class VideoSource {
    final List<VideoTrack> tracks = new CopyOnWriteArrayList<>();

    VideoSource() {
    }

    public void dispose() {
        tracks.clear();
    }

    void onFrame(VideoRenderer.I420Frame frame) {
        for (VideoTrack track : tracks) {
            track.renderFrame(frame);
        }
    }
}
