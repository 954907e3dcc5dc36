// Stands in for WebRTC's org.webrtc.Camera1Enumerator: a front and a back camera that paint a moving gradient instead of reading a sensor.
package org.webrtc;

import android.opengl.GLES11Ext;

public class Camera1Enumerator {
    private static final String FRONT_CAMERA = "Camera 1, Facing front, Orientation 270";
    private static final String BACK_CAMERA = "Camera 0, Facing back, Orientation 90";

    /**
     * The captureToTexture flag is ignored here; WebRTC's enumerator uses it to choose texture or
     * byte-buffer capture.
     */
    public Camera1Enumerator(boolean captureToTexture) {
    }

    public String[] getDeviceNames() {
        // These two names are fixed; WebRTC lists the cameras that android.hardware.Camera reports
        // on the device.
        return new String[] {BACK_CAMERA, FRONT_CAMERA};
    }

    public boolean isFrontFacing(String deviceName) {
        return FRONT_CAMERA.equals(deviceName);
    }

    public CameraVideoCapturer createCapturer(String deviceName) {
        return new Camera1Capturer(deviceName);
    }

    /**
     * Paints upright frames, at most 160 pixels wide in the requested aspect and at most 10 a
     * second, on its own thread: a gradient whose blue part moves from frame to frame, offset by
     * half a turn on the back camera.
     */
    static class Camera1Capturer implements CameraVideoCapturer {
        private static final int MAX_FRAME_WIDTH = 160;
        private static final int MAX_FRAMERATE = 10;

        private final Object lock = new Object();
        private volatile String deviceName;
        private volatile boolean capturing;
        private Thread captureThread;
        private ImageProcessor imageProcessor;
        VideoSource source;

        Camera1Capturer(String deviceName) {
            this.deviceName = deviceName;
        }

        @Override
        public void startCapture(int width, int height, int framerate) {
            int requestedWidth = width > 0 ? width : 640;
            int requestedHeight = height > 0 ? height : 480;
            // The frame width is capped at 160 and the rate at 10 a second, so 1280x720 at 30
            // gives 160x90 frames every 100 ms; WebRTC instead picks the camera's supported format
            // closest to the request.
            int frameWidth = Math.min(requestedWidth, MAX_FRAME_WIDTH);
            int frameHeight = Math.max(1, frameWidth * requestedHeight / requestedWidth);
            long periodMs = 1000 / (framerate > 0 ? Math.min(framerate, MAX_FRAMERATE) : MAX_FRAMERATE);
            synchronized (lock) {
                if (captureThread != null) {
                    return;
                }
                capturing = true;
                captureThread = new Thread(() -> capture(frameWidth, frameHeight, periodMs), "CameraCapture");
                captureThread.start();
            }
        }

        @Override
        public void stopCapture() throws InterruptedException {
            Thread thread;
            synchronized (lock) {
                thread = captureThread;
                captureThread = null;
                capturing = false;
            }
            if (thread != null && thread != Thread.currentThread()) {
                thread.interrupt();
                thread.join();
            }
        }

        @Override
        public void switchCamera(CameraSwitchHandler switchEventsHandler) {
            deviceName = FRONT_CAMERA.equals(deviceName) ? BACK_CAMERA : FRONT_CAMERA;
            if (switchEventsHandler != null) {
                // The handler runs at once on the calling thread; WebRTC reports the switch later
                // from its camera thread, and reports an error when the device has only one
                // camera.
                switchEventsHandler.onCameraSwitchDone(FRONT_CAMERA.equals(deviceName));
            }
        }

        @Override
        public void setImageProcessor(ImageProcessor imageProcessor) {
            synchronized (lock) {
                this.imageProcessor = imageProcessor;
            }
        }

        @Override
        public void dispose() {
            try {
                stopCapture();
            } catch (InterruptedException e) {
                Thread.currentThread().interrupt();
            }
            ImageProcessor processor;
            synchronized (lock) {
                processor = imageProcessor;
                imageProcessor = null;
                source = null;
            }
            if (processor != null) {
                processor.release();
            }
        }

        private void capture(int width, int height, long periodMs) {
            int textureId = GlUtil.generateTexture(GLES11Ext.GL_TEXTURE_EXTERNAL_OES);
            int frameNumber = 0;
            while (capturing) {
                long timestampNs = System.nanoTime();
                int[] argb = paint(width, height, frameNumber++);
                ImageProcessor processor;
                VideoSource frameSource;
                synchronized (lock) {
                    processor = imageProcessor;
                    frameSource = source;
                }
                int frameTextureId = textureId;
                if (processor != null) {
                    int processedTextureId = processor.onProcess(textureId, timestampNs, width, height, 0);
                    if (processedTextureId != ImageProcessor.NOT_PROCESSED) {
                        frameTextureId = processedTextureId;
                    }
                }
                if (frameSource != null) {
                    frameSource.onFrame(new VideoRenderer.I420Frame(width, height, 0, frameTextureId, argb));
                }
                try {
                    Thread.sleep(periodMs);
                } catch (InterruptedException e) {
                    return;
                }
            }
        }

        private int[] paint(int width, int height, int frameNumber) {
            int blue = (frameNumber * 8 + (FRONT_CAMERA.equals(deviceName) ? 0 : 128)) & 0xff;
            int[] argb = new int[width * height];
            for (int y = 0; y < height; y++) {
                int green = y * 255 / height;
                for (int x = 0; x < width; x++) {
                    int red = x * 255 / width;
                    argb[y * width + x] = 0xff000000 | (red << 16) | (green << 8) | blue;
                }
            }
            return argb;
        }
    }
}
