/*
 * Appends timestamped lines to dated text files in a log directory, choosing the file again on
 * each print call. print lists the directory and sorts it by modification time. It reuses the
 * number of the newest file modified today, creates the file (deleting the oldest one once maxNum
 * files exist) or moves to the next number once the size limit is reached, then appends.
 * initContext moves the directory into the app's external cache and starts a background cleanup of
 * files dated more than five days back. All state is in unsynchronized static fields.
 */
package com.obrovik.usdk.util;

import android.content.Context;
import android.os.Environment;
import android.util.Log;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;

public class UBXLog {
    private static String TAG = "UBXLog";

    private static Context mContext;
    /**
     * The oldest file is deleted only when a new file is created while this many or more exist.
     */
    private static int maxNum = 10;
    /**
     * 5 * 65535 = 327675 bytes; a file at or past this size rolls over to the next number.
     */
    private static int maxLength = 5 * 65535;

    private static String log = "log";
    private static int numFail = 1;

    /**
     * Used until initContext replaces it.
     */
    private static String logFileData = Environment.getExternalStorageDirectory() +
            File.separator + "RFIDLog" + File.separator + "log" + File.separator;

    private static int num = 1;

    public static void print(String tag, String msg) {
        Log.v(tag, "" + msg);
    }

    public static void print(String msg) {
        try{

        File logFile;
        File file = new File(logFileData);
        if (!file.exists()) {
            file.mkdirs();
        }

        //遍历日志并进行排序
        File[] files = file.listFiles();
        // Reset on every call, so the current number is always rebuilt from the files on disk.
        num = 1;
        if (files == null) {
            Log.e(TAG, "files == null");
            return;
        }
        if (files.length > 0) {
            // Insertion sort by lastModified, ascending, so files[0] is the oldest.
            for (int i = 1; i < files.length; i++) {
                File temp = files[i];
                int j = i;
                while ((j > 0) && (temp.lastModified() < files[j - 1].lastModified())) {
                    files[j] = files[j - 1];
                    j--;
                }
                files[j] = temp;
            }
            //如果今天的日志已经存在,就续写今天的日志
            String time = dataFormat("yyyy-MM-dd");
            // Walks from newest to oldest and stops at the first file modified today.
            for (int k = 0; k < files.length; k++) {
                String time2 = dataFormat("yyyy-MM-dd", files[files.length - 1 - k].lastModified());
                if (time2.equals(time)) {
                    String fileName = files[files.length - 1 - k].getName();
                    // Names start with a ten-character date and "log", 13 characters in all, so
                    // this takes the digits up to the first dot; "…log3.txt" yields "3".
                    // Non-numeric text leaves num at 1, and a name without a dot throws, which the
                    // outer catch swallows, dropping the message.
                    String numText = fileName.substring(13, fileName.indexOf("."));
                    try {
                        num = Integer.valueOf(numText);
                    } catch (NumberFormatException e) {
                    }

                    break;
                }
            }
        }

        logFile = new File(logFileData + dataFormat("yyyy-MM-dd") + log + num + ".txt");//  log1.txt  log2.txt

        if (!logFile.exists()) {
            try {
                if (files.length >= maxNum) {
                    files[0].delete();
                }

                logFile.createNewFile();
            } catch (IOException e) {
                e.printStackTrace();
            }
        } else {
            // The next-numbered file is created by FileOutputStream below, without the maxNum
            // check.
            if (logFile.length() >= maxLength) {
                num = num + 1;
                logFile = new File(logFileData + dataFormat("yyyy-MM-dd") + log + num + ".txt");
            }
        }

        // Each entry is the timestamp, a bare "\r", the message, then "\r\n".
        String time = "[ " + dataFormat("yyyy-MM-dd HH:mm:ss.SSS") + " ] \r";
        msg = time + msg;
        FileOutputStream bf = null;
        try {
            bf = new FileOutputStream(logFile, true);
            String end = "\r\n";
            msg += end;
            // Encoded with the platform default charset.
            byte[] bytes = msg.getBytes();
            bf.write(bytes);
            bf.close();

        } catch (FileNotFoundException e) {
            e.printStackTrace();
        } catch (IOException e) {
            e.printStackTrace();
        } catch (Exception e) {
            e.printStackTrace();
        }
        }catch (Exception e){
            e.printStackTrace();
        }

    }

