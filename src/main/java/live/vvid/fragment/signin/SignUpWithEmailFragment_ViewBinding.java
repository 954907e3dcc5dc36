/*
 * Binds SignUpWithEmailFragment's four form views from the inflated layout, throwing if any id is
 * missing or has the wrong type, and nulls them again in unbind. No click listeners are set here,
 * because the fragment wires its own in onViewCreated.
 */
package live.vvid.fragment.signin;

import android.support.annotation.CallSuper;
import android.support.annotation.UiThread;
import android.support.design.widget.TextInputLayout;
import android.view.View;
import android.widget.AutoCompleteTextView;
import android.widget.Button;
import android.widget.EditText;

import butterknife.Unbinder;
import butterknife.internal.Utils;

import live.vvid.R;

public class SignUpWithEmailFragment_ViewBinding implements Unbinder {
  /**
   * Null after unbind, which makes a second unbind throw.
   */
  private SignUpWithEmailFragment target;

  @UiThread
  public SignUpWithEmailFragment_ViewBinding(SignUpWithEmailFragment target, View source) {
    this.target = target;

    target.emailView = Utils.findRequiredViewAsType(source, R.id.et_email, "field 'emailView'", AutoCompleteTextView.class);
    target.passwordLayout = Utils.findRequiredViewAsType(source, R.id.til_password, "field 'passwordLayout'", TextInputLayout.class);
    target.passwordView = Utils.findRequiredViewAsType(source, R.id.et_password, "field 'passwordView'", EditText.class);
    target.btnSubmit = Utils.findRequiredViewAsType(source, R.id.btn_submit, "field 'btnSubmit'", Button.class);
  }

  @Override
  @CallSuper
  public void unbind() {
    SignUpWithEmailFragment target = this.target;
    if (target == null) {
      throw new IllegalStateException("Bindings already cleared.");
    }
    this.target = null;

    target.emailView = null;
    target.passwordLayout = null;
    target.passwordView = null;
    target.btnSubmit = null;
  }
}
