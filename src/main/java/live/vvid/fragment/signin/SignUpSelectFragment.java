/*
 * Shows a live local camera preview behind three sign-up buttons and passes each button press to
 * SignUpActivity. onViewCreated sets up the EGL context and the SurfaceViewRenderer. onResume then
 * starts a PeerSession that draws into that renderer, and onPause releases it, so the preview runs
 * only while the fragment is resumed. onDestroyView frees the renderer and the EGL context. A tap
 * disables all three buttons for one second before calling the matching sign-up flow.
 */
package live.vvid.fragment.signin;

import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import butterknife.BindView;
import butterknife.BindViews;
import butterknife.ButterKnife;
import butterknife.OnClick;

import java.util.List;

import live.vvid.R;
import live.vvid.activity.SignUpActivity;
import live.vvid.application.GlobalApplication;
import live.vvid.session.PeerSession;
import live.vvid.fragment.BaseFragment;
import live.vvid.util.Logger;
import live.vvid.widget.PercentFrameLayout;

import org.webrtc.EglBase;
import org.webrtc.RendererCommon;
import org.webrtc.SurfaceViewRenderer;

public class SignUpSelectFragment extends BaseFragment {

    public static Fragment newInstance() {
        return new SignUpSelectFragment();
    }

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_signup_select, container, false);
        ButterKnife.bind(this, view);
        return view;
    }

    @Override
    public void onViewCreated(View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        // Create video renderers.
        eglBase = EglBase.create();
        // Puts this surface in the media-overlay layer and binds it to the EGL context that
        // showCamera later passes to PeerSession. This setup has to be done before onResume starts
        // the session.
        localRender.setZOrderMediaOverlay(true);
        localRender.init(eglBase.getEglBaseContext(), null);
        localRender.setMirror(true);
        localRender.requestLayout();

        // Gives the renderer the whole parent (origin 0,0, 100% width and height). Aspect-fill
        // scaling crops the camera frame to fill it rather than letterboxing it.
        localRenderLayout.setPercents(0, 0, 100, 100);
        localRender.setScalingType(RendererCommon.ScalingType.SCALE_ASPECT_FILL);
    }

    @Override
    public void onResume() {
        super.onResume();
        // Starting here and stopping in onPause ties the camera to the resumed state. eglBase
        // already exists because onViewCreated runs before the first onResume.
        showCamera();
    }

    @Override
    public void onPause() {
        super.onPause();
        stopCamera();
    }

    @Override
    public void onDestroyView() {
        // The renderer and EGL context made in onViewCreated go with the view.
        localRender.release();
        eglBase.release();
        super.onDestroyView();
    }

    @BindView(R.id.local_video_view)
    SurfaceViewRenderer localRender;

    @BindView(R.id.local_video_layout)
    PercentFrameLayout localRenderLayout;

    /**
     * Non-null exactly while a preview is running. showCamera and stopCamera use it as the on/off
     * flag, so repeated calls to either do nothing.
     */
    private PeerSession camera;
    private EglBase eglBase;

    public void showCamera() {
        Logger.error("showCamera");
        if (camera != null) {
            Logger.error("camera is already showing");
            return;
        }
        // Does not start a session for an activity that is gone or closing.
        if (getActivity() == null || getActivity().isFinishing()) {
            Logger.error("activity is finishing");
            return;
        }
        // The session draws into localRender using the EGL context made in onViewCreated.
        camera = new PeerSession(null, null);
        camera.start(eglBase, localRender, null);
    }

    public void stopCamera() {
        Logger.error("stopCamera");
        if (camera == null) {
            Logger.error("no camera showing");
            return;
        }
        camera.release();
        // Clearing the field lets the next onResume start a fresh session.
        camera = null;
    }

    @BindViews({ R.id.btn_facebook, R.id.btn_email, R.id.btn_google })
    List<View> loginButtons;

    /**
     * Shared stateless actions that ButterKnife.apply runs on every view in loginButtons to switch
     * it off or on.
     */
    private static final ButterKnife.Action<View> disableAction = (view, index) -> view.setEnabled(false);

    private static final ButterKnife.Action<View> enableAction = (view, index) -> view.setEnabled(true);

    @OnClick({ R.id.btn_facebook, R.id.btn_email, R.id.btn_google })
    public void onClick(View view) {
        // All three buttons are disabled together and re-enabled on GlobalApplication.handler
        // after 1000 ms, so any tap on any of them within that second is ignored.
        ButterKnife.apply(loginButtons, disableAction);
        GlobalApplication.handler.postDelayed(() -> {
            ButterKnife.apply(loginButtons, enableAction);
        }, 1000L);

        // The casts assume the host activity is a SignUpActivity. An id outside the three buttons
        // falls to default and does nothing.
        switch (view.getId()) {
            case R.id.btn_facebook:
                ((SignUpActivity) getActivity()).startFacebookSignUp();
                break;
            case R.id.btn_email:
                ((SignUpActivity) getActivity()).startEmailSignUp();
                break;
            case R.id.btn_google:
                ((SignUpActivity) getActivity()).startGoogleSignUp();
                break;
            default:
                break;
        }
    }
}
