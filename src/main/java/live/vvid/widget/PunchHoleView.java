/*
 * Covers the view with a translucent color and clears a circle at a given center and radius, so
 * content behind shows through the hole. The circle is drawn with a CLEAR transfer mode, either
 * straight onto the view's canvas or into an offscreen bitmap that is then drawn onto it, as
 * chosen by setUseBitmapCanvas.
 */
package live.vvid.widget;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffXfermode;
import android.util.AttributeSet;
import android.view.View;

public class PunchHoleView extends View {
    private Paint paint;
    private Bitmap bitmap;
    private int backgroundColor = 0xcc000000;
    private boolean useBitmapCanvas;
    private int[] buffer;
    private Canvas bitmapCanvas;
    private int centerX, centerY;
    private float punchRadius;

    public PunchHoleView(Context context) {
        super(context);
    }

    public PunchHoleView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public PunchHoleView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }

    public void setCenter(int x, int y) {
        centerX = x;
        centerY = y;
        invalidate();
    }

    public void setPunchRadius(float radius) {
        punchRadius = radius;
        invalidate();
    }

    public void setUseBitmapCanvas(boolean value) {
        useBitmapCanvas = value;
    }

    @Override
    public void setBackgroundColor(int color) {
        backgroundColor = color;
        invalidate();
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);

        if (paint == null) {
            paint = new Paint();
            paint.setColor(Color.WHITE);
            paint.setXfermode(new PorterDuffXfermode(PorterDuff.Mode.CLEAR));

            buffer = new int[2];

            // The offscreen bitmap is sized from the view on the first draw and not recreated
            // afterwards.
            bitmap = Bitmap.createBitmap(getWidth(), getHeight(), Bitmap.Config.ARGB_8888);
            bitmapCanvas = new Canvas(bitmap);
        }

        if (useBitmapCanvas) {
            // Clearing to transparent first keeps the translucent color from building up over
            // earlier frames and removes the previous hole.
            bitmapCanvas.drawColor(0x00000000, PorterDuff.Mode.CLEAR);
            bitmapCanvas.drawColor(backgroundColor);

            // Clearing in the bitmap makes the circle's pixels fully transparent before the bitmap
            // is composited onto the view.
            bitmapCanvas.drawCircle(centerX, centerY, punchRadius, paint);
            canvas.drawBitmap(bitmap, 0, 0, null);
        } else {
            canvas.drawColor(0x00000000, PorterDuff.Mode.CLEAR);
            canvas.drawColor(backgroundColor);

            canvas.drawCircle(centerX, centerY, punchRadius, paint);
        }
    }
}
