package live.vvid.recorder;

import android.opengl.GLES11Ext;
import android.opengl.GLES20;

import java.lang.reflect.Constructor;
import java.nio.FloatBuffer;
import java.util.IdentityHashMap;
import java.util.Map;

import live.vvid.session.ShaderLoader;

import org.webrtc.GlShader;
import org.webrtc.GlUtil;
import org.webrtc.RendererCommon;

/**
 * Helper class to draw an opaque quad on the target viewport location. Rotation, mirror, and
 * cropping is specified using a 4x4 texture coordinate transform matrix. The frame input can either
 * be an OES texture, RGB texture, or YUV textures in I420 format.
 */
public class ShaderGlDrawer implements RendererCommon.GlDrawer {
    // The position of the quad is always the same so we always just reuse the same quad.
    private static final FloatBuffer positionBuffer = GlUtil.createFloatBuffer(
            new float[]{
                    -1.0f, -1.0f,
                    1.0f, -1.0f,
                    -1.0f, 1.0f,
                    1.0f, 1.0f,});

    // Texture coordinates matching the quad corners.
    private static final FloatBuffer texCoordBuffer = GlUtil.createFloatBuffer(
            new float[]{
                    0.0f, 0.0f,
                    1.0f, 0.0f,
                    0.0f, 1.0f,
                    1.0f, 1.0f,});

    private final Map<String, BaseShader> shaderCache = new IdentityHashMap<>();
    // Shaders created so far, keyed by their class.
    private final Map<Class, BaseShader> shaderByClass = new IdentityHashMap<>();

    public ShaderGlDrawer() {
    }

    /**
     * Draws into the viewport of whichever framebuffer is bound. The GL context must be current on
     * this thread, because the first call also builds the shader.
     */
    @Override
    public void drawOes(int oesTextureId, float[] texMatrix, int frameWidth, int frameHeight,
                        int viewportX, int viewportY, int viewportWidth, int viewportHeight) {
        OesShader oesShader = getShader(OesShader.class);
        oesShader.setTexMatrix(texMatrix);
        oesShader.drawOesTexture(oesTextureId, viewportX, viewportY, viewportWidth, viewportHeight);
    }

    /**
     * Draw an RGB(A) texture frame at specified viewport location.
     */
    @Override
    public void drawRgb(int textureId, float[] texMatrix, int frameWidth, int frameHeight,
                        int viewportX, int viewportY, int viewportWidth, int viewportHeight) {
        RgbShader rgbShader = getShader(RgbShader.class);
        rgbShader.setTexMatrix(texMatrix);
        rgbShader.drawRgbTexture(textureId, viewportX, viewportY, viewportWidth, viewportHeight);
    }

    /**
     * yuvTextures needs at least three ids, bound to units 0, 1 and 2 for the y, u and v samplers.
     */
    @Override
    public void drawYuv(int[] yuvTextures, float[] texMatrix, int frameWidth, int frameHeight,
                        int viewportX, int viewportY, int viewportWidth, int viewportHeight) {
        YuvShader yuvShader = getShader(YuvShader.class);
        yuvShader.setTexMatrix(texMatrix);
        yuvShader.drawYuvTextures(yuvTextures, viewportX, viewportY, viewportWidth, viewportHeight);
    }

    // Returns the cached shader of the given class, creating it on first use, and makes it the current program.
    public <T> T getShader(Class<? extends BaseShader> glShaderClass) {
        final BaseShader baseShader;
        // Keyed by Class identity, so each concrete shader class gets exactly one instance per
        // drawer.
        if (this.shaderByClass.containsKey(glShaderClass)) {
            baseShader = this.shaderByClass.get(glShaderClass);
        } else {
            try {
                // The class needs a no-arg constructor. setAccessible lets reflection construct
                // the private nested shader classes.
                Constructor<? extends BaseShader> constructor = glShaderClass.getDeclaredConstructor();
                constructor.setAccessible(true);
                // Construction compiles the program and sets uniforms, so it needs a current GL
                // context.
                baseShader = constructor.newInstance();
            } catch (Exception e) {
                e.printStackTrace();
                // Any construction failure becomes IllegalStateException and nothing is cached, so
                // the next call tries again.
                throw new IllegalStateException("Unknown fragment shader class: " + glShaderClass, e);
            }
            // Catches GL errors from the constructor's uniform setup before the shader is cached.
            GlUtil.checkNoGLES2Error("Initialize fragment shader uniform values.");
            this.shaderByClass.put(glShaderClass, baseShader);
        }
        // Runs on cache hits too. The uniform calls that follow apply to the current program and
        // would otherwise go to whichever program ran last.
        baseShader.program.useProgram();
        // Unchecked cast: the caller's T must match the class passed in, or the caller gets a
        // ClassCastException.
        return (T) baseShader;
    }


    // Release all GLES resources. This needs to be done manually, otherwise the resources are leaked.
    @Override
    public void release() {
        // Empties both maps, so a later getShader builds fresh programs. This must run with the
        // same GL context current.
        for (BaseShader baseShader : this.shaderCache.values()) {
            baseShader.program.release();
        }
        this.shaderCache.clear();
        for (BaseShader baseShader : this.shaderByClass.values()) {
            baseShader.program.release();
        }
        this.shaderByClass.clear();
    }

