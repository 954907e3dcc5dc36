/*
 * A ViewPager that can limit swiping to one direction or block it entirely; both interception and
 * touch handling go through isDirectionAllowed, which remembers the down position and rejects
 * moves toward the blocked side.
 */
package live.vvid.widget;

import android.content.Context;
import android.support.v4.view.ViewConfigurationCompat;
import android.support.v4.view.ViewPager;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.ViewConfiguration;

import live.vvid.util.Logger;

public class MainViewPager extends ViewPager {
    private int touchSlop;

    public enum SwipeDirection {BOTH, RIGHT, LEFT, NONE}

    private SwipeDirection allowedDirection = SwipeDirection.BOTH;
    private float downX;

    public MainViewPager(Context context) {
        super(context);
        initTouchSlop(context);
    }

    public MainViewPager(Context context, AttributeSet attrs) {
        super(context, attrs);
        initTouchSlop(context);
    }

    private void initTouchSlop(Context context) {
        final ViewConfiguration configuration = ViewConfiguration.get(context);
        touchSlop = ViewConfigurationCompat.getScaledPagingTouchSlop(configuration);
    }

    @Override
    public boolean onInterceptTouchEvent(MotionEvent event) {
        // Rejected events return false without reaching the pager's own handling.
        return isDirectionAllowed(event) ? super.onInterceptTouchEvent(event) : false;
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        return isDirectionAllowed(event) ? super.onTouchEvent(event) : false;
    }

    public void setAllowedDirection(SwipeDirection direction) {
        allowedDirection = direction;
    }

    private boolean isDirectionAllowed(MotionEvent event) {
        if (allowedDirection == SwipeDirection.BOTH) {
            return true;
        } else if (allowedDirection == SwipeDirection.NONE) {
            return false;
        } else if (event.getAction() == MotionEvent.ACTION_DOWN) {
            downX = event.getX();
            return true;
        } else if (event.getAction() == MotionEvent.ACTION_MOVE) {
            try {
                float direction = event.getX() - downX;
                // With RIGHT, a move is rejected unless the finger is more than touchSlop left of
                // the down point: with slop 16, moving from x 200 to 190 is rejected, to 180
                // allowed. LEFT mirrors this.
                if (touchSlop + direction > 0 && allowedDirection == SwipeDirection.RIGHT) {
                    return false;
                } else if (direction - touchSlop < 0 && allowedDirection == SwipeDirection.LEFT) {
                    return false;
                }
            } catch (Exception e) {
                Logger.logException(e);
            }
        }

        return true;
    }
}
