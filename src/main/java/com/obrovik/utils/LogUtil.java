/*
 * Appends timestamped lines to per-day, size-rolled text files in a log directory, and also echoes
 * each message to logcat through LogHelper. The three printLog overloads share the static
 * directory, the fileIndex counter and the logDebug switch. Each call refreshes the directory from
 * LogPath.logfile, resets fileIndex when the last listed file was modified on another day, and
 * creates today's file. It prunes old files through deleteExpiredLog when the directory is
 * crowded, then appends the line and advances fileIndex once the file reaches maxLength.
 */
package com.obrovik.utils;

import android.device.StringHelpers;
import android.os.Bundle;
import android.text.TextUtils;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.HashMap;
import java.util.Locale;
import java.util.Set;

public class LogUtil {
    /**  打印出来的log文件夹  */
    private static String logfile = "/storage/sdcard0//pos/urovo/log/";
    /**
     * Used twice: pruning runs before a new file is created only when the listing holds at least
     * maxNum + 2 = 17 entries, and maxNum is also the age in days passed to deleteExpiredLog.
     */
    private static int maxNum = 15;
   
    private static boolean logDebug = true; // 日志开关
    /**
     * Checked after each write, so a file can pass this byte count by one message before the next
     * call moves to a new index.
     */
    private static int maxLength = 3276750;  // 单个日志文件的最大长度
    
    public static String dataFormat(String dateFormat){
        // A fresh formatter per call, with a fixed locale so output does not follow the device
        // language; the default time zone applies.
        SimpleDateFormat sdf = new SimpleDateFormat(dateFormat, Locale.ENGLISH);
        return sdf.format(new Date());
    }
    
    public static String dataFormat(String dateFormat, long longTime){
        SimpleDateFormat sdf = new SimpleDateFormat(dateFormat, Locale.ENGLISH);
       return sdf.format(new Date(longTime));
    }
    
    /**
     * Suffix of the current day's file, e.g. index 2 gives "<date>log2.txt". It starts at 1 in
     * each process. After a restart, writes go back to log1 even if it is full, and the index
     * moves on only after that append.
     */
    private static int fileIndex = 1;

