package live.vvid.util;

import android.support.annotation.StringRes;
import android.widget.Toast;

import live.vvid.application.GlobalApplication;

/**
 * Short toasts on the application context. show is the same as showToast; both names are in use.
 */
public class ToastUtils {
    public static void showToast(String message) {
        Toast.makeText(GlobalApplication.context, message, Toast.LENGTH_SHORT).show();
    }

    public static void showToast(@StringRes int resId) {
        showToast(GlobalApplication.context.getString(resId));
    }

    public static void show(String message) {
        showToast(message);
    }

    public static void show(@StringRes int resId) {
        showToast(resId);
    }
}
