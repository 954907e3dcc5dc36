/*
 * Shows short toasts using the application context, from a string or a string resource.
 */
package live.vvid.util;

import android.support.annotation.StringRes;
import android.widget.Toast;

import live.vvid.application.GlobalApplication;

/**
 * Short toasts on the application context.
 */
public class ToastUtils {
    public static void show(String message) {
        // Toast.makeText needs a thread with a Looper, so callers use the main thread.
        Toast.makeText(GlobalApplication.context, message, Toast.LENGTH_SHORT).show();
    }

    public static void show(@StringRes int resId) {
        show(GlobalApplication.context.getString(resId));
    }
}
