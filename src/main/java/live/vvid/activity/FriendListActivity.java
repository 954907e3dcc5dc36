/*
 * Shows the friend list layout with two buttons: close finishes the screen, and invite logs an
 * analytics event and then opens InviteFriendActivity.
 */
package live.vvid.activity;

import android.content.Intent;
import android.os.Bundle;
import android.support.annotation.Nullable;

import live.vvid.R;
import live.vvid.application.GlobalApplication;
import live.vvid.util.AnalyticsLogger;

public class FriendListActivity extends BaseActivity {

  @Override
  protected void onCreate(@Nullable Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);
    setContentView(R.layout.activity_friend_list);

    findViewById(R.id.title_view_close).setOnClickListener(v -> finish());
    findViewById(R.id.btn_invite_friend).setOnClickListener(v -> {
      AnalyticsLogger.logButtonEvent(analytics, "invite_friend_title");
      startActivity(InviteFriendActivity.createIntent());
    });
  }

  /**
   * The application context only supplies the package for the component, and the caller starts the
   * intent from its own context.
   */
  public static Intent createIntent() {
    return new Intent(GlobalApplication.context, FriendListActivity.class);
  }
}
