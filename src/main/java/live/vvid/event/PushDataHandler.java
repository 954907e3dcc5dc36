/*
 * Routes a parsed push JSON object by its "type" field. Each recognized type becomes a typed event
 * posted on the default EventBus. Pushes with no type, and the like, friendRequest and chatlog
 * types, also raise a system notification; match signalling types only post events.
 * showNotification checks the title, the message and the user's alarm setting, optionally loads an
 * image from the url, and then hands off to postNotification to build and show the notification. A
 * type that matches no branch is dropped without logging.
 */
package live.vvid.event;

import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.media.RingtoneManager;
import android.net.Uri;
import android.support.v4.app.NotificationCompat;
import android.util.Log;
import android.view.View;

import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.assist.FailReason;
import com.nostra13.universalimageloader.core.listener.ImageLoadingListener;

import live.vvid.R;
import live.vvid.activity.MainActivity;
import live.vvid.api.FinishMatch;
import live.vvid.application.GlobalApplication;
import live.vvid.event.match.MatchMessageEvent;
import live.vvid.event.push.CandidateEvent;
import live.vvid.event.push.ConnectedEvent;
import live.vvid.event.push.FinishedEvent;
import live.vvid.event.push.FriendRequestEvent;
import live.vvid.event.push.HeartEvent;
import live.vvid.event.push.MatchedEvent;
import live.vvid.event.push.RemoveCandidatesEvent;
import live.vvid.event.push.SessionDescriptionEvent;
import live.vvid.model.Match;
import live.vvid.model.Message;
import live.vvid.prefs.LocalUserStore;
import live.vvid.util.BitmapUtils;
import live.vvid.util.IceCandidateJson;
import live.vvid.util.JsonUtils;
import live.vvid.util.Logger;

import org.greenrobot.eventbus.EventBus;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.webrtc.IceCandidate;
import org.webrtc.SessionDescription;

public class PushDataHandler {

    /**
     * Throws JSONException when a required field is absent or malformed: candidates for
     * remove-candidates, an entry of that array, or sdp for offer and answer. Other fields use opt
     * lookups, so an absent match id becomes -1, or 0 for match_message.
     */
    public static void handle(JSONObject push) throws JSONException {

        Logger.debug(push.toString());

        String type = JsonUtils.optString(push, "type");
        // A push without a type is treated as a plain notification only; no event is posted for
        // it.
        if (type == null || type.length() == 0) {
            Log.e("PushEventHandler", "no type: " + push.toString());

            showNotification(JsonUtils.optString(push, "title"), JsonUtils.optString(push,
                    "message"), JsonUtils.optString(push, "url"));

        } else if (type.equals("like")) {

            // The event payload sits in the nested "extra" object, while the notification text and
            // image url sit at the top level of the push.
            EventBus.getDefault().post(HeartEvent.fromJson(push.optJSONObject("extra")));

            showNotification(JsonUtils.optString(push, "title"), JsonUtils.optString(push,
                    "message"), JsonUtils.optString(push, "url"));
        } else if (type.equals("friendRequest")) {

            EventBus.getDefault().post(FriendRequestEvent.fromJson(push.optJSONObject("extra")));

            showNotification(JsonUtils.optString(push, "title"), JsonUtils.optString(push,
                    "message"), JsonUtils.optString(push, "url"));
        } else if (type.equals("chatlog")) {
            Message chatLog = Message.fromJson(
                    push.optJSONObject("extra")
            );

            EventBus.getDefault().post(new ChatLogEvent(chatLog));
            showNotification(JsonUtils.optString(push, "title"), JsonUtils.optString(push,
                    "message"), JsonUtils.optString(push, "url"));
        } else if (type.equals("match_message")) {
            // The message object is forwarded unparsed; an absent match_id defaults to 0 here, not
            // -1 as in the signalling branches below.
            EventBus.getDefault().post(
                    new MatchMessageEvent(
                            push.optInt("match_id"),
                            push.optJSONObject("message")
                    )
            );


        } else if (type.equals("connected")) {
            EventBus.getDefault().post(new ConnectedEvent());

        } else if (type.equals("matched")) {
            Match match = Match.fromJson(push.optJSONObject("match"));
            EventBus.getDefault().post(new MatchedEvent(match));

        } else if (type.equals("candidate")) {
            // A single candidate is parsed from the push object itself rather than from a nested
            // field.
            EventBus.getDefault().post(
                    new CandidateEvent(
                            push.optInt("match_id", -1),
                            IceCandidateJson.fromJson(push)
                    )
            );

        } else if (type.equals("remove-candidates")) {
            // getJSONArray throws if candidates is missing, which aborts the whole call. Each
            // entry becomes one IceCandidate at the same index, so three entries give a
            // three-element array.
            JSONArray candidates = push.getJSONArray("candidates");
            IceCandidate[] iceCandidates = new IceCandidate[candidates.length()];
            for (int i = 0; i < candidates.length(); i++) {
                iceCandidates[i] = IceCandidateJson.fromJson(candidates.getJSONObject(i));
            }
            EventBus.getDefault().post(new RemoveCandidatesEvent(push.optInt("match_id", -1),
                    iceCandidates));

        } else if (type.equals("answer") || type.equals("offer")) {
            // The type string doubles as the SDP type: only "offer" or "answer" reach this branch,
            // and fromCanonicalForm maps each to its enum value.
            SessionDescription sdp = new SessionDescription(
                    SessionDescription.Type.fromCanonicalForm(type),
                    push.getString("sdp"));
            EventBus.getDefault().post(
                    new SessionDescriptionEvent(
                            push.optInt("match_id", -1),
                            sdp
                    )
            );
        } else if (type.equals("finished")) {
            // A finished push is always tagged GOT_FINISHED, whatever else it contains.
            EventBus.getDefault().post(new FinishedEvent(
                    push.optInt("match_id", -1),
                    FinishMatch.FinishReason.GOT_FINISHED

            ));

        }
    }

