/*
 * Dims the areas above and below a centered square as wide as the view, leaving the square clear,
 * and can draw a progress bar along the top edge of that square.
 */
package live.vvid.widget;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Rect;
import android.util.AttributeSet;
import android.view.View;

import live.vvid.util.DimenUtils;

public class PunchHoleCenterRectView extends View {
    private Paint paint;
    private Rect rect;
    private int backgroundColor = 0x99000000;
    private int indicatorHeight;
    private float progress;
    private boolean showProgress = true;

    public PunchHoleCenterRectView(Context context) {
        super(context);
    }

    public PunchHoleCenterRectView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public PunchHoleCenterRectView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }

    @Override
    public void setBackgroundColor(int color) {
        backgroundColor = color;
        invalidate();
    }

    /**
     * postInvalidate lets progress be set from a thread other than the UI thread.
     */
    public void setProgress(float progress) {
        this.progress = progress;
        postInvalidate();
    }

    public void setShowProgress(boolean showProgress) {
        this.showProgress = showProgress;
        invalidate();
    }

    @Override
    protected void onDraw(Canvas canvas) {
        // Paint, rectangle and bar height are created on the first draw and reused after.
        if (paint == null) {
            paint = new Paint();
            paint.setColor(backgroundColor);
            rect = new Rect();
            indicatorHeight = DimenUtils.dpToPx(getContext(), 10f);
        }

        // delta is the height of each dimmed band; a 1080x1920 view gives 420, so the clear square
        // spans 420 to 1500.
        int delta = (getHeight() - getWidth()) / 2;

        paint.setColor(backgroundColor);
        rect.set(0, 0, getWidth(), delta);
        canvas.drawRect(rect, paint);

        rect.set(0, getHeight() - delta, getWidth(), getHeight());
        canvas.drawRect(rect, paint);

        // The white track and the filled part share the 10 dp band just above the square; progress
        // is a fraction, so 0.5 fills half the width.
        if (showProgress) {
            paint.setColor(Color.WHITE);
            rect.set(0, delta - indicatorHeight, getWidth(), delta);
            canvas.drawRect(rect, paint);

            paint.setColor(0xffe95337);
            rect.set(0, delta - indicatorHeight, (int) (getWidth() * progress), delta);
            canvas.drawRect(rect, paint);
        }
    }
}
