// Stands in for WebRTC's org.webrtc.GlTextureFrameBuffer: a frame buffer and its texture as plain ids and a size.
package org.webrtc;

public class GlTextureFrameBuffer {
    private final int frameBufferId;
    private final int textureId;
    private int width;
    private int height;

    public GlTextureFrameBuffer(int pixelFormat) {
        this.textureId = GlUtil.generateTexture(pixelFormat);
        this.frameBufferId = GlUtil.nextId.getAndIncrement();
    }

    public void setSize(int width, int height) {
        // Negative sizes pass here; WebRTC rejects any size not above zero and allocates texture
        // storage.
        if (width == 0 || height == 0) {
            throw new IllegalArgumentException("Invalid size: " + width + "x" + height);
        }
        this.width = width;
        this.height = height;
    }

    public int getWidth() {
        return width;
    }

    public int getHeight() {
        return height;
    }

    public int getFrameBufferId() {
        return frameBufferId;
    }

    public int getTextureId() {
        return textureId;
    }

    public void release() {
        width = 0;
        height = 0;
    }
}
