/*
 * Runs the screen for one match with an opponent, either as a live peer video call or, when the
 * match carries the opponent's profile video, by playing that video in its place. onCreate reads
 * the Match from the arguments and builds the PeerSession. onViewCreated binds the views and
 * starts the session on a shared EGL context, then either prepares the profile video or starts a
 * wait timer that ends in onWaitTimeout unless onConnected stops it first. refreshStreamingViews
 * uses the connected flag to switch between the loading overlay and the streaming controls.
 * Outgoing emoji, preset, heart and friend actions go through API calls, and incoming ones arrive
 * as EventBus events filtered by match or user id; releaseResources tears everything down once the
 * activity is finishing.
 */
package live.vvid.fragment.match;

import android.Manifest;
import android.animation.Animator;
import android.animation.AnimatorInflater;
import android.animation.AnimatorListenerAdapter;
import android.animation.ValueAnimator;
import android.content.Context;
import android.content.pm.PackageManager;
import android.graphics.Color;
import android.graphics.drawable.Drawable;
import android.media.MediaPlayer;
import android.os.Build;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v4.app.Fragment;
import android.support.v4.content.PermissionChecker;
import android.text.TextUtils;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.widget.BaseAdapter;
import android.widget.FrameLayout;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.ToggleButton;

import butterknife.BindView;
import butterknife.ButterKnife;
import butterknife.OnClick;

import com.crashlytics.android.answers.Answers;
import com.crashlytics.android.answers.CustomEvent;
import com.yqritc.scalablevideoview.ScalableVideoView;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.text.NumberFormat;
import java.util.Locale;
import java.util.Timer;
import java.util.TimerTask;

import live.vvid.R;
import live.vvid.api.MatchImageUpload;
import live.vvid.api.MatchMessageApi;
import live.vvid.api.ProgressApi;
import live.vvid.api.ReportApi;
import live.vvid.api.ThumbsUpApi;
import live.vvid.api.FinishMatch;
import live.vvid.api.friends.FriendRequestApi;
import live.vvid.api.friends.FriendSend;
import live.vvid.application.GlobalApplication;
import live.vvid.audio.AudioManagerHelper;
import live.vvid.config2.SettingsManager;
import live.vvid.data.Preset;
import live.vvid.event.match.EmojiEvent;
import live.vvid.event.match.MatchMessageEvent;
import live.vvid.event.push.FriendRequestEvent;
import live.vvid.event.push.HeartEvent;
import live.vvid.fragment.BaseFragment;
import live.vvid.model.Match;
import live.vvid.model.User;
import live.vvid.prefs.LocalUserStore;
import live.vvid.session.MatchManager;
import live.vvid.session.PeerSession;
import live.vvid.util.AnalyticsLogger;
import live.vvid.util.ColorUtils;
import live.vvid.util.DeviceUtil;
import live.vvid.util.DialogUtil;
import live.vvid.util.DimenUtils;
import live.vvid.util.JsonUtils;
import live.vvid.util.Logger;
import live.vvid.util.ToastUtils;
import live.vvid.util.ViewUtils;
import live.vvid.widget.HeartFlakeView;
import live.vvid.widget.PercentFrameLayout;
import live.vvid.widget.RemoteCircleImageView;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;
import org.webrtc.EglBase;
import org.webrtc.RendererCommon;
import org.webrtc.SurfaceViewRenderer;

import rx.Observable;
import rx.Subscriber;

import static android.view.View.GONE;
import static android.view.View.INVISIBLE;
import static android.view.View.VISIBLE;

/**
 * Gets onConnected from the PeerSession it creates, and reports readiness, finish reasons and wait
 * timeout to the hosting activity through MatchCallCallback.
 */
public class MatchCallFragment extends BaseFragment implements PeerSession.ConnectedListener {

    /**
     * Each entry is checked in onCreate. The first one that is not granted shows a toast naming it
     * and finishes the host activity.
     */
    private static final String[] permissions = {
            Manifest.permission.MODIFY_AUDIO_SETTINGS,
            Manifest.permission.RECORD_AUDIO,
            Manifest.permission.INTERNET
    };

    /**
     * Both renderers are initialised on eglBase in onViewCreated, then released and set to null in
     * releaseResources. Several delayed tasks test localRender for null to learn that teardown has
     * already happened.
     */
    @BindView(R.id.local_video_view) SurfaceViewRenderer localRender;
    @BindView(R.id.remote_video_view) SurfaceViewRenderer remoteRender;

    /**
     * Target of the flip animator in flipCameraAnimation, so the preview and its overlay turn
     * together.
     */
    @BindView(R.id.local_video_wrapper) FrameLayout localRenderWrapper;

    /**
     * The local layout fills the screen before connection and shrinks to a fixed pixel box once
     * connected; refreshStreamingViews applies both states.
     */
    @BindView(R.id.local_video_layout) PercentFrameLayout localRenderLayout;
    @BindView(R.id.remote_video_layout) PercentFrameLayout remoteRenderLayout;
    
    /**
     * Shows the seconds left while the back camera is in use after a switch; it is hidden again
     * when the front camera returns.
     */
    @BindView(R.id.switch_camera_countdown_tv) TextView switchCameraCountdownTv;

    // loading views
    @BindView(R.id.v_matched_loading) View loadingView;
    /**
     * The loading views are filled from the opponent's profile by bindMatchInfo and stay on screen
     * until refreshStreamingViews sees a connection.
     */
    @BindView(R.id.iv_loading_profile) RemoteCircleImageView loadingProfileView;
    @BindView(R.id.tv_loading_message) TextView loadingMessageView;
    @BindView(R.id.tv_loading_country) TextView loadingCountryView;
    @BindView(R.id.tv_loading_time) TextView loadingTimeView;
    @BindView(R.id.tv_loading_thumbedup) TextView loadingLikeCountView;
    // streaming views
    @BindView(R.id.v_matched_streaming) View streamingButtons;
    /**
     * Clickable only while connected, and disabled for the length of the back-camera countdown.
     */
    @BindView(R.id.switch_camera_btn) ImageButton switchCameraBtn;

    /**
     * Bundle key for the Parcelable Match. onCreate also reads it from savedInstanceState when the
     * arguments are null.
     */
    private static String matchKey = "match";

    /**
     * Implemented by the host activity. onMatchReady follows a peer connection or the start of the
     * profile video, onWaitTimeout follows the wait timer reaching maxMatchCount, and
     * onMatchFinished carries REPORT, NO_EXTRA or EXTRA_MATCH_TIMEOUT from this class.
     */
    public interface MatchCallCallback {
        void onMatchReady();
        void onMatchFinished(FinishMatch.FinishReason reason);
        void onWaitTimeout();
    }

