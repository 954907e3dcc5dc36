/*
 * Binds SignUpSelectFragment's views from an inflated layout and clears them again. The
 * constructor looks up the renderer, its layout and the three buttons, and it throws if any id is
 * missing or of the wrong type. It routes clicks on each button to the fragment's onClick and
 * fills loginButtons with the same three views. unbind reverses all of this once, using its own
 * button references to detach the listeners after the fragment's fields are nulled.
 */
package live.vvid.fragment.signin;

import android.support.annotation.CallSuper;
import android.support.annotation.UiThread;
import android.view.View;

import butterknife.Unbinder;
import butterknife.internal.DebouncingOnClickListener;
import butterknife.internal.Utils;

import live.vvid.R;
import live.vvid.widget.PercentFrameLayout;

import org.webrtc.SurfaceViewRenderer;

public class SignUpSelectFragment_ViewBinding implements Unbinder {
  /**
   * Null after unbind, which also makes a second unbind throw.
   */
  private SignUpSelectFragment target;

  /**
   * Held only so that unbind can detach the click listener.
   */
  private View facebookButton;

  private View emailButton;

  private View googleButton;

  @UiThread
  public SignUpSelectFragment_ViewBinding(final SignUpSelectFragment target, View source) {
    this.target = target;

    View view;
    // findRequiredViewAsType throws if the id is missing or the view is not of the given class.
    // The quoted text names the member in that error.
    target.localRender = Utils.findRequiredViewAsType(source, R.id.local_video_view, "field 'localRender'", SurfaceViewRenderer.class);
    target.localRenderLayout = Utils.findRequiredViewAsType(source, R.id.local_video_layout, "field 'localRenderLayout'", PercentFrameLayout.class);
    view = Utils.findRequiredView(source, R.id.btn_facebook, "method 'onClick'");
    facebookButton = view;
    // ButterKnife's debouncing listener drops a click that arrives right after another one. This
    // is in addition to the one-second disable done in onClick.
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View clicked) {
        target.onClick(clicked);
      }
    });
    view = Utils.findRequiredView(source, R.id.btn_email, "method 'onClick'");
    emailButton = view;
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View clicked) {
        target.onClick(clicked);
      }
    });
    view = Utils.findRequiredView(source, R.id.btn_google, "method 'onClick'");
    googleButton = view;
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View clicked) {
        target.onClick(clicked);
      }
    });
    // Looks up the same three ids again, in the order facebook, email, google, to build the list
    // that onClick enables and disables.
    target.loginButtons = Utils.listOf(
        Utils.findRequiredView(source, R.id.btn_facebook, "field 'loginButtons'"), 
        Utils.findRequiredView(source, R.id.btn_email, "field 'loginButtons'"), 
        Utils.findRequiredView(source, R.id.btn_google, "field 'loginButtons'"));
  }

  @Override
  @CallSuper
  public void unbind() {
    final SignUpSelectFragment target = this.target;
    if (target == null) {
      throw new IllegalStateException("Bindings already cleared.");
    }
    // Cleared before the fields, so a second call throws instead of working on nulled state.
    this.target = null;

    target.localRender = null;
    target.localRenderLayout = null;
    target.loginButtons = null;

    // Removing the listeners stops a later click from reaching a fragment whose bound fields are
    // null.
    facebookButton.setOnClickListener(null);
    facebookButton = null;
    emailButton.setOnClickListener(null);
    emailButton = null;
    googleButton.setOnClickListener(null);
    googleButton = null;
  }
}
