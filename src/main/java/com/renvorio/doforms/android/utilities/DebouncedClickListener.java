/*
 * Runs a click listener from the view's touch listener, but at most once per sensitiveMili window.
 * Each touch event compares the current time with touchDate, the time the listener last fired.
 */
package com.renvorio.doforms.android.utilities;

import android.view.MotionEvent;
import android.view.View;

import java.util.Date;

public final class DebouncedClickListener {
    public final View.OnClickListener listener;
    public final String tag = DebouncedClickListener.class.getSimpleName();
    public int sensitiveMili = 1000;
    /**
     * The window starts at construction, so touches within sensitiveMili after the listener is
     * created are dropped.
     */
    public Date touchDate = new Date();

    public DebouncedClickListener(View v, View.OnClickListener signatureButtonListener, int sensitiveMili) {
        View.OnTouchListener onTouch = new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                Date now = new Date();
                // Every touch event (down, move, up) is checked here, so within a window only the
                // first event fires the listener.
                if (now.getTime() - touchDate.getTime() > DebouncedClickListener.this.sensitiveMili) {
                    touchDate = now;
                    listener.onClick(v);
                }
                // Returning false leaves the event unconsumed, so the view's own touch handling
                // still runs.
                return false;
            }
        };
        com.obvovan.ptouch.sdk.printdemo.SharedHelpers.logInfoAppendedValueFirst(sensitiveMili, tag,
                new StringBuilder("OnClickSensitive v: ").append(v).append(", listener: ")
                        .append(signatureButtonListener).append(", sensitiveMili: "));
        this.listener = signatureButtonListener;
        v.setOnTouchListener(onTouch);
        this.sensitiveMili = sensitiveMili;
    }
}
