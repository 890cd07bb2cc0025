/*
 * ViewPager whose paging by swipe can be switched off with setSwipable. When off, it consumes the
 * touches that reach it without paging and never intercepts, so the children of its pages still
 * receive their touches.
 */
package com.renvorio.doforms.android.views;

import android.content.Context;
import android.util.AttributeSet;
import android.view.MotionEvent;

import androidx.viewpager.widget.ViewPager;

public class ViewPagerTouchHandle extends ViewPager {

    /**
     * Defaults to true, so paging works until it is turned off.
     */
    public boolean swipable = true;
    
    public ViewPagerTouchHandle(Context context, AttributeSet attrs) {
        super(context, attrs);
    }
    
    @Override
    public final boolean onTouchEvent(MotionEvent event) {
        if (swipable) {
            return super.onTouchEvent(event);
        }
        return true;
    }
    
    @Override
    public boolean onInterceptTouchEvent(MotionEvent event) {
        if (swipable) {
            return super.onInterceptTouchEvent(event);
        }
        return false;
    }

    public void setSwipable(boolean isSwipable) {
        swipable = isSwipable;
    }


}
