// Stand-in for com.google.android.gms.vision.face.Face (Google Play services vision, not served): a face the stand-in detector found.
package com.google.android.gms.vision.face;

/**
 * Carries no position, size or landmarks, unlike the real Face.
 */
public class Face {
    Face() {
    }
}
