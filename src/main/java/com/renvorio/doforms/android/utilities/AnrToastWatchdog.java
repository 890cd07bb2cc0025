/*
 * Watches the main thread for stalls from a background thread: each loop posts a runnable that
 * increments ticks on the main looper, sleeps, and treats an unchanged ticks value as a blocked
 * main thread. On a stall it starts a short-lived thread that queues showProcessingToast on the
 * main handler, so the toast appears once the main thread runs again. The ticks, toast and
 * toastShownCount fields are shared between this thread and the main thread. Calling interrupt()
 * ends the loop, cancels any toast shown and resets the shown count.
 */
package com.renvorio.doforms.android.utilities;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.Toast;

import com.renvorio.doforms.android.R;

public final class AnrToastWatchdog extends Thread {
    private static final String TAG = "ANRWatchDog";
    public final Context context;
    public final Handler handler;
    public final int intervalMs;
    public Toast toast;
    public int toastShownCount;
    /**
     * One TickSetter is created per watchdog and posted again on every loop.
     */
    public final Runnable toastRunnable = new TickSetter(this);
    public int ticks = 0;

    public AnrToastWatchdog(Context context, int intervalMs) {
        this.context = context;
        this.intervalMs = intervalMs;
        this.handler = new Handler(Looper.getMainLooper());
    }

    @Override
    public final synchronized void start() {
        Log.e(TAG, "ANRWatchDog start");
        super.start();
    }

    @Override
    public final void run() {
        while (true) {
            try {
                // Snapshot taken before posting, so a changed value after the sleep means the main
                // thread ran at least one queued increment in the meantime.
                int lastTicks = this.ticks;
                this.handler.post(this.toastRunnable);
                // Until a toast has been shown the configured interval is used; after the first
                // toast the check runs every 3000 ms, so an intervalMs of 5000 becomes 3000.
                if (this.toastShownCount == 0) {
                    Thread.sleep(this.intervalMs);
                } else {
                    Thread.sleep(3000);
                }
                // The posted runnable did not change ticks during the sleep: the main thread is blocked
                if (this.ticks == lastTicks) {
                    Log.e(TAG, "ANRWatchDog ANR DETECTED");
                    // A new thread is started for each detected stall and only posts to the main
                    // handler, so several stalls in a row queue several toast calls, each of which
                    // cancels and re-shows the same Toast.
                    new Thread(new AnrDetectedRunnable(this)).start();
                }
            } catch (InterruptedException e) {
                Log.e(TAG, "ANRWatchDog InterruptedException");
                Log.i(TAG, "ANRWatchDog cancelToast");
                // The count is reset only when a Toast object exists, which is the case once
                // showProcessingToast has run; a reset count restores intervalMs as the poll
                // interval.
                if (this.toast != null) {
                    this.toast.cancel();
                    this.toastShownCount = 0;
                }
                Log.e(TAG, "ANRWatchDog ends");
                return;
            }
        }
    }

    @Override
    public final void interrupt() {
        Log.e(TAG, "ANRWatchDog interrupt and quit looper");
        super.interrupt();
    }

    /**
     * Reuses one Toast, cancelling and re-showing it instead of stacking copies.
     * Each call raises toastShownCount, which shortens the
     * poll interval in run().
     */
    public static void showProcessingToast(AnrToastWatchdog watchdog) {
        if (watchdog.toast != null) {
            watchdog.toast.cancel();
        } else {
            // The layout is inflated only on the first call; later calls cancel and re-show the
            // same Toast and view.
            View view = ((LayoutInflater) watchdog.context.getSystemService("layout_inflater")).inflate(R.layout.processing_dialog, null);
            watchdog.toast = new Toast(watchdog.context);
            watchdog.toast.setView(view);
            watchdog.toast.setDuration(Toast.LENGTH_LONG);
            watchdog.toast.setGravity(Gravity.CENTER, 0, 0);
        }
        watchdog.toast.show();
        watchdog.toastShownCount++;
    }

    /** Runs on the main thread: moving ticks shows that the main thread is not blocked. */
    static final class TickSetter implements Runnable {
        private final AnrToastWatchdog watchdog;

        TickSetter(AnrToastWatchdog watchdog) {
            this.watchdog = watchdog;
        }

        @Override
        public void run() {
            watchdog.ticks++;
        }
    }

    /** After a missed tick: shows the processing toast as soon as the main thread runs again. */
    static final class AnrDetectedRunnable implements Runnable {
        private final AnrToastWatchdog watchdog;

        AnrDetectedRunnable(AnrToastWatchdog watchdog) {
            this.watchdog = watchdog;
        }

        @Override
        public void run() {
            watchdog.handler.post(() -> showProcessingToast(watchdog));
        }
    }
}
