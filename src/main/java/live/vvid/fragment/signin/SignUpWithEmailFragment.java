/*
 * Runs the email sign-up form. onViewCreated turns the email and password fields into two streams
 * of validity flags and combines them to enable the submit button. It also offers device account
 * names as email suggestions. Submit calls login, which tries EmailSignUpApi and falls back to
 * LoginApi with the same credentials when the status is -520. Either success moves on through
 * SignUpActivity.navigateAfterSignIn, and a failure shows a field error or a toast.
 */
package live.vvid.fragment.signin;

import android.accounts.Account;
import android.accounts.AccountManager;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.design.widget.TextInputLayout;
import android.support.v4.app.Fragment;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.Patterns;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.AutoCompleteTextView;
import android.widget.Button;
import android.widget.EditText;

import butterknife.BindView;
import butterknife.ButterKnife;

import java.util.HashSet;

import live.vvid.R;
import live.vvid.activity.SignUpActivity;
import live.vvid.api.LoginApi;
import live.vvid.api.EmailSignUpApi;
import live.vvid.api.ProgressApi;
import live.vvid.fragment.BaseFragment;
import live.vvid.util.ToastUtils;

import rx.Observable;
import rx.Subscriber;

public class SignUpWithEmailFragment extends BaseFragment {

    public static Fragment newInstance() {
        return new SignUpWithEmailFragment();
    }

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_signup_email, container, false);
        ButterKnife.bind(this, view);
        return view;
    }

    @BindView(R.id.til_password)
    TextInputLayout passwordLayout;

    @BindView(R.id.et_email)
    AutoCompleteTextView emailView;

    @BindView(R.id.et_password)
    EditText passwordView;

    @BindView(R.id.btn_submit)
    Button btnSubmit;

    @Override
    public void onViewCreated(View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        // Each subscription adds a TextWatcher that emits, after every edit, whether the whole
        // text matches Android's email pattern. Nothing is emitted before the first edit.
        Observable<Boolean> emailValidation = Observable.create(new Observable.OnSubscribe<Boolean>() {
            @Override
            public void call(Subscriber<? super Boolean> subscriber) {
                emailView.addTextChangedListener(new TextWatcher() {
                    @Override
                    public void beforeTextChanged(CharSequence s, int start, int count, int after) {

                    }

                    @Override
                    public void onTextChanged(CharSequence s, int start, int before, int count) {

                    }

                    @Override
                    public void afterTextChanged(Editable s) {
                        subscriber.onNext(Patterns.EMAIL_ADDRESS.matcher(s.toString()).matches());
                    }
                });
            }
        });
        Observable<Boolean> passwordValidation = Observable.create(new Observable.OnSubscribe<Boolean>() {
            @Override
            public void call(Subscriber<? super Boolean> subscriber) {
                passwordView.addTextChangedListener(new TextWatcher() {
                    @Override
                    public void beforeTextChanged(CharSequence s, int start, int count, int after) {

                    }

                    @Override
                    public void onTextChanged(CharSequence s, int start, int before, int count) {

                    }

                    @Override
                    public void afterTextChanged(Editable s) {
                        // Valid means at least four characters: "abcd" gives true and "abc" gives
                        // false.
                        subscriber.onNext(s.toString().length() > 3);
                    }
                });
            }
        });
        // combineLatest emits only after both fields have emitted once, and then on every later
        // edit of either. Until both fields have been touched, the button keeps its state from the
        // layout.
        Observable.combineLatest(emailValidation, passwordValidation, (emailValid, passwordValid) -> emailValid && passwordValid).subscribe(enabled -> {
            btnSubmit.setEnabled(enabled);
        });

        // The fields are read at click time, so the values sent are the ones shown when the button
        // is tapped.
        btnSubmit.setOnClickListener(v -> login(emailView.getText().toString(), passwordView.getText().toString()));

        // try auto fill email
        Account[] accounts = AccountManager.get(getContext()).getAccounts();
        // A set drops repeated account names.
        HashSet<String> accountNames = new HashSet<>();
        for (Account account : accounts) {
            if (account.name == null || account.name.length() <= 5 || !account.name.contains("@")) {
                continue;
            }
            accountNames.add(account.name);
        }
        // With no matching accounts, no adapter is set and the field gets no suggestions.
        if (accountNames.size() > 0) {
            ArrayAdapter<String> adapter = new ArrayAdapter<String>(getContext(), android.R.layout.simple_list_item_1);
            adapter.addAll(accountNames);
            emailView.setAdapter(adapter);
        }

        // This Facebook button is looked up by id here rather than bound through ButterKnife, and
        // it jumps to the Facebook flow.
        view.findViewById(R.id.btn_facebook).setOnClickListener(v -> {
            ((SignUpActivity) getActivity()).startFacebookSignUp();
        });
    }

    private void login(String emailInput, String passwordInput) {
        // Returns early when the fragment is detached. The activity captured here is reused by the
        // callbacks below.
        SignUpActivity activity = ((SignUpActivity) getActivity());
        if (activity == null) {
            return;
        }
        // The response callback branches three ways: success, status -520 (retry as a sign-in),
        // and any other status.
        new EmailSignUpApi(emailInput, passwordInput).setProgressMode(ProgressApi.ProgressMode.PROGRESS_CANCELABLE).execute(response -> {
            if (response.isSuccess()) {
                activity.navigateAfterSignIn();
            } else if (response.status.code == -520) {
                // try sign in
                new LoginApi(emailInput, passwordInput).execute(signInResponse -> {
                    // Leads to the same navigation as a direct sign-up success.
                    if (signInResponse.isSuccess()) {
                        // complete login process
                        activity.navigateAfterSignIn();
                    } else {
                        // A -510 status puts the incorrect-login message under the password field.
                        // Any other status shows the server's message.
                        if (signInResponse.status.code == -510) {
                            passwordLayout.setError(getString(R.string.login_info_incorrect));
                        } else {
                            ToastUtils.show(signInResponse.status.message);
                        }
                    }
                }, error -> {
                    // A failed request, as opposed to an error status, shows the network-failure
                    // toast on both calls.
                    ToastUtils.show(R.string.toast_network_failed);
                });
            } else {
                ToastUtils.show(response.status.message);
            }
        }, error -> {
            ToastUtils.show(R.string.toast_network_failed);
        });
    }
}
