/*
 * Attaches the five views of one half-row history cell to a
 * HistoryFragment.HistorySubItemViewHolder and detaches them again. The constructor finds each
 * view by id inside source and writes it straight into the holder's package-private fields. unbind
 * clears those fields and may run only once.
 */
package live.vvid.fragment;

import android.support.annotation.CallSuper;
import android.support.annotation.UiThread;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import butterknife.Unbinder;
import butterknife.internal.Utils;

import live.vvid.R;

public class HistoryFragment$HistorySubItemViewHolder_ViewBinding implements Unbinder {
  private HistoryFragment.HistorySubItemViewHolder target;

  @UiThread
  public HistoryFragment$HistorySubItemViewHolder_ViewBinding(HistoryFragment.HistorySubItemViewHolder target,
      View source) {
    this.target = target;

    // Each lookup throws at once, naming the quoted field, if the id is missing from source or the
    // view has the wrong type.
    target.squareView = Utils.findRequiredView(source, R.id.v_square, "field 'squareView'");
    target.profileView = Utils.findRequiredViewAsType(source, R.id.iv_profile, "field 'profileView'", ImageView.class);
    target.nicknameView = Utils.findRequiredViewAsType(source, R.id.tv_nickname, "field 'nicknameView'", TextView.class);
    target.countryView = Utils.findRequiredViewAsType(source, R.id.tv_country, "field 'countryView'", TextView.class);
    target.timeView = Utils.findRequiredViewAsType(source, R.id.tv_time, "field 'timeView'", TextView.class);
  }

  @Override
  @CallSuper
  public void unbind() {
    HistoryFragment.HistorySubItemViewHolder target = this.target;
    // A second unbind call finds target already null and throws.
    if (target == null) throw new IllegalStateException("Bindings already cleared.");
    this.target = null;

    target.squareView = null;
    target.profileView = null;
    target.nicknameView = null;
    target.countryView = null;
    target.timeView = null;
  }
}
