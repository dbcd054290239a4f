/*
 * A touch listener that recognises a horizontal fling to the right and calls onSwipeRight.
 */
package smile.android.api.util;

import android.content.Context;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.View;

public class OnSwipeTouchListener implements View.OnTouchListener {
    private static final int SWIPE_THRESHOLD = 100;
    private static final int SWIPE_VELOCITY_THRESHOLD = 100;

    private final GestureDetector gestureDetector;

    public OnSwipeTouchListener(Context context) {
        // onDown returns true so that onTouch returns true on the down event and the view keeps
        // receiving the rest of the gesture. Without that, the fling would never be reported.
        gestureDetector = new GestureDetector(context, new GestureDetector.SimpleOnGestureListener() {
            @Override
            public boolean onDown(MotionEvent e) {
                return true;
            }

            @Override
            public boolean onFling(MotionEvent e1, MotionEvent e2, float velocityX, float velocityY) {
                // The start event can be null when the detector did not see the gesture's down
                // event. Such a fling is ignored.
                if (e1 == null || e2 == null) {
                    return false;
                }
                float dx = e2.getX() - e1.getX();
                float dy = e2.getY() - e1.getY();
                // A right swipe needs more than 100 px of rightward travel, more horizontal than
                // vertical travel, and a horizontal speed over 100 px/s. For example, dx=150 with
                // dy=40 passes, but dx=150 with dy=200 fails.
                if (dx > SWIPE_THRESHOLD && Math.abs(dx) > Math.abs(dy) && Math.abs(velocityX) > SWIPE_VELOCITY_THRESHOLD) {
                    onSwipeRight();
                    return true;
                }
                return false;
            }
        });
    }

    @Override
    public boolean onTouch(View v, MotionEvent event) {
        return gestureDetector.onTouchEvent(event);
    }

    /**
     * Does nothing here, so subclasses override it to react to the swipe.
     */
    public void onSwipeRight() {
    }
}
