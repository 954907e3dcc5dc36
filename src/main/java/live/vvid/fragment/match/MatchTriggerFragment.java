/*
 * Shows the waiting screen while a match is sought: a background gradient whose hue shifts every
 * 50 ms, two map images sliding in a loop, the user's profile with a spinning question image, and
 * a native ad. When the Match has an opponent, the O/X feedback row replaces the searching header.
 * Feedback or the countdown from startCountdown clears match and returns to the searching views.
 * The host activity receives stop and timeout events through MatchTriggerCallback, taken in
 * onAttach. Timers run on background threads and hand view work to the UI thread, and
 * onDestroyView cancels the refresh timer and destroys the ad.
 */
package live.vvid.fragment.match;

import android.animation.Animator;
import android.content.Context;
import android.graphics.drawable.GradientDrawable;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import butterknife.BindView;
import butterknife.ButterKnife;
import butterknife.OnClick;

import com.facebook.ads.Ad;
import com.facebook.ads.AdChoicesView;
import com.facebook.ads.AdError;
import com.facebook.ads.AdListener;
import com.facebook.ads.AdSettings;
import com.facebook.ads.MediaView;
import com.facebook.ads.NativeAd;

import java.util.ArrayList;
import java.util.List;
import java.util.Random;
import java.util.Timer;
import java.util.TimerTask;

import live.vvid.R;
import live.vvid.api.MatchFeedbackApi;
import live.vvid.application.GlobalApplication;
import live.vvid.config2.SettingsManager;
import live.vvid.fragment.BaseFragment;
import live.vvid.model.Match;
import live.vvid.model.User;
import live.vvid.prefs.LocalUserStore;
import live.vvid.util.AnalyticsLogger;
import live.vvid.util.ColorUtils;
import live.vvid.util.Logger;
import live.vvid.widget.RemoteCircleImageView;

public class MatchTriggerFragment extends BaseFragment {
    /**
     * Implemented by the host activity. onAttach casts the activity to it; if the cast fails,
     * callback stays null and stop and timeout events reach no one.
     */
    public interface MatchTriggerCallback {
        void onStopRequested();
        void onMatchTimeout();
    }

    /**
     * Bundle key shared by newInstance, which writes the match, and onCreate, which reads it.
     */
    private static String matchArgKey = "prev_match";

    @BindView(R.id.img_qusetion) ImageView questionImage;
    @BindView(R.id.tv_status) TextView statusTv;
    @BindView(R.id.iv_profile) RemoteCircleImageView profileView;
    @BindView(R.id.ll_ox) View oxView;
    @BindView(R.id.tv_ox) TextView oxTextView;
    @BindView(R.id.btn_x) ImageButton buttonX;
    @BindView(R.id.btn_o) ImageButton buttonO;
    @BindView(R.id.ll_top) View topView;
    @BindView(R.id.btn_stop) ImageButton stopButton;
    @BindView(R.id.iv_map1) ImageView map1;
    @BindView(R.id.iv_map2) ImageView map2;
    @BindView(R.id.fl_ad_container) FrameLayout nativeAdContainer;

    private MatchTriggerCallback callback;
    /**
     * Countdown ticks seen by startCountdown's timer; each call resets it to 0.
     */
    private int elapsedSeconds;
    /**
     * Null means the searching state. A match whose opponent is non-null makes updateMatchViews
     * show the O/X row instead.
     */
    private Match match;
    private Timer refreshTimer;
    private NativeAd nativeAd;

