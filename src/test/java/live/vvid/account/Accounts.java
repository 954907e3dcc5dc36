package live.vvid.account;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.DialogInterface;
import android.content.Intent;
import android.support.v7.app.AlertDialog;
import android.widget.EditText;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;

import live.vvid.ServerTest;
import live.vvid.api.ApiResponse;
import live.vvid.api.ImageUploadApi;
import live.vvid.api.ProfileApi;
import live.vvid.api.ProgressApi;
import live.vvid.enums.Gender;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

/**
 * Steps the account tests share.
 */
final class Accounts {

    private Accounts() {
    }

    /** Runs the app's own call and waits for its answer; null on a transport error. */
    static ApiResponse call(ProgressApi api) {
        ApiResponse[] answer = {null};
        boolean[] done = {false};
        api.execute2(response -> {
            answer[0] = response;
            done[0] = true;
        }, error -> done[0] = true);
        ServerTest.waitFor(() -> done[0]);
        return answer[0];
    }

    /** Signs up by email (password "secret") with a complete profile, photo included. */
    static void signUpComplete(String email) throws IOException {
        ServerTest.signUpWithProfile(email, "Nick", Gender.MALE);
        setPhoto();
    }

    /** Uploads a photo and sets it as the profile photo, the calls the capture screen makes. */
    static void setPhoto() throws IOException {
        File file = new File(RuntimeEnvironment.getApplication().getCacheDir(), "face.jpg");
        try (FileOutputStream out = new FileOutputStream(file)) {
            out.write(new byte[]{(byte) 0xFF, (byte) 0xD8, (byte) 0xFF, (byte) 0xD9});
        }
        ApiResponse upload = call(new ImageUploadApi(file, null));
        call(new ProfileApi(upload.json.optString("profile_url"), upload.json.optString("profile_thumb_url")));
    }

    static void type(Activity activity, int id, String text) {
        ((EditText) activity.findViewById(id)).setText(text);
    }

    static void click(Activity activity, int id) {
        activity.findViewById(id).performClick();
        ServerTest.waitFor(() -> true);
    }

    /** The name of the activity the given one started next, or null. */
    static String started(Activity activity) {
        Intent next = shadowOf(activity).getNextStartedActivity();
        return next == null ? null : next.getComponent().getClassName();
    }

    /** Starts the activity the given one started next, which must be of the given type. */
    static <T extends Activity> T follow(Activity from, Class<T> type) {
        Intent next = shadowOf(from).getNextStartedActivity();
        assertEquals(type.getName(), next.getComponent().getClassName());
        return start(type, next);
    }

    static <T extends Activity> T start(Class<T> type, Intent intent) {
        T activity = Robolectric.buildActivity(type, intent).setup().get();
        ServerTest.waitFor(() -> true);
        return activity;
    }

    /** Presses the positive button of the dialog shown last. */
    static void confirm() {
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        ServerTest.waitFor(() -> true);
    }
}
