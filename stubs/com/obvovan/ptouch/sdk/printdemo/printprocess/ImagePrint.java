/* Stand-in for the label printer SDK sample's ImagePrint (vendor, not served): sends each image file. */
package com.obvovan.ptouch.sdk.printdemo.printprocess;

import android.content.Context;
import com.obvovan.ptouch.sdk.PrinterInfo;
import com.obvovan.ptouch.sdk.printdemo.common.MsgDialog;
import com.obvovan.ptouch.sdk.printdemo.common.MsgHandle;
import java.util.ArrayList;
import java.util.List;

public class ImagePrint extends BasePrint {
    private List<String> files = new ArrayList<>();
    private String binFile;
    private int copies = 1;

    public ImagePrint(Context context, MsgHandle handle, MsgDialog dialog) {
        super(context, handle, dialog);
    }

    public void setFiles(List<String> paths) {
        files = new ArrayList<>(paths);
    }

    /** The printer's custom paper file; kept as the PrinterInfo's customPaper. */
    public void setBinFile(String path) {
        binFile = path;
    }

    @Override
    public void setPrinterInfo() {
        super.setPrinterInfo();
        mPrinterInfo.customPaper = binFile == null ? "" : binFile;
        mPrinterInfo.numberOfCopies = copies;
    }

    @Override
    public void setNumberOfCopies(int n) {
        copies = Math.max(1, n);
        super.setNumberOfCopies(n);
    }

    @Override
    protected void doPrint() {
        for (String file : files) {
            mPrintResult = mPrinter.printFile(file);
            if (mPrintResult.errorCode != PrinterInfo.ErrorCode.ERROR_NONE) {
                return;
            }
        }
    }
}
