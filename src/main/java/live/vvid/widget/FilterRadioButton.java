/*
 * A radio button that draws a state-aware icon centered over its normal drawing; the icon follows
 * the button's drawable state, and iconRadius is half its side length.
 */
package live.vvid.widget;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Canvas;
import android.graphics.drawable.Drawable;
import android.support.v4.content.res.ResourcesCompat;
import android.util.AttributeSet;
import android.widget.RadioButton;

import live.vvid.R;

public class FilterRadioButton extends RadioButton {
    private Drawable filterIcon;
    private int iconRadius = 20;

    public FilterRadioButton(Context context) {
        super(context);
        initFilterIcon();
    }

    public FilterRadioButton(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        final TypedArray typedArray = context.obtainStyledAttributes(attrs, R.styleable.FilterRadioButton, defStyleAttr, 0);
        // Without the attribute the radius is 10 pixels, while the one-argument constructor keeps
        // the field's 20.
        iconRadius = typedArray.getDimensionPixelSize(R.styleable.FilterRadioButton_iconRadius, 10);
        typedArray.recycle();
        initFilterIcon();
    }

    public FilterRadioButton(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    private void initFilterIcon() {
        setClickable(true);
        filterIcon = ResourcesCompat.getDrawable(getContext().getResources(), R.drawable.radio_btn_filter, null);
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);

        if (filterIcon != null) {
            // Copying the drawable state before each draw lets the icon show its checked or
            // pressed variant.
            filterIcon.setState(getDrawableState());
            // Example: a 100x60 button with radius 10 gives icon bounds 40,20 to 60,40.
            int x0 = getWidth() / 2 - iconRadius;
            int y0 = getHeight() / 2 - iconRadius;
            filterIcon.setBounds(x0, y0, x0 + iconRadius * 2, y0 + iconRadius * 2);
            filterIcon.draw(canvas);
        }
    }

    @Override
    public void setChecked(boolean checked) {
        super.setChecked(checked);
        // Redraws so the icon picks up the new checked state.
        invalidate();
    }
}
