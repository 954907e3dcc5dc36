/*
 * Shows the signed-in user's profile in a full-screen translucent dialog and lets them replace the
 * profile photo. The photo comes either from the gallery, where it is cropped, or from a capture
 * taken through the host activity's home fragment. A three-value UiState drives the screen, and
 * the close button, back key and volume keys read it before acting. A confirmed capture passes a
 * face check, is cropped to a centered square JPEG on a worker thread and goes to uploadProfile,
 * which saves the result and returns to NONE. The fragment listens on the EventBus from onCreate
 * to onDestroy and refreshes its fields when a ProfileSavedEvent arrives; nickname edits come back
 * through onActivityResult with request code 2.
 */
package live.vvid.fragment.dialog;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.animation.AnimatorSet;
import android.animation.ValueAnimator;
import android.app.Activity;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.Bundle;
import android.os.Looper;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.support.v4.app.DialogFragment;
import android.support.v4.app.FragmentActivity;
import android.text.TextUtils;
import android.util.SparseArray;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.widget.FrameLayout;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.RadioGroup;
import android.widget.TextView;

import butterknife.BindView;
import butterknife.ButterKnife;

import com.facebook.FacebookSdk;
import com.google.android.gms.vision.Frame;
import com.google.android.gms.vision.face.Face;
import com.google.android.gms.vision.face.FaceDetector;
import com.google.firebase.analytics.FirebaseAnalytics;
import com.mlsdev.rximagepicker.RxImageConverters;
import com.mlsdev.rximagepicker.RxImagePicker;
import com.mlsdev.rximagepicker.Sources;
import com.nostra13.universalimageloader.core.ImageLoader;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.text.NumberFormat;
import java.util.Locale;

import live.vvid.R;
import live.vvid.activity.EditTextActivity;
import live.vvid.activity.MainActivity;
import live.vvid.activity.SettingsActivity;
import live.vvid.activity.UpdateProfileActivity;
import live.vvid.activity.VideoRecordActivity;
import live.vvid.api.ImageUploadApi;
import live.vvid.api.ProfileApi;
import live.vvid.api.UserProfile;
import live.vvid.application.GlobalApplication;
import live.vvid.event.ProfileSavedEvent;
import live.vvid.model.FilterStrength;
import live.vvid.model.User;
import live.vvid.prefs.LocalUserStore;
import live.vvid.util.AnalyticsLogger;
import live.vvid.util.AvatarUploader;
import live.vvid.util.DialogUtil;
import live.vvid.util.DimenUtils;
import live.vvid.util.Logger;
import live.vvid.util.ToastUtils;
import live.vvid.util.ViewUtils;
import live.vvid.widget.PunchHoleView;
import live.vvid.widget.RemoteCircleImageView;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;

import rx.Observable;
import rx.android.schedulers.AndroidSchedulers;
import rx.functions.Func1;

public class MyProfileDialogFragment extends DialogFragment implements DialogInterface.OnShowListener {
    public static DialogFragment newInstance() {
        return new MyProfileDialogFragment();
    }

    /**
     * The current value lives in uiState; each input handler branches on it, so adding a state
     * means updating the capture button, close button, back key and volume-key logic together.
     */
    public enum UiState {NONE, CAPTURE, CONFIRM}

    /**
     * These fields are filled by ButterKnife.bind in onCreateView and nulled again by the
     * binding's unbind, so they are null before the view exists.
     */
    @BindView(R.id.ll_profile)
    View profileUiLayout;
    @BindView(R.id.v_edit_mode)
    View editUiLayout;
    @BindView(R.id.tv_nickname)
    TextView nicknameView;
    @BindView(R.id.tv_birthyear)
    TextView birthYearView;
    @BindView(R.id.tv_country)
    TextView countryView;
    @BindView(R.id.tv_like)
    TextView likeCountView;
    @BindView(R.id.iv_profile)
    RemoteCircleImageView profileView;
    @BindView(R.id.tv_progress)
    TextView uploadProgressView;
    @BindView(R.id.v_punch)
    PunchHoleView punchHoleView;
    @BindView(R.id.fl_profile)
    FrameLayout profileFrameLayout;
    @BindView(R.id.iv_captured)
    ImageView capturedImageView;
    @BindView(R.id.rg_beauty_filter)
    RadioGroup filterGroup;

