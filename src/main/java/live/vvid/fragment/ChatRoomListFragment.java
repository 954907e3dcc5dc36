/*
 * Shows the user's chat rooms and reports a tapped room to the host activity through
 * ChatRoomSelectListener. The list is reloaded on resume, on a room-created event and on a
 * chat-log event. Each reload combines the chat-list and friend-status requests: users are indexed
 * by id, each chat is linked to its other user, the adapter contents are replaced, and the empty
 * view, the activity's unread marker and the friends toggle are updated. A touch listener records
 * which row a press landed on as selectedChat, which callers can read or overwrite. EventBus
 * registration spans onAttach to onDetach.
 */
package live.vvid.fragment;

import android.content.Context;
import android.graphics.Rect;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.TextView;

import butterknife.BindView;
import butterknife.ButterKnife;

import java.util.ArrayList;
import java.util.HashMap;

import live.vvid.R;
import live.vvid.activity.FriendListActivity;
import live.vvid.activity.InviteFriendActivity;
import live.vvid.activity.MainActivity;
import live.vvid.adapter.ChatRoomAdapter;
import live.vvid.api.ChatList;
import live.vvid.api.friends.FriendStatusApi;
import live.vvid.event.ChatLogEvent;
import live.vvid.event.ChatRoomCreatedEvent;
import live.vvid.model.Chat;
import live.vvid.model.User;
import live.vvid.util.AnalyticsLogger;
import live.vvid.util.Logger;
import live.vvid.widget.TToggleButton;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;
import org.json.JSONArray;

import rx.Observable;

public class ChatRoomListFragment extends BaseFragment {
  @BindView(R.id.tv_title)
  TextView titleTextView;
  @BindView(R.id.list_view)
  ListView listView;
  @BindView(R.id.empty_view)
  View emptyView;
  @BindView(R.id.btn_friends)
  TToggleButton friendListButton;
  private ChatRoomAdapter chatAdapter;
  private Chat selectedChat;
  /**
   * Set in onAttach by casting the host activity. It stays unset if the host does not implement
   * the interface.
   */
  private ChatRoomSelectListener listener;

  public static Fragment newInstance() {
    return new ChatRoomListFragment();
  }

  @Nullable
  @Override
  public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
    View view = inflater.inflate(R.layout.fragment_chat_room_list, container, false);
    ButterKnife.bind(this, view);

    titleTextView.setText(R.string.title_chatroom_list);

    // The wrapper around the friends toggle handles the tap. It logs an analytics event and then
    // opens the friend list.
    view.findViewById(R.id.btn_friends_wrapper).setOnClickListener(v -> {
      AnalyticsLogger.logButtonEvent(analytics, "message_friend_list");
      startActivity(FriendListActivity.createIntent());
    });

    // 친구초대 페이지 구현
    view.findViewById(R.id.btn_find_user).setOnClickListener(v -> {
      AnalyticsLogger.logButtonEvent(analytics, "invite_message_empty");
      startActivity(InviteFriendActivity.createIntent());
    });

