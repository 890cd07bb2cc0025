/*
 * Draws a pressable background shaped as three stacked horizontal rounded bars. initStates builds
 * a StateListDrawable with two entries: the pressed entry uses the pressed-button color and the
 * fallback uses the menu icon color. Each entry is a ShapeDrawable wrapping a HeaderMenuShape.
 * Each time a bar set is drawn, draw reads the shape's current size and init recomputes the three
 * bar rectangles from it before painting.
 */
package com.renvorio.doforms.android.views;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.RectF;
import android.graphics.drawable.ShapeDrawable;
import android.graphics.drawable.StateListDrawable;
import android.graphics.drawable.shapes.Shape;
import android.util.AttributeSet;
import android.util.Log;

import com.renvorio.doforms.android.R;
import com.renvorio.doforms.android.utilities.CustomLayoutUtils;

public class HeaderMenuView extends StateBackgroundView {
    //--------------------------------------------------------------------------------------------------------
    // Constructor
    //--------------------------------------------------------------------------------------------------------
    public HeaderMenuView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    //--------------------------------------------------------------------------------------------------------
    // Init states
    //--------------------------------------------------------------------------------------------------------
    @Override
    public final void initStates() {
        // Pressed and non-pressed states
        stateDrawable = new StateListDrawable();
        int colorPressed = getContext().getResources().getColor(R.color.new_style_button_pressed_color);
        // The pressed entry must be added before the empty state set, because StateListDrawable
        // uses the first entry that matches and an empty set matches every state.
        stateDrawable.addState(new int[] {android.R.attr.state_pressed}, new ShapeDrawable(new HeaderMenuShape(colorPressed)));
        stateDrawable.addState(new int[] {}, new ShapeDrawable(new HeaderMenuShape(CustomLayoutUtils.INSTANCE.getMenuIconColor(getContext()))));
        setBackgroundDrawable(stateDrawable);
    }

    //--------------------------------------------------------------------------------------------------------
    // Back ground shape
    //--------------------------------------------------------------------------------------------------------
    public class HeaderMenuShape extends Shape {
        private final static String TAG = "HeaderMenuShape";
        /**
         * separatorH starts at 10 but init overwrites it with height / 20 before every draw that
         * reaches painting.
         */
        int width, height, separatorH = 10, mColor, div3;
        RectF topRect, middleRect, bottomRect;

        public HeaderMenuShape() {
            mColor = 0xFFFFFF00;
        }

        public HeaderMenuShape(int color){
            mColor = color;
        }

        @Override
        public void draw(Canvas canvas, Paint paint) {
            Log.i(TAG, "draw canvas:" + getHeight() );

            // Get the dimensions
            width = (int) getWidth();
            height = (int) getHeight();
            // With no width the method returns before init, so nothing is painted and the
            // rectangles keep their previous values.
            if(width <= 0) return;

            init();

            // Draw
            paint.setColor(mColor);

            // A radius of half the bar height rounds each bar's ends fully. Example: height 100
            // gives separatorH 5, div3 (100 - 10) / 3 = 30, bars spanning 0–30, 35–65 and 70–100,
            // and a radius of 15.
            int radius = (int)(topRect.height() / 2);
            canvas.drawRoundRect(topRect, radius, radius, paint);
            canvas.drawRoundRect(middleRect, radius, radius, paint);
            canvas.drawRoundRect(bottomRect, radius, radius, paint);

            canvas.restore();
        }

        public void init() {
            separatorH = height / 20;
            com.obvovan.ptouch.sdk.printdemo.SharedHelpers.logInfoAppendedValueFirst(height , TAG, new StringBuilder( "init separatorH:").append(separatorH).append(", height:"));

            // Integer division can leave up to two pixels unused below the bottom bar.
            div3 = (height - (separatorH * 2)) / 3 ;

            topRect = new RectF(0,0, width, div3);
            middleRect = new RectF(0, (div3 + separatorH), width, (div3 + separatorH + div3));
            bottomRect = new RectF(0, (div3 + separatorH) * 2, width, (div3 + separatorH) * 2 + div3);
        }
    }


}
