/*
 * Drives the camera preview on the home page. Each view gets its own EGL context and renderer, and
 * a camera session runs only between onResume and onPause. To start a match, it asks the renderer
 * for one frame, then posts back to the main thread to open the match screen with that file. The
 * fragment stays on the event bus from onCreate to onDestroy, longer than its view. The filter
 * radio group stores the chosen strength and posts it on the bus, and the panel toggle trades
 * places with the activity's bottom bar.
 */
package live.vvid.fragment;

import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.RadioGroup;

import java.io.File;

import live.vvid.R;
import live.vvid.activity.MainActivity;
import live.vvid.activity.MatchActivity;
import live.vvid.activity.NotificationListActivity;
import live.vvid.application.GlobalApplication;
import live.vvid.event.match.FindUserEvent;
import live.vvid.fragment.dialog.MyProfileDialogFragment;
import live.vvid.model.FilterStrength;
import live.vvid.prefs.LocalUserStore;
import live.vvid.session.PeerSession;
import live.vvid.util.AnalyticsLogger;
import live.vvid.util.DimenUtils;
import live.vvid.widget.PercentFrameLayout;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;
import org.webrtc.EglBase;
import org.webrtc.RendererCommon;
import org.webrtc.SurfaceViewRenderer;

import rx.functions.Action1;

/**
 * The home page: the local camera preview with the start button, the user's own profile and the
 * beauty filter panel. A match starts from the start button or from a FindUserEvent posted by the
 * other pages; either way the current frame goes along as the match's picture.
 */
public class HomeFragment extends BaseFragment {
    private View controlsView;
    private RadioGroup filterGroup;
    private SurfaceViewRenderer localRender;
    private EglBase eglBase;
    private PeerSession camera;

    public static Fragment newInstance() {
        return new HomeFragment();
    }

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Registering in onCreate rather than with the view keeps the subscription for the whole
        // life of the fragment; onDestroy removes it.
        EventBus.getDefault().register(this);
    }

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_home, container, false);
        controlsView = view.findViewById(R.id.v_home_controls);
        filterGroup = view.findViewById(R.id.rg_beauty_filter);
        localRender = view.findViewById(R.id.local_video_view);

        // Each view gets a new EGL context, and the renderer must be initialized with it before
        // the camera session draws into it.
        eglBase = EglBase.create();
        localRender.init(eglBase.getEglBaseContext(), null);
        // Mirroring flips the preview left to right, so the user sees it as in a mirror.
        localRender.setMirror(true);
        ((PercentFrameLayout) view.findViewById(R.id.local_video_layout)).setPercents(0, 0, 100, 100);
        localRender.setScalingType(RendererCommon.ScalingType.SCALE_ASPECT_FILL);

        view.findViewById(R.id.btn_start).setOnClickListener(v -> {
            AnalyticsLogger.logButtonEvent(analytics, "home_start_match");
            startMatch();
        });
        view.findViewById(R.id.btn_profile).setOnClickListener(v -> {
            AnalyticsLogger.logButtonEvent(analytics, "home_my_profile");
            MyProfileDialogFragment.newInstance().show(getActivity().getSupportFragmentManager(), "my_profile_dlg");
        });
        view.findViewById(R.id.btn_notification).setOnClickListener(v ->
                startActivity(NotificationListActivity.newIntent(false)));
        view.findViewById(R.id.btn_filter).setOnClickListener(v -> {
            // The button toggles the panel by its current visibility, so one tap shows it and the
            // next hides it.
            if (filterGroup.getVisibility() == View.VISIBLE) {
                hideBeautyFilterPanel();
            } else {
                showBeautyFilterPanel();
            }
        });

        // The stored strength is checked before the listener is attached, so restoring it posts
        // nothing.
        filterGroup.check(LocalUserStore.getInstance().getFilterStrength().rbId);
        filterGroup.setOnCheckedChangeListener((group, checkedId) -> {
            // The checked radio id is mapped back to a strength, saved so the next view restores
            // it, and posted on the bus for whatever applies it.
            FilterStrength strength = FilterStrength.fromRadioId(checkedId);
            LocalUserStore.getInstance().setFilterStrength(strength);
            EventBus.getDefault().post(strength);
        });
        return view;
    }

    @Override
    public void onResume() {
        super.onResume();
        // The camera runs only while the page is resumed, so a match screen on top gets it free.
        if (camera == null) {
            // The null check keeps a second resume without a pause from opening a second camera
            // session.
            camera = new PeerSession(null, null);
            camera.start(eglBase, localRender, null);
        }
    }

    @Override
    public void onPause() {
        super.onPause();
        if (camera != null) {
            // Clearing the field after release lets the next onResume start a fresh session.
            camera.release();
            camera = null;
        }
    }

    @Override
    public void onDestroyView() {
        // The renderer and EGL context made in onCreateView go with the view.
        localRender.release();
        eglBase.release();
        super.onDestroyView();
    }

    @Override
    public void onDestroy() {
        EventBus.getDefault().unregister(this);
        super.onDestroy();
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onFindUserEvent(FindUserEvent event) {
        // The event is delivered on the main thread, so startMatch is always called there.
        startMatch();
    }

    /**
     * Hands the next frame of the preview to the callback, on whatever thread the renderer uses.
     */
    public void takePicture(Action1<File> callback) {
        localRender.setOneTimeFrameCapturer(callback::call, 1f);
    }

    /**
     * The fragment must sit in a MainActivity, because the bottom bar is reached by casting the
     * activity.
     */
    public void hideBeautyFilterPanel() {
        filterGroup.setVisibility(View.GONE);
        ((MainActivity) getActivity()).showBottomNav();
    }

    /**
     * The panel takes the bottom bar's place, so the bar slides down while the panel is shown.
     */
    private void showBeautyFilterPanel() {
        filterGroup.setVisibility(View.VISIBLE);
        ((MainActivity) getActivity()).hideBottomNav(DimenUtils.dpToPx(100.0f));
    }

    /**
     * The profile dialog shows the preview through its own frame, so the home controls step aside.
     */
    public void onDialogShown() {
        controlsView.setVisibility(View.INVISIBLE);
    }

    public void onDialogDismissed() {
        controlsView.setVisibility(View.VISIBLE);
    }

    private void startMatch() {
        // The file arrives on the renderer's thread, so the start is posted to the main thread. By
        // then the fragment may be detached, and a null activity drops the match.
        takePicture(file -> GlobalApplication.handler.post(() -> {
            if (getActivity() != null) {
                startActivity(MatchActivity.createIntent(file));
            }
        }));
    }
}
