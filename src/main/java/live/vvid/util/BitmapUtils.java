/*
 * Resizes bitmaps to the system size for a notification's large icon, using the application
 * context for resources.
 */
package live.vvid.util;

import android.content.res.Resources;
import android.graphics.Bitmap;

import live.vvid.application.GlobalApplication;

public class BitmapUtils {
    /**
     * Scales the bitmap to the size of a notification's large icon.
     */
    public static Bitmap toIcon(Bitmap bitmap) {
        Resources resources = GlobalApplication.context.getResources();
        int width = resources.getDimensionPixelSize(android.R.dimen.notification_large_icon_width);
        int height = resources.getDimensionPixelSize(android.R.dimen.notification_large_icon_height);
        // The bitmap is stretched to exactly this width and height, with filtering, so a source
        // with a different aspect ratio is distorted.
        return Bitmap.createScaledBitmap(bitmap, width, height, true);
    }
}
