/*
 * Runs a background task on a single worker thread, shows a non-cancellable, undimmed spinner
 * dialog only if the task runs longer than 500 ms, and then runs a follow-up on the main thread.
 * If no App.MainThreadWatchdog thread is alive, both runnables run synchronously on the caller's
 * thread instead. Tasks run one at a time in the order they were submitted, and one dialog,
 * created lazily, is shared across calls. shutdown stops the worker and cancels pending dialog
 * shows; runOnUiThreadBlocking is a separate static helper.
 */
package com.renvorio.doforms.android.utilities;

import android.app.Dialog;
import android.content.Context;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.os.Handler;
import android.os.Looper;
import android.os.SystemClock;
import android.util.Log;
import android.view.Window;
import android.view.WindowManager;
import android.widget.ProgressBar;

import com.renvorio.doforms.android.app.App;

import java.util.concurrent.CountDownLatch;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

public class LoadingExecutor {

    private static final String TAG = LoadingExecutor.class.getSimpleName();
    private final Context context;
    private Dialog progressDialog;
    private final ExecutorService executor;
    private final Handler uiHandler;
    /**
     * Tags every delayed show that runWithLoading posts, so shutdown can cancel them all with one
     * call.
     */
    private final Object showDialogToken = new Object();

    public LoadingExecutor(Context context) {
        this.context = context;
        this.executor = Executors.newSingleThreadExecutor();
        this.uiHandler = new Handler(Looper.getMainLooper());
    }

    /**
     * The transparent background and cleared dim flag leave only the spinner visible, and
     * setCancelable(false) keeps the back key from closing it while a task runs.
     */
    private void createDialog() {
        progressDialog = new Dialog(context);
        progressDialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        progressDialog.setCancelable(false); // User can't cancel
        ProgressBar progressBar = new ProgressBar(context);
        progressBar.setIndeterminate(true);
        progressDialog.setContentView(progressBar);
        if(progressDialog.getWindow() != null) {
            progressDialog.getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
            progressDialog.getWindow().clearFlags(WindowManager.LayoutParams.FLAG_DIM_BEHIND);
        }
    }
    public void runWithLoading(String name, Runnable task, Runnable onUiTask) {
        Log.i(TAG, "runWithLoading backgroundTask " + task + ", uiAfterTask:" + onUiTask);

        // In the synchronous path there is no dialog and no executor; task and then onUiTask run
        // on the caller's thread.
        if(!isMainThreadWatchdogRunning()) {
            ElapseTime elapseTime = new ElapseTime("runWithLoading sync");
            if (task != null) {
                task.run();
            }
            if (onUiTask != null) {
                onUiTask.run();
            }
            elapseTime.end();
            return;
        }

        if (progressDialog == null) {
            createDialog();
        }
        // Delay showing the loading dialog by 500ms
        final Runnable showDialogRunnable = () -> progressDialog.show();
        // The delay is measured from submission, not from when the worker picks up the task, so a
        // task waiting behind a slow one can still bring up the dialog. A 200 ms task removes this
        // callback before it fires; a 2 s task shows the dialog at 500 ms.
        uiHandler.postAtTime(showDialogRunnable, showDialogToken, SystemClock.uptimeMillis() + 500);

        // Run the actual task in a background thread
        executor.execute(() -> {
            ElapseTime elapseTime = new ElapseTime("runWithLoading");
            try {
                Log.i(TAG, "runWithLoading task of " + name);
                if (task != null) {
                    // The finally block makes sure the dialog is cancelled or dismissed and
                    // onUiTask still runs even if task throws.
                    task.run(); // Execute the background task
                }
            } finally {
                // Remove the dialog show callback to avoid showing if task is done quickly
                uiHandler.removeCallbacks(showDialogRunnable);

                // Hide dialog and run UI task on main thread
                uiHandler.post(() -> {
                    // The dialog may never have been shown when the task finished within the
                    // delay.
                    if (progressDialog.isShowing()) {
                        progressDialog.dismiss();
                    }
                    Log.i(TAG, "runWithLoading UI task of " + name);
                    if (onUiTask != null) {
                        onUiTask.run();
                    }
                    elapseTime.end();
                });
            }
        });
    }

    public void shutdown() {
        Log.i(TAG, "shutdown");
        // Interrupts the running task and drops queued ones, and dropped tasks never post their UI
        // follow-ups.
        executor.shutdownNow();
        // Dropped tasks never remove their pending dialog show callbacks, so remove them here.
        uiHandler.removeCallbacksAndMessages(showDialogToken);
    }


    /**
     * On the main thread the task runs inline, because posting and then waiting would block on
     * itself. From other threads the latch is released in finally, so the caller wakes even if the
     * task throws; an interrupt returns early, possibly before the task has run.
     */
    public static void runOnUiThreadBlocking(Runnable task) {
        Log.i(TAG, "runOnUiThreadBlocking in UI thread:" + (Looper.myLooper() == Looper.getMainLooper()));
        ElapseTime elapseTime = new ElapseTime("runOnUiThreadBlocking");
        if (Looper.myLooper() == Looper.getMainLooper()) {
            task.run();
            elapseTime.end();
        } else {
            CountDownLatch latch = new CountDownLatch(1);
            new Handler(Looper.getMainLooper()).post(() -> {
                try {
                    task.run();
                } finally {
                    latch.countDown();
                }
            });

            try {
                latch.await();
            } catch (InterruptedException e) {
                Thread.currentThread().interrupt();
            }
            elapseTime.end();
        }
    }
    /**
     * Takes a snapshot of every live thread on each call, so the cost grows with the number of
     * threads.
     */
    public boolean isMainThreadWatchdogRunning() {
        boolean running = false;
        for (Thread thread : Thread.getAllStackTraces().keySet()) {
            if (thread instanceof App.MainThreadWatchdog && thread.isAlive()) {
                running = true;
                break;
            }
        }
        Log.i(TAG, "isMainThreadWatchdogRunning ret:" + running);
        return running;
    }
}
