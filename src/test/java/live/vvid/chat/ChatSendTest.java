/*
 * Tests sending in an open chat room. It covers text with trimming, blank input and a retry after
 * a failed send. It covers photos from the in-app picker, the system gallery and the camera, and
 * an unreadable picked file. It covers opening ImageViewActivity from a chat image and from the
 * profile photo. mediaStoreHolds registers a content provider for the media store authority that
 * answers the picker and the camera. Two tests work on widgets alone: the PhotoSelectAdapter
 * selection in a recycled row, and TouchZoomImageView built from attributes.
 */
package live.vvid.chat;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.ContentProvider;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Intent;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.net.Uri;
import android.provider.MediaStore;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.ListView;

import java.io.File;
import java.io.FileInputStream;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import live.vvid.R;
import live.vvid.activity.ImageViewActivity;
import live.vvid.adapter.PhotoSelectAdapter;
import live.vvid.fragment.ChatRoomFragment;
import live.vvid.fragment.dialog.ProfileDialogFragment;
import live.vvid.model.Message;
import live.vvid.widget.TouchZoomImageView;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowContentResolver;
import org.robolectric.shadows.ShadowToast;

/** Send text, send photo, view image. */
public class ChatSendTest extends ChatTest {

    private static Message lastLog(ListView logs) {
        // The newest log is the adapter's last row; the adapter must not be empty.
        return (Message) logs.getAdapter().getItem(logs.getAdapter().getCount() - 1);
    }

    @Test
    public void sendTextWritesLogAndFailedSendIsRetried() throws Exception {
        signUpWithPartner(true);
        ListView logs = openRoom();
        View room = fragment(main, ChatRoomFragment.class).getView();
        EditText input = room.findViewById(R.id.message_write);
        // The spaces around the text are trimmed before sending, so both the log and the partner's
        // copy read "Hi partner".
        input.setText("  Hi partner ");
        room.findViewById(R.id.ib_message).performClick();
        // The wait needs both the SUCCESS status and an id above 0, which the server gives.
        waitFor(() -> lastLog(logs).status == Message.SendStatus.SUCCESS && lastLog(logs).id > 0);
        assertEquals("Hi partner", lastLog(logs).text);
        assertEquals("Hi partner", partnerLastLog().getString("text"));
        // Blank text is not sent.
        input.setText("   ");
        room.findViewById(R.id.ib_message).performClick();
        waitFor(() -> true);
        // After a tap on blank input, the last log is still the earlier one.
        assertEquals("Hi partner", lastLog(logs).text);

        // With the server out of reach the send is marked FAILED; its row's retry button re-sends it.
        System.setProperty("vvid.server", "http://127.0.0.1:1");
        input.setText("Second");
        room.findViewById(R.id.ib_message).performClick();
        waitFor(() -> lastLog(logs).status == Message.SendStatus.FAILED);
        // The address is restored before the retry, so the retried send reaches the test server.
        System.setProperty("vvid.server", server.url());
        // A row view is built from the adapter to reach the failed log's retry button.
        View row = logs.getAdapter().getView(logs.getAdapter().getCount() - 1, null, logs);
        row.findViewById(R.id.btn_retry).performClick();
        waitFor(() -> lastLog(logs).status == Message.SendStatus.SUCCESS && "Second".equals(lastLog(logs).text));
        assertEquals("Second", partnerLastLog().getString("text"));
    }

    /** The device's picture store: the in-app picker finds one picture, the camera a new entry. */
    private static void mediaStoreHolds(File picture) {
        // The provider covers the whole MediaStore authority. Every query returns one row whose
        // DATA column is the picture's path, and every insert returns the given uri with id 2
        // appended.
        ShadowContentResolver.registerProviderInternal(MediaStore.AUTHORITY, new ContentProvider() {
            @Override public boolean onCreate() {
                return true;
            }

            @Override public Cursor query(Uri uri, String[] projection, String selection, String[] args, String order) {
                MatrixCursor cursor = new MatrixCursor(new String[] {MediaStore.Images.Media.DATA});
                cursor.addRow(new Object[] {picture.getAbsolutePath()});
                return cursor;
            }

            @Override public String getType(Uri uri) {
                return null;
            }

            @Override public Uri insert(Uri uri, ContentValues values) {
                return ContentUris.withAppendedId(uri, 2);
            }

            @Override public int delete(Uri uri, String selection, String[] args) {
                return 0;
            }

            @Override public int update(Uri uri, ContentValues values, String selection, String[] args) {
                return 0;
            }
        });
    }

