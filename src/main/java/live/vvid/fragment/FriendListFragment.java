/*
 * Lists pending friend requests above accepted friends in one ListView, with a section header
 * wherever the kind changes. loadFriends fetches both lists behind a progress dialog and refills
 * the adapter. Accepting or rejecting a request from a row calls the request API and reloads on
 * success. Tapping a row opens a profile dialog, and heart-update events patch the matching user's
 * heart info in place. EventBus registration lasts from onCreateView to onDestroyView.
 */
package live.vvid.fragment;

import android.app.Dialog;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ListView;
import android.widget.TextView;

import butterknife.BindView;
import butterknife.ButterKnife;

import java.util.List;

import live.vvid.R;
import live.vvid.activity.InviteFriendActivity;
import live.vvid.api.ApiResponse;
import live.vvid.api.friends.FriendListApi;
import live.vvid.api.friends.FriendRequestApi;
import live.vvid.application.GlobalApplication;
import live.vvid.event.HeartUpdatedEvent;
import live.vvid.fragment.dialog.ProfileDialogFragment;
import live.vvid.model.User;
import live.vvid.util.AnalyticsLogger;
import live.vvid.util.DialogUtil;
import live.vvid.util.Logger;
import live.vvid.util.ToastUtils;
import live.vvid.util.ViewUtils;
import live.vvid.widget.RemoteCircleImageView;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;

public class FriendListFragment extends BaseFragment {
  @BindView(R.id.list_view)
  ListView listView;
  @BindView(R.id.empty_view)
  View emptyView;
  @BindView(R.id.empty_tv)
  TextView emptyTv;
  /**
   * Holds friend requests first, flagged highlighted, and then friends. The header logic in
   * getView depends on this grouping.
   */
  private ArrayAdapter<User> adapter;

  @Override
  public void onCreate(@Nullable Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);

