/*
 * Connects a FeedbackActivity's views to its fields through ButterKnife's Utils lookups, and makes
 * the send button call onClickSend. unbind later sets those fields back to null and removes the
 * click listener. The two-argument constructor does the work, and the one-argument form searches
 * the activity window's decor view. A binding can be cleared only once.
 */
package live.vvid.activity;

import android.support.annotation.CallSuper;
import android.support.annotation.UiThread;
import android.view.View;
import android.widget.AutoCompleteTextView;
import android.widget.EditText;
import android.widget.ImageButton;

import butterknife.Unbinder;
import butterknife.internal.DebouncingOnClickListener;
import butterknife.internal.Utils;

import live.vvid.R;

public class FeedbackActivity_ViewBinding implements Unbinder {
  private FeedbackActivity target;

  /**
   * Held only so that unbind can remove the click listener from the same view it was set on.
   */
  private View sendButtonView;

  @UiThread
  public FeedbackActivity_ViewBinding(FeedbackActivity target) {
    this(target, target.getWindow().getDecorView());
  }

  @UiThread
  public FeedbackActivity_ViewBinding(final FeedbackActivity target, View source) {
    this.target = target;

    View view;
    // findRequiredView throws if btn_send is not in the source hierarchy, and the description
    // string names the field and method in that error.
    view = Utils.findRequiredView(source, R.id.btn_send, "field 'sendButton' and method 'onClickSend'");
    target.sendButton = Utils.castView(view, R.id.btn_send, "field 'sendButton'", ImageButton.class);
    sendButtonView = view;
    // ButterKnife's debouncing listener ignores rapid repeat clicks, so a quick double tap
    // normally sends once.
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View p0) {
        target.onClickSend();
      }
    });
    target.messageView = Utils.findRequiredViewAsType(source, R.id.et_message, "field 'messageView'", EditText.class);
    target.emailView = Utils.findRequiredViewAsType(source, R.id.et_email, "field 'emailView'", AutoCompleteTextView.class);
    target.emailBorder = Utils.findRequiredView(source, R.id.v_email_border, "field 'emailBorder'");
  }

  @Override
  @CallSuper
  public void unbind() {
    FeedbackActivity target = this.target;
    // target is cleared first, so a second unbind fails here instead of clearing fields again.
    if (target == null) throw new IllegalStateException("Bindings already cleared.");
    this.target = null;

    target.sendButton = null;
    target.messageView = null;
    target.emailView = null;
    target.emailBorder = null;

    sendButtonView.setOnClickListener(null);
    sendButtonView = null;
  }
}