    @BindView(R.id.btn_filter)
    ImageButton filterButton;
    @BindView(R.id.btn_capture)
    ImageButton captureButton;
    @BindView(R.id.v_loading)
    View loadingView;
    @BindView(R.id.btn_close)
    ImageButton closeButton;

    private FirebaseAnalytics analytics;
    /**
     * Stays null until onCreateView sets NONE.
     */
    private UiState uiState;
    /**
     * Set by the takePhoto callback, cleared on entering CAPTURE and read by submitPhoto.
     */
    private File capturedFile;
    /**
     * Built in onCreate and released in onDestroy; tracking is off because each check looks at a
     * single still image.
     */
    private FaceDetector faceDetector;

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setStyle(STYLE_NORMAL, android.R.style.Theme_Translucent_NoTitleBar);
        analytics = FirebaseAnalytics.getInstance(getContext());
        // Paired with the unregister in onDestroy.
        EventBus.getDefault().register(this);
        // Uses the application context, so the detector is not tied to this fragment's context.
        faceDetector = new FaceDetector.Builder(GlobalApplication.context)
                .setTrackingEnabled(false)
                .build();
    }

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        final View root = inflater.inflate(R.layout.fragment_dialog_my_profile, container, false);
        ButterKnife.bind(this, root);

        User user = LocalUserStore.getInstance().getUser();
        // With no stored user the birth year is hidden; in a KR default locale a fixed suffix
        // follows the year, and elsewhere the bare year is shown.
        if (user == null) {
            birthYearView.setVisibility(View.GONE);
        } else {
            if ("KR".equalsIgnoreCase(Locale.getDefault().getCountry())) {
                birthYearView.setText(user.birthYear + "\ub144\uc0dd");
            } else {
                birthYearView.setText("" + user.birthYear);
            }
        }

        profileView.showDefaultImage();
        editUiLayout.setVisibility(View.GONE);
        loadingView.setVisibility(View.GONE);
        // Starts in the profile view with the edit layer and spinner hidden, matching what
        // setUiState(NONE) would leave.
        uiState = UiState.NONE;

        root.findViewById(R.id.btn_edit).setOnClickListener((v) -> {
            Activity activity = getActivity();
            if (activity == null) return;
            // Choice 0 enters CAPTURE; any other choice picks from the gallery, crops through
            // AvatarUploader, copies the crop into the cache and uploads it.
            DialogUtil.showPhotoChooser(activity).subscribe((choice) -> {
                if (choice == 0) {
                    setUiState(UiState.CAPTURE);
                } else {
                    RxImagePicker.with(activity).requestImage(Sources.GALLERY)
                            .flatMap(new Func1<Uri, Observable<Uri>>() {
                                @Override
                                public Observable<Uri> call(Uri uri) {
                                    return AvatarUploader.cropImage(uri, MyProfileDialogFragment.this);
                                }
                            })
                            .flatMap(new Func1<Uri, Observable<File>>() {
                                @Override
                                public Observable<File> call(Uri uri) {
                                    Logger.debug("thread: " + Thread.currentThread() + ":, loading = true");
                                    // This step may run off the main thread; setLoading reposts
                                    // itself to the main looper in that case.
                                    setLoading(true);
                                    // The timestamp keeps each copy's name distinct, for example
                                    // temp12345.
                                    return RxImageConverters.uriToFile(activity, uri, new File(activity.getCacheDir(), "temp" + System.currentTimeMillis()));
                                }
                            })
                            .subscribe((file) -> uploadProfile(file), (e) -> {
                                // A failed copy hides the loading view set above.
                                Logger.logException(e);
                                setLoading(false);
                            });
                }
            });
        });

        captureButton.setOnClickListener((v) -> {
            // Only CAPTURE and CONFIRM react; in NONE the button does nothing.
            if (uiState == UiState.CAPTURE) {
                takePhoto();
            } else if (uiState == UiState.CONFIRM) {
                submitPhoto();
            }
        });


        closeButton.setOnClickListener((v) -> {
            // Close steps back one state at a time, CONFIRM to CAPTURE to NONE, and only dismisses
            // from NONE, logging a distinct event for each case.
            if (uiState == UiState.NONE) {
                AnalyticsLogger.logButtonEvent(analytics, "my_profile_close");
                dismiss();
            } else if (uiState == UiState.CAPTURE) {
                AnalyticsLogger.logButtonEvent(analytics, "my_profile_capture_close");
                setUiState(UiState.NONE);
            } else if (uiState == UiState.CONFIRM) {
                AnalyticsLogger.logButtonEvent(analytics, "my_profile_confirm_close");
                setUiState(UiState.CAPTURE);
            }
        });

        root.findViewById(R.id.btn_edit_name).setOnClickListener((v) -> {
            AnalyticsLogger.logButtonEvent(analytics, "my_profile_edit_name");
            String nickname = (LocalUserStore.getInstance().getUser() != null) ? LocalUserStore.getInstance().getUser().nickname : "";
            // Request code 2 is what onActivityResult matches to apply the new nickname; the
            // editor starts with "" when there is no stored user.
            startActivityForResult(EditTextActivity.newIntent(getString(R.string.settings_account_name_title), getString(R.string.settings_account_name_title), nickname), 2);
        });

        root.findViewById(R.id.btn_setting).setOnClickListener((v) -> {
            AnalyticsLogger.logButtonEvent(analytics, "my_profile_setting");
            startActivity(SettingsActivity.newIntent());
        });

        // The profile video, birth year and country shown here are edited on their own screens.
        profileView.setOnClickListener((v) -> startActivity(new Intent(getContext(), VideoRecordActivity.class)));
        View.OnClickListener updateProfile = (v) -> startActivity(new Intent(getContext(), UpdateProfileActivity.class));
        birthYearView.setOnClickListener(updateProfile);
        countryView.setOnClickListener(updateProfile);

        // Restores the saved strength first; each change is stored, recorded as a user property
        // and posted on the EventBus for listeners.
        filterGroup.check(LocalUserStore.getInstance().getFilterStrength().rbId);
        filterGroup.setOnCheckedChangeListener((radioGroup, checkedId) -> {
            FilterStrength strength = FilterStrength.fromRadioId(checkedId);
            analytics.setUserProperty("filter_strength", Integer.toString(strength.value));
            LocalUserStore.getInstance().setFilterStrength(strength);
            EventBus.getDefault().post(strength);
        });

        // Child 0 stays visible as the collapsed toggle, and the rest start hidden, so the group
        // needs at least two children.
        for (int i = 1, len = filterGroup.getChildCount(); i < len; ++i) {
            filterGroup.getChildAt(i).setVisibility(View.GONE);
        }
        root.findViewById(R.id.btn_filter).setOnClickListener((v) -> {
            // Child 1's visibility doubles as the expanded flag, so no separate field tracks it.
            if (filterGroup.getChildAt(1).getVisibility() == View.GONE) {
                expandFilters();
            } else {
                collapseFilters();
            }
        });
        root.findViewById(R.id.btn_beuty_filter_close).setOnClickListener((v) -> {
            // Guards against rerunning the collapse animation when already collapsed.
            if (filterGroup.getChildAt(1).getVisibility() == View.VISIBLE) {
                collapseFilters();
            }
        });

        populateProfile();
        return root;
    }

    /**
     * Applies the new state's icons, overlay colour and layers; oldUiState decides whether the
     * punch hole animates open (coming from NONE) or jumps straight to full size (returning from
     * CONFIRM).
     */
    public void setUiState(UiState state) {
        UiState oldUiState = uiState;
        uiState = state;

        if (state == UiState.CAPTURE) {
            closeButton.setImageResource(R.drawable.ic_close);
            // Drops any earlier capture so a later submit can only use a new photo.
            capturedImageView.setImageBitmap(null);
            capturedFile = null;
            captureButton.setImageResource(R.drawable.btn_capture);
            // Semi-transparent black dims the area around the hole; CONFIRM switches to opaque
            // black.
            punchHoleView.setBackgroundColor(0x99000000);
            editUiLayout.setVisibility(View.VISIBLE);
            editUiLayout.setAlpha(0.0f);
            // setListener(null) clears the hide-on-end listener NONE attaches to this view;
            // without it, a leftover listener would hide the layout when this fade-in ends.
            editUiLayout.animate().setDuration(250).setListener(null).alpha(1.0f).start();
            profileUiLayout.animate()
                    .setDuration(250)
                    .alpha(0.0f)
                    .setListener(new AnimatorListenerAdapter() {
                        @Override
                        public void onAnimationEnd(Animator animation) {
                            profileUiLayout.setVisibility(View.GONE);
                        }
                    }).start();

            // CONFIRM hides the filters, so they are shown again here.
            filterGroup.setVisibility(View.VISIBLE);

            // profileTop is the profile frame's top in screen coordinates. centerY converts that
            // into punchHoleView's space and adds half the frame height, giving the frame's
            // vertical center inside the overlay. For example, a top of 400, an overlay top of 100
            // and a height of 200 give 400 - 100 + 100 = 400.
            int[] location = new int[2];
            profileFrameLayout.getLocationOnScreen(location);
            final int profileLeft = location[0];
            final int profileTop = location[1];

            punchHoleView.getLocationOnScreen(location);
            final int centerY = profileTop - location[1] + (profileFrameLayout.getHeight() / 2);

            // centerX is the frame's horizontal center, in screen coordinates.
            final int centerX = profileLeft + (profileFrameLayout.getWidth() / 2);

            // Both values are diameters and are halved when set; for example a 200 px frame gives
            // radius 100, and a 1080 px overlay with 30dp as 90 px gives 990, radius 495.
            final int fromRadius = profileFrameLayout.getWidth();
            final float toRadius = punchHoleView.getWidth() - DimenUtils.dpToPx(30.0f);

            punchHoleView.setCenter(centerX, centerY);
            punchHoleView.setPunchRadius(fromRadius / 2);

            if (oldUiState == UiState.NONE) {
                // Grow the hole from the profile picture to the full capture area.
                ValueAnimator radiusAnimator = ValueAnimator.ofFloat(fromRadius, toRadius);
                // The hole's center moves from the profile frame's center to the overlay's
                // vertical middle while it grows.
                ValueAnimator centerYAnimator = ValueAnimator.ofFloat(centerY, punchHoleView.getHeight() / 2);

                AnimatorSet set = new AnimatorSet();
                set.setDuration(250);
                set.playTogether(radiusAnimator, centerYAnimator);

                radiusAnimator.addUpdateListener((animation) -> punchHoleView.setPunchRadius(((float) animation.getAnimatedValue()) / 2));
                centerYAnimator.addUpdateListener((animation) -> {
                    float v = (float) animation.getAnimatedValue();
                    punchHoleView.setCenter(centerX, (int) v);
                });
                set.start();

            } else {
                // Returning from CONFIRM places the hole at its final size and position at once.
                punchHoleView.setCenter(centerX, punchHoleView.getHeight() / 2);
                punchHoleView.setPunchRadius(toRadius / 2);
            }
        } else if (state == UiState.CONFIRM) {
            // CONFIRM keeps the edit layer and swaps icons; the opaque background hides the live
            // view behind the captured still.
            closeButton.setImageResource(R.drawable.ic_back_white);
            punchHoleView.setBackgroundColor(0xFF000000);
            captureButton.setImageResource(R.drawable.btn_done);
            filterGroup.setVisibility(View.GONE);

        } else if (state == UiState.NONE) {
            closeButton.setImageResource(R.drawable.ic_close);
            punchHoleView.setBackgroundColor(0x99000000);
            editUiLayout.animate()
                    .setDuration(250)
                    .alpha(0.0f)
                    .setListener(new AnimatorListenerAdapter() {
                        @Override
                        public void onAnimationEnd(Animator animation) {
                            editUiLayout.setVisibility(View.GONE);
                        }
                    }).start();
            capturedImageView.setImageBitmap(null);
            // Turns off the bitmap-canvas mode that takePhoto enables for CONFIRM.
            punchHoleView.setUseBitmapCanvas(false);
            profileUiLayout.setVisibility(View.VISIBLE);
            profileUiLayout.setAlpha(0.0f);
            profileUiLayout.animate()
                    .setListener(null)
                    .setDuration(250)
                    .alpha(1.0f)
                    .start();
            // Radius 0 closes the hole entirely.
            punchHoleView.setPunchRadius(0);
            // Reads the stored user again, so calling this after setUser shows the newly saved
            // picture; null with no user.
            String profileVideoUrl = (LocalUserStore.getInstance().getUser() != null) ? LocalUserStore.getInstance().getUser().getProfileVideoUrl() : null;
            profileView.setImageUrl(profileVideoUrl);
        }
    }

    @NonNull
    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        Dialog dialog = new Dialog(getActivity(), getTheme()) {
            @Override
            public void onBackPressed() {
                if (uiState == UiState.CONFIRM) {
                    setUiState(UiState.CAPTURE);
                } else if (uiState == UiState.CAPTURE) {
                    setUiState(UiState.NONE);
                } else {
                    super.onBackPressed();
                }
            }
        };

        // Volume keys act as a shutter while capturing.
        dialog.setOnKeyListener((di, keyCode, event) -> {
            boolean handled = false;
            // Only ACTION_DOWN counts, and a held key's repeats take no photo, so one press takes
            // one photo. Other keys, and volume keys outside CAPTURE, return false and keep their
            // normal behavior.
            if (uiState == UiState.CAPTURE
                    && event.getAction() == KeyEvent.ACTION_DOWN
                    && (event.getKeyCode() == KeyEvent.KEYCODE_VOLUME_DOWN
                    || event.getKeyCode() == KeyEvent.KEYCODE_VOLUME_UP)) {
                if (event.getRepeatCount() == 0) {
                    takePhoto();
                }
                handled = true;
            }
            return handled;
        });
        // onShow tells a host implementing DialogListener that the dialog is visible.
        dialog.setOnShowListener(this);
        dialog.getWindow().setWindowAnimations(R.style.dialog_animation_fade);
        return dialog;
    }

    /**
     * Does nothing without a stored user; the like count uses the default locale, so 12345 shows
     * as 12,345 in en-US. The birth year is not refreshed here.
     */
    private void populateProfile() {
        User user = LocalUserStore.getInstance().getUser();
        if (user != null) {
            profileView.setImageUrl(user.getProfileVideoUrl());
            nicknameView.setText(user.nickname);
            ViewUtils.setCountry(countryView, user.country);
            likeCountView.setText(NumberFormat.getInstance(Locale.getDefault()).format(user.heartInfo.heartCount));
        }
    }

    private void takePhoto() {
        // The host must be a MainActivity because the capture comes from its home fragment; a null
        // activity skips the capture.
        MainActivity activity = (MainActivity) getActivity();
        if (activity == null) return;
        activity.getHomeFragment().takePicture((file) -> {
            // capturedFile is set before the UI work, so it is in place when CONFIRM appears; the
            // UI work is posted to the main handler instead of running in the callback.
            capturedFile = file;
            GlobalApplication.handler.post(() -> {
                setUiState(UiState.CONFIRM);
                punchHoleView.setUseBitmapCanvas(true);
                ImageLoader.getInstance().displayImage(Uri.fromFile(file).toString(), capturedImageView);
            });
        });

    }

    /**
     * Swaps the spinner and capture button so no second capture or submit can start while one is
     * loading.
     */
    private void setLoading(boolean loading) {
        if (Looper.myLooper() != Looper.getMainLooper()) {
            GlobalApplication.handler.post(() -> setLoading(loading));
        } else {
            if (loading) {
                loadingView.setVisibility(View.VISIBLE);
                captureButton.setVisibility(View.GONE);
            } else {
                loadingView.setVisibility(View.GONE);
                captureButton.setVisibility(View.VISIBLE);
            }
        }
    }

    private void submitPhoto() {
        final File src = capturedFile;
        // Reject photos without a detectable face when the detector is available.
        if (faceDetector.isOperational()) {
            try {
                Bitmap bitmap = BitmapFactory.decodeFile(src.getAbsolutePath());
                Frame frame = new Frame.Builder().setBitmap(bitmap).build();
                SparseArray<Face> faces = faceDetector.detect(frame);
                if (faces.size() == 0) {
                    // With no face found nothing is uploaded, and the dialog's button returns to
                    // CAPTURE for a retake.
                    DialogUtil.showFaceNotDetectedDialog(getActivity(), (di, which) -> setUiState(UiState.CAPTURE));
                    return;
                }
                Logger.debug("face => " + faces.size());
            } catch (Exception e) {
                Logger.logException(e);
            }
        }

        final File dst = new File(FacebookSdk.getCacheDir(), "temp" + System.currentTimeMillis() + ".jpg");
        setLoading(true);
        // Decoding, cropping and compressing run on a separate thread to keep them off the main
        // thread.
        Thread t = new Thread() {
            public void run() {
                Bitmap bitmap = BitmapFactory.decodeFile(src.toString());

                // Crop to a centered square.
                Bitmap cropped;
                // The shorter side sets the square; for 1920x1080 the crop starts at x = 960 - 540
                // = 420 and is 1080x1080, and a 1080x1920 portrait starts at y = 420.
                if (bitmap.getWidth() >= bitmap.getHeight()) {
                    cropped = Bitmap.createBitmap(
                            bitmap,
                            bitmap.getWidth() / 2 - bitmap.getHeight() / 2,
                            0,
                            bitmap.getHeight(),
                            bitmap.getHeight()
                    );
                } else {
                    cropped = Bitmap.createBitmap(
                            bitmap,
                            0,
                            bitmap.getHeight() / 2 - bitmap.getWidth() / 2,
                            bitmap.getWidth(),
                            bitmap.getWidth()
                    );
                }

                try {
                    FileOutputStream out = new FileOutputStream(dst);
                    // JPEG at quality 80.
                    cropped.compress(Bitmap.CompressFormat.JPEG, 80, out);
                    out.close();
                    // Called from the worker thread; uploadProfile observes its results on the
                    // main thread.
                    uploadProfile(dst);
                } catch (IOException e) {
                    Logger.logException(e);
                    // A write failure only clears loading and leaves the screen in CONFIRM.
                    setLoading(false);
                }
            }
        };
        t.start();
    }

    /**
     * Two steps: upload the image, then save its returned URLs to the profile. A missing key
     * yields "" from optString. Results arrive on the main thread, and both outcomes clear
     * loading; a failure also shows the network-failure toast.
     */
    private void uploadProfile(File dst) {
        new ImageUploadApi(dst, null).observe()
                .flatMap(response ->
                        new ProfileApi(response.json.optString("profile_url"),
                                response.json.optString("profile_thumb_url")).observe())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe((profileResponse) -> {
                    setLoading(false);
                    // The user must be stored before setUiState(NONE), because NONE reloads the
                    // picture from the stored user.
                    LocalUserStore.getInstance().setUser(profileResponse.json.optJSONObject("user"));
                    setUiState(UiState.NONE);
                }, (exception) -> {
                    setLoading(false);
                    ToastUtils.show(R.string.toast_network_failed);
                });
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onProfileUpdatedEvent(ProfileSavedEvent event) {
        Logger.error("onProfileUpdatedEvent");
        // onActivityResult posts this event after a nickname save; the profile is fetched again
        // and the views are refilled once the response arrives.
        new UserProfile().execute((response) -> populateProfile(), null);
    }

    @Override
    public void onShow(DialogInterface dialog) {
        FragmentActivity activity = getActivity();
        // Only hosts implementing DialogListener are notified, here and in onDismiss.
        if (activity instanceof DialogListener) {
            ((DialogListener) activity).onDialogShown();
        }
    }

    @Override
    public void onDismiss(DialogInterface dialog) {
        super.onDismiss(dialog);
        FragmentActivity activity = getActivity();
        if (activity instanceof DialogListener) {
            ((DialogListener) activity).onDialogDismissed();
        }
    }

    @Override
    public void onDestroy() {
        // The detector is released before the fragment leaves the EventBus.
        faceDetector.release();
        EventBus.getDefault().unregister(this);
        super.onDestroy();
    }

    /**
     * Lets the host activity react when this dialog appears and when it goes away.
     */
    public interface DialogListener {
        void onDialogShown();

        void onDialogDismissed();
    }

    /**
     * Shows the hidden filters and animates the group's width from its old size to the newly
     * measured one, while the capture button slides down by twice its height.
     */
    private void expandFilters() {
        AnalyticsLogger.logButtonEvent(analytics, "my_profile_filter_mode");
        final int startWidth = filterGroup.getWidth();
        for (int i = 1, len = filterGroup.getChildCount(); i < len; ++i) {
            filterGroup.getChildAt(i).setVisibility(View.VISIBLE);
        }

        // Wait for the new measured width, then animate towards it.
        filterGroup.getViewTreeObserver().addOnPreDrawListener(new ViewTreeObserver.OnPreDrawListener() {
            @Override
            public boolean onPreDraw() {
                int newWidth = filterGroup.getMeasuredWidth();
                // Returning true lets frames draw until a layout pass reports the larger width;
                // returning false after starting the animation skips the one frame that would jump
                // to full width.
                if (startWidth >= newWidth) {
                    return true;
                }

                filterGroup.getViewTreeObserver().removeOnPreDrawListener(this);
                ValueAnimator va = ValueAnimator.ofInt(startWidth, newWidth);
                va.setDuration(200);
                va.addUpdateListener((animation) -> {
                    int value = (int) animation.getAnimatedValue();
                    ViewGroup.LayoutParams lp = filterGroup.getLayoutParams();
                    lp.width = value;
                    filterGroup.setLayoutParams(lp);
                });
                va.start();
                return false;
            }
        });

        captureButton.animate().setDuration(200).translationY(captureButton.getHeight() * 2).start();
    }

    public void collapseFilters() {
        for (int i = 1, len = filterGroup.getChildCount(); i < len; ++i) {
            filterGroup.getChildAt(i).setVisibility(View.GONE);
        }

        // Shrinks to 52dp, then restores WRAP_CONTENT when done so the next expansion measures its
        // natural width.
        final int targetWidth = DimenUtils.dpToPx(52.0f);
        ValueAnimator va = ValueAnimator.ofInt(filterGroup.getWidth(), targetWidth);

        va.setDuration(200);
        va.addUpdateListener((animation) -> {
            int value = (int) animation.getAnimatedValue();
            ViewGroup.LayoutParams lp = filterGroup.getLayoutParams();
            lp.width = value;
            filterGroup.setLayoutParams(lp);
        });
        va.addListener(new AnimatorListenerAdapter() {
            @Override
            public void onAnimationEnd(Animator animation) {
                ViewGroup.LayoutParams lp = filterGroup.getLayoutParams();
                lp.width = ViewGroup.LayoutParams.WRAP_CONTENT;
                filterGroup.setLayoutParams(lp);
            }
        });
        va.start();

        // Slides the capture button back to where expandFilters moved it from.
        captureButton.animate().setDuration(200).translationY(0).start();
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Acts only on request code 2 with a non-null nickname that differs from the stored one;
        // the label changes before the request completes.
        if (resultCode == Activity.RESULT_OK && requestCode == 2 && data != null) {
            String nickname = data.getStringExtra("result");
            String oldNickname = (LocalUserStore.getInstance().getUser() != null) ? LocalUserStore.getInstance().getUser().nickname : "";
            if (nickname != null && !nickname.equals(oldNickname)) {
                nicknameView.setText(nickname);
                ProfileApi.withNickname(nickname).execute((response) -> {
                    if (response.isSuccess()) {
                        // Success posts ProfileSavedEvent, which triggers the refetch in
                        // onProfileUpdatedEvent; a failure shows the server's message if there is
                        // one, and a network error shows the generic toast.
                        EventBus.getDefault().post(new ProfileSavedEvent());

                    } else if (!TextUtils.isEmpty(response.status.message)) {
                        ToastUtils.show(response.status.message);
                    }
                }, (e) -> {
                    ToastUtils.show(R.string.toast_network_failed);
                });
            }
        }
    }
}