    Bundle bundle = getArguments();
    if (bundle == null) {
    }
  }

  @Nullable
  @Override
  public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
    View view = inflater.inflate(R.layout.fragment_friend_list, container, false);
    ButterKnife.bind(this, view);

    // The resource id is 0 because getView inflates item_friend itself.
    adapter = new ArrayAdapter<User>(getActivity(), 0) {
      @Override
      public View getView(int position, View convertView, @NonNull ViewGroup parent) {
        // Rows are recycled. A Holder is bound once per newly inflated view and kept in that
        // view's tag.
        if (convertView == null) {
          convertView = getActivity().getLayoutInflater().inflate(R.layout.item_friend, parent, false);
          Holder holder = new Holder();
          ButterKnife.bind(holder, convertView);
          convertView.setTag(holder);
        }

        Holder holder = (Holder) convertView.getTag();
        User user = getItem(position);
        holder.profileView.setImageUrl(user.getPhotoUrl());
        holder.nicknameView.setText(user.nickname);
        // A highlighted user is a friend request: the row shows the accept and reject buttons and
        // hides the country.
        holder.buttonsView.setVisibility(user.highlighted ? View.VISIBLE : View.GONE);
        holder.countryView.setVisibility(user.highlighted ? View.GONE : View.VISIBLE);
        holder.headerLabelTv.setText(user.highlighted ? getString(R.string.friend_request) : getString(R.string.friends));
        ViewUtils.setCountry(holder.countryView, user.country);

        // A header appears on the first row and wherever highlighted differs from the previous
        // row. For requests A and B followed by friends C and D, only A and C show a header.
        if (position == 0 || getItem(position - 1).highlighted != user.highlighted) {
          holder.headerLabelTv.setVisibility(View.VISIBLE);
        } else {
          holder.headerLabelTv.setVisibility(View.GONE);
        }

        // Listeners are reassigned on every getView call so that a recycled row acts for its
        // current user. On failure, the toast shows the API's message when the error is an
        // ApiStatus, and a generic network message otherwise.
        holder.btnOK.setOnClickListener(v -> FriendRequestApi.accept(user.id)
                .subscribe(response -> {
                  loadFriends();
                }, error -> ToastUtils.show(error instanceof ApiResponse.ApiStatus
                        ? ((ApiResponse.ApiStatus) error).message : GlobalApplication.context.getString(R.string.toast_network_failed))));
        holder.btnCancel.setOnClickListener(v -> FriendRequestApi.reject(user.id)
                .subscribe(response -> {
                  loadFriends();
                }, error -> ToastUtils.show(error instanceof ApiResponse.ApiStatus
                        ? ((ApiResponse.ApiStatus) error).message : GlobalApplication.context.getString(R.string.toast_network_failed))));
        return convertView;
      }
    };
    listView.setOnItemClickListener((parent, itemView, position, id) -> showProfileDialog((User) parent.getItemAtPosition(position)));
    listView.setAdapter(adapter);
    emptyTv.setText(getString(R.string.empty_friends_list));
    // Starts hidden. loadFriends shows it only after a successful load that returns no entries.
    emptyView.setVisibility(View.GONE);

    loadFriends();

    view.findViewById(R.id.btn_invite).setOnClickListener(v -> {
      AnalyticsLogger.logButtonEvent(this.analytics, "invite_friend_empty");
      startActivity(InviteFriendActivity.createIntent());
    });

    EventBus.getDefault().register(this);

    return view;
  }

  private void loadFriends() {
    // The progress dialog is dismissed on any response. The list changes only on success, so a
    // failed load keeps the previous rows.
    Dialog dialog = DialogUtil.showProgressDialog(null, true);
    new FriendListApi().execute(response -> {
      if (dialog != null) {
        dialog.dismiss();
      }
      if (response.isSuccess()) {
        adapter.clear();

        // Passing true flags each request as highlighted, which drives the row layout and header
        // placement in getView.
        List<User> friendRequests = User.listFromJsonWithFlag(response.json.optJSONArray("friendrequests"), true);
        adapter.addAll(friendRequests);
        List<User> list = User.listFromJson(response.json.optJSONArray("friends"));
        adapter.addAll(list);

        emptyView.setVisibility(adapter.getCount() > 0 ? View.GONE : View.VISIBLE);
      }
    }, null);
  }

  @Override
  public void onDestroyView() {
    EventBus.getDefault().unregister(this);
    super.onDestroyView();
  }

  @Subscribe(threadMode = ThreadMode.MAIN)
  public void onHeartUpdatedEvent(HeartUpdatedEvent heartUpdatedEvent) {
    Logger.debug("onHeartUpdatedEvent => " + heartUpdatedEvent.user);
    // Returns early if the adapter has not been created yet.
    if (adapter == null) return;

    int numOfUsers = adapter.getCount();
    // Only the first user with a matching id is updated, and the list is then redrawn.
    for (int i = 0; i < numOfUsers; i++) {
      User friend = adapter.getItem(i);
      if (friend.id == heartUpdatedEvent.user.id) {
        friend.heartInfo = heartUpdatedEvent.user.heartInfo;
        adapter.notifyDataSetChanged();
        break;
      }
    }
  }

  private void showProfileDialog(User user) {
    ProfileDialogFragment
            .newInstance(user)
            .show(getActivity().getSupportFragmentManager(), ProfileDialogFragment.TAG);
  }

  /**
   * Caches the subviews of one inflated item_friend row, filled by the binding in getView.
   */
  static class Holder {
    @BindView(R.id.iv_profile)
    RemoteCircleImageView profileView;
    @BindView(R.id.tv_nickname)
    TextView nicknameView;
    @BindView(R.id.tv_country)
    TextView countryView;
    @BindView(R.id.v_buttons)
    View buttonsView;
    @BindView(R.id.btn_ok)
    View btnOK;
    @BindView(R.id.btn_cancel)
    View btnCancel;
    @BindView(R.id.header_label)
    TextView headerLabelTv;
  }
}
