/*
 * Builds and shows the app's alert and progress dialogs, mostly on the activity held in
 * BaseActivity.current, and gives each one a shared style. The plain show methods funnel into
 * showCustomDialog. The RxJava Observable variants show their dialog on subscription and emit the
 * picked button or option before completing. The confirm flows for logout and account deactivation
 * end in performLogout, which clears local state, signs out of Facebook and Firebase, broadcasts a
 * LogoutEvent and opens the intro screen.
 */
package live.vvid.util;

import android.app.Activity;
import android.content.Context;
import android.content.DialogInterface;
import android.content.res.Resources;
import android.support.v4.content.res.ResourcesCompat;
import android.support.v7.app.AlertDialog;
import android.util.TypedValue;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.TextView;

import com.crashlytics.android.answers.Answers;
import com.crashlytics.android.answers.CustomEvent;
import com.facebook.AccessToken;
import com.facebook.login.LoginManager;
import com.google.firebase.analytics.FirebaseAnalytics;
import com.google.firebase.auth.FirebaseAuth;

import java.util.concurrent.atomic.AtomicReference;

import live.vvid.R;
import live.vvid.activity.BaseActivity;
import live.vvid.activity.CoinStoreActivity;
import live.vvid.activity.IntroActivity;
import live.vvid.enums.ChatRoomHelper;
import live.vvid.enums.Gender;
import live.vvid.api.ApiResponse;
import live.vvid.api.DeactivateApi;
import live.vvid.application.GlobalApplication;
import live.vvid.event.LogoutEvent;
import live.vvid.model.User;
import live.vvid.prefs.LocalUserStore;
import live.vvid.session.SignalingClient;
import live.vvid.widget.LoadingDialog;

import org.greenrobot.eventbus.EventBus;

import rx.Observable;

public class DialogUtil
{
    /**
     * Shows message view on current activity.
     *
     * @param message Message to show on view.
     * @return AlertDialog Object.
     */
    public static AlertDialog showMessageDialog(final String message)
    {
        return showTitledMessageDialog(null, message);
    }

    /**
     * Shows message view on current activity.
     *
     * @param title   Title text
     * @param message Message to show on view.
     * @return AlertDialog Object.
     */
    public static AlertDialog showTitledMessageDialog(final String title, final String message)
    {
        return showDialogOnCurrentActivity(title, message, null);
    }

    /**
     * Shows confirm view on current activity.
     *
     * @param title   Title text.
     * @param message Message to show on view.
     * @param action  The action which will be executed after clicking confirm.
     * @return AlertDialog Object.
     */
    public static AlertDialog showDialogOnCurrentActivity(final String title, final String message, final DialogInterface.OnClickListener action)
    {
        // Returns null without showing anything when no activity is current. The action becomes
        // the OK button's listener, and no cancel button is added.
        return BaseActivity.current != null ? showConfirmDialog(BaseActivity.current, title, message, action, null) : null;
    }

    /**
     * Uses the default OK and Cancel labels. The Cancel button appears only when negativeListener
     * is non-null.
     */
    public static AlertDialog showConfirmDialog(Context context, final String title, final String message, DialogInterface.OnClickListener positiveListener, DialogInterface.OnClickListener negativeListener)
    {
        return showCustomDialog(context, title, message, null, positiveListener, null, negativeListener);
    }

    /**
     * The positive label defaults to OK. A negative button is added only when it has a listener or
     * a label, and its label defaults to Cancel. The dialog is built with the given context but
     * shown on BaseActivity.current's UI thread, so the returned dialog may not be visible yet. If
     * BaseActivity.current is null, the resulting exception is logged and null is returned.
     */
    public static AlertDialog showCustomDialog(Context context, final String title, final String message, String posBtn, DialogInterface.OnClickListener positiveListener, String negBtn, DialogInterface.OnClickListener negativeListener)
    {
        AlertDialog result = null;
        if (context != null) {
            AlertDialog.Builder builder = new AlertDialog.Builder(context);
            if (title != null) {
                builder.setTitle(title);
            }
            if (message != null) {
                builder.setMessage(message);
            }
            if (posBtn == null) {
                posBtn = context.getString(android.R.string.ok);
            }
            builder.setPositiveButton(posBtn, positiveListener);
            if (negativeListener != null || negBtn != null) {
                if (negBtn == null) {
                    negBtn = context.getString(android.R.string.cancel);
                }
                builder.setNegativeButton(negBtn, negativeListener);
            }
            try {
                final AlertDialog finalDialog = builder.create();
                // Styling runs after show because the dialog's buttons and message view exist only
                // once it has been shown.
                BaseActivity.current.runOnUiThread(() -> {
                    finalDialog.show();
                    DialogUtil.styleDialog(finalDialog);
                });
                result = finalDialog;
            } catch (Throwable e) {
                Logger.logException(e);
            }
        }
        return result;
    }

