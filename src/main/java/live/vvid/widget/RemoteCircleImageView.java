/*
 * Shows an image fetched by URL through the shared Universal Image Loader in a circular view. A
 * pulsing-ball indicator is drawn over it while loading, and a default image shows when there is
 * no URL or the load fails or is cancelled. setImageUrl starts a load with this view as both
 * target and listener, and each callback checks currentUrl through isOutdated so results for a
 * replaced URL are ignored. setLoading sets the flag read by onDraw, which keeps redrawing the
 * indicator until loading ends.
 */
package live.vvid.widget;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.drawable.Animatable;
import android.graphics.drawable.Drawable;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.view.View;

import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.assist.FailReason;
import com.nostra13.universalimageloader.core.listener.ImageLoadingListener;
import com.wang.avi.indicators.BallPulseIndicator;

import de.hdodenhof.circleimageview.CircleImageView;

import live.vvid.R;

public class RemoteCircleImageView extends CircleImageView implements ImageLoadingListener {
    /**
     * Resource shown after inflation, an empty URL, a failure or a cancellation.
     */
    private int defaultImageResource = R.drawable.img_profile_s;
    /**
     * URL whose callbacks still count; null after a failure or cancellation.
     */
    private String currentUrl;
    private boolean loading;
    private BallPulseIndicator indicator;
    private boolean animationPending;

    public RemoteCircleImageView(Context context) {
        super(context);
    }

    public RemoteCircleImageView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public RemoteCircleImageView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }

    @Override
    protected void onFinishInflate() {
        super.onFinishInflate();
        showDefaultImage();
    }

    public void setDefaultImageResource(int defaultImageResource) {
        this.defaultImageResource = defaultImageResource;
        showDefaultImage();
    }

    public void showDefaultImage() {
        setImageResource(defaultImageResource);
    }

    public void setLoading(boolean loading) {
        // Clears the previous image so only the indicator shows while loading.
        if (loading) setImageBitmap(null);

        this.loading = loading;
        // This flag makes drawIndicator start the indicator animation once, on the next draw after
        // loading begins. When loading ends, a started animation stops.
        animationPending = loading;
        if (!loading && indicator != null) indicator.stop();
        postInvalidate();
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);

        if (loading) drawIndicator(canvas);
    }

    void drawIndicator(Canvas canvas) {
        // Created lazily on first draw, when getWidth and getHeight already give the laid-out size
        // used for its bounds.
        if (indicator == null) {
            initIndicator();
        }

        Drawable drawable = indicator;
        if (drawable != null) {
            int saveCount = canvas.save();
            // The indicator band is a quarter of the height tall, so shifting down by half the
            // height minus an eighth centers it; for a height of 80 the band spans 30 to 50.
            canvas.translate(getPaddingLeft(), getHeight() / 2 - getHeight() / 8);
            indicator.draw(canvas);
            drawable.draw(canvas);
            canvas.restoreToCount(saveCount);
            if (animationPending && drawable instanceof Animatable) {
                ((Animatable) drawable).start();
                animationPending = false;
            }
        }

        // Schedules another draw; drawIndicator runs only while loading, so the view redraws
        // continuously until setLoading(false).
        postInvalidate();
    }

    private void initIndicator() {
        indicator = new BallPulseIndicator();
        int left = 0;
        int top = 0;

        int right = getWidth();
        // Full view width and a quarter of the height, as measured at the first draw.
        int bottom = getHeight() * 1 / 4;

        indicator.setBounds(left, top, right, bottom);
    }

    public void setImageUrl(String imageUrl) {
        log("setImageUrl: " + imageUrl);
        // Repeating the current non-null URL is ignored. A URL whose load failed or was cancelled
        // can be requested again, because those callbacks reset currentUrl to null.
        if (imageUrl != null && imageUrl.equals(currentUrl)) {
            log("setImageUrl same return: " + imageUrl);
            return;
        }

        // currentUrl changes before the empty check, so any callback still pending for the
        // previous URL is then treated as outdated. An empty URL also cancels the previous load
        // and ends its loading state, since no callback of that load counts any more.
        currentUrl = imageUrl;
        if (TextUtils.isEmpty(imageUrl)) {
            ImageLoader.getInstance().cancelDisplayTask(this);
            setLoading(false);
            showDefaultImage();
            log("setImageUrl is null return: " + imageUrl);
            return;
        }

        log("setImageUrl start load: " + imageUrl);
        ImageLoader imageLoader = ImageLoader.getInstance();
        // Cancels the task still bound to this view, then displays into this view with this view
        // as the listener.
        imageLoader.cancelDisplayTask(this);
        imageLoader.displayImage(imageUrl, this, this);
    }

    @Override
    public void onLoadingCancelled(String imageUri, View view) {
        log("onLoadingCancelled: " + imageUri);
        if (!isOutdated(imageUri)) {
            setLoading(false);
            showDefaultImage();
            // Forgetting the URL lets a later setImageUrl with the same URL retry instead of
            // returning early.
            currentUrl = null;
        }
    }

    @Override
    public void onLoadingFailed(String imageUri, View view, FailReason failReason) {
        log("onLoadingFailed: " + imageUri + ", " + failReason);
        if (!isOutdated(imageUri)) {
            setLoading(false);
            showDefaultImage();
            currentUrl = null;
        }
    }

    @Override
    public void onLoadingStarted(String imageUri, View view) {
        log("onLoadingStarted: " + imageUri);
        if (!isOutdated(imageUri)) {
            setLoading(true);
            setImageBitmap(null);
        }
    }

    @Override
    public void onLoadingComplete(String imageUri, View view, Bitmap loadedImage) {
        log("onLoadingComplete: " + imageUri);
        if (!isOutdated(imageUri)) {
            setLoading(false);
            // Loading ends before the bitmap is set, which stops the indicator animation.
            setImageBitmap(loadedImage);
        }
    }

    private boolean isOutdated(String imageUri) {
        boolean outdated;

        // With no current URL, only a null imageUri counts as current. Otherwise the URIs must be
        // equal, so a callback for "b" after setImageUrl("c") is dropped.
        if (currentUrl == null) {
            outdated = imageUri != null;
        } else {
            outdated = !currentUrl.equals(imageUri);
        }

        return outdated;
    }

    private void log(String log) {
    }
}
