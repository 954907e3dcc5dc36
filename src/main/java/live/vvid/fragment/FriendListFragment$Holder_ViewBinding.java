/*
 * Binds one friend-list row. The constructor resolves the header label, profile image, nickname,
 * country text, button container, and accept and reject buttons from a row view into a
 * FriendListFragment.Holder. A missing id or a wrong view class throws IllegalStateException.
 * unbind nulls all seven fields once, and a second call throws.
 */
package live.vvid.fragment;

import android.support.annotation.CallSuper;
import android.support.annotation.UiThread;
import android.view.View;
import android.widget.TextView;

import butterknife.Unbinder;
import butterknife.internal.Utils;

import live.vvid.R;
import live.vvid.widget.RemoteCircleImageView;

public class FriendListFragment$Holder_ViewBinding implements Unbinder {
  private FriendListFragment.Holder target;

  @UiThread
  public FriendListFragment$Holder_ViewBinding(FriendListFragment.Holder target, View source) {
    this.target = target;

    target.headerLabelTv = Utils.findRequiredViewAsType(source, R.id.header_label, "field 'headerLabelTv'", TextView.class);
    target.profileView = Utils.findRequiredViewAsType(source, R.id.iv_profile, "field 'profileView'", RemoteCircleImageView.class);
    target.nicknameView = Utils.findRequiredViewAsType(source, R.id.tv_nickname, "field 'nicknameView'", TextView.class);
    target.countryView = Utils.findRequiredViewAsType(source, R.id.tv_country, "field 'countryView'", TextView.class);
    target.buttonsView = Utils.findRequiredView(source, R.id.v_buttons, "field 'buttonsView'");
    // The accept and reject buttons are bound as plain Views because only click listeners and no
    // button-specific calls are applied to them.
    target.btnOK = Utils.findRequiredView(source, R.id.btn_ok, "field 'btnOK'");
    target.btnCancel = Utils.findRequiredView(source, R.id.btn_cancel, "field 'btnCancel'");
  }

  @Override
  @CallSuper
  public void unbind() {
    FriendListFragment.Holder target = this.target;
    if (target == null) throw new IllegalStateException("Bindings already cleared.");
    this.target = null;

    target.headerLabelTv = null;
    target.profileView = null;
    target.nicknameView = null;
    target.countryView = null;
    target.buttonsView = null;
    target.btnOK = null;
    target.btnCancel = null;
  }
}
