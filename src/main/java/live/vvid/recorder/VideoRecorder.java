/*
 * Records frames drawn from an OpenGL texture into an MP4 file in the app cache directory. Video
 * is encoded as H.264 through an EGL surface. When audio is enabled, AAC audio comes either from a
 * dedicated AudioRecord thread or from the WebRTC recording callback. The caller invokes drawFrame
 * once per frame: the first call fixes the frame size and sets up the encoders, EGL surface and
 * muxer, and later calls render, drain encoded video and report progress until the stop time
 * passes. Each encoder's drain loop adds its track to the shared Muxer, which starts only when
 * every expected track is added and stops once every track has delivered end of stream. Video and
 * audio run on different threads and share endOfStream, released, the codecs and the muxer.
 */
package live.vvid.recorder;

import android.annotation.TargetApi;
import android.media.AudioFormat;
import android.media.AudioRecord;
import android.media.MediaCodec;
import android.media.MediaCodecInfo;
import android.media.MediaFormat;
import android.media.MediaMuxer;
import android.media.MediaRecorder;
import android.opengl.GLES20;
import android.util.Log;
import android.view.Surface;

import java.io.File;
import java.io.IOException;
import java.lang.ref.WeakReference;
import java.nio.ByteBuffer;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;
import java.util.Random;

import live.vvid.application.GlobalApplication;
import live.vvid.model.User;
import live.vvid.prefs.LocalUserStore;
import live.vvid.util.Logger;

import org.webrtc.EglBase;
import org.webrtc.EglBase14;
import org.webrtc.RendererCommon;
import org.webrtc.voiceengine.WebRtcAudioRecord;

@TargetApi(18)
public class VideoRecorder {
    /**
     * Any audioMode other than these two enables audio fed by the WebRTC recording callback;
     * AUDIO_MODE_UNAVAILABLE records video only and makes the muxer expect a single track.
     */
    private static final int AUDIO_MODE_UNAVAILABLE = 0;
    private static final int AUDIO_MODE_INDEPENDENT = 2;

    /**
     * Read once when the class loads, so GlobalApplication.instance must already be set by then.
     */
    private static final File cacheDir = GlobalApplication.instance.getCacheDir();
    /**
     * initialize turns this into stopTimeNs, and drawFrame ends the recording on the first frame
     * after that time.
     */
    private final long durationSec;
    private final int audioMode;
    private final int bitrate;
    private RecorderListener listener;
    //AVCEncoder

    EglBase.Context sharedContext;
    /**
     * Samples queued since audioBasePtsUs was last set; computeAudioPts takes zero as the signal
     * to choose a new base.
     */
    private long audioSampleCount = 0;

    //GLES20
    private final ShaderGlDrawer renderer;
    /**
     * Size after rotation: at 90 or 270 degrees the first drawFrame swaps the incoming width and
     * height.
     */
    private int frameWidth;
    private int frameHeight;
    private long startTimeNs;
    /**
     * resetStopTime moves this to the present, so the next drawFrame finishes the recording.
     */
    private long stopTimeNs;

    /**
     * Wraps the encoder's input surface in EGL; drawFrame makes it current only while drawing one
     * frame.
     */
    private EglBase14 eglHelper;
    private MediaCodec videoCodec;
    private Surface inputSurface;
    private MediaCodec.BufferInfo videoBufferInfo;

    //Muxer
    private Muxer muxer;
    /**
     * Both stay -1 until that encoder reports INFO_OUTPUT_FORMAT_CHANGED and its track is added to
     * the muxer.
     */
    private int videoTrackIndex;
    private int audioTrackIndex;

    //Audio
    private long audioPtsUs;
    /**
     * Byte count of the last queued audio buffer; with 16-bit mono samples, half of it is the
     * sample count passed to computeAudioPts.
     */
    private int audioReadSize;
    private MediaCodec audioCodec;
    private MediaCodec.BufferInfo audioBufferInfo;
    private long audioBasePtsUs = 0;
    /**
     * Time of the last audio sample written; drainEncoder uses it to keep audio timestamps from
     * going backwards.
     */
    private long lastAudioPtsUs = 0;

