/*
 * Image view that pans with one finger and pinch-zooms with two by editing the image matrix under
 * ScaleType.MATRIX. Each gesture starts from a snapshot in savedMatrix and applies the total
 * movement since it began. constrainMatrix then clamps scale and translation and stores the result
 * in fitMatrix as a fallback. A new image or the first layout refits through fitImage, which
 * constrains and then centers the picture.
 */
package live.vvid.widget;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Matrix;
import android.graphics.PointF;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ImageView;

public class TouchZoomImageView extends ImageView implements View.OnTouchListener {
	private Matrix imageMatrix = new Matrix();
	/**
	 * Copy of imageMatrix at gesture start; each move restarts from it, so steps don't accumulate.
	 */
	private Matrix savedMatrix = new Matrix();
	/**
	 * Last matrix accepted by constrainMatrix, restored when the scale passes 10.
	 */
	private Matrix fitMatrix = new Matrix();
	/**
	 * 0 means no gesture, 1 a one-finger drag, 2 a two-finger pinch.
	 */
	private int mode = 0;
	private PointF startPoint = new PointF();
	private PointF midPoint = new PointF();
	/**
	 * Finger spacing when the pinch started, used as the divisor for the zoom factor.
	 */
	private float oldDist = 1f;
	private boolean fitted = false;

	public TouchZoomImageView(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
		init();
	}

	public TouchZoomImageView(Context context, AttributeSet attrs) {
		this(context, attrs, 0);
	}

	public TouchZoomImageView(Context context) {
		this(context, null);
	}

	private void init() {
		setOnTouchListener(this);
		setScaleType(ScaleType.MATRIX);
	}

	@Override
	protected void onLayout(boolean changed, int left, int top, int right, int bottom) {
		super.onLayout(changed, left, top, right, bottom);

		// Fits once after layout, when the view size is known; the setImage overrides clear fitted
		// so the next layout fits again.
		if (!fitted) {
			fitImage();
			fitted = true;
		}
	}

	@Override
	public void setImageBitmap(Bitmap bm) {
		super.setImageBitmap(bm);
		// This fit may run before layout with a 0 by 0 size, so fitted is cleared to refit on the
		// next layout.
		fitted = false;
		fitImage();
	}

	@Override
	public void setImageDrawable(Drawable drawable) {
		super.setImageDrawable(drawable);
		fitted = false;
		fitImage();
	}

	@Override
	public void setImageResource(int resId) {
		super.setImageResource(resId);
		fitted = false;
		fitImage();
	}

	/**
	 * Fits image in imageView.
	 */
	protected void fitImage() {
		// ImageView's constructor sets an image source before these fields are set; the first
		// layout fits it.
		if (imageMatrix == null)
			return;
		// Constrain first to get a valid scale; centerImage then resets the translation and
		// centers any axis where the image is smaller than the view.
		constrainMatrix(imageMatrix, this);
		setImageMatrix(imageMatrix);
		centerImage();
	}

