/*
 * Stand-in for the label printer SDK sample's BasePrint (vendor, not served): reads the printer
 * settings (Activity_Settings), runs the job on a worker thread through Printer, and reports the
 * start and the result to its MsgHandle.
 */
package com.obvovan.ptouch.sdk.printdemo.printprocess;

import android.bluetooth.BluetoothAdapter;
import android.content.Context;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;
import com.obvovan.ptouch.sdk.Printer;
import com.obvovan.ptouch.sdk.PrinterInfo;
import com.obvovan.ptouch.sdk.PrinterStatus;
import com.obvovan.ptouch.sdk.printdemo.Activity_Settings;
import com.obvovan.ptouch.sdk.printdemo.common.MsgDialog;
import com.obvovan.ptouch.sdk.printdemo.common.MsgHandle;

public abstract class BasePrint {
    protected final Context mContext;
    protected final MsgHandle mHandle;
    protected final MsgDialog mDialog;
    protected final Printer mPrinter = new Printer();
    protected PrinterInfo mPrinterInfo = new PrinterInfo();
    protected PrinterStatus mPrintResult = new PrinterStatus();
    protected BluetoothAdapter mBluetoothAdapter;

    protected BasePrint(Context context, MsgHandle handle, MsgDialog dialog) {
        mContext = context;
        mHandle = handle;
        mDialog = dialog;
        mPrinter.setWorkPath(context.getFilesDir());
    }

    public void setBluetoothAdapter(BluetoothAdapter adapter) {
        mBluetoothAdapter = adapter;
    }

    /** Reads the printer settings into the PrinterInfo the jobs use. */
    public void setPrinterInfo() {
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(mContext);
        PrinterInfo info = new PrinterInfo();
        info.printerModel = prefs.getString(Activity_Settings.KEY_MODEL, "");
        try {
            info.port = PrinterInfo.Port.valueOf(prefs.getString(Activity_Settings.KEY_PORT, "NET"));
        } catch (IllegalArgumentException e) {
            info.port = PrinterInfo.Port.NET;
        }
        info.ipAddress = prefs.getString(Activity_Settings.KEY_ADDRESS, "");
        info.macAddress = prefs.getString(Activity_Settings.KEY_MAC, "");
        info.paperWidthMm = number(prefs.getString(Activity_Settings.KEY_WIDTH, ""));
        info.paperLengthMm = number(prefs.getString(Activity_Settings.KEY_LENGTH, ""));
        info.dpi = info.printerModel.startsWith("QL") ? 300 : 203;
        info.numberOfCopies = Math.max(1, (int) number(prefs.getString(Activity_Settings.KEY_COPIES, "1")));
        mPrinterInfo = info;
        mPrinter.setPrinterInfo(info);
    }

    private static float number(String s) {
        try {
            return Float.parseFloat(s.trim());
        } catch (NumberFormatException e) {
            return 0;
        }
    }

    public PrinterInfo getPrinterInfo() {
        return mPrinterInfo;
    }

    public Printer getPrinter() {
        return mPrinter;
    }

    public PrinterStatus getPrintResult() {
        return mPrintResult;
    }

    protected void setNumberOfCopies(int copies) {
        mPrinterInfo.numberOfCopies = Math.max(1, copies);
    }

    /** Runs the job on a worker thread and reports its result. */
    public void print() {
        mDialog.setPrintTask(this);
        start(this::doPrint);
    }

    protected void start(Runnable job) {
        mHandle.started(getClass().getSimpleName());
        new Thread(() -> {
            setPrinterInfo();
            job.run();
            mHandle.finished(mPrintResult);
        }).start();
    }

    protected abstract void doPrint();
}