    private String outputPath;
    /**
     * Read by the audio thread or the WebRTC callback to decide when to queue the end-of-stream
     * audio buffer.
     */
    private boolean endOfStream = false;
    private boolean started = false;
    private boolean stopRequested = false;
    /**
     * Lets releaseResources run at most once; the audio thread loops until it is set, and the
     * WebRTC callback unhooks itself when it sees it.
     */
    private boolean released = false;
    private boolean portrait = true;

    @SuppressWarnings("UnnecessaryInterfaceModifier")
    public interface RecorderListener {
        /**
         * Both values are in milliseconds and are sent after every drawn frame.
         */
        void onProgress(long mElapsedMs, long mDurationMs);
        /**
         * Called at the end of configureEncoders, on the thread calling drawFrame, once outputPath
         * and the muxer exist.
         */
        void onMuxerReady(VideoRecorder videoRecorder);
        /**
         * Called at most once, from releaseResources; error receives stopRequested, which is true
         * after stop, requestStop or a muxer failure in drainEncoder.
         */
        void onFinished(boolean error, String outputPath);
    }

    ////////////////////////////
    //recorder initialization
    public VideoRecorder(EglBase.Context sharedContext, ShaderGlDrawer renderer, int bitrate, int durationSec, boolean portrait, int audioMode, RecorderListener listener){
        // Nothing is allocated here; the encoders and the output file are created on the first
        // drawFrame.
        this.renderer = renderer;
        this.sharedContext = sharedContext;
        this.bitrate = bitrate;
        this.listener = listener;
        this.durationSec = durationSec;
        this.portrait = portrait;
        this.audioMode = audioMode;
    }

    /**
     * Stops and releases both codecs before the EGL state and input surface, then notifies the
     * listener. released is set first, so repeated or concurrent later calls do nothing.
     */
    private void releaseResources() {
        if(!released) {
            released = true;
            if (videoCodec != null) {
                videoCodec.stop();
                videoCodec.release();
                videoCodec = null;
            }

            if (audioCodec != null) {
                audioCodec.stop();
                audioCodec.release();
                audioCodec = null;
            }

            if (eglHelper != null) {
                eglHelper.release();
                eglHelper = null;
            }

            if (inputSurface != null) {
                inputSurface.release();
                inputSurface = null;
            }

            if (listener != null) {
                listener.onFinished(stopRequested, outputPath);
                listener = null;
            }
        }
    }

    /**
     * An open muxer is stopped and released, and that path calls releaseResources itself;
     * otherwise resources are released directly. Exceptions from either path are swallowed.
     */
    public void stop() {
        stopRequested = true;
        try {
            if (muxer != null && muxer.muxer != null) {
                muxer.stopMuxer();
            } else {
                releaseResources();
            }
        } catch (Exception ignored) {

        }
    }

    /**
     * Returns false once the recording has ended, was stopped or failed to initialize, so the
     * caller should stop sending frames.
     */
    public boolean drawFrame(int textureId, long timestampNANO, int frameWidth, int frameHeight, int rotatedFrameDegrees){
        // A pending stop releases the codecs and EGL state on this thread, and nothing is drawn.
        if(stopRequested) {
            releaseResources();
            return false;
        }

        // The first frame fixes the output size. For example, a 1280x720 texture rotated 90
        // degrees gives frameWidth 720 and frameHeight 1280.
        if(!started) {
            // Discover dimensions that we should use
            if(rotatedFrameDegrees % 180 != 0) {
                this.frameHeight = frameWidth;
                this.frameWidth = frameHeight;
            } else {
                this.frameHeight = frameHeight;
                this.frameWidth = frameWidth;
            }

            // started is set before initialize, so a failed setup is not retried; it leaves
            // videoCodec null, and the check below then rejects every frame.
            started = true;
            initialize();
        }

        // If encoder error, abort
        if(started && videoCodec == null) {
            return false;
        }
        // In portrait the renderer gets a y offset of half of width minus height. For 720x1280
        // that is (720 - 1280) / 2 = -280, so the 1280-high drawing spans -280 to 1000 around the
        // 720-high encoder surface.
        int translateTextureMatrixY = this.frameWidth - this.frameHeight;
        eglHelper.makeCurrent();
        Random rand = new Random();
        // Each frame clears to a new random opaque colour before drawing; only areas the draw
        // leaves uncovered show it.
        GLES20.glClearColor(rand.nextFloat(), rand.nextFloat(), rand.nextFloat(), 1.0f);
        GLES20.glClear(GLES20.GL_COLOR_BUFFER_BIT);

        renderer.drawRgb(textureId, RendererCommon.rotateTextureMatrix(RendererCommon.identityMatrix(), rotatedFrameDegrees), this.frameWidth, this.frameHeight, 0, portrait?(translateTextureMatrixY / 2):0, this.frameWidth, this.frameHeight);

        // The frame timestamp becomes this frame's presentation time in the encoder; pending
        // output is then drained without waiting for end of stream.
        eglHelper.swapBuffers(timestampNANO);
        drainEncoder(videoCodec, videoBufferInfo, false);
        eglHelper.detachCurrent();

        //animate progress/ finish if needed
        if(listener != null) {
            long durationNs = stopTimeNs - startTimeNs;
            long elapsedNs = System.nanoTime() - startTimeNs;
            listener.onProgress(elapsedNs / 1000000, durationNs / 1000000);
        }

        // Past the stop time, endOfStream tells the audio side to finish. The video drain then
        // blocks until the encoder emits its end-of-stream buffer and the track is marked
        // finished.
        if(started && stopTimeNs < System.nanoTime()) {
            endOfStream = true;
            drainEncoder(videoCodec, videoBufferInfo, true);
            return false;
        }

        return true; //Got some work done!
    }

