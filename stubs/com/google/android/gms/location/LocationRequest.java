// Stand-in for com.google.android.gms.location.LocationRequest (Google Play services location, not served).
package com.google.android.gms.location;

/**
 * The stand-in location API reports the last known fix once, so neither priority nor interval
 * changes what it reports.
 */
public final class LocationRequest {
    public static final int PRIORITY_BALANCED_POWER_ACCURACY = 102;

    private LocationRequest() {
    }

    public static LocationRequest create() {
        return new LocationRequest();
    }

    /**
     * Drops any value here; the real class stores it and rejects an unknown priority.
     */
    public LocationRequest setPriority(int priority) {
        return this;
    }

    public LocationRequest setInterval(long millis) {
        return this;
    }
}
