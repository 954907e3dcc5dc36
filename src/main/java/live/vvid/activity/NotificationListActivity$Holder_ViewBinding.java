/*
 * Fills the five view fields of a notification row holder from the row view, each found by id and
 * required to exist with the expected type, and sets them back to null on unbind.
 */
package live.vvid.activity;

import android.support.annotation.CallSuper;
import android.support.annotation.UiThread;
import android.view.View;
import android.widget.TextView;

import butterknife.Unbinder;
import butterknife.internal.Utils;

import live.vvid.R;
import live.vvid.widget.RemoteCircleImageView;

public class NotificationListActivity$Holder_ViewBinding implements Unbinder {
  private NotificationListActivity.Holder target;

  @UiThread
  public NotificationListActivity$Holder_ViewBinding(NotificationListActivity.Holder target,
      View source) {
    this.target = target;

    // A missing id or a wrong type fails here with an exception naming the field, rather than
    // later as a null field.
    target.profileView = Utils.findRequiredViewAsType(source, R.id.iv_profile, "field 'profileView'", RemoteCircleImageView.class);
    target.messageView = Utils.findRequiredViewAsType(source, R.id.tv_message, "field 'messageView'", TextView.class);
    target.buttonsView = Utils.findRequiredView(source, R.id.v_buttons, "field 'buttonsView'");
    target.btnOK = Utils.findRequiredViewAsType(source, R.id.btn_ok, "field 'btnOK'", TextView.class);
    target.btnCancel = Utils.findRequiredViewAsType(source, R.id.btn_cancel, "field 'btnCancel'", TextView.class);
  }

  @Override
  @CallSuper
  public void unbind() {
    NotificationListActivity.Holder target = this.target;
    // Unbinding twice throws, because the first call cleared the target.
    if (target == null) throw new IllegalStateException("Bindings already cleared.");
    this.target = null;

    target.profileView = null;
    target.messageView = null;
    target.buttonsView = null;
    target.btnOK = null;
    target.btnCancel = null;
  }
}
