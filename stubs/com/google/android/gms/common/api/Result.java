// Stand-in for com.google.android.gms.common.api.Result (Google Play services, not served).
package com.google.android.gms.common.api;

public interface Result {
    Status getStatus();
}
