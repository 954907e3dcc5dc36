/*
 * ButterKnife binding that fills a ChatRoomViewHolder's view fields from a row view and clears
 * them again on unbind.
 */
package live.vvid.adapter;

import android.support.annotation.CallSuper;
import android.support.annotation.UiThread;
import android.view.View;
import android.widget.TextView;

import butterknife.Unbinder;
import butterknife.internal.Utils;

import live.vvid.R;
import live.vvid.widget.RemoteCircleImageView;

public class ChatRoomAdapter$ChatRoomViewHolder_ViewBinding implements Unbinder {
  private ChatRoomAdapter.ChatRoomViewHolder target;

  @UiThread
  public ChatRoomAdapter$ChatRoomViewHolder_ViewBinding(ChatRoomAdapter.ChatRoomViewHolder target,
      View source) {
    this.target = target;

    // Each lookup throws if the id is missing from source, and the typed lookups also throw if the
    // view has a different class; the message names the field.
    target.rootView = Utils.findRequiredView(source, R.id.v_root, "field 'rootView'");
    target.profileView = Utils.findRequiredViewAsType(source, R.id.iv_profile, "field 'profileView'", RemoteCircleImageView.class);
    target.nicknameView = Utils.findRequiredViewAsType(source, R.id.tv_nickname, "field 'nicknameView'", TextView.class);
    target.timeView = Utils.findRequiredViewAsType(source, R.id.tv_time, "field 'timeView'", TextView.class);
    target.unreadBadgeView = Utils.findRequiredView(source, R.id.iv_unread_badge, "field 'unreadBadgeView'");
    target.messageView = Utils.findRequiredViewAsType(source, R.id.tv_message, "field 'messageView'", TextView.class);
  }

  @Override
  @CallSuper
  public void unbind() {
    ChatRoomAdapter.ChatRoomViewHolder target = this.target;
    // A second unbind throws because the first one set target to null.
    if (target == null) throw new IllegalStateException("Bindings already cleared.");
    this.target = null;

    // Nulling the fields drops the holder's references to the row's views.
    target.rootView = null;
    target.profileView = null;
    target.nicknameView = null;
    target.timeView = null;
    target.unreadBadgeView = null;
    target.messageView = null;
  }
}
