/*
 * Hosts the main screen: a four-page pager (chat room, chat room list, home, history) whose
 * fragments are taken from the fragment manager on recreation or created fresh, with a bottom
 * button bar that slides and fades as the pages scroll. Page changes, bottom button clicks, back
 * presses, fragment callbacks and EventBus events move between pages and bind or unbind the chat
 * shown in the chat room fragment. onCreate also sends the push token, shows the first-run tip
 * and, when a stored user exists, builds a Google API client. That client sends one recent
 * location and reads an app invite deep link to open a chat room. Each resume reloads the user
 * profile, which refreshes navigation and penalty state, and loads settings to decide whether to
 * show an update dialog.
 */
package live.vvid.activity;

import android.app.Activity;
import android.content.Intent;
import android.location.Location;
import android.net.Uri;
import android.os.Bundle;
import android.os.SystemClock;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentStatePagerAdapter;
import android.support.v4.view.ViewPager;
import android.support.v4.widget.DrawerLayout;
import android.view.View;
import android.view.ViewTreeObserver;
import android.view.inputmethod.InputMethodManager;
import android.widget.ImageView;

import butterknife.BindView;
import butterknife.OnClick;

import com.google.android.gms.ads.MobileAds;
import com.google.android.gms.appinvite.AppInvite;
import com.google.android.gms.appinvite.AppInviteInvitationResult;
import com.google.android.gms.appinvite.AppInviteReferral;
import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.common.api.Result;
import com.google.android.gms.common.api.ResultCallback;
import com.google.android.gms.location.LocationListener;
import com.google.android.gms.location.LocationRequest;
import com.google.android.gms.location.LocationServices;
import com.google.firebase.iid.FirebaseInstanceId;

import java.net.URI;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import live.vvid.R;
import live.vvid.api.LocateApi;
import live.vvid.api.PushTokenApi;
import live.vvid.api.UserProfile;
import live.vvid.application.GlobalApplication;
import live.vvid.event.ChatRoomCreatedEvent;
import live.vvid.event.ChatRoomListChangedEvent;
import live.vvid.event.LoginRequiredEvent;
import live.vvid.event.LogoutEvent;
import live.vvid.event.ProfileSavedEvent;
import live.vvid.config2.SettingsManager;
import live.vvid.fragment.ChatRoomFragment;
import live.vvid.fragment.ChatRoomListFragment;
import live.vvid.fragment.HistoryFragment;
import live.vvid.fragment.HomeFragment;
import live.vvid.fragment.dialog.HomeTipDialogFragment;
import live.vvid.fragment.dialog.MyProfileDialogFragment;
import live.vvid.model.Chat;
import live.vvid.model.User;
import live.vvid.model.UserPenalty;
import live.vvid.prefs.LocalUserStore;
import live.vvid.session.SignalingClient;
import live.vvid.session.UserQueue;
import live.vvid.util.AnalyticsLogger;
import live.vvid.util.DialogUtil;
import live.vvid.util.DimenUtils;
import live.vvid.util.Logger;
import live.vvid.widget.MainViewPager;
import live.vvid.widget.TToggleButton;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;

