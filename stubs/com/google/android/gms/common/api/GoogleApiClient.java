// Stand-in for com.google.android.gms.common.api.GoogleApiClient (Google Play services base: served, but its client connects only through the Play services app): connects locally, with no Play services.
package com.google.android.gms.common.api;

import android.app.Activity;
import android.app.Application;
import android.content.Context;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.support.v4.app.FragmentActivity;

import com.google.android.gms.common.ConnectionResult;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * A client whose APIs are the stand-ins beside it, so connecting always succeeds. When auto-managed,
 * it connects as its activity starts and disconnects as it stops; connection callbacks are told on
 * the main thread.
 */
public class GoogleApiClient {
    private final Context context;
    private final Map<Api<?>, Object> apiOptions;
    private final List<ConnectionCallbacks> connectionCallbacks;
    private final Handler mainHandler = new Handler(Looper.getMainLooper());
    private volatile boolean connected;

    public interface ConnectionCallbacks {
        void onConnected(Bundle connectionHint);

        void onConnectionSuspended(int cause);
    }

    public interface OnConnectionFailedListener {
        void onConnectionFailed(ConnectionResult result);
    }

    private GoogleApiClient(Context context, Map<Api<?>, Object> apiOptions, List<ConnectionCallbacks> connectionCallbacks) {
        this.context = context;
        this.apiOptions = apiOptions;
        this.connectionCallbacks = connectionCallbacks;
    }

    public Context getContext() {
        return context;
    }

    /**
     * The options the client was built with for the given API, or null.
     */
    @SuppressWarnings("unchecked")
    public <O> O getApiOptions(Api<O> api) {
        return (O) apiOptions.get(api);
    }

    public boolean isConnected() {
        return connected;
    }

    public void connect() {
        // Connected at once, before any callback runs; the real client stays unconnected until
        // Play services answers, and may fail.
        connected = true;
        for (ConnectionCallbacks callbacks : connectionCallbacks) {
            mainHandler.post(() -> {
                if (connected) {
                    callbacks.onConnected(null);
                }
            });
        }
    }

    public void disconnect() {
        connected = false;
    }

    public static final class Builder {
        private final Context context;
        private final Map<Api<?>, Object> apiOptions = new HashMap<>();
        private final List<ConnectionCallbacks> connectionCallbacks = new ArrayList<>();
        private FragmentActivity autoManageActivity;

        public Builder(Context context) {
            this.context = context;
        }

        /**
         * The client connects when the activity starts and disconnects when it stops. It never
         * fails to connect, so the listener is not called.
         */
        public Builder enableAutoManage(FragmentActivity activity, OnConnectionFailedListener listener) {
            // Nothing stops a second auto-managed client on the same activity, which the real
            // builder rejects unless given another client id.
            autoManageActivity = activity;
            return this;
        }

        public Builder addConnectionCallbacks(ConnectionCallbacks callbacks) {
            connectionCallbacks.add(callbacks);
            return this;
        }

        public Builder addApi(Api<?> api) {
            apiOptions.put(api, null);
            return this;
        }

        public <O> Builder addApi(Api<O> api, O options) {
            apiOptions.put(api, options);
            return this;
        }

        public GoogleApiClient build() {
            // No API is required here; the real build() rejects a builder with none added.
            GoogleApiClient client = new GoogleApiClient(context, apiOptions, connectionCallbacks);
            if (autoManageActivity != null) {
                autoManage(client, autoManageActivity);
            }
            return client;
        }

        private static void autoManage(GoogleApiClient client, FragmentActivity managed) {
            Application application = managed.getApplication();
            application.registerActivityLifecycleCallbacks(new Application.ActivityLifecycleCallbacks() {
                @Override
                public void onActivityStarted(Activity activity) {
                    if (activity == managed) client.connect();
                }

                @Override
                public void onActivityStopped(Activity activity) {
                    if (activity == managed) client.disconnect();
                }

                @Override
                public void onActivityDestroyed(Activity activity) {
                    if (activity == managed) application.unregisterActivityLifecycleCallbacks(this);
                }

                @Override
                public void onActivityCreated(Activity activity, Bundle savedInstanceState) {
                }

                @Override
                public void onActivityResumed(Activity activity) {
                }

                @Override
                public void onActivityPaused(Activity activity) {
                }

                @Override
                public void onActivitySaveInstanceState(Activity activity, Bundle outState) {
                }
            });
        }
    }
}
