/*
 * Shows one user's profile in a dialog: photo, nickname, country and heart count. From it the
 * viewer can send a heart, open a chat or report the user. A newInstance factory stores the user
 * or history in the argument Bundle, and onCreate reads it back into user, history and reportable.
 * onCreateView binds and fills the views and registers on EventBus, so heart updates for the shown
 * user refresh the count until onDestroyView unregisters. The message and report actions flatMap a
 * confirmation dialog into an API observable, so the loading dialog appears only after the viewer
 * confirms.
 */
package live.vvid.fragment.dialog;

import android.app.Dialog;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.support.v4.app.DialogFragment;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.TextView;

import butterknife.BindView;
import butterknife.ButterKnife;
import butterknife.OnClick;

import com.google.firebase.analytics.FirebaseAnalytics;
import com.nostra13.universalimageloader.core.ImageLoader;

import java.text.NumberFormat;
import java.util.Locale;

import live.vvid.R;
import live.vvid.activity.ImageViewActivity;
import live.vvid.api.ApiResponse;
import live.vvid.api.CreateChat;
import live.vvid.api.ReportApi;
import live.vvid.api.ThumbsUpApi;
import live.vvid.application.GlobalApplication;
import live.vvid.enums.ChatRoomHelper;
import live.vvid.event.ChatRoomCreatedEvent;
import live.vvid.event.HeartUpdatedEvent;
import live.vvid.model.Chat;
import live.vvid.model.History;
import live.vvid.model.User;
import live.vvid.prefs.LocalUserStore;
import live.vvid.util.AnalyticsLogger;
import live.vvid.util.DialogUtil;
import live.vvid.util.ToastUtils;
import live.vvid.util.ViewUtils;
import live.vvid.widget.HeartFlakeView;
import live.vvid.widget.LoadingDialog;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;

import rx.Observable;
import rx.functions.Func1;

public class ProfileDialogFragment extends DialogFragment {
    public static String TAG = "profile_dlg";

    @BindView(R.id.iv_profile) ImageView profileView;
    @BindView(R.id.iv_report) ImageView reportView;
    @BindView(R.id.iv_delete) ImageView deleteView;
    @BindView(R.id.tv_nickname) TextView nicknameView;
    @BindView(R.id.tv_country) TextView countryView;
    @BindView(R.id.tv_like_count) TextView likeCountView;
    @BindView(R.id.iv_message) ImageView messageView;
    @BindView(R.id.btn_heart) ImageButton heartButton;
    @BindView(R.id.heart_flake) HeartFlakeView heartFlakeView;

    /**
     * Profile being displayed; comes from the "user" argument, or from history.user when only a
     * history was passed.
     */
    User user;
    /**
     * Set only by the history factory; besides supplying the user, a non-null value switches every
     * analytics event name to its history variant.
     */
    History history;
    /**
     * Decides whether the report icon is shown; reads as true when the argument is absent.
     */
    boolean reportable;
    FirebaseAnalytics analytics;

    /**
     * Delegates with reportable set to true.
     */
    public static DialogFragment newInstance(User user) {
        return newInstance(user, true);
    }

    public static DialogFragment newInstance(User user, boolean reportable) {
        DialogFragment fragment = new ProfileDialogFragment();
        Bundle args = new Bundle();
        args.putParcelable("user", user);
        args.putBoolean("reportable", reportable);
        fragment.setArguments(args);
        return fragment;
    }

    /**
     * Stores no "user" key, so onCreate falls back to history.user; this path is always
     * reportable.
     */
    public static DialogFragment newInstance(History history) {
        DialogFragment fragment = new ProfileDialogFragment();
        Bundle args = new Bundle();
        args.putParcelable("history", history);
        args.putBoolean("reportable", true);
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // When arguments exist they replace the saved state, so the factory bundle is what gets
        // read, even after recreation.
        Bundle args = getArguments();
        if (args != null) {
            savedInstanceState = args;
        }

        if (savedInstanceState != null) {
            user = savedInstanceState.getParcelable("user");
            history = savedInstanceState.getParcelable("history");
            reportable = savedInstanceState.getBoolean("reportable", true);
        }

        if (user == null) {
            user = history.user;
        }

        analytics = FirebaseAnalytics.getInstance(getContext());
    }