	/**
	 * Centers image in imageView.
	 */
	public void centerImage() {
		float matrixValues[] = new float[9];
		imageMatrix.getValues(matrixValues);
		int width = getWidth();
		int height = getHeight();
		Drawable drawable = getDrawable();

		if (drawable != null) {
			int intrinsicWidth = drawable.getIntrinsicWidth();
			int intrinsicHeight = drawable.getIntrinsicHeight();
			int scaledWidth = (int) (intrinsicWidth * matrixValues[Matrix.MSCALE_X]);
			int scaledHeight = (int) (intrinsicHeight * matrixValues[Matrix.MSCALE_Y]);
			// Reset the translation.
			matrixValues[Matrix.MTRANS_X] = 0;
			matrixValues[Matrix.MTRANS_Y] = 0;

			// An image larger than the view is scaled to fit: by width for landscape or square, by
			// height for portrait, then by width again if it still overflows. With a 200 by 600
			// view and a 500 by 800 image, 600/800 gives 375 wide, so the scale becomes 0.4 and
			// the image 200 by 320.
			if (intrinsicWidth > width || intrinsicHeight > height) {
				boolean isPortrait = intrinsicWidth < intrinsicHeight;

				if (!isPortrait)
					matrixValues[Matrix.MSCALE_X] = matrixValues[Matrix.MSCALE_Y] = (float) width / (float) intrinsicWidth;

				if (isPortrait)
					matrixValues[Matrix.MSCALE_X] = matrixValues[Matrix.MSCALE_Y] = (float) height / (float) intrinsicHeight;

				int newWidth = (int) (intrinsicWidth * matrixValues[Matrix.MSCALE_X]);
				int newHeight = (int) (intrinsicHeight * matrixValues[Matrix.MSCALE_Y]);

				if (newWidth > width)
					matrixValues[Matrix.MSCALE_X] = matrixValues[Matrix.MSCALE_Y] = (float) width / (float) intrinsicWidth;

				if (newHeight > height)
					matrixValues[Matrix.MSCALE_X] = matrixValues[Matrix.MSCALE_Y] = (float) height / (float) intrinsicHeight;
			}

			scaledWidth = (int) (intrinsicWidth * matrixValues[Matrix.MSCALE_X]);
			scaledHeight = (int) (intrinsicHeight * matrixValues[Matrix.MSCALE_Y]);

			// Images that already fit keep their scale; short axes are centered, so the 320-high
			// image above gets a Y offset of 140.
			if (scaledWidth < width)
				matrixValues[Matrix.MTRANS_X] = (float) width / 2 - scaledWidth / 2f;

			if (scaledHeight < height)
				matrixValues[Matrix.MTRANS_Y] = (float) height / 2 - scaledHeight / 2f;

			imageMatrix.setValues(matrixValues);
			setImageMatrix(imageMatrix);
		}
	}

	@Override
	public boolean onTouch(View v, MotionEvent event) {
		ImageView view = (ImageView) v;

		// Masking drops the pointer index, so second-finger down and up events match their cases.
		switch (event.getAction() & MotionEvent.ACTION_MASK) {
		case MotionEvent.ACTION_DOWN:
			savedMatrix.set(imageMatrix);
			startPoint.set(event.getX(), event.getY());
			mode = 1;
			break;
		case MotionEvent.ACTION_POINTER_DOWN:
			oldDist = spacing(event);

			// Pinch mode starts only when the fingers are more than 10 pixels apart, which keeps
			// the divisor used in ACTION_MOVE above 10.
			if (oldDist > 10f) {
				savedMatrix.set(imageMatrix);
				calcMidPoint(midPoint, event);
				mode = 2;
			}

			break;
		case MotionEvent.ACTION_MOVE:
			if (mode == 1) {
				imageMatrix.set(savedMatrix);
				imageMatrix.postTranslate(event.getX() - startPoint.x, event.getY() - startPoint.y);
			} else if (mode == 2) {
				float newDist = spacing(event);

				if (newDist > 10f) {
					imageMatrix.set(savedMatrix);
					// Zoom is relative to the pinch start: fingers moving from 100 to 150 pixels
					// apart give 1.5, applied around the starting midpoint.
					float scale = newDist / oldDist;
					imageMatrix.postScale(scale, scale, midPoint.x, midPoint.y);
				}
			}

			break;
		case MotionEvent.ACTION_UP:
		case MotionEvent.ACTION_POINTER_UP:
			// Lifting either finger ends the gesture; a remaining finger does not pan until all
			// fingers lift and one goes down again.
			mode = 0;
			break;
		}

		// Every event passes through the constraints, and returning true consumes the whole
		// gesture.
		constrainMatrix(imageMatrix, view);
		view.setImageMatrix(imageMatrix);
		return true;

	}

	/**
	 * Determines the spacing between the first two fingers.
	 */
	private float spacing(MotionEvent event) {
		// Pointers 0 and 1 exist here, because this runs only on a second pointer down or in pinch
		// mode.
		double x = event.getX(0) - event.getX(1);
		double y = event.getY(0) - event.getY(1);
		return (float) Math.sqrt(x * x + y * y);
	}

	/**
	 * Calculates the mid-point of the first two fingers.
	 */
	private void calcMidPoint(PointF point, MotionEvent event) {
		float x = event.getX(0) + event.getX(1);
		float y = event.getY(0) + event.getY(1);
		point.set(x / 2, y / 2);
	}

