/*
 * Shows an email-and-password sign-in screen. onCreate fills in the email from the launching
 * intent, offers device account names as suggestions, and keeps the submit button enabled only
 * while both fields pass format checks. A tap runs those checks again, then attemptLogin sends the
 * credentials through LoginApi. A loading indicator stays up until the success or error callback
 * hides it. Success opens MainActivity and closes this screen; a failure shows as a password-field
 * error or a toast.
 */
package live.vvid.activity;

import android.accounts.Account;
import android.accounts.AccountManager;
import android.os.Bundle;
import android.support.design.widget.TextInputLayout;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.Patterns;
import android.view.View;
import android.widget.ArrayAdapter;
import android.widget.AutoCompleteTextView;
import android.widget.Button;
import android.widget.EditText;

import butterknife.BindView;
import butterknife.OnClick;

import com.crashlytics.android.answers.Answers;
import com.crashlytics.android.answers.LoginEvent;
import com.wang.avi.AVLoadingIndicatorView;

import java.util.HashSet;
import java.util.Set;

import live.vvid.R;
import live.vvid.api.LoginApi;
import live.vvid.api.ProgressApi;
import live.vvid.util.ToastUtils;

public class LoginActivity extends BaseActivity {

    @BindView(R.id.et_email)
    AutoCompleteTextView emailView;
    @BindView(R.id.til_password)
    TextInputLayout passwordLayout;
    @BindView(R.id.et_password)
    EditText passwordView;
    @BindView(R.id.btn_submit)
    Button btnSubmit;
    @BindView(R.id.v_loading)
    AVLoadingIndicatorView loading;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_login);
        loading.hide();
        btnSubmit.setEnabled(false);
        // Without an "email" extra the field stays empty.
        String email = getIntent().getStringExtra("email");
        if (email != null) {
            emailView.setText(email);
        }
        TextWatcher textWatcher = new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
            }

            @Override
            public void afterTextChanged(Editable s) {
                // All three conditions must hold; for example, a valid 7-character email with a
                // 3-character password keeps the button disabled.
                boolean enabled = emailView.getText().length() >= 5 &&
                        passwordView.getText().length() >= 4 &&
                        android.util.Patterns.EMAIL_ADDRESS.matcher(emailView.getText().toString()).matches();
                btnSubmit.setEnabled(enabled);
            }
        };
        // One watcher serves both fields, so editing either one checks the whole form again.
        emailView.addTextChangedListener(textWatcher);
        passwordView.addTextChangedListener(textWatcher);

        AccountManager accountManager = AccountManager.get(this);
        Account[] accounts = accountManager.getAccounts();
        // A set drops duplicate names when several accounts share one address.
        Set<String> emailSet = new HashSet<>();
        for (Account a : accounts) {
            if (a.name != null && a.name.length() > 5 && a.name.contains("@")) {
                emailSet.add(a.name);
            }
        }
        // With no qualifying account no adapter is attached, so the field shows no suggestions.
        if (emailSet.size() > 0) {
            ArrayAdapter<String> adapter = new ArrayAdapter<>(this, android.R.layout.simple_list_item_1);
            adapter.addAll(emailSet);
            emailView.setAdapter(adapter);
        }
    }

    @OnClick(R.id.btn_submit)
    public void onSubmitClick(View view) {
        final String email = emailView.getText().toString();
        // These are the same thresholds the watcher uses, checked again here so each failure gets
        // its own message and focus moves to the field at fault.
        if (emailView.length() < 5 || !android.util.Patterns.EMAIL_ADDRESS.matcher(email).matches()) {
            ToastUtils.show(getString(R.string.toast_login_email_format_invalid));
            emailView.requestFocus();
            return;
        }
        if (passwordView.length() < 4) {
            ToastUtils.show(getString(R.string.toast_login_password_too_short));
            passwordView.requestFocus();
            return;
        }
        attemptLogin(email, passwordView.getText().toString());
    }

    private void attemptLogin(String email, String password) {
        loading.smoothToShow();
        // The progress mode makes the request cancelable; both callbacks hide the indicator shown
        // above.
        new LoginApi(email, password)
                .setProgressMode(ProgressApi.ProgressMode.PROGRESS_CANCELABLE)
                .execute(response -> {
                    loading.hide();
                    // Every server response is logged as a login event with its success flag; the
                    // network-error path logs nothing.
                    Answers.getInstance().logLogin(new LoginEvent().putMethod("Email").putSuccess(response.isSuccess()));
                    if (response.isSuccess()) {
                        // jump
                        startActivity(MainActivity.createIntent());
                        // Finishing removes the login screen, so going back from MainActivity does
                        // not return here.
                        finish();
                    } else {
                        // Status code -510 shows inline on the password field; any other failure
                        // shows the server's own message in a toast.
                        if (response.status.code == -510) {
                            // password error
                            passwordLayout.setError(getString(R.string.login_info_incorrect));
                        } else {
                            ToastUtils.show(response.status.message);
                        }
                    }
                }, error -> {
                    loading.hide();
                    ToastUtils.show(getString(R.string.toast_network_failed));
                });
    }

}