    return view;
  }

  @Override
  public void onViewCreated(View view, @Nullable Bundle savedInstanceState) {
    super.onViewCreated(view, savedInstanceState);

    chatAdapter = new ChatRoomAdapter(getContext());
    listView.setAdapter(chatAdapter);
    // The click position includes header views, so the header count is subtracted to get the
    // adapter index. With one header, position 3 is adapter item 2. selectedChat is cleared on
    // every tap and the rows are redrawn.
    listView.setOnItemClickListener((parent, itemView, position, id) -> {
      selectedChat = null;
      if (listener != null) {
        listener.onChatRoomSelected(chatAdapter.getItem(position - listView.getHeaderViewsCount()));
      }
      chatAdapter.notifyDataSetChanged();
    });
    // Remember which chat row the touch went down on
    listView.setOnTouchListener((v, event) -> {
      switch (event.getActionMasked()) {
      case MotionEvent.ACTION_DOWN:
        // The raw screen coordinates are converted to list-relative ones by subtracting the list's
        // on-screen origin. This matches the parent-relative space of each child's hit rect.
        Rect rect = new Rect();
        int numOfChildren = listView.getChildCount();
        int[] location = new int[2];
        listView.getLocationOnScreen(location);
        int x = (int) event.getRawX() - location[0];
        int y = (int) event.getRawY() - location[1];
        int pos = -1;
        // Only the currently visible children are scanned. pos becomes the child index, or stays
        // -1 when the press hit no row, such as space below the last row.
        for (int i = 0; i < numOfChildren; i++) {
          View child = listView.getChildAt(i);
          child.getHitRect(rect);
          if (rect.contains(x, y)) {
            pos = i;
            break;
          }
        }
        if (pos < 0) {
          selectedChat = null;
        } else {
          // The child index is converted to an adapter index. For example, child 2 with first
          // visible position 10 and one header gives 2 + 10 - 1 = 11. A press on a header child 0
          // at the top gives 0 + 0 - 1 = -1, which yields null.
          pos = pos + listView.getFirstVisiblePosition() - listView.getHeaderViewsCount();
          selectedChat = pos == -1 ? null : chatAdapter.getItem(pos);
        }
        break;
      }
      // Returning false leaves the event to the ListView, so scrolling and item clicks still work.
      return false;
    });
  }

  @Override
  public void onResume() {
    super.onResume();

    loadChatRooms();
  }

  @Override
  public void onAttach(Context context) {
    super.onAttach(context);

    // If the host does not implement ChatRoomSelectListener, the ClassCastException is logged
    // rather than thrown, and listener keeps its previous value.
    try {
      listener = (ChatRoomSelectListener) getActivity();
    } catch (Exception e) {
      Logger.logException(e);
    }

    EventBus.getDefault().register(this);
  }

  @Override
  public void onDetach() {
    EventBus.getDefault().unregister(this);

    super.onDetach();
  }

  /**
   * No thread mode is given, so this handler runs on whichever thread posts the event.
   */
  @Subscribe
  public void onChatRoomCreatedEvent(ChatRoomCreatedEvent event) {
    selectedChat = null;

    loadChatRooms();
  }

  public void loadChatRooms() {
    // combineLatest runs the combiner only once both requests have emitted, and again whenever
    // either one emits later. All updates happen inside the combiner, because the subscriber does
    // nothing with values or errors.
    Observable.combineLatest(
            new ChatList().observe(),
            new FriendStatusApi().observe(),
            (response, friendStatusResponse) -> {
              // Users are indexed by id so that each chat's otherUserId can be resolved. A
              // duplicate id keeps the later user, and a chat whose id has no entry gets a null
              // otherUser.
              JSONArray usersJsonArray = response.json.optJSONArray("users");
              HashMap<Integer, User> users = new HashMap<>();
              int numOfUsers = usersJsonArray.length();
              for (int i = 0; i < numOfUsers; i++) {
                User user = User.fromJson(usersJsonArray.optJSONObject(i));
                users.put(user.id, user);
              }

              JSONArray chats = response.json.optJSONArray("chats");
              ArrayList<Chat> chatList = new ArrayList<>();
              // Becomes true as soon as any room has unreadCount above zero, and is passed to the
              // activity as its checked state.
              boolean hasUnreadChat = false;
              int numOfChats = chats.length();
              for (int i = 0; i < numOfChats; i++) {
                Chat chatRoom = Chat.fromJson(chats.optJSONObject(i));
                chatRoom.otherUser = users.get(chatRoom.otherUserId);
                chatList.add(chatRoom);
                if (chatRoom.unreadCount > 0) {
                  hasUnreadChat = true;
                }
              }
              chatAdapter.clear();
              chatAdapter.addAll(chatList);

              emptyView.setVisibility(chatAdapter.getCount() == 0 ? View.VISIBLE : View.GONE);
              // getActivity() returns null once the fragment is detached, so the marker update is
              // skipped then. The cast requires the host to be MainActivity.
              MainActivity activity = (MainActivity) getActivity();
              if (activity != null) {
                activity.setChatroomChecked(hasUnreadChat);
              }

              // A missing friendrequest key counts as no pending request, which leaves the toggle
              // unchecked.
              boolean hasFriendRequest = friendStatusResponse.json.optBoolean("friendrequest", false);
              friendListButton.setChecked(hasFriendRequest);
              return Observable.empty();
            }
    ).subscribe(o -> {

    }, throwable -> {

    });
  }

  @Subscribe(threadMode = ThreadMode.MAIN)
  public void onChatLogEvent(ChatLogEvent event) {
    loadChatRooms();
  }

  /**
   * May return null. selectedChat is cleared on an item tap, on room creation, and when a press
   * misses every row.
   */
  public Chat getSelectedChat() {
    return selectedChat;
  }

  public void setSelectedChat(Chat chat) {
    this.selectedChat = chat;
  }

  /**
   * Scans the adapter in order and returns the first room whose chatId matches, or null if none
   * does.
   */
  public Chat findChatRoomById(int roomId) {
    for (int i = 0; i < chatAdapter.getCount(); i++) {
      Chat chatRoom = chatAdapter.getItem(i);
      if (chatRoom.chatId == roomId) {
        return chatRoom;
      }
    }
    return null;
  }

  /**
   * Implemented by the host activity, which receives the Chat for a tapped row.
   */
  public interface ChatRoomSelectListener {
    void onChatRoomSelected(Chat chat);
  }

}
