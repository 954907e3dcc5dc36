/*
 * Runs each camera frame through a GPU filter chain and can feed the result to a VideoRecorder. On
 * the first frame, onProcess loads an encrypted LUT image asset into a texture and creates two
 * RGBA frame buffers. It then copies the OES camera texture into buffer A and runs two smoothing
 * passes, a skin blend and a LUT pass. Each pass renders A into B and swaps the two, so the newest
 * image is always in A. Filter strength, LUT choice and recording requests arrive as EventBus
 * events; after release() the buffers and drawer are gone and onProcess returns NOT_PROCESSED.
 */
package live.vvid.recorder;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.opengl.GLES20;
import android.opengl.GLUtils;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;

import live.vvid.application.GlobalApplication;
import live.vvid.event.FrameCaptureRequest;
import live.vvid.model.FilterStrength;
import live.vvid.model.LutFilter;
import live.vvid.prefs.LocalUserStore;
import live.vvid.util.AesCipher;
import live.vvid.util.Logger;
import live.vvid.util.StreamUtils;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.webrtc.EglBase;
import org.webrtc.GlTextureFrameBuffer;
import org.webrtc.GlUtil;
import org.webrtc.ImageProcessor;
import org.webrtc.RendererCommon;

public class PostImageProcessor implements ImageProcessor {
    private EglBase.Context eglContext;
    private ShaderGlDrawer shaderDrawer = null;
    private GlTextureFrameBuffer frameBufferA = null;
    private GlTextureFrameBuffer frameBufferB = null;
    private boolean initialized = false;
    private boolean released = false;
    private VideoRecorder recorder;
    private FilterStrength filterStrength;
    private LutFilter lutModel;
    private Bitmap lutBitmap;
    /**
     * Stays -1 until prepareResources first loads a LUT and creates its texture.
     */
    private int lutTextureId = -1;
    
    /**
     * Set once any step of the smoothing and skin chain throws, after which that chain is skipped
     * for every later frame of this instance; lutFailed does the same for the LUT pass.
     */
    private boolean filterFailed = false;
    private boolean lutFailed = false;

    public PostImageProcessor(EglBase.Context context) {
        this.eglContext = context;
        this.filterStrength = LocalUserStore.getInstance().getFilterStrength();
        this.lutModel = LocalUserStore.getInstance().getLutFilter();
        this.shaderDrawer = new ShaderGlDrawer();
    }

    /**
     * Must run on the thread whose GL context is current, because it uploads a texture and creates
     * frame buffers.
     */
    private void prepareResources() {
        // A null bitmap triggers a load, which happens on the first frame and again after setLut
        // clears it. The asset bytes are read fully, decrypted with AesCipher, decoded, and
        // uploaded into a new 2D texture that is then unbound.
        if(this.lutBitmap == null) {
            try (InputStream ins = GlobalApplication.instance.getAssets().open(this.lutModel.path)) {
                ByteArrayOutputStream outs = new ByteArrayOutputStream();
                StreamUtils.copy(ins, outs);
                byte[] data = outs.toByteArray();
                AesCipher cipher = new AesCipher();
                data = cipher.decryptBytes(data);

                this.lutBitmap = BitmapFactory.decodeByteArray(data, 0, data.length);

                this.lutTextureId = GlUtil.generateTexture(GLES20.GL_TEXTURE_2D);
                GLUtils.texImage2D(GLES20.GL_TEXTURE_2D, 0, this.lutBitmap, 0);
                GLES20.glBindTexture(GLES20.GL_TEXTURE_2D, 0);
            } catch (IOException e) {
                // An I/O failure is only logged and the bitmap stays null, so the load is tried
                // again on the next frame.
                Logger.logException(e);
            }
        }
        if (!this.initialized) {
            // Register for callbacks
            try {
                // Registration errors are swallowed so the frame buffers below are still created.
                EventBus.getDefault().register(this);
            } catch(Exception e) {}

            this.frameBufferA = new GlTextureFrameBuffer(GLES20.GL_RGBA);
            this.frameBufferB = new GlTextureFrameBuffer(GLES20.GL_RGBA);
            this.initialized = true;
        }
    }

