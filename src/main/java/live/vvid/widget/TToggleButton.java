/*
 * Mirrored toggle button whose checked state does not flip on click.
 */
package live.vvid.widget;

import android.content.Context;
import android.util.AttributeSet;

public class TToggleButton extends RtlToggleButton {

	public TToggleButton(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
	}

	public TToggleButton(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	public TToggleButton(Context context) {
		super(context);
	}
	
	/**
	 * Empty, so the toggle call made when the button is clicked changes nothing.
	 */
	@Override
	public void toggle() {
	}

}
