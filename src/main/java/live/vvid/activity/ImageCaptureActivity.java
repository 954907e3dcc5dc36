/*
 * Takes a profile photo. A mirrored camera preview runs behind a PunchHoleView, and setState
 * centres and sizes that view's hole. A CaptureState field switches the screen between CAPTURE
 * (live preview with the filter panel) and CONFIRM (the captured frame shown, and the capture
 * button becomes done). The close, capture, back and volume keys all branch on that field. The
 * camera session lives from onResume to onPause, while the renderer, EGL context and face detector
 * live from onCreate to onDestroy. On confirm, a face check can send the user back to retake;
 * otherwise a background thread crops the frame to a square, compresses and uploads it, and chains
 * a profile update on the upload result.
 */
package live.vvid.activity;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.animation.ValueAnimator;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.Bundle;
import android.os.Looper;
import android.support.annotation.Nullable;
import android.util.SparseArray;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.RadioGroup;

import butterknife.BindView;

import com.google.android.gms.vision.Frame;
import com.google.android.gms.vision.face.Face;
import com.google.android.gms.vision.face.FaceDetector;
import com.nostra13.universalimageloader.core.ImageLoader;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;

import live.vvid.R;
import live.vvid.api.ApiResponse;
import live.vvid.api.ImageUploadApi;
import live.vvid.api.ProfileApi;
import live.vvid.application.GlobalApplication;
import live.vvid.model.FilterStrength;
import live.vvid.prefs.LocalUserStore;
import live.vvid.session.PeerSession;
import live.vvid.util.AnalyticsLogger;
import live.vvid.util.DialogUtil;
import live.vvid.util.DimenUtils;
import live.vvid.util.Logger;
import live.vvid.util.ToastUtils;
import live.vvid.widget.PercentFrameLayout;
import live.vvid.widget.PunchHoleView;

import org.greenrobot.eventbus.EventBus;
import org.webrtc.EglBase;
import org.webrtc.RendererCommon;
import org.webrtc.SurfaceViewRenderer;

import rx.Observable;
import rx.android.schedulers.AndroidSchedulers;
import rx.functions.Func1;

public class ImageCaptureActivity extends BaseActivity {
  @BindView(R.id.v_punch)
  PunchHoleView punchHoleView;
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
  @BindView(R.id.local_video_view)
  SurfaceViewRenderer localRender;
  @BindView(R.id.local_video_layout)
  PercentFrameLayout localRenderLayout;

  /**
   * Tracking is off because each check looks at a single still frame.
   */
  private FaceDetector faceDetector;
  /**
   * Null until the first pre-draw sets CAPTURE, so the capture and close buttons do nothing before
   * that.
   */
  private CaptureState state;
  /**
   * Set by the frame-capture callback, cleared when the screen returns to CAPTURE, and read by
   * uploadCapturedImage.
   */
  private File capturedFile;
  /**
   * The EGL context shared by the renderer and by each PeerSession started in startCamera.
   */
  private EglBase eglBase;
  /**
   * Non-null only between startCamera and stopCamera.
   */
  private PeerSession camera;

  public static Intent createIntent() {
    return new Intent(GlobalApplication.context, ImageCaptureActivity.class);
  }

  @Override
  protected void onCreate(@Nullable Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);
    setContentView(R.layout.activity_image_capture);

    eglBase = EglBase.create();
    localRender.setZOrderMediaOverlay(true);
    localRender.init(eglBase.getEglBaseContext(), null);
    localRender.setMirror(true);
    localRender.requestLayout();
    localRenderLayout.setPercents(0, 0, 100, 100);
    // Aspect fill crops the preview to cover the view rather than letterboxing it.
    localRender.setScalingType(RendererCommon.ScalingType.SCALE_ASPECT_FILL);

    faceDetector = new FaceDetector.Builder(GlobalApplication.context)
        .setTrackingEnabled(false)
        .build();
    // The screen starts with the capture button visible and the loading view hidden.
    showLoading(false);

