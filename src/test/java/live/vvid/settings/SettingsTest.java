/*
 * Checks the screens reached from SettingsActivity, each test signing up a fresh account and
 * opening settings through openSettings. The alarm test calls PushDataHandler directly and counts
 * what reaches the NotificationManager shadow. The coin store test feeds IabHelper a test purchase
 * that the server cannot verify. The free-coins and feedback tests follow their dialog or activity
 * and check what stays open or finishes.
 */
package live.vvid.settings;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.NotificationManager;
import android.content.Context;
import android.content.DialogInterface;
import android.view.ViewGroup;
import android.widget.TextView;

import live.vvid.R;
import live.vvid.ServerTest;
import live.vvid.activity.CoinStoreActivity;
import live.vvid.activity.FeedbackActivity;
import live.vvid.activity.SettingsActivity;
import live.vvid.enums.Gender;
import live.vvid.event.PushDataHandler;
import live.vvid.prefs.LocalUserStore;
import live.vvid.util.billing.IabHelper;
import live.vvid.util.billing.Purchase;

import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

/**
 * Notifications on/off, coin store (also reached in NotificationsTest and ChatRoomListTest),
 * free coins and feedback, from SettingsActivity.
 */
public class SettingsTest extends ServerTest {

    private static SettingsActivity openSettings(String email) {
        signUpWithProfile(email, "Setter", Gender.MALE);
        // Signing up must come first, because the screens below read the account's coins and
        // email.
        return start(SettingsActivity.class, SettingsActivity.newIntent());
    }

    @Test
    public void alarmSwitchDecidesWhetherPushesNotify() throws Exception {
        SettingsActivity settings = openSettings("alarm@example.com");
        NotificationManager manager = (NotificationManager) settings.getSystemService(Context.NOTIFICATION_SERVICE);
        JSONObject push = new JSONObject().put("title", "vvid").put("message", "Hello");

        // The first click turns the alarm off, so it starts on for a new account; with it off, a
        // handled push posts no notification.
        settings.findViewById(R.id.sw_alarm).performClick();
        assertFalse(LocalUserStore.getInstance().isAlarmOn());
        PushDataHandler.handle(push);
        waitFor(() -> true);
        assertEquals(0, shadowOf(manager).size());

        settings.findViewById(R.id.sw_alarm).performClick();
        assertTrue(LocalUserStore.getInstance().isAlarmOn());
        PushDataHandler.handle(push);
        // Turned back on, the same push posts exactly one notification.
        waitFor(() -> shadowOf(manager).size() == 1);
    }

    @Test
    public void coinStoreAnswersUnpaidAndSendsOnlyATestPurchase() throws Exception {
        SettingsActivity settings = openSettings("coins@example.com");
        click(settings, R.id.tv_coin_store);
        CoinStoreActivity store = follow(settings, CoinStoreActivity.class);
        // A new account shows 3 coins.
        assertEquals("3", ((TextView) store.findViewById(R.id.tv_coin)).getText().toString());

        ((ViewGroup) store.findViewById(R.id.ll_products)).getChildAt(0).performClick();
        // With no test purchase set, tapping the first product only shows the "not completed"
        // toast.
        assertEquals(store.getString(R.string.toast_purchase_not_completed), ShadowToast.getTextOfLatestToast());

        // The purchase carries the signature "unsigned", so the server's verification fails and
        // the coin count must stay at 3.
        IabHelper.setTestPurchase(new Purchase("inapp", "{\"productId\":\"coin_100\",\"purchaseToken\":\"t1\"}", "unsigned"));
        ((ViewGroup) store.findViewById(R.id.ll_products)).getChildAt(0).performClick();
        waitFor(() -> "The purchase could not be verified.".equals(ShadowToast.getTextOfLatestToast()));
        assertEquals("3", ((TextView) store.findViewById(R.id.tv_coin)).getText().toString());
    }

    @Test
    public void freeCoinsShowTheOfferWallAndLeaveSettingsOpen() {
        SettingsActivity settings = openSettings("free@example.com");
        assertTrue(settings.findViewById(R.id.tv_get_free_coins).isEnabled());
        click(settings, R.id.tv_get_free_coins);
        AlertDialog wall = ShadowAlertDialog.getLatestAlertDialog();
        assertTrue(wall.isShowing());

        // Pressing the offer wall's positive button closes the dialog but must not finish the
        // settings screen.
        wall.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        waitFor(() -> true);
        assertFalse(wall.isShowing());
        assertFalse(settings.isFinishing());
    }

    @Test
    public void feedbackSendsMessageWithReplyAddress() {
        SettingsActivity settings = openSettings("feedback@example.com");
        click(settings, R.id.tv_feedback);
        FeedbackActivity feedback = follow(settings, FeedbackActivity.class);
        // The reply address is prefilled with the signup email.
        assertEquals("feedback@example.com", ((TextView) feedback.findViewById(R.id.et_email)).getText().toString());

        click(feedback, R.id.btn_send);
        // Sending with an empty message leaves the screen open.
        assertFalse(feedback.isFinishing());

        type(feedback, R.id.et_message, "The camera is dark.");
        feedback.findViewById(R.id.btn_send).performClick();
        // With a message typed, sending finishes the screen and shows the "feedback sent" toast.
        waitFor(feedback::isFinishing);
        assertEquals(feedback.getString(R.string.toast_feedback_sent), ShadowToast.getTextOfLatestToast());
    }
}
