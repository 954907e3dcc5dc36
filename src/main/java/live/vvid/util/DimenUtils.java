/*
 * Converts dp and sp to whole pixels using the display metrics of the given context, or of
 * GlobalApplication.context when none is passed. Results are truncated: 10dp at density 2.625 is
 * 26.25, which becomes 26.
 */
package live.vvid.util;

import android.content.Context;
import android.util.TypedValue;

import live.vvid.application.GlobalApplication;

public class DimenUtils {
    public static int dpToPx(float dp) {
        return dpToPx(null, dp);
    }

    public static int dpToPx(Context context, float dp) {
        if(context == null) context = GlobalApplication.context;

        return (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP,
                dp, context.getResources().getDisplayMetrics());
    }

    public static int spToPx(float sp) {
        return (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_SP,
                sp, GlobalApplication.context.getResources().getDisplayMetrics());
    }
}
