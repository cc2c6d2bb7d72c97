package com.obmelia.drm.android.reference.views.utils;

/**
 * Receives SwipeDetector events; swipe methods may fire repeatedly within one drag.
 */
public interface SwipeDetectorListener
{
    void onSwipedFromLeftToRight();

    void onSwipedFromRightToLeft();

    /**
     * In case of simple click
     */
    void onClick();
}