    /**
     * Shows nothing unless both title and message are non-null and the user's alarm setting is on.
     * url is optional and names an image used as the large icon.
     */
    private static void showNotification(final String title,
                                         final String message,
                                         final String url) {
        if (title == null || message == null)
            return;
        if (!LocalUserStore.getInstance().isAlarmOn()) return;

        final Intent intent = new Intent(GlobalApplication.instance, MainActivity.class);
        // If MainActivity is already in the task, CLEAR_TOP closes the activities above it instead
        // of stacking a new copy.
        intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);

        // Every notification here uses request code 0, and FLAG_ONE_SHOT lets the pending intent
        // be sent only once.
        PendingIntent pendingIntent = PendingIntent.getActivity(
                GlobalApplication.instance,
                0 /* Request code */,
                intent,
                PendingIntent.FLAG_ONE_SHOT);

        // Without an image url the notification is posted immediately with no large icon.
        if (url == null) {
            postNotification(title, message, pendingIntent, null);
            return;
        }

        final ImageLoader imageLoader = ImageLoader.getInstance();
        // The load is asynchronous, so the notification is posted from the callback. A failed load
        // still notifies without an icon, while a cancelled load posts nothing.
        imageLoader.loadImage(url, new ImageLoadingListener() {
            @Override
            public void onLoadingStarted(String imageUri, View view) {
            }

            @Override
            public void onLoadingFailed(String imageUri, View view, FailReason failReason) {
                postNotification(title, message, pendingIntent, null);
            }

            @Override
            public void onLoadingComplete(String imageUri, View view, Bitmap loadedImage) {
                postNotification(title, message, pendingIntent, loadedImage);
            }

            @Override
            public void onLoadingCancelled(String imageUri, View view) {

            }
        });
    }

    /**
     * Builds an auto-cancelling notification with the default notification sound and the
     * MainActivity tap intent. A non-null bitmap becomes the large icon through
     * BitmapUtils.toIcon.
     */
    private static void postNotification(String title, String message,
                                         PendingIntent pendingIntent, Bitmap bitmap) {

        Uri defaultSoundUri = RingtoneManager.getDefaultUri(RingtoneManager.TYPE_NOTIFICATION);
        NotificationCompat.Builder notificationBuilder = new NotificationCompat.Builder
                (GlobalApplication.instance)
                .setSmallIcon(R.drawable.ic_notification)
                .setContentTitle(title)
                .setContentText(message)
                .setAutoCancel(true)
                .setSound(defaultSoundUri)
                .setContentIntent(pendingIntent);

        if (bitmap != null)
            notificationBuilder.setLargeIcon(BitmapUtils.toIcon(bitmap));

        NotificationManager notificationManager =
                (NotificationManager) GlobalApplication.instance.getSystemService(Context
                        .NOTIFICATION_SERVICE);

        // The fixed id 0 makes each new notification replace the previous one instead of stacking
        // beside it.
        notificationManager.notify(0, notificationBuilder.build());
    }

}
