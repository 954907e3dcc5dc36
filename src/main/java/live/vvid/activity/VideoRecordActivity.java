/*
 * Records a short front-camera clip, plays it back and uploads it as the profile video. A
 * RecordState field drives the screen: setState switches the views for READY, RECORDING, RECORDED
 * and PLAYING, and the start button, back key and recorder callbacks move between them. The camera
 * preview runs in a PeerSession rendered into localRender through the EGL context made in
 * onCreate. Recording is started by posting a FrameCaptureRequest on the EventBus, whose listener
 * hands back the recorder, progress and the finished file path. The clip file in videoPath is
 * deleted when the screen returns to READY and after each upload attempt.
 */
package live.vvid.activity;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.animation.ValueAnimator;
import android.graphics.Bitmap;
import android.media.MediaMetadataRetriever;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.RadioGroup;
import android.widget.TextView;

import butterknife.BindView;
import butterknife.OnClick;

import com.yqritc.scalablevideoview.ScalableVideoView;

import java.io.File;
import java.io.IOException;
import java.util.Locale;

import live.vvid.R;
import live.vvid.api.ProfileApi;
import live.vvid.api.VideoUpload;
import live.vvid.event.FrameCaptureRequest;
import live.vvid.model.FilterStrength;
import live.vvid.prefs.LocalUserStore;
import live.vvid.recorder.VideoRecorder;
import live.vvid.session.PeerSession;
import live.vvid.util.AnalyticsLogger;
import live.vvid.util.DimenUtils;
import live.vvid.util.DialogUtil;
import live.vvid.util.Logger;
import live.vvid.util.ProgressRequestBody;
import live.vvid.widget.LoadingDialog;
import live.vvid.widget.PercentFrameLayout;
import live.vvid.widget.PunchHoleCenterRectView;

import org.greenrobot.eventbus.EventBus;
import org.webrtc.EglBase;
import org.webrtc.RendererCommon;
import org.webrtc.SurfaceViewRenderer;

import rx.android.schedulers.AndroidSchedulers;

public class VideoRecordActivity extends BaseActivity {
  /**
   * READY leads to RECORDING on the start button and RECORDING to RECORDED when the recorder
   * finishes. RECORDED and PLAYING toggle on play, completion or the start button, and RECORDED
   * returns to READY on back.
   */
  private enum RecordState {
    READY, RECORDING, RECORDED, PLAYING
  }

  @BindView(R.id.local_video_view)
  SurfaceViewRenderer localRender;
  @BindView(R.id.local_video_layout)
  PercentFrameLayout localRenderLayout;

  private PeerSession camera;

  @BindView(R.id.btn_start)
  ImageButton startButton;
  @BindView(R.id.btn_filter)
  ImageButton filterButton;
  @BindView(R.id.btn_play)
  ImageButton playButton;
  @BindView(R.id.btn_close)
  ImageButton closeButton;
  @BindView(R.id.rg_beauty_filter)
  RadioGroup filterGroup;
  @BindView(R.id.tv_record_0)
  TextView record0TextView;
  @BindView(R.id.tv_record_7)
  TextView record7TextView;
  @BindView(R.id.tv_record_progress)
  TextView recordProgressTextView;
  @BindView(R.id.bg_record)
  PunchHoleCenterRectView backgroundProgressView;
  @BindView(R.id.square_relative)
  View playVideoWrapper;
  @BindView(R.id.video_view)
  ScalableVideoView playVideoView;
  @BindView(R.id.iv_preview)
  ImageView playPreview;
  @BindView(R.id.ll_time)
  View timeWrapper;
  @BindView(R.id.tv_title)
  TextView titleView;

  private RecordState state;
  private EglBase eglBase;

  private String videoPath;
  private VideoRecorder recorder;

  /**
   * Time of the last setState call, so while RECORDING it is when recording began.
   */
  private long recordStartTime;

  @Override
  protected void onCreate(@Nullable Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);

    setContentView(R.layout.activity_video_record);

