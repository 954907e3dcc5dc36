/*
 * Runs once per process before any activity and fills the static fields the rest of the app reads:
 * the application as instance and as context, and a handler on the main looper. It then sets
 * memory and disk caching as the image loader's default and starts the other SDKs. Its helpers let
 * any thread hand work to the main thread or to AsyncTask's shared pool.
 */
package live.vvid.application;

import android.app.Application;
import android.content.Context;
import android.content.SharedPreferences;
import android.os.AsyncTask;
import android.os.Handler;
import android.os.Looper;
import android.preference.PreferenceManager;

import com.facebook.FacebookSdk;
import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.ImageLoaderConfiguration;
import com.tapjoy.Tapjoy;

import live.vvid.R;
import live.vvid.session.ShaderLoader;

/**
 * The application named in the manifest. It keeps the process-wide context and main-thread
 * handler, and sets up the image loader, the shader loader, the Facebook SDK and Tapjoy before
 * any activity starts.
 */
public class GlobalApplication extends Application {
    public static GlobalApplication instance;
    public static Context context;
    /**
     * Posts to the main thread.
     */
    public static Handler handler;

    @Override
    public void onCreate() {
        super.onCreate();
        // The statics are set first, because the setup calls below and any later static reader,
        // such as getPreferences, need the context.
        instance = this;
        context = this;
        handler = new Handler(Looper.getMainLooper());

        // Images are kept in memory and on disk unless a caller passes its own options.
        DisplayImageOptions options = new DisplayImageOptions.Builder()
                .cacheInMemory(true)
                .cacheOnDisk(true)
                .build();
        ImageLoader.getInstance().init(new ImageLoaderConfiguration.Builder(this)
                .defaultDisplayImageOptions(options)
                .build());

        ShaderLoader.init(this);
        FacebookSdk.sdkInitialize(this);
        // Settings asks Tapjoy for free-coin offers once it is connected.
        Tapjoy.connect(this, getString(R.string.tapjoy_sdk_key));
    }

    /**
     * The default preferences of the app. Logout clears all of them.
     */
    public static SharedPreferences getPreferences() {
        return PreferenceManager.getDefaultSharedPreferences(context);
    }

    /**
     * Runs the task at once when called on the main thread, else posts it there.
     */
    public static void runOnUiThread(Runnable runnable) {
        // Comparing loopers tells whether the caller is already on the main thread. Running inline
        // there keeps the order of calls the caller made.
        if (Looper.myLooper() == Looper.getMainLooper()) {
            runnable.run();
        } else {
            handler.post(runnable);
        }
    }

    public static void runInBackground(Runnable runnable) {
        // The shared pool runs tasks in parallel, so two tasks given here may overlap and finish
        // in any order.
        AsyncTask.THREAD_POOL_EXECUTOR.execute(runnable);
    }
}
