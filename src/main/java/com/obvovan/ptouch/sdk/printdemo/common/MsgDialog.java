/*
 * Shows printer progress, start and completion messages through one reusable ProgressDialog held
 * in mProgressDialog, plus one-off AlertDialogs for alerts. Each show method dismisses any visible
 * progress dialog before building a new one. The completion flow reads the print task and
 * callbacks stored earlier by setPrintTask and setCompletedCallback, so those must be set before
 * showPrintCompleteMsgDialog runs. On API 28 and later, a Handler callback sets the message again
 * shortly after, with a newline and tab appended.
 */
package com.obvovan.ptouch.sdk.printdemo.common;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.device.DeviceStringUtils;
import android.os.Build;
import android.os.Handler;
import android.util.Log;
import android.widget.Button;

import com.obvovan.ptouch.sdk.PrinterInfo;
import com.obvovan.ptouch.sdk.printdemo.DebugLog;
import com.obvovan.ptouch.sdk.printdemo.printprocess.BasePrint;
import com.obvovan.ptouch.sdk.printdemo.printprocess.TemplateRemove;
import com.obvovan.ptouch.sdk.printdemo.printprocess.TemplateTransfer;
import com.renvorio.doforms.android.R;

public class MsgDialog {
    private static final String logTag = "MsgDialog";

    private final Context mContext;
    private ProgressDialog mProgressDialog;

    private MsgHandle mHandle;
    BasePrint printTask;
    /**
     * Runs after OK on the completion dialog, or at once when that dialog is skipped or
     * auto-closes; null is allowed and is checked before each run.
     */
    Runnable completedCallback;
    /**
     * Runs only from the Retry button, which is added only when the message is treated as an
     * error.
     */
    Runnable retryCallback;

    public MsgDialog(Context context) {
        mContext = context;
    }

    // Close dialog. Process end.
    public void close() {
        // The null check lets close be called before any show method has created a dialog.
        if (mProgressDialog != null && mProgressDialog.isShowing()) {
            mProgressDialog.dismiss();
        }
    }

    /**
     * Disable the positive button
     */
    public void disableCancel() {
        // Requires a dialog already shown with a positive button, such as the one
        // showPrintCompleteMsgDialog builds.
        Button b = mProgressDialog.getButton(AlertDialog.BUTTON_POSITIVE);
        b.setEnabled(false);
    }

    public void setCompletedCallback(Runnable c, Runnable r) {
        completedCallback = c;
        retryCallback = r;
    }

    public void setHandle(MsgHandle handle) {
        mHandle = handle;
    }

    public void setMessage(String message) {
        // Updates only a progress dialog that is currently visible; otherwise the message is
        // dropped.
        if (mProgressDialog != null && mProgressDialog.isShowing()) {
            mProgressDialog.setMessage(message);
        }
    }

    public void setPrintTask(BasePrint task) {
        printTask = task;
    }

    public void showAlertDialog(String title, final String msg) {
        Log.i(logTag, "showAlertDialog :" + msg);
        AlertDialog.Builder dialog = new AlertDialog.Builder(mContext);

        dialog.setTitle(title);
        dialog.setMessage(msg);
        // On API 28 and later the builder's message is set again 10 ms later, with a newline and
        // tab appended; the dialog itself is shown at once below.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) {
            new Handler().postDelayed(new Runnable() {
                public void run() {
                    DebugLog.logDebug(new StringBuilder("showAlertDialog DELAYED:"), msg, logTag);

                    dialog.setMessage(msg + "\n\t");
                }
            }, 10);
        }
        // The dialog cannot be cancelled, so it closes only through OK, whose null listener just
        // dismisses it.
        dialog.setCancelable(false);

