/*
 * Shows a list of local photo files in a RecyclerView, where one photo can be selected and then
 * sent. Selection lives in two static fields of PhotoViewHolder: the selected position and the
 * holder that shows it. Every holder and adapter instance shares them. Tapping a photo animates it
 * into the selected state and animates the previous selection out. Tapping the send button of the
 * selected photo passes its path to the listener. setPhotos and clearSelection reset the shared
 * selection before notifying the RecyclerView.
 */
package live.vvid.adapter;

import android.content.Context;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageButton;
import android.widget.ImageView;

import com.nostra13.universalimageloader.core.ImageLoader;

import java.util.ArrayList;

import live.vvid.R;

/**
 * 사진 리스트 어댑터
 */

public class PhotoSelectAdapter extends RecyclerView.Adapter {

    private PhotoSendListener listener;

    private ArrayList<String> photoPaths = new ArrayList<>();

    public interface PhotoSendListener {
        void onSend(String photoPath);
    }

    public PhotoSelectAdapter(Context context) {

    }

    /**
     * Holders keep the listener they got in onCreateViewHolder, so a listener set later reaches
     * only holders created afterwards.
     */
    public void setListener(PhotoSendListener listener) {
        this.listener = listener;
    }

    public void clearSelection() {
        PhotoViewHolder.selectedPosition = -1;
        PhotoViewHolder.selectedHolder = null;
        photoPaths.clear();
        notifyDataSetChanged();
    }

    /**
     * Animates the selected row back to full size and fades its send button and dim layer to
     * transparent without hiding or rebinding them; the selection fields are cleared either way.
     */
    public void deselectWithAnimation() {
        PhotoViewHolder holder = PhotoViewHolder.selectedHolder;
        if (holder != null) {
            // 선택 해제
            holder.wrapper.animate().scaleX(1.f).scaleY(1.f).setDuration(220).start();
            holder.sendButton.animate().alpha(0.f).setDuration(220).start();
            holder.dimView.animate().alpha(0.f).setDuration(220).start();
        }
        PhotoViewHolder.selectedPosition = -1;
        PhotoViewHolder.selectedHolder = null;
    }

    public void setPhotos(ArrayList photoDatas) {
        // 초기화
        PhotoViewHolder.selectedPosition = -1;
        PhotoViewHolder.selectedHolder = null;

        photoPaths.clear();
        // Elements are used as String file paths in onBindViewHolder, where a non-String element
        // fails with ClassCastException.
        photoPaths.addAll(photoDatas);
        notifyDataSetChanged();
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        Context context = parent.getContext();
        LayoutInflater inflater = LayoutInflater.from(context);
        View itemView = inflater.inflate(R.layout.item_photo_select, parent, false);
        return new PhotoViewHolder(itemView, listener);
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
        PhotoViewHolder viewHolder = (PhotoViewHolder) holder;
        viewHolder.bind(photoPaths.get(position), position);
    }

    @Override
    public int getItemCount() {
        return photoPaths.size();
    }

    static class PhotoViewHolder extends RecyclerView.ViewHolder implements View.OnClickListener {

        private final PhotoSendListener listener;
        private FrameLayout wrapper;
        private ImageView imageView;
        private ImageButton sendButton;
        private View dimView;
        private String path;
        private int position;
        /**
         * selectedHolder is only meaningful while its position still equals selectedPosition,
         * because the holder may have been rebound to another row.
         */
        private static PhotoViewHolder selectedHolder;
        private static int selectedPosition = -1;

        public PhotoViewHolder(View itemView, PhotoSendListener listener) {
            super(itemView);
            this.listener = listener;

            imageView = itemView.findViewById(R.id.image);
            dimView = itemView.findViewById(R.id.v_dim);
            wrapper = itemView.findViewById(R.id.fl_image_wrapper);
            wrapper.setOnClickListener(this);
            sendButton = itemView.findViewById(R.id.btn_send);
            sendButton.setOnClickListener(this);
        }

        public void bind(String path, int index) {
            this.path = path;
            this.position = index;

            // Cancelling the earlier load and clearing the bitmap keep a recycled holder from
            // showing the previous photo.
            ImageLoader.getInstance().cancelDisplayTask(imageView);
            imageView.setImageBitmap(null);
            ImageLoader.getInstance().displayImage("file://" + path, imageView);

            // Alphas are reset because deselection animations leave them at 0.
            sendButton.setAlpha(1.f);
            dimView.setAlpha(1.f);

            if (selectedPosition == position) {
                // 선택된 상태. A recycled row may now show the selection, so this holder takes it.
                selectedHolder = this;
                // A selected row is shown scaled to 90% with the send button and dim layer,
                // without animation.
                sendButton.setVisibility(View.VISIBLE);
                dimView.setVisibility(View.VISIBLE);
                wrapper.setScaleX(0.9f);
                wrapper.setScaleY(0.9f);
            } else {
                // 선택되지 않은 상태
                dimView.setVisibility(View.GONE);
                sendButton.setVisibility(View.GONE);
                wrapper.setScaleX(1.f);
                wrapper.setScaleY(1.f);
            }
        }

        @Override
        public void onClick(View v) {
            // The send button acts only on the selected row; a tap on it in any other row falls
            // through and is treated as a selection tap. Sending clears the shared selection
            // without animating or rebinding the row.
            if (v == sendButton && selectedPosition == position) {
                // 포토 채팅 전송 요청
                listener.onSend(path);

                // 모든 선택 취소
                selectedHolder = null;
                selectedPosition = -1;
            } else {
                // 이미지 클릭에 의한 선택
                if (selectedHolder != null && selectedHolder.position == selectedPosition) {
                    // 선택 해제
                    selectedHolder.wrapper.animate().scaleX(1.f).scaleY(1.f).setDuration(220).start();
                    selectedHolder.sendButton.animate().alpha(0.f).setDuration(220).start();
                    selectedHolder.dimView.animate().alpha(0.f).setDuration(220).start();

                    // The position check above confirms that the stored holder still shows the
                    // selected row before it is animated out; tapping that same row again only
                    // deselects it.
                    if (position == selectedPosition) {
                        // 같은 아이템 클릭. 해제한다
                        selectedPosition = -1;
                        selectedHolder = null;
                        return;
                    }
                }

                // Selecting scales the photo to 90% and fades the send button and dim layer in
                // from transparent over 220 ms.
                wrapper.animate().scaleX(0.9f).scaleY(0.9f).setDuration(220).start();
                sendButton.setVisibility(View.VISIBLE);
                sendButton.setAlpha(0.f);
                sendButton.animate().alpha(1.f).setDuration(220).start();

                dimView.setVisibility(View.VISIBLE);
                dimView.setAlpha(0.f);
                dimView.animate().alpha(1.f).setDuration(220).start();

                selectedPosition = position;
                selectedHolder = this;
            }
        }
    }
}
