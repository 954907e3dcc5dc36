// Stand-in for com.google.android.gms.vision.Frame (Google Play services vision, not served).
package com.google.android.gms.vision;

import android.graphics.Bitmap;

public class Frame {
    private final Bitmap bitmap;

    private Frame(Bitmap bitmap) {
        this.bitmap = bitmap;
    }

    public Bitmap getBitmap() {
        return bitmap;
    }

    public static class Builder {
        private Bitmap bitmap;

        public Builder setBitmap(Bitmap bitmap) {
            this.bitmap = bitmap;
            return this;
        }

        /**
         * Builds even when no bitmap was set, where the real builder throws IllegalStateException.
         */
        public Frame build() {
            return new Frame(bitmap);
        }
    }
}