	/**
	 * Keeps the matrix within the view bounds and the allowed scale range.
	 */
	private void constrainMatrix(Matrix matrix, ImageView imageView) {
		float matrixValues[] = new float[9];
		matrix.getValues(matrixValues);

		float fitMatrixValues[] = new float[9];
		fitMatrix.getValues(fitMatrixValues);

		int width = imageView.getWidth();
		int height = imageView.getHeight();
		Drawable drawable = imageView.getDrawable();

		if (drawable != null) {
			int intrinsicWidth = drawable.getIntrinsicWidth();
			int intrinsicHeight = drawable.getIntrinsicHeight();
			int scaledWidth = (int) (intrinsicWidth * matrixValues[Matrix.MSCALE_X]);
			int scaledHeight = (int) (intrinsicHeight * matrixValues[Matrix.MSCALE_Y]);

			// Keeps the translation between view size minus image size and 0, so no gap opens at
			// an edge; a 1000-wide image in a 400 view stays between -600 and 0.
			if (matrixValues[Matrix.MTRANS_X] < width - scaledWidth)
				matrixValues[Matrix.MTRANS_X] = width - scaledWidth;

			if (matrixValues[Matrix.MTRANS_Y] < height - scaledHeight)
				matrixValues[Matrix.MTRANS_Y] = height - scaledHeight;

			if (matrixValues[Matrix.MTRANS_X] > 0)
				matrixValues[Matrix.MTRANS_X] = 0;

			if (matrixValues[Matrix.MTRANS_Y] > 0)
				matrixValues[Matrix.MTRANS_Y] = 0;

			// A scale over 10 on either axis reverts scale and translation to the last accepted
			// matrix, which is the identity before any is accepted.
			if (matrixValues[Matrix.MSCALE_X] > 10 || matrixValues[Matrix.MSCALE_Y] > 10) {
				matrixValues[Matrix.MSCALE_X] = fitMatrixValues[Matrix.MSCALE_X];
				matrixValues[Matrix.MSCALE_Y] = fitMatrixValues[Matrix.MSCALE_Y];
				matrixValues[Matrix.MTRANS_X] = fitMatrixValues[Matrix.MTRANS_X];
				matrixValues[Matrix.MTRANS_Y] = fitMatrixValues[Matrix.MTRANS_Y];
			}

			// A larger-than-view image that ends up smaller on both axes is refitted the same way
			// centerImage fits it; an image that fits the view is kept at least at its natural
			// size.
			if (intrinsicWidth > width || intrinsicHeight > height) {
				if (scaledWidth < width && scaledHeight < height) {
					boolean isPortrait = intrinsicWidth < intrinsicHeight;

					if (!isPortrait)
						matrixValues[Matrix.MSCALE_X] = matrixValues[Matrix.MSCALE_Y] = (float) width / (float) intrinsicWidth;

					if (isPortrait)
						matrixValues[Matrix.MSCALE_X] = matrixValues[Matrix.MSCALE_Y] = (float) height / (float) intrinsicHeight;

					int newWidth = (int) (intrinsicWidth * matrixValues[Matrix.MSCALE_X]);
					int newHeight = (int) (intrinsicHeight * matrixValues[Matrix.MSCALE_Y]);

					if (newWidth > width)
						matrixValues[Matrix.MSCALE_X] = matrixValues[Matrix.MSCALE_Y] = (float) width / (float) intrinsicWidth;

					if (newHeight > height)
						matrixValues[Matrix.MSCALE_X] = matrixValues[Matrix.MSCALE_Y] = (float) height / (float) intrinsicHeight;
				}
			} else {
				if (matrixValues[Matrix.MSCALE_X] < 1f)
					matrixValues[Matrix.MSCALE_X] = 1f;

				if (matrixValues[Matrix.MSCALE_Y] < 1f)
					matrixValues[Matrix.MSCALE_Y] = 1f;
			}

			scaledWidth = (int) (intrinsicWidth * matrixValues[Matrix.MSCALE_X]);
			scaledHeight = (int) (intrinsicHeight * matrixValues[Matrix.MSCALE_Y]);

			// Short axes are centered, overriding the clamp above, and the result becomes the new
			// fallback.
			if (scaledWidth < width) {
				matrixValues[Matrix.MTRANS_X] = (float) width / 2 - scaledWidth / 2f;
			}

			if (scaledHeight < height) {
				matrixValues[Matrix.MTRANS_Y] = (float) height / 2 - scaledHeight / 2f;
			}

			matrix.setValues(matrixValues);
			fitMatrix.set(matrix);
		}
	}
}
