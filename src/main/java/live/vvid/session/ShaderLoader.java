/*
 * Loads named shader sources from the app assets, decrypts them with AesCipher and caches the text
 * by name. init must be called before loadShader, which dereferences contextRef directly.
 */
package live.vvid.session;

import android.content.Context;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.lang.ref.WeakReference;
import java.util.HashMap;

import live.vvid.util.AesCipher;
import live.vvid.util.StreamUtils;

public class ShaderLoader {
    private static WeakReference<Context> contextRef;
    private static HashMap<String, String> shaderCache = new HashMap<>();

    public static void init(Context context) {
        contextRef = new WeakReference<>(context);
    }

    public static String loadShader(String name) {
        String shader = shaderCache.get(name);
        if (shader != null)
            return shader;
        // A collected context returns null without caching, so a later call can retry after init.
        Context context = contextRef.get();
        if (context == null)
            return null;

        try (InputStream inputStream = context.getAssets().open("shader/" + name)) {
            ByteArrayOutputStream output = new ByteArrayOutputStream();
            StreamUtils.copy(inputStream, output);
            output.flush();

            byte[] encoded = output.toByteArray();
            byte[] decoded = new AesCipher().decryptBytes(encoded);
            // Decoded with the platform default charset. An I/O failure while reading returns null
            // and leaves the cache unchanged.
            shader = new String(decoded);
            shaderCache.put(name, shader);
            return shader;
        } catch (IOException ignored) {
        }

        return null;
    }
}