    // setState sizes the hole from punchHoleView's width and height, which are only known after
    // layout, so it waits for the first pre-draw. The listener removes itself so it runs once, and
    // returning false skips that one frame so the unsized hole is never drawn.
    punchHoleView.getViewTreeObserver().addOnPreDrawListener(new ViewTreeObserver.OnPreDrawListener() {
      @Override
      public boolean onPreDraw() {
        punchHoleView.getViewTreeObserver().removeOnPreDrawListener(this);
        setState(CaptureState.CAPTURE);
        return false;
      }
    });
    // One button serves as the shutter in CAPTURE and as the upload trigger in CONFIRM.
    captureButton.setOnClickListener(view -> {
      if (state == CaptureState.CAPTURE) {
        capture();
      } else if (state == CaptureState.CONFIRM) {
        uploadCapturedImage();
      }
    });
    // In CONFIRM, close goes back to retake instead of leaving the screen.
    closeButton.setOnClickListener(view -> {
      if (state == CaptureState.CAPTURE) {
        AnalyticsLogger.logButtonEvent(analytics, "image_capture_close");
        finish();
      } else if (state == CaptureState.CONFIRM) {
        AnalyticsLogger.logButtonEvent(analytics, "image_capture_confirm_close");
        setState(CaptureState.CAPTURE);
      }
    });
    // Restores the saved filter strength by checking its radio button id.
    filterGroup.check(LocalUserStore.getInstance().getFilterStrength().rbId);
    // Each new choice is saved, recorded as a user property and posted on the default EventBus for
    // any subscriber to apply.
    filterGroup.setOnCheckedChangeListener((group, checkedId) -> {
      FilterStrength filterStrength = FilterStrength.fromRadioId(checkedId);
      analytics.setUserProperty("filter_strength", Integer.toString(filterStrength.value));
      LocalUserStore.getInstance().setFilterStrength(filterStrength);
      EventBus.getDefault().post(filterStrength);
    });
    // Only child 0 stays visible in the collapsed panel. Whether child 1 is visible is the open or
    // closed flag that the filter button, the panel's close button and back handling read, so the
    // group needs at least two children.
    int filterChildCount = filterGroup.getChildCount();
    for (int i = 1; i < filterChildCount; i++) {
      filterGroup.getChildAt(i).setVisibility(View.GONE);
    }
    findViewById(R.id.btn_filter).setOnClickListener(view -> {
      if (filterGroup.getChildAt(1).getVisibility() == View.GONE) {
        showFilterPanel();
      } else {
        hideFilterPanel();
      }
    });
    findViewById(R.id.btn_beuty_filter_close).setOnClickListener(view -> {
      if (filterGroup.getChildAt(1).getVisibility() == View.VISIBLE) {
        hideFilterPanel();
      }
    });
  }

  @Override
  public void onBackPressed() {
    // Back first closes an open filter panel, then leaves CONFIRM, and only otherwise leaves the
    // screen.
    if (state == CaptureState.CAPTURE && filterGroup.getChildAt(1).getVisibility() == View.VISIBLE) {
      hideFilterPanel();
    } else if (state == CaptureState.CONFIRM) {
      setState(CaptureState.CAPTURE);
    } else {
      super.onBackPressed();
    }
  }

  @Override
  public void onResume() {
    super.onResume();
    // A fresh camera session starts on each resume; startCamera ignores the call while one is
    // already running.
    startCamera();
  }

  @Override
  public void onPause() {
    stopCamera();

    super.onPause();
  }

  @Override
  protected void onDestroy() {
    // Frees the detector built in onCreate; it must not be used after this.
    faceDetector.release();
    // The renderer and EGL context made in onCreate go with the screen.
    localRender.release();
    eglBase.release();
    super.onDestroy();
  }

  @Override
  public boolean onKeyDown(int keyCode, KeyEvent event) {
    // In CAPTURE the volume keys act as a shutter, once a press: a held key's repeats take no
    // further shot. Returning true consumes them, so the volume does not change.
    if (state == CaptureState.CAPTURE && event.getAction() == KeyEvent.ACTION_DOWN &&
        (event.getKeyCode() == KeyEvent.KEYCODE_VOLUME_DOWN || event.getKeyCode() == KeyEvent.KEYCODE_VOLUME_UP)) {
      if (event.getRepeatCount() == 0) {
        capture();
      }
      return true;
    }

    return super.onKeyDown(keyCode, event);
  }

  private void startCamera() {
    Logger.error("startCamera");
    // This guard stops a second session from being started over the same renderer.
    if (camera != null) {
      Logger.error("camera is already showing");
    } else {
      camera = new PeerSession(null, null);
      // Draws the camera feed into localRender using the shared EGL context.
      camera.start(eglBase, localRender, null);
    }
  }

  private void stopCamera() {
    Logger.error("stopCamera");
    if (camera == null) {
      Logger.error("no camera showing");
    } else {
      camera.release();
      // Nulled so that the next onResume builds a new session.
      camera = null;
    }
  }

  /**
   * CAPTURE resets the screen to the live preview: it clears the captured image and file, uses a
   * translucent mask, shows the filter panel and re-centres the hole. The hole's diameter is the
   * width minus 30dp. For example, with a width of 1080px at density 3 the diameter is 1080 − 90 =
   * 990, so the radius is 495, centred at (540, height/2). CONFIRM makes the mask opaque and hides
   * the panel; the captured image itself comes from capture's callback.
   */
  private void setState(CaptureState state) {
    this.state = state;
    if (state == CaptureState.CAPTURE) {
      closeButton.setImageResource(R.drawable.ic_close);
      captureButton.setImageResource(R.drawable.btn_capture);
      capturedImageView.setImageBitmap(null);
      capturedFile = null;
      punchHoleView.setBackgroundColor(0x99000000);
      filterGroup.setVisibility(View.VISIBLE);
      float diameter = punchHoleView.getWidth() - DimenUtils.dpToPx(30f);
      punchHoleView.setCenter(punchHoleView.getWidth() / 2, punchHoleView.getHeight() / 2);
      punchHoleView.setPunchRadius(diameter / 2f);
    } else if (state == CaptureState.CONFIRM) {
      closeButton.setImageResource(R.drawable.ic_back_white);
      punchHoleView.setBackgroundColor(0xff000000);
      captureButton.setImageResource(R.drawable.btn_done);
      filterGroup.setVisibility(View.GONE);
    }
  }

  private void capture() {
    // The renderer hands the next frame to this callback as a file. The state change and image
    // display are posted to the main handler because they touch views.
    localRender.setOneTimeFrameCapturer(file -> {
      capturedFile = file;
      GlobalApplication.handler.post(() -> {
        setState(CaptureState.CONFIRM);
        punchHoleView.setUseBitmapCanvas(true);
        ImageLoader.getInstance().displayImage(Uri.fromFile(file).toString(), capturedImageView);
      });
    }, 1f);
  }

  /**
   * Callable from any thread: off the main looper it reposts itself, because views may only be
   * changed on the main thread. The upload thread's IOException path relies on this.
   */
  private void showLoading(boolean show) {
    if (Looper.myLooper() != Looper.getMainLooper()) {
      GlobalApplication.handler.post(() -> showLoading(show));
      return;
    }

    if (show) {
      loadingView.setVisibility(View.VISIBLE);
      captureButton.setVisibility(View.GONE);
    } else {
      loadingView.setVisibility(View.GONE);
      captureButton.setVisibility(View.VISIBLE);
    }
  }

  private void uploadCapturedImage() {
    // A local copy lets the upload thread keep the file even if a return to CAPTURE clears
    // capturedFile meanwhile.
    File capturedImageFile = capturedFile;

    // Runs only when the detector is operational; otherwise, or if the check throws, the error is
    // logged and the upload goes ahead unchecked.
    if (faceDetector.isOperational()) {
      try {
        Bitmap bmp = BitmapFactory.decodeFile(capturedImageFile.getAbsolutePath());
        Frame frame = new Frame.Builder().setBitmap(bmp).build();
        SparseArray<Face> faces = faceDetector.detect(frame);
        // No face found: a dialog leads back to CAPTURE, and the return skips the upload.
        if (faces.size() == 0) {
          DialogUtil.showFaceNotDetectedDialog(this, (dialogInterface, i) -> {
            setState(CaptureState.CAPTURE);
          });
          return;
        }
        Logger.debug("face => " + faces.size());

      } catch (Exception e) {
        Logger.logException(e);
      }
    }

    // The timestamp keeps each temporary file name distinct within the cache directory.
    File tempFile = new File(getCacheDir(), "temp" + System.currentTimeMillis() + ".jpg");
    // Shown before the thread starts, and hidden again on success, on network failure, or when
    // writing the file fails.
    showLoading(true);
    new Thread() {
      @Override
      public void run() {
        Bitmap image = BitmapFactory.decodeFile(capturedImageFile.toString());

        // crop the centre square of the captured frame
        Bitmap bitmap;
        // Crops the centre square. For a 1280x720 frame, x = 640 − 360 = 280, giving 720x720 from
        // x 280 to 999. A 720x1280 frame gets y = 280 instead.
        if (image.getWidth() >= image.getHeight()) {
          bitmap = Bitmap.createBitmap(
              image,
              image.getWidth() / 2 - image.getHeight() / 2,
              0,
              image.getHeight(),
              image.getHeight()
          );
        } else {
          bitmap = Bitmap.createBitmap(
              image,
              0,
              image.getHeight() / 2 - image.getWidth() / 2,
              image.getWidth(),
              image.getWidth()
          );
        }
        try {
          FileOutputStream out = new FileOutputStream(tempFile);
          // JPEG quality 80 on a 0–100 scale.
          bitmap.compress(Bitmap.CompressFormat.JPEG, 80, out);
          out.close();
          // flatMap feeds the upload response's profile_url and profile_thumb_url into ProfileApi,
          // so only the profile response reaches subscribe. A failure in either call goes to the
          // error handler.
          new ImageUploadApi(tempFile, null)
              .observe()
              .flatMap(new Func1<ApiResponse, Observable<ApiResponse>>() {
                @Override
                public Observable<ApiResponse> call(ApiResponse response) {
                  return toProfileObservable(response);
                }

                public Observable<ApiResponse> toProfileObservable(ApiResponse response) {
                  return new ProfileApi(
                      response.json.optString("profile_url"),
                      response.json.optString("profile_thumb_url")
                  ).observe();
                }
              })
              .observeOn(AndroidSchedulers.mainThread())
              .subscribe(
                  response -> {
                    showLoading(false);
                    // Stores the user object from the profile response, then closes the screen.
                    LocalUserStore.getInstance().setUser(response.json.optJSONObject("user"));
                    finish();
                  },
                  throwable -> {
                    showLoading(false);
                    ToastUtils.show(R.string.toast_network_failed);
                  }
              );
        } catch (IOException e) {
          // A failure while writing the temporary file only logs the error and hides the spinner;
          // no toast is shown.
          Logger.logException(e);
          showLoading(false);
        }
      }
    }.start();
  }

  /**
   * Shows the hidden filter options, then waits for layout to measure the expanded width. The
   * pre-draw listener returns true, keeping itself and letting the frame draw, until the measured
   * width exceeds the starting width; then it animates the width over 200ms. Meanwhile the capture
   * button slides down by twice its height.
   */
  private void showFilterPanel() {
    AnalyticsLogger.logButtonEvent(analytics, "my_profile_filter_mode");
    int startWidth = filterGroup.getWidth();
    int filterChildCount = filterGroup.getChildCount();
    for (int i = 1; i < filterChildCount; i++) {
      filterGroup.getChildAt(i).setVisibility(View.VISIBLE);
    }

    filterGroup.getViewTreeObserver().addOnPreDrawListener(new ViewTreeObserver.OnPreDrawListener() {
      @Override
      public boolean onPreDraw() {
        int endWidth = filterGroup.getMeasuredWidth();
        if (startWidth < endWidth) {
          filterGroup.getViewTreeObserver().removeOnPreDrawListener(this);
          ValueAnimator animator = ValueAnimator.ofInt(startWidth, endWidth);
          animator.setDuration(200);
          animator.addUpdateListener(valueAnimator -> {
            int value = (int) valueAnimator.getAnimatedValue();
            ViewGroup.LayoutParams layoutParams = filterGroup.getLayoutParams();
            layoutParams.width = value;
            filterGroup.setLayoutParams(layoutParams);
          });
          animator.start();
          return false;
        }
        return true;
      }
    });

    captureButton.animate()
        .setDuration(200)
        .translationY(captureButton.getHeight() * 2)
        .start();
  }

  /**
   * Hides the extra options first and then animates the width from its current value to 52dp
   * (156px at density 3). When the animation ends the width goes back to WRAP_CONTENT, so the next
   * expansion measures the content's own width. The capture button slides back into place.
   */
  public void hideFilterPanel() {
    int filterChildCount = filterGroup.getChildCount();
    for (int i = 1; i < filterChildCount; i++) {
      filterGroup.getChildAt(i).setVisibility(View.GONE);
    }

    int startWidth = filterGroup.getWidth();
    int endWidth = DimenUtils.dpToPx(52f);
    ValueAnimator animator = ValueAnimator.ofInt(startWidth, endWidth);
    animator.setDuration(200);
    animator.addUpdateListener(valueAnimator -> {
      int value = (int) valueAnimator.getAnimatedValue();
      ViewGroup.LayoutParams layoutParams = filterGroup.getLayoutParams();
      layoutParams.width = value;
      filterGroup.setLayoutParams(layoutParams);
    });
    animator.addListener(new AnimatorListenerAdapter() {
      @Override
      public void onAnimationEnd(Animator animation) {
        ViewGroup.LayoutParams layoutParams = filterGroup.getLayoutParams();
        layoutParams.width = ViewGroup.LayoutParams.WRAP_CONTENT;
        filterGroup.setLayoutParams(layoutParams);
      }
    });
    animator.start();

    captureButton.animate()
        .setDuration(200)
        .translationY(0)
        .start();
  }

  public enum CaptureState {
    CAPTURE, CONFIRM
  }
}
