/*
 * Finds HeartListActivity's title and subtitle TextViews in a view tree and stores them in the
 * activity's fields, and unbind clears them again. The one-argument constructor searches the
 * activity window's decor view.
 */
package live.vvid.activity;

import android.support.annotation.CallSuper;
import android.support.annotation.UiThread;
import android.view.View;
import android.widget.TextView;

import butterknife.Unbinder;
import butterknife.internal.Utils;

import live.vvid.R;

public class HeartListActivity_ViewBinding implements Unbinder {
  private HeartListActivity target;

  @UiThread
  public HeartListActivity_ViewBinding(HeartListActivity target) {
    this(target, target.getWindow().getDecorView());
  }

  @UiThread
  public HeartListActivity_ViewBinding(HeartListActivity target, View source) {
    this.target = target;

    // Throws if tv_title is absent or is not a TextView.
    target.titleView = Utils.findRequiredViewAsType(source, R.id.tv_title, "field 'titleView'", TextView.class);
    target.subTitleView = Utils.findRequiredViewAsType(source, R.id.tv_sub_title, "field 'subTitleView'", TextView.class);
  }

  @Override
  @CallSuper
  public void unbind() {
    HeartListActivity target = this.target;
    // The first unbind nulls target, so any later call is rejected here.
    if (target == null) throw new IllegalStateException("Bindings already cleared.");
    this.target = null;

    target.titleView = null;
    target.subTitleView = null;
  }
}
