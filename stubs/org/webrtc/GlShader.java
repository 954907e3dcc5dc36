// Stands in for WebRTC's org.webrtc.GlShader: keeps the shader sources and names uniforms without compiling anything.
package org.webrtc;

import java.nio.FloatBuffer;
import java.util.HashMap;
import java.util.Map;

public class GlShader {
    private final Map<String, Integer> locations = new HashMap<>();
    private boolean released;

    /**
     * The sources are ignored; WebRTC compiles and links them here and throws on failure.
     */
    public GlShader(String vertexSource, String fragmentSource) {
    }

    /**
     * Each name gets its own location, the same one on every call.
     */
    public int getUniformLocation(String label) {
        Integer location = locations.get(label);
        if (location == null) {
            location = locations.size();
            locations.put(label, location);
        }
        return location;
    }

    public void setVertexAttribArray(String label, int dimension, FloatBuffer buffer) {
    }

    public void useProgram() {
        if (released) {
            throw new RuntimeException("The program has been released");
        }
    }

    public void release() {
        released = true;
    }
}