    @Override
    public int onProcess(int textureOES, long timeStampNs, int width, int height, int rotation) {
        // After release() the buffers and drawer are null, so NOT_PROCESSED is returned instead
        // of drawing.
        if (this.released) {
            return NOT_PROCESSED;
        }
        prepareResources();

        // Resize the frame buffer
        this.frameBufferA.setSize(width, height);
        // Both buffers follow the incoming frame size, since every pass draws over the full size
        // of buffer B.
        this.frameBufferB.setSize(width, height);

        // Draw the OES texture and convert it to a 2D texture
        GLES20.glBindFramebuffer(GLES20.GL_FRAMEBUFFER, this.frameBufferA.getFrameBufferId());
        GlUtil.checkNoGLES2Error("glBindFramebuffer");
        // With an identity texture matrix and a full-buffer viewport, this copies the external OES
        // camera texture into buffer A's 2D texture, which the later passes sample.
        this.shaderDrawer.drawOes(textureOES, RendererCommon.identityMatrix(), this.frameBufferA.getWidth(),
                this.frameBufferA.getHeight(), 0, 0, this.frameBufferA.getWidth(), this.frameBufferA.getHeight());
        GLES20.glBindFramebuffer(GLES20.GL_FRAMEBUFFER, 0);
        GLES20.glFinish();


        if(!filterFailed) {
            try {
                // Two passes, first with horizontal spacing only and then with vertical only,
                // leave the smoothed image in A. The skin pass then blends it with the unfiltered
                // camera texture at the intensity opacity.
                applySmoothing(filterStrength.baseLevel, 0, filterStrength.secondLevel);
                applySmoothing(0, filterStrength.baseLevel, filterStrength.secondLevel);
                applySkin(textureOES, filterStrength.intensity);
            } catch (Exception e) {
                // Swaps happen only at the end of a pass, so A still holds the output of the last
                // completed pass and the frame goes on with whatever was applied before the throw.
                filterFailed = true;
            }
        }
        if(!lutFailed) {
            try {
                applyLut(filterStrength.contrast);
            } catch (Exception e) {
                lutFailed = true;
            }
        }

        // Result is framebufferA
        int outputTextureId = this.frameBufferA.getTextureId();

        // Draw our image onto the recorder (if recording)
        if (this.recorder != null) {
            try {
                // A false return drops the recorder, so isRecording turns false and a later
                // FrameCaptureRequest can start a new one; an exception is only printed and the
                // recorder is kept.
                boolean recordFrameSuccess = this.recorder.drawFrame(outputTextureId, timeStampNs,
                        width, height, rotation);
                if (!recordFrameSuccess) { // failed
                    this.recorder = null;
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
        }

        return outputTextureId;
    }

    @Subscribe
    public void onVideoRecordEvent(FrameCaptureRequest request) {
        // Requests are ignored while a recorder exists, so a duplicate request does not replace a
        // running recording; the new recorder shares this instance's EGL context and shader
        // drawer.
        if (this.recorder == null) {
            this.recorder = new VideoRecorder(this.eglContext, this.shaderDrawer, request.bitrate, request.durationSec, request.portrait, request.audioMode, request.listener);
        }
    }

    /**
     * Returns the output texture id.
     */
    private int applySmoothing(float horizontalSpacing, float verticalSpacing, float distanceNormalizationFactor) {
        // Bind our second frame buffer in preparation for smoothing.
        GLES20.glBindFramebuffer(GLES20.GL_FRAMEBUFFER, this.frameBufferB.getFrameBufferId());
        GlUtil.checkNoGLES2Error("glBindFramebuffer");

        // Run one smoothing pass from buffer A into buffer B.
        SmoothingShader shader = this.shaderDrawer.getShader(SmoothingShader.class);
        // Spacing is divided by the buffer size to give a step in texture coordinates: for
        // example, spacing 4 on a 640-wide frame gives 0.00625, and a spacing of 0 gives a step of
        // 0 on that axis.
        shader.setTexelSize(horizontalSpacing / this.frameBufferB.getWidth(), verticalSpacing / this.frameBufferB.getHeight());
        shader.setDistanceNormalizationFactor(distanceNormalizationFactor);
        shader.applyPass(this.frameBufferA.getTextureId(), 0, 0, this.frameBufferB.getWidth(), this.frameBufferB.getHeight());

        GLES20.glBindFramebuffer(GLES20.GL_FRAMEBUFFER, 0);
        GLES20.glFinish();
        
        int outputTextureId = this.frameBufferB.getTextureId();

        // Swap the buffers A and B so that the latest result is in A.
        GlTextureFrameBuffer temp = this.frameBufferA;
        this.frameBufferA = this.frameBufferB;
        this.frameBufferB = temp;

        return outputTextureId;
    }

    private int applySkin(int originalTextureId, float opacity) {
        // Bind our second frame buffer as the render target.
        GLES20.glBindFramebuffer(GLES20.GL_FRAMEBUFFER, this.frameBufferB.getFrameBufferId());
        GlUtil.checkNoGLES2Error("glBindFramebuffer");

        SkinShader shader = this.shaderDrawer.getShader(SkinShader.class);
        // Texture unit 0 gets the raw OES camera frame and unit 1 the current result in A; the
        // output is drawn into B.
        shader.drawSkin(originalTextureId, this.frameBufferA.getTextureId(), opacity, 0, 0, this.frameBufferB.getWidth(), this.frameBufferB.getHeight());

        GLES20.glBindFramebuffer(GLES20.GL_FRAMEBUFFER, 0);
        GLES20.glFinish();

        int outputTextureId = this.frameBufferB.getTextureId();

        // Swap the buffers A and B so that the latest result is in A.
        GlTextureFrameBuffer temp = this.frameBufferA;
        this.frameBufferA = this.frameBufferB;
        this.frameBufferB = temp;

        return outputTextureId;
    }

    private int applyLut(float opacity) {
        // Bind our second frame buffer as the render target.
        GLES20.glBindFramebuffer(GLES20.GL_FRAMEBUFFER, this.frameBufferB.getFrameBufferId());
        GlUtil.checkNoGLES2Error("glBindFramebuffer");

        LutShader shader = this.shaderDrawer.getShader(LutShader.class);
        // The LUT texture used is the one created by the latest load in prepareResources, and the
        // contrast value serves as the blend opacity.
        shader.drawLut(this.frameBufferA.getTextureId(), this.lutTextureId, opacity, 0, 0, this.frameBufferB.getWidth(), this.frameBufferB.getHeight());

        GLES20.glBindFramebuffer(GLES20.GL_FRAMEBUFFER, 0);
        GLES20.glFinish();

        int outputTextureId = this.frameBufferB.getTextureId();

        // Swap the buffers A and B so that the latest result is in A.
        GlTextureFrameBuffer temp = this.frameBufferA;
        this.frameBufferA = this.frameBufferB;
        this.frameBufferB = temp;

        return outputTextureId;
    }

    @Override
    public void release() {
        // Errors while unregistering are swallowed so the rest of the teardown still runs.
        try {
            // Unregister from the EventBus.
            EventBus.getDefault().unregister(this);
        } catch(Exception e) {}

        Logger.debug("PostImageProcessor::release " + this);

        // Makes later onProcess calls return NOT_PROCESSED rather than touch the nulled resources
        // below.
        this.released = true;

        // The recorder is stopped before the buffers and drawer it shares are released.
        if (this.recorder != null) {
            this.recorder.stop();
            this.recorder = null;
        }

        if (this.frameBufferA != null) {
            this.frameBufferA.release();
            this.frameBufferA = null;
        }
        if (this.frameBufferB != null) {
            this.frameBufferB.release();
            this.frameBufferB = null;
        }
        if (this.shaderDrawer != null) {
            this.shaderDrawer.release();
            this.shaderDrawer = null;
        }
    }

    @Override
    public boolean isRecording() {
        // True from a FrameCaptureRequest until the recorder reports a failed frame or release()
        // runs.
        return this.recorder != null;
    }

    @Subscribe
    public void setFilterStrength(FilterStrength filterStrength) {
        // Takes effect on the next frame, since onProcess reads this field on every call.
        this.filterStrength = filterStrength;
    }

    @Subscribe
    public void setLut(LutFilter lutFilter) {
        Logger.debug("PostImageProcessor.setLut " + lutFilter);
        this.lutModel = lutFilter;
        // Clearing the bitmap makes the next prepareResources load the new asset and create a
        // fresh texture.
        this.lutBitmap = null;
    }
}
