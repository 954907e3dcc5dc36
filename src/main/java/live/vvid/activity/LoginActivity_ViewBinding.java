/*
 * Connects a LoginActivity to its layout. The constructor looks up each required view by id,
 * stores it in the activity's fields and routes submit clicks to onSubmitClick, and unbind undoes
 * all of it. Between the two calls the binding holds the target and the submit view, and unbind
 * may run only once.
 */
package live.vvid.activity;

import android.support.annotation.CallSuper;
import android.support.annotation.UiThread;
import android.support.design.widget.TextInputLayout;
import android.view.View;
import android.widget.AutoCompleteTextView;
import android.widget.Button;
import android.widget.EditText;

import butterknife.Unbinder;
import butterknife.internal.DebouncingOnClickListener;
import butterknife.internal.Utils;

import com.wang.avi.AVLoadingIndicatorView;

import live.vvid.R;

public class LoginActivity_ViewBinding implements Unbinder {
    private LoginActivity target;

    private View submitView;

    @UiThread
    public LoginActivity_ViewBinding(LoginActivity target) {
        // The window's decor view is the root for the view lookups, so the activity's content must
        // already be set.
        this(target, target.getWindow().getDecorView());
    }

    @UiThread
    public LoginActivity_ViewBinding(final LoginActivity target, View source) {
        this.target = target;

        View view;
        target.emailView = Utils.findRequiredViewAsType(source, R.id.et_email, "field 'emailView'", AutoCompleteTextView.class);
        target.passwordLayout = Utils.findRequiredViewAsType(source, R.id.til_password, "field 'passwordLayout'", TextInputLayout.class);
        target.passwordView = Utils.findRequiredViewAsType(source, R.id.et_password, "field 'passwordView'", EditText.class);
        // The submit button is looked up once as a plain view, so the same instance serves both
        // the field and the click listener.
        view = Utils.findRequiredView(source, R.id.btn_submit, "field 'btnSubmit' and method 'onSubmitClick'");
        target.btnSubmit = Utils.castView(view, R.id.btn_submit, "field 'btnSubmit'", Button.class);
        submitView = view;
        // Clicks pass through a debouncing listener, which drops repeat taps that come in quick
        // succession, and then reach onSubmitClick.
        view.setOnClickListener(new DebouncingOnClickListener() {
            @Override
            public void doClick(View clicked) {
                target.onSubmitClick(clicked);
            }
        });
        target.loading = Utils.findRequiredViewAsType(source, R.id.v_loading, "field 'loading'", AVLoadingIndicatorView.class);
    }

    @Override
    @CallSuper
    public void unbind() {
        LoginActivity target = this.target;
        // A null target means unbind already ran, so a second call throws instead of clearing the
        // fields again.
        if (target == null) throw new IllegalStateException("Bindings already cleared.");
        this.target = null;

        target.emailView = null;
        target.passwordLayout = null;
        target.passwordView = null;
        target.btnSubmit = null;
        target.loading = null;

        // The listener is removed from the kept submit view so the view no longer references the
        // activity.
        submitView.setOnClickListener(null);
        submitView = null;
    }
}
