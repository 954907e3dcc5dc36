/*
 * Shows a loading dialog with an optional message line. setMessage may be called before or after
 * the dialog is created: onCreate applies the stored message, and later calls update the view
 * directly.
 */
package live.vvid.widget;

import android.app.Dialog;
import android.content.Context;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.widget.TextView;

import live.vvid.R;

public class LoadingDialog extends Dialog {
	private String message;
	private TextView messageView;

	public LoadingDialog(Context context) {
		super(context, R.style.dialog_loaing);
	}

	public void setMessage(String message) {
		this.message = message;

		if (messageView != null) {
			messageView.setText(message);
		}
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.dialog_loading);
		messageView = findViewById(R.id.tv_message);

		// A null or empty message hides the text view entirely.
		if (TextUtils.isEmpty(message)) {
			messageView.setVisibility(View.GONE);
		} else {
			messageView.setVisibility(View.VISIBLE);
			messageView.setText(message);
		}
	}

	@Override
	public void dismiss() {
		try {
			// Any exception from the base dismiss is swallowed, so callers never see one.
			super.dismiss();
		} catch (Exception e) {}
	}
}
