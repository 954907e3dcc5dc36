// Stands in for WebRTC's org.webrtc.CameraVideoCapturer: a camera that captures, switches, and hands each frame to an image processor first.
package org.webrtc;

public interface CameraVideoCapturer {
    interface CameraSwitchHandler {
        void onCameraSwitchDone(boolean isFrontCamera);
    }

    void startCapture(int width, int height, int framerate);

    void stopCapture() throws InterruptedException;

    void switchCamera(CameraSwitchHandler switchEventsHandler);

    /**
     * Each frame goes through the processor before the source gets it; the processor is released
     * with the capturer.
     */
    void setImageProcessor(ImageProcessor imageProcessor);

    void dispose();
}
