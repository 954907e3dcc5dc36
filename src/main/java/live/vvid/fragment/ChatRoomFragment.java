/*
 * Runs the chat room screen for a single bound Chat: a ListView of its message log, an input bar
 * for text and photos, and a left drawer menu for leaving or reporting the room. bindRoom resets
 * all room-specific views, then fetches the other user and the newest page of logs. Older pages
 * load when the adapter reports its first row shown. Outgoing messages are added locally, sorted
 * by send status and time, uploaded, and swapped for the server's copy. The photo panel trades
 * places with the soft keyboard through two flags read by layout and pre-draw listeners. The host
 * activity gets drawer changes and close requests through MenuStateListener, and EventBus carries
 * incoming logs and room-list changes.
 */
package live.vvid.fragment;

import android.content.Context;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.Point;
import android.net.Uri;
import android.os.Bundle;
import android.provider.MediaStore;
import android.support.annotation.Nullable;
import android.support.v4.app.Fragment;
import android.support.v4.widget.DrawerLayout;
import android.support.v7.widget.RecyclerView;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.TypedValue;
import android.view.Display;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.view.WindowManager;
import android.widget.AbsListView;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import butterknife.BindView;
import butterknife.ButterKnife;
import butterknife.OnClick;

import com.mlsdev.rximagepicker.RxImageConverters;
import com.mlsdev.rximagepicker.RxImagePicker;
import com.mlsdev.rximagepicker.Sources;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.assist.FailReason;
import com.nostra13.universalimageloader.core.listener.ImageLoadingListener;

import java.io.File;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;

import live.vvid.R;
import live.vvid.adapter.ChatLogAdapter;
import live.vvid.adapter.PhotoSelectAdapter;
import live.vvid.api.ApiResponse;
import live.vvid.api.BaseApi;
import live.vvid.api.ChatLeaveApi;
import live.vvid.api.ChatLogs;
import live.vvid.api.ChatWriteApi;
import live.vvid.api.ProgressApi;
import live.vvid.api.ReportApi;
import live.vvid.api.UserDetail;
import live.vvid.application.GlobalApplication;
import live.vvid.event.ChatLogEvent;
import live.vvid.event.ChatRoomListChangedEvent;
import live.vvid.event.match.FindUserEvent;
import live.vvid.fragment.dialog.ProfileDialogFragment;
import live.vvid.model.Chat;
import live.vvid.model.Message;
import live.vvid.model.User;
import live.vvid.prefs.LocalUserStore;
import live.vvid.util.AnalyticsLogger;
import live.vvid.util.DialogUtil;
import live.vvid.util.DimenUtils;
import live.vvid.util.Logger;
import live.vvid.util.ToastUtils;
import live.vvid.widget.CircleDrawable;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;
import org.json.JSONArray;
import org.json.JSONObject;

import rx.Observable;
import rx.functions.Func1;

/**
 * 聊天室页
 */
public class ChatRoomFragment extends BaseFragment implements ChatLogAdapter.ChatLogListener {

    /**
     * Set when the photo button hides the keyboard. The global layout listener shows the panel on
     * the next height change, and the pre-draw listener skips frames while it is set.
     */
    private boolean pendingPhotoShow;
    /**
     * Set when the input field is tapped while the photo panel is open. The next drawer height
     * change clears it and keeps the panel hidden.
     */
    private boolean hidePhotoRequested;

    @BindView(R.id.iv_menu)
    View menuView;

    @BindView(R.id.tv_title)
    TextView titleView;

    @BindView(R.id.drawer_layout)
    DrawerLayout drawerLayout;

    @BindView(R.id.left_drawer)
    FrameLayout leftDrawer;

    @BindView(R.id.list_view)
    ListView listView;

    @BindView(R.id.input_window)
    View inputLayout;

    @BindView(R.id.ll_empty)
    View emptyView;

    @BindView(R.id.message_write)
    EditText inputEditText;

    @BindView(R.id.ib_camera)
    ImageButton cameraButton;

    @BindView(R.id.ib_photo)
    ImageButton photoButton;

    @BindView(R.id.ib_message)
    ImageButton sendButton;

