/*
 * A single-texture smoothing pass. Callers set its texel-step and distance-normalization float
 * uniforms, then call applyPass, which draws the input texture into the currently bound frame
 * buffer. The setters write to whichever program is current, so they rely on getShader or the
 * constructor having made this program current.
 */
package live.vvid.recorder;

import android.opengl.GLES20;

import live.vvid.session.ShaderLoader;

/**
 * A shader that applies a smoothing pass to a 2D texture.
 */
public class SmoothingShader extends ShaderGlDrawer.BaseShader {
    public final int texelWidthLocation;
    public final int texelHeightLocation;
    public final int distanceNormalizationLocation;

    public SmoothingShader() {
        super(ShaderLoader.loadShader("smoothing.vert"), ShaderLoader.loadShader("smoothing.frag"));
        this.texelWidthLocation = this.program.getUniformLocation("texelWidth");
        this.texelHeightLocation = this.program.getUniformLocation("texelHeight");

        // Assign texture unit 0 to the input sampler.
        GLES20.glUniform1i(this.program.getUniformLocation("inputTexture"), 0);

        this.distanceNormalizationLocation = this.program.getUniformLocation("distanceNormalizationFactor");

        // These defaults can be set here because BaseShader's constructor left this program in
        // use, so the uniforms land on it.
        setTexelSize(100, 100);
        setDistanceNormalizationFactor(100);
    }

    public void setTexelSize(float horizontalSpacing, float verticalSpacing) {
        // Dimensions of one texel.
        GLES20.glUniform1f(this.texelWidthLocation, horizontalSpacing);
        GLES20.glUniform1f(this.texelHeightLocation, verticalSpacing);
    }

    public void setDistanceNormalizationFactor(float distanceNormalizationFactor) {
        GLES20.glUniform1f(this.distanceNormalizationLocation, distanceNormalizationFactor);
    }

    /**
     * The four ints are passed straight to drawQuad as viewport x, y, width and height;
     * PostImageProcessor passes 0, 0 and the buffer size.
     */
    public void applyPass(int inputTextureId, int frameWidth, int frameHeight, int texWidth, int texHeight) {
        // Bind the texture.
        GLES20.glActiveTexture(GLES20.GL_TEXTURE0);
        GLES20.glBindTexture(GLES20.GL_TEXTURE_2D, inputTextureId);

        // Draw the texture.
        this.drawQuad(frameWidth, frameHeight, texWidth, texHeight);

        // Unbind the textures as a precaution.
        GLES20.glBindTexture(GLES20.GL_TEXTURE_2D, 0);
    }
}
