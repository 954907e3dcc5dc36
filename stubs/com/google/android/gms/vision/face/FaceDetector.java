// Stand-in for com.google.android.gms.vision.face.FaceDetector (Google Play services vision, not served): finds a face in any non-uniform image.
package com.google.android.gms.vision.face;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.util.SparseArray;

import com.google.android.gms.vision.Frame;

/**
 * A plain detector: a frame whose brightness varies (standard deviation of at least
 * {@value #MIN_BRIGHTNESS_DEVIATION} on a 0-255 scale, over a grid of up to 64 by 64 samples) is
 * taken to hold one face; a plain frame holds none.
 */
public class FaceDetector {
    private static final double MIN_BRIGHTNESS_DEVIATION = 10.0;
    private static final int GRID = 64;

    private FaceDetector() {
    }

    /**
     * Always true here; the real detector reports false until its native library is ready.
     */
    public boolean isOperational() {
        return true;
    }

    public SparseArray<Face> detect(Frame frame) {
        Bitmap bitmap = frame.getBitmap();
        int stepX = Math.max(1, bitmap.getWidth() / GRID);
        int stepY = Math.max(1, bitmap.getHeight() / GRID);
        double sum = 0;
        double sumOfSquares = 0;
        int count = 0;
        for (int y = 0; y < bitmap.getHeight(); y += stepY) {
            for (int x = 0; x < bitmap.getWidth(); x += stepX) {
                int pixel = bitmap.getPixel(x, y);
                double brightness = 0.299 * Color.red(pixel) + 0.587 * Color.green(pixel) + 0.114 * Color.blue(pixel);
                sum += brightness;
                sumOfSquares += brightness * brightness;
                count++;
            }
        }
        SparseArray<Face> faces = new SparseArray<>();
        double mean = sum / count;
        if (Math.sqrt(Math.max(0, sumOfSquares / count - mean * mean)) >= MIN_BRIGHTNESS_DEVIATION) {
            // The key is always 0 here, where the real detector keys each face by its id.
            faces.append(0, new Face());
        }
        return faces;
    }

    public void release() {
    }

    public static class Builder {

        public Builder(Context context) {
        }

        /**
         * Each frame is looked at on its own, so tracking changes nothing.
         */
        public Builder setTrackingEnabled(boolean trackingEnabled) {
            return this;
        }

        public FaceDetector build() {
            return new FaceDetector();
        }
    }
}
