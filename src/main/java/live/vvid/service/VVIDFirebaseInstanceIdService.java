/*
 * When Firebase refreshes the instance token, this runs PushTokenApi, but only if LocalUserStore
 * already holds a token. Otherwise nothing is sent.
 */
package live.vvid.service;

import com.google.firebase.iid.FirebaseInstanceIdService;

import live.vvid.api.PushTokenApi;
import live.vvid.prefs.LocalUserStore;

public class VVIDFirebaseInstanceIdService extends FirebaseInstanceIdService {

    @Override
    public void onTokenRefresh() {
        if(LocalUserStore.getInstance().getToken() != null) {
            new PushTokenApi().execute(null, null);
        }
    }
}
