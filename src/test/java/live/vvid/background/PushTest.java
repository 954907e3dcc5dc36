/*
 * Tests the app's push path in two ways: over the signaling WebSocket from SignalingClient, and by
 * handing messages straight to VVIDFirebaseMessagingService. An Events subscriber is registered on
 * the default EventBus before each test and records every posted event. The tests wait on its
 * per-type counts. The ping tests shorten the ping settings through withFastPings and use the
 * RealSleep shadow so that time passes for real. The type test feeds one message of each type and
 * checks each resulting event's fields and the total count.
 */
package live.vvid.background;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.os.Build;
import android.os.Bundle;
import android.os.SystemClock;

import com.google.firebase.messaging.RemoteMessage;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.Callable;
import java.util.concurrent.CopyOnWriteArrayList;

import live.vvid.Peer;
import live.vvid.ServerTest;
import live.vvid.api.FinishMatch;
import live.vvid.config2.SettingsManager;
import live.vvid.enums.Gender;
import live.vvid.event.ChatLogEvent;
import live.vvid.event.match.MatchMessageEvent;
import live.vvid.event.push.CandidateEvent;
import live.vvid.event.push.ConnectedEvent;
import live.vvid.event.push.FinishedEvent;
import live.vvid.event.push.FriendRequestEvent;
import live.vvid.event.push.HeartEvent;
import live.vvid.event.push.MatchedEvent;
import live.vvid.event.push.RemoveCandidatesEvent;
import live.vvid.event.push.SessionDescriptionEvent;
import live.vvid.prefs.LocalUserStore;
import live.vvid.service.VVIDFirebaseMessagingService;
import live.vvid.session.SignalingClient;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.junit.Before;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowPausedSystemClock;
import org.webrtc.SessionDescription;

/**
 * The signaling WebSocket's ping and pong, its reconnect, and pushes over it and the push
 * service reaching PushDataHandler, which posts
 * their events and shows a notification (SettingsTest checks the alarm switch that allows it).
 */
public class PushTest extends ServerTest {
    /** Every event posted on the app's EventBus. */
    public static class Events {
        /**
         * A copy-on-write list, since events can be posted from other threads while the test
         * thread reads and filters it.
         */
        final List<Object> posted = new CopyOnWriteArrayList<>();

        /**
         * Subscribing to Object receives every posted event type, through EventBus's delivery to
         * supertypes.
         */
        @Subscribe
        public void on(Object event) {
            posted.add(event);
        }

        <T> List<T> of(Class<T> type) {
            // Filters the recorded events by type into a fresh list in posting order. A type never
            // posted gives an empty list, so get(0) on it throws.
            List<T> list = new ArrayList<>();
            for (Object event : posted) {
                if (type.isInstance(event)) {
                    list.add(type.cast(event));
                }
            }
            return list;
        }
    }

    /**
     * JUnit builds a new test instance for each test, so each test gets its own recorder that
     * starts empty.
     */
    private final Events events = new Events();
    private final NotificationManager notifications = (NotificationManager) RuntimeEnvironment.getApplication()
            .getSystemService(Context.NOTIFICATION_SERVICE);

    @Before
    public void listen() {
        // Registration happens before each test's sign-up, so the events from sign-up are caught
        // as well; the type test clears them before it starts.
        EventBus.getDefault().register(events);
    }

    @Test
    public void socketPushPostsEventAndNotifies() throws Exception {
        signUpWithProfile("push@example.com", "Me", Gender.MALE);
        SignalingClient.getInstance().connect();
        // Exactly one ConnectedEvent marks the socket as open before the peer's friend request is
        // made.
        waitFor(() -> events.of(ConnectedEvent.class).size() == 1);

        Peer ann = Peer.askingFriendship("Ann");
        // The request must arrive as a FriendRequestEvent carrying Ann's id and must also yield
        // one notification titled with her name.
        waitFor(() -> events.of(FriendRequestEvent.class).size() == 1);
        assertEquals(ann.id, events.of(FriendRequestEvent.class).get(0).userId);
        waitFor(() -> shadowOf(notifications).size() == 1);
        Notification shown = shadowOf(notifications).getNotification(0);
        assertEquals("Ann", shadowOf(shown).getContentTitle().toString());
        // From target SDK 26 on, Android drops a notification that names no channel.
        assertTrue(shown.getChannelId() != null
                || RuntimeEnvironment.getApplication().getApplicationInfo().targetSdkVersion < Build.VERSION_CODES.O);
    }

    /** SystemClock.sleep waits for real, so the ping timer gives the pong the time it has on a device. */
    @Implements(SystemClock.class)
    public static class RealSleep extends ShadowPausedSystemClock {
        @Implementation
        protected static void sleep(long ms) {
            try {
                // An interrupted sleep sets the interrupt flag again instead of dropping it, so
                // the caller can still see it.
                Thread.sleep(ms);
            } catch (InterruptedException e) {
                Thread.currentThread().interrupt();
            }
        }
    }

    @Test
    @Config(shadows = RealSleep.class)
    public void answeredPingsKeepTheSocketAndAMissingPongReconnects() throws Exception {
        signUpWithProfile("ping@example.com", "Me", Gender.MALE);
        withFastPings(() -> {
            SignalingClient.getInstance().connect();
            waitFor(() -> events.of(ConnectedEvent.class).size() == 1);
            // 2000 ms spans about five 400 ms ping rounds, each with 300 ms to get its pong; a
            // missed pong would have added a second ConnectedEvent.
            Thread.sleep(2000);
            waitFor(() -> true);
            assertEquals(1, events.of(ConnectedEvent.class).size());

            // With no time to wait, no pong is in by the check, so the client connects again.
            SettingsManager.INSTANCE.pingTimeout = 0;
            // After the disconnect, the count must stay at one before the next connect.
            SignalingClient.getInstance().disconnect();
            waitFor(() -> events.of(ConnectedEvent.class).size() == 1);
            SignalingClient.getInstance().connect();
            // The connect adds a second ConnectedEvent, and the forced reconnect after the first
            // unanswered check adds a third, hence at least 3.
            waitFor(() -> events.of(ConnectedEvent.class).size() >= 3);
            return null;
        });
    }

