// Stands in for WebRTC's org.webrtc.SurfaceViewRenderer: a SurfaceView that takes frames and can save one as a JPEG, without GL drawing.
package org.webrtc;

import android.content.Context;
import android.graphics.Bitmap;
import android.util.AttributeSet;
import android.view.SurfaceView;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;

/**
 * Nothing is ever drawn to the surface here, while WebRTC's renderer draws each frame with OpenGL
 * ES.
 */
public class SurfaceViewRenderer extends SurfaceView implements VideoRenderer.Callbacks {
    /**
     * Gets the saved JPEG, or null when it could not be written.
     */
    public interface FrameCaptureListener {
        void onFrameCaptured(File file);
    }

    private final Object lock = new Object();
    private boolean initialized;
    private RendererCommon.RendererEvents rendererEvents;
    private boolean mirror;
    private int frameWidth;
    private int frameHeight;
    private int frameRotation;
    private FrameCaptureListener frameCaptureListener;
    private float frameCaptureScale;

    public SurfaceViewRenderer(Context context) {
        super(context);
    }

    public SurfaceViewRenderer(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    /**
     * sharedContext is ignored here, and no EGL context is made.
     */
    public void init(EglBase.Context sharedContext, RendererCommon.RendererEvents rendererEvents) {
        synchronized (lock) {
            this.rendererEvents = rendererEvents;
            this.initialized = true;
            frameWidth = 0;
            frameHeight = 0;
            frameRotation = 0;
        }
    }

    /**
     * Frames that arrive after this are dropped until the next init.
     */
    public void release() {
        synchronized (lock) {
            initialized = false;
            rendererEvents = null;
            frameCaptureListener = null;
        }
    }

    public void setMirror(boolean mirror) {
        synchronized (lock) {
            this.mirror = mirror;
        }
    }

    /**
     * Marks the renderer as showing the peer's video. Both kinds are shown alike here.
     */
    public void setRemote(boolean remote) {
    }

    /**
     * Nothing is drawn, so the scaling only asks for a new layout.
     */
    public void setScalingType(RendererCommon.ScalingType scalingType) {
        requestLayout();
    }

    /**
     * The next frame is saved, scaled by scale and mirrored like the view, as a JPEG in the cache
     * directory, and handed to the listener on the thread that delivered the frame.
     */
    public void setOneTimeFrameCapturer(FrameCaptureListener listener, float scale) {
        synchronized (lock) {
            this.frameCaptureListener = listener;
            this.frameCaptureScale = scale;
        }
    }

    /**
     * Frames are handled on the thread that delivers them, and the events below are called on that
     * thread; WebRTC's renderer instead queues frames to its own render thread.
     */
    @Override
    public void renderFrame(VideoRenderer.I420Frame frame) {
        RendererCommon.RendererEvents events;
        boolean firstFrame;
        boolean resolutionChanged;
        FrameCaptureListener captureListener;
        float captureScale;
        boolean captureMirror;
        synchronized (lock) {
            if (!initialized) {
                return;
            }
            events = rendererEvents;
            firstFrame = frameWidth == 0;
            resolutionChanged = frameWidth != frame.width || frameHeight != frame.height
                    || frameRotation != frame.rotationDegree;
            frameWidth = frame.width;
            frameHeight = frame.height;
            frameRotation = frame.rotationDegree;
            captureListener = frameCaptureListener;
            captureScale = frameCaptureScale;
            captureMirror = mirror;
            frameCaptureListener = null;
        }
        if (events != null) {
            if (resolutionChanged) {
                events.onFrameResolutionChanged(frame.width, frame.height, frame.rotationDegree);
            }
            if (firstFrame) {
                events.onFirstFrameRendered();
            }
        }
        if (captureListener != null) {
            captureListener.onFrameCaptured(saveFrame(frame, captureScale, captureMirror));
        }
    }

    private File saveFrame(VideoRenderer.I420Frame frame, float scale, boolean mirrored) {
        Bitmap bitmap = Bitmap.createBitmap(frame.argb, frame.width, frame.height, Bitmap.Config.ARGB_8888);
        int width = Math.max(1, Math.round(frame.width * scale));
        int height = Math.max(1, Math.round(frame.height * scale));
        if (width != frame.width || height != frame.height) {
            bitmap = Bitmap.createScaledBitmap(bitmap, width, height, true);
        }
        if (mirrored) {
            int[] pixels = new int[width * height];
            bitmap.getPixels(pixels, 0, width, 0, 0, width, height);
            for (int y = 0; y < height; y++) {
                for (int left = y * width, right = left + width - 1; left < right; left++, right--) {
                    int pixel = pixels[left];
                    pixels[left] = pixels[right];
                    pixels[right] = pixel;
                }
            }
            bitmap = Bitmap.createBitmap(pixels, width, height, Bitmap.Config.ARGB_8888);
        }
        File file = new File(getContext().getCacheDir(), "frame_" + System.nanoTime() + ".jpg");
        try (FileOutputStream output = new FileOutputStream(file)) {
            bitmap.compress(Bitmap.CompressFormat.JPEG, 90, output);
            return file;
        } catch (IOException e) {
            return null;
        }
    }
}