    /**
     * Sets both flags without draining: the next drawFrame releases resources, and the audio side
     * queues its end-of-stream buffer.
     */
    public void requestStop() {
        endOfStream = true;
        stopRequested = true;
    }

    /**
     * Ends the recording early, because the next drawFrame finds the stop time already passed and
     * finishes with end of stream.
     */
    public void resetStopTime(){
        stopTimeNs = System.nanoTime();
    }

    /**
     * In portrait the video is a square of the smaller edge; for example 720x1280 gives 720x720.
     * Setup errors are only logged; what was set up is then released, so videoCodec is null.
     */
    private void initialize() {
        int smallerEdge = Math.min(this.frameWidth, this.frameHeight);
        int videoWidth = this.frameWidth;
        int videoHeight = this.frameHeight;
        if (portrait) {
            //square video with the smaller edge as both sides
            videoWidth = smallerEdge;
            videoHeight = smallerEdge;
        }

        try {
            // Timing starts only after the encoders are configured, so setup time does not count
            // toward durationSec.
            configureEncoders(videoWidth, videoHeight, bitrate);
            startTimeNs = System.nanoTime();
            // Seconds to nanoseconds; 15 s gives 15000000000 ns.
            stopTimeNs = startTimeNs + durationSec * 1000L * 1000L * 1000L;
        }catch (Exception ex){
            Logger.logException(ex);
            // The listener hears nothing, as when no encoder could be made.
            listener = null;
            releaseResources();
        }
    }

