/*
 * Fills chat-room list rows, one per Chat, with the other user's photo, nickname, last update time
 * and last message. getView inflates a row only when no recycled view is given.
 * ChatRoomViewHolder.create binds the views with ButterKnife and stores the holder as the row tag,
 * which getView then reads back.
 */
package live.vvid.adapter;

import android.content.Context;
import android.content.res.Resources;
import android.graphics.Color;
import android.graphics.Typeface;
import android.support.v4.content.res.ResourcesCompat;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.TextView;

import butterknife.BindView;
import butterknife.ButterKnife;

import live.vvid.R;
import live.vvid.application.GlobalApplication;
import live.vvid.model.Chat;
import live.vvid.widget.RemoteCircleImageView;

/**
 * 채팅목록 어댑터
 */

public class ChatRoomAdapter extends ArrayAdapter<Chat> {

    public ChatRoomAdapter(Context context) {
        // Resource 0 is passed because getView inflates item_chat_room itself.
        super(context, 0);
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        if (convertView == null) {
            Context context = getContext();
            LayoutInflater inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            convertView = inflater.inflate(R.layout.item_chat_room, parent, false);
            // The returned holder is not kept here; the tag set inside create is what the next
            // line reads.
            ChatRoomViewHolder.create(convertView);
        }
        ChatRoomViewHolder holder = (ChatRoomViewHolder) convertView.getTag();
        holder.bind(getItem(position));

        return convertView;
    }

    public static class ChatRoomViewHolder {
        @BindView(R.id.v_root) View rootView;
        @BindView(R.id.iv_profile) RemoteCircleImageView profileView;
        @BindView(R.id.iv_unread_badge) View unreadBadgeView;
        @BindView(R.id.tv_nickname) TextView nicknameView;
        @BindView(R.id.tv_time) TextView timeView;
        @BindView(R.id.tv_message) TextView messageView;

        static ChatRoomViewHolder create(View rootView) {
            ChatRoomViewHolder holder = new ChatRoomViewHolder();
            ButterKnife.bind(holder, rootView);
            rootView.setTag(holder);

            return holder;
        }

        public void bind(Chat item) {
            profileView.setImageUrl(item.otherUser.getPhotoUrl());
            nicknameView.setText(item.otherUser.nickname);
            timeView.setText(item.getLastUpdatedText());
            messageView.setText(item.lastMessage);

            Resources resources = timeView.getContext().getResources();
            // A positive unreadCount makes the nickname bold, shows the badge and darkens the time
            // and message text; zero or less reverts all three.
            boolean hasUnreadMessage = item.unreadCount > 0;

            nicknameView.setTypeface(null, (hasUnreadMessage ? Typeface.BOLD : Typeface.NORMAL));
            // INVISIBLE rather than GONE keeps the badge's space, so the row layout does not
            // shift.
            unreadBadgeView.setVisibility(hasUnreadMessage ? View.VISIBLE : View.INVISIBLE);
            int textColor = ResourcesCompat.getColor(resources, hasUnreadMessage ? R.color.text_black : R.color.text_grey3, null);
            timeView.setTextColor(textColor);
            messageView.setTextColor(textColor);

            // Deactivated or left rooms get a grey background, and their message is replaced by a
            // formatted string that includes the other user's nickname. Any other status resets
            // the background to transparent, which recycled rows need.
            if (item.status == Chat.ChatStatus.DEACTIVATED || item.status == Chat.ChatStatus.LEAVED) {
                rootView.setBackgroundColor(ResourcesCompat.getColor(GlobalApplication.instance.getResources(), R.color.bg_grey, null));
                messageView.setText(String.format(GlobalApplication.instance.getString(R.string.chatroom_message_leaved), item.otherUser.nickname));
            } else {
                rootView.setBackgroundColor(Color.TRANSPARENT);
            }
        }
    }
}
