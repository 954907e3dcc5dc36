/*
 * Copies one stream into another in chunks of up to 4096 bytes until the input ends, and returns
 * the total number of bytes copied. Neither stream is closed or flushed here.
 */
package live.vvid.util;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

public class StreamUtils {
    public static long copy(InputStream from, OutputStream to)
            throws IOException {
        byte[] buf = new byte[0x1000]; // 4K
        long total = 0;
        while (true) {
            int r = from.read(buf);
            if (r == -1) {
                break;
            }
            to.write(buf, 0, r);
            total += r;
        }
        return total;
    }
}
