/*
 * Links MainActivity's view fields to views found under a root view and sends clicks on the three
 * bottom buttons to onClickButton. unbind undoes both. Each lookup is a required one, so a missing
 * id or wrong view type stops binding with an exception that names the field. The three clickable
 * views are also kept in fields of their own, so their listeners can still be removed after the
 * activity's fields are cleared.
 */
package live.vvid.activity;

import android.support.annotation.CallSuper;
import android.support.annotation.UiThread;
import android.view.View;
import android.widget.ImageView;

import butterknife.Unbinder;
import butterknife.internal.DebouncingOnClickListener;
import butterknife.internal.Utils;

import live.vvid.R;
import live.vvid.widget.MainViewPager;
import live.vvid.widget.TToggleButton;

public class MainActivity_ViewBinding implements Unbinder {
  private MainActivity target;

  private View chatroomButtonWrapperView;
  private View matchStartGreyButtonView;
  private View historyButtonWrapperView;

  @UiThread
  public MainActivity_ViewBinding(MainActivity target) {
    // Uses the window's decor view as the root, so setContentView must already have run or the
    // required lookups fail.
    this(target, target.getWindow().getDecorView());
  }

  @UiThread
  public MainActivity_ViewBinding(final MainActivity target, View source) {
    this.target = target;

    View view;
    target.viewPager = Utils.findRequiredViewAsType(source, R.id.viewpager, "field 'viewPager'", MainViewPager.class);
    target.bottomButtonsWrapper = Utils.findRequiredView(source, R.id.v_bottom_buttons_wrapper, "field 'bottomButtonsWrapper'");
    target.naviBackgroundView = Utils.findRequiredView(source, R.id.v_navi_bg, "field 'naviBackgroundView'");
    view = Utils.findRequiredView(source, R.id.v_chatroom_button_wrapper, "field 'chatroomButtonWrapper' and method 'onClickButton'");
    target.chatroomButtonWrapper = view;
    chatroomButtonWrapperView = view;
    // ButterKnife's debouncing listener drops a click that follows another too quickly, so a
    // double tap reaches onClickButton once.
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View v) {
        target.onClickButton(v);
      }
    });
    target.chatroomButton = Utils.findRequiredViewAsType(source, R.id.iv_chatroom, "field 'chatroomButton'", TToggleButton.class);
    target.chatroomGreyButton = Utils.findRequiredViewAsType(source, R.id.iv_chatroom_grey, "field 'chatroomGreyButton'", ImageView.class);
    target.chatroomFocusView = Utils.findRequiredViewAsType(source, R.id.iv_chatroom_focus, "field 'chatroomFocusView'", ImageView.class);
    view = Utils.findRequiredView(source, R.id.iv_match_grey, "field 'matchStartGreyButton' and method 'onClickButton'");
    // castView checks that the found view is an ImageView and names the field if it is not.
    target.matchStartGreyButton = Utils.castView(view, R.id.iv_match_grey, "field 'matchStartGreyButton'", ImageView.class);
    matchStartGreyButtonView = view;
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View v) {
        target.onClickButton(v);
      }
    });
    view = Utils.findRequiredView(source, R.id.v_history_button_wrapper, "field 'historyButtonWrapper' and method 'onClickButton'");
    target.historyButtonWrapper = view;
    historyButtonWrapperView = view;
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View v) {
        target.onClickButton(v);
      }
    });
    target.historyButton = Utils.findRequiredViewAsType(source, R.id.iv_history, "field 'historyButton'", ImageView.class);
    target.historyGreyButton = Utils.findRequiredViewAsType(source, R.id.iv_history_grey, "field 'historyGreyButton'", ImageView.class);
    target.historyFocusView = Utils.findRequiredViewAsType(source, R.id.iv_history_focus, "field 'historyFocusView'", ImageView.class);
  }

  @Override
  @CallSuper
  public void unbind() {
    MainActivity target = this.target;
    // A second unbind throws, because the first one cleared target.
    if (target == null) throw new IllegalStateException("Bindings already cleared.");
    this.target = null;

    target.viewPager = null;
    target.bottomButtonsWrapper = null;
    target.naviBackgroundView = null;
    target.chatroomButtonWrapper = null;
    target.chatroomButton = null;
    target.chatroomGreyButton = null;
    target.chatroomFocusView = null;
    target.matchStartGreyButton = null;
    target.historyButtonWrapper = null;
    target.historyButton = null;
    target.historyGreyButton = null;
    target.historyFocusView = null;

    // Removing the listeners stops these views from keeping the activity reachable through their
    // click callbacks.
    chatroomButtonWrapperView.setOnClickListener(null);
    chatroomButtonWrapperView = null;
    matchStartGreyButtonView.setOnClickListener(null);
    matchStartGreyButtonView = null;
    historyButtonWrapperView.setOnClickListener(null);
    historyButtonWrapperView = null;
  }
}
