/*
 * Shows a conversation as a list of messages, inflating one of three row layouts depending on
 * whether a message is recalled, sent by the user or received. getView decides for each row
 * whether to show the time and the date by comparing the message with its neighbours. It then
 * hands those flags to a view holder that fills the row and loads any image through the shared
 * ImageLoader. The holder is kept as the row's tag, so recycled rows reuse it. A listener hears
 * when row 0 is drawn and when a retry button is tapped.
 */
package live.vvid.adapter;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.res.Resources;
import android.support.v4.content.res.ResourcesCompat;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageButton;
import android.widget.TextView;

import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.display.FadeInBitmapDisplayer;

import java.util.ArrayList;
import java.util.Collection;

import live.vvid.R;
import live.vvid.activity.ImageViewActivity;
import live.vvid.application.GlobalApplication;
import live.vvid.model.Message;
import live.vvid.widget.ChatLogImageView;

public class ChatLogAdapter extends ArrayAdapter {

    /**
     * getView calls both callbacks without a null check, so the constructor needs a non-null
     * listener.
     */
    private ChatLogListener listener;

    /**
     * Must cover every value getItemViewType returns, so the list only recycles a row into a row
     * with the same layout.
     */
    private static final int VIEW_TYPE_COUNT = 3;
    private static final int TYPE_RECALL = 0;
    private static final int TYPE_ME = 1;
    private static final int TYPE_OTHER = 2;

    /**
     * The cast makes adding anything other than a Message fail with ClassCastException.
     */
    @Override
    public void add(Object object) {
        addChatLog((Message) object);
    }

    public ChatLogAdapter(Context context, ChatLogListener listener) {
        // Resource 0 is passed because getView inflates its own layouts instead of the
        // ArrayAdapter default.
        super(context, 0, new ArrayList());
        this.listener = listener;
    }

    public interface ChatLogListener {
        void onFirstItemShown(Message firstItem); // 첫번째 아이템이 보일때
        void onRetry(Message message);
    }

    /**
     * Rows report disabled, so the list does not treat whole rows as clickable; only child views
     * such as the image and retry button take taps.
     */
    @Override
    public boolean isEnabled(int position) {
        return false;
    }

    public void addChatLog(Message message) { super.add(message); }

    @SuppressLint("NewApi")
    @Override
    public void addAll(Collection collection) {
        super.addAll(collection);
    }


    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        Context context = getContext();
        Message chatLog = (Message) getItem(position);

        // Layout choice follows the same recalled, mine, other order as getItemViewType, so a
        // recycled convertView already has the matching layout.
        if (convertView == null) {
            LayoutInflater inflater = LayoutInflater.from(context);
            if (chatLog.isRecalled()) {
                convertView = inflater.inflate(R.layout.item_chat_log_system, parent, false);
            } else if (chatLog.isMine()) {
                convertView = inflater.inflate(R.layout.item_chat_log_me, parent, false);
            } else {
                convertView = inflater.inflate(R.layout.item_chat_log_other, parent, false);
            }
            // bindViews stores the holder as the view's tag, which is how the next lookup finds it
            // for both new and recycled rows.
            ChatLogViewHolder holder = new ChatLogViewHolder();
            holder.bindViews(convertView);
        }
        ChatLogViewHolder holder = (ChatLogViewHolder) convertView.getTag();

        // 시간 표시를 할지 말지 정하기
        boolean showTime;
        // Time is hidden only when the next message is not recalled, comes from the same side and
        // has the same time text. Example: mine 10:01, mine 10:01, other 10:01 shows the time on
        // rows two and three only; the last row always shows it.
        if (position < getCount() - 1) {
            Message nextChatLog = (Message) getItem(position + 1);
            if (!nextChatLog.isRecalled()) {
                showTime = chatLog.isMine() != nextChatLog.isMine()
                        || !chatLog.getTimeText().equals(nextChatLog.getTimeText());
            } else {
                showTime = true;
            }
        } else {
            showTime = true;
        }

        // 날짜 표시를 할지 말지 정하기
        boolean showDate = false;
        // A date header appears on row 0 and wherever the date text changes from the previous row.
        if (position > 0) {
            Message previousChatLog = (Message) getItem(position - 1);
            if (!previousChatLog.getDateText().equals(chatLog.getDateText())) {
                showDate = true;
            }
        } else {
            // 첫 아이템
            showDate = true;
        }

        holder.bind(chatLog, showDate, showTime);

        // 첫 아이템이 보인다고 리스너한테 알려~
        if (position == 0) {
            // Called each time getView builds row 0, so scrolling back to the top can call it
            // again.
            listener.onFirstItemShown(chatLog);
        }

        // 리트라이 버튼
        if (holder.retryButton != null) {
            // Set on every bind so a recycled row retries the message it now shows, not the one it
            // showed before.
            holder.retryButton.setOnClickListener(v -> listener.onRetry(chatLog));
        }

