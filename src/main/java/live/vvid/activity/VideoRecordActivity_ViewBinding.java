/*
 * Connects VideoRecordActivity's annotated fields to the views of its layout and its start button
 * to onClickStart. ButterKnife.bind, called from BaseActivity.setContentView, creates this object
 * after the layout is set, so every id below must be present. The constructor looks each view up
 * by id and assigns it. unbind reverses that by nulling the same fields and detaching the click
 * listener.
 */
package live.vvid.activity;

import android.support.annotation.CallSuper;
import android.support.annotation.UiThread;
import android.view.View;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.RadioGroup;
import android.widget.TextView;

import butterknife.Unbinder;
import butterknife.internal.DebouncingOnClickListener;
import butterknife.internal.Utils;

import com.yqritc.scalablevideoview.ScalableVideoView;

import live.vvid.R;
import live.vvid.widget.PercentFrameLayout;
import live.vvid.widget.PunchHoleCenterRectView;

import org.webrtc.SurfaceViewRenderer;

public class VideoRecordActivity_ViewBinding implements Unbinder {
  private VideoRecordActivity target;

  private View startButtonView;

  @UiThread
  public VideoRecordActivity_ViewBinding(VideoRecordActivity target) {
    // Without an explicit root, views are searched from the window's decor view.
    this(target, target.getWindow().getDecorView());
  }

  @UiThread
  public VideoRecordActivity_ViewBinding(VideoRecordActivity target, View source) {
    this.target = target;

    View view;
    // Each required lookup throws IllegalStateException if the id is missing or the view has the
    // wrong type; the quoted text names the field in that message.
    target.localRender = Utils.findRequiredViewAsType(source, R.id.local_video_view, "field 'localRender'", SurfaceViewRenderer.class);
    target.localRenderLayout = Utils.findRequiredViewAsType(source, R.id.local_video_layout, "field 'localRenderLayout'", PercentFrameLayout.class);
    target.filterGroup = Utils.findRequiredViewAsType(source, R.id.rg_beauty_filter, "field 'filterGroup'", RadioGroup.class);
    target.filterButton = Utils.findRequiredViewAsType(source, R.id.btn_filter, "field 'filterButton'", ImageButton.class);
    target.playButton = Utils.findRequiredViewAsType(source, R.id.btn_play, "field 'playButton'", ImageButton.class);
    view = Utils.findRequiredView(source, R.id.btn_start, "field 'startButton' and method 'onClickStart'");
    target.startButton = Utils.castView(view, R.id.btn_start, "field 'startButton'", ImageButton.class);
    // The start button view is kept so unbind can remove its listener after the field is nulled.
    startButtonView = view;
    // Clicks go through DebouncingOnClickListener, which ignores rapid repeat clicks, and then
    // call onClickStart.
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View clicked) {
        target.onClickStart(clicked);
      }
    });
    target.record0TextView = Utils.findRequiredViewAsType(source, R.id.tv_record_0, "field 'record0TextView'", TextView.class);
    target.record7TextView = Utils.findRequiredViewAsType(source, R.id.tv_record_7, "field 'record7TextView'", TextView.class);
    target.recordProgressTextView = Utils.findRequiredViewAsType(source, R.id.tv_record_progress, "field 'recordProgressTextView'", TextView.class);
    target.backgroundProgressView = Utils.findRequiredViewAsType(source, R.id.bg_record, "field 'backgroundProgressView'", PunchHoleCenterRectView.class);
    // playVideoWrapper and timeWrapper are used only as plain View, so they need no cast.
    target.playVideoWrapper = Utils.findRequiredView(source, R.id.square_relative, "field 'playVideoWrapper'");
    target.playVideoView = Utils.findRequiredViewAsType(source, R.id.video_view, "field 'playVideoView'", ScalableVideoView.class);
    target.playPreview = Utils.findRequiredViewAsType(source, R.id.iv_preview, "field 'playPreview'", ImageView.class);
    target.closeButton = Utils.findRequiredViewAsType(source, R.id.btn_close, "field 'closeButton'", ImageButton.class);
    target.titleView = Utils.findRequiredViewAsType(source, R.id.tv_title, "field 'titleView'", TextView.class);
    target.timeWrapper = Utils.findRequiredView(source, R.id.ll_time, "field 'timeWrapper'");
  }

  @Override
  @CallSuper
  public void unbind() {
    VideoRecordActivity target = this.target;
    // A second unbind throws, since target is cleared on the first.
    if (target == null) throw new IllegalStateException("Bindings already cleared.");
    this.target = null;

    // Every field set in the constructor is nulled, so the activity holds no view references
    // afterwards.
    target.localRender = null;
    target.localRenderLayout = null;
    target.filterGroup = null;
    target.filterButton = null;
    target.playButton = null;
    target.startButton = null;
    target.record0TextView = null;
    target.record7TextView = null;
    target.recordProgressTextView = null;
    target.backgroundProgressView = null;
    target.playVideoWrapper = null;
    target.playVideoView = null;
    target.playPreview = null;
    target.closeButton = null;
    target.titleView = null;
    target.timeWrapper = null;

    startButtonView.setOnClickListener(null);
    startButtonView = null;
  }
}
