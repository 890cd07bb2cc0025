package com.renvorio.doforms.android.views;

import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.drawable.shapes.Shape;

/**
 * Background of a nav bar button in one state: its colour fills the button; a selected button
 * also gets a darker stripe along its bottom edge.
 */
final class NavBarSelectorDrawable$NavBarBkgndShape extends Shape {
    final NavBarSelectorDrawable drawable;
    final int color;
    final boolean selected;

    NavBarSelectorDrawable$NavBarBkgndShape(NavBarSelectorDrawable drawable, int color, boolean selected) {
        this.drawable = drawable;
        this.color = color;
        this.selected = selected;
    }

    NavBarSelectorDrawable$NavBarBkgndShape(NavBarSelectorDrawable drawable, int color) {
        this(drawable, color, false);
    }

    @Override
    public void draw(Canvas canvas, Paint paint) {
        paint.setStyle(Paint.Style.FILL);
        paint.setColor(color);
        canvas.drawRect(0, 0, getWidth(), getHeight(), paint);
        if (selected) {
            // A tenth of the height, at least 2 px, in the colour at 70% brightness.
            float stripe = Math.max(2.0F, getHeight() / 10.0F);
            paint.setColor(Color.rgb(Color.red(color) * 7 / 10, Color.green(color) * 7 / 10, Color.blue(color) * 7 / 10));
            canvas.drawRect(0, getHeight() - stripe, getWidth(), getHeight(), paint);
        }
    }
}
