/*
 * Drives the app from its manifest launch intent, following every activity it starts until one
 * starts nothing more. The first test runs with no session and checks the intro buttons, the
 * second signs up first and expects the main screen, saving a screenshot of it. The third signs up
 * four peers that each have a profile video and waits until the app's user queue holds exactly
 * them. NATIVE graphics mode lets drawing produce real pixels for the screenshot.
 */
package live.vvid;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.View;

import java.io.File;
import java.io.FileOutputStream;
import java.util.ArrayList;
import java.util.List;

import live.vvid.activity.LoginActivity;
import live.vvid.activity.MainActivity;
import live.vvid.activity.SignUpActivity;
import live.vvid.application.GlobalApplication;
import live.vvid.enums.Gender;
import live.vvid.model.User;
import live.vvid.session.UserQueue;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;

/**
 * The start, from the manifest's launcher with the Application class. Also the README's start
 * command: it prints the screen reached and saves a screenshot of it as target/start-screen.png.
 */
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class StartTest extends ServerTest {

    /** Starts the launcher and follows each screen it starts; returns the last one. */
    public static Activity launch() throws Exception {
        // The launcher is found from the package's launch intent, not a named class, so this
        // follows whatever the manifest declares.
        Intent intent = RuntimeEnvironment.getApplication().getPackageManager()
                .getLaunchIntentForPackage("live.vvid");
        Activity activity = Robolectric.buildActivity(
                Class.forName(intent.getComponent().getClassName()).asSubclass(Activity.class), intent).setup().get();
        waitFor(() -> true);
        Intent next;
        // Each screen earlier in the chain stays alive; the lifecycle record lets the after-test
        // cleanup tear them all down.
        while ((next = shadowOf(activity).getNextStartedActivity()) != null) {
            activity = Robolectric.buildActivity(
                    Class.forName(next.getComponent().getClassName()).asSubclass(Activity.class), next).setup().get();
            waitFor(() -> true);
        }
        return activity;
    }

    @Test
    public void loggedOutOffersSignUpAndLogIn() throws Exception {
        Activity intro = launch();
        // Clicks run without looper runs because the shadow records a start synchronously, and
        // each read takes that start off the list.
        intro.findViewById(R.id.btn_sign_up).performClick();
        assertEquals(SignUpActivity.class.getName(), shadowOf(intro).getNextStartedActivity().getComponent().getClassName());
        intro.findViewById(R.id.btn_login).performClick();
        assertEquals(LoginActivity.class.getName(), shadowOf(intro).getNextStartedActivity().getComponent().getClassName());
    }

    @Test
    public void loggedInReachesMainScreen() throws Exception {
        // Signing up before the launch leaves a stored session, so the launcher goes to the main
        // screen.
        signUpWithProfile("start@example.com", "Starter", Gender.FEMALE);
        Activity screen = launch();
        System.out.println("Start reached: " + screen.getClass().getSimpleName());
        assertTrue(screen instanceof MainActivity);
        // The screenshot is taken only after the application's static context is set.
        waitFor(() -> GlobalApplication.context != null);
        saveScreenshot(screen, new File("target/start-screen.png"));
    }

    @Test
    public void startQueuesUsersWhenEveryOneHasAProfileVideo() throws Exception {
        List<Integer> models = new ArrayList<>();
        for (int i = 0; i < 4; i++) {
            Peer model = new Peer("Model" + i, 2);
            // A second profile post sets only the video URL, on the profile the constructor
            // already filled.
            model.post("/users/profile", "profile_video_url", server.url() + "/model" + i + ".mp4");
            models.add(model.id);
        }
        signUpWithProfile("queue@example.com", "Me", Gender.MALE);
        assertTrue(launch() instanceof MainActivity);
        waitFor(() -> {
            List<Integer> queued = new ArrayList<>();
            for (Object user : (List<?>) field(UserQueue.getInstance(), "users"))
                queued.add(((User) user).id);
            // Equal size plus containsAll means the queue holds exactly these four ids, given that
            // the ids are unique.
            return queued.size() == models.size() && queued.containsAll(models);
        });
    }

    static void saveScreenshot(Activity activity, File file) throws Exception {
        View root = activity.getWindow().getDecorView();
        // Sized to the laid-out decor view; a width or height of zero would make createBitmap
        // throw IllegalArgumentException.
        Bitmap bitmap = Bitmap.createBitmap(root.getWidth(), root.getHeight(), Bitmap.Config.ARGB_8888);
        root.draw(new Canvas(bitmap));
        // Creates the target directory when it is missing; quality 100 makes no difference for
        // PNG, which is lossless.
        file.getParentFile().mkdirs();
        try (FileOutputStream out = new FileOutputStream(file)) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        System.out.println("Screenshot: " + file.getAbsolutePath());
    }
}