    /**
     * The dialog is not cancelable, so the user can leave only through OK. OK logs the
     * "dialog_face_not_detected" button event, then calls the optional listener.
     */
    public static void showFaceNotDetectedDialog(Activity activity, final DialogInterface.OnClickListener listener)
    {
        if (activity != null) {
            final FirebaseAnalytics firebaseAnalytics = FirebaseAnalytics.getInstance(activity);
            final AlertDialog.Builder builder = new AlertDialog.Builder(activity);
            builder.setMessage(R.string.dlg_face_not_detected);
            builder.setPositiveButton(android.R.string.ok, (dialog, which) -> {
                AnalyticsLogger.logButtonEvent(firebaseAnalytics, "dialog_face_not_detected");
                if (listener != null) {
                    listener.onClick(dialog, which);
                }
            });
            builder.setCancelable(false);

            final AlertDialog finalDialog = builder.show();
            DialogUtil.styleDialog(finalDialog);
        }
    }

    /**
     * Shows not enough coin dialog
     *
     * @param activity  The activity param to bind.
     * @param response  ApiResponse object which is an error response.
     * @param eventName Event name to store
     * @param listener  Listener to execute when press ok.
     * @return AlertDialog Object.
     */
    public static AlertDialog showNotEnoughCoinDialog(final Activity activity, ApiResponse response, final String eventName, final DialogInterface.OnClickListener listener)
    {
        Logger.debug("showNotEnoughCoinDialog on " + activity + ", eventName: " + eventName);
        AlertDialog result = null;
        if (activity != null) {
            final FirebaseAnalytics firebaseAnalytics = FirebaseAnalytics.getInstance(activity);
            final AlertDialog.Builder builder = new AlertDialog.Builder(activity);
            // response must carry json and status. optString yields an empty title when "msg" is
            // absent.
            builder.setTitle(response.json.optString("msg"));
            builder.setMessage(response.status.message);
            // Purchase logs eventName, opens the coin store, then runs the listener. Cancelling
            // with back or an outside tap logs eventName plus "_cancel", so "gift" becomes
            // "gift_cancel".
            builder.setPositiveButton(R.string.btn_purchase_coins, (dialog, which) -> {
                AnalyticsLogger.logButtonEvent(firebaseAnalytics, eventName);
                activity.startActivity(CoinStoreActivity.newIntent());
                if (listener != null) {
                    listener.onClick(dialog, which);
                }
            });
            builder.setOnCancelListener(dialog -> AnalyticsLogger.logButtonEvent(firebaseAnalytics, eventName + "_cancel"));
            result = builder.show();
            DialogUtil.styleDialog(result);
        }
        return result;
    }

    public static void showLogoutConfirmDialog(Activity activity)
    {
        if (activity != null) {
            // Nothing happens on Cancel, because showConfirmObservable then completes without
            // emitting, and this subscriber acts only on an emitted value.
            DialogUtil.showConfirmObservable(activity, null, activity.getString(R.string.dlg_logout_msg)).subscribe(which -> {
                Answers.getInstance().logCustom(new CustomEvent("Log Out"));
                final FirebaseAnalytics firebaseAnalytics = FirebaseAnalytics.getInstance(activity);
                AnalyticsLogger.logButtonEvent(firebaseAnalytics, "logout");
                performLogout(activity);
            });
        }
    }

    public static void showDeactivateConfirmDialog(Activity activity)
    {
        if (activity != null) {
            // Deactivation is requested only after confirmation. A failed response and a transport
            // error both show the network-failed toast and leave the user signed in. Success logs
            // the unregister events and logs out.
            DialogUtil.showConfirmObservable(activity, null, activity.getString(R.string.btn_confirm_deactivate)).subscribe(which -> {
                DeactivateApi deactivateApi = new DeactivateApi();
                deactivateApi.execute(response -> {
                    if (!response.isSuccess()) {
                        ToastUtils.show(R.string.toast_network_failed);
                    } else {
                        ToastUtils.show(R.string.you_account_deleted);
                        Answers.getInstance().logCustom(new CustomEvent("Unregister"));
                        final FirebaseAnalytics firebaseAnalytics = FirebaseAnalytics.getInstance(activity);
                        //noinspection SpellCheckingInspection
                        AnalyticsLogger.logButtonEvent(firebaseAnalytics, "unregister");
                        performLogout(activity);
                    }
                }, error -> ToastUtils.show(R.string.toast_network_failed));
            });
        }
    }

