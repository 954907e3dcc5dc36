/*
 * Binds the nine views of ImageCaptureActivity's layout into the activity's fields by id, checking
 * each for presence and, where a type is given, for that type. unbind sets every one of them back
 * to null. The one-argument constructor searches the activity window's whole decor view.
 */
package live.vvid.activity;

import android.support.annotation.CallSuper;
import android.support.annotation.UiThread;
import android.view.View;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.RadioGroup;

import butterknife.Unbinder;
import butterknife.internal.Utils;

import live.vvid.R;
import live.vvid.widget.PercentFrameLayout;
import live.vvid.widget.PunchHoleView;

import org.webrtc.SurfaceViewRenderer;

public class ImageCaptureActivity_ViewBinding implements Unbinder {
  private ImageCaptureActivity target;

  @UiThread
  public ImageCaptureActivity_ViewBinding(ImageCaptureActivity target) {
    this(target, target.getWindow().getDecorView());
  }

  @UiThread
  public ImageCaptureActivity_ViewBinding(ImageCaptureActivity target, View source) {
    this.target = target;

    target.punchHoleView = Utils.findRequiredViewAsType(source, R.id.v_punch, "field 'punchHoleView'", PunchHoleView.class);
    target.capturedImageView = Utils.findRequiredViewAsType(source, R.id.iv_captured, "field 'capturedImageView'", ImageView.class);
    target.filterGroup = Utils.findRequiredViewAsType(source, R.id.rg_beauty_filter, "field 'filterGroup'", RadioGroup.class);
    target.filterButton = Utils.findRequiredViewAsType(source, R.id.btn_filter, "field 'filterButton'", ImageButton.class);
    target.captureButton = Utils.findRequiredViewAsType(source, R.id.btn_capture, "field 'captureButton'", ImageButton.class);
    // loadingView is stored as a plain View, so only its presence is checked.
    target.loadingView = Utils.findRequiredView(source, R.id.v_loading, "field 'loadingView'");
    target.closeButton = Utils.findRequiredViewAsType(source, R.id.btn_close, "field 'closeButton'", ImageButton.class);
    target.localRender = Utils.findRequiredViewAsType(source, R.id.local_video_view, "field 'localRender'", SurfaceViewRenderer.class);
    target.localRenderLayout = Utils.findRequiredViewAsType(source, R.id.local_video_layout, "field 'localRenderLayout'", PercentFrameLayout.class);
  }

  @Override
  @CallSuper
  public void unbind() {
    ImageCaptureActivity target = this.target;
    // The first unbind nulls target, so a second call throws here.
    if (target == null) throw new IllegalStateException("Bindings already cleared.");
    this.target = null;

    // Once these fields are null, any later use of them in the activity throws a
    // NullPointerException, so unbind must follow their last use.
    target.punchHoleView = null;
    target.capturedImageView = null;
    target.filterGroup = null;
    target.filterButton = null;
    target.captureButton = null;
    target.loadingView = null;
    target.closeButton = null;
    target.localRender = null;
    target.localRenderLayout = null;
  }
}
