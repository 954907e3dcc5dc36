/*
 * Drives the sign-up profile form through Robolectric against the ServerTest server. The first
 * test signs up by email and fills in name, birth year and gender. It expects the form to demand a
 * photo before anything else, then to save the profile and open the main screen, and it reads back
 * what LocalUserStore keeps. The second test checks that the profile form shown after a social
 * sign-in survives an activity recreate.
 */
package live.vvid.account;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.content.DialogInterface;

import live.vvid.R;
import live.vvid.ServerTest;
import live.vvid.activity.ImageCaptureActivity;
import live.vvid.activity.MainActivity;
import live.vvid.activity.SignUpActivity;
import live.vvid.api.EmailSignUpApi;
import live.vvid.enums.Gender;
import live.vvid.fragment.signin.UpdateProfileFragment;
import live.vvid.model.User;
import live.vvid.prefs.LocalUserStore;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;

/**
 * Complete the profile, the photo first.
 */
public class UpdateProfileTest extends ServerTest {

    @Test
    public void profileNeedsPhotoThenSavesAndOpensMain() throws Exception {
        call(new EmailSignUpApi("form@example.com", "secret"));
        SignUpActivity activity = start(SignUpActivity.class, SignUpActivity.newIntent(1));
        // The name is typed with spaces around it, and the later check for "Ann" expects the form
        // to trim them.
        type(activity, R.id.et_name, " Ann ");
        type(activity, R.id.et_birth_year, "1990");
        click(activity, R.id.rb_female);
        click(activity, R.id.btn_submit);
        // Submitting with no photo brings up a dialog, and its positive button starts the image
        // capture screen.
        pressDialogButton(DialogInterface.BUTTON_POSITIVE);
        assertEquals(ImageCaptureActivity.class.getName(), started(activity));

        setProfilePhoto();
        click(activity, R.id.btn_submit);
        // The saved user and the started MainActivity are only checked once the form screen is
        // finishing.
        waitFor(activity::isFinishing);
        assertEquals(MainActivity.class.getName(), started(activity));
        User user = LocalUserStore.getInstance().getUser();
        assertEquals("Ann", user.nickname);
        assertEquals(1990, user.birthYear);
        assertEquals(Gender.FEMALE, user.gender);
        assertFalse(LocalUserStore.getInstance().isProfileIncomplete());
    }

    @Test
    public void profileFormOpenedAfterSignInStaysWhenTheScreenIsRecreated() {
        ActivityController<SignUpActivity> screen = Robolectric.buildActivity(SignUpActivity.class,
                SignUpActivity.newIntent(0)).setup();
        click(screen.get(), R.id.btn_facebook);
        // The profile form replaces the sign-in content in the container after the social button
        // is pressed; the test waits for that before recreating.
        waitFor(() -> screen.get().getSupportFragmentManager().findFragmentById(R.id.container) instanceof UpdateProfileFragment);
        screen.recreate();
        // An always-true wait lets the recreated screen settle before its container fragment is
        // read.
        waitFor(() -> true);
        assertTrue(screen.get().getSupportFragmentManager().findFragmentById(R.id.container) instanceof UpdateProfileFragment);
    }
}
