/*
 * Draws a bitmap clipped to an oval that fills the drawable's bounds, showing the centered square
 * of the bitmap. onBoundsChange recomputes the shader's local matrix so that square maps onto the
 * bounds, and draw paints the oval with that shader, so bounds must be set before drawing for the
 * image to line up.
 */
package live.vvid.widget;

import android.graphics.Bitmap;
import android.graphics.BitmapShader;
import android.graphics.Canvas;
import android.graphics.ColorFilter;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.PixelFormat;
import android.graphics.Rect;
import android.graphics.RectF;
import android.graphics.Shader;
import android.graphics.drawable.Drawable;

import live.vvid.util.Logger;

public class CircleDrawable extends Drawable {
    private final RectF bounds = new RectF();
    private final Matrix shaderMatrix = new Matrix();
    private final Bitmap bitmap;
    /**
     * CLAMP tiling; the local matrix set in onBoundsChange decides which part of the bitmap lands
     * inside the oval.
     */
    private final BitmapShader shader;
    private final Paint paint;

    public CircleDrawable(Bitmap bitmap) {
        if (bitmap == null) {
            Logger.error("CircleDrawable bitmap must be not null.");
        }

        this.bitmap = bitmap;
        shader = new BitmapShader(bitmap, Shader.TileMode.CLAMP, Shader.TileMode.CLAMP);
        paint = new Paint();
        paint.setAntiAlias(true);
        paint.setShader(shader);
    }

    @Override
    protected void onBoundsChange(Rect bounds) {
        super.onBoundsChange(bounds);
        this.bounds.set(bounds);
        // Reset to identity so each bounds change starts from scratch.
        shaderMatrix.set(null);
        float srcLeft = 0;
        float srcTop = 0;
        float srcRight = 0;
        float srcBottom = 0;

        if (bitmap != null) {
            srcRight = bitmap.getWidth();
            srcBottom = bitmap.getHeight();

            // Crops the longer side to a centered square; a 300 by 200 bitmap gives a source of
            // 50..250 by 0..200.
            if (bitmap.getWidth() > bitmap.getHeight()) {
                srcLeft = (bitmap.getWidth() - bitmap.getHeight()) / 2;
                srcRight = srcLeft + bitmap.getHeight();
            } else if (bitmap.getWidth() < bitmap.getHeight()) {
                srcTop = (bitmap.getHeight() - bitmap.getWidth()) / 2;
                srcBottom = srcTop + bitmap.getWidth();
            }
        }

        // FILL scales each axis on its own, so bounds that are not square stretch the image along
        // with the oval.
        shaderMatrix.setRectToRect(new RectF(srcLeft, srcTop, srcRight, srcBottom), this.bounds, Matrix.ScaleToFit.FILL);
        shader.setLocalMatrix(shaderMatrix);
    }

    @Override
    public void draw(Canvas canvas) {
        canvas.drawOval(bounds, paint);
    }

    @Override
    public int getOpacity() {
        // Pixels outside the oval stay transparent, so the drawable is reported translucent.
        return PixelFormat.TRANSLUCENT;
    }

    @Override
    public void setAlpha(int alpha) {
        paint.setAlpha(alpha);
    }

    @Override
    public void setColorFilter(ColorFilter cf) {
        paint.setColorFilter(cf);
    }
}
