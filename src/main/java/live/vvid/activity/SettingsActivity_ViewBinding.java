/*
 * Connects SettingsActivity's @BindView fields to their views, Butter Knife style. The constructor
 * looks up each view by id and assigns it. unbind() clears the fields and drops the target, so a
 * second call throws.
 */
package live.vvid.activity;

import android.support.annotation.CallSuper;
import android.support.annotation.UiThread;
import android.support.v7.widget.SwitchCompat;
import android.view.View;
import android.widget.TextView;

import butterknife.Unbinder;
import butterknife.internal.Utils;

import live.vvid.R;

public class SettingsActivity_ViewBinding implements Unbinder {
  private SettingsActivity target;

  @UiThread
  public SettingsActivity_ViewBinding(SettingsActivity target) {
    // Without an explicit source view, the lookup runs over the whole window's decor view.
    this(target, target.getWindow().getDecorView());
  }

  @UiThread
  public SettingsActivity_ViewBinding(SettingsActivity target, View source) {
    this.target = target;

    // findRequiredViewAsType throws if the id is missing or has the wrong type. The quoted field
    // name appears in that error message.
    target.alarmSwitch = Utils.findRequiredViewAsType(source, R.id.sw_alarm, "field 'alarmSwitch'", SwitchCompat.class);
    target.buildTimeView = Utils.findRequiredViewAsType(source, R.id.tv_buildtime, "field 'buildTimeView'", TextView.class);
    target.freeCoinTv = Utils.findRequiredViewAsType(source, R.id.tv_get_free_coins, "field 'freeCoinTv'", TextView.class);
  }

  @Override
  @CallSuper
  public void unbind() {
    SettingsActivity target = this.target;
    // A second unbind fails here because the target was set to null on the first call.
    if (target == null) throw new IllegalStateException("Bindings already cleared.");
    this.target = null;

    target.alarmSwitch = null;
    target.buildTimeView = null;
    target.freeCoinTv = null;
  }
}
