/*
 * Lays out every visible child in one frame rectangle, given either as percentages of this
 * layout's size or as fixed sizes and offsets in dp. onMeasure takes the size offered by the
 * parent and measures each child exactly to the frame size; onLayout computes the frame's position
 * and centers each child in it. setPercents and setPixels switch modes through usePixelSize, and
 * their values take effect at the next measure and layout pass.
 */
package live.vvid.widget;

import android.content.Context;
import android.content.res.Resources;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.view.View;
import android.view.ViewGroup;

public class PercentFrameLayout extends ViewGroup {
    /**
     * Percent mode defaults to a frame covering the whole layout.
     */
    private int leftPercent = 0;
    private int topPercent = 0;
    private int widthPercent = 100;
    private int heightPercent = 100;

    /**
     * Pixel-mode values, already converted from dp to pixels.
     */
    private int leftOffset = 0;
    private int topOffset = 0;
    private int fixedWidth = 100;
    private int fixedHeight = 100;

    private boolean usePixelSize = false;

    public PercentFrameLayout(Context context) {
        super(context);
    }

    public PercentFrameLayout(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public PercentFrameLayout(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }

    /**
     * Switches to percent mode; position and size are percentages of this layout's width and
     * height.
     */
    public void setPercents(int left, int top, int width, int height) {
        usePixelSize = false;
        leftPercent = left;
        topPercent = top;
        widthPercent = width;
        heightPercent = height;
    }

    /**
     * Switches to pixel mode with dp values; a positive x or y is an offset from the left or top,
     * zero or negative anchors to the right or bottom.
     */
    public void setPixels(float x, float y, float width, float height) {
        usePixelSize = true;
        Resources r = getResources();

        // A negative value is converted from its magnitude and negated, so the sign survives
        // conversion and selects edge anchoring in onLayout.
        if (x < 0) {
            leftOffset = -(int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, -x, r.getDisplayMetrics());
        } else {
            leftOffset = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, x, r.getDisplayMetrics());
        }

        if (y < 0) {
            topOffset = -(int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, -y, r.getDisplayMetrics());
        } else {
            topOffset = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, y, r.getDisplayMetrics());
        }

        // Width and height are converted the same way; the cast drops fractional pixels.
        fixedWidth = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, width, r.getDisplayMetrics());
        fixedHeight = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, height, r.getDisplayMetrics());
    }

    @Override
    public boolean shouldDelayChildPressedState() {
        return false;
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        final int finalWidth = getDefaultSize(getSuggestedMinimumWidth(), widthMeasureSpec);
        final int finalHeight = getDefaultSize(getSuggestedMinimumHeight(), heightMeasureSpec);
        setMeasuredDimension(
                MeasureSpec.makeMeasureSpec(finalWidth, MeasureSpec.EXACTLY),
                MeasureSpec.makeMeasureSpec(finalHeight, MeasureSpec.EXACTLY));

        int childWidthMeasureSpec;
        int childHeightMeasureSpec;

        if (usePixelSize) {
            childWidthMeasureSpec = MeasureSpec.makeMeasureSpec(fixedWidth, MeasureSpec.EXACTLY);
            childHeightMeasureSpec = MeasureSpec.makeMeasureSpec(fixedHeight, MeasureSpec.EXACTLY);
        } else {
            // Example: a width of 1080 at 50 percent gives children an exact width of 540.
            childWidthMeasureSpec = MeasureSpec.makeMeasureSpec(finalWidth * widthPercent / 100, MeasureSpec.EXACTLY);
            childHeightMeasureSpec = MeasureSpec.makeMeasureSpec(finalHeight * heightPercent / 100, MeasureSpec.EXACTLY);
        }

        for (int i = 0; i < getChildCount(); i++) {
            View child = getChildAt(i);

            // GONE children are neither measured nor placed.
            if (child.getVisibility() != View.GONE) {
                child.measure(childWidthMeasureSpec, childHeightMeasureSpec);
            }
        }
    }

    @Override
    protected void onLayout(boolean changed, int left, int top, int right, int bottom) {
        final int width = right - left;
        final int height = bottom - top;
        // Sub-views will be placed in these rectangle coordinates, relative to this layout
        final int frameWidth;
        final int frameHeight;
        final int frameLeft;
        final int frameTop;

        if (usePixelSize) {
            frameWidth = fixedWidth;
            frameHeight = fixedHeight;

            // For a zero or negative offset, the frame's right edge sits at the right edge, moved in
            // by the offset. For example, width 1080, frame width 300 and offset -20 give frameLeft
            // 760.
            if (leftOffset > 0) {
                frameLeft = leftOffset;
            } else {
                frameLeft = width - frameWidth + leftOffset;
            }

            // Top works the same way: a positive offset is measured from the top, zero or negative
            // anchors the frame's bottom to the bottom edge.
            if (topOffset > 0) {
                frameTop = topOffset;
            } else {
                frameTop = height - frameHeight + topOffset;
            }
        } else {
            // Integer division rounds down; 33 percent of 1000 gives 330.
            frameWidth = widthPercent * width / 100;
            frameHeight = heightPercent * height / 100;

            // Percent offsets are taken from this layout's own width and height. With width 1000
            // and leftPercent 25, the frame starts 250 in from the left edge.
            frameLeft = width * leftPercent / 100;
            frameTop = topPercent * height / 100;
        }

        for (int i = 0; i < getChildCount(); i++) {
            View child = getChildAt(i);

            if (child.getVisibility() != View.GONE) {
                final int childWidth = child.getMeasuredWidth();
                final int childHeight = child.getMeasuredHeight();
                // Each child is centered in the frame: a 300-wide frame and a 200-wide child give
                // childLeft frameLeft + 50; a child larger than the frame extends past it on both
                // sides.
                int childLeft = (frameWidth - childWidth) / 2 + frameLeft;
                int childTop = (frameHeight - childHeight) / 2 + frameTop;
                child.layout(childLeft, childTop, childLeft + childWidth, childTop + childHeight);
            }
        }
    }
}
