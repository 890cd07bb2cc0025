/*
 * Uploads support files to the server at url, one multipart POST per file, each carrying the
 * mobile key, encrypted phone number, app and OS version, device model, log time, description,
 * email and submission type. doInBackground reads and encrypts the phone number once through
 * getPhoneNumber, then picks a content type from each file name's suffix, zipping sqlite files
 * first. It adds one or more status strings per file to a list, which onPostExecute passes to the
 * callback; onCancelled passes an empty list. email, description, url, context and logDate must be
 * set before execute.
 */
package com.renvorio.doforms.android.tasks;

import android.content.Context;
import android.database.Cursor;
import android.os.AsyncTask;
import android.os.Build;
import android.util.Log;

import com.renvorio.doforms.android.utilities.KeyStoreCrypto;
import com.renvorio.doforms.android.utilities.AppUtils;
import com.renvorio.doforms.android.utilities.FormEncryption;
import com.renvorio.doforms.android.utilities.MultipartRequest;
import com.renvorio.doforms.android.utilities.StringUtils;

import java.io.File;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.Locale;

import com.renvorio.doforms.android.listeners.SupportLogSendListener;
import multipart.FilePart;
import multipart.StringPart;
import org.json.JSONObject;
import org.raltalor.collect.android.database.FileDbAdapter;

/**
 * The arguments are cast straight to String[] and read as file paths.
 */
public final class SupportLogSendTask extends AsyncTask {
    public String email;

    public String description;

    public String url;

    public Context context;

    public Date logDate;

    public String submissionType;

    public final String bigFileCheck            = "check_big_file";

    public SupportLogSendListener callback;

    public static final int NONE           = 0;

    /**
     * Starts at -1 (NONE - 1) until a request runs, then holds the status of the latest upload;
     * onCancelled logs it.
     */
    public int responseCode;

    public SupportLogSendTask() {
        responseCode = NONE - 1;
        // Default value sent in the "type" form field; callers may overwrite it before execute.
        submissionType = "Customer";
    }

    @Override
    public final Object doInBackground(Object[] args) {
        String[] fileNames = (String[]) args;

        // A running total of the byte lengths of all files attached so far, not of the current
        // file alone: with files of 100 and 250 bytes, the second request sends checksum "350.0",
        // since String.valueOf prints the double with a decimal part.
        double checkSumForAllFile = 0;

        // set up request response
        ArrayList<String> result = new ArrayList<>();

        try {
            // Cancellation is checked once here, not between files.
            if (isCancelled()){
                Log.e("SendSupportLogTask", "Send Log is cancelled.");
                return result;
            }

            String    mobileKey         = AppUtils.instance.getMobileKey(context);
            boolean   isBigFile         = false;

            FormEncryption objEncrypt = FormEncryption.instance;
            // The symmetric key for the account is stored on the shared FormEncryption instance
            // before the phone number is encrypted with it.
            objEncrypt.cryptoKey = FormEncryption.getSymmetricKey(this.context, AppUtils.getMdtAccount(this.context));
            String    mobileNumber      = objEncrypt.encrypt(getPhoneNumber());

            String    appVersion        = AppUtils.instance.getVersionName(this.context);
            String    osVersion         = Build.VERSION.RELEASE;
            String    deviceModel       = Build.MODEL;

            // datetime
            SimpleDateFormat fromUser = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ssZ", Locale.ENGLISH);
            String dateTime = fromUser.format(logDate);

            if (fileNames != null && fileNames.length > 0) {
                for (String fileName : fileNames) {
                    File file = new File(fileName);
                    FilePart contentPart;

                    // file endsWith txt,csv,log
                    if (fileName.endsWith(".log") || fileName.endsWith(".txt") || fileName.endsWith(".csv")) {
                        contentPart = new FilePart(file, "text");

                        // file endsWith xml
                    } else if (fileName.endsWith(".xml")) {
                        contentPart = new FilePart(file, "text/xml");

                        // file endsWith zip
                    } else if (fileName.endsWith(".zip")) {
                        String zip_type = "application/zip";
                        contentPart = new FilePart(file, zip_type);
                        Log.d("SendSupportLogTask", "application/zip");

                        // file zip sqlite
                    } else if (fileName.endsWith(".sqlite")) {
                        // The database is sent as a zip next to it: "data.sqlite" becomes
                        // "data.zip". fileName is reassigned so the "fileName" form field reports
                        // the zip.
                        String newFileName = fileName.replace(".sqlite", ".zip");
                        StringUtils.zipFiles(newFileName, new String[]{fileName});

                        file = new File(newFileName);
                        String zip_type = "application/zip";
                        contentPart = new FilePart(file, zip_type);
                        Log.d("SendSupportLogTask", "zip sqlite: " + zip_type);

                        fileName = newFileName;

                        // file endsWith all other type
                    } else {
                        String other_type = "application/octet-stream";
                        contentPart = new FilePart(file, other_type);
                    }

                    // The size check applies to the file actually sent, the zip for sqlite input;
                    // a file over the limit adds "" to the result and is never uploaded.
                    long file_length = contentPart.file.length();
                    if (file_length > 31455232l) { // 31455232 bytes, about 30 MB
                        Log.i("SendSupportLogTask", "File " + file.getName());

                        result.add("");
                        continue;
                    }

                    MultipartRequest httpReq = new MultipartRequest(url);
                    Log.i("SendSupportLogTask", "URL: " + url);
                    Log.i("SendSupportLogTask", "mobilekey: " + mobileKey);
                    Log.i("SendSupportLogTask", "mobilenumber: " + mobileNumber);
                    Log.i("SendSupportLogTask", "appver: " + appVersion);
                    Log.i("SendSupportLogTask", "osver: " + osVersion);
                    Log.i("SendSupportLogTask", "device_model: " + deviceModel);
                    Log.i("SendSupportLogTask", "fileName: " + fileName);
                    Log.i("SendSupportLogTask", "deviceID: " + AppUtils.instance.getDeviceID(this.context));

                    // add form parts
                    httpReq.addPart("id", new StringPart(mobileKey));
                    httpReq.addPart("mobilenumber", new StringPart(mobileNumber));
                    httpReq.addPart("encrypt_mobile", new StringPart("true"));
                    httpReq.addPart("appver", new StringPart(appVersion));
                    httpReq.addPart("osver", new StringPart(osVersion));
                    httpReq.addPart("device_model", new StringPart(deviceModel));
                    httpReq.addPart("fileName", new StringPart(fileName));
                    httpReq.addPart("datetime", new StringPart(dateTime));
                    httpReq.addPart("desc", new StringPart(description));
                    httpReq.addPart("email", new StringPart(email));
                    httpReq.addPart("type", new StringPart(submissionType));

                    if (contentPart.file.length() > 31455232l && bigFileCheck.equals("check_big_file")) {
                        Log.i("SendSupportLogTask", "file " + file.getName() + " is too big");
                        isBigFile = true;
                    } else {
                        // add param file
                        httpReq.addPart("log_submission_file", contentPart);

                        // add this file's length to the check sum
                        checkSumForAllFile += contentPart.file.length();

                        Log.i("SendSupportLogTask", "added log file " + file.getName());
                    }

                    if (!isBigFile) {
                        Log.i("SendSupportLogTask", "Check sum :" + checkSumForAllFile);
                        try {
                            httpReq.addPart("checksum", new StringPart(String.valueOf(checkSumForAllFile)));
                        } catch (Exception e) {
                            Log.e("SendSupportLogTask", "Sent file is not valid (Check sum)");
                            throw new Exception("Sent failed");
                        }
                        httpReq.execute();

                        responseCode = httpReq.responseCode;
                        Log.i("SendSupportLogTask", "Response code:" + responseCode);

                        // Status strings per file: 404 gives "2", 500 gives "3", 900 gives "", 200
                        // gives "" followed by the clientLogKey when the JSON has one, and any
                        // other code gives "11". A 200 with a key thus adds two entries, so the
                        // list length need not equal the file count.
                        if (responseCode == 404) {
                            result.add("2");
                        } else if (responseCode == 500) {
                            result.add("3");
                        } else if (responseCode == 900) {
                            result.add("");
                        } else {
                            if (responseCode == 200) {
                                result.add("");
                                // A body that is not valid JSON throws here, and the catch below
                                // replaces every result gathered so far with a single "11".
                                JSONObject results = new JSONObject(httpReq.getResponseText());
                                if (results.has("clientLogKey")) {
                                    Log.i("SendSupportLogTask", results.toString());
                                    String clientLogKey = results.getString("clientLogKey");
                                    result.add(clientLogKey);
                                }
                            } else {
                                result.add("11");
                            }
                        }
                    } else {
                        result.add("");
                    }
                }

            } else {
                Log.e("SendSupportLogTask", "There is no file to send");
            }

        } catch (Exception e) {
            e.printStackTrace();
            result.clear();
            result.add("11");
        }

        return result;
    }

