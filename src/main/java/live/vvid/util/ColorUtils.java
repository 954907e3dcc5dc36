/*
 * Builds colours from hue seeds: hueColor wraps any seed, even a negative one, into 0..359 and
 * uses a fixed saturation of 0.6 and value of 0.9. Gradients and random colours are built on that.
 */
package live.vvid.util;

import android.graphics.Color;
import android.graphics.drawable.GradientDrawable;
import android.support.v4.content.ContextCompat;

import java.util.Random;

import live.vvid.R;
import live.vvid.application.GlobalApplication;

/**
 * Colours made from a hue: a seed stands for the hue seed mod 360.
 */
public class ColorUtils {
    private static final Random random = new Random();

    public static int getThemeColor() {
        return ContextCompat.getColor(GlobalApplication.context, R.color.colorPrimary);
    }

    /**
     * The hue step degrees further on, as a seed in 0..359.
     */
    public static int nextHue(int seed, int step) {
        // The first modulo can be negative; adding 360 and taking the modulo again fixes that. For
        // example, seed 10 and step -30 give -20, then 340; seed 350 and step 20 give 10.
        return ((seed + step) % 360 + 360) % 360;
    }

    /**
     * A gradient from the seed's hue to the hue hueSpan degrees further on.
     */
    public static GradientDrawable createGradient(int seed, int hueSpan, GradientDrawable.Orientation orientation) {
        // seed + hueSpan may go past 359, since hueColor wraps it.
        return new GradientDrawable(orientation, new int[]{hueColor(seed), hueColor(seed + hueSpan)});
    }

    /**
     * An opaque colour of random hue.
     */
    public static int randomColor() {
        // One shared Random serves every call.
        return hueColor(random.nextInt(360));
    }

    private static int hueColor(int seed) {
        // For example, seed -30 becomes (-30 + 360) % 360 = 330, and seed 400 becomes 40.
        return Color.HSVToColor(new float[]{(seed % 360 + 360) % 360, 0.6f, 0.9f});
    }
}
