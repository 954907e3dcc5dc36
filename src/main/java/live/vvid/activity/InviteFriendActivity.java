/*
 * Shows the invite screen. Its share button logs an analytics event and opens the system chooser
 * with a plain-text send intent holding the invite message, while close finishes the screen.
 */
package live.vvid.activity;

import android.content.Intent;
import android.os.Bundle;
import android.support.annotation.Nullable;

import live.vvid.R;
import live.vvid.application.GlobalApplication;
import live.vvid.util.AnalyticsLogger;

/**
 * Invite screen: its button shares an invitation to the app through any app that sends text.
 */
public class InviteFriendActivity extends BaseActivity {

    public static Intent createIntent() {
        return new Intent(GlobalApplication.context, InviteFriendActivity.class);
    }

    @Override
    protected void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_invite_friend);

        findViewById(R.id.btn_close).setOnClickListener(v -> finish());
        findViewById(R.id.btn_share).setOnClickListener(v -> {
            AnalyticsLogger.logButtonEvent(analytics, "invite_friend_share");
            Intent intent = new Intent(Intent.ACTION_SEND);
            intent.setType("text/plain");
            intent.putExtra(Intent.EXTRA_TEXT, getString(R.string.invite_message));
            // Wrapping the intent in a chooser asks the user every time instead of using a saved
            // default app, with the invite title as the chooser's heading.
            startActivity(Intent.createChooser(intent, getString(R.string.invite_title)));
        });
    }
}
