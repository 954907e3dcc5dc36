package live.vvid.event;

import live.vvid.recorder.VideoRecorder.RecorderListener;

/**
 * Asks PostImageProcessor to start a VideoRecorder with these settings, passed on as given.
 */
public class FrameCaptureRequest {
    public final int bitrate;
    public final int durationSec;
    public final boolean portrait;
    public final int audioMode;
    public final RecorderListener listener;

    public FrameCaptureRequest(int bitrate, int durationSec, boolean portrait, int audioMode, RecorderListener listener) {
        this.bitrate = bitrate;
        this.durationSec = durationSec;
        this.portrait = portrait;
        this.audioMode = audioMode;
        this.listener = listener;
    }
}
