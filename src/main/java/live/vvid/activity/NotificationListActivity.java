/*
 * Shows the user's notifications in a list loaded from the server, or a block view in place of the
 * list when started with the blocked flag. Each row goes through a holder that shows an icon or
 * the sender's photo, a styled message with its time, and accept and reject buttons for friend
 * requests. Those buttons call the friend request API and reload the whole list on success.
 * Tapping a row opens the coin store or the sender's profile dialog, or only logs an event,
 * depending on its type. The screen closes from its close button or when a chat room is created.
 */
package live.vvid.activity;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.support.v4.app.DialogFragment;
import android.text.SpannableString;
import android.text.Spanned;
import android.text.TextUtils;
import android.text.style.TextAppearanceSpan;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ListView;
import android.widget.TextView;

import butterknife.BindView;
import butterknife.ButterKnife;
import butterknife.OnClick;
import butterknife.OnItemClick;

import live.vvid.R;
import live.vvid.api.ApiResponse;
import live.vvid.api.NotificationList;
import live.vvid.api.UserDetail;
import live.vvid.api.friends.FriendRequestApi;
import live.vvid.application.GlobalApplication;
import live.vvid.event.ChatRoomCreatedEvent;
import live.vvid.fragment.dialog.ProfileDialogFragment;
import live.vvid.model.Notification;
import live.vvid.model.User;
import live.vvid.util.AnalyticsLogger;
import live.vvid.util.DialogUtil;
import live.vvid.util.Logger;
import live.vvid.util.ToastUtils;
import live.vvid.widget.LoadingDialog;
import live.vvid.widget.RemoteCircleImageView;

import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;
import org.json.JSONArray;

public class NotificationListActivity extends BaseActivity {
    @BindView(R.id.list_view)
    ListView listView;
    @BindView(R.id.v_block)
    View blockView;
    @BindView(R.id.ll_empty)
    View emptyView;

    private NotificationAdapter adapter;

    /**
     * The flag picks whether the list or the block view is shown; the list is loaded either way.
     */
    public static Intent newIntent(boolean blocked) {
        Intent intent = new Intent(GlobalApplication.context, NotificationListActivity.class);
        intent.putExtra("blocked", blocked);
        return intent;
    }

    @Override
    protected void onCreate(@Nullable Bundle inState) {
        super.onCreate(inState);
        Logger.error("NotificationListActivity.onCreate() " + this);
        setContentView(R.layout.activity_notification_list);

        // A missing extra counts as not blocked.
        boolean blocked = getIntent().getBooleanExtra("blocked", false);
        blockView.setVisibility(blocked ? View.VISIBLE : View.GONE);
        listView.setVisibility(!blocked ? View.VISIBLE : View.GONE);

        adapter = new NotificationAdapter(this);
        listView.setAdapter(adapter);

        loadNotifications();
    }

    private void loadNotifications() {
        LoadingDialog progress = DialogUtil.showProgressDialog(null, true);

        // The empty view is hidden while loading and shown again on an empty result or any
        // failure.
        emptyView.setVisibility(View.GONE);

        new NotificationList(Integer.MAX_VALUE)
                .execute(response -> {
                    // Every path dismisses the progress dialog first. There is none when no
                    // activity was current, as for a reload after the app was left.
                    if (progress != null) progress.dismiss();
                    if (response.isSuccess()) {
                        JSONArray array = response.json.optJSONArray("notifications");
                        // The adapter is cleared before refilling, so a reload after accept or
                        // reject replaces the rows instead of appending to them.
                        adapter.clear();
                        for (int i = 0, n = array.length(); i < n; ++i) {
                            Notification noti = Notification.fromJson(array.optJSONObject(i));
                            adapter.add(noti);
                        }
                        // With zero entries the list stays empty and the empty view appears.
                        if (array.length() == 0) emptyView.setVisibility(View.VISIBLE);
                    } else {
                        emptyView.setVisibility(View.VISIBLE);

                        // A failed response shows its server message only when there is one; the
                        // empty view appears either way.
                        if (!TextUtils.isEmpty(response.status.message)) {
                            ToastUtils.show(response.status.message);
                        }
                    }
                }, volleyError -> {
                    if (progress != null) progress.dismiss();
                    // A network error shows the empty view and a generic failure toast.
                    emptyView.setVisibility(View.VISIBLE);
                    ToastUtils.show(R.string.toast_network_failed);
                });
    }

