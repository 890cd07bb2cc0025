/*
 * Stand-in for the label printer SDK sample's TemplatePrint (vendor, not served): fills a template
 * stored in the printer with the given texts (the printer's P-touch Template commands: ^TS select,
 * ^DI insert, ^FF print).
 */
package com.obvovan.ptouch.sdk.printdemo.printprocess;

import android.content.Context;
import com.obvovan.ptouch.sdk.printdemo.common.MsgDialog;
import com.obvovan.ptouch.sdk.printdemo.common.MsgHandle;
import java.io.ByteArrayOutputStream;
import java.nio.charset.Charset;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;

public class TemplatePrint extends BasePrint {
    private List<?> data = new ArrayList<>();
    private Charset encoding = StandardCharsets.UTF_8;
    private int copies = 1;
    private int templateKey = 1;

    public TemplatePrint(Context context, MsgHandle handle, MsgDialog dialog) {
        super(context, handle, dialog);
    }

    /** "ENG" (Latin-1) and "JPN" (Shift-JIS) as the SDK names them; anything else UTF-8. */
    public void setEncoding(String name) {
        encoding = "ENG".equals(name) ? StandardCharsets.ISO_8859_1
                : "JPN".equals(name) ? Charset.forName("Shift_JIS") : StandardCharsets.UTF_8;
    }

    @Override
    public void setNumberOfCopies(int n) {
        copies = Math.max(1, n);
    }

    /** The texts to insert, in object order. */
    public void setPrintData(List<?> items) {
        data = new ArrayList<>(items);
    }

    @Override
    protected void doPrint() {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        byte[] init = {0x1b, 'i', 'a', 0x03};
        out.write(init, 0, init.length);
        write(out, String.format(java.util.Locale.US, "^TS%03d", templateKey));
        for (Object item : data) {
            byte[] text = String.valueOf(item).getBytes(encoding);
            write(out, "^DI");
            out.write(text.length & 0xff);
            out.write((text.length >> 8) & 0xff);
            out.write(text, 0, text.length);
        }
        write(out, "^FF");
        mPrinterInfo.numberOfCopies = copies;
        mPrintResult = mPrinter.send(out.toByteArray());
    }

    private static void write(ByteArrayOutputStream out, String ascii) {
        byte[] b = ascii.getBytes(StandardCharsets.US_ASCII);
        out.write(b, 0, b.length);
    }
}
