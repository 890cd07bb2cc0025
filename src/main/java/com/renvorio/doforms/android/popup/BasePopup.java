/*
 * Wraps a PopupWindow for subclasses that supply their own content view. The constructor creates
 * the window, installs an outside-touch dismisser and fetches the WindowManager. The subclass then
 * assigns contentView, and configurePopup applies size, focus and touch settings and installs that
 * view. configurePopup must run after contentView is set, or it throws.
 */
package com.renvorio.doforms.android.popup;

import android.content.Context;
import android.graphics.drawable.BitmapDrawable;
import android.view.View;
import android.view.WindowManager;
import android.widget.PopupWindow;

public abstract class BasePopup {

    public final PopupWindow popupWindow;

    public final WindowManager windowManager;

    public View contentView;


    public BasePopup(Context context) {
        popupWindow = new PopupWindow(context);

        // Installed before any content exists, so every popup closes on an outside touch whatever
        // view it shows.
        popupWindow.setTouchInterceptor(new OutsideTouchDismisser(this));

        windowManager = (WindowManager) context.getSystemService(Context.WINDOW_SERVICE);
    }

    /**
     * Dismiss popup window
     */
    public final void dismissPopup() {
        popupWindow.dismiss();
    }

    /**
     * Configures the window. This is called after our popup's container view
     * has been set.
     */
    public final void configurePopup() {
        if (contentView == null) {
            throw new IllegalStateException("setContentView was not called with a view to display.");
        }

        popupWindow.setBackgroundDrawable(new BitmapDrawable());
        popupWindow.setWidth(WindowManager.LayoutParams.WRAP_CONTENT);
        popupWindow.setHeight(WindowManager.LayoutParams.WRAP_CONTENT);
        // Touchable, focusable and outside-touchable together let the window receive
        // ACTION_OUTSIDE events, which OutsideTouchDismisser turns into a dismiss.
        popupWindow.setTouchable(true);
        popupWindow.setFocusable(true);
        popupWindow.setOutsideTouchable(true);
        popupWindow.setContentView(contentView);
    }


    /** A touch outside the popup closes it. */
    static final class OutsideTouchDismisser implements android.view.View.OnTouchListener {
        final BasePopup popup;

        OutsideTouchDismisser(BasePopup popup) {
            this.popup = popup;
        }

        @Override
        public boolean onTouch(android.view.View v, android.view.MotionEvent event) {
            // Only outside touches are consumed; returning false passes every other event on to
            // the popup's own views.
            if (event.getAction() == android.view.MotionEvent.ACTION_OUTSIDE) {
                popup.popupWindow.dismiss();
                return true;
            }
            return false;
        }
    }
}
