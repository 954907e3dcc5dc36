// Stands in for WebRTC's org.webrtc.GlUtil: hands out texture ids and buffers without a GL context.
package org.webrtc;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.FloatBuffer;
import java.util.concurrent.atomic.AtomicInteger;

public class GlUtil {
    /**
     * Source of the ids that textures and frame buffers get in place of GL names.
     */
    static final AtomicInteger nextId = new AtomicInteger(1);

    /**
     * There is no GL, so there is never an error to report.
     */
    public static void checkNoGLES2Error(String msg) {
    }

    public static FloatBuffer createFloatBuffer(float[] coords) {
        FloatBuffer buffer = ByteBuffer.allocateDirect(coords.length * 4)
                .order(ByteOrder.nativeOrder()).asFloatBuffer();
        buffer.put(coords);
        buffer.position(0);
        return buffer;
    }

    public static int generateTexture(int target) {
        // This returns a counter value; WebRTC makes a GL texture and sets its filtering.
        return nextId.getAndIncrement();
    }
}
