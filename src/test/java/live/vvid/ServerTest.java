/*
 * Gives test classes a server on a shared static field, a record of the activities each test
 * opens, and helpers that drive the app as a user would. The server starts before a test class and
 * its URL goes into the vvid.server system property, which is restored after every test. A
 * lifecycle listener keeps each open activity's current state so that cleanup can move each one
 * through exactly the steps it still lacks. The app answers requests on the main looper, so every
 * wait runs that looper in a loop with short sleeps until its condition holds or LIMIT passes.
 * Private app and server fields are read by reflection through field.
 */
package live.vvid;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.app.Dialog;
import android.app.Instrumentation;
import android.content.Intent;
import android.os.Bundle;
import android.os.Looper;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.support.v7.app.AlertDialog;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.Callable;
import java.util.concurrent.ThreadPoolExecutor;

import live.vvid.api.ApiResponse;
import live.vvid.api.BaseApi;
import live.vvid.api.EmailSignUpApi;
import live.vvid.api.ImageUploadApi;
import live.vvid.api.ProfileApi;
import live.vvid.api.ProgressApi;
import live.vvid.enums.Gender;
import live.vvid.prefs.LocalUserStore;
import live.vvid.server.ReplacementServer;
import live.vvid.session.MatchManager;
import live.vvid.session.SignalingClient;
import live.vvid.util.billing.IabHelper;

import org.greenrobot.eventbus.EventBus;
import org.junit.After;
import org.junit.AfterClass;
import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowChoreographer;
import org.robolectric.shadows.ShadowDialog;

/**
 * Runs the app in Robolectric against the replacement server: the server starts once per test
 * class, and the app's host setting points at it. Each test ends with the app as a fresh start
 * finds it, and holds the steps the tests share.
 */
@RunWith(RobolectricTestRunner.class)
public abstract class ServerTest {
    /** How long a test waits for the app or the server, generous for loaded machines. */
    public static final long LIMIT = 20000;
    /**
     * The states are ordered, so state >= STARTED also covers resumed activities.
     */
    private static final int CREATED = 0;
    private static final int STARTED = 1;
    private static final int RESUMED = 2;
    protected static ReplacementServer server;
    /** The activities started in this test and not destroyed yet, with their state. */
    private final Map<Activity, Integer> activities = new LinkedHashMap<>();

    @BeforeClass
    public static void startServer() throws IOException {
        server = new ReplacementServer().start(0);
        System.setProperty("vvid.server", server.url());
    }

    @AfterClass
    public static void stopServer() {
        System.clearProperty("vvid.server");
        server.stop();
    }

    @Before
    public void trackActivities() {
        // Each callback writes the state the activity is now in, so pausing moves it back to
        // STARTED and stopping back to CREATED.
        RuntimeEnvironment.getApplication().registerActivityLifecycleCallbacks(new Application.ActivityLifecycleCallbacks() {
            @Override public void onActivityCreated(Activity activity, Bundle state) {
                activities.put(activity, CREATED);
            }

            @Override public void onActivityStarted(Activity activity) {
                activities.put(activity, STARTED);
            }

            @Override public void onActivityResumed(Activity activity) {
                activities.put(activity, RESUMED);
            }

            @Override public void onActivityPaused(Activity activity) {
                activities.put(activity, STARTED);
            }

            @Override public void onActivityStopped(Activity activity) {
                activities.put(activity, CREATED);
            }

            @Override public void onActivitySaveInstanceState(Activity activity, Bundle state) {
            }

            @Override public void onActivityDestroyed(Activity activity) {
                activities.remove(activity);
            }
        });
    }

