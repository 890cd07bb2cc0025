package com.obrovik.usdk.receiver;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;

/** Follows the screen going on and off; reconnects wait while it is off. */
public class ScreenUtils {
    private static final ScreenUtils INSTANCE = new ScreenUtils();
    private Context context;
    private volatile boolean screenOn = true;
    private BroadcastReceiver receiver;

    public static ScreenUtils getInstance() {
        return INSTANCE;
    }

    public void initContext(Context context) {
        this.context = context == null ? null : context.getApplicationContext();
    }

    public synchronized void initScreenReceiver() {
        if (context == null || receiver != null) {
            return;
        }
        receiver = new BroadcastReceiver() {
            @Override
            public void onReceive(Context c, Intent intent) {
                if (Intent.ACTION_SCREEN_OFF.equals(intent.getAction())) {
                    screenOn = false;
                } else if (Intent.ACTION_SCREEN_ON.equals(intent.getAction())) {
                    screenOn = true;
                }
            }
        };
        IntentFilter filter = new IntentFilter();
        filter.addAction(Intent.ACTION_SCREEN_ON);
        filter.addAction(Intent.ACTION_SCREEN_OFF);
        context.registerReceiver(receiver, filter);
    }

    public synchronized void cancelScreenReceiver() {
        if (context != null && receiver != null) {
            context.unregisterReceiver(receiver);
        }
        receiver = null;
        screenOn = true;
    }

    /** True while the screen is on (and when nothing was heard yet). */
    public boolean getScreenStatus() {
        return screenOn;
    }
}
