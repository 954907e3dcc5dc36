/*
 * Lets a signed-in user complete a profile: name, birth year, gender and photo. onViewCreated
 * wires the inputs so every change reruns isFormValid to enable submit. It then loads the user
 * with UserProfile and fills the form from LocalUserStore, or shows an error that returns to
 * IntroActivity. onSubmitClick checks the photo, birth year and gender again and sends them with
 * the device language and country through ProfileApi. On success it calls the host activity's
 * ProfileSavedListener.
 */
package live.vvid.fragment.signin;

import android.app.Activity;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.design.widget.Snackbar;
import android.support.v4.app.Fragment;
import android.support.v7.app.AlertDialog;
import android.text.Editable;
import android.text.InputFilter;
import android.text.TextWatcher;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.RadioGroup;
import android.widget.TextView;

import biz.kasual.materialnumberpicker.MaterialNumberPicker;

import butterknife.BindView;
import butterknife.ButterKnife;
import butterknife.OnClick;

import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.assist.FailReason;
import com.nostra13.universalimageloader.core.listener.ImageLoadingListener;

import java.util.Locale;

import live.vvid.R;
import live.vvid.enums.Gender;
import live.vvid.activity.ImageCaptureActivity;
import live.vvid.activity.IntroActivity;
import live.vvid.api.ApiResponse;
import live.vvid.api.ProfileApi;
import live.vvid.api.UserProfile;
import live.vvid.application.GlobalApplication;
import live.vvid.prefs.LocalUserStore;
import live.vvid.fragment.BaseFragment;
import live.vvid.model.User;
import live.vvid.util.AnalyticsLogger;
import live.vvid.util.AvatarUploader;
import live.vvid.util.DialogUtil;
import live.vvid.util.Logger;
import live.vvid.util.ToastUtils;
import live.vvid.widget.LoadingDialog;
import live.vvid.widget.RemoteCircleImageView;

public class UpdateProfileFragment extends BaseFragment {

    /**
     * Inclusive range used by isFormValid, by onSubmitClick and by the picker. 2016 and 1940 pass,
     * while 2017 and 1939 do not.
     */
    private static int maxBirthYear = 2016;
    private static int minBirthYear = 1940;
    /**
     * Cap on the name length, applied below as an input filter.
     */
    private static int maxNameLength = 30;
    /**
     * Holds the host activity, or stays null if the activity does not implement the interface. The
     * ClassCastException is logged rather than thrown, and onSubmitClick checks for null.
     */
    private ProfileSavedListener listener;