    /**
     * Clears the preferences first, including any cached "emdevid" from DeviceUtil. It then clears
     * the local user store, disconnects signaling, signs out of Facebook only when a token exists,
     * and signs out of Firebase. Last it posts a LogoutEvent for listeners and opens the intro
     * screen. The calling activity is not finished here.
     */
    private static void performLogout(Activity activity)
    {
        GlobalApplication.getPreferences().edit().clear().apply();
        LocalUserStore.getInstance().clear();
        SignalingClient.getInstance().disconnect();
        if (AccessToken.getCurrentAccessToken() != null) {
            LoginManager.getInstance().logOut();
        }
        FirebaseAuth.getInstance().signOut();
        EventBus.getDefault().post(new LogoutEvent());
        activity.startActivity(IntroActivity.createIntent());
    }

    /**
     * Displays a confirm Dialog with given title and message
     * Returns an observable for confirmation result
     *
     * @param title   Title text
     * @param message Body text
     * @return Observable which emits Integer value of the button id when the user picks an option
     */
    public static Observable<Integer> showConfirmObservable(final Context context, final String title, final String message)
    {
        // Each subscription shows a new dialog. Confirm emits the button id
        // (DialogInterface.BUTTON_POSITIVE) and then completes. Cancel completes with no value,
        // and other dismissals emit nothing.
        return Observable.create(subscriber -> showConfirmDialog(context, title, message, (dialog, which) -> {
            subscriber.onNext(which);
            subscriber.onCompleted();
        }, (dialog, which) -> subscriber.onCompleted()));
    }

    /**
     * Returns null when no activity is current. A null message falls back to the generic wait
     * string. The dialog is created but not shown.
     */
    public static LoadingDialog createProgressDialog(String message, boolean cancelable)
    {
        LoadingDialog result = null;
        if (BaseActivity.current != null) {
            if (message == null) {
                message = GlobalApplication.context.getString(R.string.dlg_progress_wait);
            }
            result = new LoadingDialog(BaseActivity.current);
            result.setMessage(message);
            result.setCancelable(cancelable);
        }
        return result;
    }

    public static LoadingDialog showProgressDialog(String message, boolean cancelable)
    {
        // Shows the dialog only when one could be created, so callers must handle a null return.
        LoadingDialog progressDialog = createProgressDialog(message, cancelable);
        if (progressDialog != null) {
            progressDialog.show();
        }
        return progressDialog;
    }

    public static Observable<Integer> showPhotoChooser(final Context context)
    {
        // Emits the tapped row index, 0 for camera and 1 for gallery as added below, then
        // completes. Dismissing without a tap emits nothing.
        return Observable.create(subscriber -> {
            final ArrayAdapter<String> optionAdapter = new ArrayAdapter<>(context, R.layout.item_simple_list);
            optionAdapter.add(context.getString(R.string.dlg_photo_choose_option_camera));
            optionAdapter.add(context.getString(R.string.dlg_photo_choose_option_gallery));
            final AlertDialog dialog = new AlertDialog.Builder(context)
                    .setTitle(R.string.dlg_photo_choose_title)
                    .setAdapter(optionAdapter, (dialog1, which) -> {
                        subscriber.onNext(which);
                        subscriber.onCompleted();
                    })
                    .show();
            DialogUtil.styleDialog(dialog);
        });
    }

    public static Observable<Integer> showEnterChatroomDialog(final Context context, final String userName)
    {
        // userName is substituted into the message format string. Confirm emits the button id and
        // completes; cancel only completes.
        return Observable.create(subscriber -> showConfirmDialog(context,
                context.getString(R.string.dlg_chatroom_enter_title),
                String.format(context.getString(R.string.dlg_chatroom_enter_msg), userName),
                (dialog1, which) -> {
                    subscriber.onNext(which);
                    subscriber.onCompleted();
                },
                (dialog1, which) -> subscriber.onCompleted()));
    }

    public static Observable<Integer> showExitChatroomDialog(final Context context)
    {
        // Same emit-then-complete pattern as the enter dialog, with a fixed title and message.
        return Observable.create(subscriber -> showConfirmDialog(context,
                context.getString(R.string.dlg_chatroom_exit_title),
                context.getString(R.string.dlg_chatroom_exit_msg),
                (dialog1, which) -> {
                    subscriber.onNext(which);
                    subscriber.onCompleted();
                },
                (dialog1, which) -> subscriber.onCompleted()));
    }

    public static Observable<Boolean> showFriendRequestDialog(final Context context, final String userName)
    {
        // Accept emits true and Decline emits false, each followed by completion, so a subscriber
        // gets at most one value.
        return Observable.create(subscriber -> showCustomDialog(context,
                null,
                String.format(context.getString(R.string.received_friend_request), userName),
                context.getString(R.string.text_accept),
                (dialog, which) -> {
                    subscriber.onNext(true);
                    subscriber.onCompleted();
                },
                context.getString(R.string.text_decline),
                (dialog, which) -> {
                    subscriber.onNext(false);
                    subscriber.onCompleted();
                }));
    }