    /**
     * A null match leaves the key out of the bundle, so onCreate reads null and the fragment
     * starts in the searching state.
     */
    public static Fragment newInstance(Match match) {
        Fragment fragment = new MatchTriggerFragment();
        Bundle bundle    = new Bundle();
        if(match != null) bundle.putParcelable(matchArgKey, match);
        fragment.setArguments(bundle);
        return fragment;
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        try {
            callback = (MatchTriggerCallback)getActivity();
        } catch (ClassCastException e) {
            Logger.logException(e);
        }
    }

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        Bundle args = getArguments();
        // Arguments win over saved state, so the match always comes from newInstance's bundle when
        // the fragment was built there; newInstance always sets a bundle.
        if(args!=null) savedInstanceState = args;
        if (savedInstanceState != null) {
            match = savedInstanceState.getParcelable(matchArgKey);
        }
    }

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        final View root = inflater.inflate(R.layout.fragment_match_trigger, container, false);
        ButterKnife.bind(this, root);

        updateMatchViews();

        // A one-element array lets the anonymous TimerTask keep advancing the hue seed captured
        // from this method, which a plain local could not do because it must be effectively final.
        final int[] seed = new int[1];
        seed[0] = new Random().nextInt();

        // Uses the same 60 and left-to-right orientation as each timer tick, so the first frame
        // matches the animation that follows.
        GradientDrawable gradient = ColorUtils.createGradient(seed[0], 60, GradientDrawable.Orientation.LEFT_RIGHT);
        root.setBackground(gradient);

        refreshTimer = new Timer();
        // Fires at once and then every 50 ms, about 20 times a second, and each tick steps the
        // seed by 1 through ColorUtils.nextHue. run executes on the Timer thread, so setBackground
        // is posted to the UI thread.
        refreshTimer.scheduleAtFixedRate(new TimerTask() {
            @Override
            public void run() {
                seed[0] = ColorUtils.nextHue(seed[0], 1);
                final GradientDrawable gradient = ColorUtils.createGradient(seed[0], 60, GradientDrawable.Orientation.LEFT_RIGHT);
                GlobalApplication.runOnUiThread(() -> {
                    root.setBackground(gradient);
                });
            }
        }, 0, 50);

        // Feedback is only accepted for a match whose opponent is shown. The request is
        // fire-and-forget with no listeners. Clearing match makes a second tap a no-op and
        // switches the views back to the searching state.
        buttonO.setOnClickListener(v -> {
            if (match != null && match.getOpponent() != null) {
                new MatchFeedbackApi(match.id, MatchFeedbackApi.Feedback.O).execute(null, null);
                AnalyticsLogger.logButtonEvent(analytics, "match_feedback_o");
                match = null;
                updateMatchViews();
            }
        });
        buttonX.setOnClickListener(v -> {
            if (match != null && match.getOpponent() != null) {
                new MatchFeedbackApi(match.id, MatchFeedbackApi.Feedback.X).execute(null, null);
                AnalyticsLogger.logButtonEvent(analytics, "match_feedback_x");
                match = null;
                updateMatchViews();
            }
        });

        // map2 stays hidden until map1 has been laid out; before that map1.getWidth() returns 0
        // and both images would start at the same offset.
        map2.setVisibility(View.INVISIBLE);
        map1.getViewTreeObserver().addOnPreDrawListener(new ViewTreeObserver.OnPreDrawListener() {
            @Override
            public boolean onPreDraw() {
                // Removed on the first pre-draw so the loop is started only once for this view.
                map1.getViewTreeObserver().removeOnPreDrawListener(this);
                map2.setVisibility(View.VISIBLE);
                animateMap();
                return true;
            }

            private void animateMap() {
                Logger.debug("animateMap()!!!!");
                // Each pass puts map2 one width to the right and map1 at 0, then slides both left
                // over 12 s. With a 400 px width, map1 goes from 0 to -400 and map2 from 400 to 0.
                // The next pass resets both to these start positions, so the pair loops.
                map2.setTranslationX(map1.getWidth());
                map1.setTranslationX(0);
                map1.animate().setDuration(12000).translationX(-map1.getWidth());
                map2.animate().setDuration(12000).translationX(0).setListener(new Animator.AnimatorListener() {
                    @Override
                    public void onAnimationStart(Animator animation) {}

                    @Override
                    public void onAnimationEnd(Animator animation) {
                        // Restarts only while the fragment is visible, so the loop ends once it is
                        // hidden or its view is gone.
                        if (isVisible()) {
                            animateMap();
                        }
                    }

                    @Override
                    public void onAnimationCancel(Animator animation) {}

                    @Override
                    public void onAnimationRepeat(Animator animation) {}
                });
            }
        });

        loadNativeAd();

        return root;
    }

    @Override
    public void onDestroyView() {
        // Stops the gradient ticks; otherwise the Timer thread would keep posting backgrounds for
        // a view that is being torn down.
        if (refreshTimer != null) {
            refreshTimer.cancel();
            refreshTimer = null;
        }
        // The ad loaded for this view goes with it, with its listener.
        if (nativeAd != null) {
            nativeAd.destroy();
            nativeAd = null;
        }

        super.onDestroyView();
    }

    @OnClick(R.id.btn_stop)
    public void onClickStop() {
        AnalyticsLogger.logButtonEvent(analytics, "match_trigger_stop");
        if (callback != null) {
            callback.onStopRequested();
        }
    }

    /**
     * Returns without effect while the bound views are null, such as before ButterKnife.bind runs
     * in onCreateView.
     */
    private void updateMatchViews() {
        if (oxView == null || topView == null)return;
        User opponent = null;
        if (match != null) {
            opponent = match.getOpponent();
        }
        if (opponent != null) {
            oxView.setVisibility(View.VISIBLE);
            // The match_matching_after string is formatted with the opponent's nickname as its
            // single argument.
            String text = String.format(GlobalApplication.context.getString(R.string.match_matching_after), opponent.nickname);
            oxTextView.setText(text);
            topView.setVisibility(View.GONE);
        } else {
            oxView.setVisibility(View.GONE);
            topView.setVisibility(View.VISIBLE);

            // The photo is set only when a local user is stored; otherwise profileView keeps its
            // current image.
            User me = LocalUserStore.getInstance().getUser();
            if (me != null) {
                profileView.setImageUrl(me.getPhotoUrl());
            }
            // The rotate animation is reloaded and restarted on every call, including each
            // countdown tick in the searching state.
            Animation rotate = AnimationUtils.loadAnimation(GlobalApplication.context, R.anim.rotate);
            questionImage.startAnimation(rotate);
            statusTv.setText(R.string.match_matching);
        }
    }

    /**
     * Counts ticks from 0 up to SettingsManager's matchTriggerCount, then clears the match and
     * reports a timeout. Each call starts its own timer, and all of them share elapsedSeconds.
     */
    public void startCountdown() {
        final int triggerCount = SettingsManager.INSTANCE.matchTriggerCount;

        elapsedSeconds = 0;
        // Ticks once a second; after triggerCount ticks the pending match is dropped.
        final Timer timer = new Timer();
        timer.scheduleAtFixedRate(new TimerTask() {
            @Override
            public void run() {
                // The tick body is posted to GlobalApplication.handler, so match, elapsedSeconds
                // and the views are handled there and not on the Timer thread.
                GlobalApplication.handler.post(() -> {
                    // The post can run after the activity has gone, so the countdown ends then.
                    if (getActivity() == null || getActivity().isFinishing()) {
                        timer.cancel();
                        return;
                    }
                    // With triggerCount 3, the ticks at 0, 1 and 2 s raise elapsedSeconds to 3,
                    // and the tick at 3 s ends it, so the timeout comes about triggerCount seconds
                    // after the call. A count of 0 times out on the first tick. A negative count
                    // never matches, so the timer runs until the activity finishes.
                    if (elapsedSeconds == triggerCount) {
                        timer.cancel();
                        match = null;
                        updateMatchViews();

                        if(callback!=null)callback.onMatchTimeout();
                        statusTv.setText(GlobalApplication.context.getString(R.string.match_matching));
                    } else {
                        updateMatchViews();
                        elapsedSeconds++;
                    }
                });
            }
        }, 0, 1000);
    }

    /**
     * Requests one native ad with all media cached. When it loads, the listener inflates
     * view_facebook_ad into nativeAdContainer, fills it from the ad, and registers the views that
     * can be clicked. On error the failure is only logged and the container stays empty.
     */
    private void loadNativeAd() {
        final Context context = GlobalApplication.context;
        nativeAd = new NativeAd(context, "YOUR_PLACEMENT_ID");
        nativeAd.setAdListener(new AdListener() {
            @Override
            public void onError(Ad ad, AdError e) {
                Logger.debug("facebook onError: " + e.getErrorMessage());
            }

            @Override
            public void onAdLoaded(Ad ad) {
                Logger.debug("facebook onAdLoaded");
                // Clears any earlier view registration of this ad before
                // registerViewForInteraction runs below.
                if (nativeAd != null) {
                    nativeAd.unregisterView();
                }

                LinearLayout adView = (LinearLayout) LayoutInflater.from(context).inflate(R.layout.view_facebook_ad, nativeAdContainer, false);
                nativeAdContainer.addView(adView);

                ImageView nativeAdIcon = adView.findViewById(R.id.native_ad_icon);
                TextView nativeAdTitle = adView.findViewById(R.id.native_ad_title);
                MediaView nativeAdMedia = adView.findViewById(R.id.native_ad_media);
                TextView nativeAdSocialContext = adView.findViewById(R.id.native_ad_social_context);
                TextView nativeAdBody = adView.findViewById(R.id.native_ad_body);
                Button nativeAdCallToAction = adView.findViewById(R.id.native_ad_call_to_action);

                nativeAdTitle.setText(nativeAd.getAdTitle());
                nativeAdSocialContext.setText(nativeAd.getAdSocialContext());
                nativeAdBody.setText(nativeAd.getAdBody());
                nativeAdCallToAction.setText(nativeAd.getAdCallToAction());

                NativeAd.downloadAndDisplayImage(nativeAd.getAdIcon(), nativeAdIcon);
                nativeAdMedia.setNativeAd(nativeAd);

                LinearLayout adChoicesContainer = adView.findViewById(R.id.ad_choices_container);
                AdChoicesView adChoicesView = new AdChoicesView(context, nativeAd, true);
                adChoicesContainer.addView(adChoicesView);

                List<View> clickableViews = new ArrayList<>();
                clickableViews.add(nativeAdTitle);
                clickableViews.add(nativeAdMedia);
                clickableViews.add(nativeAdCallToAction);
                // The whole container is registered, but only the title, media and call-to-action
                // views are listed as clickable.
                nativeAd.registerViewForInteraction(nativeAdContainer, clickableViews);
            }

            @Override
            public void onAdClicked(Ad ad) {
                Logger.debug("facebook onAdClicked");
            }

            @Override
            public void onLoggingImpression(Ad ad) {
                Logger.debug("facebook onLoggingImpression");
            }
        });
        Logger.debug("facebook load ad");
        // The test device is added before loadAd, so this request already uses that setting.
        AdSettings.addTestDevice("YOUR_TEST_DEVICE_HASH");
        nativeAd.loadAd(NativeAd.MediaCacheFlag.ALL);
    }
}
