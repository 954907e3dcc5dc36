package live.vvid.event;

import live.vvid.recorder.VideoRecorder.RecorderListener;

/**
 * Immutable bundle of capture settings. Each field is stored exactly as passed in.
 */
public class FrameCaptureRequest {
    public final int count;
    public final int limit;
    public final boolean flag;
    public final int offset;
    public final RecorderListener filter;

    public FrameCaptureRequest(int count, int limit, boolean flag, int offset, RecorderListener filter) {
        this.count = count;
        this.limit = limit;
        this.flag = flag;
        this.offset = offset;
        this.filter = filter;
    }
}
