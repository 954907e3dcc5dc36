/*
 * Relative layout that measures itself as a square whose side is the smaller of the two sizes its
 * parent offers.
 */
package live.vvid.widget;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.RelativeLayout;

public class SquareRelativeLayout extends RelativeLayout {

	public SquareRelativeLayout(Context context) {
		super(context);
	}

	public SquareRelativeLayout(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	public SquareRelativeLayout(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
	}

	@Override
	protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
	    int w = MeasureSpec.getSize(widthMeasureSpec);
	    int h = MeasureSpec.getSize(heightMeasureSpec);
	    // Both specs become EXACTLY with the same size, whatever the incoming modes, so children
	    // are laid out in a square; an offer of 400 by 600 gives 400 by 400.
	    final int size = Math.min(w, h);
	    super.onMeasure(MeasureSpec.makeMeasureSpec(size, MeasureSpec.EXACTLY),
	            MeasureSpec.makeMeasureSpec(size, MeasureSpec.EXACTLY));
	}

}
