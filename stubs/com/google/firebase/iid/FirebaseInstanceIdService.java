// Stand-in for com.google.firebase.iid.FirebaseInstanceIdService (Firebase Instance ID, not served): the base service the app extends.
package com.google.firebase.iid;

import android.app.Service;
import android.content.Intent;
import android.os.IBinder;

/**
 * Base of the app's token service. The stand-in token never changes, so nothing calls
 * {@link #onTokenRefresh()} but a subclass or a test.
 */
public class FirebaseInstanceIdService extends Service {

    public void onTokenRefresh() {
    }

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }
}
