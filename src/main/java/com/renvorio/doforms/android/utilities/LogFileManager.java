/*
 * Sends System.out and System.err to an append-mode file at logFilePath and can rotate that file.
 * rotateLog renames the current file to a timestamped .bak name, then calls
 * redirectSystemOutToFile to open a fresh stream at the original path. logFilePath must be set
 * before either method is called. Failures are caught and printed rather than thrown.
 */
package com.renvorio.doforms.android.utilities;

import java.io.File;
import java.io.FileOutputStream;
import java.io.PrintStream;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Locale;

public abstract class LogFileManager {
    public static String logFilePath = null;
    public static final SimpleDateFormat logDateFormat = new SimpleDateFormat("MM-dd HH:mm:ss.SSS", Locale.US);
    public static volatile boolean logRotating = false;
    public static Log$LogFilePrintStream logStream = null;

    /**
     * Synchronized, so two concurrent rotations cannot rename the file or swap the streams at the
     * same time.
     */
    public static synchronized void rotateLog() {
        try {
            String timestamp = new SimpleDateFormat("yyyy-MM-dd_HH-mm-ss")
                    .format(Calendar.getInstance().getTime());

            String originalPath = logFilePath;
            // The path needs a '.' in it; otherwise lastIndexOf returns -1, substring throws, and
            // the catch below only logs it. For example, app.log becomes app_<timestamp>.bak.
            String basePath = originalPath.substring(0, originalPath.lastIndexOf('.'));
            String renamedPath = basePath + "_" + timestamp + ".bak";

            File originalFile = new File(originalPath);
            File renamedFile = new File(renamedPath);

            originalFile.renameTo(renamedFile);

            System.out.println("reCreateLog re-create log due to size over limit");
            redirectSystemOutToFile();
        } catch (Exception e) {
            System.out.println("reCreateLog ex:" + e.getMessage());
            e.printStackTrace();
        }
    }

    public static void redirectSystemOutToFile() {
        try {
            PrintStream logStreamPrv = logStream;
            // The true argument opens the file in append mode, so an existing file at the path
            // keeps its contents.
            logStream = new Log$LogFilePrintStream(new FileOutputStream(logFilePath, true));
            System.setOut(logStream);
            System.setErr(logStream);
            // The old stream is closed only after System.out and System.err point at the new one,
            // so nothing is printed to a closed stream.
            if (logStreamPrv != null) {
                logStreamPrv.close();
            }
        } catch (Exception e) {
            System.out.println("startSystemOutLog ex:" + e.getMessage());
            e.printStackTrace();
        }
        System.out.println("startSystemOutLog");
    }
}
