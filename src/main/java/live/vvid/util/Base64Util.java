/*
 * Wraps Android Base64 so that encoded output has no line breaks, while decoding accepts input
 * that has them; malformed input makes decode throw IllegalArgumentException.
 */
package live.vvid.util;

import android.util.Base64;

/**
 * Base64: encoding writes no line breaks; decoding accepts them.
 */
public class Base64Util {
    public static byte[] encode(byte[] data) {
        return Base64.encode(data, Base64.NO_WRAP);
    }

    public static byte[] decode(String text) {
        return Base64.decode(text, Base64.DEFAULT);
    }
}