    /**
     * Returns the phone number from the first mobile row, decrypted with KeyStoreCrypto,
     * or "" when there is no row. The cursor must already sit on that row.
     */
    public final String getPhoneNumber() {
        FileDbAdapter fdbA  = new FileDbAdapter(this.context);
        fdbA.openReadOnly();

        String numbers = "";

        Cursor mobileCursor = null;
        try
        {
            mobileCursor = fdbA.fetchMobiles();

            if(mobileCursor.getCount() > 0) {
                int phoneNumIndex = mobileCursor.getColumnIndex("phonenumber");
                numbers           = mobileCursor.getString(phoneNumIndex);
                // The stored value is encrypted at rest and decrypted here, then encrypted again
                // by the caller with the form key before sending.
                numbers = KeyStoreCrypto.instance.decrypt(numbers);
            }
        }
        finally{
            try{
                mobileCursor.close();
            }
            finally{
                // The nested finally makes sure the adapter is released even if closing the cursor
                // throws.
                fdbA.release();
            }
        }

        return numbers;
    }

    /**
     * Setting the callback under the same lock that onPostExecute and onCancelled take means they
     * see either the old or the new callback, never a partly done assignment.
     */
    public final void setCallback(SupportLogSendListener callback) {
        synchronized (this) {
            this.callback = callback;
        }
    }

    @Override
    public final void onCancelled() {
        synchronized (this) {

            try {
                Log.i("SendSupportLogTask", "onCancelled");
            } catch (Exception e) {
                e.printStackTrace();
            }

            if (callback != null) {
                Log.i("SendSupportLogTask", "onCancelled Response code: " + responseCode);
                // A cancel always reports an empty list, whatever uploads already ran.
                callback.sendComplete(new ArrayList<String>());
            }
        }
    }

    @Override
    public final void onPostExecute(Object resultObj) {
        // The cast is unchecked but holds, because doInBackground returns only ArrayList<String>
        // values.
        ArrayList<String> result = (ArrayList<String>) resultObj;

        synchronized (this) {

            try {
                Log.i("SendSupportLogTask", "onPostExecute");
            } catch (Exception e) {
                e.printStackTrace();
            }

            if (callback != null)
                callback.sendComplete(result);
        }
    }
}
