/*
 * Turns vertical flings on a view into onSwipeTop or onSwipeBottom calls, which are empty here for
 * subclasses to override; onTouch hands every event to a GestureDetector whose listener decides
 * the direction.
 */
package com.dradaren.secretagent;

import android.content.Context;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.View;

public class OnSwipeTouchListener implements View.OnTouchListener {

    private final GestureDetector gestureDetector;

    public OnSwipeTouchListener(Context context) {
        gestureDetector = new GestureDetector(context, new GestureDetector.SimpleOnGestureListener() {
            @Override
            public boolean onDown(MotionEvent e) {
                // Claiming the down event makes onTouch return true for it; without that the view
                // gets none of the later events and no fling is ever seen.
                return true;
            }

            @Override
            public boolean onFling(MotionEvent e1, MotionEvent e2, float velocityX, float velocityY) {
                float diffY = e2.getY() - e1.getY();
                // Mostly horizontal flings are left unhandled, and a tie counts as vertical.
                // Example: down at y=300, up at y=100 with x unchanged gives diffY -200, a top
                // swipe.
                if (Math.abs(diffY) < Math.abs(e2.getX() - e1.getX())) {
                    return false;
                }
                if (diffY < 0) {
                    onSwipeTop();
                } else {
                    onSwipeBottom();
                }
                return true;
            }
        });
    }

    @Override
    public boolean onTouch(View v, MotionEvent event) {
        return gestureDetector.onTouchEvent(event);
    }

    public void onSwipeTop() {
    }

    public void onSwipeBottom() {
    }
}