    @BindView(R.id.rv_photo_list)
    RecyclerView photoListView;

    @BindView(R.id.v_photo_list)
    View photoSelectView;

    /**
     * Room shown now, or null for the empty state. Async callbacks compare the room they captured
     * with this field, so results for a room no longer bound are dropped.
     */
    private Chat room;
    private ChatLogAdapter chatAdapter;
    /**
     * Gate for loading older pages. It is cleared before each request so at most one older-page
     * request runs at a time. It is set true when a page has entries, and restored after a failed
     * older-page load.
     */
    private boolean hasMoreMessages;

    private MenuStateListener menuStateListener;
    private ChatRoomMenuView chatRoomMenu;

    private PhotoSelectAdapter photoAdapter;
    /**
     * Height the photo panel uses when no keyboard is showing. It is replaced by each nonzero
     * keyboard height measured in onClickPhotoButton.
     */
    private int photoPanelHeight;

    /**
     * The fragment starts with no room; one is supplied later through bindRoom.
     */
    public static Fragment newInstance() {
        return new ChatRoomFragment();
    }

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable final ViewGroup container, @Nullable Bundle savedInstanceState) {
        Logger.debug(this + ".onCreateView() :" + savedInstanceState);

        View contentView = inflater.inflate(R.layout.fragment_chat_room, container, false);
        ButterKnife.bind(this, contentView);

        photoAdapter = new PhotoSelectAdapter(container.getContext());
        // The adapter reports a file path; it is wrapped in a File and sent the same way as
        // gallery or camera images.
        photoAdapter.setListener(absolutePath -> {
            File imageFile = new File(absolutePath);
            ChatRoomFragment.this.onPhotoSelected(imageFile);
        });
        photoListView.setAdapter(photoAdapter);

        // The menu is first bound with a null user and rebound once loadUser has the other user's
        // details.
        chatRoomMenu = new ChatRoomMenuView(leftDrawer);

        // Seeded from the stored keyboard height, with 224 dp in pixels as the default.
        photoPanelHeight = LocalUserStore.getInstance().getKeyboardHeight(DimenUtils.dpToPx(224.0F));
        // Reports drawer changes to the host. On close it always reports hidden and idle, whatever
        // state came before.
        drawerLayout.addDrawerListener(new DrawerLayout.SimpleDrawerListener() {
            @Override
            public void onDrawerClosed(View drawerView) {
                if (menuStateListener != null) {
                    menuStateListener.onMenuStateChanged(true, DrawerLayout.STATE_IDLE);
                }
            }

            @Override
            public void onDrawerStateChanged(int newState) {
                if (menuStateListener != null) {
                    // drawerHidden is true whenever the drawer is not visible at all.
                    menuStateListener.onMenuStateChanged(!drawerLayout.isDrawerVisible(leftDrawer), newState);
                }
            }
        });
        // Acts only when the drawer's height changes, which is how keyboard show and hide is
        // detected here. The keyboard opening shrinks the height and closing grows it.
        // previousHeight starts at 0, so the first layout counts as a change, but with no flag set
        // and 0 > height false, nothing happens.
        drawerLayout.getViewTreeObserver().addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
            private int previousHeight = 0;
            @Override
            public void onGlobalLayout() {
                int height = drawerLayout.getHeight();
                if (previousHeight != height) {
                    // The keyboard has just closed after the photo button was pressed, so the
                    // panel is shown in the freed space and layout is run again.
                    if (pendingPhotoShow) {
                        pendingPhotoShow = false;
                        photoSelectView.setVisibility(View.VISIBLE);
                        drawerLayout.requestLayout();
                    } else if (hidePhotoRequested || previousHeight > height) {
                        Logger.error("onGlobalLayout: hidePhotoRequested = " + hidePhotoRequested + ", prev: " + previousHeight + ", cur: " + height);
                        hidePhotoRequested = false;
                        photoSelectView.setVisibility(View.GONE);
                        photoButton.setImageResource(R.drawable.ic_photo_off);
                        drawerLayout.requestLayout();
                    }
                    previousHeight = height;
                }
            }
        });

        // Returning false skips drawing while either flag is set or a layout is pending. This
        // keeps the in-between state of the keyboard and panel swap from being drawn.
        drawerLayout.getViewTreeObserver().addOnPreDrawListener(() -> !pendingPhotoShow && !hidePhotoRequested && !drawerLayout.isLayoutRequested());

        inputEditText.requestFocus();
        // Tapping the field opens the keyboard. If the panel is up, it is hidden, and the flag
        // marks the coming height change as a hide.
        inputEditText.setOnClickListener(view -> {
            Logger.error("inputEditText.onClick()");

            if (photoSelectView.getVisibility() == View.VISIBLE) {
                hidePhotoRequested = true;
                photoSelectView.setVisibility(View.GONE);
                photoButton.setImageResource(R.drawable.ic_photo_off);
                Logger.error("hidePhotoRequested = true");
            }
        });

        inputEditText.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence charSequence, int i, int i1, int i2) {
            }

            @Override
            public void onTextChanged(CharSequence charSequence, int i, int i1, int i2) {
            }

            @Override
            public void afterTextChanged(Editable editable) {
                // Any text swaps the camera and photo buttons for the send button. Empty text
                // brings them back, with the photo icon reset to off.
                if (editable.length() > 0) {
                    sendButton.setVisibility(View.VISIBLE);
                    photoButton.setVisibility(View.GONE);
                    cameraButton.setVisibility(View.GONE);

                } else {
                    sendButton.setVisibility(View.GONE);
                    photoButton.setVisibility(View.VISIBLE);
                    photoButton.setImageResource(R.drawable.ic_photo_off);
                    cameraButton.setVisibility(View.VISIBLE);
                }
            }
        });

        chatAdapter = new ChatLogAdapter(getContext(), this);
        listView.setAdapter(chatAdapter);
        // Turns auto-scroll off while the user scrolls up and on again when the last row is
        // visible. For example, 50 items with first 10 and 8 visible gives 18 ≠ 50, so it is
        // disabled. First 42 with 8 visible reaches 50, so it is always-scroll. If every item
        // fits, it is also always-scroll.
        listView.setOnScrollListener(new AbsListView.OnScrollListener() {
            private int scrollState;

            @Override
            public void onScrollStateChanged(AbsListView view, int scrollState) {
                this.scrollState = scrollState;
            }

            @Override
            public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount) {
                // Ignores calls before the list has a height and while idle, so only a scroll in
                // progress changes transcript mode.
                if (view.getHeight() == 0 || scrollState == AbsListView.OnScrollListener.SCROLL_STATE_IDLE) {
                    return;
                }
                if (visibleItemCount != 0 && visibleItemCount != totalItemCount && (firstVisibleItem + visibleItemCount) != totalItemCount) {
                    if (listView.getTranscriptMode() != AbsListView.TRANSCRIPT_MODE_DISABLED) {
                        listView.setTranscriptMode(AbsListView.TRANSCRIPT_MODE_DISABLED);
                    }
                } else if (listView.getTranscriptMode() != AbsListView.TRANSCRIPT_MODE_ALWAYS_SCROLL) {
                    listView.setTranscriptMode(AbsListView.TRANSCRIPT_MODE_ALWAYS_SCROLL);
                }
            }
        });

        // The gallery picker returns a Uri, which is copied to a cache file named "temp_" plus the
        // current millis and then sent. Any failure along the chain shows the photo-not-read
        // toast.
        contentView.findViewById(R.id.btn_album).setOnClickListener(v -> RxImagePicker.with(getActivity()).requestImage(Sources.GALLERY)
                .flatMap(new Func1<Uri, Observable<File>>() {
                    @Override
                    public Observable<File> call(Uri uri) {
                        return toFile(uri);
                    }

                    public Observable<File> toFile(Uri uri) {
                        Logger.error("uri => " + uri);
                        return RxImageConverters.uriToFile(getContext(), uri, new File(getContext().getCacheDir(), "temp_" + System.currentTimeMillis()));
                    }
                })
                .subscribe(imageFile -> {
                    onPhotoSelected(imageFile);
                }, error -> ToastUtils.show(R.string.toast_photo_not_read)));

        // The keyboard is hidden before the drawer opens.
        contentView.findViewById(R.id.iv_menu).setOnClickListener(view -> {
            hideKeyboard(inputEditText);
            drawerLayout.openDrawer(Gravity.START);
        });

        contentView.findViewById(R.id.iv_back).setOnClickListener(view -> {
            if (menuStateListener != null) {
                menuStateListener.onCloseRequested();
            }
        });

        // The dialog emits only when confirmed, which then calls ChatLeaveApi with a cancelable
        // progress. Success posts ChatRoomListChangedEvent. An ApiStatus error shows the server's
        // message; any other error shows the network toast.
        contentView.findViewById(R.id.tv_leave).setOnClickListener(view -> {
            DialogUtil.showExitChatroomDialog(getContext())
                    .flatMap(which -> new ChatLeaveApi(room.chatId).setProgressMode(ProgressApi.ProgressMode.PROGRESS_CANCELABLE).observe())
                    .subscribe(r -> {
                        EventBus.getDefault().post(new ChatRoomListChangedEvent());
                    }, error -> ToastUtils.show(error instanceof ApiResponse.ApiStatus
                            ? ((ApiResponse.ApiStatus) error).message : GlobalApplication.context.getString(R.string.toast_network_failed)));
        });

        // flatMap runs the leave call only after the report succeeds, so a reported room is also
        // left. A failure in either step goes to the same toast handler.
        contentView.findViewById(R.id.tv_report).setOnClickListener(view -> {
            DialogUtil.showReportDialog(room.otherUser, getContext())
                    .flatMap(reason -> new ReportApi(room.otherUserId, room.chatId, getActivity(), reason).setProgressMode(ProgressApi.ProgressMode.PROGRESS_CANCELABLE).observe())
                    .flatMap(result -> new ChatLeaveApi(room.chatId).setProgressMode(ProgressApi.ProgressMode.PROGRESS_CANCELABLE).observe())
                    .subscribe(r -> {
                        EventBus.getDefault().post(new ChatRoomListChangedEvent());
                    }, error -> ToastUtils.show(error instanceof ApiResponse.ApiStatus
                            ? ((ApiResponse.ApiStatus) error).message : GlobalApplication.context.getString(R.string.toast_network_failed)));
        });

        // Reapplies whatever room is stored to the freshly bound views. On first creation that
        // room is null, which shows the empty state.
        bindRoom(room);
        loadChatLogs();

        return contentView;
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);

        // If the host activity does not implement MenuStateListener, the cast throws, the
        // exception is logged, and the listener stays null. Every use checks it for null.
        try {
            menuStateListener = (MenuStateListener) getActivity();
        } catch (Exception e) {
            Logger.logException(e);
        }

        // Registered for the span from attach to detach. onChatLogEvent is delivered on the main
        // thread.
        EventBus.getDefault().register(this);
    }

    @Override
    public void onDetach() {
        EventBus.getDefault().unregister(this);

        super.onDetach();
    }

    @Override
    public void onPause() {
        super.onPause();

        // The host is told up front that the drawer is hidden and idle, then the drawers are
        // closed.
        if (menuStateListener != null) {
            Logger.debug(this + ".onPause() manually call onMenuStateChanged");
            menuStateListener.onMenuStateChanged(true, DrawerLayout.STATE_IDLE);
        }

        Logger.debug(this + ".onPause() drawerLayout.closeDrawers();");
        drawerLayout.closeDrawers();
    }

    /**
     * Logs the button for analytics, then posts FindUserEvent for a subscriber elsewhere to start
     * matching.
     */
    @OnClick(R.id.bt_conversation_start)
    public void onClickFindUser() {
        AnalyticsLogger.logButtonEvent(analytics, "chatroom_start_match");
        EventBus.getDefault().post(new FindUserEvent());
    }

    /**
     * Clears everything tied to the previous room first: menu, drawer, title, avatar, log, input
     * text, buttons and photo panel. A null room then gets the empty state. A real room gets its
     * input bar, user details and first log page. Pending callbacks for the old room fail their
     * identity check and are dropped.
     */
    public void bindRoom(Chat room) {
        this.room = room;

        chatRoomMenu.bind(room, null);
        closeLeftDrawer();

        titleView.setText("");
        titleView.setCompoundDrawables(null, null, null, null);
        titleView.setOnClickListener(null);
        chatAdapter.clear();

        inputEditText.setText("");
        sendButton.setVisibility(View.GONE);
        photoButton.setVisibility(View.VISIBLE);
        photoButton.setImageResource(R.drawable.ic_photo_off);

        cameraButton.setVisibility(View.VISIBLE);
        photoSelectView.setVisibility(View.GONE);
        photoAdapter.clearSelection();

        if (room == null) {
            emptyView.setVisibility(View.VISIBLE);
            inputLayout.setVisibility(View.GONE);
            menuView.setVisibility(View.INVISIBLE);

        } else {
            menuView.setVisibility(View.VISIBLE);
            emptyView.setVisibility(View.GONE);
            updateInputVisibility();
            loadUser(room);
            loadChatLogs();
        }
    }

    /**
     * Rooms in DEACTIVATED or LEAVED status get no input bar. With a null room nothing changes.
     */
    private void updateInputVisibility() {
        if (room != null) {
            switch (room.status) {
                case DEACTIVATED:
                case LEAVED:
                    inputLayout.setVisibility(View.GONE);
                    break;

                default:
                    inputLayout.setVisibility(View.VISIBLE);
                    break;
            }
        }
    }

    private void loadUser(final Chat room) {
        new UserDetail(room.otherUserId).execute(response -> {
            // An answer that comes after another room was bound is dropped.
            if (response.isSuccess() && room == ChatRoomFragment.this.room) {
                // The user is stored on the Chat so the report dialog and the "chatroom begins"
                // text can read otherUser.
                final User user = User.fromJson(response.json.optJSONObject("user"));
                room.otherUser = user;
                chatRoomMenu.bind(room, user);

                titleView.setText(user.nickname);
                titleView.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        ProfileDialogFragment.newInstance(user).show(getActivity().getSupportFragmentManager(), ProfileDialogFragment.TAG);
                    }
                });

                // The avatar loads asynchronously. The captured id makes sure it is only applied
                // if the current room still shows the same other user.
                if (user.getPhotoUrl() != null) {
                    final int userId = user.id;
                    ImageLoader.getInstance().loadImage(user.getPhotoUrl(), new ImageLoadingListener() {
                        @Override
                        public void onLoadingStarted(String imageUri, View view) {

                        }

                        @Override
                        public void onLoadingFailed(String imageUri, View view, FailReason failReason) {

                        }

                        @Override
                        public void onLoadingComplete(String imageUri, View view, Bitmap loadedImage) {

                            Chat currentRoom = ChatRoomFragment.this.room; // room may be updated by user selection

                            if (currentRoom != null && currentRoom.otherUser != null && currentRoom.otherUser.id == userId) {
                                CircleDrawable drawable = new CircleDrawable(loadedImage);
                                // 36 dp converted to pixels. Bounds must be set for
                                // setCompoundDrawables to draw the image.
                                int size = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 36, GlobalApplication.context.getResources().getDisplayMetrics());
                                drawable.setBounds(0, 0, size, size);
                                titleView.setCompoundDrawables(drawable, null, null, null);
                            }
                        }

                        @Override
                        public void onLoadingCancelled(String imageUri, View view) {

                        }
                    });
                }
            }
        }, null);
    }

    public boolean isLeftDrawerOpen() {
        return drawerLayout != null && drawerLayout.isDrawerOpen(leftDrawer);
    }

    public void closeLeftDrawer() {
        if (drawerLayout != null) {
            drawerLayout.closeDrawers();
        }
    }

    private void loadChatLogs() {
        // Cleared so onFirstItemShown cannot ask for older pages until this first page has
        // arrived.
        hasMoreMessages = false;

        if (room != null) {
            // A page that comes after another room was bound is dropped.
            final Chat loading = room;
            new ChatLogs(room.chatId, room.otherUserId)
                    .execute(response -> {
                        if (response.isSuccess() && loading == room) {
                            handleChatLogs(response.json, true);
                        }
                    }, error -> ToastUtils.show(R.string.toast_network_failed));
        }
    }

    /**
     * The server array runs opposite to display order, newest first. A clean load reverses it and
     * replaces the list. An older page inserts each entry at index 0, which gives the same order
     * above the existing rows.
     */
    private void handleChatLogs(JSONObject json, boolean clean) {

        ArrayList<Message> messages = new ArrayList<>();

        JSONArray array = json.optJSONArray("chatlogs");

        // An empty page stops paging. Any nonempty page, however short, allows one more request,
        // which may then come back empty.
        if (array.length() == 0) {
            hasMoreMessages = false;

        } else {
            hasMoreMessages = true;
            final int count = array.length();

            for (int i = 0; i < count; i++) {
                Message chatLog = Message.fromJson(array.optJSONObject(i));
                messages.add(chatLog);

                // When the last array entry, the oldest, is the "chatroom begins" marker, its text
                // is replaced by the localized greeting. The other user's nickname is used, or an
                // empty string if it is not known yet.
                if (i == count - 1 && "chatroom begins".equals(chatLog.text)) {
                    chatLog.recall();
                    String userName = (room != null && room.otherUser != null && room.otherUser.nickname != null) ? room.otherUser.nickname : "";
                    chatLog.text = String.format(GlobalApplication.context.getString(R.string.chatroom_message_begins), userName);
                }
            }

            if (clean) {
                Collections.reverse(messages);

                chatAdapter.clear();
                chatAdapter.addAll(messages);
                scrollToLastMessage();

            } else {
                // Keeps the same row in view after rows are added above it. For example, first
                // visible 3 with 20 rows inserted selects 23.
                int firstVisible = listView.getFirstVisiblePosition();

                for (Message message : messages) {
                    chatAdapter.insert(message, 0);
                }

                listView.post(() -> listView.setSelection(messages.size() + firstVisible));
                // Re-applies the selection and cancels frames until the list sits within one row
                // of the target, then removes itself.
                listView.getViewTreeObserver().addOnPreDrawListener(new ViewTreeObserver.OnPreDrawListener() {
                    @Override
                    public boolean onPreDraw() {
                        int diff = Math.abs(listView.getFirstVisiblePosition() - (firstVisible + messages.size()));
                        if (diff <= 1) {
                            listView.getViewTreeObserver().removeOnPreDrawListener(this);
                            return true;
                        } else {
                            listView.setSelection(firstVisible + messages.size());
                            return false;
                        }
                    }
                });
            }
        }
    }

    /**
     * Adapter callback when the top row appears. It asks for the page before that message's id,
     * and only once the list is laid out.
     */
    @Override
    public void onFirstItemShown(final Message chatLog) {
        if (hasMoreMessages && room != null && listView.getHeight() != 0) {
            Logger.debug("get more before " + chatLog.id + ": " + chatLog.text + ", listView height: " + listView.getHeight());

            // Cleared so repeated first-row callbacks do not send duplicate requests. The error
            // path restores it so a later scroll can try again.
            hasMoreMessages = false;

            final Chat loading = room;
            new ChatLogs(room.chatId, room.otherUserId)
                    .setFirstLogId(chatLog.id)
                    .execute(response -> {
                        if (response.isSuccess() && loading == room) {
                            handleChatLogs(response.json, false);
                        }
                    }, error -> {
                        ToastUtils.show(R.string.toast_network_failed);
                        hasMoreMessages = true;
                    });
        }
    }

    /**
     * The message is marked pending and re-sorted into the pending group before it is uploaded
     * again.
     */
    @Override
    public void onRetry(Message chatLog) {
        chatLog.status = Message.SendStatus.PENDING;
        sortMessages();
        uploadMessage(chatLog);
    }

    /**
     * Selects the last row now and again 500 ms later, when rows may have been measured. Only
     * after that does it switch on always-scroll transcript mode.
     */
    private void scrollToLastMessage() {
        ListView lv = listView;
        lv.setSelection(lv.getCount() - 1);
        lv.postDelayed(() -> {
            lv.setSelection(lv.getCount() - 1);
            enableTranscriptMode();
        }, 500);
    }

    private void enableTranscriptMode() {
        Logger.debug("===> enableTranscriptMode()");
        listView.setTranscriptMode(AbsListView.TRANSCRIPT_MODE_ALWAYS_SCROLL);
    }

    /**
     * A visible panel is simply closed. Otherwise the gallery list is loaded and the keyboard
     * height is taken as the gap below the input bar.
     */
    @OnClick(R.id.ib_photo)
    public void onClickPhotoButton() {

        if (photoSelectView.getVisibility() == View.VISIBLE) {
            photoSelectView.setVisibility(View.GONE);
            photoButton.setImageResource(R.drawable.ic_photo_off);

        } else {
            ArrayList<String> photoPaths = loadPhotoPaths();
            photoAdapter.setPhotos(photoPaths);

            int[] location = new int[2];
            View v = inputLayout;
            v.getLocationInWindow(location);
            int y = location[1];
            Display display = ((WindowManager) v.getContext()
                    .getSystemService(Context.WINDOW_SERVICE))
                    .getDefaultDisplay();
            Point screenSize = new Point();
            display.getSize(screenSize);
            // For example, a screen 1920 tall with the input at y 1100 and 100 high gives 720.
            // Zero means no keyboard, so the panel opens at once at the stored height. A nonzero
            // value is saved, used to size the panel, and the keyboard is hidden; the layout
            // listener then shows the panel.
            int keyboardHeight = screenSize.y - y - inputLayout.getHeight();

            if (keyboardHeight == 0) {
                photoButton.setImageResource(R.drawable.ic_photo_on);
                photoSelectView.setLayoutParams(new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, photoPanelHeight));
                photoSelectView.setVisibility(View.VISIBLE);

            } else {
                LocalUserStore.getInstance().setKeyboardHeight(keyboardHeight);
                photoPanelHeight = keyboardHeight;
                photoSelectView.setLayoutParams(new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, keyboardHeight));
                pendingPhotoShow = true;
                photoButton.setImageResource(R.drawable.ic_photo_on);
                hideKeyboard(inputEditText);
            }
        }
    }

    /**
     * Works like the album button but uses the application context for the copy.
     */
    @OnClick(R.id.ib_camera)
    public void onClickCameraButton() {
        RxImagePicker.with(getActivity()).requestImage(Sources.CAMERA)
                .flatMap(new Func1<Uri, Observable<File>>() {
                    @Override
                    public Observable<File> call(Uri uri) {
                        return toFile(uri);
                    }

                    public Observable<File> toFile(Uri uri) {
                        Logger.error("uri => " + uri);
                        return RxImageConverters.uriToFile(GlobalApplication.context, uri, new File(GlobalApplication.context.getCacheDir(), "temp_" + System.currentTimeMillis()));
                    }
                })
                .subscribe(imageFile -> onPhotoSelected(imageFile), error -> ToastUtils.show(R.string.toast_photo_not_read));
    }

    /**
     * Ignored when no room is bound. Otherwise the typed text and the panel selection are cleared
     * and the file is sent as an image message.
     */
    public void onPhotoSelected(File file) {
        if (room != null) {
            inputEditText.setText("");
            photoAdapter.deselectWithAnimation();
            sendMessage(null, file);
        }
    }

    /**
     * Text is trimmed, and whitespace-only input is cleared without sending.
     */
    @OnClick(R.id.ib_message)
    public void sendText() {
        if (room != null) {
            String text = inputEditText.getText().toString().trim();
            inputEditText.setText("");
            if (text.length() != 0) {
                sendMessage(text, null);
            }
        }
    }

    /**
     * The message appears locally at once: it is added, sorted and scrolled to before the upload
     * starts. The room's chatId is copied only when it is positive.
     */
    private void sendMessage(String text, File file) {
        Message message;
        if (file == null) {
            message = Message.createTextMessage(text);
        } else {
            message = Message.createImageMessage(file);
        }

        if (room.chatId > 0) {
            message.chatId = room.chatId;
        }

        chatAdapter.addChatLog(message);
        sortMessages();
        scrollToLastMessage();

        uploadMessage(message);
    }

    /**
     * An image whose local file no longer exists is removed without a request. On success the
     * local copy is replaced by the server's "chatlog" entry and broadcast. On failure it is
     * marked FAILED, re-sorted and can be retried through onRetry.
     */
    private void uploadMessage(final Message message) {
        Observable<ApiResponse> observable;

        if (message.localFile != null) {
            if (!message.localFile.exists()) {
                chatAdapter.remove(message);
                sortMessages();
                return;
            }

            observable = new ChatWriteApi(room.chatId, message.localFile).observe();

        } else {
            observable = new ChatWriteApi(room.chatId, message.text).observe();
        }

        observable.subscribe(response -> {
            chatAdapter.remove(message);

            Message sent = Message.fromJson(response.json.optJSONObject("chatlog"));
            chatAdapter.addChatLog(sent);
            sortMessages();

            // This fragment receives the event too, and onChatLogEvent reloads only for messages
            // that are not mine.
            EventBus.getDefault().post(new ChatLogEvent(sent));

        }, error -> {
            message.status = Message.SendStatus.FAILED;
            sortMessages();

            if (error instanceof ApiResponse.ApiStatus) {
                ToastUtils.show(((ApiResponse.ApiStatus) error).message);

            } else if (error instanceof BaseApi.ApiException) {
                Logger.debug(((BaseApi.ApiException) error).message);
                ToastUtils.show(R.string.toast_network_failed);
            } else {
                ToastUtils.show(R.string.toast_network_failed);
            }
        });
    }

    /**
     * Orders messages by SendStatus declaration order first, then by createdAt, so each status
     * group is in time order.
     */
    private void sortMessages() {
        chatAdapter.sort(new Comparator() {
            @Override
            public int compare(Object o, Object o1) {
                return compareMessages((Message) o, (Message) o1);
            }

            public int compareMessages(Message lhs, Message rhs) {
                int i = lhs.status.ordinal() - rhs.status.ordinal();

                if (i == 0) {
                    return lhs.createdAt.compareTo(rhs.createdAt);

                } else {
                    return i;
                }
            }
        });
    }

    /**
     * A new message from the other side in this room reloads the newest page, replacing the list
     * and scrolling to the end.
     */
    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onChatLogEvent(ChatLogEvent event) {
        if (!event.chatLog.isMine() && room != null && room.chatId > 0 && event.chatLog.chatId == room.chatId) {
            loadChatLogs();
        }
    }

    /**
     * Returns true when the press was used: an open drawer is closed first, otherwise a visible
     * photo panel is hidden. Returns false to let the host handle it.
     */
    public boolean onBackPressed() {
        if (isLeftDrawerOpen()) {
            closeLeftDrawer();
            return true;

        } else if (photoSelectView.getVisibility() == View.VISIBLE) {
            photoSelectView.setVisibility(View.GONE);
            photoButton.setImageResource(R.drawable.ic_photo_off);
            return true;

        } else {
            return false;
        }
    }

    /**
     * Reads the DATA column of external images, newest first. The list is capped at 500 by
     * appending "limit 500" to the sort order. The cursor is closed after its paths are copied.
     */
    private ArrayList<String> loadPhotoPaths() {
        ArrayList<String> photoList;

        final String projection[] = {MediaStore.Images.Media.DATA};
        final Uri images = MediaStore.Images.Media.EXTERNAL_CONTENT_URI;
        final String orderBy = MediaStore.Images.Media.DATE_ADDED + " desc";

        Cursor cursor = GlobalApplication.context.getContentResolver().query(images, projection, null, null, orderBy + " limit 500");
        photoList = new ArrayList<>(cursor.getCount());

        Logger.debug("loadPhotoPaths result size => " + cursor.getCount());

        if (cursor.moveToFirst()) {
            final int dataIndex = cursor.getColumnIndexOrThrow(projection[0]);
            do {
                photoList.add(cursor.getString(dataIndex));
            } while (cursor.moveToNext());
        }

        cursor.close();

        return photoList;
    }

    /**
     * Implemented by the host activity. drawerHidden is true when the drawer is fully hidden;
     * drawerState is the drawer's state value.
     */
    public interface MenuStateListener {
        void onMenuStateChanged(boolean drawerHidden, int drawerState);

        /**
         * Called when the back arrow in the title bar is tapped.
         */
        void onCloseRequested();
    }

}
