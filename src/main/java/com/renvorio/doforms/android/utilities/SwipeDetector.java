package com.renvorio.doforms.android.utilities;

import android.view.MotionEvent;

/**
 * Tells a horizontal swipe from the touch events of one gesture: the down event is remembered, and
 * the up event that moved at least minDistance pixels, more sideways than up or down, is a swipe.
 */
public final class SwipeDetector {

    public enum Swipe { SWIPE_RIGHT, SWIPE_LEFT, NONE }

    private final int minDistance;
    private float downX;
    private float downY;

    public SwipeDetector(int minDistance) {
        this.minDistance = minDistance;
    }

    public Swipe detectSwipe(MotionEvent event) {
        switch (event.getActionMasked()) {
            case MotionEvent.ACTION_DOWN:
                downX = event.getX();
                downY = event.getY();
                return Swipe.NONE;
            case MotionEvent.ACTION_UP:
                float dx = event.getX() - downX;
                float dy = event.getY() - downY;
                if (Math.abs(dx) >= minDistance && Math.abs(dx) > Math.abs(dy)) {
                    return dx > 0 ? Swipe.SWIPE_RIGHT : Swipe.SWIPE_LEFT;
                }
                return Swipe.NONE;
            default:
                return Swipe.NONE;
        }
    }
}
