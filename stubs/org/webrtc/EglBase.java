// Stands in for WebRTC's org.webrtc.EglBase: no EGL display or surface; a context is a plain token.
package org.webrtc;

public abstract class EglBase {
    /**
     * A shared EGL context, handed from the renderers to the capture and the recorder.
     */
    public interface Context {
    }

    /**
     * Config attributes for a surface that feeds a video encoder. Kept only as a marker.
     */
    public static final int[] CONFIG_RECORDABLE = {0x3142 /* EGL_RECORDABLE_ANDROID */, 1};

    public static EglBase create() {
        // This always returns an EglBase14; WebRTC picks EGL10 where EGL14 is missing.
        return new EglBase14(null, null);
    }

    public abstract Context getEglBaseContext();

    public abstract void release();
}
