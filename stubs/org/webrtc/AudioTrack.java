// Stands in for WebRTC's org.webrtc.AudioTrack: a microphone track that can be muted; no sound flows.
package org.webrtc;

import org.webrtc.voiceengine.WebRtcAudioRecord;

public class AudioTrack {
    /**
     * The voice engine's recorder lives as long as the track.
     */
    private final WebRtcAudioRecord audioRecord = new WebRtcAudioRecord();
    private volatile boolean enabled = true;

    AudioTrack() {
    }

    public boolean setEnabled(boolean enable) {
        enabled = enable;
        return true;
    }

    public boolean enabled() {
        return enabled;
    }

    public void dispose() {
        // This only detaches the recorder listener; WebRTC frees the native track here.
        audioRecord.listener = null;
    }
}
