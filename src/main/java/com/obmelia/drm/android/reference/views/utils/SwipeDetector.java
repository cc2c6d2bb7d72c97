/*
 * Turns touch events on a view into swipe and click calls on a SwipeDetectorListener. A down event
 * records the x position twice: one copy stays fixed for click detection, and the other moves
 * along as swipes fire.
 */
package com.obmelia.drm.android.reference.views.utils;

import android.view.MotionEvent;
import android.view.View;

public class SwipeDetector implements View.OnTouchListener
{
    private static final int MIN_DISTANCE = 50;

    private float mActionDownX;

    private float mInitialActionDownX;

    private SwipeDetectorListener mSwipeDetectorListener;

    public SwipeDetector(SwipeDetectorListener swipeDetectorListener)
    {
        mSwipeDetectorListener = swipeDetectorListener;
    }

    @Override
    public boolean onTouch(View view, MotionEvent motionEvent)
    {
        switch (motionEvent.getAction()) {

        case MotionEvent.ACTION_DOWN:
            mInitialActionDownX = mActionDownX = motionEvent.getX();
            break;

        case MotionEvent.ACTION_MOVE:
            if (Math.abs(motionEvent.getX() - mActionDownX) > MIN_DISTANCE) {
                if (motionEvent.getX() > mActionDownX) {
                    mSwipeDetectorListener.onSwipedFromLeftToRight();
                } else {
                    mSwipeDetectorListener.onSwipedFromRightToLeft();
                }

                // Moving the reference lets one long drag fire several swipes: down at 0, a move
                // to 60 fires one and sets 60, and a move to 115 fires another.
                mActionDownX = motionEvent.getX();
            }
            
            break;

        case MotionEvent.ACTION_UP:
           if (Math.abs(motionEvent.getX() - mInitialActionDownX) < MIN_DISTANCE) {
               mSwipeDetectorListener.onClick();
           }
           
            break;

        }

        return true;
    }
}
