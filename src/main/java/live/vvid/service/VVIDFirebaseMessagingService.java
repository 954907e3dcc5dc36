/*
 * Receives Firebase messages and passes the JSON in the data payload's "json" entry to
 * PushDataHandler. Messages with an empty data map or no "json" entry are not passed on, and
 * malformed JSON is printed and dropped. A notification part is only logged, never handled.
 */
package live.vvid.service;

import android.util.Log;

import com.google.firebase.messaging.FirebaseMessagingService;
import com.google.firebase.messaging.RemoteMessage;

import live.vvid.event.PushDataHandler;

import org.json.JSONException;
import org.json.JSONObject;

public class VVIDFirebaseMessagingService extends FirebaseMessagingService {

    @Override
    public void onMessageReceived(RemoteMessage remoteMessage) {
        Log.d("VVID-FMS", "From: " + remoteMessage.getFrom());

        if (remoteMessage.getData().size() > 0) {
            Log.d("VVID-FMS", "Message data payload: " + remoteMessage.getData());

            String jsonData = remoteMessage.getData().get("json");
            if (jsonData == null) return;

            try {
                PushDataHandler.handle(new JSONObject(jsonData));
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }

        if (remoteMessage.getNotification() != null) {
            Log.d("VVID-FMS", "Message Notification Body: " + remoteMessage.getNotification().getBody());
        }
    }
}
