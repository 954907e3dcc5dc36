/*
 * Drives the random video match end to end under Robolectric: the app's user works the real
 * screens while Peer clients, posting to the test server and reading its signaling, act as
 * partners. Frames are paused, so await does the looping: it idles the main looper in 20 ms steps
 * and draws each open screen until a condition holds or LIMIT passes. startMatching swaps the main
 * screen's controller for the match screen's, so activity() always reads the match screen at index
 * 0. Most tests begin with connectedMatch and then check what crosses the server: signaling
 * messages through next, HTTP replies, or backend fields read by reflection.
 */
package live.vvid.match;

import static android.graphics.Bitmap.Config.ARGB_8888;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Build;
import android.os.Looper;
import android.support.v4.app.Fragment;
import android.view.View;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import java.time.Duration;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.Callable;

import live.vvid.Peer;
import live.vvid.R;
import live.vvid.ServerTest;
import live.vvid.activity.CoinStoreActivity;
import live.vvid.activity.MainActivity;
import live.vvid.activity.MatchActivity;
import live.vvid.api.MatchesApi;
import live.vvid.data.Preset;
import live.vvid.enums.Gender;
import live.vvid.fragment.match.MatchCallFragment;
import live.vvid.model.Match;
import live.vvid.prefs.LocalUserStore;
import live.vvid.session.MatchManager;
import live.vvid.session.PeerSession;
import live.vvid.widget.HeartFlakeView;
import live.vvid.widget.PercentFrameLayout;

import org.json.JSONObject;
import org.webrtc.AudioTrack;
import org.junit.Before;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowChoreographer;

/**
 * The random video match, the app's user against a second client driven from the test.
 */
public class MatchTest extends ServerTest {
    /** The screens open in front, drawn while waiting; the first is the one on top. */
    private final List<ActivityController<? extends Activity>> controllers = new ArrayList<>();

    /**
     * Frames come only as the test advances the clock, so the screens' endless animations can't
     * keep the looper busy. An install grants the manifest's permissions to an app that targets
     * SDK 22; from 23 on, the app would have to ask for the call's, and it never asks.
     */
    @Before
    public void pauseFramesAndGrantPermissions() throws Exception {
        ShadowChoreographer.setPaused(true);
        Application app = RuntimeEnvironment.getApplication();
        if (app.getApplicationInfo().targetSdkVersion < Build.VERSION_CODES.M) {
            // Grants every permission the manifest requests, as read from PackageManager with
            // GET_PERMISSIONS.
            shadowOf(app).grantPermissions(app.getPackageManager()
                    .getPackageInfo(app.getPackageName(), PackageManager.GET_PERMISSIONS).requestedPermissions);
        }
    }

    /**
     * setup takes the screen through create, start, resume and visible, and the controller is
     * recorded so await draws it. The 100 ms idle lets work posted during start-up run before the
     * caller touches the views.
     */
    private <T extends Activity> T open(Class<T> type, Intent intent) {
        ActivityController<T> controller = Robolectric.buildActivity(type, intent).setup();
        controllers.add(controller);
        idleFor(100);
        return controller.get();
    }

    /**
     * Signs the app's user up (or takes the one signed up), opens the main screen and starts
     * matching with its start button.
     */
    private MatchActivity startMatching(String email) throws Exception {
        signUpWithProfile(email, "Alice", Gender.FEMALE);
        return startMatching();
    }

    /**
     * Used alone when the user is already signed up, as in the coin store test.
     */
    private MatchActivity startMatching() throws Exception {
        MainActivity main = open(MainActivity.class, null);
        waitForSignaling();
        main.findViewById(R.id.btn_start).performClick();
        // A one-element array lets the lambda keep the intent it found, since a lambda may only
        // capture effectively final locals.
        Intent[] next = {null};
        // getNextStartedActivity consumes each started intent, so any other started activity is
        // skipped; only a start of MatchActivity ends the wait.
        await(() -> (next[0] = shadowOf(main).getNextStartedActivity()) != null
                && next[0].getComponent().getClassName().equals(MatchActivity.class.getName()));
        // The main screen is paused, stopped and dropped from the list, as the real switch to the
        // next screen would do. After this, only the match screen is drawn and index 0 is it.
        controllers.remove(0).pause().stop();
        return open(MatchActivity.class, next[0]);
    }

