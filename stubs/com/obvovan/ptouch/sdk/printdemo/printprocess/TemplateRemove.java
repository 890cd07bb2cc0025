/* Stand-in for the label printer SDK sample's TemplateRemove (vendor, not served): lists the templates in the printer. */
package com.obvovan.ptouch.sdk.printdemo.printprocess;

import android.content.Context;
import com.obvovan.ptouch.sdk.PrinterStatus;
import com.obvovan.ptouch.sdk.TemplateInfo;
import com.obvovan.ptouch.sdk.printdemo.common.MsgDialog;
import com.obvovan.ptouch.sdk.printdemo.common.MsgHandle;
import java.util.List;

public class TemplateRemove extends BasePrint {
    private TemplateRemoveListener listener;

    public interface TemplateRemoveListener {
        void finish(PrinterStatus status, List<TemplateInfo> templates);
    }

    public TemplateRemove(Context context, MsgHandle handle, MsgDialog dialog) {
        super(context, handle, dialog);
    }

    public void getTemplateList(TemplateRemoveListener l) {
        listener = l;
        start(this::doPrint);
    }

    @Override
    protected void doPrint() {
        PrinterStatus status = new PrinterStatus();
        List<TemplateInfo> list = mPrinter.getTemplateList(status);
        mPrintResult = status;
        if (listener != null) {
            listener.finish(status, list);
        }
    }
}
