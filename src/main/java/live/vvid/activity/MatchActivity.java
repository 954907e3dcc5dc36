/*
 * Runs the matching screen as a pager with two pages when a match exists: page 0 holds the call
 * and page 1 the trigger page. With no match it has a single trigger page. A call start event
 * stores the match and rebuilds the pages. Finish, timeout, error and end events store a finish
 * reason and scroll to the trigger page, where the idle scroll handler stops the call or cancels
 * the match with that reason. A stop reason set by the back key or the stop button decides in
 * onStop whether the current match is cancelled, and a loaded interstitial ad is shown before
 * leaving by back.
 */
package live.vvid.activity;

import android.content.Intent;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentStatePagerAdapter;
import android.support.v4.view.ViewPager;
import android.support.v7.app.AlertDialog;
import android.view.WindowManager;

import butterknife.BindView;

import com.facebook.ads.Ad;
import com.facebook.ads.AdError;
import com.facebook.ads.InterstitialAd;
import com.facebook.ads.InterstitialAdListener;

import java.io.File;

import live.vvid.R;
import live.vvid.enums.Gender;
import live.vvid.api.FinishMatch.FinishReason;
import live.vvid.application.GlobalApplication;
import live.vvid.event.PeerConnectionErrorEvent;
import live.vvid.event.match.MatchCallEndEvent;
import live.vvid.event.match.MatchCallStartEvent;
import live.vvid.event.match.NotEnoughCoinEvent;
import live.vvid.event.push.HeartEvent;
import live.vvid.fragment.match.MatchCallFragment;
import live.vvid.fragment.match.MatchTriggerFragment;
import live.vvid.model.Match;
import live.vvid.model.User;
import live.vvid.prefs.LocalUserStore;
import live.vvid.session.MatchManager;
import live.vvid.session.SignalingClient;
import live.vvid.util.DialogUtil;
import live.vvid.util.Logger;
import live.vvid.util.ToastUtils;
import live.vvid.widget.MainViewPager;

import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;

