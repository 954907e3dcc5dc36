/*
 * Connects HistoryFragment's fields to views in its layout and sends taps on btn_find_user to
 * onClickFindUser. The constructor fills the fields and installs the click listener. unbind nulls
 * the fields, removes the listener, and throws if called a second time.
 */
package live.vvid.fragment;

import android.support.annotation.CallSuper;
import android.support.annotation.UiThread;
import android.view.View;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.TextView;

import butterknife.Unbinder;
import butterknife.internal.DebouncingOnClickListener;
import butterknife.internal.Utils;

import live.vvid.R;

public class HistoryFragment_ViewBinding implements Unbinder {
  private HistoryFragment target;

  /**
   * The button is kept here so that unbind can remove its listener after the fragment's fields are
   * cleared.
   */
  private View findUserButton;

  @UiThread
  public HistoryFragment_ViewBinding(final HistoryFragment target, View source) {
    this.target = target;

    View view;
    target.titleTextView = Utils.findRequiredViewAsType(source, R.id.tv_title, "field 'titleTextView'", TextView.class);
    target.listView = Utils.findRequiredViewAsType(source, R.id.list_view, "field 'listView'", ListView.class);
    target.progressBar = Utils.findRequiredViewAsType(source, R.id.pb_loading, "field 'progressBar'", ProgressBar.class);
    target.emptyView = Utils.findRequiredView(source, R.id.ll_empty, "field 'emptyView'");
    // The description names the method so that a missing button fails with a clear message.
    view = Utils.findRequiredView(source, R.id.btn_find_user, "method 'onClickFindUser'");
    findUserButton = view;
    // The ButterKnife debouncing listener stops quick repeated taps from each starting a match
    // search.
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View clicked) {
        target.onClickFindUser();
      }
    });
  }

  @Override
  @CallSuper
  public void unbind() {
    HistoryFragment target = this.target;
    if (target == null) throw new IllegalStateException("Bindings already cleared.");
    this.target = null;

    target.titleTextView = null;
    target.listView = null;
    target.progressBar = null;
    target.emptyView = null;

    // Removing the listener drops the inner class's reference to the fragment.
    findUserButton.setOnClickListener(null);
    findUserButton = null;
  }
}