    /**
     * Root of the inflated layout. The camera-switch tip is added to it and later removed from it.
     */
    private ViewGroup rootGroup;

    // call objects
    private Match match;
    /**
     * Created in onCreate and set to null in releaseResources. refreshStreamingViews and the
     * delayed camera tasks treat null as meaning the call is already released.
     */
    private PeerSession callController;
    /**
     * Set to true when the profile video is prepared, or from the session's active state on
     * connection. refreshStreamingViews reads it to pick the loading or streaming layout.
     */
    private boolean connected;

    /**
     * Holds the wait-timeout countdown only. stopTimer cancels it and sets it to null, and the
     * posted tick checks for null so that a tick queued before the cancel does nothing.
     */
    private Timer timer;
    /**
     * Counts whole seconds of waiting for startTimer, and is reset to 0 on every start.
     */
    private int elapsedSeconds;

    /**
     * Fill scaling for the full-screen renderers while not connected; refreshStreamingViews
     * restores it to the local renderer when the connection is lost.
     */
    private RendererCommon.ScalingType scalingType;

    /**
     * When set, it is uploaded by sendCapture and then cleared, so each file is sent at most once.
     */
    private File captureFile = null;
    /**
     * Activated in onViewCreated, then deactivated and set to null in releaseResources, even if
     * deactivate throws.
     */
    private AudioManagerHelper audioManager = null;

    /**
     * Wall-clock millis. startTime is taken when the view is created and streamStartTime when
     * streaming begins. A streamStartTime of 0 means streaming never began, and releaseResources
     * uses that to choose how it computes wait and stream time.
     */
    private long startTime, streamStartTime;

    /**
     * Stores the match under matchKey in the arguments, so onCreate can read it back and the
     * framework can pass it again if it recreates the fragment.
     */
    public static Fragment newInstance(Match match) {
        Fragment fragment = new MatchCallFragment();

        Bundle args = new Bundle();
        args.putParcelable(matchKey, match);
        fragment.setArguments(args);

        return fragment;
    }

    /**
     * Empty public constructor, needed so the framework can recreate the fragment; data arrives
     * only through newInstance's arguments.
     */
    public MatchCallFragment() {
    }

