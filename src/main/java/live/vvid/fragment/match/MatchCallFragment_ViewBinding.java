/*
 * Binds MatchCallFragment's view fields to ids in the inflated layout. It also routes clicks on
 * five emoji buttons and an add-friend button to the fragment's handlers, and reverses all of this
 * in unbind. The bound fields cover local and remote video renderers with their layouts, call
 * controls, the matched user's profile and loading panels, emoji and preset panels, and two chat
 * bubbles. The six clickable views have no fragment field, so only this class keeps them, which
 * unbind needs to remove their listeners. Construct on the UI thread once per inflated view;
 * unbind is one-shot.
 */
package live.vvid.fragment.match;

import android.support.annotation.CallSuper;
import android.support.annotation.UiThread;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.ToggleButton;

import butterknife.Unbinder;
import butterknife.internal.DebouncingOnClickListener;
import butterknife.internal.Utils;

import com.yqritc.scalablevideoview.ScalableVideoView;

import live.vvid.R;
import live.vvid.widget.HeartFlakeView;
import live.vvid.widget.PercentFrameLayout;
import live.vvid.widget.RemoteCircleImageView;

import org.webrtc.SurfaceViewRenderer;

public class MatchCallFragment_ViewBinding implements Unbinder {
  /**
   * Null after unbind; that null is what makes a repeated unbind throw.
   */
  private MatchCallFragment fragment;

  /**
   * Like the other four emoji views, it is kept only so unbind can clear its listener; the
   * fragment gets no reference to it.
   */
  private View emojiButton01View;

  private View emojiButton02View;

  private View emojiButton03View;

  private View emojiButton04View;

  private View emojiButton05View;

  private View addFriendButtonView;

