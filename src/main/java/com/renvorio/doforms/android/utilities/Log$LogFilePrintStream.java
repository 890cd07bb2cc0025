/*
 * PrintStream with autoflush that prefixes each println(String) line with a timestamp and an
 * I/System tag carrying the process id.
 */
package com.renvorio.doforms.android.utilities;

import android.os.Process;

import java.io.OutputStream;
import java.io.PrintStream;
import java.util.Date;

public class Log$LogFilePrintStream extends PrintStream {
    public Log$LogFilePrintStream(OutputStream out) {
        super(out, true);
    }

    @Override
    public void println(String out) {
        // Any line already containing the pid digits is printed unchanged.
        if (out.contains(String.valueOf(Process.myPid()))) {
            super.println(out);
            return;
        }
        super.println(LogFileManager.logDateFormat.format(new Date()) + " I/System(" + Process.myPid() + "): " + out);
    }
}
