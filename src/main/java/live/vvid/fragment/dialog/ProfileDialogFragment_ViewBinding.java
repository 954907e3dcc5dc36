/*
 * Connects ProfileDialogFragment's view fields and click handlers to the views in an inflated
 * layout, and reverses that on unbind. The constructor looks up each required id in source and
 * assigns the fragment field, throwing if a view is missing or of the wrong type. It attaches
 * debounced listeners to the report, message and heart views and keeps those views here so unbind
 * can detach them. unbind works once; a second call throws.
 */
package live.vvid.fragment.dialog;

import android.support.annotation.CallSuper;
import android.support.annotation.UiThread;
import android.view.View;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.TextView;

import butterknife.Unbinder;
import butterknife.internal.DebouncingOnClickListener;
import butterknife.internal.Utils;

import live.vvid.R;
import live.vvid.widget.HeartFlakeView;

public class ProfileDialogFragment_ViewBinding implements Unbinder {
  /**
   * Doubles as the bound flag: null means unbind has already run.
   */
  private ProfileDialogFragment fragment;

  private View reportButtonView;

  private View messageButtonView;

  private View heartButtonView;

  @UiThread
  public ProfileDialogFragment_ViewBinding(final ProfileDialogFragment fragment, View source) {
    this.fragment = fragment;

    View view;
    fragment.profileView = Utils.findRequiredViewAsType(source, R.id.iv_profile, "field 'profileView'", ImageView.class);
    // One lookup feeds both the field and the click handler; the description string names both so
    // a failure message points at each.
    view = Utils.findRequiredView(source, R.id.iv_report, "field 'reportView' and method 'onClickReport'");
    fragment.reportView = Utils.castView(view, R.id.iv_report, "field 'reportView'", ImageView.class);
    reportButtonView = view;
    // Butter Knife's debouncing listener ignores further clicks on any debounced view until the
    // main thread re-enables it, so a fast double tap fires the handler once.
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View p0) {
        fragment.onClickReport();
      }
    });
    fragment.deleteView = Utils.findRequiredViewAsType(source, R.id.iv_delete, "field 'deleteView'", ImageView.class);
    fragment.nicknameView = Utils.findRequiredViewAsType(source, R.id.tv_nickname, "field 'nicknameView'", TextView.class);
    fragment.countryView = Utils.findRequiredViewAsType(source, R.id.tv_country, "field 'countryView'", TextView.class);
    fragment.likeCountView = Utils.findRequiredViewAsType(source, R.id.tv_like_count, "field 'likeCountView'", TextView.class);
    view = Utils.findRequiredView(source, R.id.iv_message, "field 'messageView' and method 'onClickMessage'");
    fragment.messageView = Utils.castView(view, R.id.iv_message, "field 'messageView'", ImageView.class);
    messageButtonView = view;
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View p0) {
        fragment.onClickMessage();
      }
    });
    view = Utils.findRequiredView(source, R.id.btn_heart, "field 'heartButton' and method 'onClickLike'");
    fragment.heartButton = Utils.castView(view, R.id.btn_heart, "field 'heartButton'", ImageButton.class);
    heartButtonView = view;
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View p0) {
        // Casts the clicked view to the ImageButton that onClickLike's signature requires; a
        // mismatch throws with a message naming both methods.
        fragment.onClickLike(Utils.castParam(p0, "doClick", 0, "onClickLike", 0, ImageButton.class));
      }
    });
    fragment.heartFlakeView = Utils.findRequiredViewAsType(source, R.id.heart_flake, "field 'heartFlakeView'", HeartFlakeView.class);
  }

  @Override
  @CallSuper
  public void unbind() {
    ProfileDialogFragment fragment = this.fragment;
    if (fragment == null) {
      throw new IllegalStateException("Bindings already cleared.");
    }
    // Cleared before the fields are nulled, so a failure partway through cannot lead to a second
    // full unbind.
    this.fragment = null;

    fragment.profileView = null;
    fragment.reportView = null;
    fragment.deleteView = null;
    fragment.nicknameView = null;
    fragment.countryView = null;
    fragment.likeCountView = null;
    fragment.messageView = null;
    fragment.heartButton = null;
    fragment.heartFlakeView = null;

    // Detaching the listeners drops their references to the fragment held by the anonymous
    // classes.
    reportButtonView.setOnClickListener(null);
    reportButtonView = null;
    messageButtonView.setOnClickListener(null);
    messageButtonView = null;
    heartButtonView.setOnClickListener(null);
    heartButtonView = null;
  }
}