  @UiThread
  public MatchCallFragment_ViewBinding(final MatchCallFragment fragment, View source) {
    this.fragment = fragment;

    View view;
    // Each required lookup throws IllegalStateException naming the field when the id is absent or
    // its view is not the given class, so layout and fields must stay in step.
    fragment.extraVideo = Utils.findRequiredViewAsType(source, R.id.extra_video, "field 'extraVideo'", ScalableVideoView.class);
    fragment.localRender = Utils.findRequiredViewAsType(source, R.id.local_video_view, "field 'localRender'", SurfaceViewRenderer.class);
    fragment.remoteRender = Utils.findRequiredViewAsType(source, R.id.remote_video_view, "field 'remoteRender'", SurfaceViewRenderer.class);
    fragment.localRenderLayout = Utils.findRequiredViewAsType(source, R.id.local_video_layout, "field 'localRenderLayout'", PercentFrameLayout.class);
    fragment.remoteRenderLayout = Utils.findRequiredViewAsType(source, R.id.remote_video_layout, "field 'remoteRenderLayout'", PercentFrameLayout.class);
    fragment.localRenderWrapper = Utils.findRequiredViewAsType(source, R.id.local_video_wrapper, "field 'localRenderWrapper'", FrameLayout.class);
    fragment.switchCameraBtn = Utils.findRequiredViewAsType(source, R.id.switch_camera_btn, "field 'switchCameraBtn'", ImageButton.class);
    fragment.switchCameraCountdownTv = Utils.findRequiredViewAsType(source, R.id.switch_camera_countdown_tv, "field 'switchCameraCountdownTv'", TextView.class);
    // Untyped lookups like this one, and those for heartButton, swipeTipView, loadingView,
    // bottomButtonsWrapper and presetWrapper, accept any View subclass in the layout.
    fragment.streamingButtons = Utils.findRequiredView(source, R.id.v_matched_streaming, "field 'streamingButtons'");
    fragment.reportButton = Utils.findRequiredViewAsType(source, R.id.btn_report, "field 'reportButton'", ImageButton.class);
    fragment.heartButton = Utils.findRequiredView(source, R.id.ll_heart, "field 'heartButton'");
    fragment.heartImage = Utils.findRequiredViewAsType(source, R.id.iv_heart, "field 'heartImage'", ImageView.class);
    fragment.heartText = Utils.findRequiredViewAsType(source, R.id.tv_heart, "field 'heartText'", TextView.class);
    fragment.micToggleBtn = Utils.findRequiredViewAsType(source, R.id.tb_mic, "field 'micToggleBtn'", ToggleButton.class);
    fragment.presetBtn = Utils.findRequiredViewAsType(source, R.id.btn_preset, "field 'presetBtn'", ImageButton.class);
    fragment.heartFlakeView = Utils.findRequiredViewAsType(source, R.id.heart_flake, "field 'heartFlakeView'", HeartFlakeView.class);
    fragment.swipeTipView = Utils.findRequiredView(source, R.id.v_tip, "field 'swipeTipView'");
    // Both profile images must be RemoteCircleImageView in the layout, or binding fails at
    // construction.
    fragment.profileView = Utils.findRequiredViewAsType(source, R.id.iv_profile, "field 'profileView'", RemoteCircleImageView.class);
    fragment.nicknameView = Utils.findRequiredViewAsType(source, R.id.tv_nickname, "field 'nicknameView'", TextView.class);
    fragment.countryView = Utils.findRequiredViewAsType(source, R.id.tv_country, "field 'countryView'", TextView.class);
    fragment.likeCountView = Utils.findRequiredViewAsType(source, R.id.tv_like_count, "field 'likeCountView'", TextView.class);
    fragment.loadingView = Utils.findRequiredView(source, R.id.v_matched_loading, "field 'loadingView'");
    fragment.loadingProfileView = Utils.findRequiredViewAsType(source, R.id.iv_loading_profile, "field 'loadingProfileView'", RemoteCircleImageView.class);
    fragment.loadingMessageView = Utils.findRequiredViewAsType(source, R.id.tv_loading_message, "field 'loadingMessageView'", TextView.class);
    fragment.loadingCountryView = Utils.findRequiredViewAsType(source, R.id.tv_loading_country, "field 'loadingCountryView'", TextView.class);
    fragment.loadingLikeCountView = Utils.findRequiredViewAsType(source, R.id.tv_loading_thumbedup, "field 'loadingLikeCountView'", TextView.class);
    fragment.loadingTimeView = Utils.findRequiredViewAsType(source, R.id.tv_loading_time, "field 'loadingTimeView'", TextView.class);
    fragment.emojiGroup = Utils.findRequiredViewAsType(source, R.id.ll_emoji, "field 'emojiGroup'", LinearLayout.class);
    fragment.emojiButton = Utils.findRequiredViewAsType(source, R.id.btn_emoji, "field 'emojiButton'", ImageButton.class);
    fragment.bottomButtonsWrapper = Utils.findRequiredView(source, R.id.v_bottom_buttons_wrapper, "field 'bottomButtonsWrapper'");
    fragment.effectView = Utils.findRequiredViewAsType(source, R.id.iv_effect, "field 'effectView'", ImageView.class);
    fragment.presetWrapper = Utils.findRequiredView(source, R.id.preset_wrapper, "field 'presetWrapper'");
    fragment.presetList = Utils.findRequiredViewAsType(source, R.id.preset_list, "field 'presetList'", ListView.class);
    fragment.presetCloseBtn = Utils.findRequiredViewAsType(source, R.id.preset_close, "field 'presetCloseBtn'", ImageButton.class);
    fragment.bubbleMe = Utils.findRequiredViewAsType(source, R.id.bubble_me, "field 'bubbleMe'", TextView.class);
    fragment.bubbleYou = Utils.findRequiredViewAsType(source, R.id.bubble_you, "field 'bubbleYou'", TextView.class);
    // All five emoji buttons call the same onClickEmoji with the clicked view, so the handler has
    // to tell them apart from that argument.
    view = Utils.findRequiredView(source, R.id.btn_emoji_01, "method 'onClickEmoji'");
    emojiButton01View = view;
    // Debounced like every other listener here: a click on any debounced view blocks the others
    // until the main thread re-enables them.
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View p0) {
        fragment.onClickEmoji(p0);
      }
    });
    view = Utils.findRequiredView(source, R.id.btn_emoji_02, "method 'onClickEmoji'");
    emojiButton02View = view;
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View p0) {
        fragment.onClickEmoji(p0);
      }
    });
    view = Utils.findRequiredView(source, R.id.btn_emoji_03, "method 'onClickEmoji'");
    emojiButton03View = view;
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View p0) {
        fragment.onClickEmoji(p0);
      }
    });
    view = Utils.findRequiredView(source, R.id.btn_emoji_04, "method 'onClickEmoji'");
    emojiButton04View = view;
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View p0) {
        fragment.onClickEmoji(p0);
      }
    });
    view = Utils.findRequiredView(source, R.id.btn_emoji_05, "method 'onClickEmoji'");
    emojiButton05View = view;
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View p0) {
        fragment.onClickEmoji(p0);
      }
    });
    view = Utils.findRequiredView(source, R.id.btn_add_friend, "method 'onClickAddFriend'");
    addFriendButtonView = view;
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View p0) {
        // The clicked view is cast to the ImageButton parameter onClickAddFriend declares; a
        // different widget type in the layout throws at click time.
        fragment.onClickAddFriend(Utils.castParam(p0, "doClick", 0, "onClickAddFriend", 0, ImageButton.class));
      }
    });
  }

  @Override
  @CallSuper
  public void unbind() {
    // Throws on a second call instead of ignoring it, so callers must unbind at most once per
    // binding.
    MatchCallFragment fragment = this.fragment;
    if (fragment == null) {
      throw new IllegalStateException("Bindings already cleared.");
    }
    this.fragment = null;

    // Nulling every field stops the fragment from holding views of a layout that is being torn
    // down.
    fragment.extraVideo = null;
    fragment.localRender = null;
    fragment.remoteRender = null;
    fragment.localRenderLayout = null;
    fragment.remoteRenderLayout = null;
    fragment.localRenderWrapper = null;
    fragment.switchCameraBtn = null;
    fragment.switchCameraCountdownTv = null;
    fragment.streamingButtons = null;
    fragment.reportButton = null;
    fragment.heartButton = null;
    fragment.heartImage = null;
    fragment.heartText = null;
    fragment.micToggleBtn = null;
    fragment.presetBtn = null;
    fragment.heartFlakeView = null;
    fragment.swipeTipView = null;
    fragment.profileView = null;
    fragment.nicknameView = null;
    fragment.countryView = null;
    fragment.likeCountView = null;
    fragment.loadingView = null;
    fragment.loadingProfileView = null;
    fragment.loadingMessageView = null;
    fragment.loadingCountryView = null;
    fragment.loadingLikeCountView = null;
    fragment.loadingTimeView = null;
    fragment.emojiGroup = null;
    fragment.emojiButton = null;
    fragment.bottomButtonsWrapper = null;
    fragment.effectView = null;
    fragment.presetWrapper = null;
    fragment.presetList = null;
    fragment.presetCloseBtn = null;
    fragment.bubbleMe = null;
    fragment.bubbleYou = null;

    // The listener views must be detached as well, because their anonymous listeners still
    // reference the fragment.
    emojiButton01View.setOnClickListener(null);
    emojiButton01View = null;
    emojiButton02View.setOnClickListener(null);
    emojiButton02View = null;
    emojiButton03View.setOnClickListener(null);
    emojiButton03View = null;
    emojiButton04View.setOnClickListener(null);
    emojiButton04View = null;
    emojiButton05View.setOnClickListener(null);
    emojiButton05View = null;
    addFriendButtonView.setOnClickListener(null);
    addFriendButtonView = null;
  }
}
