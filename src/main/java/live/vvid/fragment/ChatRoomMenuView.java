/*
 * Holds the views of a chat room's side menu and fills in the profile image and nickname for a
 * given user.
 */
package live.vvid.fragment;

import android.support.v7.widget.SwitchCompat;
import android.view.View;
import android.widget.TextView;

import butterknife.BindView;
import butterknife.ButterKnife;

import live.vvid.R;
import live.vvid.model.Chat;
import live.vvid.model.User;
import live.vvid.widget.RemoteCircleImageView;

public class ChatRoomMenuView {
  @BindView(R.id.iv_profile)
  RemoteCircleImageView profileView;
  @BindView(R.id.tv_nickname)
  TextView nicknameView;
  @BindView(R.id.sw_alarm)
  SwitchCompat alarmSwitch;
  private Chat chatRoom;
  private User user;

  public ChatRoomMenuView(View view) {
    ButterKnife.bind(this, view);

    // The alarm row is hidden at construction. Its switch is still given custom thumb and track
    // drawables.
    view.findViewById(R.id.v_alarm).setVisibility(View.GONE);
    alarmSwitch.setThumbResource(R.drawable.switch_thumb);
    alarmSwitch.setTrackResource(R.drawable.switch_track);
  }

  public void bind(Chat chatRoom, User user) {
    this.chatRoom = chatRoom;
    this.user = user;

    // The chat and user are stored either way. A null user leaves the views showing whatever they
    // held before.
    if (user != null) {
      profileView.setImageUrl(user.profileUrl);
      nicknameView.setText(user.nickname);
    }
  }
}
