package com.renvorio.doforms.android.utilities;

import android.util.Log;

import com.renvorio.doforms.android.app.App;

import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.File;
import java.io.FileWriter;
import java.io.InputStreamReader;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Copies this process's logcat lines into a file while running is true. A filter (a regular
 * expression) keeps only the lines that match it. Values registered with putEncryptedDataHash
 * are written in their encrypted form, never as plain text.
 */
public class LogcatWatcher {

    private static final String TAG = "LogcatWatcher";
    private static final Map<String, String> encryptedDataHash = new ConcurrentHashMap<>();

    public volatile boolean running;
    public String filter;
    public String outFile;
    public String extraOptions = "";
    public int pid = android.os.Process.myPid();

    public LogcatWatcher() {
    }

    public LogcatWatcher(String outFile, String filter) {
        this.outFile = outFile;
        this.filter = filter;
    }

    /** Remembers the encrypted form of a plain value so log lines never show the plain value. */
    public static void putEncryptedDataHash(String plain, String encrypted) {
        if (plain != null && encrypted != null && plain.length() > 3) {
            encryptedDataHash.put(plain, encrypted);
        }
    }

    /** The line with every registered plain value replaced by its encrypted form. */
    public static String maskLine(String line) {
        for (Map.Entry<String, String> entry : encryptedDataHash.entrySet()) {
            if (line.contains(entry.getKey())) {
                line = line.replace(entry.getKey(), entry.getValue());
            }
        }
        return line;
    }

    /**
     * Reads logcat for pid until running turns false or logcat ends; blocks the calling thread.
     * With an app, each step is added to its logText.
     */
    public void startLogcat(App app) {
        running = true;
        Process process = null;
        try {
            File file = new File(outFile);
            if (file.getParentFile() != null) {
                file.getParentFile().mkdirs();
            }
            String command = "logcat -v time --pid=" + pid
                    + (extraOptions == null || extraOptions.isEmpty() ? "" : " " + extraOptions);
            process = Runtime.getRuntime().exec(command);
            if (app != null) {
                app.logText += "\nstartLogcat running: " + command;
            }
            BufferedReader reader = new BufferedReader(new InputStreamReader(process.getInputStream()));
            BufferedWriter writer = new BufferedWriter(new FileWriter(file, true));
            try {
                String line;
                while (running && (line = reader.readLine()) != null) {
                    if (filter != null && !filter.isEmpty() && !line.matches(".*(" + filter + ").*")) {
                        continue;
                    }
                    writer.write(maskLine(line));
                    writer.newLine();
                    writer.flush();
                }
            } finally {
                writer.close();
                reader.close();
            }
        } catch (Exception e) {
            Log.e(TAG, "startLogcat " + outFile + ": " + e);
            if (app != null) {
                app.logText += "\nstartLogcat failed: " + e;
            }
        } finally {
            running = false;
            if (process != null) {
                process.destroy();
            }
        }
    }
}