    public static Observable<ChatRoomHelper> showReportDialog(final User user, final Context context)
    {
        return Observable.create(subscriber -> {
            final Resources resources = context.getResources();
            final ChatRoomHelper[] items;
            final CharSequence[] choices;
            // Female users get three reasons, including INCORRECT_SEX; other users get two. The
            // list labels come from each item's getLabel, in the same order.
            if (user.gender == Gender.FEMALE) {
                items = new ChatRoomHelper[]{ChatRoomHelper.NUDITY, ChatRoomHelper.PROFANITY, ChatRoomHelper.INCORRECT_SEX};
            } else {
                items = new ChatRoomHelper[]{ChatRoomHelper.NUDITY, ChatRoomHelper.PROFANITY};
            }
            choices = new String[items.length];
            for (int i = 0; i < items.length; i++) {
                choices[i] = items[i].getLabel();
            }
            // Starts as items[0] to match the pre-checked index 0, so OK without any tap reports
            // the first reason.
            final AtomicReference<ChatRoomHelper> selected = new AtomicReference<>(items[0]);
            AlertDialog.Builder builder = new AlertDialog.Builder(context);
            builder.setTitle(R.string.dlg_report_title);
            // The click index maps straight into items because choices was built in the same
            // order.
            builder.setSingleChoiceItems(choices, 0, (dialog, which) -> selected.set(items[which]));
            builder.setPositiveButton(resources.getString(android.R.string.ok), (dialog, which) -> {
                subscriber.onNext(selected.get());
                subscriber.onCompleted();
            });
            // Cancel has no listener, so the observable neither emits nor completes in that case.
            builder.setNegativeButton(context.getString(android.R.string.cancel), null);
            try {
                // show must run before styleDialog. A failure in either is logged and leaves the
                // subscriber without any event.
                styleDialog(builder.show());
            } catch (Throwable e) {
                Logger.logException(e);
            }
        });
    }

    /**
     * Must be called after show, because before that the buttons are null and the message view may
     * be missing. It greys the Cancel button text, sets the message text to 16sp, and returns the
     * same dialog so calls can be chained.
     */
    public static AlertDialog styleDialog(AlertDialog dialog)
    {
        final Button negativeButton = dialog.getButton(DialogInterface.BUTTON_NEGATIVE);
        // Null when the dialog has no negative button, as with the single-button dialogs in this
        // class.
        if (negativeButton != null) {
            negativeButton.setTextColor(ResourcesCompat.getColor(GlobalApplication.context.getResources(), R.color.text_grey1, null));
        }

        final TextView messageTextView = dialog.getWindow().findViewById(android.R.id.message);
        if (messageTextView != null) {
            messageTextView.setTextSize(TypedValue.COMPLEX_UNIT_SP, 16);
        }

        return dialog;
    }

    /**
     * Shows alert dialog when logged out.
     *
     * @param activity Current activity.
     */
    public static void showSessionExpiredDialog(Activity activity)
    {
        // The local user is cleared even when no dialog can be shown because the activity is null
        // or finishing.
        LocalUserStore.getInstance().clear();
        if (activity != null && !activity.isFinishing()) {
            final AlertDialog.Builder builder = new AlertDialog.Builder(activity);
            builder.setMessage(R.string.dlg_login_session_expired_msg);
            // The dialog is not cancelable, so this button is the only way out. It logs
            // "restart_login", opens the intro screen and finishes the current activity.
            builder.setPositiveButton(R.string.dlg_login_session_expired_button, (dialog, which) -> {
                final FirebaseAnalytics firebaseAnalytics = FirebaseAnalytics.getInstance(activity);
                AnalyticsLogger.logButtonEvent(firebaseAnalytics, "restart_login");
                activity.startActivity(IntroActivity.createIntent());
                activity.finish();
            });
            builder.setCancelable(false);

            final AlertDialog finalDialog = builder.show();
            DialogUtil.styleDialog(finalDialog);
        }
    }

    public static void showNoHeartDialog()
    {
        // Uses BaseActivity.current instead of a parameter, and does nothing when there is none or
        // it is finishing. OK only closes the dialog.
        Activity activity = BaseActivity.current;
        if (activity != null && !activity.isFinishing()) {
            final AlertDialog.Builder builder = new AlertDialog.Builder(activity);
            builder.setMessage(R.string.dlg_no_heart);
            builder.setPositiveButton(android.R.string.ok, null);

            final AlertDialog finalDialog = builder.show();
            DialogUtil.styleDialog(finalDialog);
        }
    }
}
