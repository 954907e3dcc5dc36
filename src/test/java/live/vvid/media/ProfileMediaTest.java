/*
 * Runs the profile media flows against the test server with native graphics, so bitmaps hold real
 * pixels that can be encoded and decoded. The flows are photo capture, the profile dialog's rename
 * and photo sources, the gallery crop path and its failure, video recording and the beauty filter
 * strength. Each test signs a user up, builds the screen it needs with Robolectric and drives its
 * buttons. It then checks the profile reloaded from the server through reloadProfile, or downloads
 * the uploaded file. The recording test installs SurfaceEncoderShadow so the recorder's encoder
 * yields output.
 */
package live.vvid.media;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;
import static org.robolectric.util.reflector.Reflector.reflector;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.media.MediaCodec;
import android.net.Uri;
import android.support.v4.app.DialogFragment;
import android.support.v7.app.AlertDialog;
import android.text.TextUtils;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.RadioGroup;
import android.widget.TextView;

import com.yalantis.ucrop.UCrop;
import com.yalantis.ucrop.UCropActivity;

import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.net.URL;
import java.nio.ByteBuffer;

import live.vvid.Peer;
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
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowMediaCodec;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.util.reflector.Direct;
import org.robolectric.util.reflector.ForType;

/**
 * Profile photo, my profile, profile video and beauty filter strength, on the
 * camera stand-in's frames.
 */
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class ProfileMediaTest extends ServerTest {

    /**
     * Robolectric's codec takes no frames through a surface and lacks signalEndOfInputStream. As a
     * surface encoder does, this one finds a drawn frame encoded at each drain and ends its output
     * with an empty end-of-stream buffer.
     */
    @Implements(MediaCodec.class)
    public static class SurfaceEncoderShadow extends ShadowMediaCodec {
        /**
         * The real codec this shadow belongs to, injected by Robolectric.
         */
        @RealObject
        MediaCodec codec;
        /**
         * Set once end of input is signalled; from then on no more frames are queued.
         */
        private boolean ended;

        @Implementation
        protected ByteBuffer[] getOutputBuffers() {
            if (!ended) {
                // Queues a small input buffer stamped with the current time in microseconds, as if
                // a frame had been drawn, so the drain that follows finds output.
                codec.queueInputBuffer(codec.dequeueInputBuffer(0), 0, 16, System.nanoTime() / 1000, 0);
            }
            // The Direct reflector calls the real getOutputBuffers, so this shadow does not call
            // itself again.
            return reflector(CodecReflector.class, codec).getOutputBuffers();
        }

        @Implementation
        protected void signalEndOfInputStream() {
            ended = true;
            // An empty buffer with the end-of-stream flag makes the codec's output end the same
            // way.
            codec.queueInputBuffer(codec.dequeueInputBuffer(0), 0, 0, 0, MediaCodec.BUFFER_FLAG_END_OF_STREAM);
        }

        @ForType(MediaCodec.class)
        interface CodecReflector {
            @Direct
            ByteBuffer[] getOutputBuffers();
        }
    }

    private static User reloadProfile() {
        // Fetches the profile from the server, then returns the user that call left in
        // LocalUserStore.
        call(new UserProfile());
        return LocalUserStore.getInstance().getUser();
    }

    /** Takes a shot and confirms it: the capture button shoots, then (once confirming) uploads. */
    private static void captureAndConfirm(View root) {
        View filters = root.findViewById(R.id.rg_beauty_filter);
        waitFor(() -> filters.getVisibility() == View.VISIBLE);
        root.findViewById(R.id.btn_capture).performClick();
        // The filters hide once the shot is taken; the same button then confirms it.
        waitFor(() -> filters.getVisibility() == View.GONE);
        root.findViewById(R.id.btn_capture).performClick();
    }

    private static void assertSquarePhoto(String url) throws Exception {
        assertTrue(url, url != null && !url.isEmpty());
        try (InputStream in = new URL(url).openStream()) {
            Bitmap photo = BitmapFactory.decodeStream(in);
            // The upload must be square, whatever shape the shot had.
            assertEquals(photo.getHeight(), photo.getWidth());
        }
    }

    @Test
    public void capturedPhotoBecomesSquareProfilePhoto() throws Exception {
        signUpWithProfile("photo@example.com", "Photo", Gender.FEMALE);
        ImageCaptureActivity capture = Robolectric.buildActivity(ImageCaptureActivity.class,
                ImageCaptureActivity.createIntent()).setup().get();
        View root = capture.getWindow().getDecorView();
        View filters = root.findViewById(R.id.rg_beauty_filter);
        waitFor(() -> filters.getVisibility() == View.VISIBLE);
        ImageView shutter = root.findViewById(R.id.btn_capture);
        shutter.performClick();
        waitFor(() -> filters.getVisibility() == View.GONE);
        // Closing the shot goes back to the shutter.
        root.findViewById(R.id.btn_close).performClick();
        // Checks the shutter's image by the resource it was created from.
        assertEquals(R.drawable.btn_capture, shadowOf(shutter.getDrawable()).getCreatedFromResId());
        captureAndConfirm(root);
        // The screen finishes after the confirmed upload, and only then is the profile reloaded.
        waitFor(capture::isFinishing);
        assertSquarePhoto(reloadProfile().profileUrl);
    }

    /** Opens the profile dialog from the home page's profile button; returns its view. */
    private static View openMyProfile(MainActivity main) {
        waitFor(() -> main.getHomeFragment() != null && main.getHomeFragment().getView() != null);
        main.getHomeFragment().getView().findViewById(R.id.btn_profile).performClick();
        // The dialog is found by its fragment tag once it is shown.
        waitFor(() -> main.getSupportFragmentManager().findFragmentByTag("my_profile_dlg") != null);
        return ((DialogFragment) main.getSupportFragmentManager().findFragmentByTag("my_profile_dlg")).getView();
    }

    private static void choosePhotoSource(View root, int choice) {
        root.findViewById(R.id.btn_edit).performClick();
        ((AlertDialog) ShadowDialog.getLatestDialog()).getListView().performItemClick(null, choice, choice);
        waitFor(() -> true);
    }

    private static String waitForProfilePhoto() {
        // Waits for the local user to have any URL, then reloads so the URL returned is the
        // server's.
        waitFor(() -> !TextUtils.isEmpty(LocalUserStore.getInstance().getUser().profileUrl));
        return reloadProfile().profileUrl;
    }

    private static void writeJpeg(File file, int width, int height) throws Exception {
        Bitmap bitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
        // A gray fill gives the JPEG real content to decode.
        bitmap.eraseColor(Color.GRAY);
        try (FileOutputStream out = new FileOutputStream(file)) {
            bitmap.compress(Bitmap.CompressFormat.JPEG, 90, out);
        }
    }

    @Test
    public void myProfileRenamesAndRetakesPhotoWithHomeCamera() throws Exception {
        signUpWithProfile("me@example.com", "Before", Gender.MALE);
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        View root = openMyProfile(main);
        TextView nickname = root.findViewById(R.id.tv_nickname);
        assertEquals("Before", nickname.getText().toString());
        TextView likes = root.findViewById(R.id.tv_like);
        // A heart from another client, given while the dialog is open; it shows only after the
        // reload that saving triggers.
        new Peer("Fan", 2).post("/users/thumbsup", "user_id", LocalUserStore.getInstance().getUserId(), "quantity", 1, "push_flag", 0);

        root.findViewById(R.id.btn_edit_name).performClick();
        // Robolectric starts no activity, so the test builds the editor from the recorded intent
        // and hands its result back with receiveResult.
        ShadowActivity.IntentForResult edit = shadowOf(main).getNextStartedActivityForResult();
        EditTextActivity editor = Robolectric.buildActivity(EditTextActivity.class, edit.intent).setup().get();
        ((EditText) editor.findViewById(R.id.et_text)).setText("After");
        editor.findViewById(R.id.btn_done).performClick();
        shadowOf(main).receiveResult(edit.intent, shadowOf(editor).getResultCode(), shadowOf(editor).getResultIntent());
        waitFor(() -> "After".equals(LocalUserStore.getInstance().getUser().nickname));
        assertEquals("After", nickname.getText().toString());
        assertEquals("After", reloadProfile().nickname);
        // The saved event reloads the profile, which shows the heart given meanwhile.
        waitFor(() -> "1".equals(likes.getText().toString()));

        // Row 0 uses the camera inside the profile dialog, so the same capture steps work on its
        // view.
        choosePhotoSource(root, 0);
        captureAndConfirm(root);
        assertSquarePhoto(waitForProfilePhoto());
    }

    @Test
    public void myProfileUploadsTheCroppedGalleryPhoto() throws Exception {
        signUpWithProfile("gallery@example.com", "Gallery", Gender.FEMALE);
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        choosePhotoSource(openMyProfile(main), 1);
        ShadowActivity.IntentForResult pick = shadowOf(main).getNextStartedActivityForResult();
        // Row 1 asks the system to pick content.
        assertEquals(Intent.ACTION_GET_CONTENT, pick.intent.getAction());
        File picked = new File(main.getCacheDir(), "picked.jpg");
        writeJpeg(picked, 200, 120);
        // Answers the pick with a file URI to a 200 by 120 JPEG.
        shadowOf(main).receiveResult(pick.intent, Activity.RESULT_OK, new Intent().setData(Uri.fromFile(picked)));
        waitFor(() -> true);

        // The crop screen is declared and opens with its own toolbar. It writes its square where
        // the intent says and hands that back.
        ShadowActivity.IntentForResult crop = shadowOf(main).getNextStartedActivityForResult();
        // Fails unless the crop activity is declared in the manifest.
        assertNotNull(main.getPackageManager().resolveActivity(crop.intent, 0));
        Robolectric.buildActivity(UCropActivity.class, crop.intent).setup();
        Uri cropped = crop.intent.getParcelableExtra(UCrop.EXTRA_OUTPUT_URI);
        // Writes the crop's 90 by 90 result where the output URI points. The uploaded photo must
        // then be 90 wide, which shows the cropped file is the one sent.
        writeJpeg(new File(cropped.getPath()), 90, 90);
        shadowOf(main).receiveResult(crop.intent, Activity.RESULT_OK, new Intent().putExtra(UCrop.EXTRA_OUTPUT_URI, cropped));
        try (InputStream in = new URL(waitForProfilePhoto()).openStream()) {
            assertEquals(90, BitmapFactory.decodeStream(in).getWidth());
        }
    }

    @Test
    public void myProfileGalleryPhotoThatFailsToCopyStopsLoading() throws Exception {
        signUpWithProfile("nocopy@example.com", "Gallery", Gender.FEMALE);
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        View root = openMyProfile(main);
        choosePhotoSource(root, 1);
        ShadowActivity.IntentForResult pick = shadowOf(main).getNextStartedActivityForResult();
        File picked = new File(main.getCacheDir(), "picked.jpg");
        writeJpeg(picked, 200, 120);
        shadowOf(main).receiveResult(pick.intent, Activity.RESULT_OK, new Intent().setData(Uri.fromFile(picked)));
        waitFor(() -> true);
        // The crop hands back a file it never wrote, so the copy fails.
        ShadowActivity.IntentForResult crop = shadowOf(main).getNextStartedActivityForResult();
        Uri cropped = crop.intent.getParcelableExtra(UCrop.EXTRA_OUTPUT_URI);
        shadowOf(main).receiveResult(crop.intent, Activity.RESULT_OK, new Intent().putExtra(UCrop.EXTRA_OUTPUT_URI, cropped));
        waitFor(() -> true);
        // After the failed copy, the loading overlay must be hidden, not left showing.
        assertEquals(View.GONE, root.findViewById(R.id.v_loading).getVisibility());
    }

    @Test
    @Config(shadows = SurfaceEncoderShadow.class)
    public void recordedClipBecomesProfileVideo() throws Exception {
        signUpWithProfile("video@example.com", "Video", Gender.FEMALE);
        // Every source reports a duration of 8000 ms and no preparation delay, so the recorded
        // clip can be prepared for playback.
        ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(8000, 0));
        ActivityController<VideoRecordActivity> controller = Robolectric.buildActivity(VideoRecordActivity.class).setup();
        VideoRecordActivity record = controller.get();
        TextView title = record.findViewById(R.id.tv_title);
        TextView progress = record.findViewById(R.id.tv_record_progress);
        record.findViewById(R.id.btn_start).performClick();
        // The first tap starts recording.
        waitFor(() -> true);
        // A stop tap counts only five seconds after the start; an earlier one is ignored.
        record.findViewById(R.id.btn_start).performClick();
        // Compares progress as text, which works because minutes and seconds keep two digits each:
        // 00:05 sorts after 00:04.
        waitFor(() -> progress.getText().toString().compareTo("00:05") >= 0);
        record.findViewById(R.id.btn_start).performClick();
        // The title switching to the upload title marks recording as done.
        waitFor(() -> title.getText().toString().equals(record.getString(R.string.video_record_upload_title)));
        // Back from the background, the recorded clip stays shown without the camera.
        controller.pause().resume();
        // After pause and resume the camera field stays null: the clip is shown without reopening
        // the camera.
        assertNull(field(record, "camera"));

        // In the upload state the same button uploads; a dialog with the uploaded message confirms
        // it.
        record.findViewById(R.id.btn_start).performClick();
        waitFor(() -> {
            TextView message = ShadowDialog.getLatestDialog().findViewById(android.R.id.message);
            return message != null && message.getText().toString().equals(record.getString(R.string.video_record_uploaded));
        });
        assertNotNull(reloadProfile().getProfileVideoUrl());
    }

    @Test
    public void filterStrengthIsStoredAndReachesTheFrameProcessor() throws Exception {
        // Set before the screen opens, so the strength read at start-up is the stored one.
        LocalUserStore.getInstance().setFilterStrength(FilterStrength.STRENGTH_2);
        VideoRecordActivity record = Robolectric.buildActivity(VideoRecordActivity.class).setup().get();
        Object capturer = field(((PeerSession) field(record, "camera")).getConnection(), "videoCapturer");
        // The processor is created and initialized asynchronously, so both steps are awaited
        // before the strength changes.
        waitFor(() -> field(capturer, "imageProcessor") != null);
        Object processor = field(capturer, "imageProcessor");
        waitFor(() -> (Boolean) field(processor, "initialized"));

        ((RadioGroup) record.findViewById(R.id.rg_beauty_filter)).check(R.id.rb_filter_4);
        assertEquals(FilterStrength.STRENGTH_4, LocalUserStore.getInstance().getFilterStrength());
        waitFor(() -> field(processor, "filterStrength") == FilterStrength.STRENGTH_4);

        // A new capture screen reads the stored strength and checks the matching button.
        Activity capture = Robolectric.buildActivity(ImageCaptureActivity.class).setup().get();
        assertEquals(R.id.rb_filter_4, ((RadioGroup) capture.findViewById(R.id.rg_beauty_filter)).getCheckedRadioButtonId());
    }
}