    @Test
    public void disconnectDuringTheHandshakeClosesTheSocketItOpens() throws Exception {
        signUpWithProfile("handshake@example.com", "Me", Gender.MALE);
        withFastPings(() -> {
            // The connect and disconnect calls come back to back, so the disconnect lands while
            // the handshake is still running.
            SignalingClient.getInstance().connect();
            SignalingClient.getInstance().disconnect();
            // The handshake already under way still ends in one ConnectedEvent.
            waitFor(() -> events.of(ConnectedEvent.class).size() == 1);
            // 2000 ms gives a leftover ping timer about five rounds to reconnect, which would
            // raise the count above one; the check below reads the server's private sockets map by
            // reflection, keyed by user id.
            Thread.sleep(2000);
            waitFor(() -> true);
            // The socket the handshake opened is closed, and no ping timer connects again.
            assertFalse(((Map<?, ?>) field(server, "sockets")).containsKey(LocalUserStore.getInstance().getUserId()));
            assertEquals(1, events.of(ConnectedEvent.class).size());
            return null;
        });
    }

    /** Runs the steps with a ping every 400 ms that waits 300 ms for its pong, then restores the settings. */
    private static void withFastPings(Callable<Void> steps) throws Exception {
        SettingsManager settings = SettingsManager.INSTANCE;
        int timeout = settings.pingTimeout, interval = settings.pingInterval;
        // The singleton's ping settings are saved and restored in finally, so a failing step, or
        // the zero timeout one test sets, never carries over into later tests.
        try {
            settings.pingTimeout = 300;
            settings.pingInterval = 400;
            steps.call();
        } finally {
            settings.pingTimeout = timeout;
            settings.pingInterval = interval;
        }
    }

    /** Hands a push message to the push service as its data key "json". */
    static void receive(String json) {
        Bundle bundle = new Bundle();
        bundle.putString("json", json);
        // Each call sets up a fresh service instance and hands it a single message.
        Robolectric.setupService(VVIDFirebaseMessagingService.class).onMessageReceived(new RemoteMessage(bundle));
    }

    @Test
    public void eachPushTypePostsItsEvent() {
        signUpWithProfile("types@example.com", "Me", Gender.MALE);
        // Events from sign-up are dropped, so the final total counts only the twelve messages
        // below.
        events.posted.clear();
        receive("{\"type\":\"like\",\"extra\":{\"user_id\":7,\"nickname\":\"Ann\",\"quantity\":3}}");
        receive("{\"type\":\"friendRequest\",\"extra\":{\"user_id\":8}}");
        receive("{\"type\":\"chatlog\",\"extra\":{\"id\":5,\"chat_id\":9,\"text\":\"hi\"}}");
        receive("{\"type\":\"match_message\",\"match_id\":4,\"message\":{\"type\":\"emoji\",\"emoji_id\":2}}");
        receive("{\"type\":\"connected\"}");
        receive("{\"type\":\"matched\",\"match\":{\"id\":4,\"initiator\":{\"id\":7}}}");
        receive("{\"type\":\"candidate\",\"match_id\":4,\"label\":1,\"id\":\"audio\",\"candidate\":\"c1\"}");
        receive("{\"type\":\"remove-candidates\",\"match_id\":4,\"candidates\":[{\"label\":0,\"id\":\"video\",\"candidate\":\"c2\"}]}");
        receive("{\"type\":\"offer\",\"match_id\":4,\"sdp\":\"o\"}");
        receive("{\"type\":\"answer\",\"match_id\":4,\"sdp\":\"a\"}");
        receive("{\"type\":\"finished\",\"match_id\":4}");
        // The unknown type posts nothing, so twelve messages give eleven events.
        receive("{\"type\":\"unknown\"}");

        // A like maps to a HeartEvent carrying its quantity, 3 here.
        assertEquals(3, events.of(HeartEvent.class).get(0).quantity);
        assertEquals(8, events.of(FriendRequestEvent.class).get(0).userId);
        assertEquals("hi", events.of(ChatLogEvent.class).get(0).chatLog.text);
        assertEquals(2, events.of(MatchMessageEvent.class).get(0).message.optInt("emoji_id"));
        assertEquals(1, events.of(ConnectedEvent.class).size());
        assertEquals(4, events.of(MatchedEvent.class).get(0).match.id);
        assertEquals("c1", events.of(CandidateEvent.class).get(0).candidate.sdp);
        assertEquals("video", events.of(RemoveCandidatesEvent.class).get(0).candidates[0].sdpMid);
        List<SessionDescriptionEvent> descriptions = events.of(SessionDescriptionEvent.class);
        // Offer and answer both become SessionDescriptionEvents, kept in arrival order, so index 0
        // is the offer and index 1 the answer.
        assertEquals(SessionDescription.Type.OFFER, descriptions.get(0).description.type);
        assertEquals(SessionDescription.Type.ANSWER, descriptions.get(1).description.type);
        assertEquals(4, events.of(FinishedEvent.class).get(0).matchId);
        // A finished push carries the reason GOT_FINISHED along with its match id.
        assertEquals(FinishMatch.FinishReason.GOT_FINISHED, events.of(FinishedEvent.class).get(0).reason);
        assertEquals(11, events.posted.size());
    }
}