    @OnItemClick(R.id.list_view)
    public void onItemClick(ListView parent, View view, int position, long id) {
        Notification item = adapter.getItem(position);

        // Heart rows only log an analytics event, while coin rows log one and open the coin store.
        if (item.type == Notification.NotificationType.HEART_RECEIVED) {
            AnalyticsLogger.logButtonEvent(analytics, "ranking");

        } else if (item.type == Notification.NotificationType.DEFAULT_COIN) {
            AnalyticsLogger.logButtonEvent(analytics, "noti_coin");

            startActivity(CoinStoreActivity.newIntent());

        } else {
            // open profile dialog
            LoadingDialog loading = DialogUtil.showProgressDialog(null, true);
            new UserDetail(item.objectUserId).observe()
                    .subscribe(response -> {
                        loading.dismiss();
                        DialogFragment dialogFragment = ProfileDialogFragment.newInstance(User.fromJson(response.json.optJSONObject("user")));
                        dialogFragment.show(getSupportFragmentManager(), ProfileDialogFragment.TAG);
                    }, volleyError -> {
                        loading.dismiss();
                        ToastUtils.show(volleyError instanceof ApiResponse.ApiStatus
                                ? ((ApiResponse.ApiStatus) volleyError).message : getString(R.string.toast_network_failed));
                    });
        }
    }

    /**
     * Closes this screen as soon as a chat room is created, handled on the main thread.
     */
    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onChatRoomCreatedEvent(ChatRoomCreatedEvent event) {
        finish();
    }

    @OnClick(R.id.btn_close)
    public void onClickClose() {
        finish();
    }

    /**
     * Holds one row's views; it is bound once per inflated row and reused for whichever
     * notification the recycled row shows next.
     */
    class Holder {
        @BindView(R.id.iv_profile)
        RemoteCircleImageView profileView;
        @BindView(R.id.tv_message)
        TextView messageView;
        @BindView(R.id.v_buttons)
        View buttonsView;
        @BindView(R.id.btn_ok)
        TextView btnOK;
        @BindView(R.id.btn_cancel)
        TextView btnCancel;

        Holder(View view) {
            ButterKnife.bind(this, view);
        }

        void bind(Notification notification) {
            // An icon row first drops the photo URL a recycled row had, so its load can't cover
            // the icon and the same photo is loaded again when the row shows it next.
            if (notification.type == Notification.NotificationType.HEART_RECEIVED) {
                profileView.setImageUrl(null);
                profileView.setImageResource(R.drawable.img_noti_heart);

            } else if (notification.type == Notification.NotificationType.DEFAULT_COIN) {
                profileView.setImageUrl(null);
                profileView.setImageResource(R.drawable.img_noti_coin);

            } else {
                profileView.setImageUrl(notification.profileThumbUrl);
            }

            messageView.setText(buildMessage(notification));

            // The accept and reject buttons appear only for friend requests.
            buttonsView.setVisibility(notification.type == Notification.NotificationType.FRIEND_REQUEST ?
                    View.VISIBLE : View.GONE);

            // Listeners are set again on every bind, so a recycled row acts on its current
            // notification and not the one it showed before.
            btnOK.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    // On success the whole list reloads. A failure is told in a toast.
                    FriendRequestApi.accept(notification.objectUserId)
                            .subscribe(response -> loadNotifications(), volleyError -> ToastUtils.show(volleyError instanceof ApiResponse.ApiStatus
                                    ? ((ApiResponse.ApiStatus) volleyError).message : getString(R.string.toast_network_failed)));
                }
            });

            btnCancel.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    // Rejecting works like accepting: the list reloads on success and a toast
                    // appears on failure.
                    FriendRequestApi.reject(notification.objectUserId)
                            .subscribe(response -> loadNotifications(), volleyError -> ToastUtils.show(volleyError instanceof ApiResponse.ApiStatus
                                    ? ((ApiResponse.ApiStatus) volleyError).message : getString(R.string.toast_network_failed)));
                }
            });
        }

        /**
         * Joins the message and the creation time with one space; the main style covers the
         * message plus the space and the sub style covers the time. For message "Hi" and time
         * "3m", the text is "Hi 3m", with the main span from 0 to 3 and the sub span from 3 to 5.
         */
        private SpannableString buildMessage(Notification notification) {

            TextAppearanceSpan spanMain = new TextAppearanceSpan(GlobalApplication.context, R.style.tv_notification_main);
            TextAppearanceSpan spanSubMessage = new TextAppearanceSpan(GlobalApplication.context, R.style.tv_notification_sub);

            SpannableString span = new SpannableString(notification.message + ' ' + notification.getCreatedAtText());
            span.setSpan(spanMain, 0, notification.message.length() + 1, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
            span.setSpan(spanSubMessage, notification.message.length() + 1, span.length(), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);

            return span;
        }
    }

    private class NotificationAdapter extends ArrayAdapter<Notification> {

        /**
         * Resource id 0 is never used, because getView inflates the rows itself.
         */
        NotificationAdapter(Context context) {
            super(context, 0);
        }

        @NonNull
        @Override
        public View getView(int position, View convertView, @NonNull ViewGroup parent) {
            Holder holder;
            // A new row is inflated and gets a holder stored in its tag; a recycled row reuses
            // that holder.
            if (convertView == null) {
                convertView = LayoutInflater.from(getContext()).inflate(R.layout.item_notification, parent, false);

                holder = new Holder(convertView);
                convertView.setTag(holder);
            } else {
                holder = (Holder) convertView.getTag();
            }

            Notification item = getItem(position);
            holder.bind(item);

            return convertView;
        }
    }

}