    /**
     * Moves the currently available output of one encoder into the muxer, choosing the track by
     * comparing the encoder with videoCodec. Without endOfStream it returns on the first 10 ms
     * timeout. With it, it keeps polling until the end-of-stream buffer arrives, then marks the
     * track finished.
     */
    private void drainEncoder(MediaCodec encoder, MediaCodec.BufferInfo bufferInfo, boolean endOfStream) {
        if (encoder == null || bufferInfo == null) return;
        // Video end of stream is signalled through the input surface; audio end of stream comes
        // from a flagged input buffer queued before this call.
        if (endOfStream && encoder == videoCodec) videoCodec.signalEndOfInputStream();
        ByteBuffer[] encoderOutputBuffers = encoder.getOutputBuffers();

        while (true) {
            int encoderStatus = encoder.dequeueOutputBuffer(bufferInfo, 10000);
            if (encoderStatus == MediaCodec.INFO_TRY_AGAIN_LATER) {
                if (!endOfStream) {
                    break;      //out of while
                }
            } else if (encoderStatus == MediaCodec.INFO_OUTPUT_BUFFERS_CHANGED) {
                encoderOutputBuffers = encoder.getOutputBuffers();
            } else if (encoderStatus == MediaCodec.INFO_OUTPUT_FORMAT_CHANGED) {
                if(muxer.started) {
                    //Already started, can't add additional track.
                    requestStop();
                    break;
                }

                // should happen before receiving buffers
                MediaFormat newFormat = encoder.getOutputFormat();
                // The muxer starts inside addTrack once the last expected track is added; with
                // audio enabled, it also waits for the audio encoder's format.
                try {
                    if (encoder == videoCodec) {
                        videoTrackIndex = muxer.addTrack(newFormat);
                    } else {
                        audioTrackIndex = muxer.addTrack(newFormat);
                    }
                } catch (Exception ex) {
                    requestStop();
                    break;
                }

            } else if (encoderStatus < 0) {
                // let's ignore it
            } else {
                ByteBuffer encodedData = encoderOutputBuffers[encoderStatus];
                if (encodedData == null) {
                    throw new RuntimeException("encoderOutputBuffer " + encoderStatus +
                            " was null");
                }

                if ((bufferInfo.flags & MediaCodec.BUFFER_FLAG_CODEC_CONFIG) != 0) {
                    // The codec config data was pulled out and fed to the muxer
                    // when we got the INFO_OUTPUT_FORMAT_CHANGED status.  Ignore
                    // it.
                    bufferInfo.size = 0;
                }

                // Output drained before the muxer has started is released without being written,
                // so early frames are lost.
                if (bufferInfo.size != 0 && muxer.started) {

                    // adjust the ByteBuffer values to match BufferInfo
                    encodedData.position(bufferInfo.offset);
                    encodedData.limit(bufferInfo.offset + bufferInfo.size);
                    if (encoder == audioCodec) {
                        // For example, with lastAudioPtsUs at 1000000 and an incoming 990000, the
                        // sample is written at 1023219 instead.
                        if(bufferInfo.presentationTimeUs < lastAudioPtsUs) {
                            // keep audio timestamps increasing
                            bufferInfo.presentationTimeUs = lastAudioPtsUs = lastAudioPtsUs + 23219;
                        }
                        lastAudioPtsUs = bufferInfo.presentationTimeUs;
                    }

                    if (bufferInfo.presentationTimeUs < 0) {
                        bufferInfo.presentationTimeUs = 0;
                    }

                    try {
                        int trackIndex = encoder == videoCodec ? videoTrackIndex : audioTrackIndex;
                        // A write failure requests a stop and ends draining.
                        muxer.muxer.writeSampleData(trackIndex, encodedData, bufferInfo);
                    } catch (Exception e) {
                        requestStop();
                        break;
                    }
                }

                encoder.releaseOutputBuffer(encoderStatus, false);
                // finishTrack counts only when end of stream was requested; when the last track
                // finishes, it stops the muxer and releases everything.
                if ((bufferInfo.flags & MediaCodec.BUFFER_FLAG_END_OF_STREAM) != 0) {
                    if (endOfStream) {
                        muxer.finishTrack();
                    }
                    break;      // out of while
                }
            }
        }
    }