public class MainActivity extends BaseActivity implements GoogleApiClient.ConnectionCallbacks,
    GoogleApiClient.OnConnectionFailedListener, LocationListener,
    ChatRoomFragment.MenuStateListener,
    ChatRoomListFragment.ChatRoomSelectListener,
    MyProfileDialogFragment.DialogListener {
  /**
   * Static, so it outlives this activity instance; refreshNavState shows the warning dialog only
   * while this is still null and then sets it.
   */
  private static Date warnedDate;
  /**
   * Static guard so the notification list opens once while the user stays penalized;
   * refreshNavState resets it to false whenever no penalty is found.
   */
  private static boolean notificationShown = false;

  @BindView(R.id.viewpager) MainViewPager viewPager;
  @BindView(R.id.v_bottom_buttons_wrapper) View bottomButtonsWrapper;
  @BindView(R.id.v_navi_bg) View naviBackgroundView;
  @BindView(R.id.v_chatroom_button_wrapper) View chatroomButtonWrapper;
  @BindView(R.id.iv_chatroom) TToggleButton chatroomButton;
  @BindView(R.id.iv_chatroom_grey) ImageView chatroomGreyButton;
  @BindView(R.id.iv_chatroom_focus) ImageView chatroomFocusView;
  @BindView(R.id.iv_match_grey) ImageView matchStartGreyButton;
  @BindView(R.id.v_history_button_wrapper) View historyButtonWrapper;
  @BindView(R.id.iv_history) ImageView historyButton;
  @BindView(R.id.iv_history_grey) ImageView historyGreyButton;
  @BindView(R.id.iv_history_focus) ImageView historyFocusView;

  /**
   * Captured once in the first pre-draw pass. Start values are the laid-out positions seen on the
   * home page; the chat room and history End values place those buttons on either side of the
   * match button.
   */
  private float chatroomStartX;
  private float chatroomEndX;
  private float matchStartX;
  private float historyStartX;
  private float historyEndX;
  private float naviStartX;
  /**
   * Set by hideBottomNav and showBottomNav; while true, back on the home page closes the beauty
   * filter panel and refreshNavState keeps swiping locked.
   */
  private boolean bottomNavHidden;

  private LocationRequest locationRequest;

  /**
   * onCreate fixes the page order: 0 chat room, 1 chat room list, 2 home, 3 history. Every page
   * index used in this class depends on that order.
   */
  final ArrayList<Fragment> fragments = new ArrayList<>();
  private GoogleApiClient googleApiClient;
  private ChatRoomFragment chatRoomFragment;
  private ChatRoomListFragment chatRoomListFragment;
  private HomeFragment homeFragment;
  private HistoryFragment historyFragment;

  public static Intent createIntent() {
    return new Intent(GlobalApplication.instance, MainActivity.class);
  }

  @Override public void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);
    MobileAds.initialize(
        getApplicationContext(),
        "ca-app-pub-0000000000000000~0000000000"
    );
    setContentView(R.layout.activity_main);

    // After recreation the fragment manager has already restored the pager's fragments, so they
    // are matched by type and reused, keeping the fields on the instances the manager holds.
    if (savedInstanceState != null) {
      List<Fragment> existingFragments = getSupportFragmentManager().getFragments();
      for (Fragment fragment : existingFragments) {
        if (fragment instanceof ChatRoomFragment) {
          chatRoomFragment = (ChatRoomFragment) fragment;
        } else if (fragment instanceof ChatRoomListFragment) {
          chatRoomListFragment = (ChatRoomListFragment) fragment;
        } else if (fragment instanceof HomeFragment) {
          homeFragment = (HomeFragment) fragment;
        } else if (fragment instanceof HistoryFragment) {
          historyFragment = (HistoryFragment) fragment;
        }
      }
    }

    // Any type that was not restored, including every type on a first launch, gets a new instance.
    if (chatRoomFragment == null) {
      chatRoomFragment = (ChatRoomFragment) ChatRoomFragment.newInstance();
    }
    if (chatRoomListFragment == null) {
      chatRoomListFragment = (ChatRoomListFragment) ChatRoomListFragment.newInstance();
    }
    if (homeFragment == null) {
      homeFragment = (HomeFragment) HomeFragment.newInstance();
    }
    if (historyFragment == null) {
      historyFragment = (HistoryFragment) HistoryFragment.newInstance();
    }

    this.fragments.add(chatRoomFragment);
    this.fragments.add(chatRoomListFragment);
    this.fragments.add(homeFragment);
    this.fragments.add(historyFragment);

    // getItem returns the list's instances instead of creating new ones, so the fragments the
    // fields point at are the ones the pager shows.
    viewPager.setAdapter(new FragmentStatePagerAdapter(getSupportFragmentManager()) {
      @Override public Fragment getItem(int position) {
        return fragments.get(position);
      }

      @Override public int getCount() {
        return fragments.size();
      }
    });
    // A limit of 4 with four pages keeps every page's fragment alive, so calls on any fragment
    // field reach a fragment that is still created.
    viewPager.setOffscreenPageLimit(4);
    // Opens on home (index 2) with no animation.
    viewPager.setCurrentItem(2, false);
    viewPager.addOnPageChangeListener(new ViewPager.OnPageChangeListener() {
      private int scrollState;

      @Override public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
        applyPageOffset(position, positionOffset, positionOffsetPixels);
        // Any scroll hides the soft keyboard, so it does not stay open over the next page.
        InputMethodManager imm = ((InputMethodManager) getSystemService(Activity.INPUT_METHOD_SERVICE));
        imm.hideSoftInputFromWindow(viewPager.getWindowToken(), 0);

        // position 0 means the pair being scrolled is chat room and list. When a user drag has
        // begun, a chat the list marked as selected is bound into the chat room and the selection
        // is cleared, so it is bound only once.
        if (scrollState == ViewPager.SCROLL_STATE_DRAGGING && position == 0) {
          Chat selectedChat = chatRoomListFragment.getSelectedChat();
          if (selectedChat != null) {
            chatRoomListFragment.setSelectedChat(null);
            chatRoomFragment.bindRoom(selectedChat);
          }
        }
      }

      @Override public void onPageSelected(int position) {
        // Runs on every page selection, not only at startup.
        SignalingClient.getInstance().connect();

        String screenName = null;
        if (position == 0) {
          screenName = "chatRoom";
        } else if (position == 1) {
          screenName = "chatRoomList";
          // Selecting the list reloads the rooms and unbinds the chat room, so going back to page
          // 0 does not show the previous room.
          chatRoomListFragment.loadChatRooms();
          chatRoomFragment.bindRoom(null);
        } else if (position == 2) {
          screenName = "home";
          // Reloading the profile also refreshes the bottom bar and the penalty state through
          // refreshNavState.
          loadUserState();
        } else if (position == 3) {
          screenName = "history";
          historyFragment.reload();
        }

        if (screenName != null) {
          analytics.setCurrentScreen(MainActivity.this, screenName, null);
        }
      }

      @Override public void onPageScrollStateChanged(int state) {
        scrollState = state;
      }
    });
    SignalingClient.getInstance().connect();

    // getX and getWidth return 0 before layout, so positions are read in the first pre-draw pass.
    // The listener removes itself so the values are captured once. Example: match button at X 500
    // px, wrapper 120 px wide, 10 dp = 30 px, so chatroomEndX = 500 - 30 - 120 = 350.
    chatroomButton.getViewTreeObserver().addOnPreDrawListener(
        new ViewTreeObserver.OnPreDrawListener() {
      @Override public boolean onPreDraw() {
        chatroomButton.getViewTreeObserver().removeOnPreDrawListener(this);

        chatroomStartX = chatroomButtonWrapper.getX();
        matchStartX = matchStartGreyButton.getX();
        historyStartX = historyButtonWrapper.getX();
        naviStartX = naviBackgroundView.getX();

        chatroomEndX = matchStartX - DimenUtils.dpToPx(10.0f) -
            chatroomButtonWrapper.getWidth();

        // Example: match button at X 500 px and 150 px wide, 10 dp = 30 px, so historyEndX = 500 +
        // 150 + 30 = 680.
        historyEndX = matchStartX + matchStartGreyButton.getWidth() +
            DimenUtils.dpToPx(10.0f);
        // Returning false cancels drawing of this one frame; the next frame draws with the
        // listener already gone.
        return false;
      }
    });

    // The token is sent only when Firebase already has one.
    if (FirebaseInstanceId.getInstance().getToken() != null) {
      new PushTokenApi().execute(null, null);
    }

    // The flag is cleared before the dialog is shown, so the tip appears only on the first launch.
    if (LocalUserStore.getInstance().isFirstExecution()) {
      LocalUserStore.getInstance().setFirstExecution(false);
      HomeTipDialogFragment.newInstance().show(getSupportFragmentManager(), "home_tip_dlg");
    }

    // With no stored user the API client is never built and googleApiClient stays null;
    // onLocationChanged checks for that.
    if (LocalUserStore.getInstance().getUser() == null) {
      DialogUtil.showSessionExpiredDialog(this);
    } else {
      // enableAutoManage ties connecting and disconnecting to this activity and sends connection
      // failures to onConnectionFailed. onConnected then starts location requests.
      googleApiClient = new GoogleApiClient
          .Builder(GlobalApplication.instance)
          .enableAutoManage(this, this)
          .addConnectionCallbacks(this)
          .addApi(LocationServices.API)
          .addApi(AppInvite.API)
          .build();


      // Passing false keeps the invitation from launching its deep link on its own; the result is
      // handled in the callback below.
      AppInvite.AppInviteApi.getInvitation(googleApiClient, this, false)
          .setResultCallback(
              new ResultCallback() {
                @Override public void onResult(@NonNull Result result) {
                  handleInvitation((AppInviteInvitationResult) result);
                }

                public void handleInvitation(@NonNull AppInviteInvitationResult result) {
                  if (result.getStatus().isSuccess()) {
                    Intent intent = result.getInvitationIntent();
                    String deepLink = AppInviteReferral.getDeepLink(intent);
                    // Example: a link whose host is "chat" and whose path is "/123" gives room id
                    // 123 once substring(1) drops the leading slash. Any other host is not
                    // handled.
                    URI uri = URI.create(deepLink);

                    String host = uri.getHost();
                    if ("chat".equals(host)) {
                      int roomId = Integer.parseInt(uri.getPath().substring(1));

                      // Waits 3000 ms on the shared main handler, then looks the room up in the
                      // list fragment.
                      GlobalApplication.handler.postDelayed(() -> {
                        // Show invited chat room.
                        chatRoomListFragment.setSelectedChat(null);
                        Chat room = chatRoomListFragment.findChatRoomById(roomId);
                        chatRoomFragment.bindRoom(room);

                        if (room == null) {
                          // Show room list if user doesn't entered the room yet.
                          viewPager.setCurrentItem(1);
                        } else {
                          // Just show current room.
                          viewPager.setCurrentItem(0);
                        }
                      }, 3000);
                    }
                  } else {
                    Logger.debug("getInvitation: no deep link found.");
                  }
                }
              });
    }
  }

  @Override protected void onResume() {
    super.onResume();
    loadUserState();
    UserQueue.getInstance().refresh();

    // Settings load asynchronously. minVersionCode and maxVersionCode are compared with the
    // literal 44, the same value loadUserState reports as version_code. Example: min 45 gives the
    // forced, non-cancelable dialog; min 40 with max 46 gives the optional one; min 40 with max 44
    // shows nothing.
    SettingsManager.INSTANCE.loadSettings(() -> {
      // If min required version is greater than current version, then do update.
      // If recommended version is greater than current, then show update dialog.
      if (SettingsManager.INSTANCE.minVersionCode > 44) {
        showUpdateDialog(getString(R.string.goto_market_update_force), false);
      } else if (SettingsManager.INSTANCE.maxVersionCode > 44) {
        showUpdateDialog(getString(R.string.goto_market_update), true);
      }
    });
  }

  @Override public void onBackPressed() {
    // On the chat room page, back goes to the fragment first. Only if the fragment does not
    // consume it does the pager move to the list and allow both swipe directions again, since the
    // drawer may have locked them.
    int curTab = viewPager.getCurrentItem();
    if (curTab == 0) {
      if (!chatRoomFragment.onBackPressed()) {
        viewPager.setCurrentItem(1, true);
        viewPager.setAllowedDirection(MainViewPager.SwipeDirection.BOTH);
      }
    } else if (curTab == 1 || curTab == 3){
      // List and history both return to home.
      viewPager.setCurrentItem(2, true);
      viewPager.setAllowedDirection(MainViewPager.SwipeDirection.BOTH);
    } else {
      // On home, while the bottom bar is hidden, back closes the beauty filter panel instead of
      // leaving the activity.
      if (bottomNavHidden) {
        homeFragment.hideBeautyFilterPanel();
      } else {
        super.onBackPressed();
      }
    }
  }

  @OnClick({
      R.id.v_chatroom_button_wrapper,
      R.id.iv_match_grey,
      R.id.v_history_button_wrapper
  })
  public void onClickButton(View view) {
    int id = view.getId();
    if (id == R.id.v_chatroom_button_wrapper) {
      AnalyticsLogger.logButtonEvent(analytics, "home_bottom_chatroom");
      viewPager.setCurrentItem(1, true);
    } else if (id ==R.id.iv_match_grey) {
      AnalyticsLogger.logButtonEvent(analytics, "home_bottom_home");
      viewPager.setCurrentItem(2, true);
    } else if (id == R.id.v_history_button_wrapper) {
      AnalyticsLogger.logButtonEvent(analytics, "home_bottom_history");
      viewPager.setCurrentItem(3, true);
    }
  }

  @Subscribe(threadMode = ThreadMode.MAIN)
  public void onChatRoomCreatedEvent(ChatRoomCreatedEvent event) {
    // Jumps to the chat room page without animation before binding the new room.
    viewPager.setCurrentItem(0, false);
    chatRoomFragment.bindRoom(event.model);
  }

  @Subscribe(threadMode = ThreadMode.MAIN)
  public void onChatRoomListChangedEvent(ChatRoomListChangedEvent event) {
    // Returns to the list and unbinds the room shown in the chat room fragment.
    viewPager.setCurrentItem(1, true);
    chatRoomFragment.bindRoom(null);
  }

  @Subscribe(threadMode = ThreadMode.MAIN)
  public void onLoginRequiredEvent(LoginRequiredEvent event) {
    DialogUtil.showSessionExpiredDialog(this);
  }

  @Subscribe
  public void onLogout(LogoutEvent _e) {
    finish();
  }

  /**
   * Moves and fades the bottom buttons in step with the pager. positionOffset runs from 0 to
   * 1 between page position and position + 1.
   */
  private void applyPageOffset(int position, float positionOffset, int positionOffsetPixels) {
    // Every view in the bar is made visible again on each scroll step.
    chatroomButtonWrapper.setVisibility(View.VISIBLE);
    historyButtonWrapper.setVisibility(View.VISIBLE);
    matchStartGreyButton.setVisibility(View.VISIBLE);
    naviBackgroundView.setVisibility(View.VISIBLE);

    // Scrolling between chat room and list: the bar keeps its End layout but is shifted right by
    // the pager width minus the scrolled pixels, so it moves with the list page. Example: width
    // 1080, 270 px scrolled, chatroomEndX 350, so X = 350 + 810 = 1160.
    if (position == 0) {
      chatroomButtonWrapper.setX(chatroomEndX + viewPager.getWidth() - positionOffsetPixels);
      chatroomGreyButton.setAlpha(1.0f);
      chatroomButton.setAlpha(0);
      chatroomFocusView.setAlpha(1.0f);
      findViewById(R.id.view_filter).setAlpha(0.0f);

      matchStartGreyButton.setX(matchStartX + viewPager.getWidth() - positionOffsetPixels);
      matchStartGreyButton.setAlpha(1.0f);

      historyButtonWrapper.setX(historyEndX + viewPager.getWidth() - positionOffsetPixels);
      historyGreyButton.setAlpha(1.0f);
      historyButton.setAlpha(0);
      historyFocusView.setAlpha(0);

      naviBackgroundView.setX(naviStartX + viewPager.getWidth() - positionOffsetPixels);
    } else if (position == 1) {
      // Between list and home the X blends from End at offset 0 to Start at offset 1. Example:
      // offset 0.25, start 100, end 350, so 100 × 0.25 + 350 × 0.75 = 287.5. The grey and colored
      // icons cross-fade with the same offset.
      chatroomButtonWrapper.setX((chatroomStartX * positionOffset) + (chatroomEndX * (1 - positionOffset)));
      chatroomGreyButton.setAlpha(1.0f - positionOffset);
      chatroomButton.setAlpha(positionOffset);
      chatroomFocusView.setAlpha(1.0f - positionOffset);
      findViewById(R.id.view_filter).setAlpha(positionOffset);

      matchStartGreyButton.setAlpha(1.0f - positionOffset);

      historyButtonWrapper.setX((historyStartX * positionOffset) + (historyEndX * (1 - positionOffset)));
      historyGreyButton.setAlpha(1.0f - positionOffset);
      historyButton.setAlpha(positionOffset);
      historyFocusView.setAlpha(0);

      naviBackgroundView.setAlpha(1 - positionOffset);
    } else if (position == 2) {
      // Between home and history it is the mirror case: from Start at offset 0 to End at offset 1,
      // and the history focus view fades in as the offset grows.
      chatroomButtonWrapper.setX((chatroomEndX * positionOffset) + (chatroomStartX * (1 - positionOffset)));
      chatroomGreyButton.setAlpha(positionOffset);
      chatroomButton.setAlpha(1.0f - positionOffset);
      chatroomFocusView.setAlpha(0);
      findViewById(R.id.view_filter).setAlpha(1.0f - positionOffset);

      matchStartGreyButton.setAlpha(positionOffset);

      historyButtonWrapper.setX((historyEndX * positionOffset) + (historyStartX * (1 - positionOffset)));
      historyGreyButton.setAlpha(positionOffset);
      historyButton.setAlpha(1.0f - positionOffset);
      historyFocusView.setAlpha(positionOffset);

      naviBackgroundView.setAlpha(positionOffset);
    }
  }

  @Override public void onCloseRequested() {
    // A close request from the chat room returns to the list with animation.
    viewPager.setCurrentItem(1, true);
  }

  @Override public void onMenuStateChanged(boolean drawerHidden, int drawerState) {
    Logger.debug("MainActivity.onMenuStateChanged => " + drawerHidden + ", " + drawerState);
    // Swiping is allowed only when the chat room's drawer is hidden and idle; any other drawer
    // state locks the pager.
    if (drawerHidden && drawerState == DrawerLayout.STATE_IDLE) {
      viewPager.setAllowedDirection(MainViewPager.SwipeDirection.BOTH);
    } else {
      viewPager.setAllowedDirection(MainViewPager.SwipeDirection.NONE);
    }
  }

  @Override public void onChatRoomSelected(Chat chatRoom) {
    // Reset unread count.
    chatRoom.unreadCount = 0;
    // Moves to the chat room page with animation before binding the chosen room.
    viewPager.setCurrentItem(0, true);
    chatRoomFragment.bindRoom(chatRoom);
  }

  @Override public void onDialogShown() {
    // Profile dialog: the bar fades out over 250 ms, the home fragment is told, and the analytics
    // screen becomes the dialog. onDialogDismissed reverses each step and records the home screen.
    bottomButtonsWrapper.animate().alpha(0).setDuration(250).start();
    homeFragment.onDialogShown();
    analytics.setCurrentScreen(this, "my_profile_dialog", null);
  }

  @Override public void onDialogDismissed() {
    bottomButtonsWrapper.animate().alpha(1).setDuration(250).start();
    homeFragment.onDialogDismissed();
    analytics.setCurrentScreen(this, "home", null);
  }

  @Override public void onConnectionFailed(@NonNull ConnectionResult connectionResult) {
  }

  @Override public void onConnected(@Nullable Bundle bundle) {
    // Once connected, requests balanced-power updates every 5000 ms, which arrive in
    // onLocationChanged.
    locationRequest = LocationRequest.create();
    locationRequest.setPriority(LocationRequest.PRIORITY_BALANCED_POWER_ACCURACY);
    locationRequest.setInterval(5000);

    LocationServices.FusedLocationApi.requestLocationUpdates(
        googleApiClient,
        locationRequest, this);
  }

  @Override public void onConnectionSuspended(int i) {
  }

  @Override public void onLocationChanged(Location location) {
    // Updates that arrive when the client is missing or not connected are dropped.
    if (googleApiClient == null || !googleApiClient.isConnected()) return;

    long locationNanos = location.getElapsedRealtimeNanos();
    long nowNanos = SystemClock.elapsedRealtimeNanos();

    Logger.debug("location update =>> " + location);
    // A fix is accepted only if it is under one second old (1,000,000,000 ns) and its accuracy
    // radius is below 500 m. Example: 0.3 s old at 80 m is sent; 2 s old waits for a later update.
    // Updates stop first, so at most one fix is sent per request.
    if ((nowNanos - locationNanos) < 1000000000L && location.getAccuracy() < 500.0f) {
      LocationServices.FusedLocationApi.removeLocationUpdates(googleApiClient, MainActivity.this);
      new LocateApi(location).execute(response -> { }, error -> { });
    }
  }

  /**
   * Locks swiping, then slides the bar down by moveOffset pixels while fading it out over 200 ms.
   * showBottomNav reverses each step.
   */
  public void hideBottomNav(int moveOffset) {
    bottomNavHidden = true;
    viewPager.setAllowedDirection(MainViewPager.SwipeDirection.NONE);
    bottomButtonsWrapper.animate().setDuration(200).translationY(moveOffset).alpha(0.0f).start();
  }

  public void showBottomNav() {
    bottomNavHidden = false;
    viewPager.setAllowedDirection(MainViewPager.SwipeDirection.BOTH);
    bottomButtonsWrapper.animate().setDuration(200).translationY(0).alpha(1.0f).start();
  }

  public void setChatroomChecked(boolean checked) {
    chatroomButton.setChecked(checked);
  }

  /**
   * A penalized user gets no bottom bar and no swiping. Otherwise swiping is blocked only while
   * the bar is hidden.
   */
  public void refreshNavState() {
    boolean penalized = LocalUserStore.getInstance().isPenalized();
    bottomButtonsWrapper.setVisibility(penalized ? View.GONE : View.VISIBLE);
    viewPager.setAllowedDirection(penalized || bottomNavHidden ? MainViewPager.SwipeDirection.NONE : MainViewPager.SwipeDirection.BOTH);

    if (!penalized) {
      notificationShown = false;
      UserPenalty penalty = LocalUserStore.getInstance().getPenalty();
      if (penalty != null && penalty.warned) {
        if (warnedDate == null) {
          // Show only in this session.
          warnedDate = penalty.warnExpireAt;
          DialogUtil.showTitledMessageDialog(getString(R.string.dlg_warned_title), getString(R.string.dlg_warned_msg));
        }
      }
    } else if (!notificationShown) {
      startActivity(NotificationListActivity.newIntent(true));
      notificationShown = true;
    }
  }

  /**
   * On success it sends the stored user's fields to analytics, refreshes the navigation state and
   * posts ProfileSavedEvent. Status -540 posts LoginRequiredEvent, which onLoginRequiredEvent
   * turns into the session-expired dialog. Any other failed status posts nothing, while the error
   * callback still posts ProfileSavedEvent.
   */
  private void loadUserState() {
    new UserProfile().execute(apiResponse -> {
      if (apiResponse.isSuccess()) {
        User me = LocalUserStore.getInstance().getUser();
        if (me != null) {
          if (me.gender != null) {
            analytics.setUserProperty("vvid_gender", me.gender.toString());
          }
          analytics.setUserProperty("vvid_birthyear", "" + me.birthYear);
          analytics.setUserProperty("vvid_country", "" + me.country);
        }
        String versionStr = "44";
        analytics.setUserProperty("version_code", versionStr);

        refreshNavState();

        EventBus.getDefault().post(new ProfileSavedEvent());
      } else if (apiResponse.status.code == -540) {
        EventBus.getDefault().post(new LoginRequiredEvent());
      }
    }, errorResponse -> {
      EventBus.getDefault().post(new ProfileSavedEvent());
    });
  }

  private void showUpdateDialog(String msg, boolean cancelable) {
    // A cancelable dialog gets a cancel button as the neutral choice; the forced dialog passes
    // null for that label.
    String neutralMsg = cancelable ? getString(android.R.string.cancel) : null;
    // The confirm button opens the store listing and finishes this activity only when
    // startActivity succeeds.
    DialogUtil.showCustomDialog(this, null, msg, getString(R.string.dlg_update_ok), (dialogLoc, which) -> {
      Intent intent = new Intent(Intent.ACTION_VIEW);
      Uri uri = Uri.parse("market://details?id=live.vvid&referrer=utm_source%3Dvvid%26utm_medium%3Dmain%26utm_content%3Dupdate_from_44");
      intent.setData(uri);
      try {
        startActivity(intent);
        finish();
      } catch (Exception e) {
      }
    }, neutralMsg, null).setCancelable(cancelable);
  }

  public HomeFragment getHomeFragment() {
    return homeFragment;
  }
}
