/*
 * Debounces taps on a view: a touch listener decides at each finger-up whether enough time has
 * passed since the last accepted tap, and only then attaches the real click listener, so the
 * view's normal click handling runs it. bClickable holds the time of the last accepted tap and is
 * shared by isClickable, reset and the touch listener. For an ImageView the same listener also
 * draws pressed feedback, through the drawable's pressed state or a dark tint.
 */
package com.renvorio.doforms.android.utilities;

import android.graphics.Color;
import android.graphics.Rect;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.StateListDrawable;
import android.util.Log;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ImageView;

import java.util.Date;

public class OnClickSensitive {

    String tag = OnClickSensitive.class.getSimpleName();

    int mSensitiveMili = 1000;
    /**
     * Starts at construction time, so taps within the first sensitiveMili milliseconds after the
     * wrapper is made are refused.
     */
    private Date bClickable = new Date();
    View.OnClickListener mOnClickListener;

    /**
     * The click listener is not attached here; it reaches the view only through the touch listener
     * on an accepted tap. Setting the touch listener replaces any the view already had.
     */
    public OnClickSensitive(View v, View.OnClickListener l, int sensitiveMili) {

        Log.i(tag, "OnClickSensitive v: " + v + ", listener: " + l + ", sensitiveMili: " + sensitiveMili);

        mOnClickListener = l;
        v.setOnTouchListener(OnTouchListener);
        mSensitiveMili = sensitiveMili;

    }

    /**
     * Example with 1000 ms: after a tap accepted at t=0, a tap at 700 is refused and leaves the
     * timestamp alone, while a tap at 1100 is accepted and becomes the new starting point. The gap
     * must be strictly greater than the window.
     */
    protected boolean isClickable() {
        Date now = new Date();
        long elapsedTimeSinceLastClick = now.getTime() - bClickable.getTime();

        boolean clickable = false;
        if (elapsedTimeSinceLastClick > mSensitiveMili) {
            bClickable = now;
            clickable = true;
        }

        return clickable;
    }

    public void reset() {
        Log.i(tag, "reset");

        bClickable = new Date();
    }

    View.OnTouchListener OnTouchListener = new View.OnTouchListener() {

        private Rect rect;
        StateListDrawable backStateListDrawable;

        @Override
        public boolean onTouch(View v, MotionEvent event) {

            if (event.getAction() == MotionEvent.ACTION_UP) {
                Date now = new Date();
                // Measured before isClickable, which moves the timestamp on acceptance, so the log
                // shows the real gap.
                long elapsedTimeSinceLastClick = now.getTime() - bClickable.getTime();

                if (isClickable()) {
                    Log.i(tag, "onTouch v: " + v + " ACTION_UP ACCEPTED ONCLICK: " + elapsedTimeSinceLastClick);

                    // Swapping the listener here works because returning false below lets the view
                    // handle this same up event and fire whatever click listener it holds at that
                    // moment.
                    v.setOnClickListener(mOnClickListener);
                } else {
                    Log.i(tag, "onTouch v: " + v +  " ACTION_UP time:" + elapsedTimeSinceLastClick);

                    v.setOnClickListener(null);
                }
            }

            if (v instanceof ImageView) {
                ImageView imageView = (ImageView) v;

                if (backStateListDrawable == null) {
                    Drawable backDrawable = imageView.getDrawable();

                    if (backDrawable instanceof StateListDrawable) {
                        backStateListDrawable = (StateListDrawable) backDrawable;
                    }
                }

                if (event.getAction() == MotionEvent.ACTION_DOWN) {
                    if (backStateListDrawable != null) {
                        backStateListDrawable.setState(new int[]{android.R.attr.state_pressed});
                    } else {
                        imageView.setColorFilter(Color.argb(50, 0, 0, 0));
                    }
                    // Bounds in the parent's coordinates; the move check adds the view's left and
                    // top to the event's view-local position so both are compared in the same
                    // space.
                    rect = new Rect(v.getLeft(), v.getTop(), v.getRight(), v.getBottom());
                }

                if (event.getAction() == MotionEvent.ACTION_UP ||
                        event.getAction() == MotionEvent.ACTION_CANCEL) {
                    if (backStateListDrawable != null) {
                        backStateListDrawable.setState(new int[]{});
                    } else {
                        imageView.setColorFilter(Color.argb(0, 0, 0, 0));
                    }
                }

                // Dragging out of the bounds clears the feedback, but dragging back in does not
                // restore it.
                if (event.getAction() == MotionEvent.ACTION_MOVE) {
                    if (!rect.contains(v.getLeft() + (int) event.getX(), v.getTop() + (int) event.getY())) {
                        if (backStateListDrawable != null) {
                            backStateListDrawable.setState(new int[]{});
                        } else {
                            imageView.setColorFilter(Color.argb(0, 0, 0, 0));
                        }
                    }
                }
            }

            return false;
        }
    };


}
