// Stands in for WebRTC's org.webrtc.EglBase14: keeps the surface it is given and does no EGL work.
package org.webrtc;

import android.view.Surface;

public class EglBase14 extends EglBase {
    public static class Context implements EglBase.Context {
    }

    private final Context context = new Context();
    private Surface surface;

    public EglBase14(Context sharedContext, int[] configAttributes) {
    }

    public void createSurface(Surface surface) {
        this.surface = surface;
    }

    /**
     * This never throws; WebRTC throws here when no surface has been created.
     */
    public void makeCurrent() {
    }

    public void detachCurrent() {
    }

    /**
     * Without a GL context nothing is drawn, so nothing reaches the surface.
     */
    public void swapBuffers(long timestampNs) {
    }

    @Override
    public Context getEglBaseContext() {
        return context;
    }

    @Override
    public void release() {
        surface = null;
    }
}