    // Applies a YUV->RGB conversion.
    private static class YuvShader extends TextureMatrixShader {
        public YuvShader() {
            super("yuv.frag");
            // Sampler units are set once, while the constructor leaves the program current. They
            // must match the units bound in drawYuvTextures.
            GLES20.glUniform1i(program.getUniformLocation("y_tex"), 0);
            GLES20.glUniform1i(program.getUniformLocation("u_tex"), 1);
            GLES20.glUniform1i(program.getUniformLocation("v_tex"), 2);
        }

        public void drawYuvTextures(int[] yuvTextures, int viewportX, int viewportY,
                                    int viewportWidth, int viewportHeight) {
            // Bind the textures.
            for (int i = 0; i < 3; ++i) {
                // GL_TEXTURE0 + i relies on the texture unit constants being consecutive.
                GLES20.glActiveTexture(GLES20.GL_TEXTURE0 + i);
                GLES20.glBindTexture(GLES20.GL_TEXTURE_2D, yuvTextures[i]);
            }
            drawQuad(viewportX, viewportY, viewportWidth, viewportHeight);
            // Unbind the textures as a precaution.
            for (int i = 0; i < 3; ++i) {
                GLES20.glActiveTexture(GLES20.GL_TEXTURE0 + i);
                GLES20.glBindTexture(GLES20.GL_TEXTURE_2D, 0);
            }
        }
    }

    private static class OesShader extends TextureMatrixShader {
        public OesShader() {
            super("oes.frag");
            GLES20.glUniform1i(program.getUniformLocation("oes_tex"), 0);
        }

        // Draw |oesTextureId| on the quad as specified by the texture coordinates |texMatrix|.
        public void drawOesTexture(int oesTextureId, int viewportX, int viewportY,
                                   int viewportWidth, int viewportHeight) {
            // Bind the texture.
            GLES20.glActiveTexture(GLES20.GL_TEXTURE0);
            // An OES texture has to be bound to the external target. A GL_TEXTURE_2D binding would
            // not feed the oes_tex sampler.
            GLES20.glBindTexture(GLES11Ext.GL_TEXTURE_EXTERNAL_OES, oesTextureId);
            drawQuad(viewportX, viewportY, viewportWidth, viewportHeight);
            // Unbind the texture as a precaution.
            GLES20.glBindTexture(GLES11Ext.GL_TEXTURE_EXTERNAL_OES, 0);
        }
    }

    private static class RgbShader extends TextureMatrixShader {
        public RgbShader() {
            super("rgb.frag");
            GLES20.glUniform1i(program.getUniformLocation("rgb_tex"), 0);
        }

        // Draw |rgbTexture| on the quad as specified by the texture coordinates |texMatrix|.
        public void drawRgbTexture(int rgbTexture, int viewportX, int viewportY, int viewportWidth,
                                   int viewportHeight) {
            // Bind the texture.
            GLES20.glActiveTexture(GLES20.GL_TEXTURE0);
            GLES20.glBindTexture(GLES20.GL_TEXTURE_2D, rgbTexture);
            drawQuad(viewportX, viewportY, viewportWidth, viewportHeight);
            // Unbind the texture as a precaution.
            GLES20.glBindTexture(GLES20.GL_TEXTURE_2D, 0);
        }
    }

    public static class TextureMatrixShader extends BaseShader {
        public final int texMatrixLocation;

        public TextureMatrixShader(String fragmentShader) {
            // Every subclass shares texture_matrix.vert and supplies only its fragment shader
            // file.
            super(ShaderLoader.loadShader("texture_matrix.vert"), ShaderLoader.loadShader(fragmentShader));
            this.texMatrixLocation = this.program.getUniformLocation("texMatrix");
        }

        // Helper method to set the matrix variable with the desired transform.
        public void setTexMatrix(float[] texMatrix) {
            // texMatrix needs at least 16 floats, read column-major because transpose is false.
            GLES20.glUniformMatrix4fv(this.texMatrixLocation, 1, false /* transpose */, texMatrix, 0 /* offset */);
        }

    }

    public static class BaseShader {
        public final GlShader program;

        /**
         * The program stays current after construction, which subclass constructors rely on when
         * setting uniforms right after super().
         */
        public BaseShader(String vertexSource, String fragmentSource) {
            program = new GlShader(vertexSource, fragmentSource);
            program.useProgram();
            // The static quad buffers are shared by every shader: 2 floats per vertex, 4 vertices.
            program.setVertexAttribArray("position", 2, ShaderGlDrawer.positionBuffer);
            // A failure here is only printed, so a shader without this attribute still gets built.
            try {
                program.setVertexAttribArray("inputTextureCoordinateIn", 2, ShaderGlDrawer.texCoordBuffer);
            } catch (Exception e) {
                e.printStackTrace();
            }
        }

        protected void drawQuad(int viewportX, int viewportY, int viewportWidth, int viewportHeight) {
            GLES20.glViewport(viewportX, viewportY, viewportWidth, viewportHeight);
            // As a triangle strip, the four vertices in positionBuffer order form two triangles
            // covering the viewport.
            GLES20.glDrawArrays(GLES20.GL_TRIANGLE_STRIP, 0, 4);
        }
    }
}
