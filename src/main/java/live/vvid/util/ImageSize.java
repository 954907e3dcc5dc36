/*
 * Immutable width and height pair with value equality, so it can serve as a map key. It prints as
 * "WxH", and its parser accepts either "W*H" or "WxH".
 */
package live.vvid.util;

public final class ImageSize {
    private final int width;
    private final int height;

    public ImageSize(int width, int height) {
        this.width = width;
        this.height = height;
    }

    @Override public int hashCode() {
        // Swaps the high and low 16-bit halves of width, then XORs in height; for 640x480 that is
        // 41943040 ^ 480 = 41943520.
        return (width << 16 | width >>> 16) ^ height;
    }

    public int getWidth() {
        return width;
    }

    public int getHeight() {
        return height;
    }

    @Override public boolean equals(Object obj) {
        if (obj == null) {
            return false;
        }
        if (this == obj){
            return true;
        }
        if (obj instanceof ImageSize) {
            ImageSize another = (ImageSize) obj;
            return width == another.width && height == another.height;
        }
        return false;
    }

    @Override
    public String toString() {
        return width + "x" + height;
    }

    private static NumberFormatException invalidSize(String s) {
        throw new NumberFormatException("Invalid Size: \"" + s + "\"");
    }

    public static ImageSize parse(String string) {
        if (string == null) {
            throw new NullPointerException("string must not be null");
        }
        // An asterisk takes precedence, and the first 'x' is used only when there is no asterisk,
        // so "640x480" and "640*480" both give 640 by 480.
        int sep_ind = string.indexOf('*');
        if (sep_ind < 0) sep_ind = string.indexOf('x');
        if (sep_ind < 0) throw invalidSize(string);
        try {
            return new ImageSize(
                    Integer.parseInt(string.substring(0, sep_ind)),
                    Integer.parseInt(string.substring(sep_ind + 1)));
        } catch (NumberFormatException e) {
            throw invalidSize(string);
        }
    }
}
