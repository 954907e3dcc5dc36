/*
 * An image view for chat images that sizes itself from the loaded bitmap or, before one loads,
 * from a width and height given in advance, so the slot already has its final size while loading.
 * onMeasure scales the image down to fit the maximum width, then the maximum height, and applies
 * that scale through the image matrix. setImageBitmap with null shows a centered placeholder
 * instead, and the bitmapLoaded flag tells onMeasure which source to measure.
 */
package live.vvid.widget;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Matrix;
import android.graphics.drawable.Drawable;
import android.support.v7.widget.AppCompatImageView;
import android.util.AttributeSet;

import live.vvid.R;
import live.vvid.util.DimenUtils;
import live.vvid.util.ImageSize;
import live.vvid.util.Logger;

public class ChatLogImageView extends AppCompatImageView {
    private int limitHeight = 65535;
    private int imageWidth;
    private int imageHeight;
    private String tag;
    private boolean bitmapLoaded;

    public ChatLogImageView(Context context) {
        super(context);
        bitmapLoaded = false;
        initView();
    }

    public ChatLogImageView(Context context, AttributeSet attrs) {
        super(context, attrs);
        bitmapLoaded = false;
        initView();
    }

    public ChatLogImageView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        bitmapLoaded = false;
        initView();
    }

    private void initView() {
        setScaleType(ScaleType.CENTER);
    }

    @Override
    public void setImageBitmap(Bitmap bitmap) {
        // A null bitmap shows the empty-photo placeholder centered and clears bitmapLoaded, so
        // onMeasure falls back to the preset size rather than the placeholder's.
        if (bitmap == null) {
            bitmapLoaded = false;
            setScaleType(ScaleType.CENTER);
            setImageResource(R.drawable.img_photo_empty);
        } else {
            bitmapLoaded = true;
            setScaleType(ScaleType.MATRIX);
            super.setImageBitmap(bitmap);
        }
    }

    public void setLimitHeightDp(float heightDp) {
        limitHeight = DimenUtils.dpToPx(heightDp);
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        int requestedWidth = MeasureSpec.getSize(widthMeasureSpec);
        int requestedHeight = MeasureSpec.getSize(heightMeasureSpec);

        int drawableWidth = 0;
        int drawableHeight = 0;
        Drawable drawable = bitmapLoaded ? getDrawable() : null;

        if (drawable != null) {
            drawableWidth = drawable.getIntrinsicWidth();
            drawableHeight = drawable.getIntrinsicHeight();
        } else if (imageWidth > 0 && imageHeight > 0) {
            drawableWidth = imageWidth;
            drawableHeight = imageHeight;
        }

        int maxWidth = getMaxWidth();
        int maxHeight = getMaxHeight();
        Logger.debug(tag + " bitmapLoaded? " + bitmapLoaded + ", " + drawableWidth + "x" + drawableHeight + " measure => " + requestedWidth + "x" + requestedHeight + ", original " + imageWidth + "x" + imageHeight + ", maxSize: " + maxWidth + "x" + maxHeight);

        if (drawableWidth > 0 && drawableHeight > 0) {
            // Only a real drawable switches to matrix scaling; measuring from the preset size
            // alone leaves the placeholder centered.
            if (drawable != null && getScaleType() != ScaleType.MATRIX) {
                setScaleType(ScaleType.MATRIX);
            }

            float scale = 1f;

            // Width is fitted first: a 2000x1000 image with maxWidth 1000 gives scale 0.5, so
            // 1000x500.
            if (maxWidth < drawableWidth) {
                scale = (float) maxWidth / drawableWidth;
            }

            int scaledWidth = (int) (drawableWidth * scale);
            int scaledHeight = (int) (drawableHeight * scale);

            // Example: a 1000x3000 image with max width 1080 keeps scale 1; with max height 1500
            // the scale becomes 0.5 and the width 500, while maxHeight stays 1500 as the measured
            // height.
            if (maxHeight < scaledHeight) {
                // shrink further so the image fits the maximum height
                scale = (float) maxHeight / drawableHeight;
                scaledWidth = (int) (drawableWidth * scale);
            } else {
                // Otherwise maxHeight is reused to carry the scaled height into the measured size
                // below.
                maxHeight = scaledHeight;
            }

            // The matrix is reset before scaling so repeated measure passes don't compound the
            // scale.
            Matrix matrix = getImageMatrix();
            if (matrix != null) {
                matrix.reset();
                matrix.postScale(scale, scale);
                setImageMatrix(matrix);
            }

            // Minimum width and height still win over a smaller scaled size.
            int measuredWidth = Math.max(scaledWidth, getMinimumWidth());
            int measuredHeight = Math.max(maxHeight, getMinimumHeight());

            Logger.debug(tag + " setSize: " + measuredWidth + "x" + measuredHeight);
            setMeasuredDimension(measuredWidth, measuredHeight);
        } else {
            // With no known size the normal ImageView measuring applies.
            super.onMeasure(widthMeasureSpec, heightMeasureSpec);
        }
    }

    /**
     * Stores the expected size and a tag used only in debug logs, then requests a layout so the
     * slot resizes before the bitmap arrives; null clears the size.
     */
    public void setImageSize(ImageSize imageSize, String tag) {
        this.tag = tag;

        if (imageSize != null) {
            imageWidth = imageSize.getWidth();
            imageHeight = imageSize.getHeight();
        } else {
            imageWidth = 0;
            imageHeight = 0;
        }

        requestLayout();
    }
}