    eglBase = EglBase.create();
    localRender.setZOrderMediaOverlay(true);
    // The same EglBase and renderer are handed to the camera session in showCamera.
    localRender.init(eglBase.getEglBaseContext(), null);
    localRender.setMirror(true);
    localRender.requestLayout();
    localRenderLayout.setPercents(0, 0, 100, 100);
    localRender.setScalingType(RendererCommon.ScalingType.SCALE_ASPECT_FILL);

    // The saved strength is checked before the listener is attached, so restoring it does not log
    // or post a change.
    filterGroup.check(LocalUserStore.getInstance().getFilterStrength().rbId);

    filterGroup.setOnCheckedChangeListener((group, checkedId) -> {
      FilterStrength filterStrength = FilterStrength.fromRadioId(checkedId);
      analytics.setUserProperty("filter_strength", Integer.toString(filterStrength.value));
      LocalUserStore.getInstance().setFilterStrength(filterStrength);
      // Broadcast as the event object itself, so subscribers receive the FilterStrength.
      EventBus.getDefault().post(filterStrength);
    });

    // Only child 0 stays visible while collapsed; the visibility of child 1 is what the two click
    // handlers below read as the open or closed flag.
    int n = filterGroup.getChildCount();
    for (int i = 1; i < n; ++i) {
      filterGroup.getChildAt(i).setVisibility(View.GONE);
    }

    findViewById(R.id.btn_filter).setOnClickListener(v -> {
      if (filterGroup.getChildAt(1).getVisibility() == View.GONE) {
        showFilterGroup();
      } else {
        hideFilterGroup();
      }
    });

    findViewById(R.id.btn_beuty_filter_close).setOnClickListener(v -> {
      if (filterGroup.getChildAt(1).getVisibility() == View.VISIBLE) {
        hideFilterGroup();
      }
    });

    ViewTreeObserver vto = backgroundProgressView.getViewTreeObserver();
    vto.addOnPreDrawListener(new ViewTreeObserver.OnPreDrawListener() {
      @Override
      public boolean onPreDraw() {
        // Runs once after the first layout: the listener removes itself, and returning false skips
        // that one frame so the moved wrapper draws in place.
        backgroundProgressView.getViewTreeObserver().removeOnPreDrawListener(this);
        // Top edge of a centred square as wide as the view; for a 1080 by 1600 view this is (1600
        // - 1080) / 2 = 260, and the time row sits its own height plus 20dp above it.
        int top = (backgroundProgressView.getHeight() - backgroundProgressView.getWidth()) / 2;
        timeWrapper.setY(top - timeWrapper.getHeight() - DimenUtils.dpToPx(20f));
        return false;
      }
    });

    closeButton.setOnClickListener(v -> onBackPressed());

    setState(RecordState.READY);