    /**
     * Configures the video encoder (and the audio encoder if audio is enabled), prepares
     * the EGL input surface, and creates the muxer for the output file.
     */
    private void configureEncoders(int frameWidth, int frameHeight, int bitRate) throws IOException
    {
        videoBufferInfo = new MediaCodec.BufferInfo();
        MediaFormat format = MediaFormat.createVideoFormat("video/avc", frameWidth, frameHeight);

        format.setInteger(MediaFormat.KEY_COLOR_FORMAT,
                MediaCodecInfo.CodecCapabilities.COLOR_FormatSurface);
        format.setInteger(MediaFormat.KEY_BIT_RATE, bitRate);
        // Frame times come from the timestamps given to drawFrame; the rate and the one-second
        // key-frame interval only configure the encoder.
        format.setInteger(MediaFormat.KEY_FRAME_RATE, 20);
        format.setInteger(MediaFormat.KEY_I_FRAME_INTERVAL, 1);

        // Create a MediaCodec encoder, and configure it with our format.  Get a Surface
        // we can use for input and wrap it with a class that handles the EGL work.
        //AVCEncoder
        videoCodec = MediaCodec.createEncoderByType(MediaFormat.MIMETYPE_VIDEO_AVC);
        videoCodec.configure(format, null, null, MediaCodec.CONFIGURE_FLAG_ENCODE);
        // MediaCodec requires the input surface to be created after configure and before start.
        inputSurface = videoCodec.createInputSurface();
        // The cast requires sharedContext to come from an EglBase14; sharing it lets this context
        // draw the caller's texture.
        eglHelper = new EglBase14((EglBase14.Context)sharedContext, EglBase.CONFIG_RECORDABLE);
        eglHelper.createSurface(inputSurface);
        videoCodec.start();

        //AUDIO
        if(audioMode != AUDIO_MODE_UNAVAILABLE) {
            audioBufferInfo = new MediaCodec.BufferInfo();
            MediaFormat audioFormat = new MediaFormat();
            audioFormat.setString(MediaFormat.KEY_MIME, MediaFormat.MIMETYPE_AUDIO_AAC);
            audioFormat.setInteger(MediaFormat.KEY_AAC_PROFILE, MediaCodecInfo.CodecProfileLevel.AACObjectLC);
            // Matches the 48 kHz mono AudioRecord in startAudioThread; the WebRTC callback passes
            // its own sample rate to computeAudioPts.
            audioFormat.setInteger(MediaFormat.KEY_SAMPLE_RATE, 48000);
            audioFormat.setInteger(MediaFormat.KEY_CHANNEL_COUNT, 1);
            audioFormat.setInteger(MediaFormat.KEY_BIT_RATE, 56000);
            audioFormat.setInteger(MediaFormat.KEY_MAX_INPUT_SIZE, 16384);

            audioCodec = MediaCodec.createEncoderByType(MediaFormat.MIMETYPE_AUDIO_AAC);
            audioCodec.configure(audioFormat, null, null, MediaCodec.CONFIGURE_FLAG_ENCODE);
            audioCodec.start();

            if(audioMode == AUDIO_MODE_INDEPENDENT) {
                startAudioThread();
            } else {
                attachAudioListener();
            }
        }

        //We're ready
        SimpleDateFormat mDateFormat = new SimpleDateFormat("yyyyMMddHHmmss", Locale.KOREA);
        // With a stored user, the name carries id, country and gender code; otherwise it carries
        // the encoded size, for example v_720x720_ followed by the timestamp.
        if(LocalUserStore.getInstance().getUser() != null) {
            User user = LocalUserStore.getInstance().getUser();
            outputPath = new File(cacheDir, "v_" + user.id + "_" + user.country + "_" + user.gender.code + "_" + mDateFormat.format(new Date()) + ".mp4").toString();
        }
        else
            outputPath = new File(cacheDir, "v_" + frameWidth + "x" + frameHeight + "_" + mDateFormat.format(new Date()) + ".mp4").toString();
        try {
            // The rethrown exception reaches initialize, whose catch releases what was already set
            // up.
            muxer = new Muxer(new File(outputPath), MediaMuxer.OutputFormat.MUXER_OUTPUT_MPEG_4);
        } catch (Exception ex) {
            throw new RuntimeException("MediaMuxer creation failed", ex);
        }

        videoTrackIndex = -1;
        audioTrackIndex = -1;

        if(listener != null) {
            listener.onMuxerReady(this);
        }
    }

    /**
     * Hooks the most recent WebRTC audio recorder if it is still reachable; with none, no audio is
     * queued.
     */
    private void attachAudioListener() {
        WeakReference<WebRtcAudioRecord> lastInstance = WebRtcAudioRecord.lastInstance;
        WebRtcAudioRecord audioRecord = null;
        if(lastInstance != null) {
            audioRecord = lastInstance.get();
        }
        if(audioRecord != null) {
            final WebRtcAudioRecord audioRecordRef = audioRecord;
            audioRecord.listener = (audioData, sampleRate) -> {
                if(released) {
                    audioRecordRef.listener = null;
                } else if(audioCodec != null && muxer != null) {
                    // endOfStream is read once, so queueing and draining in one callback agree
                    // even if another thread sets it meanwhile. When finishing, the end-of-stream
                    // buffer is queued first so the blocking drain can reach it, and then the
                    // callback unhooks itself.
                    boolean finishing = endOfStream;
                    if (finishing) {
                        queueAudio(audioData, sampleRate, true);
                    }
                    drainEncoder(audioCodec, audioBufferInfo, finishing);
                    if (!finishing) {
                        queueAudio(audioData, sampleRate, false);
                    } else {
                        audioRecordRef.listener = null;
                    }
                }
            };
        }
    }

