/*
 * Binds UpdateProfileFragment's seven views from the inflated layout and routes submit clicks to
 * onSubmitClick, throwing if any id is missing or has the wrong type. unbind clears every bound
 * field and removes the submit listener. Calling unbind a second time throws.
 */
package live.vvid.fragment.signin;

import android.support.annotation.CallSuper;
import android.support.annotation.UiThread;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.RadioGroup;
import android.widget.TextView;

import butterknife.Unbinder;
import butterknife.internal.DebouncingOnClickListener;
import butterknife.internal.Utils;

import live.vvid.R;
import live.vvid.widget.RemoteCircleImageView;

public class UpdateProfileFragment_ViewBinding implements Unbinder {
  private UpdateProfileFragment target;

  /**
   * Kept so unbind can remove the click listener after the fragment's btnSubmit has been cleared.
   */
  private View submitButton;

  @UiThread
  public UpdateProfileFragment_ViewBinding(final UpdateProfileFragment target, View source) {
    this.target = target;

    View view;
    target.profileView = Utils.findRequiredViewAsType(source, R.id.iv_profile, "field 'profileView'", RemoteCircleImageView.class);
    target.nameEt = Utils.findRequiredViewAsType(source, R.id.et_name, "field 'nameEt'", EditText.class);
    target.birthYearEt = Utils.findRequiredViewAsType(source, R.id.et_birth_year, "field 'birthYearEt'", EditText.class);
    target.genderSelectRadioGroup = Utils.findRequiredViewAsType(source, R.id.rg_gender_select, "field 'genderSelectRadioGroup'", RadioGroup.class);
    target.uploadProgressView = Utils.findRequiredViewAsType(source, R.id.tv_progress, "field 'uploadProgressView'", TextView.class);
    // The submit button is looked up once and used both as the field and as the click target.
    // castView checks that it is a Button.
    view = Utils.findRequiredView(source, R.id.btn_submit, "field 'btnSubmit' and method 'onSubmitClick'");
    target.btnSubmit = Utils.castView(view, R.id.btn_submit, "field 'btnSubmit'", Button.class);
    submitButton = view;
    // A debouncing listener, so that rapid repeated taps do not all reach onSubmitClick.
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View clicked) {
        target.onSubmitClick(clicked);
      }
    });
    // The logout button is only bound here, and the fragment sets its click listener in
    // onViewCreated.
    target.logoutButton = Utils.findRequiredViewAsType(source, R.id.btn_logout, "field 'logoutButton'", ImageButton.class);
  }

  @Override
  @CallSuper
  public void unbind() {
    final UpdateProfileFragment target = this.target;
    // target doubles as the bound flag, where null means the bindings were already cleared.
    if (target == null) {
      throw new IllegalStateException("Bindings already cleared.");
    }
    this.target = null;

    target.profileView = null;
    target.nameEt = null;
    target.birthYearEt = null;
    target.genderSelectRadioGroup = null;
    target.uploadProgressView = null;
    target.btnSubmit = null;
    target.logoutButton = null;

    // Removing the listener stops a later tap from calling onSubmitClick on a fragment whose
    // fields are null.
    submitButton.setOnClickListener(null);
    submitButton = null;
  }
}
