// Stand-in for com.wang.avi.AVLoadingIndicatorView (AVLoadingIndicatorView, not served): a view that shows and hides a pulse indicator.
package com.wang.avi;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.view.View;

import com.wang.avi.indicators.BallPulseIndicator;

/**
 * Draws a {@link BallPulseIndicator} over its whole area, running while the view is shown.
 */
public class AVLoadingIndicatorView extends View {
    private final BallPulseIndicator indicator = new BallPulseIndicator();

    public AVLoadingIndicatorView(Context context) {
        this(context, null);
    }

    /**
     * The attributes go only to View, so an indicator name or color set in the layout is ignored;
     * the real view reads them.
     */
    public AVLoadingIndicatorView(Context context, AttributeSet attrs) {
        super(context, attrs);
        indicator.setCallback(this);
    }

    /**
     * Fades the view in and starts the indicator.
     */
    public void smoothToShow() {
        setAlpha(0f);
        setVisibility(VISIBLE);
        animate().alpha(1f).setDuration(200).start();
        indicator.start();
    }

    public void hide() {
        animate().cancel();
        setVisibility(GONE);
        indicator.stop();
    }

    @Override
    protected void onSizeChanged(int width, int height, int oldWidth, int oldHeight) {
        super.onSizeChanged(width, height, oldWidth, oldHeight);
        indicator.setBounds(getPaddingLeft(), getPaddingTop(), width - getPaddingRight(), height - getPaddingBottom());
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        indicator.draw(canvas);
    }

    @Override
    protected boolean verifyDrawable(Drawable who) {
        return who == indicator || super.verifyDrawable(who);
    }
}