    /**
     * Records 16-bit mono microphone audio at 48 kHz on a new thread. It follows the same
     * finishing order as attachAudioListener and ends when released is set or end of stream has
     * been drained.
     */
    private void startAudioThread() {
        new Thread(new Runnable() {
            @Override
            public void run() {
                int minBufferSize = AudioRecord.getMinBufferSize(48000, AudioFormat.CHANNEL_IN_MONO, AudioFormat.ENCODING_PCM_16BIT);
                AudioRecord record = new AudioRecord(MediaRecorder.AudioSource.VOICE_COMMUNICATION, 48000, AudioFormat.CHANNEL_IN_MONO, AudioFormat.ENCODING_PCM_16BIT, minBufferSize);
                record.startRecording();
                while(!released) {
                    if(audioCodec != null && muxer != null) {
                        boolean finishing = endOfStream;
                        if (finishing) {
                            readAndQueueAudio(record, true);
                        }
                        drainEncoder(audioCodec, audioBufferInfo, finishing);
                        if (!finishing) {
                            readAndQueueAudio(record, false);
                        }
                        if(finishing) {
                            record.stop();
                            record.release();
                            return;
                        }
                    }
                }
                record.stop();
                record.release();
            }

            private void readAndQueueAudio(AudioRecord record, boolean finishing) {
                if(audioCodec != null) {
                    try {
                        ByteBuffer[] inputBuffers = audioCodec.getInputBuffers();
                        // A timeout of -1 waits without limit for a free input buffer.
                        int inputBufIndex = audioCodec.dequeueInputBuffer(-1);
                        if (inputBufIndex >= 0) {
                            ByteBuffer inputBuffer = inputBuffers[inputBufIndex];
                            inputBuffer.clear();
                            audioReadSize = record.read(inputBuffer, 2048);

                            audioPtsUs = System.nanoTime() / 1000;
                            // For example, 2048 bytes is 1024 samples, which at 48000 Hz covers
                            // 21333 us.
                            audioPtsUs = computeAudioPts(audioPtsUs, audioReadSize / 2, 48000);

                            if (finishing) {
                                audioCodec.queueInputBuffer(inputBufIndex, 0, audioReadSize, audioPtsUs, MediaCodec.BUFFER_FLAG_END_OF_STREAM);
                            } else {
                                audioCodec.queueInputBuffer(inputBufIndex, 0, audioReadSize, audioPtsUs, 0);
                            }
                        }
                    } catch (Throwable t) {
                        t.printStackTrace();
                    }
                }
            }
        }).start();
    }

    //Copies PCM data delivered by the WebRTC audio callback into the audio encoder
    public void queueAudio(ByteBuffer inputBufferData, int sampleRate, boolean finishing) {
        //AUDIO
        if(audioCodec != null){
            try {
                ByteBuffer[] inputBuffers = audioCodec.getInputBuffers();
                int inputBufIndex = audioCodec.dequeueInputBuffer(-1);
                if (inputBufIndex >= 0) {
                    ByteBuffer inputBuffer = inputBuffers[inputBufIndex];
                    inputBuffer.clear();

                    // Both positions are restored after the copy, so the caller's buffer is left
                    // as it was and the codec buffer starts at 0.
                    int inputBufferLimitPosition = inputBuffer.position();
                    int inputBufferDataPosition = inputBufferData.position();

                    inputBuffer.put(inputBufferData); //put audio data
                    inputBuffer.position(inputBufferLimitPosition);
                    inputBufferData.position(inputBufferDataPosition);
                    // The queued size is the source buffer's whole capacity, not just its
                    // remaining bytes.
                    audioReadSize = inputBufferData.capacity();

                    audioPtsUs = System.nanoTime() / 1000;
                    audioPtsUs = computeAudioPts(audioPtsUs, audioReadSize / 2, sampleRate); //avoid PTS jitter by compensating for drift

                    if(finishing) {
                        audioCodec.queueInputBuffer(inputBufIndex, 0, audioReadSize, audioPtsUs, MediaCodec.BUFFER_FLAG_END_OF_STREAM);
                    } else {
                        audioCodec.queueInputBuffer(inputBufIndex, 0, audioReadSize, audioPtsUs, 0);
                    }
                }
            } catch (Throwable t) {
                t.printStackTrace();
            }
        }
    }

