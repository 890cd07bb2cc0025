/*
 * Draws a currency label as text, with its baseline set from the height of the bounds field plus a
 * per-label vertical shift, and a horizontal start that some labels move to 0. All state sits in
 * public fields the caller fills in; nothing is drawn until paint is set, and alpha and colour
 * filter calls are ignored.
 */
package com.renvorio.doforms.android.views;

import android.graphics.Canvas;
import android.graphics.ColorFilter;
import android.graphics.Rect;
import android.graphics.drawable.Drawable;
import android.text.TextPaint;

public final class CurrencyLabelDrawable extends Drawable {
    /**
     * Text extent supplied by the caller; it sizes the drawable, not Drawable.getBounds().
     */
    public Rect bounds;
    public TextPaint paint;
    public String label;
    public int baselineOffset;
    public int leftPadding;
    public int rightPadding;

    public final void draw(Canvas canvas) {
        if (paint != null) {
            int x = leftPadding;
            // Default vertical offset, adjusted per currency symbol
            int y = -1;
            // Needs a non-null label. "$" and the three labels with empty branches keep x =
            // leftPadding and y = -1, while labels not listed use baselineOffset. Example: bounds
            // 20 high with "Rp" draws at baseline 17.
            if (!label.equals("$")) {
                if ("ƒ".equals(label)) {
                    x = 0;
                    y = -2;
                } else if (label.equals("P")) {
                    x = 0;
                    y = baselineOffset;
                } else if (label.equals("¢")) {
                    x = 0;
                    y = baselineOffset;
                } else if (label.equals("Q")) {
                    x = 0;
                } else if (label.equals("R$")) {
                    y = 0;
                } else if (label.equals("Rp")) {
                    y = -3;
                } else if (label.equals("J$")) {
                    x = 2;
                    y = -2;
                } else if (label.equals("C$")) {
                    y = -2;
                } else if (label.equals("$U")) {
                    ;
                } else if (label.equals("Z$")) {
                    ;
                } else if (label.equals("TT$")) {
                    ;
                } else {
                    y = baselineOffset;
                }
            }
            canvas.drawText(label, x, y + getIntrinsicHeight(), paint);
        }
    }

    public final int getIntrinsicHeight() {
        int height = 0;
        if (bounds != null) {
            height = bounds.height();
        }
        return height;
    }

    public final int getIntrinsicWidth() {
        int dim = 0;
        if (bounds != null) {
            dim = bounds.width();
        }
        // Example: bounds 30 wide with paddings 4 and 2 give 36.
        return dim + (leftPadding + rightPadding);
    }

    public final int getOpacity() {
        // -1 is PixelFormat.OPAQUE.
        return -1;
    }

    public final void setAlpha(int alpha) {
        ;
    }

    public final void setColorFilter(ColorFilter colorFilter) {
        ;
    }

}
