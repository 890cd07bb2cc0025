/*
 * Runs a task with an optional loading spinner, and provides static helpers that post work to the
 * main looper or block until it runs there. runWithLoading first looks for a live
 * App.MainThreadWatchdog thread. If none is found, it runs the task and its follow-up inline and
 * logs the elapsed time. Otherwise it lazily builds a spinner dialog, schedules a UiActionRunnable
 * on the main handler after 500 ms, and gives the task, the follow-up and that runnable to
 * RunWithLoadingTask on a single background thread.
 */
package com.renvorio.doforms.android.utilities;

import android.app.Dialog;
import android.content.Context;
import android.graphics.drawable.ColorDrawable;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;
import android.view.Window;
import android.view.WindowManager;
import android.widget.ProgressBar;

import com.renvorio.doforms.android.app.App;

import org.raltalor.collect.android.widgets.ActionRunnable;

import java.util.Date;
import java.util.Iterator;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

public final class LoadingTaskRunner {
    public final Context context;
    /**
     * Built on the first runWithLoading call that finds the watchdog, then reused by later calls
     * on this runner.
     */
    public Dialog loadingDialog;
    /**
     * Single worker thread, so tasks queued through runWithLoading run one at a time in submission
     * order.
     */
    public final ExecutorService executor;
    /**
     * Bound to the main looper, so the delayed runnable posted in runWithLoading runs on the UI
     * thread.
     */
    public final Handler mainHandler;

    public LoadingTaskRunner(Context ctx) {
        this.context = ctx;
        this.executor = Executors.newSingleThreadExecutor();
        this.mainHandler = new Handler(Looper.getMainLooper());
    }

    /**
     * Queues the runnable on the main thread and returns at once, also when called on the main
     * thread (it then runs after the current message, e.g. after a view tree change finishes).
     */
    public static void post(Runnable runnable) {
        new Handler(Looper.getMainLooper()).post(runnable);
    }

    /**
     * Runs the runnable on the main thread and returns only after it has finished, or after the
     * caller is interrupted.
     */
    public static void runOnUiThreadBlocking(Runnable runnable) {
        Log.i("y","runOnUiThreadBlocking in UI thread:" + (Looper.myLooper() == Looper.getMainLooper()));
        ElapsedTimer timer = new ElapsedTimer("runOnUiThreadBlocking");
        // On the main thread the runnable must run directly, because posting it and then waiting
        // would block the very looper that has to run it.
        if (Looper.myLooper() == Looper.getMainLooper()) {
            runnable.run();
            timer.logElapsed();
            return;
        }

        CountDownLatch latch = new CountDownLatch(1);
        Handler handler = new Handler(Looper.getMainLooper());
        handler.post(() -> {
            try {
                runnable.run();
            } finally {
                latch.countDown();
            }
        });

        try {
            latch.await();
        } catch (InterruptedException e) {
            // Restores the interrupt flag and returns without waiting, so the runnable may still
            // run after this method has returned.
            Thread.currentThread().interrupt();
        }
        timer.logElapsed();
    }

    public final void runWithLoading(String str, Runnable runnable, ActionRunnable actionRunnable) {
        Log.i("y","runWithLoading backgroundTask " + runnable + ", uiAfterTask:" + actionRunnable);
        boolean flag = false;
        // Scans every live thread in the process for the watchdog, which costs time on each call.
        Iterator<Thread> iterator = Thread.getAllStackTraces().keySet().iterator();
        while (true) {
            if (!iterator.hasNext()) {
                break;
            }
            Thread next = iterator.next();
            if ((next instanceof App.MainThreadWatchdog) && next.isAlive()) {
                flag = true;
                break;
            }
        }
        android.device.StringHelpers.logInfoValueLast("isMainThreadWatchdogRunning ret:", "y", flag);
        // With no watchdog, both the task and the follow-up run on the calling thread, and no
        // dialog or executor is used.
        if (!flag) {
            Date date = new Date();
            runnable.run();
            if (actionRunnable != null) {
                actionRunnable.run();
            }
            // The elapsed milliseconds are logged against 1000, for example 1500 ms is shown as
            // 1.5 second(s).
            com.obvovan.ptouch.sdk.printdemo.SharedHelpers.logInfoDivided(com.obvovan.ptouch.sdk.printdemo.SharedHelpers.currentTimeMillis() - date.getTime(), 1000.0f, android.device.StringHelpers.newBuilder("ELAPSED TIME: ", "runWithLoading sync", ": "), " second(s)", "ElapseTime");
            return;
        }
        if (loadingDialog == null) {
            Context ctx = this.context;
            Dialog dialog = new Dialog(ctx);
            loadingDialog = dialog;
            dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
            loadingDialog.setCancelable(false);
            ProgressBar progressBar = new ProgressBar(ctx);
            progressBar.setIndeterminate(true);
            loadingDialog.setContentView(progressBar);
            if (loadingDialog.getWindow() != null) {
                // A color of 0 is fully transparent, and clearing FLAG_DIM_BEHIND leaves the
                // screen undimmed, so only the spinner appears.
                loadingDialog.getWindow().setBackgroundDrawable(new ColorDrawable(0));
                loadingDialog.getWindow().clearFlags(WindowManager.LayoutParams.FLAG_DIM_BEHIND);
            }
        }
        UiActionRunnable showDialogRunnable = new UiActionRunnable(this, 7);
        // The runnable is held back 500 ms and is also passed to the background task below.
        mainHandler.postDelayed(showDialogRunnable, 500L);
        RunWithLoadingTask runWithLoadingTask = new RunWithLoadingTask(this, str, runnable, showDialogRunnable, actionRunnable);
        executor.execute(runWithLoadingTask);
    }
}