    @NonNull
    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        // The custom style replaces the default dialog frame; the window background is made
        // transparent later, in onCreateView.
        return new Dialog(getActivity(), R.style.dialog_loaing);
    }

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_dialog_profile, container, false);
        ButterKnife.bind(this, view);

        // GONE rather than INVISIBLE, so the hidden icon also gives up its layout space.
        reportView.setVisibility(reportable ? View.VISIBLE : View.GONE);

        // The locked icon shows whenever the locally stored heart count is not positive;
        // onClickLike recomputes it after each tap.
        heartButton.setImageResource(LocalUserStore.getInstance().getLastHeartCount() > 0 ? R.drawable.btn_heart : R.drawable.btn_heart_lock);

        // Taps on the root outside the content dismiss the dialog; the content's own empty
        // listener keeps inner taps from reaching here.
        view.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dismiss();
            }
        });
        View content = view.findViewById(R.id.v_content);
        content.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // consume clicks on the content so the dialog stays open
            }
        });

        // profile photo
        ImageLoader.getInstance().cancelDisplayTask(profileView);
        // Any pending load for this view was cancelled just above and a placeholder is set. The
        // remote photo replaces it only when the URL is non-empty, and only then does tapping the
        // photo open the full-size viewer.
        profileView.setImageResource(R.drawable.img_profile_l);
        if (!TextUtils.isEmpty(user.getPhotoUrl())) {
            ImageLoader.getInstance().displayImage(user.getPhotoUrl(), profileView);
            profileView.setOnClickListener(v -> ImageViewActivity.open(user.profileUrl));
        }

        nicknameView.setText(user.nickname);
        ViewUtils.setCountry(countryView, user.country);
        // Uses default-locale grouping, e.g. 12345 shows as "12,345" under US English.
        likeCountView.setText(NumberFormat.getInstance(Locale.getDefault()).format(user.heartInfo.heartCount));

        // Has to run after the dialog exists; the transparent background leaves only the layout's
        // own drawing visible.
        getDialog().getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));

        // Paired with the unregister in onDestroyView, so registration follows the view's
        // lifetime, not the fragment's.
        EventBus.getDefault().register(this);

        return view;
    }

    @Override
    public void onResume() {
        super.onResume();
        // The flake animation runs only while the fragment is resumed; onPause stops it.
        heartFlakeView.start();
    }

    @Override
    public void onPause() {
        heartFlakeView.stop();
        super.onPause();
    }

    @Override
    public void onDestroyView() {
        EventBus.getDefault().unregister(this);
        super.onDestroyView();
    }

    /**
     * Delivered on the main thread because it writes to a view; events for any other user id are
     * ignored.
     */
    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onHeartUpdatedEvent(HeartUpdatedEvent event) {
        if (event.user.id == user.id) {
            likeCountView.setText(NumberFormat.getInstance(Locale.getDefault()).format(event.user.heartInfo.heartCount));
        }
    }

    @OnClick(R.id.btn_heart)
    public void onClickLike(ImageButton v) {
        String eventName = history == null ? "profile_heart" : "history_heart";
        if (LocalUserStore.getInstance().getLastHeartCount() == 0) {
            AnalyticsLogger.logButtonEvent(analytics, eventName + "_empty");
        } else {
            AnalyticsLogger.logButtonEvent(analytics, eventName);
            heartFlakeView.addFlakes(5);
            ThumbsUpApi.enqueue(user.id, true);

            LocalUserStore.getInstance().reduceLastHeartCount(1);
        }
        // Evaluated after the possible decrement, so the last heart locks the button in the same
        // tap.
        v.setImageResource(LocalUserStore.getInstance().getLastHeartCount() > 0 ? R.drawable.btn_heart : R.drawable.btn_heart_lock);
        if (LocalUserStore.getInstance().getLastHeartCount() == 0) {
            DialogUtil.showNoHeartDialog();
        }
    }

    @OnClick(R.id.iv_message)
    public void onClickMessage() {
        AnalyticsLogger.logButtonEvent(analytics, history == null ? "profile_message" : "history_profile_message");
        // Created now but shown only inside flatMap, so cancelling the confirmation never displays
        // it.
        LoadingDialog loadingDialog = DialogUtil.createProgressDialog(GlobalApplication.instance.getString(R.string.dlg_progress_loading), true);
        DialogUtil.showEnterChatroomDialog(getContext(), user.nickname)
                .flatMap(new Func1<Integer, Observable<ApiResponse>>(){
                    @Override
                    public Observable<ApiResponse> call(Integer which) {
                        loadingDialog.show();
                        return CreateChat.create(user.id);
                    }
                })
                .subscribe(res -> {
                    if (loadingDialog != null) {
                        loadingDialog.dismiss();
                    }
                    Chat chat = Chat.fromJson(res.json.optJSONObject("chat"));
                    EventBus.getDefault().post(new ChatRoomCreatedEvent(chat));

                    dismiss();
                }, err -> {
                    if (loadingDialog != null) {
                        loadingDialog.dismiss();
                    }
                    // API errors with status code -910 open the not-enough-coin dialog tagged
                    // "match_coin". Other API errors toast the server message, and non-API
                    // throwables toast a generic network failure.
                    if (err instanceof ApiResponse) {
                        ApiResponse res = (ApiResponse) err;
                        if (res.status.code == -910) {
                            DialogUtil.showNotEnoughCoinDialog(getActivity(), res, "match_coin", (d, type) -> { });
                        } else {
                            ToastUtils.show(res.status.message);
                        }
                    } else {
                        ToastUtils.show(R.string.toast_network_failed);
                    }
                });
    }

    @OnClick(R.id.iv_report)
    public void onClickReport() {
        AnalyticsLogger.logButtonEvent(analytics, history == null ? "profile_report" : "history_profile_report");
        LoadingDialog loadingDialog = DialogUtil.createProgressDialog(GlobalApplication.instance.getString(R.string.dlg_progress_reporting), true);
        DialogUtil.showReportDialog(user, getContext())
                .flatMap(new Func1<ChatRoomHelper, Observable<ApiResponse>>() {
                    @Override
                    public Observable<ApiResponse> call(ChatRoomHelper reason) {
                        loadingDialog.show();
                        return new ReportApi(user.id, 0, getActivity(), reason).observe();
                    }
                })
                .subscribe(res -> {
                    loadingDialog.dismiss();
                    if (res.isSuccess()) {
                        ToastUtils.show(R.string.toast_report_complete);
                    }
                }, err -> {
                    loadingDialog.dismiss();
                });
    }

}