    // Notice shown each time the screen is created; its button only dismisses.
    DialogUtil.showDialogOnCurrentActivity(
      null,
      getString(R.string.video_record_notice),
      (dialog, which) -> {}
    );
  }

  private void setState(RecordState state) {
    this.state = state;
    this.recordStartTime = System.currentTimeMillis();
    switch (state) {
      case READY:
        showCamera();
        // Returning to READY discards any earlier clip file.
        deleteVideoFile();

        // filter setting
        filterGroup.setVisibility(View.VISIBLE);

        startButton.setImageResource(R.drawable.btn_record_pressable);
        closeButton.setImageResource(R.drawable.ic_close);
        titleView.setText(R.string.video_record_title);
        timeWrapper.setVisibility(View.VISIBLE);
        backgroundProgressView.setShowProgress(true);
        backgroundProgressView.setProgress(0);
        backgroundProgressView.setBackgroundColor(0x99000000);
        playVideoWrapper.setVisibility(View.GONE);
        recordProgressTextView.setText("");
        playPreview.setVisibility(View.GONE);
        record0TextView.setVisibility(View.VISIBLE);
        record7TextView.setVisibility(View.VISIBLE);
        break;

      case RECORDING:

        // filter setting
        filterGroup.setVisibility(View.GONE);

        startButton.setImageResource(R.drawable.btn_stop_off);
        playPreview.setVisibility(View.GONE);
        break;

      case RECORDED:
        // The camera is released once a clip exists; playback uses playVideoView instead.
        stopCamera();

        // filter setting
        filterGroup.setVisibility(View.GONE);

        startButton.setImageResource(R.drawable.btn_done);
        closeButton.setImageResource(R.drawable.ic_back_white);
        titleView.setText(R.string.video_record_upload_title);
        backgroundProgressView.setShowProgress(false);
        backgroundProgressView.setBackgroundColor(0xff000000);
        playVideoWrapper.setVisibility(View.VISIBLE);
        playButton.setVisibility(View.VISIBLE);
        timeWrapper.setVisibility(View.INVISIBLE);
        playPreview.setVisibility(View.VISIBLE);
        break;

      case PLAYING:

        // filter setting
        filterGroup.setVisibility(View.GONE);

        startButton.setImageResource(R.drawable.btn_stop);
        playButton.setVisibility(View.GONE);
        playPreview.setVisibility(View.GONE);
        break;
    }
  }

  @Override
  public void onResume() {
    super.onResume();
    // A recorded clip stays shown without the camera; only READY reopens it.
    if (state == RecordState.READY) {
      showCamera();
    }
  }

  @Override
  public void onPause() {
    // An unfinished recording is abandoned on pause: a stop is requested and the screen goes back
    // to READY, which also drops any previous clip.
    if (this.state == RecordState.RECORDING) {
      try {
        recorder.requestStop();
      } catch (Exception ignored) {}
      setState(RecordState.READY);
    }
    // The camera is released on every pause and reopened in onResume when READY. showCamera
    // ignores a second call.
    stopCamera();
    super.onPause();
  }

  @Override
  protected void onDestroy() {
    try {
      // Release errors from the player, which has no source if nothing was recorded, are ignored.
      playVideoView.release();
    } catch (Exception ignored) {}
    // The renderer and EGL context made in onCreate go with the screen.
    localRender.release();
    eglBase.release();
    super.onDestroy();
  }

  @OnClick(R.id.btn_start)
  public void onClickStart(View v) {
    switch (state) {
      case READY:
        setState(RecordState.RECORDING);
        startRecording();
        break;

      case RECORDING:
        // A stop only counts once five seconds have passed since recording began: for a start at
        // 10000 ms, a tap at 13000 ms does nothing and one at 15000 ms or later calls
        // resetStopTime. Before onMuxerReady the recorder is still null and the tap is ignored.
        if (recordStartTime + 5000 <= System.currentTimeMillis()) {
          if (recorder != null) {
            recorder.resetStopTime();
          }
        }
        break;

      case RECORDED:
        uploadVideo();
        break;

      // Stopping playback rewinds to the start so the next play begins from 0.
      case PLAYING:
        setState(RecordState.RECORDED);
        playVideoView.pause();
        playVideoView.seekTo(0);
        break;
    }
  }

  private void uploadVideo() {
    // No clip to upload, so the screen simply returns to READY.
    if (this.videoPath == null) {
      setState(RecordState.READY);
    } else {
      String message = getString(R.string.video_record_uploading);
      LoadingDialog dialog = DialogUtil.showProgressDialog(message, true);
      new VideoUpload(
        new File(videoPath),
        new ProgressRequestBody.ProgressListener() {
          // Starts at -1 so the first progress call, even at 0%, updates the dialog.
          private int lastPercent = -1;

          @Override
          public void onProgress(long bytesWritten, long contentLength) {
            // Percent of bytes sent, truncated; 512 of 2048 bytes gives 25. The dialog is only
            // touched when this value changes, and the update is posted to the UI thread.
            int percent = (int) ((double) (100L * bytesWritten) / contentLength);
            if (lastPercent != percent) {
              this.lastPercent = percent;
              runOnUiThread(() -> dialog.setMessage(String.format(message + " (%d%%)", percent)));
            }
          }
        }
      )
        .observe()
        .flatMap((response) -> {
          // The upload response's profile_video_url is passed on to ProfileApi; optString yields
          // an empty string when the key is absent.
          return ProfileApi.observeProfileVideo(response.json.optString("profile_video_url"));
        })
        .observeOn(AndroidSchedulers.mainThread())
        .subscribe(
          (apiResponse) -> {
            dialog.dismiss();
            // The success dialog closes the screen when its button is pressed.
            DialogUtil.showDialogOnCurrentActivity(
              null,
              getString(R.string.video_record_uploaded),
              (dialog1, which) -> finish()
            );
            deleteVideoFile();
          },
          (err) -> {
            dialog.dismiss();
            DialogUtil.showMessageDialog(getString(R.string.toast_network_failed));
            // The file is removed after a failure too; videoPath is then null, so pressing the
            // done button again returns to READY to record anew.
            deleteVideoFile();
          }
        );
    }
  }

  /**
   * Clears videoPath as well, which uploadVideo checks to know no clip exists.
   */
  private void deleteVideoFile() {
    if (videoPath != null) {
      File file = new File(videoPath);
      if (file.exists()) {
        file.delete();
      }
      videoPath = null;
    }
  }

  private void startRecording() {
    // Without a camera session from showCamera nothing is posted and no recording starts.
    if (camera == null) {
      return;
    }

    record0TextView.setVisibility(View.INVISIBLE);
    record7TextView.setVisibility(View.INVISIBLE);
    recordProgressTextView.setVisibility(View.VISIBLE);

    // The previous clip's recorder is done; stop requests wait for this recording's own.
    recorder = null;
    EventBus.getDefault().post(new FrameCaptureRequest(
      2000000,
      8,
      true,
      0,
      new VideoRecorder.RecorderListener() {
        @Override
        public void onMuxerReady(VideoRecorder recorder) {
          // Keeps the recorder so onClickStart and onPause can reach it.
          VideoRecordActivity.this.recorder = recorder;
        }

        @Override
        public void onProgress(long current, long all) {
          // current / all is the fraction drawn by the progress view; 3500 of 7000 gives 0.5.
          backgroundProgressView.setProgress((float) current / all);
          runOnUiThread(() -> {
            // After five seconds the icon switches from btn_stop_off to btn_stop, matching the
            // five-second rule in onClickStart; the label shows whole seconds, so 6400 gives
            // 00:06.
            if (current > 5000L) {
              startButton.setImageResource(R.drawable.btn_stop);
            }
            recordProgressTextView.setText(String.format(Locale.US, "00:%02d", current / 1000L));
          });
        }

        @Override
        public void onFinished(boolean cancelled, String path) {
          Logger.debug("output path => " + path + ", cancelled? " + cancelled);
          // A cancelled clip's file is deleted and the state is left alone.
          if (cancelled) {
            File file = new File(path);
            if (file.exists()) {
              file.delete();
            }
            return;
          }
          videoPath = path;
          // State and player changes are posted to the UI thread since they touch views.
          runOnUiThread(() -> {
            setState(RecordState.RECORDED);
            showPlayback();
          });
        }
      }
    ));
  }

  private void showPlayback() {
    playVideoWrapper.setVisibility(View.VISIBLE);
    playButton.setVisibility(View.GONE);
    startButton.setImageResource(R.drawable.btn_done);
    try {
      playVideoView.setDataSource(videoPath);
      // The play button appears only once the player is prepared, and a still frame at 100
      // microseconds is shown as the preview until play is pressed.
      playVideoView.prepareAsync(mediaPlayer -> {
        playButton.setVisibility(View.VISIBLE);
        MediaMetadataRetriever retriever = new MediaMetadataRetriever();
        retriever.setDataSource(videoPath);
        try {
          Bitmap previewImage = retriever.getFrameAtTime(100L);
          playPreview.setImageBitmap(previewImage);
          playPreview.setVisibility(View.VISIBLE);
        } catch (OutOfMemoryError oom) {
          playVideoView.seekTo(100);
        } finally {
          try {
            retriever.release();
          } catch (IOException ignored) {}
        }
      });
      // When playback ends the screen returns to RECORDED, which shows the play button and preview
      // again.
      playVideoView.setOnCompletionListener(mediaPlayer -> {
        setState(RecordState.RECORDED);
      });
    } catch (IOException e) {
      e.printStackTrace();
    }
    playButton.setOnClickListener((View v) -> {
      setState(RecordState.PLAYING);
      playVideoView.start();
    });
  }

  public void showCamera() {
    Logger.error("showCamera");
    // A non-null camera is the showing flag, so repeat calls do nothing; stopCamera clears it.
    if (camera != null) {
      Logger.error("camera is already showing");
      return;
    }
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
    camera = null;
  }

  @Override
  public void onBackPressed() {
    // Back is ignored while RECORDING or PLAYING; in RECORDED it discards the clip and returns to
    // READY instead of leaving.
    switch (state) {
      case READY:
        super.onBackPressed();
        break;

      case RECORDED:
        setState(RecordState.READY);
        break;
    }
  }

  private void showFilterGroup() {
    AnalyticsLogger.logButtonEvent(analytics, "record_filter_mode");
    // The width before expanding is kept so the animation starts from it.
    final int beginWidth = filterGroup.getWidth();
    int n = filterGroup.getChildCount();
    for (int i = 1; i < n; i++) {
      filterGroup.getChildAt(i).setVisibility(View.VISIBLE);
    }

    ViewTreeObserver vto = filterGroup.getViewTreeObserver();
    vto.addOnPreDrawListener(new ViewTreeObserver.OnPreDrawListener() {
      @Override
      public boolean onPreDraw() {
        // Waits, keeping the listener and letting frames draw, until a measure shows the group
        // wider than before. It then removes itself, animates the width over 200 ms and skips that
        // frame.
        final int endWidth = filterGroup.getMeasuredWidth();
        if (beginWidth < endWidth) {
          filterGroup.getViewTreeObserver().removeOnPreDrawListener(this);
          ValueAnimator slideAnimator = ValueAnimator.ofInt(beginWidth, endWidth);
          slideAnimator.setDuration(200);

          slideAnimator.addUpdateListener(animation -> {
            int value = (Integer) animation.getAnimatedValue();
            ViewGroup.LayoutParams layoutParams = filterGroup.getLayoutParams();
            layoutParams.width = value;
            filterGroup.setLayoutParams(layoutParams);
          });
          slideAnimator.start();
          return false;
        } else {
          return true;
        }
      }
    });
    // The start button slides down by twice its height while the filters are open and returns to 0
    // in hideFilterGroup.
    startButton.animate().setDuration(200).translationY(startButton.getHeight() * 2).start();
  }

  public void hideFilterGroup(){
    int n = filterGroup.getChildCount();
    for (int i = 1; i < n; i++) {
      filterGroup.getChildAt(i).setVisibility(View.GONE);
    }

    // Collapses to 52dp, then restores WRAP_CONTENT when the animation ends so the group sizes to
    // its content again.
    int toWidth = DimenUtils.dpToPx(52f);
    ValueAnimator slideAnimator = ValueAnimator.ofInt(filterGroup.getWidth(), toWidth);
    slideAnimator.setDuration(200);
    slideAnimator.addUpdateListener(animation -> {
      int value = (Integer) animation.getAnimatedValue();
      ViewGroup.LayoutParams layoutParams = filterGroup.getLayoutParams();
      layoutParams.width = value;
      filterGroup.setLayoutParams(layoutParams);
    });
    slideAnimator.addListener(new AnimatorListenerAdapter() {
      @Override
      public void onAnimationEnd(Animator animation) {
        ViewGroup.LayoutParams layoutParams = filterGroup.getLayoutParams();
        layoutParams.width = ViewGroup.LayoutParams.WRAP_CONTENT;
        filterGroup.setLayoutParams(layoutParams);
      }
    });
    slideAnimator.start();
    startButton.animate().setDuration(200).translationY(0).start();
  }
}
