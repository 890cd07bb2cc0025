/*
 * Stand-in for the label printer SDK sample's MsgHandle (vendor, not served): shows the state of
 * a print job in its MsgDialog, on the main thread.
 */
package com.obvovan.ptouch.sdk.printdemo.common;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import com.obvovan.ptouch.sdk.PrinterInfo;
import com.obvovan.ptouch.sdk.PrinterStatus;
import com.renvorio.doforms.android.R;

public class MsgHandle extends Handler {
    public static final int FUNC_START = 1;
    public static final int FUNC_END = 2;
    private final Context context;
    private final MsgDialog dialog;

    public MsgHandle(Context context, MsgDialog dialog) {
        super(Looper.getMainLooper());
        this.context = context;
        this.dialog = dialog;
        dialog.setHandle(this);
    }

    public void started(String what) {
        obtainMessage(FUNC_START, what).sendToTarget();
    }

    public void finished(PrinterStatus status) {
        obtainMessage(FUNC_END, status).sendToTarget();
    }

    @Override
    public void handleMessage(Message msg) {
        if (msg.what == FUNC_START) {
            dialog.showStartMsgDialog(String.valueOf(msg.obj));
        } else if (msg.what == FUNC_END) {
            // the dialog tells a job that went well by the app's no-error message; others show their error code
            PrinterStatus status = (PrinterStatus) msg.obj;
            dialog.showPrintCompleteMsgDialog(status.errorCode == PrinterInfo.ErrorCode.ERROR_NONE
                    ? context.getString(R.string.error_message_none) : String.valueOf(status));
        }
    }

    public Context getContext() {
        return context;
    }
}