    /**
     * Example at 1024 samples and 48000 Hz (21333 us per buffer). A first call at 1000000 us sets
     * the base to 978667 and returns it. A call at 1025000 returns 978667 + 21333 = 1000000, since
     * the clock is only 3667 us ahead. A call at 1200000 is 157334 us ahead, at least twice the
     * buffer length, so it restarts from 1178667. A clock behind the computed time never causes a
     * reset.
     */
    private long computeAudioPts(long ptsUs, long numSamples, int sampleRate) {
        // Derives the timestamp from a base PTS plus the number of samples queued so far,
        // instead of using the wall clock of each buffer directly.
        long bufferDurationUs = 1000000L * numSamples / sampleRate;
        long bufferStartUs = ptsUs - bufferDurationUs; // start time of this buffer
        // numSamples of zero leaves the count at zero, so the next call takes a new base again.
        if (audioSampleCount == 0) {
            audioBasePtsUs = bufferStartUs;
            audioSampleCount = 0;
        }
        long computedPtsUs = audioBasePtsUs + 1000000L * audioSampleCount / sampleRate;
        long diff = bufferStartUs - computedPtsUs;
        if (diff >= bufferDurationUs * 2) {
            // The computed timestamp lags too far behind System.nanoTime(); reset the base.
            audioBasePtsUs = bufferStartUs;
            audioSampleCount = 0;
            computedPtsUs = audioBasePtsUs;
        }
        audioSampleCount += numSamples;
        return computedPtsUs;
    }

    /**
     * Shared by the video and audio drain paths; addTrack and finishTrack count under lock, so the
     * MediaMuxer starts after the last expected track is added and stops after the last track
     * finishes.
     */
    class Muxer {

        // Wraps a MediaMuxer object, encapsulating muxer state.
        MediaMuxer muxer;
        boolean started = false;
        int addedTracks = 0;
        int finishedTracks = 0;
        final int trackCount;
        final Object lock = new Object();

        /**
         * Creates muxer
         */
        public Muxer(File  outputFile, int format) throws IOException {
            muxer = new MediaMuxer(outputFile.toString(), format);
            // Two tracks when audio is enabled, otherwise video only.
            trackCount = audioMode != AUDIO_MODE_UNAVAILABLE ? 2 : 1;
        }

        public int addTrack(MediaFormat format) {
            synchronized (lock) {
                addedTracks++;
                int track = muxer.addTrack(format);
                if(addedTracks == trackCount) {
                    muxer.start();
                    started = true;
                }

                return track;
            }
        }

        public void finishTrack() {
            synchronized (lock) {
                finishedTracks++;
                if(finishedTracks == trackCount) {
                    stopMuxer();
                }
            }
        }

        /**
         * Read without the lock; stopMuxer uses it only for a warning.
         */
        public boolean allTracksFinished() {
            return finishedTracks == trackCount;
        }

        /**
         * Holds the lock when reached from finishTrack but not when reached from stop(). Stop and
         * release are tried separately, so a failed stop still releases. Any failure marks the
         * recording as stopped before releaseResources reports it.
         */
        public void stopMuxer() {
            if (muxer != null) {
                if(!allTracksFinished()) {
                    Log.e("VVIDRecorder", "Stopping Muxer before all tracks added!");
                }
                if(!started) {
                    Log.e("VVIDRecorder", "Stopping Muxer before it was started");
                }

                boolean failed = false;
                try {
                    muxer.stop();
                } catch (Exception e) {
                    failed = true;
                }
                try {
                    muxer.release();
                } catch (Exception e) {
                    failed = true;
                }
                // With muxer cleared, later calls do nothing, and stop() goes straight to
                // releaseResources.
                muxer = null;
                started = false;
                addedTracks = 0;
                finishedTracks = 0;
                if (failed) {
                    requestStop();
                }
                VideoRecorder.this.releaseResources();
            }
        }
    }
}
