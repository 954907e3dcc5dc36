/*
 * Looks up the title, list, empty view and friends toggle of a ChatRoomListFragment layout by id
 * and stores them in the fragment. Each id must exist with the stated type, or the constructor
 * throws IllegalStateException. unbind nulls those four fields and may be called only once.
 */
package live.vvid.fragment;

import android.support.annotation.CallSuper;
import android.support.annotation.UiThread;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import butterknife.Unbinder;
import butterknife.internal.Utils;

import live.vvid.R;
import live.vvid.widget.TToggleButton;

public class ChatRoomListFragment_ViewBinding implements Unbinder {
  private ChatRoomListFragment target;

  @UiThread
  public ChatRoomListFragment_ViewBinding(ChatRoomListFragment target, View source) {
    this.target = target;

    target.titleTextView = Utils.findRequiredViewAsType(source, R.id.tv_title, "field 'titleTextView'", TextView.class);
    target.listView = Utils.findRequiredViewAsType(source, R.id.list_view, "field 'listView'", ListView.class);
    target.emptyView = Utils.findRequiredView(source, R.id.empty_view, "field 'emptyView'");
    target.friendListButton = Utils.findRequiredViewAsType(source, R.id.btn_friends, "field 'friendListButton'", TToggleButton.class);
  }

  @Override
  @CallSuper
  public void unbind() {
    ChatRoomListFragment target = this.target;
    // Clearing target before the fields means any repeat call fails at this check.
    if (target == null) throw new IllegalStateException("Bindings already cleared.");
    this.target = null;

    target.titleTextView = null;
    target.listView = null;
    target.emptyView = null;
    target.friendListButton = null;
  }
}