public class MatchActivity extends BaseActivity implements
        MatchCallFragment.MatchCallCallback,
        MatchTriggerFragment.MatchTriggerCallback {

    /**
     * Page indexes that hold only while a match exists; with no match the single page, index 0, is
     * a trigger page.
     */
    private static int TRIGGER_PAGE = 1;
    private static int CALL_PAGE = 0;
    @BindView(R.id.viewpager)
    MainViewPager viewPager;
    private MatchManager matchManager;
    private SignalingClient signalingClient;
    private Match match;
    /**
     * Finish reason stored by callbacks and events before they scroll to the trigger page;
     * takeReason reads and clears it.
     */
    private FinishReason pendingReason;
    /**
     * Set just before leaving by the back key or the stop button, then read once and cleared in
     * onStop.
     */
    private FinishReason stopReason;
    private InterstitialAd interstitialAd;
    /**
     * Set only by the ad listener once an ad has loaded; while true, onBackPressed shows the ad
     * instead of leaving.
     */
    private boolean adLoaded = false;

    private MatchCallFragment callFragment;
    private MatchTriggerFragment triggerFragment;

    /**
     * The file is optional; when given it travels as a serializable extra under the key that
     * onCreate reads back.
     */
    public static Intent createIntent(File file) {
        Intent intent = new Intent(GlobalApplication.context, MatchActivity.class);
        if (file != null) {
            intent.putExtra("file", file);
        }
        return intent;
    }

    @Override
    protected void onCreate(@Nullable Bundle inState) {
        super.onCreate(inState);
        setContentView(R.layout.activity_match);
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);

        matchManager = MatchManager.getInstance();
        Intent intent = getIntent();
        if (intent != null) {
            // A passed file is handed to the match manager as pending, before any match is shown.
            File file = (File) intent.getSerializableExtra("file");
            if (file != null) {
                matchManager.setPendingFile(file);
            }
        }

        signalingClient = SignalingClient.getInstance();

        viewPager.setAdapter(new FragmentStatePagerAdapter(getSupportFragmentManager()) {
            @Override
            public int getItemPosition(Object object) {
                // Reporting every fragment as gone makes notifyDataSetChanged rebuild all pages,
                // so a new match replaces the old fragments.
                return POSITION_NONE;
            }

            @Override
            public Fragment getItem(int position) {
                // Without a match the count is 1, and position 0 gets a trigger fragment that is
                // not kept in triggerFragment.
                if (match == null) return MatchTriggerFragment.newInstance(null);

                // With a match, each page built is also kept in a field so the activity can call
                // that fragment directly.
                if (position == 0) {
                    callFragment = (MatchCallFragment) MatchCallFragment.newInstance(match);
                    return callFragment;
                } else {
                    triggerFragment = (MatchTriggerFragment) MatchTriggerFragment.newInstance(match);
                    return triggerFragment;
                }
            }

            @Override
            public int getCount() {
                return match == null ? 1 : 2;
            }
        });
        // A limit of 2 keeps both pages alive while the other is on screen, so scrolling does not
        // tear either fragment down.
        viewPager.setOffscreenPageLimit(2);
        viewPager.addOnPageChangeListener(new ViewPager.OnPageChangeListener() {
            // Last selected page, read once scrolling settles; it stays -1 until a page has been
            // selected.
            private int lastPosition = -1;

            @Override
            public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
            }

            @Override
            public void onPageSelected(int position) {
                lastPosition = position;

                String screenName = "match";
                if (position == 0) {
                    screenName = "match";
                } else {
                    screenName = "trigger";
                }

                analytics.setCurrentScreen(MatchActivity.this, screenName, null);
                // Each page change asks the signaling client to connect, as onResume also does.
                signalingClient.connect();
            }

            @Override
            public void onPageScrollStateChanged(int state) {
                // Only a settled pager is handled, so this runs once a swipe or a scroll started
                // by code comes to rest.
                if (state != ViewPager.SCROLL_STATE_IDLE) return;

                // Landing on the trigger page locks swiping. If a call fragment exists, its extra
                // video and timer stop and the trigger countdown starts. If not, the match is
                // cancelled with the stored reason, or with SWIPE when none was stored.
                if (lastPosition == TRIGGER_PAGE) {
                    viewPager.setAllowedDirection(MainViewPager.SwipeDirection.NONE);

                    if (callFragment != null) {
                        callFragment.stopExtraVideo();
                        callFragment.stopTimer();

                        if (triggerFragment != null) {
                            triggerFragment.startCountdown();
                        }
                    } else {
                        matchManager.cancelMatch(takeReason());
                    }

                }
            }
        });
        // Clearing the match and refreshing leaves one trigger page, and any match the manager
        // still holds is cancelled with ON_CREATE.
        match = null;
        viewPager.getAdapter().notifyDataSetChanged();
        matchManager.cancelMatch(FinishReason.ON_CREATE);

        // Load Interstitial ad
        interstitialAd = new InterstitialAd(this, "YOUR_PLACEMENT_ID");
        interstitialAd.setAdListener(new InterstitialAdListener() {
            @Override
            public void onInterstitialDisplayed(Ad ad) {
            }

            @Override
            public void onInterstitialDismissed(Ad ad) {
                // Dismissing the ad ends the activity, because the ad is only shown in place of
                // the back action.
                finish();
            }

            @Override
            public void onError(Ad ad, AdError adError) {
                Logger.error("facebook ad Error: " + adError.getErrorMessage());
            }

            @Override
            public void onAdLoaded(Ad ad) {
                adLoaded = true;
            }

            @Override
            public void onAdClicked(Ad ad) {
            }

            @Override
            public void onLoggingImpression(Ad ad) {
            }
        });

        User user = LocalUserStore.getInstance().getUser();
        // True only for a known user whose country equals one of the three listed codes, ignoring
        // case.
        boolean isAsian = user != null &&
                ("IN".equalsIgnoreCase(user.country)
                        || "SA".equalsIgnoreCase(user.country)
                        || "PK".equalsIgnoreCase(user.country));

        // The ad loads only for a male user in those countries whose gender preference is ANY;
        // otherwise adLoaded stays false and back acts normally.
        if (user != null
                && user.gender == Gender.MALE
                && isAsian
                && LocalUserStore.getInstance().getGenderFavor() == Gender.ANY) {
            interstitialAd.loadAd();
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
        signalingClient.connect();
    }

    @Override
    public void onBackPressed() {
        // Recorded even when the ad is shown; onStop does not cancel the match for this reason.
        stopReason = FinishReason.BACK_PRESSSED;
        if (adLoaded) {
            interstitialAd.show();
        } else {
            super.onBackPressed();
        }
    }

    @Override
    protected void onDestroy() {
        // The ad is released before the superclass tears down the activity.
        if (interstitialAd != null) {
            interstitialAd.destroy();
        }
        super.onDestroy();
    }

    @Override
    protected void onStop() {
        // Only the stop button cancels the current match here; a back press or a plain stop leaves
        // it alone. Clearing stopReason makes the next stop default to ACTIVITY_STOP.
        FinishReason reason = stopReason == null ? FinishReason.ACTIVITY_STOP : stopReason;
        if (reason == FinishReason.STOP_BUTTON_CLICKED) {
            matchManager.cancelCurrentMatch(false, reason);
        }
        stopReason = null;
        super.onStop();
    }

    /**
     * Reads and clears the stored reason, so each one serves a single cancel. For example, after
     * onWaitTimeout it returns STREAMING_TIMEOUT, and a later plain swipe then gets SWIPE.
     */
    private FinishReason takeReason() {
        FinishReason ret = pendingReason;
        pendingReason = null;
        if (ret == null) {
            ret = FinishReason.SWIPE;
        }
        Logger.error("reason = " + ret.name());
        return ret;
    }

    @Override
    public void onMatchReady() {
        // Right swipes are allowed after a 500 ms delay posted on the application handler.
        GlobalApplication.handler.postDelayed(() -> {
            viewPager.setAllowedDirection(MainViewPager.SwipeDirection.RIGHT);
        }, 500);
    }

    @Override
    public void onMatchFinished(FinishReason reason) {
        // The reason waits in pendingReason until the animated scroll settles on the trigger page
        // and the idle handler runs.
        pendingReason = reason;
        viewPager.setCurrentItem(TRIGGER_PAGE, true);
    }

    @Override
    public void onWaitTimeout() {
        ToastUtils.show(getString(R.string.toast_match_peer_connection_timeout));

        Logger.error("STREAMING_TIMEOUT! " + MatchManager.getInstance().getCurrentMatch());

        pendingReason = FinishReason.STREAMING_TIMEOUT;
        viewPager.setCurrentItem(TRIGGER_PAGE, true);
    }

    @Override
    public void onStopRequested() {
        // finish leads to onStop, which sees this reason and cancels the current match.
        stopReason = FinishReason.STOP_BUTTON_CLICKED;
        finish();
    }

    @Override
    public void onMatchTimeout() {
        // Releasing the fragment and clearing the field first means later heart events fall back
        // to a toast and the idle handler takes the cancel path.
        if (callFragment != null) {
            callFragment.releaseResources();
            callFragment = null;
        }
        matchManager.cancelMatch(takeReason());
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onHeartEvent(HeartEvent event) {
        // With no call fragment, or when the fragment doesn't take the heart, a toast names the
        // sender instead.
        boolean consumed = callFragment == null ? false : callFragment.showHeartFlakes(event);
        if (!consumed) {
            ToastUtils.show(String.format(getString(R.string.toast_like_received), event.nickname));
        }
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onPeerConnectionErrorEvent(PeerConnectionErrorEvent event) {
        pendingReason = FinishReason.PEER_CONN_ERROR;
        viewPager.setCurrentItem(TRIGGER_PAGE, true);
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onMatchNotEnoughCoinEvent(NotEnoughCoinEvent event) {
        // Both the dialog button and cancelling the dialog close the activity; when the helper
        // returns null, only the button listener exists.
        AlertDialog dialog = DialogUtil.showNotEnoughCoinDialog(this, event.response, "match_coin", (dialog1, which) -> finish());
        if (dialog != null) {
            dialog.setOnCancelListener(cancelledDialog -> finish());
        }
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onMatchCallStartEvent(MatchCallStartEvent event) {
        showMatch(event.match);
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onMatchCallEndEvent(MatchCallEndEvent event) {
        // A text marks a failed end: a dialog that can't be cancelled shows the network failure
        // message and closes the activity from its button. With no text, the pager moves to the
        // trigger page with GOT_FINISHED.
        if (event.text != null) {
            AlertDialog dialog = DialogUtil.showDialogOnCurrentActivity(null, GlobalApplication.context.getString(R.string.toast_network_failed), (dialog1, which) -> {
                finish();
            });
            if (dialog != null) {
                dialog.setCancelable(false);
            }
        } else {
            pendingReason = FinishReason.GOT_FINISHED;
            viewPager.setCurrentItem(TRIGGER_PAGE, true);
        }
    }

    private void showMatch(Match match) {
        this.match = match;
        // Storing the match raises the count to 2 and, through POSITION_NONE, rebuilds both pages
        // before the jump to the call page, which is not animated.
        viewPager.getAdapter().notifyDataSetChanged();
        viewPager.setCurrentItem(CALL_PAGE, false);

        // Other components learn of the new match through a broadcast that carries its id.
        Intent intent = new Intent("live.vvid.MATCHED_ACTION");
        intent.putExtra("match_id", match.id);
        sendBroadcast(intent);
    }

}
