/*
 * Maps each pixel of an input texture through a colour lookup table texture and blends the result
 * with the original at a given opacity. The constructor ties the two samplers to texture units 0
 * and 1 and reads the opacity uniform once. drawLut then binds the textures to those same units,
 * sets the opacity and draws one quad.
 */
package live.vvid.recorder;

import android.opengl.GLES20;

import live.vvid.session.ShaderLoader;

/**
 * A shader that maps the colours of a 2D texture through a colour lookup table texture.
 */
public class LutShader extends ShaderGlDrawer.BaseShader {
    /**
     * Read once in the constructor, so drawLut only uploads the value and never looks the uniform
     * up again.
     */
    public final int opacityLocation;

    /**
     * Sampler units are fixed at construction: inputTexture on 0 and lutTexture on 1. drawLut
     * binds to match.
     */
    public LutShader() {
        // The two shader sources are loaded here, and the uniform calls below depend on the
        // program that the base class builds from them.
        super(ShaderLoader.loadShader("lut.vert"), ShaderLoader.loadShader("lut.frag"));

        // Assign the texture units to the samplers.
        GLES20.glUniform1i(this.program.getUniformLocation("inputTexture"), 0);
        // This unit number must match the GL_TEXTURE1 that drawLut binds the table to, or the
        // shader would sample the wrong texture.
        GLES20.glUniform1i(this.program.getUniformLocation("lutTexture"), 1);

        // Stored for drawLut, which sets this uniform before every draw.
        this.opacityLocation = this.program.getUniformLocation("opacity");
    }

    /**
     * Draws the input texture mapped through the lookup table, mixed with the unmapped colours at
     * the given opacity, into the given viewport of the currently bound frame buffer.
     */
    public void drawLut(int inputTextureId, int lutTextureId, float opacity,
                        int frameWidth, int frameHeight, int texWidth, int texHeight) {
        // Needs this program current, which getShader ensures before returning.
        GLES20.glUniform1f(this.opacityLocation, opacity);

        // Bind the textures.
        GLES20.glActiveTexture(GLES20.GL_TEXTURE0);
        // Unit 0 gets the input texture, matching the sampler value the constructor set.
        GLES20.glBindTexture(GLES20.GL_TEXTURE_2D, inputTextureId);
        GLES20.glActiveTexture(GLES20.GL_TEXTURE1);
        // The active unit is now 1, so the table lands on the unit the lutTexture sampler reads.
        GLES20.glBindTexture(GLES20.GL_TEXTURE_2D, lutTextureId);

        // Draw the texture.
        drawQuad(frameWidth, frameHeight, texWidth, texHeight);

        // Unbind the textures as a precaution.
        GLES20.glBindTexture(GLES20.GL_TEXTURE_2D, 0);
        // Unbinding the table leaves unit 1 empty, and this line switches back to unit 0 so the
        // last unbind clears the input texture too.
        GLES20.glActiveTexture(GLES20.GL_TEXTURE0);
        // Unit 0 stays active afterwards, which other code that binds without choosing a unit
        // relies on.
        GLES20.glBindTexture(GLES20.GL_TEXTURE_2D, 0);
    }
}
