// Stand-in for com.google.android.gms.location.FusedLocationProviderApi (Google Play services location, not served): reports Android's last fix.
package com.google.android.gms.location;

import android.content.Context;
import android.location.Location;
import android.location.LocationManager;
import android.os.Handler;
import android.os.Looper;

import com.google.android.gms.common.api.GoogleApiClient;

/**
 * Reports the newest last known fix of Android's LocationManager, over all its providers, once
 * and on the main thread; when there is none, it reports nothing.
 */
public class FusedLocationProviderApi {

    /**
     * The request is ignored here, while the real Fused API keeps sending locations at the
     * request's priority and interval until updates are removed.
     */
    public void requestLocationUpdates(GoogleApiClient client, LocationRequest request, LocationListener listener) {
        LocationManager locationManager = (LocationManager) client.getContext().getSystemService(Context.LOCATION_SERVICE);
        Location newest = null;
        for (String provider : locationManager.getAllProviders()) {
            Location location = locationManager.getLastKnownLocation(provider);
            if (location != null && (newest == null || location.getTime() > newest.getTime())) {
                newest = location;
            }
        }
        if (newest != null) {
            Location fix = newest;
            new Handler(Looper.getMainLooper()).post(() -> listener.onLocationChanged(fix));
        }
    }

    /**
     * Nothing to stop: the last fix is reported once.
     */
    public void removeLocationUpdates(GoogleApiClient client, LocationListener listener) {
    }
}
