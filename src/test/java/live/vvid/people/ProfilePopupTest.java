/*
 * Tests the profile popup that opens when a friend-list row is tapped, with the friend list seeded
 * by a peer that asked for friendship. lastHeartIsSentThenHeartsAreLocked sets the local
 * last-heart count to 1, so one heart may be sent and a second click must send nothing more.
 * reportIsSent accepts the report dialog as it opens and expects the completion toast. The heart
 * result is read back from the server as well as from the popup and the local store.
 */
package live.vvid.people;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Dialog;
import android.content.DialogInterface;
import android.support.v7.app.AlertDialog;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import live.vvid.R;
import live.vvid.Peer;
import live.vvid.ServerTest;
import live.vvid.activity.FriendListActivity;
import live.vvid.enums.Gender;
import live.vvid.fragment.dialog.ProfileDialogFragment;
import live.vvid.prefs.LocalUserStore;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

/**
 * The profile popup, opened from the friend list; its heart (with the local heart count gate)
 * and its report.
 */
public class ProfilePopupTest extends ServerTest {

    /** Opens the popup on the first row of the friend list. */
    static View openPopup(FriendListActivity activity) {
        ListView list = activity.findViewById(R.id.list_view);
        // The list loads asynchronously, so the wait ends at the first row, which here is the
        // single requesting peer.
        waitFor(() -> list.getAdapter().getCount() > 0);
        list.performItemClick(list.getAdapter().getView(0, null, list), 0, 0);
        waitFor(() -> activity.getSupportFragmentManager().findFragmentByTag(ProfileDialogFragment.TAG) != null);
        // The popup's view is taken from the fragment found under ProfileDialogFragment.TAG.
        return ((ProfileDialogFragment) activity.getSupportFragmentManager().findFragmentByTag(ProfileDialogFragment.TAG)).getView();
    }

    @Test
    public void lastHeartIsSentThenHeartsAreLocked() throws Exception {
        signUpWithProfile("popup-heart@example.com", "Me", Gender.MALE);
        Peer ann = Peer.askingFriendship("Ann");
        // With a single heart left, the first heart click uses it up.
        LocalUserStore.getInstance().setLastHeartCount(1);
        View popup = openPopup(Robolectric.setupActivity(FriendListActivity.class));
        assertEquals("Ann", ((TextView) popup.findViewById(R.id.tv_nickname)).getText().toString());

        popup.findViewById(R.id.btn_heart).performClick();
        Dialog noHeart = ShadowDialog.getLatestDialog();
        assertTrue(noHeart instanceof AlertDialog && noHeart.isShowing());
        TextView likes = popup.findViewById(R.id.tv_like_count);
        // The first click shows an AlertDialog and the popup's like count rises to 1.
        waitFor(() -> likes.getText().toString().equals("1"));

        popup.findViewById(R.id.btn_heart).performClick();
        // The real sleep gives any send started by the second click time to reach the server
        // before the count is read.
        Thread.sleep(700);
        waitFor(() -> true);
        // The server count is still 1, so the second click sent no heart, and the local count is
        // down to 0.
        assertEquals(1, Peer.getAs(LocalUserStore.getInstance().getToken(), "/users/" + ann.id)
                .getJSONObject("user").getJSONObject("heartInfo").getInt("heartCount"));
        assertEquals(0, LocalUserStore.getInstance().getLastHeartCount());
    }

    @Test
    public void reportIsSent() throws Exception {
        signUpWithProfile("popup-report@example.com", "Me", Gender.MALE);
        Peer.askingFriendship("Bob");
        View popup = openPopup(Robolectric.setupActivity(FriendListActivity.class));

        popup.findViewById(R.id.iv_report).performClick();
        AlertDialog reasons = (AlertDialog) ShadowDialog.getLatestDialog();
        // The positive button is pressed without choosing a reason first, so the dialog's preset
        // choice is sent.
        reasons.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        waitFor(() -> ShadowToast.getTextOfLatestToast() != null);
        assertEquals(popup.getContext().getString(R.string.toast_report_complete), ShadowToast.getTextOfLatestToast());
    }
}
