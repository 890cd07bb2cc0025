/*
 * Stores record-modification requests in the local database and sends them to the server's modify
 * servlet, uploading any referenced images first. modifyData is the entry point: it inserts new
 * data, reads the rows for a file id when the network is up, and sends each one with
 * sendModifyData. A failed row is either linked to a new pending record by addModifyDataToPending
 * or checked by canRetrySending, which counts repeated identical error codes in a send log. Rows
 * that succeeded or ran out of retries are deleted with their file record and send log at the end.
 * Both synchronized instance methods lock the shared instance, so they do not overlap there.
 */
package com.renvorio.doforms.android.utilities;

import android.content.Context;
import android.database.Cursor;
import android.util.Log;

import java.io.File;
import java.net.HttpURLConnection;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import org.json.JSONObject;
import org.raltalor.collect.android.database.FileDbAdapter;

public final class CsvHelper {

    /**
     * Set at the start of modifyData and cleared at its end; it is public, so other code can see
     * whether a run is in progress.
     */
    public static boolean modifying;
    public static final CsvHelper instance = new CsvHelper();

    /**
     * When modifyData is null, fileId stays -1, and that value is what gets passed to
     * getModifyData below.
     */
    public synchronized void modifyData(Context context, ModifyDataUtils.ModifyData modifyData) {
        Log.d("D", "modifyData START");
        modifying = true;
        FileDbAdapter fileDbAdapter = new FileDbAdapter(context);
        long fileId = -1;
        boolean sendResult = false;
        // listModifyData collects rows to delete together with their file record and send log;
        // listFinishFileId collects file ids that have no modify rows left.
        List<ModifyDataUtils.ModifyData> listModifyData = new ArrayList();
        ArrayList<Long> listFinishFileId = new ArrayList<Long>();
        try {

            if (modifyData != null) {
                Log.d("D", "modifyData data: " + modifyData);
                fileId = modifyData.fileId;
                // Only data not yet tied to a file record is inserted; data with a positive fileId
                // is not stored again and is read back by that id below.
                if (fileId <= 0) {
                    fileDbAdapter.open();
                    // The new row id is kept in modifyData.id, and the offline branch needs it to
                    // be positive before it makes a pending record.
                    modifyData.id = fileDbAdapter.insertModifyData(
                            modifyData.lookupKey, modifyData.fieldName, modifyData.fieldValue,
                            modifyData.mobileKey, modifyData.usingUnderlineValue, modifyData.acceptNull,
                            modifyData.caseSensitiveCmp, modifyData.lookupConditionFields,
                            modifyData.retrieveOldestRecord, modifyData.destinationFields,
                            modifyData.formKey, modifyData.retrieveName,
                            modifyData.modifyAddFields, modifyData.modifyFieldList,
                            modifyData.formName, modifyData.path,
                            modifyData.modifyAddImages, modifyData.modifyImages
                    );
                    fileDbAdapter.close2();
                }
            } else {
                Log.d("D", "modifyData data: NULL");
            }
            if (AppUtils.isNetworkAvailable(context)) { // Network is Available
                Cursor cursor = null;
                List<ModifyDataUtils.ModifyData> listData = new ArrayList();
                try {
                    // The adapter is released in the inner finally, so it is freed even if closing
                    // the cursor throws.
                    fileDbAdapter.openReadOnly();
                    cursor = fileDbAdapter.getModifyData(fileId);
                    if (cursor != null && cursor.getCount() > 0) {
                        // Get all rows starting at the first row returned by the cursor
                        while (!cursor.isAfterLast()) {
                            listData.add(ModifyDataUtils.ModifyData.fromCursor(cursor));
                            cursor.moveToNext();
                        }
                        // The cursor is closed here on the normal path; the finally block closes
                        // it only if it is still open, so it is never closed twice.
                        cursor.close();
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                } finally {
                    try {
                        if (cursor != null && !cursor.isClosed()) {
                            cursor.close();
                        }
                    } finally {
                        fileDbAdapter.release();
                    }
                }
                int count = listData.size();
                // A positive fileId with no rows means nothing is left to send for that file, so
                // its record and send log are queued for deletion; for fileId <= 0 nothing is
                // queued.
                if (count <= 0) {
                    if (fileId > 0) {
                        listFinishFileId.add(fileId);
                    }
                } else {
                    for (ModifyDataUtils.ModifyData data : listData) {
                        // Each row is sent on its own, and any code other than 200 counts as a
                        // failure. That includes -1, which sendModifyData returns when an image
                        // upload failed or an exception was caught.
                        int responseCode = sendModifyData(context, data);
                        if (responseCode != HttpURLConnection.HTTP_OK) {
                            // FAIL: add modify data to pending
                            if (data.fileId <= 0) {
                                addModifyDataToPending(fileDbAdapter, data);
                            } else {
                                boolean canRetryMgs = canRetrySending(fileDbAdapter, data.fileId, data.path, String.valueOf(responseCode));
                                // Once retries are used up, the row is deleted the same way as a
                                // success instead of being kept.
                                if (!canRetryMgs) {
                                    // Đánh dấu đã gửi lên để xóa khỏi DB
                                    listModifyData.add(data);
                                }
                            }
                        } else {
                            // Đánh dấu đã gửi lên server
                            listModifyData.add(data);
                        }
                    }
                }
            } else if (modifyData != null) {
                // While offline, only a row inserted in this call (positive id, original fileId <=
                // 0) is moved to pending; rows already linked to a file are left as they are.
                if (modifyData.id > 0 && fileId <= 0) {
                    Log.d("D", "modifyData data: Network is NOT Available");
                    addModifyDataToPending(fileDbAdapter, modifyData);
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            // Delete record FileDbAdapter after sending it to server
            if (!listModifyData.isEmpty() || !listFinishFileId.isEmpty()) {
                try {
                    fileDbAdapter.open();
                    for (ModifyDataUtils.ModifyData data : listModifyData) {
                        Log.d("D", "modifyData deleteModifyData: id: " + data.id + " fileId: " + data.fileId);
                        // Each finished row removes three things: its modify row, the file record
                        // it is linked to, and the send log keyed by that file id and path.
                        fileDbAdapter.deleteModifyData(data.id);
                        // Delete Send Log
                        fileDbAdapter.deleteFile(data.fileId);
                        fileDbAdapter.deleteSendLog(data.fileId,data.path);
                    }
                    for (long id : listFinishFileId) {
                        fileDbAdapter.deleteFile(id);
                        fileDbAdapter.deleteSendLog(id,"");
                        Log.d("D", "modifyData deleteModifyData: fileId: " + id);
                    }
                    fileDbAdapter.close2();
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        }
        Log.d("D", "modifyData END: " + sendResult);
        modifying = false;
    }

    /**
     * Creates a pending file record of type "pending_modify" from the data's path, form key and
     * form name, then links the modify row to it through updateModifyData. A record id of 0 or
     * less is not linked. The adapter is closed in finally, so the caller's adapter is always
     * closed on return.
     */
    public static void addModifyDataToPending(FileDbAdapter fileDbAdapter, ModifyDataUtils.ModifyData data) {
        try {
            Log.d("D", "addModifyDataToPending");

            fileDbAdapter.open();
            long pendingFileId = fileDbAdapter.createPendingRecord(data.path, data.formKey, data.formName, "pending_modify");
            Log.d("D", "addModifyDataToPending: fileId = " + pendingFileId);
            // Link the modify data to the new pending record
            if (pendingFileId > 0) {
                fileDbAdapter.updateModifyData(data.id, pendingFileId);
            }
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            fileDbAdapter.close2();
        }
    }

    /**
     * Null passes through unchanged. For example, "a" + LF + "b" becomes the four characters a,
     * backslash, n, b, so the value holds no raw line breaks before it is URL-encoded.
     */
    public static String processModifyAddFields(String modifyAddFields) {
        Log.d("D", "processModifyAddFields");
        if (modifyAddFields != null) {
            // Escape line breaks
            modifyAddFields = modifyAddFields.replace("\r", "\\r").replace("\n", "\\n");
        }
        android.device.StringHelpers.logInfo("processModifyAddFields end: ", modifyAddFields, "D");
        return modifyAddFields;
    }

    /**
     * Collects image file names from the values of the JSON objects in modifyAddImages and
     * modifyImages (the keys are not used). It uploads the matching images found in the folder of
     * data.path and swaps each file name for its returned blob key in the field texts, then sends
     * the request. The result is -1 when data is null, when an upload fails, or when an exception
     * is caught; otherwise it is the request's response code.
     */
    public static int sendModifyData(Context context, ModifyDataUtils.ModifyData data) {
        Log.d("D", "sendModifyData START");
        int responseCode = -1;
        try {
            if (null == data) {
                Log.d("D", "sendModifyData: data is null");
            } else {
                Log.d("D", "sendModifyData: data: " + data.toString());
                List<String> imageList = new ArrayList<>();
                if (!StringUtils.isNullOrEmpty(data.modifyAddImages)) {
                    JSONObject obj = new JSONObject(data.modifyAddImages);
                    Iterator<String> keys = obj.keys();
                    while (keys.hasNext()) {
                        String key = keys.next();
                        imageList.add(obj.getString(key));
                        Log.d("D", "sendModifyData: Add Image: " + obj.getString(key));
                    }
                }
                if (!StringUtils.isNullOrEmpty(data.modifyImages)) {
                    JSONObject obj = new JSONObject(data.modifyImages);
                    Iterator<String> keys = obj.keys();
                    while (keys.hasNext()) {
                        String key = keys.next();
                        imageList.add(obj.getString(key));
                        Log.d("D", "sendModifyData: Modify Image: " + obj.getString(key));
                    }
                }
                Hashtable<String, String> imageBlobKey = new Hashtable<>();
                File file = new File(data.path);
                Log.d("D", "sendModifyData: imageList.isEmpty():" + imageList.isEmpty() + " file.exists():" + file.exists());
                // Stays HTTP_OK unless an image upload fails
                int uploadResponseCode = HttpURLConnection.HTTP_OK;
                // Images are searched for only in the folder that holds data.path; listed names
                // with no file of that name there are not uploaded.
                if (!imageList.isEmpty() && file.getParentFile() != null) {
                    File[] files = file.getParentFile().listFiles();
                    if (files != null) {
                        for (File f : files) {
                            String nameFile = f.getName();
                            String ext = "";
                            // The extension is taken after the last dot only if the dot is not the
                            // first character. For example, "photo.JPG" gives "jpg", while ".jpg"
                            // and "photo." both give "".
                            int i = nameFile.lastIndexOf('.');
                            if (i > 0) {
                                if (i < nameFile.length() - 1) {
                                    ext = nameFile.substring(i + 1).toLowerCase();
                                }
                            }
                            if (!AppUtils.isImageExtension(ext)) {
                                Log.d("D", "sendModifyData: NOT IMAGE CONTINUE: ");
                                continue;
                            } else {
                                Log.d("D", "sendModifyData: IMAGE : " + nameFile);
                            }
                            if (imageList.contains(nameFile)) {
                                Log.d("D", "sendModifyData: upload image : " + nameFile);
                                UploadFileToStorageUtils.UploadResult response = BlobKeyUploader.instance.uploadFile(context, "", f);
                                Log.d("D", "sendModifyData: upload image result: " + response.toString());
                                uploadResponseCode = response.responseCode;
                                // The first failed upload stops the loop and later prevents the
                                // request from being sent, so responseCode stays -1.
                                if (uploadResponseCode != HttpURLConnection.HTTP_OK) {
                                    break;
                                } else {
                                    // Replace imagePath with blobkey
                                    imageBlobKey.put(nameFile, response.blobkey);
                                }
                            }
                        }
                    }
                    if (!imageBlobKey.isEmpty()) {
                        for (Map.Entry<String, String> entry : imageBlobKey.entrySet()) {
                            Log.d("D", "sendModifyData " + entry.getKey() + " : " + entry.getValue());
                            // modifyAddFields holds plain file names, while modifyFieldList holds
                            // URL-encoded text, so there both the name and the blob key are
                            // replaced in encoded form.
                            data.modifyAddFields = data.modifyAddFields.replace(entry.getKey(), entry.getValue());
                            data.modifyFieldList = data.modifyFieldList.replace(URLEncoder.encode(entry.getKey()), URLEncoder.encode(entry.getValue()));
                        }
                    }
                }
                if (uploadResponseCode == HttpURLConnection.HTTP_OK) {
                    String baseURL = AppUtils.getDataCenterUrl(context) + "/RetrieveModifyWidgetServlet";
                    // The offset is in minutes and includes daylight saving. For example, UTC+7
                    // with no DST gives 25,200,000 ms / 60,000 = "420".
                    String timeZone = String.valueOf((Calendar.getInstance().get(Calendar.ZONE_OFFSET) + Calendar.getInstance().get(Calendar.DST_OFFSET)) / (60 * 1000));
                    String modifyAddFields = processModifyAddFields(data.modifyAddFields);
                    // URLEncoder.encode throws on a null field, and the catch turns that into a
                    // return of -1. formKey and modifyFieldList are added without encoding, so
                    // their text goes into the query exactly as stored.
                    String Url = baseURL
                            + "?lookupKey=" + URLEncoder.encode(data.lookupKey)
                            + "&fieldName=" + URLEncoder.encode(data.fieldName)
                            + "&fieldValue=" + URLEncoder.encode(data.fieldValue)
                            + "&mobileKey=" + URLEncoder.encode(data.mobileKey)
                            + "&UsingUnderlyValue=" + URLEncoder.encode(data.usingUnderlineValue)
                            + "&isAcceptNull=" + URLEncoder.encode(data.acceptNull)
                            + "&isCaseSensitiveCmp=" + URLEncoder.encode(data.caseSensitiveCmp)
                            + "&lookupConditionFields=" + URLEncoder.encode(data.lookupConditionFields)
                            + "&isRetrieveOldestRecord=" + URLEncoder.encode(data.retrieveOldestRecord)
                            + "&detinationFields=" + URLEncoder.encode(data.destinationFields)
                            + "&formKey=" + data.formKey
                            + "&retrieveName=" + URLEncoder.encode(data.retrieveName)
                            + "&timezone=" + timeZone
                            + "&modifyAddFields=" + URLEncoder.encode(modifyAddFields)
                            + data.modifyFieldList;
                    Log.d("D", "sendModifyData url: " + Url);
                    MultipartRequest request = new MultipartRequest(Url);
                    request.execute();
                    // The response code is read from the request after execute returns and becomes
                    // the method's result.
                    responseCode = request.responseCode;
                }
                Log.d("D", "sendModifyData - responseCode : " + responseCode);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        android.device.StringHelpers.logDebugValueFirst(responseCode, "sendModifyData END: ", "D");
        return responseCode;
    }

    /**
     * Deletes every modify row for the file id and then the file record itself. Any exception is
     * caught silently, so a failure can leave only part of this done, and the adapter is closed
     * either way.
     */
    public synchronized void removeModifyData(Context context, long fileId) {
        FileDbAdapter fileDbAdapter = new FileDbAdapter(context);
        try {
            fileDbAdapter.open();
            fileDbAdapter.deleteModifyDataByFileId(fileId);
            fileDbAdapter.deleteFile(fileId);
        } catch (Exception e) {
        } finally {
            fileDbAdapter.close2();
        }
    }

    /**
     * Returns true unless the same error code has already been seen with retry_count at 5.
     * Example: the log holds "500" with count 4; a new 500 raises the count to 5 and returns true,
     * and a further 500 deletes the log and returns false. A different code such as "404" resets
     * the count to 1. An exception also leaves the result true.
     */
    public static boolean canRetrySending(FileDbAdapter fileDbAdapter, long fileId, String filePath, String errorCode) {
        boolean canRetry = true;
        try {
            Log.d("D", "canRetrySending:fileId: " + fileId + " filePath:" + filePath + " errorCode:" + errorCode);
            fileDbAdapter.open();
            Cursor sendLogCursor = fileDbAdapter.getSendLog(fileId, filePath);
            if (sendLogCursor != null && sendLogCursor.getCount() > 0) {
                String lastErrorCode = sendLogCursor.getString(sendLogCursor.getColumnIndex("last_error_code"));
                int retryCount = sendLogCursor.getInt(sendLogCursor.getColumnIndex("retry_count"));
                Log.d("D", "canRetrySending:fileId: " + fileId + " filePath:" + filePath + " lastErrorCode:" + lastErrorCode + " current retryCount: " + retryCount);
                if (errorCode.equals(lastErrorCode)) {
                    // Cùng lỗi với lần gửi lần trước
                    if (retryCount < 5) {
                        fileDbAdapter.updateSendLog(fileId, filePath, errorCode, retryCount + 1);
                    } else {
                        fileDbAdapter.deleteSendLog(fileId, filePath);
                        canRetry = false;
                    }
                } else {
                    fileDbAdapter.updateSendLog(fileId, filePath, errorCode, 1);
                }
            } else {
                Log.d("D", "canRetrySending:sendLog NOT FOUND, ADD NEW: fileId: " + fileId + " filePath:" + filePath + " errorCode:" + errorCode);
                fileDbAdapter.addSendLog(fileId, filePath, errorCode);
            }
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            fileDbAdapter.close2();
        }
        return canRetry;
    }
}
