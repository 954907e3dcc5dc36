/*
 * Connects a ChatRoomFragment to its inflated layout. The constructor looks up each required view
 * by id, stores it in the fragment's fields, and attaches click listeners that call the fragment's
 * sendText, onClickPhotoButton, onClickCameraButton and onClickFindUser methods. The four
 * clickable views are also kept in this object so that unbind can detach their listeners. unbind
 * then nulls every fragment field and may run only once per binding.
 */
package live.vvid.fragment;

import android.support.annotation.CallSuper;
import android.support.annotation.UiThread;
import android.support.v4.widget.DrawerLayout;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.ImageButton;
import android.widget.ListView;
import android.widget.TextView;

import butterknife.Unbinder;
import butterknife.internal.DebouncingOnClickListener;
import butterknife.internal.Utils;

import live.vvid.R;

public class ChatRoomFragment_ViewBinding implements Unbinder {
  /**
   * The fragment whose fields are filled in. unbind sets it to null, which is how a second unbind
   * call is detected.
   */
  private ChatRoomFragment target;

  /**
   * These four views are held only so that unbind can remove the click listeners that the
   * constructor set.
   */
  private View sendButtonView;

  private View photoButtonView;

  private View cameraButtonView;

  private View findUserButtonView;

  @UiThread
  public ChatRoomFragment_ViewBinding(final ChatRoomFragment target, View source) {
    this.target = target;

    View view;
    // Each findRequired call throws IllegalStateException, naming the quoted field, when the id is
    // absent from source. The AsType variant also throws when the view has a different class. The
    // layout must therefore contain every id used here, with the expected view types.
    target.drawerLayout = Utils.findRequiredViewAsType(source, R.id.drawer_layout, "field 'drawerLayout'", DrawerLayout.class);
    target.leftDrawer = Utils.findRequiredViewAsType(source, R.id.left_drawer, "field 'leftDrawer'", FrameLayout.class);
    target.menuView = Utils.findRequiredView(source, R.id.iv_menu, "field 'menuView'");
    target.emptyView = Utils.findRequiredView(source, R.id.ll_empty, "field 'emptyView'");
    target.inputEditText = Utils.findRequiredViewAsType(source, R.id.message_write, "field 'inputEditText'", EditText.class);
    target.listView = Utils.findRequiredViewAsType(source, R.id.list_view, "field 'listView'", ListView.class);
    target.titleView = Utils.findRequiredViewAsType(source, R.id.tv_title, "field 'titleView'", TextView.class);
    target.inputLayout = Utils.findRequiredView(source, R.id.input_window, "field 'inputLayout'");
    // One lookup serves two purposes: the view becomes the sendButton field and the click target
    // for sendText. It is cast for the field and kept for unbind.
    view = Utils.findRequiredView(source, R.id.ib_message, "field 'sendButton' and method 'sendText'");
    target.sendButton = Utils.castView(view, R.id.ib_message, "field 'sendButton'", ImageButton.class);
    sendButtonView = view;
    // DebouncingOnClickListener suppresses rapid repeated clicks before it delegates to doClick,
    // so a quick double tap does not send twice.
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View v) {
        target.sendText();
      }
    });
    view = Utils.findRequiredView(source, R.id.ib_photo, "field 'photoButton' and method 'onClickPhotoButton'");
    target.photoButton = Utils.castView(view, R.id.ib_photo, "field 'photoButton'", ImageButton.class);
    photoButtonView = view;
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View v) {
        target.onClickPhotoButton();
      }
    });
    view = Utils.findRequiredView(source, R.id.ib_camera, "field 'cameraButton' and method 'onClickCameraButton'");
    target.cameraButton = Utils.castView(view, R.id.ib_camera, "field 'cameraButton'", ImageButton.class);
    cameraButtonView = view;
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View v) {
        target.onClickCameraButton();
      }
    });
    target.photoSelectView = Utils.findRequiredView(source, R.id.v_photo_list, "field 'photoSelectView'");
    target.photoListView = Utils.findRequiredViewAsType(source, R.id.rv_photo_list, "field 'photoListView'", RecyclerView.class);
    // The find-user button gets only a click handler. No fragment field receives it, so this
    // binding is the only holder of the view.
    view = Utils.findRequiredView(source, R.id.btn_find_user, "method 'onClickFindUser'");
    findUserButtonView = view;
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View v) {
        target.onClickFindUser();
      }
    });
  }

  @Override
  @CallSuper
  public void unbind() {
    ChatRoomFragment target = this.target;
    // A second unbind call throws here. Clearing target before the fields is what makes this check
    // work.
    if (target == null) throw new IllegalStateException("Bindings already cleared.");
    this.target = null;

    target.drawerLayout = null;
    target.leftDrawer = null;
    target.menuView = null;
    target.emptyView = null;
    target.inputEditText = null;
    target.listView = null;
    target.titleView = null;
    target.inputLayout = null;
    target.sendButton = null;
    target.photoButton = null;
    target.cameraButton = null;
    target.photoSelectView = null;
    target.photoListView = null;

    // Removing the listeners drops the views' references to the anonymous listeners, which capture
    // the fragment.
    sendButtonView.setOnClickListener(null);
    sendButtonView = null;
    photoButtonView.setOnClickListener(null);
    photoButtonView = null;
    cameraButtonView.setOnClickListener(null);
    cameraButtonView = null;
    findUserButtonView.setOnClickListener(null);
    findUserButtonView = null;
  }
}
