/*
 * Binds MatchTriggerFragment's views from an inflated layout, wires the stop button, and clears
 * all of it on unbind. The constructor looks up each id in source, throws if a view is missing or
 * has the wrong type, and stores the result in the fragment's fields. unbind nulls those fields
 * and detaches the click listener, and it can succeed only once for each binding.
 */
package live.vvid.fragment.match;

import android.support.annotation.CallSuper;
import android.support.annotation.UiThread;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.TextView;

import butterknife.Unbinder;
import butterknife.internal.DebouncingOnClickListener;
import butterknife.internal.Utils;

import live.vvid.R;
import live.vvid.widget.RemoteCircleImageView;

public class MatchTriggerFragment_ViewBinding implements Unbinder {
  private MatchTriggerFragment target;

  /**
   * Kept apart from target.stopButton so unbind can still detach the listener after the fragment's
   * field has been nulled.
   */
  private View stopButtonView;

  @UiThread
  public MatchTriggerFragment_ViewBinding(final MatchTriggerFragment target, View source) {
    this.target = target;

    View view;
    target.questionImage = Utils.findRequiredViewAsType(source, R.id.img_qusetion, "field 'questionImage'", ImageView.class);
    target.statusTv = Utils.findRequiredViewAsType(source, R.id.tv_status, "field 'statusTv'", TextView.class);
    target.profileView = Utils.findRequiredViewAsType(source, R.id.iv_profile, "field 'profileView'", RemoteCircleImageView.class);
    target.oxView = Utils.findRequiredView(source, R.id.ll_ox, "field 'oxView'");
    target.oxTextView = Utils.findRequiredViewAsType(source, R.id.tv_ox, "field 'oxTextView'", TextView.class);
    target.buttonX = Utils.findRequiredViewAsType(source, R.id.btn_x, "field 'buttonX'", ImageButton.class);
    target.buttonO = Utils.findRequiredViewAsType(source, R.id.btn_o, "field 'buttonO'", ImageButton.class);
    target.topView = Utils.findRequiredView(source, R.id.ll_top, "field 'topView'");
    view = Utils.findRequiredView(source, R.id.btn_stop, "field 'stopButton' and method 'onClickStop'");
    target.stopButton = Utils.castView(view, R.id.btn_stop, "field 'stopButton'", ImageButton.class);
    stopButtonView = view;
    // DebouncingOnClickListener ignores clicks that arrive before its posted reset, so a rapid
    // double tap calls onClickStop once.
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View v) {
        target.onClickStop();
      }
    });
    target.map1 = Utils.findRequiredViewAsType(source, R.id.iv_map1, "field 'map1'", ImageView.class);
    target.map2 = Utils.findRequiredViewAsType(source, R.id.iv_map2, "field 'map2'", ImageView.class);
    target.nativeAdContainer = Utils.findRequiredViewAsType(source, R.id.fl_ad_container, "field 'nativeAdContainer'", FrameLayout.class);
  }

  @Override
  @CallSuper
  public void unbind() {
    MatchTriggerFragment target = this.target;
    // target is nulled before the fields are cleared, so a second unbind throws instead of running
    // again.
    if (target == null) throw new IllegalStateException("Bindings already cleared.");
    this.target = null;

    target.questionImage = null;
    target.statusTv = null;
    target.profileView = null;
    target.oxView = null;
    target.oxTextView = null;
    target.buttonX = null;
    target.buttonO = null;
    target.topView = null;
    target.stopButton = null;
    target.map1 = null;
    target.map2 = null;
    target.nativeAdContainer = null;

    stopButtonView.setOnClickListener(null);
    stopButtonView = null;
  }
}
