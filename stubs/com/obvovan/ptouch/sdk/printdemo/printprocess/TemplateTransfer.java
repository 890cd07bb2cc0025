/* Stand-in for the label printer SDK sample's TemplateTransfer (vendor, not served): sends a template file to the printer. */
package com.obvovan.ptouch.sdk.printdemo.printprocess;

import android.content.Context;
import com.obvovan.ptouch.sdk.printdemo.common.MsgDialog;
import com.obvovan.ptouch.sdk.printdemo.common.MsgHandle;

public class TemplateTransfer extends BasePrint {
    private String file;

    public TemplateTransfer(Context context, MsgHandle handle, MsgDialog dialog) {
        super(context, handle, dialog);
    }

    public void setFile(String path) {
        file = path;
    }

    public void transfer() {
        mDialog.setPrintTask(this);
        start(this::doPrint);
    }

    @Override
    protected void doPrint() {
        mPrintResult = mPrinter.transferTemplate(file);
    }
}
