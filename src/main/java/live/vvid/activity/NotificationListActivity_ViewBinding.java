/*
 * Binds the notification screen's list, block and empty views into the activity and wires the
 * list's item clicks and the close button to the activity's handlers. The list and close button
 * views are kept so unbind can remove their listeners after clearing the fields.
 */
package live.vvid.activity;

import android.support.annotation.CallSuper;
import android.support.annotation.UiThread;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ListView;

import butterknife.Unbinder;
import butterknife.internal.DebouncingOnClickListener;
import butterknife.internal.Utils;

import live.vvid.R;

public class NotificationListActivity_ViewBinding implements Unbinder {
  private NotificationListActivity target;

  private View listViewHolder;

  private View closeButton;

  @UiThread
  public NotificationListActivity_ViewBinding(NotificationListActivity target) {
    this(target, target.getWindow().getDecorView());
  }

  @UiThread
  public NotificationListActivity_ViewBinding(NotificationListActivity target, View source) {
    this.target = target;

    View view;
    view = Utils.findRequiredView(source, R.id.list_view, "field 'listView' and method 'onItemClick'");
    target.listView = Utils.castView(view, R.id.list_view, "field 'listView'", ListView.class);
    listViewHolder = view;
    ((AdapterView<?>) view).setOnItemClickListener(new AdapterView.OnItemClickListener() {
      @Override
      public void onItemClick(AdapterView<?> p0, View p1, int p2, long p3) {
        target.onItemClick(Utils.castParam(p0, "onItemClick", 0, "onItemClick", 0, ListView.class), p1, p2, p3);
      }
    });
    target.blockView = Utils.findRequiredView(source, R.id.v_block, "field 'blockView'");
    target.emptyView = Utils.findRequiredView(source, R.id.ll_empty, "field 'emptyView'");
    view = Utils.findRequiredView(source, R.id.btn_close, "method 'onClickClose'");
    closeButton = view;
    // The close button uses a debouncing listener, so a rapid repeat click is dropped.
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View p0) {
        target.onClickClose();
      }
    });
  }

  @Override
  @CallSuper
  public void unbind() {
    NotificationListActivity target = this.target;
    if (target == null) throw new IllegalStateException("Bindings already cleared.");
    this.target = null;

    target.listView = null;
    target.blockView = null;
    target.emptyView = null;

    ((AdapterView<?>) listViewHolder).setOnItemClickListener(null);
    listViewHolder = null;

    closeButton.setOnClickListener(null);
    closeButton = null;
  }
}
