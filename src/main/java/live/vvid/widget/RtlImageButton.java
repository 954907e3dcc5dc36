/*
 * Image button that mirrors its drawing horizontally when the boolean resource is_right_to_left is
 * true.
 */
package live.vvid.widget;

import android.content.Context;
import android.graphics.Canvas;
import android.util.AttributeSet;
import android.widget.ImageButton;

import live.vvid.R;

public class RtlImageButton extends ImageButton {

	public RtlImageButton(Context context) {
		super(context);
	}

	public RtlImageButton(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	public RtlImageButton(Context context, AttributeSet attrs, int defStyleAttr) {
		super(context, attrs, defStyleAttr);
	}

	@Override
	protected void onDraw(Canvas canvas) {
		// The flip around the canvas center happens before super.onDraw, so everything the button
		// draws is mirrored.
		if (getResources().getBoolean(R.bool.is_right_to_left))
			canvas.scale(-1, 1, canvas.getWidth() / 2f, canvas.getHeight() / 2f);

		super.onDraw(canvas);
	}

}