        return convertView;
    }

    @Override
    public int getViewTypeCount() {
        return VIEW_TYPE_COUNT;
    }

    @Override
    public int getItemViewType(int position) {
        Message chatLog = (Message) getItem(position);
        if (chatLog == null) {
            return TYPE_RECALL;
        }
        return chatLog.isRecalled() ? TYPE_RECALL : chatLog.isMine() ? TYPE_ME : TYPE_OTHER;
    }

    /**
     * retryButton may be null in some layouts, since bind checks it; the other views are used
     * without checks.
     */
    private static class ChatLogViewHolder {
        // 메시지
        TextView messageView;

        // 이미지
        ChatLogImageView imageView;
        ImageButton retryButton;

        // 시간
        TextView timeView;

        // 날짜
        TextView dateView;

        // attached object
        Message chatLog;

        public void bindViews(View rootView) {
            imageView = rootView.findViewById(R.id.iv_image);
            imageView.setLimitHeightDp(320);
            messageView = rootView.findViewById(R.id.tv_message);
            timeView = rootView.findViewById(R.id.tv_time);
            retryButton = rootView.findViewById(R.id.btn_retry);
            dateView = rootView.findViewById(R.id.tv_date);

            rootView.setTag(this);
        }

        void bind(Message chatLog, boolean showDate, boolean showTime) {
            this.chatLog = chatLog;

            // The retry button is visible only for the user's own messages with FAILED status; it
            // is hidden in every other case so a recycled row does not keep an old state.
            if (chatLog.isMine()) {
                // is my message? check for send status
                if (retryButton != null) {
                    if (chatLog.status == Message.SendStatus.FAILED) {
                        retryButton.setVisibility(View.VISIBLE);
                    } else {
                        retryButton.setVisibility(View.GONE);
                    }
                }
            } else {
                // is other's message
                if (retryButton != null) {
                    retryButton.setVisibility(View.GONE);
                }
            }

            if (chatLog.hasImage()) {
                // it has image, so hide text and display image
                messageView.setVisibility(View.GONE);
                imageView.setVisibility(View.VISIBLE);

                // Cancelling the pending load and clearing the bitmap stop a recycled row from
                // showing, or later receiving, the image of its previous message.
                ImageLoader.getInstance().cancelDisplayTask(imageView);
                imageView.setImageBitmap(null);

                // The row displays getImageUrl(true), while a tap opens ImageViewActivity with
                // getImageUrl(false).
                imageView.setImageSize(chatLog.getImageSize(), chatLog.getImageUrl(true));
                imageView.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        ImageViewActivity.open(chatLog.getImageUrl(false));
                    }
                });

                // load image
                DisplayImageOptions option = new DisplayImageOptions.Builder()
                        .cacheInMemory(true).cacheOnDisk(true)
                        .considerExifParams(true)
                        .displayer(new FadeInBitmapDisplayer(100))
                        .build();
                // Images are cached in memory and on disk, rotated by EXIF data and faded in over
                // 100 ms.
                ImageLoader.getInstance().displayImage(chatLog.getImageUrl(true), imageView, option);
            } else {
                // no image, so hide image and display text
                imageView.setVisibility(View.GONE);
                // Clearing the listener keeps a recycled text row from opening an earlier
                // message's image.
                imageView.setOnClickListener(null);

                // Null or empty text hides the message view; any other text is shown trimmed.
                if (TextUtils.isEmpty(chatLog.text)) {
                    messageView.setVisibility(View.GONE);
                } else {
                    // text format
                    String text = chatLog.text.trim();
                    messageView.setText(text);
                    messageView.setVisibility(View.VISIBLE);
                }
            }

            Resources resources = GlobalApplication.instance.getResources();
            // Recalled messages never show the time; the grey colour is reset so a red failed
            // state does not carry over.
            if (!(showTime && !chatLog.isRecalled())) {
                timeView.setVisibility(View.GONE);
                timeView.setTextColor(ResourcesCompat.getColor(resources, R.color.text_grey3, null));
            } else {
                timeView.setVisibility(View.VISIBLE);

                // A failed send shows "..." in red in place of the time.
                if (chatLog.status == Message.SendStatus.FAILED) {
                    timeView.setTextColor(ResourcesCompat.getColor(resources, R.color.text_red, null));
                    timeView.setText("...");
                } else {
                    timeView.setTextColor(ResourcesCompat.getColor(resources, R.color.text_grey3, null));
                    timeView.setText(chatLog.getTimeText());
                }
            }

            // 날짜 정보
            if (showDate) {
                dateView.setVisibility(View.VISIBLE);
                dateView.setText(chatLog.getDateText());
            } else {
                dateView.setVisibility(View.GONE);
            }
        }
    }


}
