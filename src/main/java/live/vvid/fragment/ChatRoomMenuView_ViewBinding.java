/*
 * Fills a ChatRoomMenuView's profile image, nickname and alarm switch fields from the given view
 * tree. It throws IllegalStateException if an id is missing or belongs to a view of another class.
 * unbind clears the three fields and throws if the binding was already cleared.
 */
package live.vvid.fragment;

import android.support.annotation.CallSuper;
import android.support.annotation.UiThread;
import android.support.v7.widget.SwitchCompat;
import android.view.View;
import android.widget.TextView;

import butterknife.Unbinder;
import butterknife.internal.Utils;

import live.vvid.R;
import live.vvid.widget.RemoteCircleImageView;

public class ChatRoomMenuView_ViewBinding implements Unbinder {
  private ChatRoomMenuView target;

  @UiThread
  public ChatRoomMenuView_ViewBinding(ChatRoomMenuView target, View source) {
    this.target = target;

    target.profileView = Utils.findRequiredViewAsType(source, R.id.iv_profile, "field 'profileView'", RemoteCircleImageView.class);
    target.nicknameView = Utils.findRequiredViewAsType(source, R.id.tv_nickname, "field 'nicknameView'", TextView.class);
    target.alarmSwitch = Utils.findRequiredViewAsType(source, R.id.sw_alarm, "field 'alarmSwitch'", SwitchCompat.class);
  }

  @Override
  @CallSuper
  public void unbind() {
    ChatRoomMenuView target = this.target;
    // Setting target to null before clearing the fields makes any later unbind fail at the check
    // above.
    if (target == null) throw new IllegalStateException("Bindings already cleared.");
    this.target = null;

    target.profileView = null;
    target.nicknameView = null;
    target.alarmSwitch = null;
  }
}
