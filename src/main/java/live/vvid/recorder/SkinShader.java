package live.vvid.recorder;

import android.opengl.GLES11Ext;
import android.opengl.GLES20;

import live.vvid.session.ShaderLoader;

/**
 * A shader used to draw a filtered version of an OES texture.
 */
public class SkinShader extends ShaderGlDrawer.BaseShader {
    public final int inputTextureSizeLocation;
    public final int opacityLocation;

    /**
     * Sampler units are fixed at construction: originalTexture on 0, an OES texture, and
     * inputTexture on 1, a 2D texture. drawSkin binds to match.
     */
    public SkinShader() {
        super(ShaderLoader.loadShader("skin.vert"), ShaderLoader.loadShader("skin.frag"));
        this.inputTextureSizeLocation = this.program.getUniformLocation("inputTextureSize");

        // Assign the texture units to the samplers.
        GLES20.glUniform1i(this.program.getUniformLocation("originalTexture"), 0);
        GLES20.glUniform1i(this.program.getUniformLocation("inputTexture"), 1);

        this.opacityLocation = this.program.getUniformLocation("opacity");

        // resizable is set to 0 once and never changed afterwards.
        GLES20.glUniform1i(this.program.getUniformLocation("resizable"), 0);
    }

    /**
     * Blends the original OES texture with a 2D input texture at the given opacity into the
     * given viewport of the currently bound frame buffer.
     */
    public void drawSkin(int originalTextureId, int inputTextureId, float opacity,
                         int frameWidth, int frameHeight, int texWidth, int texHeight) {
        // Needs this program current, which getShader ensures before returning.
        GLES20.glUniform1f(this.opacityLocation, opacity);

        // Bind the textures.
        GLES20.glActiveTexture(GLES20.GL_TEXTURE0);
        // Each unit holds its own target, so the OES and 2D textures need separate units.
        GLES20.glBindTexture(GLES11Ext.GL_TEXTURE_EXTERNAL_OES, originalTextureId);
        GLES20.glActiveTexture(GLES20.GL_TEXTURE1);
        GLES20.glBindTexture(GLES20.GL_TEXTURE_2D, inputTextureId);

        // Draw the texture.
        drawQuad(frameWidth, frameHeight, texWidth, texHeight);

        // Unbind the textures as a precaution.
        GLES20.glActiveTexture(GLES20.GL_TEXTURE0);
        GLES20.glBindTexture(GLES11Ext.GL_TEXTURE_EXTERNAL_OES, 0);
        GLES20.glActiveTexture(GLES20.GL_TEXTURE1);
        GLES20.glBindTexture(GLES20.GL_TEXTURE_2D, 0);
    }
}
