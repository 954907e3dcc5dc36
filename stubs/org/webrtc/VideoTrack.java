// Stands in for WebRTC's org.webrtc.VideoTrack: passes each frame to its renderers while enabled.
package org.webrtc;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

public class VideoTrack {
    private final List<VideoRenderer> renderers = new CopyOnWriteArrayList<>();
    private volatile boolean enabled = true;

    VideoTrack() {
    }

    public boolean setEnabled(boolean enable) {
        enabled = enable;
        return true;
    }

    public void addRenderer(VideoRenderer renderer) {
        renderers.add(renderer);
    }

    public void removeRenderer(VideoRenderer renderer) {
        renderers.remove(renderer);
    }

    public void dispose() {
        renderers.clear();
    }

    void renderFrame(VideoRenderer.I420Frame frame) {
        // While the track is disabled, nothing reaches the renderers here; WebRTC passes black
        // frames instead.
        if (enabled) {
            for (VideoRenderer renderer : renderers) {
                renderer.callbacks.renderFrame(frame);
            }
        }
    }
}