    /**
     * Null when the host activity does not implement MatchCallCallback, and again after
     * releaseResources; every call site checks for null before use.
     */
    private MatchCallCallback callback;

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);

        // A host without the interface only gets the exception logged, and callback stays null so
        // no match events are reported.
        try {
            callback = (MatchCallCallback) getActivity();
        } catch (ClassCastException e) {
            Logger.logException(e);
        }
    }

    /**
     * Shown at most once after a connection, as decided by LocalUserStore. Dismissing it slides it
     * out to the left and then shows the camera-switch tip.
     */
    @BindView(R.id.v_tip) View swipeTipView;

    @Override public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Falls back to the saved state when there are no arguments. If both are null, the
        // getParcelable call throws.
        Bundle bundle = getArguments();
        if (bundle == null)
            bundle = savedInstanceState;
        match = bundle.getParcelable(matchKey);

        // Turns off the session's event bus when the opponent's profile video will play in place
        // of a live call.
        callController = new PeerSession(match, this);
        callController.setEventBusDisabled(match.hasOpponentProfileVideo());

        scalingType = RendererCommon.ScalingType.SCALE_ASPECT_FILL;

        // Pairs with unregister in onDestroy; the @Subscribe handlers below need this registration
        // to receive anything.
        EventBus.getDefault().register(this);

        // Stops at the first missing permission. Finishing the activity does not end this method
        // early, so the rest of onCreate has already run by then.
        for (String permission : permissions) {
            int status = PermissionChecker.checkCallingOrSelfPermission(GlobalApplication.context, permission);
            if (status != PackageManager.PERMISSION_GRANTED) {
                ToastUtils.show("Permission " + permission + " is not granted");
                getActivity().finish();
                break;
            }
        }
    }

    @Nullable
    @Override public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_match_call, container, false);
        rootGroup = (ViewGroup) view;
        ButterKnife.bind(this, view);

        remoteRender.setRemote(true);

        // The theme colour is reused with alpha 80 for the loading backdrop and alpha 180 for both
        // profile borders.
        int themeColor = ColorUtils.getThemeColor();
        loadingView.setBackgroundColor(
                Color.argb(80, Color.red(themeColor), Color.green(themeColor), Color.blue(themeColor)));
        profileView.setBorderColor(
                Color.argb(180, Color.red(themeColor), Color.green(themeColor), Color.blue(themeColor)));
        loadingProfileView.setBorderColor(
                Color.argb(180, Color.red(themeColor), Color.green(themeColor), Color.blue(themeColor)));

        // A tap cancels any running entrance animation before the slide-out starts, so the two
        // translations do not compete.
        swipeTipView.setOnClickListener(
                v -> {
                    swipeTipView.animate().cancel();
                    dismissSwipeTip();
                }
        );

        // combineLatest waits for both a one-time capture of the remote frame and the report
        // dialog result, then builds a cancelable ReportApi. On success the match finishes with
        // REPORT; a failed capture, a cancelled dialog or an API error ends in the empty error
        // handler.
        view.findViewById(R.id.btn_report).setOnClickListener(
                v -> Observable.combineLatest(
                        captureRemoteFrame(),
                        DialogUtil.showReportDialog(match.getOpponent(), getContext()),
                        (file, reportInfo) ->
                                new ReportApi(match.getOpponent().id, 0, file, reportInfo).setProgressMode(
                                        ProgressApi.ProgressMode.PROGRESS_CANCELABLE).setToastOnError(true)
                ).flatMap(ProgressApi::observe)
                        .subscribe(
                                isReported -> {
                                    if (callback != null)
                                        callback.onMatchFinished(FinishMatch.FinishReason.REPORT);
                                },
                                (t) -> {
                                }
                        )
        );


        // The mic state persists in LocalUserStore across matches. syncMic applies it to the
        // session only once a connection exists.
        micToggleBtn.setChecked(LocalUserStore.getInstance().isMicOn());
        micToggleBtn.setOnCheckedChangeListener(
                (compoundButton, isOn) -> {
                    LocalUserStore.getInstance().setMicOn(isOn);

                    syncMic();
                }
        );

        updateHeartState();
        heartButton.setOnClickListener(
                v -> {
                    // With no hearts left, a tap only shows the dialog. Otherwise one heart is
                    // sent, the local count drops by one and 5 flakes appear; the dialog also
                    // shows when that heart was the last one, for example when a count of 1
                    // becomes 0.
                    if (LocalUserStore.getInstance().getLastHeartCount() == 0) {
                        AnalyticsLogger.logButtonEvent(analytics, "empty_heart_match");

                        DialogUtil.showNoHeartDialog();
                        return;
                    }

                    ThumbsUpApi.enqueue(match.getOpponent().id, false);
                    LocalUserStore.getInstance().reduceLastHeartCount(1);

                    updateHeartState();
                    heartFlakeView.addFlakes(5);
                    if (LocalUserStore.getInstance().getLastHeartCount() == 0) {
                        DialogUtil.showNoHeartDialog();
                    }
                }
        );

        // Hides every child except the last, which is the collapsed state that expandEmojiGroup
        // and hideEmojiGroup toggle between.
        for (int i = 0; i < emojiGroup.getChildCount() - 1; i++)
            emojiGroup.getChildAt(i).setVisibility(GONE);

        view.findViewById(R.id.btn_emoji).setOnClickListener(
                v -> {
                    // The second child's visibility stands for the group's state: GONE means
                    // collapsed, VISIBLE means expanded.
                    View secondEmoji = emojiGroup.getChildAt(1);
                    if (secondEmoji.getVisibility() == GONE) {
                        expandEmojiGroup();
                    } else {
                        hideEmojiGroup();
                    }
                }
        );
        view.findViewById(R.id.btn_emoticon_close).setOnClickListener(
                v -> {
                    View secondEmoji = emojiGroup.getChildAt(1);
                    if (secondEmoji.getVisibility() == VISIBLE) {
                        hideEmojiGroup();
                    }
                }
        );
        // A tap on the remote video closes the topmost overlay, checked in this order: swipe tip,
        // camera tip, preset panel, then the emoji group. The preset panel counts as open when
        // localRender is INVISIBLE, which only showPresets sets.
        remoteRender.setOnClickListener(
                v -> {
                    if (swipeTipView.getVisibility() == VISIBLE) {
                        dismissSwipeTip();
                    } else if (tipLayout != null) {
                        hideCameraSwitchTip();
                    } else if (localRender != null && localRender.getVisibility() == INVISIBLE) {
                        hidePresets();
                    } else {
                        hideEmojiGroup();
                    }
                }
        );

        presetBtn.setOnClickListener(v -> showPresets());
        presetCloseBtn.setOnClickListener(v -> hidePresets());

        // Lists every Preset value and inflates a new row on each call instead of reusing the
        // recycled view; the row layout is cast to TextView.
        presetList.setAdapter(new BaseAdapter() {
            @Override public int getCount() {
                return Preset.values().length;
            }

            @Override public Object getItem(int i) {
                return Preset.values()[i];
            }

            @Override public long getItemId(int i) {
                return 0;
            }

            @Override public View getView(int i, View view, ViewGroup viewGroup) {
                view = LayoutInflater.from(GlobalApplication.context).inflate(R.layout.item_preset, null);
                ((TextView) view).setText(((Preset) getItem(i)).label);
                return view;
            }
        });

        presetList.setOnItemClickListener(
                (parent, itemView, position, id) -> sendPreset((Preset) parent.getItemAtPosition(position))
        );

        // Only acts while connected and on the front camera. switchCamera is called now and again
        // when the countdown ends. The local `timer` here shadows the field, so stopTimer never
        // cancels this countdown; it ends on its own when the count reaches zero or the fragment
        // has been released.
        switchCameraBtn.setOnClickListener(
                v -> {
                    if (connected && callController.isFrontFacing()) {
                        callController.switchCamera();

                        // After 1 s this disables the button, shows an empty countdown label,
                        // turns off mirroring for the back camera and plays the flip.
                        GlobalApplication.handler.postDelayed(
                                () -> {
                                    if (localRender == null || callController == null)
                                        return;

                                    switchCameraBtn.setEnabled(false);
                                    switchCameraCountdownTv.setText("");
                                    switchCameraCountdownTv.setVisibility(VISIBLE);
                                    localRender.setMirror(false);

                                    flipCameraAnimation();
                                }
                                , 1000);

                        // The count starts at 6 and drops once per second, starting 1 s after the
                        // tap, so the camera is switched back about 6 s later. The view is restored 1
                        // s after that.
                        final int[] count = {6};
                        final Timer timer = new Timer();
                        // The first tick runs 1 s after the tap and the rest follow every 1 s, all
                        // on the Timer's own thread.
                        timer.scheduleAtFixedRate(
                                new TimerTask() {
                                    @Override public void run() {
                                        if (localRender == null || callController == null) {
                                            timer.cancel();
                                            return;
                                        }

                                        // Read here, before the decrement below.
                                        final String shown = String.valueOf(count[0]);
                                        GlobalApplication.runOnUiThread(() -> {
                                            switchCameraCountdownTv.setText(shown);
                                            switchCameraCountdownTv.setScaleX(3);
                                            switchCameraCountdownTv.setScaleY(3);
                                            switchCameraCountdownTv.animate()
                                                    .setDuration(350)
                                                    .scaleX(1)
                                                    .scaleY(1)
                                                    .start();
                                        });

                                        // The label update is posted to the main thread, while the
                                        // decrement and the switch back run on the timer thread.
                                        // The count is only touched here, so the cancel happens on
                                        // the same tick that reaches zero.
                                        if (--count[0] == 0) {
                                            callController.switchCamera();

                                            GlobalApplication.handler.postDelayed(
                                                    () -> {
                                                        if (localRender == null || callController == null)
                                                            return;

                                                        switchCameraBtn.setEnabled(true);
                                                        switchCameraCountdownTv.setVisibility(GONE);
                                                        localRender.setMirror(true);

                                                        flipCameraAnimation();
                                                    }
                                                    , 1000);

                                            try {
                                                timer.cancel();
                                            } catch (Exception e) {
                                            }
                                        }
                                    }
                                }
                                , 1000, 1000);
                    }
                }
        );

        return view;
    }

    /**
     * The preset panel slides over the bottom buttons. Its open state is shown by localRender
     * being INVISIBLE, not by a flag.
     */
    @BindView(R.id.preset_wrapper) View presetWrapper;
    @BindView(R.id.preset_list) ListView presetList;
    @BindView(R.id.btn_preset) ImageButton presetBtn;
    @BindView(R.id.preset_close) ImageButton presetCloseBtn;

    @BindView(R.id.v_bottom_buttons_wrapper) View bottomButtonsWrapper;

    /**
     * Starts the panel one panel-height below its resting place and slides it up over 300 ms while
     * the bottom buttons fade out. It also hides the local preview and collapses the emoji group
     * so only the panel stays open.
     */
    private void showPresets() {
        presetWrapper.setVisibility(VISIBLE);
        presetWrapper.setTranslationY(presetWrapper.getHeight());
        presetWrapper.animate().translationY(0).setDuration(300).start();
        bottomButtonsWrapper.animate().alpha(0).setDuration(300).start();
        localRender.setVisibility(INVISIBLE);

        hideEmojiGroup();
    }

    /**
     * Reverses showPresets. The panel stays VISIBLE but is moved off below its own height, which
     * is why showPresets resets translationY before it animates.
     */
    private void hidePresets() {
        presetWrapper.animate().translationY(presetWrapper.getHeight()).setDuration(300).start();
        bottomButtonsWrapper.animate().alpha(1).setDuration(300).start();
        localRender.setVisibility(VISIBLE);
    }

    /**
     * Does nothing below API N. The overlay background is removed for the flip and restored from
     * the animator's end callback.
     */
    private void flipCameraAnimation() {
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.N) {
            return;
        }

        switchCameraBtn.setBackground(null);

        Animator anim = AnimatorInflater.loadAnimator(GlobalApplication.context, R.animator.flip);
        anim.setTarget(localRenderWrapper);
        anim.addListener(
                new AnimatorListenerAdapter() {
                    @Override public void onAnimationEnd(Animator animation) {
                        switchCameraBtn.setBackgroundResource(R.drawable.bg_local_render_overlay);
                    }
                }
        );

        anim.start();
    }

    /**
     * Starts the call once the view exists. It must run after onCreate has built callController
     * and registered on EventBus, and onViewCreated is always called in that order.
     */
    @Override public void onViewCreated(View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        bindMatchInfo();

        MatchManager.getInstance().postPendingEvents();

        startTime = System.currentTimeMillis();

        // The session and both renderers share eglBase's context. The renderers are then set up
        // full screen, local mirrored and drawn as a media overlay above the remote one.
        callController.start(eglBase, localRender, remoteRender);
        callController.setAudioEnabled(LocalUserStore.getInstance().isMicOn());

        localRender.init(eglBase.getEglBaseContext(), null);
        localRender.setMirror(true);
        localRender.setZOrderMediaOverlay(true);
        // Both layouts start at full screen; refreshStreamingViews later shrinks the local one to
        // a corner box.
        localRenderLayout.setPercents(0, 0, 100, 100);

        remoteRender.init(eglBase.getEglBaseContext(), null);
        remoteRender.setMirror(false);
        remoteRenderLayout.setPercents(0, 0, 100, 100);
        remoteRender.setScalingType(scalingType);

        remoteRender.requestLayout();

        // Activated here and deactivated in releaseResources; the state-change callback only logs.
        audioManager = AudioManagerHelper.create(getActivity(),
                () -> Logger.debug("onAudioManagerChangedState()"));

        audioManager.activate();

        GlobalApplication.handler.postDelayed(
                () -> {
                    if (localRender != null && match != null && getActivity() != null && getActivity().isFinishing()) {
                    }
                }
                , 900
        );

        // This path plays the opponent's profile video instead of waiting for a peer connection.
        // An empty or unusable URL finishes the match with NO_EXTRA and returns before the wait
        // timer is started.
        if (match.hasOpponentProfileVideo()) {
            try {
                String source = match.getOpponent().getProfileVideoUrl();
                if (TextUtils.isEmpty(source)) {
                    if (callback != null)
                        callback.onMatchFinished(FinishMatch.FinishReason.NO_EXTRA);
                    return;
                }

                extraVideo.setDataSource(source);
                extraVideo.setOnCompletionListener(
                        mediaPlayer -> {
                            extraVideo.setOnCompletionListener(null);
                            if (callback != null)
                                callback.onMatchFinished(FinishMatch.FinishReason.EXTRA_MATCH_TIMEOUT);
                        }
                );
            } catch (IOException e) {
                // If setDataSource fails, the match finishes as with an empty URL.
                e.printStackTrace();
                if (callback != null)
                    callback.onMatchFinished(FinishMatch.FinishReason.NO_EXTRA);
                return;
            }
            // When preparation finishes, streaming counts as started and connected, but playback
            // is held until minMatchCount seconds have passed since startTime. For example, with
            // minMatchCount 3 and 1200 ms already gone, start is delayed by 1800 ms; with 4000 ms
            // gone, it starts at once.
            extraVideo.prepareAsync(
                    mediaPlayer -> {
                        streamStartTime = System.currentTimeMillis();
                        connected = true;

                        // wait more if needed
                        long limit = SettingsManager.INSTANCE.minMatchCount * 1000;
                        long duration = streamStartTime - startTime;

                        // The streaming controls appear only when the first video frame renders,
                        // and the listener removes itself so this happens once.
                        mediaPlayer.setOnInfoListener(
                                new MediaPlayer.OnInfoListener() {
                                    @Override
                                    public boolean onInfo(MediaPlayer mediaPlayer, int what, int extra) {
                                        if (what == MediaPlayer.MEDIA_INFO_VIDEO_RENDERING_START) {
                                            mediaPlayer.setOnInfoListener(null);

                                            refreshStreamingViews(); // show streaming buttons
                                            return true;
                                        }

                                        return false;
                                    }
                                }
                        );

                        // If start throws, for example after the player was released, onMatchReady
                        // is not sent.
                        Runnable startExtraVideo = () -> {
                            try {
                                extraVideo.start();
                            } catch (Exception e) {
                                return;
                            }

                            if (callback != null)
                                callback.onMatchReady();
                        };
                        if (duration < limit)
                            GlobalApplication.handler.postDelayed(startExtraVideo, limit - duration);
                        else
                            startExtraVideo.run();
                    }
            );
        } else {
            startTimer();

            // Without a profile video, the wait timer runs until onConnected stops it. The offer is
            // created when the match is this user's own.
            if (match.isMine()) {
                callController.createOffer();
            }
        }
    }

    @Override public void onStart() {
        super.onStart();

        // Applies the loading or streaming layout again from the connected flag each time the
        // fragment starts.
        refreshStreamingViews();
    }

    @Override public void onResume() {
        super.onResume();

        heartFlakeView.start();
    }

    /**
     * Resources are released only when the activity is finishing, so a plain pause keeps the call
     * running.
     */
    @Override public void onPause() {
        heartFlakeView.stop();

        if (getActivity().isFinishing()) {
            releaseResources();
        }

        super.onPause();
    }

    /**
     * Any pending capture is uploaded before the EventBus registration made in onCreate is
     * removed.
     */
    @Override public void onDestroy() {
        sendCapture();

        EventBus.getDefault().unregister(this);
        super.onDestroy();
    }

    /**
     * Stops the wait timer first so onWaitTimeout cannot follow a connection. connected takes the
     * session's own active state rather than plain true. The streaming layout is delayed so the
     * loading screen lasts at least minMatchCount seconds, but onMatchReady is sent at once.
     */
    @Override public void onConnected() {
        stopTimer();

        showSwipeTipIfNeeded();

        connected = callController.isActive();
        streamStartTime = System.currentTimeMillis();

        // wait more if needed
        long duration = streamStartTime - startTime;
        long limit = SettingsManager.INSTANCE.minMatchCount * 1000;
        if (duration < limit)
            GlobalApplication.handler.postDelayed(() -> refreshStreamingViews(), limit - duration);
        else
            refreshStreamingViews();

        if (callback != null)
            callback.onMatchReady();
    }

    /**
     * Needs both a match and a file. The field is cleared after the upload is queued, so a second
     * call does nothing.
     */
    public void sendCapture() {
        if (match == null || captureFile == null)
            return;

        new MatchImageUpload(match.id, captureFile).upload();
        captureFile = null;
    }

    @BindView(R.id.ll_heart) View heartButton;
    @BindView(R.id.iv_heart) ImageView heartImage;
    @BindView(R.id.tv_heart) TextView heartText;

    @BindView(R.id.heart_flake) HeartFlakeView heartFlakeView;

    @BindView(R.id.tv_country) TextView countryView;
    @BindView(R.id.tv_nickname) TextView nicknameView;
    @BindView(R.id.tv_like_count) TextView likeCountView;
    @BindView(R.id.iv_profile) RemoteCircleImageView profileView;

    @BindView(R.id.tb_mic) ToggleButton micToggleBtn;

    @BindView(R.id.extra_video) ScalableVideoView extraVideo;

    /**
     * Zero hearts shows the lock icon with no number. Otherwise the count is formatted for the
     * default locale, for example 1234 as "1,234" in English, next to a red heart.
     */
    private void updateHeartState() {
        int lastHeartCount = LocalUserStore.getInstance().getLastHeartCount();
        if (lastHeartCount == 0) {
            heartText.setVisibility(GONE);
            heartImage.setImageResource(R.drawable.ic_heart_lock);
        } else {
            heartText.setVisibility(VISIBLE);
            heartText.setText(NumberFormat.getInstance().format(lastHeartCount));
            heartImage.setImageResource(R.drawable.ic_heart_red);
        }
    }

    /*
    * Emotion arrays
    * */

    private String[] emojiAssets = new String[]{
            "emoji/img_emoji_l_01.png",
            "emoji/img_emoji_l_02.png",
            "emoji/img_emoji_l_03.png",
            "emoji/img_emoji_l_04.png",
            "emoji/img_emoji_l_05.png"
    };

    /*
    * Emotion Group
    * */

    @BindView(R.id.ll_emoji) LinearLayout emojiGroup;
    /**
     * Hidden while the group is expanded and shown again when hideEmojiGroup's animation ends.
     */
    @BindView(R.id.btn_emoji) ImageButton emojiButton;
    @BindView(R.id.iv_effect) ImageView effectView;

    /**
     * Created with the fragment so it exists before onViewCreated starts the session. It is
     * released last in releaseResources, after everything that used it.
     */
    private EglBase eglBase = EglBase.create();

    /**
     * The button tag holds the emoji id 1..5 as a string; a non-numeric tag throws
     * NumberFormatException. The effect plays locally first, then the id is sent to the opponent
     * as a match_message, and any result or error is ignored.
     */
    @OnClick({ R.id.btn_emoji_1, R.id.btn_emoji_2, R.id.btn_emoji_3, R.id.btn_emoji_4, R.id.btn_emoji_5 })
    public void onClickEmoji(View view) {
        int emojiId = Integer.parseInt((String) view.getTag());
        showEmojiEffect(emojiId);

        new MatchMessageApi(
                match.id,
                JsonUtils.toJsonObject(
                        "type", "match_message",
                        "message", JsonUtils.toJsonObject(
                                "type", "emoji",
                                "emoji_id", emojiId
                        )
                )
        ).observe().subscribe((applied) -> {
        }, (t) -> {
        });
    }

    /**
     * Shows this user's bubble for 3 s, cancelling a pending hide so repeated presets each get the
     * full 3 s, then sends the preset id. Any result or error is ignored.
     */
    private void sendPreset(Preset preset) {
        bubbleMe.setText(preset.label);
        bubbleMe.removeCallbacks(hideMeBubble);
        bubbleMe.setVisibility(VISIBLE);
        bubbleMe.postDelayed(hideMeBubble, 3000);

        new MatchMessageApi(
                match.id,
                JsonUtils.toJsonObject(
                        "type", "match_message",
                        "message", JsonUtils.toJsonObject(
                                "type", "preset",
                                "preset_id", preset.id
                        )
                )
        ).observe().subscribe((applied) -> {
        }, (t) -> {
        });
    }

    /**
     * Records the collapsed height, reveals the children, and then on pre-draw reads the new
     * measured height and animates the layout height toward it over 200 ms.
     */
    private void expandEmojiGroup() {
        AnalyticsLogger.logButtonEvent(analytics, "home_filter_mode");

        final int originalHeight = emojiGroup.getHeight();

        for (int i = 0; i < emojiGroup.getChildCount() - 1; i++)
            emojiGroup.getChildAt(i).setVisibility(VISIBLE);

        emojiButton.setVisibility(GONE);

        emojiGroup.getViewTreeObserver().addOnPreDrawListener(new ViewTreeObserver.OnPreDrawListener() {
            @Override
            public boolean onPreDraw() {
                // Until the measured height exceeds the collapsed height, the listener stays and
                // lets drawing go on. On the first larger frame it removes itself and cancels that
                // draw, so the expanded size never flashes before the animation.
                final int targetHeight = emojiGroup.getMeasuredHeight();

                if (originalHeight < targetHeight) {
                    emojiGroup.getViewTreeObserver().removeOnPreDrawListener(this);

                    ValueAnimator valueAnimator = ValueAnimator.ofInt(originalHeight, targetHeight);
                    valueAnimator.setDuration(200);
                    valueAnimator.addUpdateListener(animation -> {
                        int value = (int) animation.getAnimatedValue();
                        ViewGroup.LayoutParams layoutParams = emojiGroup.getLayoutParams();
                        layoutParams.height = value;
                        emojiGroup.setLayoutParams(layoutParams);
                    });
                    valueAnimator.start();

                    return false;
                }

                return true;
            }
        });
    }

    /**
     * Runs even when the group is already collapsed. It animates from the current height to 48 dp,
     * then resets to WRAP_CONTENT so the next expansion measures freely, and shows the emoji
     * button again.
     */
    public void hideEmojiGroup() {
        for (int i = 0; i < emojiGroup.getChildCount() - 1; i++)
            emojiGroup.getChildAt(i).setVisibility(GONE);

        final int finalHeight = DimenUtils.dpToPx(48);
        final int originalHeight = emojiGroup.getHeight();

        ValueAnimator valueAnimator = ValueAnimator.ofInt(originalHeight, finalHeight);
        valueAnimator.setDuration(200);
        valueAnimator.addUpdateListener(animation -> {
            int value = (int) animation.getAnimatedValue();
            ViewGroup.LayoutParams layoutParams = emojiGroup.getLayoutParams();
            layoutParams.height = value;
            emojiGroup.setLayoutParams(layoutParams);
        });
        valueAnimator.addListener(new AnimatorListenerAdapter() {
            @Override
            public void onAnimationEnd(Animator animation) {
                ViewGroup.LayoutParams layoutParams = emojiGroup.getLayoutParams();
                layoutParams.height = ViewGroup.LayoutParams.WRAP_CONTENT;
                emojiGroup.setLayoutParams(layoutParams);

                emojiButton.setVisibility(VISIBLE);
            }
        });
        valueAnimator.start();
    }

    /**
     * Slides the tip out to the left by its own width over 250 ms, then hides it and moves on to
     * the camera-switch tip.
     */
    private void dismissSwipeTip() {
        swipeTipView.animate().setDuration(250).translationX(-swipeTipView.getWidth())
                .setListener(
                        new AnimatorListenerAdapter() {
                            @Override public void onAnimationEnd(Animator animation) {
                                swipeTipView.setVisibility(INVISIBLE);
                                showCameraSwitchTip();
                            }
                        }
                )
                .start();
    }

    /**
     * Fades the bubble out, then sets alpha back to 1 after hiding it so the next showing starts
     * opaque. It is posted with a 3 s delay by sendPreset.
     */
    Runnable hideMeBubble = () -> {
        this.bubbleMe.animate()
                .setDuration(300)
                .alpha(0)
                .setListener(new AnimatorListenerAdapter() {
                    @Override
                    public void onAnimationEnd(Animator animation) {
                        bubbleMe.setVisibility(View.INVISIBLE);
                        bubbleMe.setAlpha(1);
                    }
                })
                .start();
    };

    /**
     * Same fade as hideMeBubble for the opponent's bubble, posted by onMatchMessageEvent.
     */
    Runnable hideYouBubble = () -> {
        this.bubbleYou.animate()
                .setDuration(300)
                .alpha(0)
                .setListener(new AnimatorListenerAdapter() {
                    @Override
                    public void onAnimationEnd(Animator animation) {
                        bubbleYou.setVisibility(View.INVISIBLE);
                        bubbleYou.setAlpha(1);
                    }
                })
                .start();
    };

    /**
     * The capture is requested only on subscription, and each subscription captures once. It emits
     * one file and then completes, or raises an error when the capturer hands back null.
     */
    private Observable<File> captureRemoteFrame() {
        AnalyticsLogger.logButtonEvent(analytics, "match_report");

        return Observable.create(
                new Observable.OnSubscribe<File>() {
                    @Override public void call(Subscriber<? super File> subscriber) {
                        remoteRender.setOneTimeFrameCapturer(
                                file -> {
                                    if (file == null) {
                                        subscriber.onError(new Throwable("capture failed"));
                                    } else {
                                        subscriber.onNext(file);
                                        subscriber.onCompleted();
                                    }
                                },
                                DeviceUtil.getThreadPoolScale()
                        );
                    }
                }
        );
    }

    /**
     * 1 s after connection it marks the tip as shown and slides it in from the right over 400 ms.
     * If still visible 5 s after that, it is dismissed. The getActivity and isVisible checks skip
     * callbacks that arrive after the fragment has gone.
     */
    private void showSwipeTipIfNeeded() {
        if (LocalUserStore.getInstance().shouldShowMatchSwipeTip()) {
            GlobalApplication.handler.postDelayed(
                    () -> {
                        if (getActivity() == null || !isVisible())
                            return;

                        LocalUserStore.getInstance().markMatchSwipeTipShown();

                        swipeTipView.setVisibility(VISIBLE);
                        swipeTipView.setTranslationX(swipeTipView.getWidth());
                        swipeTipView.animate().setDuration(400).translationX(0)
                                .setListener(
                                        new AnimatorListenerAdapter() {
                                            @Override public void onAnimationEnd(Animator animation) {
                                                GlobalApplication.handler.postDelayed(
                                                        () -> {
                                                            if (swipeTipView.getVisibility() == View.VISIBLE &&
                                                                    getActivity() != null && isVisible())
                                                                dismissSwipeTip();
                                                        }
                                                        , 5000
                                                );
                                            }
                                        }
                                )
                                .start();
                    }
                    , 1000
            );
        }
    }

    @BindView(R.id.btn_report) ImageButton reportButton;
    
    @BindView(R.id.bubble_me) TextView bubbleMe;
    @BindView(R.id.bubble_you) TextView bubbleYou;

    /**
     * Before a connection exists this does nothing. onViewCreated has already set the initial
     * audio state, and the toggle writes the store either way.
     */
    private void syncMic() {
        if (callController.getConnection() == null)
            return;

        boolean isOn = LocalUserStore.getInstance().isMicOn();
        AnalyticsLogger.logButtonEvent(analytics, "match_mic_" + (isOn ? "on" : "off"));

        callController.setAudioEnabled(isOn);
    }

    /**
     * Fills both the streaming header and the loading screen from the same opponent fields.
     */
    private void bindMatchInfo() {
        final User opponent = match.getOpponent();
        // With a null opponent no views are filled in. Otherwise opponent.heartInfo must be non-null.
        if (opponent != null) {
            profileView.setImageUrl(opponent.profileUrl);
            nicknameView.setText(opponent.nickname);

            ViewUtils.setCountry(countryView, opponent.country);

            likeCountView.setText(NumberFormat.getInstance(Locale.getDefault()).format(opponent.heartInfo.heartCount));

            micToggleBtn.setChecked(LocalUserStore.getInstance().isMicOn());

            // loading views
            loadingProfileView.setImageUrl(opponent.profileUrl);
            // match_matching_to is a format string that takes the nickname.
            loadingMessageView.setText(String.format(GlobalApplication.context.getString(R.string.match_matching_to), opponent.nickname));
            loadingLikeCountView.setText(NumberFormat.getInstance(Locale.getDefault()).format(opponent.heartInfo.heartCount));
            ViewUtils.setCountry(loadingCountryView, opponent.country);
            ViewUtils.setLocalTime(loadingTimeView, opponent.country);
        }
    }

    /**
     * Each guarded resource is released once and set to null, so repeated calls skip it. callback
     * is cleared first so no match event reaches the activity during teardown.
     */
    public void releaseResources() {
        swipeTipView.animate().cancel();

        callback = null;

        if (localRender != null) {
            localRender.release();
            localRender = null;
        }

        if (remoteRender != null) {
            remoteRender.release();
            remoteRender = null;
        }

        if (audioManager != null) {
            try {
                audioManager.deactivate();
            } catch (Exception e) {
            } finally {
                audioManager = null;
            }
        }

        stopTimer();

        // release video media player
        try {
            extraVideo.release();
        } catch (Exception ignored) {
        }

        if (callController != null) {
            // Stats are logged only when release returns true. For example, with startTime 0,
            // streamStartTime 2500 and now 62500, the wait is 2.5 s and the stream 60 s; without
            // streaming, the wait runs from start to now and the stream is 0.
            if (callController.release()) {
                float waitTime;
                if (streamStartTime > 0)
                    waitTime = (streamStartTime - startTime) / 1000.0f;
                else
                    waitTime = (System.currentTimeMillis() - startTime) / 1000.0f;

                float streamTime;
                if (streamStartTime > 0)
                    streamTime = (System.currentTimeMillis() - streamStartTime) / 1000.0f;
                else
                    streamTime = 0;

                Answers.getInstance().logCustom(
                        new CustomEvent("Matched")
                                .putCustomAttribute("Stream Wait Time", waitTime)
                                .putCustomAttribute("Streaming Time", streamTime)
                );
            }
            callController = null;
        }

        // The EGL context the renderers and the call shared goes last.
        if (eglBase != null) {
            eglBase.release();
            eglBase = null;
        }
    }

    /**
     * Returns early after release, since the renderers and layouts it touches may be gone.
     */
    private void refreshStreamingViews() {
        if (callController == null)
            return;

        // In profile-video mode the remote renderer is hidden once playback counts as connected,
        // because no peer stream feeds it there.
        if (match.hasOpponentProfileVideo() && connected) {
            remoteRenderLayout.setVisibility(INVISIBLE);
        }

        // When connected, the local preview becomes a small pixel box with aspect-fit scaling and
        // the camera button becomes clickable. When not connected, the preview goes back to
        // full-screen fill and the button is not clickable.
        if (connected) {
            loadingView.setVisibility(GONE);
            streamingButtons.setVisibility(VISIBLE);
            localRenderLayout.setPixels(10f, -15f, 120f, 178f);
            localRender.setScalingType(RendererCommon.ScalingType.SCALE_ASPECT_FIT);
            switchCameraBtn.setClickable(true);
        } else {
            loadingView.setVisibility(VISIBLE);
            streamingButtons.setVisibility(GONE);
            localRenderLayout.setPercents(0, 0, 100, 100);
            localRender.setScalingType(scalingType);
            switchCameraBtn.setClickable(false);
        }

        localRender.requestLayout();
    }

    /*
    * Event handlers
    * */

    public boolean showHeartFlakes(HeartEvent event) {
        // Flakes are 5 per heart, capped at 50: a quantity of 3 gives 15 and one of 20 gives 50.
        // The return value tells the caller whether this fragment consumed the event.
        boolean shouldBeConsumed = match.getOpponent().id == event.userId;
        if (shouldBeConsumed)
            heartFlakeView.addFlakes(Math.min(50, event.quantity * 5));

        return shouldBeConsumed;
    }

    /**
     * Delivered on the main thread. Events for any other match id are ignored.
     */
    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onMatchEmojiEvent(EmojiEvent event) {
        if (match == null || match.id != event.matchId)
            return; // not mine

        showEmojiEffect(event.emojiId);
    }

    /**
     * Ids outside 1..emojiAssets.length do nothing; id n loads asset n-1. If the asset fails to
     * open, the drawable stays null and the animation still runs.
     */
    private void showEmojiEffect(int emojiId) {
        if (emojiId < 1 || emojiId > emojiAssets.length)
            return;

        Drawable drawable = null;

        // try-with-resources closes the asset stream even when decoding throws.
        try (InputStream in = GlobalApplication.context.getAssets().open(emojiAssets[emojiId - 1])) {
            drawable = Drawable.createFromStream(in, null);
        } catch (IOException e) {
            e.printStackTrace();
        }

        animateEffect(effectView, drawable);
    }

    /**
     * Only messages for this match with a non-null body are handled; the type field chooses
     * between an emoji effect and a preset bubble, and other types are ignored.
     */
    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onMatchMessageEvent(MatchMessageEvent event) {
        if (match == null || match.id != event.matchId || event.message == null)
            return; // not mine

        if ("emoji".equals(event.message.optString("type"))) {
            showEmojiEffect(event.message.optInt("emoji_id"));
        } else if ("preset".equals(event.message.optString("type"))) {
            // Shows the opponent's preset for 3 s, cancelling a pending hide in the same way as
            // sendPreset.
            final Preset preset = Preset.fromId(event.message.optInt("preset_id"));
            bubbleYou.setText(preset.label);
            bubbleYou.removeCallbacks(hideYouBubble);
            bubbleYou.setVisibility(VISIBLE);
            bubbleYou.postDelayed(hideYouBubble, 3000);
        }
    }

    /**
     * The button is disabled at once and stays disabled after an error, so each match sends at
     * most one request from it.
     */
    @OnClick(R.id.btn_add_friend)
    public void onClickAddFriend(ImageButton button) {
        button.setEnabled(false);
        
        FriendSend.send(match.getOpponent().id).subscribe(
                (b) -> {
                    ToastUtils.show(getString(R.string.friend_reqeust_sent));
                },
                (t) -> {
                }
        );
    }

    /**
     * Only requests from this match's opponent open the dialog. The answer is sent through
     * FriendRequestApi, and a toast confirms only when the response is true; errors are ignored.
     */
    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onFriendRequestSignalEvent(FriendRequestEvent event) {
        if (match == null || match.getOpponent().id != event.userId)
            return;


        DialogUtil
                .showFriendRequestDialog(getActivity(), event.nickname)
                .flatMap(
                        (accepted) -> FriendRequestApi.respond(event.userId, accepted)
                )
                .subscribe(
                        (friendRequest) -> {
                            if (friendRequest != null && friendRequest) {
                                ToastUtils.show(
                                        GlobalApplication.context.getString(R.string.friend_accept_result, event.nickname)
                                );
                            }
                        },
                        (t) -> {
                        }
                );

    }

    /**
     * Cancels any running effect, then over 500 ms fades from 0.5 to 1 while growing to 1.4x, and
     * over the next 500 ms fades out while growing to 1.7x. The view stays VISIBLE at alpha 0
     * afterwards.
     */
    private void animateEffect(ImageView imageView, Drawable drawable) {
        imageView.animate().cancel();

        imageView.setImageDrawable(drawable);
        imageView.setVisibility(View.VISIBLE);
        imageView.setAlpha(.5f);
        imageView.setScaleX(1);
        imageView.setScaleY(1);

        imageView.animate()
                .setDuration(500)
                .alpha(1)
                .scaleX(1.4f)
                .scaleY(1.4f)
                .setListener(
                        new Animator.AnimatorListener() {
                            @Override
                            public void onAnimationStart(Animator animator) {
                            }

                            @Override
                            public void onAnimationEnd(Animator animator) {
                                // Clears the listener so the fade-out does not start yet another
                                // step when it ends.
                                imageView.animate().setDuration(500)
                                        .alpha(0)
                                        .scaleX(1.7f).scaleY(1.7f)
                                        .setListener(null)
                                        .start();
                            }

                            @Override
                            public void onAnimationCancel(Animator animator) {
                            }

                            @Override
                            public void onAnimationRepeat(Animator animator) {
                            }
                        }
                )
                .start();
    }

    /**
     * Returns early if the fragment is detached or already released. Otherwise it builds the tip
     * in code, a label above an arrow, and pins it to the bottom-start of the root with
     * RelativeLayout rules.
     */
    private void showCameraSwitchTip() {
        if (getContext() == null || localRender == null)
            return;

        tipLayout = new LinearLayout(getContext());
        tipLayout.setOrientation(LinearLayout.VERTICAL);

        TextView textView = new TextView(getContext());
        textView.setBackgroundResource(R.drawable.bg_tip_2);
        textView.setText(R.string.tip_switch_camera);
        textView.setTextSize(TypedValue.COMPLEX_UNIT_SP, 14);
        textView.setTextColor(Color.WHITE);
        textView.setGravity(Gravity.CENTER);
        LinearLayout.LayoutParams layoutParams = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        layoutParams.bottomMargin = DimenUtils.dpToPx(10);
        textView.setLayoutParams(layoutParams);
        tipLayout.addView(textView);

        View arrow = new View(getContext());
        arrow.setBackgroundResource(R.drawable.bg_switch_camera_tip);
        // The arrow takes the local preview's current pixel size, so it matches the corner box
        // that refreshStreamingViews set when connected.
        arrow.setLayoutParams(new LinearLayout.LayoutParams(localRender.getWidth(), localRender.getHeight()));
        tipLayout.addView(arrow);

        RelativeLayout.LayoutParams tipLayoutParams = new RelativeLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        tipLayoutParams.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM);
        tipLayoutParams.setMarginStart(DimenUtils.dpToPx(10));
        tipLayoutParams.bottomMargin = DimenUtils.dpToPx(15);
        tipLayout.setLayoutParams(tipLayoutParams);

        tipLayout.setOnClickListener(
                v -> hideCameraSwitchTip()
        );
        rootGroup.addView(tipLayout);
    }

    /**
     * Fades the tip out over 250 ms, then removes it and sets tipLayout to null, which ends the
     * remote tap handler's camera-tip branch.
     */
    private void hideCameraSwitchTip() {
        if (tipLayout != null) {
            tipLayout.animate().cancel();

            tipLayout.animate().setDuration(250).alpha(0)
                    .setListener(new AnimatorListenerAdapter() {
                        @Override public void onAnimationEnd(Animator animation) {
                            tipLayout.setVisibility(INVISIBLE);
                            rootGroup.removeView(tipLayout);
                            tipLayout = null;
                        }
                    })
                    .start();
        }
    }

    /**
     * Non-null from showCameraSwitchTip until the fade-out in hideCameraSwitchTip ends.
     */
    LinearLayout tipLayout;

    /*
    *
    * Timer handling
    *
    * */

    public void startTimer() {
        // maxMatchCount is read once per start. With a value of 30, the first tick runs at 0 ms,
        // elapsedSeconds reaches 30 on the tick at 29 s, and the tick at 30 s stops the timer and
        // calls onWaitTimeout; with 0, the first tick times out at once.
        int totalCount = SettingsManager.INSTANCE.maxMatchCount;
        elapsedSeconds = 0;

        timer = new Timer();
        timer.scheduleAtFixedRate(
                new TimerTask() {
                    @Override public void run() {
                        GlobalApplication.handler.post(
                                () -> {
                                    // A tick posted before stopTimer can still run on the main
                                    // thread, and this null check drops it.
                                    if (timer == null)
                                        return;

                                    if (elapsedSeconds == totalCount) {
                                        stopTimer();

                                        if (callback != null)
                                            callback.onWaitTimeout();
                                    } else {
                                        elapsedSeconds++;
                                    }
                                }
                        );
                    }
                }
                , 0, 1000L
        );
    }

    /**
     * Safe to call repeatedly. It only affects the wait timer field, not the camera countdown
     * timer.
     */
    public void stopTimer() {
        if (timer != null) {
            timer.cancel();
            timer = null;
        }
    }

    /**
     * Stops the profile video if it is playing, ignoring any error, then turns off the session's
     * audio and video. Releasing is left to releaseResources.
     */
    public void stopExtraVideo() {
        try {
            if (match.hasOpponentProfileVideo() && extraVideo.isPlaying()) {
                extraVideo.stop();
            }
        } catch (Exception ignored) {
        }

        if (callController != null) {
            callController.setAudioEnabled(false);
            callController.setVideoEnabled(false);
        }
    }

}
