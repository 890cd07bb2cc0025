package com.renvorio.doforms.android.zebra.settings;

import android.app.Activity;
import android.app.AlertDialog;
import android.os.Looper;
import android.util.Log;

import com.obvovan.ptouch.sdk.printdemo.common.MsgDialog;
import com.renvorio.doforms.android.R;

/**
 * The printer dialog of the print jobs (Zebra, label and receipt printers): progress and result
 * through MsgDialog, and a printing error with Retry and Cancel.
 * <p>
 * A print job runs on its own thread, which prepares a Looper and waits in Looper.loop() after a
 * failure. showError shows the error on the UI thread; the button pressed ends that wait and runs
 * its callback on a fresh thread (a job's run() prepares a Looper again, which a thread can do
 * only once).
 */
public class ZebraSettingsDialog extends MsgDialog {
    private static final String TAG = "ZebraSettingsDialog";

    public final Activity activity;
    public AlertDialog errorDialog;

    public ZebraSettingsDialog(Activity activity) {
        super(activity);
        this.activity = activity;
    }

    /**
     * Shows message as a printing error. Retry runs retryCallback, Cancel runs cancelCallback;
     * either may be null, and then the button only closes the dialog.
     */
    public void showError(final String message, final Runnable retryCallback, final Runnable cancelCallback) {
        Log.i(TAG, "showError: " + message);
        final Looper jobLooper = Looper.myLooper();
        activity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                if (activity.isFinishing()) {
                    finishJob(jobLooper, cancelCallback);
                    return;
                }
                AlertDialog.Builder builder = new AlertDialog.Builder(activity);
                builder.setTitle(R.string.printer_error_title);
                builder.setMessage(message == null ? activity.getString(R.string.printer_error_title) : message);
                builder.setCancelable(false);
                builder.setPositiveButton(R.string.retry, (dialog, which) -> finishJob(jobLooper, retryCallback));
                builder.setNegativeButton(R.string.cancel, (dialog, which) -> finishJob(jobLooper, cancelCallback));
                errorDialog = builder.show();
            }
        });
    }

    /** Ends the job thread's wait and runs next (if any) on a new thread. */
    void finishJob(Looper jobLooper, Runnable next) {
        if (jobLooper != null && jobLooper != Looper.getMainLooper()) {
            jobLooper.quitSafely();
        }
        if (next != null) {
            new Thread(next, TAG).start();
        }
    }
}