    public static Fragment newInstance() {
        return new UpdateProfileFragment();
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        try {
            listener = (ProfileSavedListener) getActivity();
        } catch (ClassCastException e) {
            Logger.logException(e);
        }
    }

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_update_profile, container, false);
        ButterKnife.bind(this, view);
        return view;
    }

    @BindView(R.id.iv_profile)
    RemoteCircleImageView profileView;
    @BindView(R.id.et_name)
    EditText nameEt;

    @BindView(R.id.et_birth_year)
    EditText birthYearEt;

    @BindView(R.id.rg_gender_select)
    RadioGroup genderSelectRadioGroup;

    @BindView(R.id.btn_submit)
    Button btnSubmit;

    @BindView(R.id.tv_progress)
    TextView uploadProgressView;

    @BindView(R.id.btn_logout)
    ImageButton logoutButton;

    @Override
    public void onViewCreated(View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        // The logout button gets its click listener but starts out invisible.
        logoutButton.setOnClickListener(v -> DialogUtil.showLogoutConfirmDialog(getActivity()));
        logoutButton.setVisibility(View.INVISIBLE);
        // Submit starts disabled, and updateSubmitState enables it only when isFormValid passes.
        btnSubmit.setEnabled(false);
        profileView.setBackgroundResource(R.drawable.bg_white_ring);
        profileView.setDefaultImageResource(R.drawable.img_profile_default);
        profileView.setOnClickListener(v -> {
            AvatarUploader.uploadAvatar(this, profileView, true,
                    new AvatarUploader.UploadProgressListener(uploadProgressView),
                    "update_profile_profile_edit")
                    .subscribe(response -> {
                                LocalUserStore.getInstance().setUser(response.json.optJSONObject("user"));
                                User user = LocalUserStore.getInstance().getUser();
                                final String url = user.getPhotoUrl();
                                profileView.setImageUrl(url);
                                // preload avatar
                                ImageLoader.getInstance().loadImage(url, new ImageLoadingListener() {
                                    @Override
                                    public void onLoadingStarted(String imageUri, View view) {}

                                    @Override
                                    public void onLoadingFailed(String imageUri, View view, FailReason failReason) {}

                                    @Override
                                    public void onLoadingComplete(String imageUri, View view, Bitmap loadedImage) {}

                                    @Override
                                    public void onLoadingCancelled(String imageUri, View view) {}
                                });
                            },
                            error -> {
                                // handle errors
                                if (error instanceof ApiResponse.ApiStatus) {
                                    ToastUtils.show(((ApiResponse.ApiStatus) error).message);
                                } else {
                                    ToastUtils.show(R.string.toast_network_failed);
                                }
                            });
        });

        // Tapping the avatar opens ImageCaptureActivity. When this screen comes back, onResume
        // reads the photo URL again from LocalUserStore.
        profileView.setOnClickListener(v -> {
            startActivity(ImageCaptureActivity.createIntent());
        });

        // Typed or pasted text beyond 30 characters is cut off.
        nameEt.setFilters(new InputFilter[]{
                new InputFilter.LengthFilter(maxNameLength)
        });

        // The birth year is set through the picker dialog when the field is clicked.
        birthYearEt.setOnClickListener(v -> {
            AnalyticsLogger.logButtonEvent(analytics, "update_profile_birth_select");
            showBirthYearPicker();
        });

        // Starts with no gender checked, so the form stays invalid until the user picks one or
        // fillForm sets it.
        genderSelectRadioGroup.clearCheck();
        genderSelectRadioGroup.setOnCheckedChangeListener((group, checkedId) -> {
            updateSubmitState();
        });
        // One watcher serves both text fields, and any edit rechecks the whole form.
        TextWatcher textWatcher = new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {

            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {

            }

            @Override
            public void afterTextChanged(Editable s) {
                updateSubmitState();
            }
        };
        nameEt.addTextChangedListener(textWatcher);
        birthYearEt.addTextChangedListener(textWatcher);

        updateSubmitState();

        // show user
        LoadingDialog progressDialog = DialogUtil.showProgressDialog(null, true);
        // The progress dialog is dismissed in both callbacks. On success, the form is filled from
        // LocalUserStore rather than from the response, and a missing user is handled like a
        // failure.
        new UserProfile().execute(response -> {
            // Skips the UI work when the activity is gone or finishing.
            if (getActivity() == null || getActivity().isFinishing()) {
                return;
            }
            progressDialog.dismiss();
            User user = LocalUserStore.getInstance().getUser();
            if (user == null) {
                showErrorAndExit();
            } else {
                fillForm(user);
            }
        }, error -> {
            progressDialog.dismiss();
            showErrorAndExit();
        });
    }

    @Override
    public void onResume() {
        super.onResume();
        // Each resume shows the stored photo again, when there is one, and rechecks the form.
        User user = LocalUserStore.getInstance().getUser();
        if (user != null && user.getPhotoUrl() != null) {
            profileView.setImageUrl(user.getPhotoUrl());
        }

        updateSubmitState();
    }

    /**
     * Shows a network-failure dialog whose button starts IntroActivity and finishes the current
     * activity. It does nothing if the activity is already gone.
     */
    private void showErrorAndExit() {
        Activity activity = getActivity();

        if (activity == null || activity.isFinishing()) {
            return;
        }

        DialogUtil.showDialogOnCurrentActivity(null, GlobalApplication.context.getString(R.string.toast_network_failed),
                (d, which) -> {
                    // back to welcome page
                    startActivity(IntroActivity.createIntent());
                    activity.finish();
                });
    }

    private void fillForm(User user) {
        nameEt.setText(user.nickname);
        // A birth year of 0 leaves the field empty, which keeps the form invalid.
        birthYearEt.setText(user.birthYear == 0 ? null : "" + user.birthYear);
        // Gender.ANY leaves no button checked. Any other value that is not MALE checks the female
        // button.
        if (user.gender == Gender.ANY) {
            genderSelectRadioGroup.clearCheck();
        } else {
            genderSelectRadioGroup.check(user.gender == Gender.MALE ? R.id.rb_male : R.id.rb_female);
        }
        if (user.getPhotoUrl() != null) {
            profileView.setImageUrl(user.getPhotoUrl());
        }

        updateSubmitState();
    }

    private void updateSubmitState() {
        boolean enable = isFormValid();
        btnSubmit.setEnabled(enable);
    }

    /**
     * Requires a non-blank name, a birth year that parses and lies in 1940..2016, and a checked
     * gender. For text such as "19x5" or an empty field, parseInt throws and the method returns
     * false.
     */
    private boolean isFormValid() {
        if (nameEt.getText().toString().trim().length() == 0) {
            return false;
        }
        int birthYear;
        String birthYearString = birthYearEt.getText().toString();
        try {
            birthYear = Integer.parseInt(birthYearString);
            if (birthYear > maxBirthYear || birthYear < minBirthYear) {
                return false;
            }
        } catch (Exception ignore) {
            return false;
        }
        if (birthYearEt.getText().length() == 0) {
            return false;
        }
        // RadioGroup returns -1 when no button is checked.
        if (genderSelectRadioGroup.getCheckedRadioButtonId() == -1) {
            return false;
        }
        return true;
    }

    /**
     * The picker opens on 1995 and wraps from one end of the range to the other. OK writes the
     * value into the field, which fires the text watcher and so updateSubmitState.
     */
    private void showBirthYearPicker() {
        MaterialNumberPicker numberPicker = new MaterialNumberPicker.Builder(getActivity())
                .minValue(minBirthYear)
                .maxValue(maxBirthYear)
                .defaultValue(1995)
                .backgroundColor(Color.WHITE)
                .separatorColor(Color.TRANSPARENT)
                .textColor(Color.BLACK)
                .textSize(20)
                .enableFocusability(false)
                .wrapSelectorWheel(true)
                .build();

        new AlertDialog.Builder(getActivity())
                .setTitle(R.string.birth_year_hint)
                .setView(numberPicker)
                .setPositiveButton(android.R.string.ok, (dialog, which) -> birthYearEt.setText(numberPicker.getValue() + ""))
                .show();
    }

    @OnClick(R.id.btn_submit)
    public void onSubmitClick(View view) {
        AnalyticsLogger.logButtonEvent(analytics, "update_profile_submit");
        // Submitting needs a stored user with a profile URL. Without one, a dialog asks for a
        // photo, and its button clicks the avatar, which opens ImageCaptureActivity.
        User user = LocalUserStore.getInstance().getUser();
        if (user.profileUrl == null) {
            DialogUtil.showDialogOnCurrentActivity(null, GlobalApplication.context.getString(R.string.edit_profile_photo_error),
                    (dialog, which) -> {
                        profileView.performClick();
                    });
            return;
        }
        // The birth year is parsed again at submit time. A value that fails to parse or is out of
        // range reopens the picker instead of sending.
        int birthYear;
        String birthYearString = birthYearEt.getText().toString();
        try {
            birthYear = Integer.parseInt(birthYearString);
            if (birthYear > maxBirthYear || birthYear < minBirthYear) {
                showBirthYearPicker();
                return;
            }
        } catch (Exception ignore) {
            showBirthYearPicker();
            return;
        }

        int checkedGenderId = genderSelectRadioGroup.getCheckedRadioButtonId();
        // With no gender checked, a short snackbar anchored on the radio group asks for one.
        if (checkedGenderId == -1) {
            Snackbar.make(genderSelectRadioGroup, R.string.profile_enter_gender, Snackbar.LENGTH_SHORT).show();
            return;
        }
        // Language and country come from the device's default locale, for example "en" and "US".
        String lang = Locale.getDefault().getLanguage();
        String country = Locale.getDefault().getCountry();
        // invoke api
        LoadingDialog progressDialog = DialogUtil.showProgressDialog(null, true);
        // The name is sent trimmed. Any checked button other than rb_male is sent as FEMALE.
        new ProfileApi(nameEt.getText().toString().trim(), birthYear, checkedGenderId == R.id.rb_male ? Gender.MALE : Gender.FEMALE, country, lang).observe().subscribe(response -> {
            if (progressDialog != null) {
                progressDialog.dismiss();
            }
            // Success only notifies the host, and this fragment does not navigate on its own.
            if (listener != null) {
                listener.onProfileSaved();
            }
        }, error -> {
            if (progressDialog != null) {
                progressDialog.dismiss();
            }
            if (error instanceof ApiResponse.ApiStatus) {
                // A -540 status opens the session-expired dialog, and any other status shows the
                // server's message. Errors that are not ApiStatus are logged and shown as a
                // network-failure toast.
                if (((ApiResponse.ApiStatus) error).code == -540) {
                    DialogUtil.showSessionExpiredDialog(getActivity());
                } else {
                    ToastUtils.show(((ApiResponse.ApiStatus) error).message);
                }
            } else {
                // Errors that are not API statuses are logged before the generic toast.
                Logger.logException(error);
                ToastUtils.show(R.string.toast_network_failed);
            }
        });
    }

    /**
     * Implemented by the host activity to learn when the profile was saved. onAttach picks it up.
     */
    public interface ProfileSavedListener {
        void onProfileSaved();
    }

}
