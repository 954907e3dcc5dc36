/*
 * Relative layout whose height always equals the width its parent offers; the offered height is
 * ignored.
 */
package live.vvid.widget;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.RelativeLayout;

public class SquareToWidthRelativeLayout extends RelativeLayout {

	public SquareToWidthRelativeLayout(Context context) {
		super(context);
	}

	public SquareToWidthRelativeLayout(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	public SquareToWidthRelativeLayout(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
	}

	@Override
	protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
	    int w = MeasureSpec.getSize(widthMeasureSpec);
	    // A width spec of 360 gives 360 by 360, even if the parent allowed only 200 in height.
	    super.onMeasure(MeasureSpec.makeMeasureSpec(w, MeasureSpec.EXACTLY),
	            MeasureSpec.makeMeasureSpec(w, MeasureSpec.EXACTLY));
	}

}
