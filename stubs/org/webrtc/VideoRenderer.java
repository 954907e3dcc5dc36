// Stands in for WebRTC's org.webrtc.VideoRenderer: a frame is a plain object carrying its picture as ARGB pixels.
package org.webrtc;

/**
 * There is no dispose or renderFrameDone here, and frames need no release, unlike WebRTC's, where
 * the renderer must hand each frame back.
 */
public class VideoRenderer {
    public interface Callbacks {
        void renderFrame(I420Frame frame);
    }

    public static class I420Frame {
        public final int width;
        public final int height;
        public final int rotationDegree;
        /**
         * The texture the frame was drawn to; there is no GL, so it only names the frame.
         */
        public final int textureId;
        /**
         * width * height pixels, row by row.
         */
        public final int[] argb;

        public I420Frame(int width, int height, int rotationDegree, int textureId, int[] argb) {
            this.width = width;
            this.height = height;
            this.rotationDegree = rotationDegree;
            this.textureId = textureId;
            this.argb = argb;
        }
    }

    final Callbacks callbacks;

    public VideoRenderer(Callbacks callbacks) {
        this.callbacks = callbacks;
    }
}
