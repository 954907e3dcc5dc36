// Stands in for WebRTC's org.webrtc.voiceengine.WebRtcAudioRecord: the voice engine's recorder, which here records nothing.
package org.webrtc.voiceengine;

import java.lang.ref.WeakReference;
import java.nio.ByteBuffer;

public class WebRtcAudioRecord {
    /**
     * Receives each recorded buffer of 16-bit mono PCM.
     */
    public interface AudioRecordListener {
        void onAudioRecorded(ByteBuffer audioData, int sampleRate);
    }

    /**
     * The recorder made last, so a video recorder can take its sound.
     */
    public static WeakReference<WebRtcAudioRecord> lastInstance;

    public AudioRecordListener listener;

    public WebRtcAudioRecord() {
        lastInstance = new WeakReference<>(this);
    }
}