    private static String dataFormat(String string) {
        // A new formatter per call, using the default locale and time zone.
        SimpleDateFormat format = new SimpleDateFormat(string);
        return format.format(new Date());

    }

    private static String dataFormat(String string, long time) {
        SimpleDateFormat format = new SimpleDateFormat(string);
        return format.format(new Date(time));
    }


    public static void deleteLogFile() {
        new Thread(new Runnable() {
            @Override
            public void run() {
                // 如果存在记录日志的缓存文件夹，再进一步判断日志文件
                try {
                    File logDir = new File(logFileData);
                    if (logDir.exists()) {
                        File[] liseFiles = logDir.listFiles();
                        for (int j = 0; j < liseFiles.length; j++) {
                            String fileName = liseFiles[j].getName();
                            int index = fileName.indexOf(".txt");
                            if (index != -1) {
                                try {
                                    SimpleDateFormat formatter = new SimpleDateFormat(
                                            "yyyy-MM-dd");
                                    // parse reads only the leading date and ignores the trailing
                                    // "logN" text.
                                    Date date = formatter.parse(fileName.substring(0, index));
                                    // 如果时间超过五天就删除
                                    Date date2 = getDate(-5);

                                    // Deleted only if the file's date is strictly earlier than
                                    // five days back at the current time of day.
                                    if (date.getTime() < date2.getTime()) {
                                        Log.v("deleteFile--->", "fileName:" + fileName);
                                        liseFiles[j].delete();
                                    }
                                } catch (Exception e) {
                                    Log.d(TAG, "deleteFile--->日期转换报错:" + e.getMessage());
                                }
                            }
                        }
                    }
                } catch (Exception e) {
                    Log.d(TAG, "deleteFile--->error:" + e.getMessage());
                }
            }
        }).start();
    }

    public static ArrayList<String> getAllLogFileName() {
        ArrayList<String> filelist = new ArrayList<>();
        File file = new File(logFileData);
        if (!file.exists())
            return null;
        File[] files = file.listFiles();
        // Returns null both for a missing directory and an empty one.
        if (files.length == 0) return null;
        if (files.length > 0) {
            for (int i = 1; i < files.length; i++) {
                File temp = files[i];
                int j = i;
                while ((j > 0) && (temp.lastModified() < files[j - 1].lastModified())) {
                    files[j] = files[j - 1];
                    j--;
                }
                files[j] = temp;
            }
            for (int i = 0; i < files.length; i++) {
                if (!files[i].isDirectory()) {
                    if (files[i].getName().endsWith("txt")) {
                        // Inserting at index 0 reverses the ascending sort, so names come out
                        // newest first; only non-directory files ending in "txt" are included.
                        filelist.add(0, files[i].getName());
                    }
                }
            }
        }
        return filelist;
    }

    /**
     * 得到现在时间前的几天日期，用来得到需要删除的日志文件名
     */
    private static Date getDate(int i) {
        Calendar calendar = Calendar.getInstance();
        // Calendar is lenient, so a negative day rolls back into the previous month; the time of
        // day is kept.
        calendar.set(calendar.get(Calendar.YEAR),
                calendar.get(Calendar.MONTH), calendar.get(Calendar.DAY_OF_MONTH) + i);
        Date endDate = calendar.getTime();
        return endDate;
    }

    public static void initContext(Context context){
        mContext = context;
        // Must run before print for logs to go into the cache directory; cleanup then runs on its
        // own thread against that directory.
        logFileData = mContext.getExternalCacheDir().getAbsolutePath() + "/rfidLog/";
        deleteLogFile();
    }
}
