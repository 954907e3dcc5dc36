// Stand-in for com.wang.avi.indicators.BallPulseIndicator (AVLoadingIndicatorView, not served): three pulsing white balls.
package com.wang.avi.indicators;

import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.ColorFilter;
import android.graphics.Paint;
import android.graphics.PixelFormat;
import android.graphics.Rect;
import android.graphics.drawable.Animatable;
import android.graphics.drawable.Drawable;
import android.os.SystemClock;

/**
 * Three balls in a row across its bounds, each growing and shrinking in turn while running, a
 * third of a pulse apart.
 */
public class BallPulseIndicator extends Drawable implements Animatable {
    private static final long PULSE_MILLIS = 750;
    private static final float SPACING = 4;

    private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private long startTime = -1;

    /**
     * The color is fixed white; the real indicator extends the library's Indicator class, whose
     * color can be set.
     */
    public BallPulseIndicator() {
        paint.setColor(Color.WHITE);
    }

    @Override
    public void draw(Canvas canvas) {
        Rect bounds = getBounds();
        float radius = Math.min(bounds.height(), (bounds.width() - SPACING * 2) / 3) / 2;
        float x = bounds.exactCenterX() - radius * 2 - SPACING;
        long elapsed = isRunning() ? SystemClock.uptimeMillis() - startTime : 0;
        for (int i = 0; i < 3; i++) {
            double phase = ((elapsed + i * PULSE_MILLIS / 3) % PULSE_MILLIS) / (double) PULSE_MILLIS;
            float scale = isRunning() ? (float) (0.3 + 0.7 * Math.abs(Math.cos(Math.PI * phase))) : 1f;
            canvas.drawCircle(x + i * (radius * 2 + SPACING), bounds.exactCenterY(), radius * scale, paint);
        }
        if (isRunning()) {
            invalidateSelf();
        }
    }

    @Override
    public void start() {
        startTime = SystemClock.uptimeMillis();
        invalidateSelf();
    }

    @Override
    public void stop() {
        startTime = -1;
        invalidateSelf();
    }

    @Override
    public boolean isRunning() {
        return startTime >= 0;
    }

    @Override
    public void setAlpha(int alpha) {
        paint.setAlpha(alpha);
    }

    @Override
    public void setColorFilter(ColorFilter colorFilter) {
        paint.setColorFilter(colorFilter);
    }

    @Override
    public int getOpacity() {
        return PixelFormat.TRANSLUCENT;
    }
}
