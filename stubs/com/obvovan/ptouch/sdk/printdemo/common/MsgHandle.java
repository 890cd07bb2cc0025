/*
 * Stand-in for the label printer SDK sample's MsgHandle (vendor, not served): shows the state of
 * a print job in its MsgDialog, on the main thread.
 */
package com.obvovan.ptouch.sdk.printdemo.common;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import com.obvovan.ptouch.sdk.PrinterStatus;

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
            dialog.showPrintCompleteMsgDialog(String.valueOf(msg.obj));
        }
    }

    public Context getContext() {
        return context;
    }
}
