/*
 * Decides on launch whether a session exists by checking for a stored token. With one, it forwards
 * to the main screen, carrying any link data, and finishes. Without one, it shows its layout and
 * hands off to sign-up or log-in. Every path finishes this screen, so back never returns to it.
 */
package live.vvid.activity;

import android.content.Intent;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.text.TextUtils;

import live.vvid.R;
import live.vvid.application.GlobalApplication;
import live.vvid.prefs.LocalUserStore;

/**
 * Launcher and re-entry screen, also opened by invite links. With a stored session it goes straight
 * on to the main screen; without one it offers sign-up and log-in.
 */
public class IntroActivity extends BaseActivity {

    /**
     * Starts a fresh task, so the screens left from a logout or an expired session are cleared.
     */
    public static Intent createIntent() {
        Intent intent = new Intent(GlobalApplication.context, IntroActivity.class);
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
        return intent;
    }

    @Override
    protected void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Only the presence of a token counts here; nothing checks that it is still accepted
        // before moving on.
        if (!TextUtils.isEmpty(LocalUserStore.getInstance().getToken())) {
            // An invite link that opened the app goes on to the main screen, which reads it.
            startActivity(MainActivity.createIntent().setData(getIntent().getData()));
            finish();
            return;
        }

        // The layout is set only on this path, so the forwarding path never draws the intro.
        setContentView(R.layout.activity_intro);
        findViewById(R.id.btn_sign_up).setOnClickListener(v -> {
            startActivity(SignUpActivity.newIntent(0));
            finish();
        });
        findViewById(R.id.btn_login).setOnClickListener(v -> {
            startActivity(new Intent(this, LoginActivity.class));
            finish();
        });
    }
}
