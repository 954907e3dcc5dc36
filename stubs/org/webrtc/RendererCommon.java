// Stands in for WebRTC's org.webrtc.RendererCommon: scaling types, renderer events, the drawer interface and texture matrices.
package org.webrtc;

public class RendererCommon {
    public interface RendererEvents {
        void onFirstFrameRendered();

        void onFrameResolutionChanged(int videoWidth, int videoHeight, int rotation);
    }

    /**
     * Draws a frame's texture into the current viewport.
     */
    public interface GlDrawer {
        void drawOes(int oesTextureId, float[] texMatrix, int frameWidth, int frameHeight,
                     int viewportX, int viewportY, int viewportWidth, int viewportHeight);

        void drawRgb(int textureId, float[] texMatrix, int frameWidth, int frameHeight,
                     int viewportX, int viewportY, int viewportWidth, int viewportHeight);

        void drawYuv(int[] yuvTextures, float[] texMatrix, int frameWidth, int frameHeight,
                     int viewportX, int viewportY, int viewportWidth, int viewportHeight);

        void release();
    }

    public enum ScalingType {
        SCALE_ASPECT_FIT, SCALE_ASPECT_FILL, SCALE_ASPECT_BALANCED
    }

    /**
     * A 4x4 identity matrix in column-major order.
     */
    public static float[] identityMatrix() {
        return new float[] {
                1, 0, 0, 0,
                0, 1, 0, 0,
                0, 0, 1, 0,
                0, 0, 0, 1};
    }

    /**
     * Returns texMatrix followed by a rotation of the texture coordinates by the given degrees
     * about the centre (0.5, 0.5).
     */
    public static float[] rotateTextureMatrix(float[] textureMatrix, float rotationDegree) {
        double radians = Math.toRadians(rotationDegree);
        float cos = (float) Math.cos(radians);
        float sin = (float) Math.sin(radians);
        float[] rotation = identityMatrix();
        rotation[0] = cos;
        rotation[1] = sin;
        rotation[4] = -sin;
        rotation[5] = cos;
        rotation[12] = 0.5f - 0.5f * cos + 0.5f * sin;
        rotation[13] = 0.5f - 0.5f * sin - 0.5f * cos;
        float[] result = new float[16];
        for (int column = 0; column < 4; column++) {
            for (int row = 0; row < 4; row++) {
                float sum = 0;
                for (int k = 0; k < 4; k++) {
                    sum += textureMatrix[k * 4 + row] * rotation[column * 4 + k];
                }
                result[column * 4 + row] = sum;
            }
        }
        return result;
    }
}
