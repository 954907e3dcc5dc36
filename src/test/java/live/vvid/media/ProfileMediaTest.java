package live.vvid.media;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.media.MediaCodec;
import android.support.v4.app.DialogFragment;
import android.support.v7.app.AlertDialog;
import android.view.View;
import android.widget.EditText;
import android.widget.RadioGroup;
import android.widget.TextView;

import java.io.InputStream;
import java.lang.reflect.Field;
import java.net.URL;

import live.vvid.R;
import live.vvid.ServerTest;
import live.vvid.activity.EditTextActivity;
import live.vvid.activity.ImageCaptureActivity;
import live.vvid.activity.MainActivity;
import live.vvid.activity.VideoRecordActivity;
import live.vvid.api.UserProfile;
import live.vvid.enums.Gender;
import live.vvid.model.FilterStrength;
import live.vvid.model.User;
import live.vvid.prefs.LocalUserStore;
import live.vvid.session.PeerSession;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowMediaCodec;

/**
 * J10 profile photo, J11 my profile, J12 profile video and J13 beauty filter strength, on the
 * camera stand-in's frames.
 */
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class ProfileMediaTest extends ServerTest {

    /**
     * Robolectric's codec has no signalEndOfInputStream; a surface encoder answers it with an empty
     * end-of-stream buffer, as this does.
     */
    @Implements(MediaCodec.class)
    public static class SurfaceEncoderShadow extends ShadowMediaCodec {
        @RealObject
        MediaCodec codec;

        @Implementation
        protected void signalEndOfInputStream() {
            codec.queueInputBuffer(codec.dequeueInputBuffer(0), 0, 0, 0, MediaCodec.BUFFER_FLAG_END_OF_STREAM);
        }
    }

    private static User reloadProfile() {
        boolean[] done = {false};
        new UserProfile().execute2(r -> done[0] = true, e -> done[0] = true);
        waitFor(() -> done[0]);
        return LocalUserStore.getKey().getUser();
    }

    private static Object field(Object owner, String name) throws Exception {
        Field field = owner.getClass().getDeclaredField(name);
        field.setAccessible(true);
        return field.get(owner);
    }

    /** Takes a shot and confirms it: the capture button shoots, then (once confirming) uploads. */
    private static void captureAndConfirm(View root) {
        View filters = root.findViewById(R.id.rg_beauty_filter);
        waitFor(() -> filters.getVisibility() == View.VISIBLE);
        root.findViewById(R.id.btn_capture).performClick();
        waitFor(() -> filters.getVisibility() == View.GONE);
        root.findViewById(R.id.btn_capture).performClick();
    }

    private static void assertSquarePhoto(String url) throws Exception {
        assertTrue(url, url != null && !url.isEmpty());
        try (InputStream in = new URL(url).openStream()) {
            Bitmap photo = BitmapFactory.decodeStream(in);
            assertEquals(photo.getHeight(), photo.getWidth());
        }
    }

    @Test
    public void capturedPhotoBecomesSquareProfilePhoto() throws Exception {
        signUpWithProfile("photo@example.com", "Photo", Gender.FEMALE);
        ImageCaptureActivity capture = Robolectric.buildActivity(ImageCaptureActivity.class,
                ImageCaptureActivity.createIntent()).setup().get();
        captureAndConfirm(capture.getWindow().getDecorView());
        waitFor(capture::isFinishing);
        assertSquarePhoto(reloadProfile().profileUrl);
    }

    @Test
    public void myProfileRenamesAndRetakesPhotoWithHomeCamera() throws Exception {
        signUpWithProfile("me@example.com", "Before", Gender.MALE);
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        waitFor(() -> main.getHomeFragment() != null && main.getHomeFragment().getView() != null);
        main.getHomeFragment().getView().findViewById(R.id.btn_profile).performClick();
        waitFor(() -> main.getSupportFragmentManager().findFragmentByTag("my_profile_dlg") != null);
        View root = ((DialogFragment) main.getSupportFragmentManager().findFragmentByTag("my_profile_dlg")).getView();
        TextView nickname = root.findViewById(R.id.tv_nickname);
        assertEquals("Before", nickname.getText().toString());

        root.findViewById(R.id.btn_edit_name).performClick();
        ShadowActivity.IntentForResult edit = shadowOf(main).getNextStartedActivityForResult();
        EditTextActivity editor = Robolectric.buildActivity(EditTextActivity.class, edit.intent).setup().get();
        ((EditText) editor.findViewById(R.id.et_text)).setText("After");
        editor.findViewById(R.id.btn_done).performClick();
        shadowOf(main).receiveResult(edit.intent, shadowOf(editor).getResultCode(), shadowOf(editor).getResultIntent());
        waitFor(() -> "After".equals(LocalUserStore.getKey().getUser().nickname));
        assertEquals("After", nickname.getText().toString());
        assertEquals("After", reloadProfile().nickname);

        root.findViewById(R.id.btn_edit).performClick();
        AlertDialog chooser = (AlertDialog) ShadowDialog.getLatestDialog();
        chooser.getListView().performItemClick(null, 0, 0);
        captureAndConfirm(root);
        waitFor(() -> LocalUserStore.getKey().getUser().profileUrl != null);
        assertSquarePhoto(reloadProfile().profileUrl);
    }

    @Test
    @Config(shadows = SurfaceEncoderShadow.class)
    public void recordedClipBecomesProfileVideo() throws Exception {
        signUpWithProfile("video@example.com", "Video", Gender.FEMALE);
        VideoRecordActivity record = Robolectric.buildActivity(VideoRecordActivity.class).setup().get();
        TextView title = record.findViewById(R.id.tv_title);
        TextView progress = record.findViewById(R.id.tv_record_progress);
        record.findViewById(R.id.btn_start).performClick();
        // The stop tap counts only five seconds after the start.
        waitFor(() -> progress.getText().toString().compareTo("00:05") >= 0);
        record.findViewById(R.id.btn_start).performClick();
        waitFor(() -> title.getText().toString().equals(record.getString(R.string.video_record_upload_title)));

        record.findViewById(R.id.btn_start).performClick();
        waitFor(() -> {
            TextView message = ShadowDialog.getLatestDialog().findViewById(android.R.id.message);
            return message != null && message.getText().toString().equals(record.getString(R.string.video_record_uploaded));
        });
        assertNotNull(reloadProfile().getProfileVideoUrl());
    }

    @Test
    public void filterStrengthIsStoredAndReachesTheFrameProcessor() throws Exception {
        LocalUserStore.getKey().setFilterStrength(FilterStrength.STRENGTH_2);
        VideoRecordActivity record = Robolectric.buildActivity(VideoRecordActivity.class).setup().get();
        Object capturer = field(((PeerSession) field(record, "camera")).getConnection(), "videoCapturer");
        waitFor(() -> field(capturer, "imageProcessor") != null);
        Object processor = field(capturer, "imageProcessor");
        waitFor(() -> (Boolean) field(processor, "initialized"));

        ((RadioGroup) record.findViewById(R.id.rg_beauty_filter)).check(R.id.rb_filter_4);
        assertEquals(FilterStrength.STRENGTH_4, LocalUserStore.getKey().getFilterStrength());
        waitFor(() -> field(processor, "filterStrength") == FilterStrength.STRENGTH_4);

        Activity capture = Robolectric.buildActivity(ImageCaptureActivity.class).setup().get();
        assertEquals(R.id.rb_filter_4, ((RadioGroup) capture.findViewById(R.id.rg_beauty_filter)).getCheckedRadioButtonId());
    }
}
