/*
 * Builds the settings screen. It offers free coins through a Tapjoy "CoinStore" placement, opens
 * the coin store and feedback screens, asks for confirmation before logout or deactivation, and
 * has an alarm switch that is saved in LocalUserStore. The placement is fetched in onCreate, and
 * this activity is its listener. While Tapjoy is connected, the free-coins view stays disabled
 * until onContentReady turns it back on. The two @Subscribe handlers close the screen when a
 * LogoutEvent or ChatRoomCreatedEvent is delivered.
 */
package live.vvid.activity;

import android.content.Intent;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v7.widget.SwitchCompat;
import android.widget.TextView;

import butterknife.BindView;

import com.tapjoy.TJActionRequest;
import com.tapjoy.TJError;
import com.tapjoy.TJPlacement;
import com.tapjoy.TJPlacementListener;
import com.tapjoy.Tapjoy;

import live.vvid.R;
import live.vvid.application.GlobalApplication;
import live.vvid.event.ChatRoomCreatedEvent;
import live.vvid.event.LogoutEvent;
import live.vvid.prefs.LocalUserStore;
import live.vvid.util.AnalyticsLogger;
import live.vvid.util.DialogUtil;
import live.vvid.util.Logger;

import org.greenrobot.eventbus.Subscribe;

public class SettingsActivity extends BaseActivity implements TJPlacementListener {

    /**
     * Disabled while placement content is being requested and re-enabled from onContentReady.
     */
    @BindView(R.id.tv_get_free_coins) TextView freeCoinTv;
    @BindView(R.id.tv_buildtime) TextView buildTimeView;
    @BindView(R.id.sw_alarm) SwitchCompat alarmSwitch;
    /**
     * Created in onCreate with this activity as its listener, so the Tapjoy callbacks below report
     * on this placement.
     */
    private TJPlacement placement;

    public static Intent newIntent() {
        // Built from the application context, so the caller can create it without holding an
        // activity.
        return new Intent(GlobalApplication.context, SettingsActivity.class);
    }

    @Override
    protected void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_settings);

        placement = Tapjoy.getPlacement("CoinStore", this);
        // Content is requested only when Tapjoy is already connected. Otherwise the view stays
        // enabled, but clicks have no effect because isContentReady stays false.
        if (Tapjoy.isConnected()) {
            freeCoinTv.setEnabled(false);
            placement.requestContent();
        }

        freeCoinTv.setOnClickListener(view -> {
            // A click before content is ready is ignored without any message and without logging
            // the analytics event.
            if (placement.isContentReady()) {
                AnalyticsLogger.logButtonEvent(analytics, "setting_get_free_coins_tapjoy");
                placement.showContent();
            }
        });

        findViewById(R.id.btn_close).setOnClickListener(view -> {
            AnalyticsLogger.logButtonEvent(analytics, "setting_close");
            finish();
        });

        findViewById(R.id.tv_coin_store).setOnClickListener(view -> {
            AnalyticsLogger.logButtonEvent(analytics, "setting_coin");
            startActivity(CoinStoreActivity.newIntent());
        });
        findViewById(R.id.tv_feedback).setOnClickListener(view -> {
            AnalyticsLogger.logButtonEvent(analytics, "setting_feedback");
            startActivity(FeedbackActivity.newIntent());
        });

        findViewById(R.id.tv_logout).setOnClickListener(view -> {
            AnalyticsLogger.logButtonEvent(analytics, "setting_logout");
            logout();
        });

        findViewById(R.id.tv_unregister).setOnClickListener(view -> {
            AnalyticsLogger.logButtonEvent(analytics, "setting_unregister");
            unregister();
        });

        alarmSwitch.setThumbResource(R.drawable.switch_thumb);
        alarmSwitch.setTrackResource(R.drawable.switch_track);
        // The saved state is applied before the listener is attached, so setting it does not write
        // the value back or log an on/off event.
        alarmSwitch.setChecked(LocalUserStore.getInstance().isAlarmOn());
        alarmSwitch.setOnCheckedChangeListener((compoundButton, isChecked) -> {
            LocalUserStore.getInstance().setAlarmOn(isChecked);
            AnalyticsLogger.logButtonEvent(analytics, isChecked ? "setting_alarm_on" : "setting_alarm_off");
        });
    }

    @Subscribe
    public void onLogout(LogoutEvent event) {
        finish();
    }

    @Subscribe
    public void onChatRoomCreatedEvent(ChatRoomCreatedEvent event) {
        finish();
    }

    /**
     * The confirmation and the logout itself happen in the dialog that DialogUtil shows.
     */
    private void logout() {
        DialogUtil.showLogoutConfirmDialog(this);
    }

    /**
     * Deactivation is likewise left to the confirmation dialog from DialogUtil.
     */
    private void unregister() {
        DialogUtil.showDeactivateConfirmDialog(this);
    }

    @Override
    public void onRequestSuccess(TJPlacement tjPlacement) {
        Logger.debug("TAPJOY - onRequestSuccess");
    }

    @Override
    public void onRequestFailure(TJPlacement tjPlacement, TJError tjError) {
        Logger.debug("TAPJOY - onRequestFailure");
    }

    @Override
    public void onContentReady(TJPlacement tjPlacement) {
        Logger.debug("TAPJOY - onContentReady");
        // runOnUiThread makes the enable run on the main thread, whatever thread Tapjoy delivers
        // this callback on.
        runOnUiThread(() -> freeCoinTv.setEnabled(true));
    }

    @Override
    public void onContentShow(TJPlacement tjPlacement) {
        Logger.debug("TAPJOY - onContentShow");
    }

    @Override
    public void onContentDismiss(TJPlacement tjPlacement) {
        Logger.debug("TAPJOY - onContentDismiss");
    }

    @Override
    public void onPurchaseRequest(TJPlacement tjPlacement, TJActionRequest tjActionRequest, String s) {
        Logger.debug("TAPJOY - onPurchaseRequest");
    }

    @Override
    public void onRewardRequest(TJPlacement tjPlacement, TJActionRequest tjActionRequest, String s, int i) {
        Logger.debug("TAPJOY - onRewardRequest");
    }
}