    /**
     * Leaves the app as a fresh start finds it: the test's activities destroyed, no subscriber but
     * the match manager left on the event bus, the peers and the signaling socket closed, the host
     * setting on this class's server, the user signed out and the main looper run (the view
     * binding's click debouncer takes clicks again only then).
     */
    @After
    public void leaveAsFreshStart() throws Exception {
        Instrumentation instrumentation = new Instrumentation();
        // The keys are copied because destroying an activity triggers onActivityDestroyed, which
        // removes it from the map during the loop.
        List<Activity> open = new ArrayList<>(activities.keySet());
        // Newest first, so an activity is torn down before the one that started it.
        Collections.reverse(open);
        for (Activity activity : open) {
            int state = activities.get(activity);
            // Finished first; then only the lifecycle steps the activity has not yet passed are
            // called, pause if resumed and stop if at least started, before destroy.
            activity.finish();
            if (state == RESUMED)
                instrumentation.callActivityOnPause(activity);
            if (state >= STARTED)
                instrumentation.callActivityOnStop(activity);
            instrumentation.callActivityOnDestroy(activity);
            // peekDecorView does not create a decor view that was never made; one still attached
            // is removed so no window from this test stays behind.
            View decor = activity.getWindow().peekDecorView();
            if (decor != null && decor.isAttachedToWindow())
                activity.getWindowManager().removeViewImmediate(decor);
        }
        // Reads EventBus's private subscriber map, and copies its keys because unregister changes
        // the map during the loop.
        Map<?, ?> subscribers = (Map<?, ?>) field(EventBus.getDefault(), "typesBySubscriber");
        for (Object subscriber : new ArrayList<>(subscribers.keySet())) {
            // The match manager registers once, for the life of the process.
            if (!(subscriber instanceof MatchManager))
                EventBus.getDefault().unregister(subscriber);
        }
        EventBus.getDefault().removeAllStickyEvents();
        Peer.closeAll();
        disconnectSignaling();
        // Tests may point the property elsewhere, so it is reset to this class's server.
        System.setProperty("vvid.server", server.url());
        // Clears any test purchase a test set.
        IabHelper.setTestPurchase(null);
        LocalUserStore.getInstance().clear();
        // Resumes frame callbacks in case a test paused them, before the final looper run.
        ShadowChoreographer.setPaused(false);
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Closes the app's signaling socket once its handshake has ended, and waits until it is closed. */
    private static void disconnectSignaling() throws Exception {
        // Both loops share one deadline, so the whole wait is bounded by LIMIT.
        SignalingClient client = SignalingClient.getInstance();
        long end = System.currentTimeMillis() + LIMIT;
        Object listener;
        // A listener that exists but has no socket yet is still in its handshake; disconnecting
        // then could leave the later socket open, so this waits for it to finish.
        while ((listener = field(client, "socketListener")) != null && field(listener, "socket") == null
                && System.currentTimeMillis() < end)
            Thread.sleep(20);
        client.disconnect();
        // Waits until the client has dropped its listener, so the next test sees no socket.
        while (field(client, "socketListener") != null && System.currentTimeMillis() < end)
            Thread.sleep(20);
    }

    /** A field of an object (or, given a class, a static field) of the app or the server. */
    public static Object field(Object owner, String name) throws Exception {
        // Given a Class it reads a static field and passes null as the instance, as in
        // field(BaseApi.class, "executor").
        Class<?> start = owner instanceof Class ? (Class<?>) owner : owner.getClass();
        // Walks up the superclasses, because getDeclaredField sees only fields declared on the
        // type itself.
        for (Class<?> type = start; type != null; type = type.getSuperclass()) {
            try {
                Field field = type.getDeclaredField(name);
                field.setAccessible(true);
                return field.get(owner instanceof Class ? null : owner);
            } catch (NoSuchFieldException e) {
                // declared further up
            }
        }
        // Reached only when no class in the chain declares the name.
        throw new NoSuchFieldException(name);
    }

    /** Runs the main looper until the condition holds, as the app's requests answer on it. */
    public static void waitFor(Callable<Boolean> condition) {
        // The deadline is checked only after a failed condition, so a condition already true never
        // times out.
        long end = System.currentTimeMillis() + LIMIT;
        try {
            // An exception from the condition becomes an AssertionError; the timeout's own
            // AssertionError is an Error and passes through the catch unchanged.
            while (!condition.call()) {
                if (System.currentTimeMillis() > end)
                    throw new AssertionError("timed out waiting");
                // Runs posted main-looper work, then sleeps so that background request threads get
                // time to post their answers.
                shadowOf(Looper.getMainLooper()).idle();
                Thread.sleep(20);
            }
        } catch (Exception e) {
            throw new AssertionError(e);
        }
        // One more run handles work posted after the condition came true; waitFor(() -> true) is
        // just this single run.
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Waits until the server holds the app user's signaling socket, so that its pushes reach the app. */
    public static void waitForSignaling() {
        // The server keys its sockets by user id, so this needs the app user's id in the local
        // store.
        waitFor(() -> ((Map<?, ?>) field(server, "sockets")).containsKey(LocalUserStore.getInstance().getUserId()));
    }

    /** Waits until none of the app's requests is under way and their answers have run. */
    public static void waitForRequests() {
        // getActiveCount is an estimate; together with the looper run in waitFor it covers
        // requests still on the executor.
        waitFor(() -> ((ThreadPoolExecutor) field(BaseApi.class, "executor")).getActiveCount() == 0);
    }

    /** Runs the app's own call and waits for its answer; null on a transport error. */
    public static ApiResponse call(ProgressApi api) {
        // One-element arrays let the callbacks, which are lambdas, set results the method then
        // reads.
        ApiResponse[] answer = {null};
        boolean[] done = {false};
        api.execute(response -> {
            answer[0] = response;
            done[0] = true;
        }, error -> done[0] = true);
        waitFor(() -> done[0]);
        return answer[0];
    }

    /** Signs up by email and completes the profile through the app's own calls, as a user would. */
    public static void signUpWithProfile(String email, String nickname, Gender gender) {
        call(new EmailSignUpApi(email, "secret"));
        // Runs after sign-up has stored the session that the profile call sends.
        call(new ProfileApi(nickname, 1990, gender, "US", "en"));
    }

    /** Uploads a photo and sets it as the profile photo, the calls the capture screen makes. */
    public static void setProfilePhoto() throws IOException {
        // Writes a tiny four-byte file to the cache dir to serve as the upload.
        File file = new File(RuntimeEnvironment.getApplication().getCacheDir(), "face.jpg");
        try (FileOutputStream out = new FileOutputStream(file)) {
            out.write(new byte[]{(byte) 0xFF, (byte) 0xD8, (byte) 0xFF, (byte) 0xD9});
        }
        ApiResponse upload = call(new ImageUploadApi(file, null));
        // Takes both URLs from the upload's answer; optString gives an empty string when one is
        // missing.
        call(new ProfileApi(upload.json.optString("profile_url"), upload.json.optString("profile_thumb_url")));
    }

    /** Clicks the view of this id under the given activity or view, and runs the looper. */
    public static void click(Object root, int id) {
        // The root must be an Activity or a View, otherwise the cast throws ClassCastException; an
        // unknown id gives a NullPointerException at the click.
        View view = root instanceof Activity ? ((Activity) root).findViewById(id) : ((View) root).findViewById(id);
        view.performClick();
        waitFor(() -> true);
    }

    public static void type(Activity activity, int id, String text) {
        ((EditText) activity.findViewById(id)).setText(text);
    }

    public static String text(Object root, int id) {
        View view = root instanceof Activity ? ((Activity) root).findViewById(id) : ((View) root).findViewById(id);
        return ((TextView) view).getText().toString();
    }

    /** The name of the activity the given one started next, or null. */
    public static String started(Activity activity) {
        // getNextStartedActivity takes the intent off the shadow's list, so a second call sees the
        // start after it, or null.
        Intent next = shadowOf(activity).getNextStartedActivity();
        return next == null ? null : next.getComponent().getClassName();
    }

    /** Starts the activity the given one started next, which must be of the given type. */
    public static <T extends Activity> T follow(Activity from, Class<T> type) {
        // Runs the looper first so that a start posted from a click has been recorded.
        waitFor(() -> true);
        Intent next = shadowOf(from).getNextStartedActivity();
        // Compares class names so that a missing start fails as an expected-versus-null mismatch.
        assertEquals(type.getName(), next == null ? null : next.getComponent().getClassName());
        return start(type, next);
    }

    public static <T extends Activity> T start(Class<T> type, Intent intent) {
        // setup drives the activity up to resumed, which the lifecycle callbacks record for
        // cleanup.
        T activity = Robolectric.buildActivity(type, intent).setup().get();
        waitFor(() -> true);
        return activity;
    }

    public static <T extends Fragment> T fragment(FragmentActivity activity, Class<T> type) {
        // Returns the first attached fragment of the type; none fails the test.
        for (Fragment fragment : activity.getSupportFragmentManager().getFragments()) {
            if (type.isInstance(fragment))
                return type.cast(fragment);
        }
        throw new AssertionError("no " + type.getSimpleName());
    }

    /** The newest alert dialog showing, whatever other dialogs came after it; null if none. */
    public static AlertDialog shownAlert() {
        List<Dialog> shown = ShadowDialog.getShownDialogs();
        // Shown dialogs are in the order they appeared, so walking backwards finds the newest
        // alert first while skipping dialogs of other kinds and hidden ones.
        for (int i = shown.size() - 1; i >= 0; i--) {
            if (shown.get(i) instanceof AlertDialog && shown.get(i).isShowing())
                return (AlertDialog) shown.get(i);
        }
        return null;
    }

    /** Waits for an alert, presses the given button of it and returns its message. */
    public static String pressDialogButton(int which) {
        AlertDialog[] alert = {null};
        waitFor(() -> (alert[0] = shownAlert()) != null);
        // The message view is looked up before the click, which dismisses the dialog; an alert
        // with no message gives null.
        TextView message = alert[0].findViewById(android.R.id.message);
        alert[0].getButton(which).performClick();
        waitFor(() -> true);
        return message == null ? null : message.getText().toString();
    }
}
