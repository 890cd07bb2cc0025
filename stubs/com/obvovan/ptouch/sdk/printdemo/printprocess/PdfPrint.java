/* Stand-in for the label printer SDK sample's PdfPrint (vendor, not served): sends the pages of a PDF. */
package com.obvovan.ptouch.sdk.printdemo.printprocess;

import android.content.Context;
import com.obvovan.ptouch.sdk.PrinterInfo;
import com.obvovan.ptouch.sdk.printdemo.common.MsgDialog;
import com.obvovan.ptouch.sdk.printdemo.common.MsgHandle;
import java.io.File;
import java.io.IOException;
import org.apache.pdfbox.pdmodel.PDDocument;

public class PdfPrint extends BasePrint {
    private String file;
    private int copies = 1;
    private int startPage = 1;
    private int endPage = 1;

    public PdfPrint(Context context, MsgHandle handle, MsgDialog dialog) {
        super(context, handle, dialog);
    }

    public void setFiles(String path) {
        file = path;
    }

    @Override
    public void setNumberOfCopies(int n) {
        copies = Math.max(1, n);
    }

    public void setPrintPage(int start, int end) {
        startPage = start;
        endPage = end;
    }

    /** The number of pages of the PDF, 0 when it can't be read. */
    public int getPdfPages(String path) {
        try (PDDocument doc = PDDocument.load(new File(path))) {
            return doc.getNumberOfPages();
        } catch (IOException e) {
            return 0;
        }
    }

    @Override
    protected void doPrint() {
        int pages = getPdfPages(file);
        if (pages == 0 || startPage < 1 || endPage > pages || startPage > endPage) {
            mPrintResult.errorCode = PrinterInfo.ErrorCode.ERROR_FILE_NOT_SUPPORTED;
            return;
        }
        mPrinterInfo.numberOfCopies = copies;
        mPrintResult = mPrinter.printFile(file);
    }
}
