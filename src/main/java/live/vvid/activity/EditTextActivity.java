/*
 * The caller starts this screen for a result with the intent from newIntent, which fills the
 * title, hint and starting text extras. onCreate copies those extras into the views, and the
 * result goes back through setResult before finish.
 */
package live.vvid.activity;

import android.content.Intent;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.widget.EditText;
import android.widget.TextView;

import live.vvid.R;
import live.vvid.application.GlobalApplication;

/**
 * Edits one line of text. Done hands the text back as the "result" extra; close leaves without a
 * result.
 */
public class EditTextActivity extends BaseActivity {

    public static Intent newIntent(String title, String hint, String text) {
        Intent intent = new Intent(GlobalApplication.context, EditTextActivity.class);
        intent.putExtra("title", title);
        intent.putExtra("hint", hint);
        intent.putExtra("text", text);
        return intent;
    }

    @Override
    protected void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_edit_text);

        ((TextView) findViewById(R.id.tv_title)).setText(getIntent().getStringExtra("title"));
        EditText editText = findViewById(R.id.et_text);
        editText.setHint(getIntent().getStringExtra("hint"));
        editText.setText(getIntent().getStringExtra("text"));

        findViewById(R.id.btn_close).setOnClickListener(v -> finish());
        findViewById(R.id.btn_done).setOnClickListener(v -> {
            // The text is trimmed, so "  Sam " comes back as "Sam" and a field of spaces comes
            // back empty. Close never calls setResult, so the caller sees RESULT_CANCELED.
            setResult(RESULT_OK, new Intent().putExtra("result", editText.getText().toString().trim()));
            finish();
        });
    }
}