        dialog.setPositiveButton(R.string.button_ok, null);
        dialog.show();
    }


    /**
     * Does nothing below API 28; otherwise it sets the given dialog's message again 100 ms later
     * with a newline and tab appended, on the looper of the calling thread.
     */
    public void showDelayedMessage(final ProgressDialog dialog, final String dialogName, final String message) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) {
            new Handler().postDelayed(new Runnable() {
                public void run() {
                    DebugLog.logDebug(new StringBuilder("showDelayedMessage dialogName:").append(dialogName).append(", msg:"), message, logTag);
                    dialog.setMessage(message + "\n\t");
                }
            }, 100);
        }
    }

    // show processing.
    public void showMsgNoButton(String title, String message) {

        if (mProgressDialog != null && mProgressDialog.isShowing()) {
            mProgressDialog.dismiss();
        }

        // A fresh dialog is built on each call instead of reusing the old one.
        mProgressDialog = new ProgressDialog(mContext);

        mProgressDialog.setTitle(title);
        mProgressDialog.setMessage(message);

        mProgressDialog.setIndeterminate(true);
        mProgressDialog.setCancelable(false);
        mProgressDialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);
        mProgressDialog.show();
    }

    public void showPrintCompleteMsgDialog(final String message) {
        DeviceStringUtils.logInfo("showPrintCompleteMsgDialog message:", message, logTag);

        if (mProgressDialog != null && mProgressDialog.isShowing()) {
            mProgressDialog.dismiss();
        }

        mProgressDialog = new ProgressDialog(mContext);
        mProgressDialog.setMessage(mContext.getString(R.string.close_connect));
        mProgressDialog.setIndeterminate(true);
        mProgressDialog.setCancelable(false);
        // This replaces the close_connect text set above, so the caller's message is what is
        // shown.
        mProgressDialog.setMessage(message);
        mProgressDialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);

        // OK dismisses the dialog and then runs completedCallback.
        mProgressDialog.setButton(DialogInterface.BUTTON_POSITIVE, mContext.getString(R.string.ok), new DialogInterface.OnClickListener() {

            public void onClick(DialogInterface dialog, int which) {
                dialog.dismiss();
                if (completedCallback != null) {
                    DebugLog.logDebug(new StringBuilder("showPrintCompleteMsgDialog completedCallback message:"), message, logTag);
                    completedCallback.run();
                }
            }
        });

        // A message that contains the error_message_none string counts as success; any other
        // message takes the error path and gets a Retry button.
        if (!message.contains(mContext.getResources().getString(R.string.error_message_none))) {
            mProgressDialog.setButton(DialogInterface.BUTTON_NEGATIVE, mContext.getString(R.string.retry), new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface dialog, int which) {
                    dialog.dismiss();
                    if (retryCallback != null) {
                        DebugLog.logDebug(new StringBuilder("showPrintCompleteMsgDialog retryCallback message:"), message, logTag);
                        retryCallback.run();
                    }
                }
            });

            // Removing a template that does not exist counts as done. No dialog is shown, and
            // completedCallback runs at once; the earlier dialog was already dismissed above.
            if (printTask instanceof TemplateRemove) {
                if (printTask.getPrintResult().errorCode == PrinterInfo.ErrorCode.ERROR_TEMPLATE_NOT_EXIST) {
                    Log.i(logTag, "showPrintCompleteMsgDialog not show due to error ERROR_TEMPLATE_NOT_EXIST task:" + printTask.getClass().getSimpleName());
                    if (completedCallback != null) {
                        Log.i(logTag, "showPrintCompleteMsgDialog completedCallback message:" + message);
                        completedCallback.run();
                    }
                    return;
                }
            }
        } else {
            // A successful template transfer or removal shows no dialog and finishes through the
            // callback alone.
            if (printTask instanceof TemplateTransfer || printTask instanceof TemplateRemove) {
                Log.i(logTag, "showPrintCompleteMsgDialog not show due to succeed task:" + printTask.getClass().getSimpleName());
                if (completedCallback != null) {
                    Log.i(logTag, "showPrintCompleteMsgDialog completedCallback message:" + message);
                    completedCallback.run();
                }
                return;
            }

            // For other successful tasks the callback runs before the dialog appears, not when OK
            // is pressed.
            if (completedCallback != null) {
                Log.i(logTag, "showPrintCompleteMsgDialog completedCallback message:" + message);
                completedCallback.run();
            }


            // This replaces the earlier OK listener, so pressing OK only logs and dismisses, and
            // completedCallback does not run a second time.
            mProgressDialog.setButton(DialogInterface.BUTTON_POSITIVE, mContext.getString(R.string.ok), new DialogInterface.OnClickListener() {

                public void onClick(DialogInterface dialog, int which) {
                    DebugLog.logDebug(new StringBuilder("showPrintCompleteMsgDialog close before 1s, msg:"), message, logTag);    // can click OK during 1 s
                }
            });

            // The dialog auto-closes after 1000 ms. The field is read when the timer fires, so
            // whichever progress dialog is current at that moment is dismissed.
            new Handler().postDelayed(new Runnable() {
                public void run() {
                    DebugLog.logDebug(new StringBuilder("showPrintCompleteMsgDialog close message after 1s, msg:"), message, logTag);
                    if (mProgressDialog != null && mProgressDialog.isShowing()) {
                        mProgressDialog.dismiss();
                    }
                }
            }, 1000);
        }


        // Both the error path and the plain success path reach here. The delayed message rewrite
        // is scheduled just before show.
        showDelayedMessage(mProgressDialog, "showPrintCompleteMsgDialog ", message);
        mProgressDialog.show();
    }

    // show start message.
    public void showStartMsgDialog(String message) {
        Log.i(logTag, "showStartMsgDialog");

        if (mProgressDialog != null && mProgressDialog.isShowing()) {
            mProgressDialog.dismiss();
        }

        // The start dialog has no title and no buttons and cannot be cancelled, so it stays until
        // another show method or close dismisses it.
        mProgressDialog = new ProgressDialog(mContext);

        mProgressDialog.setMessage(message);

        showDelayedMessage(mProgressDialog, "showStartMsgDialog ", message);
        mProgressDialog.setIndeterminate(true);
        mProgressDialog.setCancelable(false);
        mProgressDialog.show();
    }
}
