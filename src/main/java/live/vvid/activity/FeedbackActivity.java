/*
 * Collects a message and an optional reply address, prefilling the address from the stored user,
 * and posts both as one text to the feedback API. The send button stays disabled while the request
 * is out and is enabled again on any answer. Only a success closes the screen.
 */
package live.vvid.activity;

import android.content.Intent;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.text.TextUtils;
import android.view.View;
import android.widget.AutoCompleteTextView;
import android.widget.EditText;
import android.widget.ImageButton;

import butterknife.BindView;

import live.vvid.R;
import live.vvid.api.FeedbackApi;
import live.vvid.application.GlobalApplication;
import live.vvid.model.User;
import live.vvid.prefs.LocalUserStore;
import live.vvid.util.ToastUtils;

/**
 * Feedback form: a message and a reply address, sent together as the feedback's content.
 */
public class FeedbackActivity extends BaseActivity {
    @BindView(R.id.btn_send)
    ImageButton sendButton;
    @BindView(R.id.et_message)
    EditText messageView;
    @BindView(R.id.et_email)
    AutoCompleteTextView emailView;
    @BindView(R.id.v_email_border)
    View emailBorder;

    public static Intent newIntent() {
        return new Intent(GlobalApplication.context, FeedbackActivity.class);
    }

    @Override
    protected void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_feedback);

        User user = LocalUserStore.getInstance().getUser();
        if (user != null) {
            emailView.setText(user.email);
        }
        findViewById(R.id.btn_close).setOnClickListener(v -> finish());
    }

    /**
     * An empty or blank message sends nothing and moves the cursor to the message field instead.
     */
    public void onClickSend() {
        String message = messageView.getText().toString().trim();
        if (message.isEmpty()) {
            messageView.requestFocus();
            return;
        }
        String email = emailView.getText().toString().trim();
        String content = TextUtils.isEmpty(email) ? message : message + "\n\n" + email;

        // Disabling the button keeps a second tap from sending the same feedback twice while the
        // first request is pending.
        sendButton.setEnabled(false);
        new FeedbackApi(content).execute(response -> {
            sendButton.setEnabled(true);
            if (response.isSuccess()) {
                ToastUtils.show(R.string.toast_feedback_sent);
                finish();
            } else {
                ToastUtils.show(response.status.message);
            }
        }, error -> {
            sendButton.setEnabled(true);
            ToastUtils.show(R.string.toast_network_failed);
        });
    }
}