    /**
     * Runs the main looper, its clock going with the real one, and draws the open screens (a
     * pager scrolls as it is drawn) until the condition holds.
     */
    private void await(Callable<Boolean> condition) throws Exception {
        // The deadline uses wall time, which is independent of the looper's clock that idleFor
        // moves.
        long end = System.currentTimeMillis() + LIMIT;
        while (!condition.call()) {
            if (System.currentTimeMillis() > end)
                throw new AssertionError("timed out waiting");
            // Each pass advances the paused clock by 20 ms, so delayed messages and timers posted
            // to the looper get their turn.
            idleFor(20);
            for (ActivityController<? extends Activity> controller : controllers) {
                View root = controller.get().getWindow().getDecorView();
                // A window not yet laid out has width 0, and createBitmap rejects a zero size, so
                // such a screen is skipped on this pass.
                if (root.getWidth() > 0)
                    root.draw(new Canvas(Bitmap.createBitmap(root.getWidth(), root.getHeight(), ARGB_8888)));
            }
        }
    }

    private static void idleFor(int millis) {
        // Runs the base class's waitFor once with a condition that already holds, before the
        // looper's clock is advanced.
        waitFor(() -> true);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(millis));
    }

    /**
     * Bob waits first, so the app's request pairs with his match: the app is the participant and
     * answers Bob's offer, which he sends the moment he is matched. Returns Bob's match id once
     * the call is up.
     */
    private int connectedMatch(Peer bob) throws Exception {
        // The peer posts first and gets its match id; the app's later request is then the one that
        // pairs with it.
        int matchId = bob.post("/matches").getJSONObject("match").getInt("id");
        // Set before the app starts, so the peer sends its offer as soon as the server tells it of
        // the match.
        bob.offerWhenMatched = true;
        // Building the email from the peer's id gives each test its own user.
        startMatching("a" + bob.id + "@example.com");
        JSONObject answer = bob.next("answer");
        assertEquals(matchId, answer.getInt("match_id"));
        // The streaming view turning visible is taken as the call being up.
        await(() -> activity().findViewById(R.id.v_matched_streaming).getVisibility() == View.VISIBLE);
        return matchId;
    }

    private static Match current() {
        return MatchManager.getInstance().getCurrentMatch();
    }

    private MatchActivity activity() {
        return (MatchActivity) controllers.get(0).get();
    }

    private MatchCallFragment callFragment() {
        for (Fragment fragment : activity().getSupportFragmentManager().getFragments())
            if (fragment instanceof MatchCallFragment)
                return (MatchCallFragment) fragment;
        return null;
    }

    /**
     * The finish reason the server holds for a match, read from its own objects.
     */
    private static String finishReason(int matchId) throws Exception {
        // Reaches into the running server's backend by reflection. The match map is looked up with
        // the int id boxed to Integer.
        Map<?, ?> matches = (Map<?, ?>) field(field(server, "backend"), "matches");
        return (String) field(matches.get(matchId), "finishReason");
    }

    @Test
    public void matchConnectsThroughOfferAndAnswerRelayedByServer() throws Exception {
        Peer bob = new Peer("Bob", 1);
        int matchId = connectedMatch(bob);
        assertEquals(matchId, current().id);
        assertEquals("Bob", current().getOpponent().nickname);
        assertEquals("Bob", ((TextView) callFragment().getView().findViewById(R.id.tv_nickname)).getText().toString());
    }

    @Test
    public void finishedPushLeadsToNextMatchWhereAppOffersAndStopEndsIt() throws Exception {
        Peer bob = new Peer("Bob", 1);
        int first = connectedMatch(bob);
        bob.post("/matches/" + first + "/finish", "reason", "SWIPE");
        // The finish push moves the app on to a new match, whose id differs from the first.
        await(() -> current() != null && current().id != first);
        int next = current().id;

        Peer carol = new Peer("Carol", 1);
        // The new peer's post must pair with the match the app is already waiting in, so it
        // returns that same id; this time the app sends the offer.
        assertEquals(next, carol.post("/matches").getJSONObject("match").getInt("id"));
        JSONObject offer = carol.next("offer");
        // Echoes the offer's SDP back as the answer; the wait below checks the call fragment's
        // private connected flag.
        carol.send(next, new JSONObject().put("type", "answer").put("sdp", offer.getString("sdp")));
        await(() -> callFragment() != null && (Boolean) field(callFragment(), "connected"));

        activity().findViewById(R.id.btn_stop).performClick();
        assertTrue(activity().isFinishing());
        // Pausing and stopping the finishing screen lets its teardown run before the peer's
        // finished message is awaited.
        controllers.remove(0).pause().stop();
        carol.next("finished");
        // The server records the stop click as the match's finish reason.
        assertEquals("STOP_BUTTON_CLICKED", finishReason(next));
    }

    /** The timer threads running now. */
    private static Set<Thread> timers() {
        // java.util.Timer names its thread Timer- followed by a number unless given a name, so
        // only such unnamed timers are found.
        Set<Thread> timers = new HashSet<>();
        for (Thread thread : Thread.getAllStackTraces().keySet())
            if (thread.getName().startsWith("Timer-") && thread.isAlive())
                timers.add(thread);
        return timers;
    }

    @Test
    public void stopDuringCountdownEndsItsTimer() throws Exception {
        Peer bob = new Peer("Bob", 1);
        int matchId = connectedMatch(bob);
        // A snapshot of the timers already running, so only timers started later count as the
        // countdown's.
        Set<Thread> before = timers();
        bob.post("/matches/" + matchId + "/finish", "reason", "SWIPE");
        // Landing on the trigger page starts the countdown's timer.
        Set<Thread> countdown = new HashSet<>();
        await(() -> {
            // Collects across passes, so a timer seen once stays in the set even after it ends.
            countdown.addAll(timers());
            countdown.removeAll(before);
            return !countdown.isEmpty();
        });
        activity().findViewById(R.id.btn_stop).performClick();
        assertTrue(activity().isFinishing());
        controllers.remove(0).pause().stop();
        // Passes only when every timer seen since the finish push has ended.
        await(() -> countdown.stream().noneMatch(Thread::isAlive));
    }

    @Test
    public void ratingPreviousPartnerSendsFeedback() throws Exception {
        Peer bob = new Peer("Bob", 1);
        connectedMatch(bob);
        View trigger = activity().findViewById(R.id.ll_ox);
        assertEquals(View.VISIBLE, trigger.getVisibility());
        activity().findViewById(R.id.btn_o).performClick();
        // Polls the peer's notification list on each await pass until it holds the like notice the
        // rating sent.
        await(() -> bob.get("/users/notification/last_id/999999/limit/30").toString().contains("NOTI_LIKE_YOU"));
        // After a vote the rating row is hidden.
        assertEquals(View.GONE, trigger.getVisibility());
    }

    @Test
    public void heartsAreBatchedAndReachPartnerAndPartnersHeartsFall() throws Exception {
        Peer bob = new Peer("Bob", 1);
        connectedMatch(bob);
        View heart = activity().findViewById(R.id.ll_heart);
        heart.performClick();
        heart.performClick();
        heart.performClick();
        // Three quick clicks reach the peer as one like message with quantity 3, so the app
        // batches them before sending.
        JSONObject like = bob.next("like");
        assertEquals(3, like.getJSONObject("extra").getInt("quantity"));
        // At one heart per click, 27 means the balance was 30 before these clicks.
        assertEquals("27", ((TextView) activity().findViewById(R.id.tv_heart)).getText().toString());

        bob.post("/users/thumbsup", "user_id", LocalUserStore.getInstance().getUserId(), "quantity", 2, "push_flag", false);
        HeartFlakeView flakes = activity().findViewById(R.id.heart_flake);
        // Two hearts from the peer must fill the falling view's flakes list to at least 10
        // entries; the exact count per heart is not pinned.
        await(() -> ((List<?>) field(flakes, "flakes")).size() >= 10);

        // With the balance forced to 1, the next click shows an alert, and one more like message
        // is still read from the peer.
        LocalUserStore.getInstance().setLastHeartCount(1);
        heart.performClick();
        assertNotNull(shownAlert());
        bob.next("like");
    }

    @Test
    public void emojiAndPresetGoToPartnerAndPartnersPresetShows() throws Exception {
        Peer bob = new Peer("Bob", 1);
        int matchId = connectedMatch(bob);
        // Button 03 sends emoji_id 3 in a match_message that carries the match id, and shows the
        // effect locally as well.
        activity().findViewById(R.id.btn_emoji_03).performClick();
        JSONObject emoji = bob.next("match_message");
        assertEquals(matchId, emoji.getInt("match_id"));
        assertEquals(3, emoji.getJSONObject("message").getInt("emoji_id"));
        ImageView effect = activity().findViewById(R.id.iv_effect);
        assertNotNull(effect.getDrawable());
        // Clearing the drawable lets the next wait detect the effect that the peer's emoji brings.
        effect.setImageDrawable(null);
        bob.send(matchId, new JSONObject().put("type", "match_message")
                .put("message", new JSONObject().put("type", "emoji").put("emoji_id", 5)));
        await(() -> effect.getDrawable() != null);

        ListView presets = activity().findViewById(R.id.preset_list);
        // The list is clicked at the enum's ordinal, so the list rows must follow Preset's order.
        presets.performItemClick(null, Preset.WHERE_FROM.ordinal(), 0);
        assertEquals(Preset.WHERE_FROM.id, bob.next("match_message").getJSONObject("message").getInt("preset_id"));

        bob.send(matchId, new JSONObject().put("type", "match_message")
                .put("message", new JSONObject().put("type", "preset").put("preset_id", Preset.HOW_OLD.id)));
        TextView bubble = activity().findViewById(R.id.bubble_you);
        await(() -> bubble.getVisibility() == View.VISIBLE);
        assertEquals(Preset.HOW_OLD.label, bubble.getText().toString());
    }

    @Test
    public void micToggleMutesTrackAndCameraSwitches() throws Exception {
        connectedMatch(new Peer("Bob", 1));
        // The session and its local audio track come from private fields, read by reflection.
        PeerSession session = (PeerSession) field(callFragment(), "callController");
        AudioTrack track = (AudioTrack) field(session.getConnection(), "localAudioTrack");
        activity().findViewById(R.id.tb_mic).performClick();
        assertFalse(LocalUserStore.getInstance().isMicOn());
        // The preference flips at once, while the track's enabled state may change later, hence
        // the wait.
        await(() -> !track.enabled());

        // The front camera is the one in use when the call starts.
        assertTrue(session.isFrontFacing());
        activity().findViewById(R.id.switch_camera_btn).performClick();
        await(() -> !session.isFrontFacing());
    }

    @Test
    public void reportUploadsScreenshotAndEndsMatch() throws Exception {
        Peer bob = new Peer("Bob", 1);
        int matchId = connectedMatch(bob);
        activity().findViewById(R.id.btn_report).performClick();
        await(() -> shownAlert() != null);
        pressDialogButton(DialogInterface.BUTTON_POSITIVE);
        // Confirming the report ends the match, and the app moves on to a new one.
        await(() -> current() != null && current().id != matchId);
        bob.next("finished");
        assertEquals("REPORT", finishReason(matchId));
        List<?> reports = (List<?>) field(field(server, "backend"), "reports");
        // The last report is the one just made; its screenshot field must hold a path of an
        // uploaded file.
        JSONObject report = (JSONObject) reports.get(reports.size() - 1);
        assertEquals(bob.id, report.getInt("reported_user_id"));
        assertTrue(report.getString("reported_screenshot").contains("/files/"));
    }

    @Test
    public void friendRequestsInMatchReachPartnerAndAreAnswered() throws Exception {
        Peer bob = new Peer("Bob", 1);
        connectedMatch(bob);
        int me = LocalUserStore.getInstance().getUserId();
        activity().findViewById(R.id.btn_add_friend).performClick();
        // The request message carries the app user's id in its extra.
        assertEquals(me, bob.next("friendRequest").getJSONObject("extra").getInt("user_id"));
        // The peer rejects this request, then sends its own, which the app shows as an alert to
        // accept.
        bob.post("/friends/reject", "friend_id", me);

        bob.post("/friends/send", "to", me);
        await(() -> shownAlert() != null);
        pressDialogButton(DialogInterface.BUTTON_POSITIVE);
        // Accepting makes the two friends, seen as the single entry in the peer's friend list.
        await(() -> bob.post("/friends/list").getJSONArray("friends").length() == 1);
    }

    /** The video frames are placed within their layout, wherever the layout sits in its parent. */
    @Test
    public void videoLayoutPlacesItsFrameWithinItself() {
        PercentFrameLayout layout = new PercentFrameLayout(RuntimeEnvironment.getApplication());
        View video = new View(layout.getContext());
        layout.addView(video);
        // A left of 25 percent of 400 puts the child at 100, and a top of 0 puts it at 0. Both are
        // relative to the layout itself, not the parent offsets 100 and 50 passed to layout.
        layout.setPercents(25, 0, 50, 100);
        layout.measure(View.MeasureSpec.makeMeasureSpec(400, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(300, View.MeasureSpec.EXACTLY));
        layout.layout(100, 50, 500, 350);
        assertEquals(100, video.getLeft());
        assertEquals(0, video.getTop());
        // The connected call's small preview keeps to the bottom edge.
        layout.setPixels(10f, -15f, 120f, 178f);
        // Marks the layout for a new pass, so the next measure and layout use the pixel values.
        layout.requestLayout();
        layout.measure(View.MeasureSpec.makeMeasureSpec(400, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(300, View.MeasureSpec.EXACTLY));
        layout.layout(100, 50, 500, 350);
        assertTrue(video.getBottom() < layout.getHeight());
    }

    @Test
    public void genderChoiceWithoutCoinsLeadsToCoinStore() throws Exception {
        signUpWithProfile("d18@example.com", "Dan", Gender.MALE);
        LocalUserStore.getInstance().setGenderFavor(Gender.FEMALE);
        // In each of three rounds a new peer waits and the app's user takes a match through the
        // API, before the match screen is opened.
        for (int i = 0; i < 3; i++) {
            new Peer("Fay", 2).post("/matches");
            call(new MatchesApi());
        }
        MatchActivity activity = startMatching();
        await(() -> shownAlert() != null);
        // The alert's positive button must open the coin store and finish the match screen.
        pressDialogButton(DialogInterface.BUTTON_POSITIVE);
        idleFor(100);
        assertEquals(CoinStoreActivity.class.getName(), shadowOf(activity).getNextStartedActivity().getComponent().getClassName());
        assertTrue(activity.isFinishing());
    }
}
