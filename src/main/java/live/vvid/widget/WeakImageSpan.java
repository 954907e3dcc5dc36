/*
 * Image span that holds its drawable only through a weak reference and fetches it again from
 * ImageSpan.getDrawable when it has been collected. getSize reports the drawable's width with the
 * text's own font metrics, and draw shifts the drawable vertically using the same metrics.
 */
package live.vvid.widget;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Rect;
import android.graphics.drawable.Drawable;
import android.support.annotation.NonNull;
import android.text.style.ImageSpan;

import java.lang.ref.WeakReference;

public class WeakImageSpan extends ImageSpan {
	private WeakReference<Drawable> mDrawableRef;

	public WeakImageSpan(final Context context, final int resourceId) {
		super(context, resourceId);
	}

	@Override
	public int getSize(final Paint paint, final CharSequence text, final int start, final int end, final Paint.FontMetricsInt fm) {
		final Drawable d = getCachedDrawable();
		final Rect rect = d.getBounds();

		// Metrics come from the paint, not the image, so the image does not change the line
		// height.
		if (fm != null) {
			final Paint.FontMetricsInt pfm = paint.getFontMetricsInt();
			fm.ascent = pfm.ascent;
			fm.descent = pfm.descent;
			fm.top = pfm.top;
			fm.bottom = pfm.bottom;
		}

		return rect.right;
	}

	@Override
	public void draw(@NonNull final Canvas canvas, final CharSequence text, final int start, final int end, final float x,
			final int top, final int y, final int bottom, @NonNull final Paint paint) {
		final Drawable b = getCachedDrawable();
		canvas.save();

		final int height = b.getIntrinsicHeight();
		final int fontAscent = paint.getFontMetricsInt().ascent;
		final int fontDescent = paint.getFontMetricsInt().descent;
		final int offset = bottom - b.getBounds().bottom;

		// The offset puts the drawable's bottom at the line bottom, then shifts it by half of the
		// image height minus the text height (descent minus ascent). With bottom 50, bounds bottom
		// 40, height 40, ascent -30 and descent 10, the offset is 10, the shift is 0 and Y is 10.
		final int transY = ((height - fontDescent + fontAscent) / 2) + offset;
		canvas.translate(x, transY);
		b.draw(canvas);
		canvas.restore();
	}

	private Drawable getCachedDrawable() {
		WeakReference<Drawable> wr = mDrawableRef;
		Drawable d = null;

		if (wr != null)
			d = wr.get();

		// Also covers the first call, when no reference exists yet.
		if (d == null) {
			d = getDrawable();
			mDrawableRef = new WeakReference<>(d);
		}

		return d;
	}
}