    @Test
    public void photoFromPickerGalleryAndCameraIsUploaded() throws Exception {
        signUpWithPartner(true);
        ListView logs = openRoom();
        View room = fragment(main, ChatRoomFragment.class).getView();
        File picture = picture("gallery.jpg");

        mediaStoreHolds(picture);
        room.findViewById(R.id.ib_photo).performClick();
        RecyclerView photos = room.findViewById(R.id.rv_photo_list);
        // The picker's first cell exists only once the RecyclerView has laid it out.
        waitFor(() -> photos.findViewHolderForAdapterPosition(0) != null);
        View cell = photos.findViewHolderForAdapterPosition(0).itemView;
        // Tapping the image selects the photo, and the cell's send button then sends it.
        cell.findViewById(R.id.fl_image_wrapper).performClick();
        cell.findViewById(R.id.btn_send).performClick();
        waitFor(() -> lastLog(logs).hasImage() && lastLog(logs).id > 0);
        // Later sends are told apart by their id growing past this one.
        long pickerLogId = partnerLastLog().getLong("id");

        room.findViewById(R.id.btn_album).performClick();
        waitFor(() -> true);
        ShadowActivity.IntentForResult pick = shadowOf(main).getNextStartedActivityForResult();
        assertEquals(Intent.ACTION_GET_CONTENT, pick.intent.getAction());
        // The album button starts an ACTION_GET_CONTENT pick for a result, which the test answers
        // with the picture's file URI.
        shadowOf(main).receiveResult(pick.intent, Activity.RESULT_OK, new Intent().setData(Uri.fromFile(picture)));
        waitFor(() -> lastLog(logs).hasImage() && lastLog(logs).id > pickerLogId);
        assertTrue(partnerLastLog().getString("extra").contains("image_url"));
        long galleryLogId = partnerLastLog().getLong("id");

        room.findViewById(R.id.ib_camera).performClick();
        waitFor(() -> true);
        pick = shadowOf(main).getNextStartedActivityForResult();
        assertEquals(MediaStore.ACTION_IMAGE_CAPTURE, pick.intent.getAction());
        // The camera intent names its output URI in EXTRA_OUTPUT; the test serves the picture's
        // bytes at that URI and returns RESULT_OK with no data.
        Uri output = pick.intent.getParcelableExtra(MediaStore.EXTRA_OUTPUT);
        shadowOf(main.getContentResolver()).registerInputStream(output, new FileInputStream(picture));
        shadowOf(main).receiveResult(pick.intent, Activity.RESULT_OK, null);
        waitFor(() -> lastLog(logs).hasImage() && lastLog(logs).id > galleryLogId);
        assertTrue(partnerLastLog().getString("extra").contains("image_url"));
    }

    /** The selected photo, scrolled away and back into another row, is deselected by a tap there. */
    @Test
    public void selectedPhotoInARecycledRowIsDeselectedByItsTap() {
        PhotoSelectAdapter adapter = new PhotoSelectAdapter(RuntimeEnvironment.getApplication());
        List<String> sent = new ArrayList<>();
        adapter.setListener(sent::add);
        adapter.setPhotos(new ArrayList<>(Arrays.asList("a.jpg", "b.jpg")));
        FrameLayout parent = new FrameLayout(RuntimeEnvironment.getApplication());
        // Row first is bound to photo 0 and selected, then rebound to photo 1 as a recycled row.
        // Row second is then bound to photo 0, which is still selected, so its tap deselects it.
        RecyclerView.ViewHolder first = adapter.onCreateViewHolder(parent, 0);
        adapter.onBindViewHolder(first, 0);
        first.itemView.findViewById(R.id.fl_image_wrapper).performClick();
        adapter.onBindViewHolder(first, 1);
        RecyclerView.ViewHolder second = adapter.onCreateViewHolder(parent, 0);
        adapter.onBindViewHolder(second, 0);
        second.itemView.findViewById(R.id.fl_image_wrapper).performClick();
        // Deselected, the photo's send button only selects it again.
        second.itemView.findViewById(R.id.btn_send).performClick();
        assertTrue(sent.isEmpty());
    }

    @Test
    public void unreadablePickedPhotoIsToldAndNotSent() throws Exception {
        signUpWithPartner(true);
        ListView logs = openRoom();
        // The count before the pick, to show later that no log was added.
        int shown = logs.getAdapter().getCount();
        fragment(main, ChatRoomFragment.class).getView().findViewById(R.id.btn_album).performClick();
        waitFor(() -> true);
        ShadowActivity.IntentForResult pick = shadowOf(main).getNextStartedActivityForResult();
        // This file is never created, so reading the picked URI fails.
        File gone = new File(main.getCacheDir(), "gone.jpg");
        shadowOf(main).receiveResult(pick.intent, Activity.RESULT_OK, new Intent().setData(Uri.fromFile(gone)));
        waitFor(() -> true);
        // The failure is told with the toast_photo_not_read text.
        assertEquals(main.getString(R.string.toast_photo_not_read), ShadowToast.getTextOfLatestToast());
        assertEquals(shown, logs.getAdapter().getCount());
    }

    @Test
    public void chatImageAndProfilePhotoOpenImageView() throws Exception {
        signUpWithPartner(true);
        // The same photo URL serves both as a chat image and as the partner's profile photo, so
        // both taps must open that URL.
        String url = partnerSendsPhoto(picture("partner.jpg"));
        partner.post("/users/profile", "profile_url", url);
        ListView logs = openRoom();
        View row = logs.getAdapter().getView(logs.getAdapter().getCount() - 1, null, logs);
        row.findViewById(R.id.iv_image).performClick();
        assertImageViewShows(url);

        // Tapping the room title opens the partner's profile popup.
        fragment(main, ChatRoomFragment.class).getView().findViewById(R.id.tv_title).performClick();
        waitFor(() -> true);
        fragment(main, ProfileDialogFragment.class).getView().findViewById(R.id.iv_profile).performClick();
        assertImageViewShows(url);
    }

    @Test
    public void zoomViewInflatesWithAnImageSource() {
        TouchZoomImageView view = new TouchZoomImageView(RuntimeEnvironment.getApplication(),
                Robolectric.buildAttributeSet().addAttribute(android.R.attr.src, "@drawable/btn_done").build());
        assertNotNull(view.getDrawable());
    }

    private void assertImageViewShows(String url) {
        // The next started activity must be ImageViewActivity with the url extra; it is then set
        // up with that intent to show that it starts.
        Intent shown = shadowOf(main).getNextStartedActivity();
        assertEquals(ImageViewActivity.class.getName(), shown.getComponent().getClassName());
        assertEquals(url, shown.getStringExtra("url"));
        Robolectric.buildActivity(ImageViewActivity.class, shown).setup();
        waitFor(() -> true);
    }
}
