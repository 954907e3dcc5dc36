// Stand-in for com.facebook.FacebookSdk (Facebook SDK core: served, but its login and Graph requests need Facebook's servers): keeps the application context it is given.
package com.facebook;

import android.content.Context;

import java.io.File;

/**
 * Keeps the application context given at initialization; the app's package name serves as the
 * app id.
 */
public final class FacebookSdk {
    private static volatile Context applicationContext;

    private FacebookSdk() {
    }

    /**
     * Only keeps the context; the real SDK also loads its settings from the app's manifest.
     */
    public static void sdkInitialize(Context context) {
        applicationContext = context.getApplicationContext();
    }

    public static String getApplicationId() {
        return getApplicationContext().getPackageName();
    }

    public static Context getApplicationContext() {
        if (applicationContext == null) {
            throw new FacebookException("The SDK has not been initialized, make sure to call FacebookSdk.sdkInitialize() first.");
        }
        return applicationContext;
    }

    public static File getCacheDir() {
        return getApplicationContext().getCacheDir();
    }
}