    public static void printLog(String msg) {
        try {
            if (!logDebug){
                return;
            }
            
            // A non-empty LogPath.logfile replaces the directory on each call, and the replacement
            // stays in the static field even if LogPath.logfile is later emptied.
            if(!TextUtils.isEmpty(LogPath.logfile)){
                logfile = LogPath.logfile; 
            }          
            
            LogHelper.e("Rfid Log", msg); 
            
            File f1 = new File(logfile);
            if (!f1.exists()) {
                f1.mkdirs();
            }
            File[] files = f1.listFiles();
            // listFiles returns null when the path is not a readable directory, for instance when
            // mkdirs failed; the message has then reached only logcat.
            if(files == null){
                return;
            }  
            // 判断日期是否变化
           if(files.length > 0){ 
                // Only the last entry returned by listFiles is checked. On the first call of a new
                // day it carries an older date, so fileIndex goes back to 1.
                if(!dataFormat("yyyy-MM-dd",files[files.length-1].lastModified()).equals(dataFormat("yyyy-MM-dd"))){
                    fileIndex = 1; 
               }  
            }            
            File f = new File(logfile, dataFormat("yyyy-MM-dd") +  "log"+fileIndex  + ".txt");
            if (!f.exists()) {
                try {
                    // The count comes from the listing taken before this file exists. With maxNum
                    // 15, a directory of 17 or more entries loses every file whose name date is 15
                    // or more days back.
                    if(files.length >= maxNum+2){
                        // 文件过多时删除过期日志
                        deleteExpiredLog(maxNum);
                    }
                    f.createNewFile(); // 新建文件 
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
            // A bare \r separates timestamp and text and \r\n ends the line; getBytes uses the
            // platform default charset.
            msg = "[ " + dataFormat("yyyy-MM-dd HH:mm:ss") + " ] \r" + msg;
             
            try { 
                FileOutputStream out = new FileOutputStream(f, true);
                out.write((msg + "\r\n").getBytes());
                out.close();
               
            } catch (FileNotFoundException e) {
                e.printStackTrace();
            } catch (IOException e) {
                e.printStackTrace();
            }catch(Exception e){
                e.printStackTrace();
            }      
           // The length includes this message. A file at 3276700 bytes that gets a 60-byte line
           // reaches 3276760, so the next call opens log(n+1).
           if(f.length() >= maxLength ){
               fileIndex++;
           }    
        } catch(Exception e) {
            e.printStackTrace();
        } 
    }
    
    /**
     * Same flow as printLog(String), but it logs under key and puts the key, followed by two
     * spaces, before the text in the file line.
     */
    public static void printLog(String key, String msg) {
        try {
            if (!logDebug){
                return;
            }
            
            if(!TextUtils.isEmpty(LogPath.logfile)){
                logfile = LogPath.logfile; 
            }          
            
            LogHelper.e(key, msg); 
            
            File f1 = new File(logfile);
            if (!f1.exists()) {
                f1.mkdirs();
            }
            File[] files = f1.listFiles();
            if(files == null){
                return;
            }  
            // 判断日期是否变化
           if(files.length > 0){ 
                if(!dataFormat("yyyy-MM-dd",files[files.length-1].lastModified()).equals(dataFormat("yyyy-MM-dd"))){
                    fileIndex = 1; 
               }  
            }            
            File f = new File(logfile, dataFormat("yyyy-MM-dd") +  "log"+fileIndex  + ".txt");
            if (!f.exists()) {
                try {
                    if(files.length >= maxNum+2){
                        // 文件过多时删除过期日志
                        deleteExpiredLog(maxNum);
                    }
                    f.createNewFile(); // 新建文件 
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
            String lasMsg = "[ " + dataFormat("yyyy-MM-dd HH:mm:ss") + " ] \r" + key + "  " + msg;
             
            try { 
                FileOutputStream out = new FileOutputStream(f, true);
                out.write((lasMsg + "\r\n").getBytes());
                out.close();
               
            } catch (FileNotFoundException e) {
                e.printStackTrace();
            } catch (IOException e) {
                e.printStackTrace();
            }catch(Exception e){
                e.printStackTrace();
            }      
           if(f.length() >= maxLength ){
               fileIndex++;
           }    
        } catch(Exception e) {
            e.printStackTrace();
        } 
    }
    
    /**
     * Like printLog(key, msg), except that the logcat level comes from type through
     * LogHelper.print; the file line does not record the level.
     */
    public static void printLog(int type,String key, String msg) {
        try {
            if (!logDebug){
                return;
            }
            
            if(!TextUtils.isEmpty(LogPath.logfile)){
                logfile = LogPath.logfile; 
            }          
            
            LogHelper.print(type, key, msg);
            
            File f1 = new File(logfile);
            if (!f1.exists()) {
                f1.mkdirs();
            }
            File[] files = f1.listFiles();
            if(files == null){
                return;
            }  
            // 判断日期是否变化
           if(files.length > 0){ 
                if(!dataFormat("yyyy-MM-dd",files[files.length-1].lastModified()).equals(dataFormat("yyyy-MM-dd"))){
                    fileIndex = 1; 
               }  
            }            
            File f = new File(logfile, dataFormat("yyyy-MM-dd") +  "log"+fileIndex  + ".txt");
            if (!f.exists()) {
                try {
                    if(files.length >= maxNum+2){
                        // 文件过多时删除过期日志
                        deleteExpiredLog(maxNum);
                    }
                    f.createNewFile(); // 新建文件 
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
            String lasMsg = "[ " + dataFormat("yyyy-MM-dd HH:mm:ss") + " ] \r" + key + "  " + msg;
             
            try { 
                FileOutputStream out = new FileOutputStream(f, true);
                out.write((lasMsg + "\r\n").getBytes());
                out.close();
               
            } catch (FileNotFoundException e) {
                e.printStackTrace();
            } catch (IOException e) {
                e.printStackTrace();
            }catch(Exception e){
                e.printStackTrace();
            }      
           if(f.length() >= maxLength ){
               fileIndex++;
           }    
        } catch(Exception e) {
            e.printStackTrace();
        } 
    }
    
    public static void deleteExpiredLog(int expiredDays){
    	// 过期时间点
        long logExpiredTime = System.currentTimeMillis() - (expiredDays * 24L * 60 * 60 * 1000);
        String time = dataFormat("yyyy-MM-dd",logExpiredTime);
        File fileList =  new File(logfile );
        File[] fileProfessor = fileList.listFiles();
        if(fileProfessor != null && fileProfessor.length >0 ){
        	// 删除文件名日期不晚于过期时间点的日志
	        for(int i=0; i<fileProfessor.length; i++ ){
	            String dataName =  fileProfessor[i].getName();
				if (dataName.length() < 10) {
					continue;
				}
				// Zero-padded yyyy-MM-dd names sort lexically in calendar order, so <= 0 means
				// dated on or before the cutoff. Any entry whose first ten characters sort at or
				// below the cutoff is deleted, whether or not it is a log file; names shorter than
				// ten characters are skipped.
				String currTime = dataName.substring(0, 10);
				if(currTime.compareToIgnoreCase(time) <= 0){
				    fileProfessor[i].delete();
				}
	        }
        }
    }
    
    public static void getBundleStringLogOut(String msg , Bundle bundle ){
        try {
            if(bundle!=null){
                // The bundle is copied into a HashMap only for its toString, so key order in the
                // output is unspecified. A null bundle logs nothing, and a failure logs msg with
                // the exception message instead.
                Set<String> keys = bundle.keySet();
                HashMap<String,Object> map = new HashMap<String,Object>();
                for (String key : keys) {
                    map.put(key, bundle.get(key));
                }
                printLog(msg + ": " + map.toString());              
            }  
        } catch(Exception e) {
           printLog(StringHelpers.newBuilder(msg,": ").append(e.getMessage()).toString());
        }    
    }
    
    /**
     * 设置log打印开关
     */
    public static void setLogDebug(boolean flag){
         logDebug = flag; 
    }
    
}
