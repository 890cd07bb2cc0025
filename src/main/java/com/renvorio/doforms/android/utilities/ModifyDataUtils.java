/*
 * Queues field-modification requests in a local database and sends them to a data-center servlet
 * as HTTP GET calls, retrying failed sends up to a limit. modifyData stores a new request first,
 * then, if the network is up, reloads queued rows through FileDbAdapter, sends each with
 * sendModifyData and sorts the results. Rows that succeed or run out of retries are deleted with
 * their file row and send log; rows that fail and have no file yet are linked to a new pending
 * file row by addModifyDataToPending. canRetrySending tracks the retry count per file and path in
 * a send log. The public synchronized methods lock on one shared instance, so a send pass and a
 * stop request cannot overlap there.
 */
package com.renvorio.doforms.android.utilities;

import android.content.Context;
import android.database.Cursor;
import android.util.Log;

import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;

import org.apache.commons.text.StringEscapeUtils;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.raltalor.collect.android.database.FileDbAdapter;

public class ModifyDataUtils {
    private static final String TAG = "ModifyDataUtils";
    /**
     * Single shared instance; since modifyData and stopModifyingData are synchronized, callers
     * using it get one lock for all queue changes.
     */
    private static final ModifyDataUtils instance = new ModifyDataUtils();
    /**
     * Set to true on entry to modifyData and back to false when it finishes, so other code can see
     * whether a send pass is running.
     */
    public static boolean isSending = false;

    public static ModifyDataUtils getInstance() {
        return instance;
    }

    /**
     * One queued modification row; every option travels as a string copied from the database or
     * the caller and is passed on unchanged in the request URL.
     */
    public static class ModifyData {
        public long id;
        public String lookupKey;
        public String fieldName;
        public String fieldValue;
        public String mobileKey;
        public String usingUnderlineValue;
        /**
         * Only the exact lowercase string "true" counts as set; null, "TRUE" or "1" give false.
         * The same rule holds for the other is* helpers.
         */
        public boolean isAcceptNull() {
            return "true".equals(acceptNull);
        }
        public String acceptNull;

        public boolean isCaseSensitiveCmp() {
            return "true".equals(caseSensitiveCmp);
        }

        public String caseSensitiveCmp;
        public String lookupConditionFields;

        public boolean isRetrieveOldestRecord() {
            return "true".equals(retrieveOldestRecord);
        }

        public String retrieveOldestRecord;
        public String destinationFields;
        public String formKey;
        public String retrieveName;
        public String modifyAddFields;
        public String modifyFieldList;
        public String formName;
        public String path;
        /** JSON of the images to add and to replace on the modified record. */
        public String modifyAddImages;
        public String modifyImages;
        /**
         * Id of the pending file row this request is linked to; -1 or any value of zero or less
         * means it has not been linked yet.
         */
        public long fileId = -1;

        /**
         * Reads the row the cursor points at without moving it. If any main column is missing or
         * unreadable it returns null rather than a partial record.
         */
        public static ModifyData fromCursor(Cursor cursor) {
            ModifyData record = null;
            try {
                record = new ModifyData();
                record.id = cursor.getInt(cursor.getColumnIndex("_id"));
                record.lookupKey = cursor.getString(cursor.getColumnIndex("lookupKey"));
                record.fieldName = cursor.getString(cursor.getColumnIndex("fieldName"));
                record.fieldValue = cursor.getString(cursor.getColumnIndex("fieldValue"));
                record.mobileKey = cursor.getString(cursor.getColumnIndex("mobileKey"));
                record.usingUnderlineValue = cursor.getString(cursor.getColumnIndex("usingUnderlineValue"));
                record.acceptNull = cursor.getString(cursor.getColumnIndex("acceptNull"));
                record.caseSensitiveCmp = cursor.getString(cursor.getColumnIndex("caseSensitiveCmp"));
                record.lookupConditionFields = cursor.getString(cursor.getColumnIndex("lookupConditionFields"));
                // Fills retrieveOldestRecord from its own "retrieveOldestRecord" column.
                record.retrieveOldestRecord = cursor.getString(cursor.getColumnIndex("retrieveOldestRecord"));
                record.destinationFields = cursor.getString(cursor.getColumnIndex("destinationFields"));
                record.formKey = cursor.getString(cursor.getColumnIndex("formKey"));
                record.retrieveName = cursor.getString(cursor.getColumnIndex("retrieveName"));
                record.modifyAddFields = cursor.getString(cursor.getColumnIndex("modifyAddFields"));
                record.modifyFieldList = cursor.getString(cursor.getColumnIndex("modifyFieldList"));
                record.formName = cursor.getString(cursor.getColumnIndex("form_name"));
                record.path = cursor.getString(cursor.getColumnIndex("path"));
                record.modifyAddImages = cursor.getString(cursor.getColumnIndex("modifyAddImages"));
                record.modifyImages = cursor.getString(cursor.getColumnIndex("modifyImages"));
            } catch (Exception e) {
                e.printStackTrace();
                return null;
            }

            // Read apart from the main columns so that a missing, null or non-numeric file_id
            // leaves fileId at -1 instead of discarding the whole record.
            try {
                record.fileId = Long.parseLong(cursor.getString(cursor.getColumnIndex("file_id")));
            } catch (Exception e) {
            }
            return record;
        }

        @Override
        public String toString() {
            return "ModifyData{" +
                    "lookupKey='" + lookupKey + '\'' +
                    ", fieldName='" + fieldName + '\'' +
                    ", fieldValue='" + fieldValue + '\'' +
                    ", mobileKey='" + mobileKey + '\'' +
                    ", usingUnderlineValue='" + usingUnderlineValue + '\'' +
                    ", acceptNull='" + acceptNull + '\'' +
                    ", caseSensitiveCmp='" + caseSensitiveCmp + '\'' +
                    ", lookupConditionFields='" + lookupConditionFields + '\'' +
                    ", retrieveOldestRecord='" + retrieveOldestRecord + '\'' +
                    ", destinationFields='" + destinationFields + '\'' +
                    ", formKey='" + formKey + '\'' +
                    ", retrieveName='" + retrieveName + '\'' +
                    ", modifyAddFields='" + modifyAddFields + '\'' +
                    ", modifyFieldList='" + modifyFieldList + '\'' +
                    ", formName='" + formName + '\'' +
                    ", path='" + path + '\'' +
                    ", fileId=" + fileId +
                    '}';
        }
    }

    /**
     * Runs one send pass. With non-null data that has no file yet, the request is saved first, so
     * it is not lost if sending fails. With null data, only the queue read for fileId -1 is
     * processed. The fileId of the data decides which queued rows are read back.
     */
    public synchronized void modifyData(Context context, ModifyData data) {
        Log.d(TAG, "modifyData START");
        boolean isSuccess = false;
        isSending = true;
        List<ModifyData> failedModifyData = new ArrayList<>();
        List<Long> failedIds = new ArrayList<>();
        FileDbAdapter fileDbAdapter = new FileDbAdapter(context);

        try {
            // For new data, save to DB first and then send.
            long fileId = -1;
            if (data != null) {
                Log.d(TAG, "modifyData data: " + data);
                fileId = data.fileId;
                // A request that already has a file row is a retry of a stored row, so it is not
                // inserted again; only its fileId is used below.
                if (fileId <= 0) {
                    fileDbAdapter.open();
                    long modifyDataId = fileDbAdapter.insertModifyData(data.lookupKey, data.fieldName, data.fieldValue, data.mobileKey, data.usingUnderlineValue, data.acceptNull, data.caseSensitiveCmp, data.lookupConditionFields, data.retrieveOldestRecord, data.destinationFields, data.formKey, data.retrieveName, data.modifyAddFields, data.modifyFieldList, data.formName, data.path, data.modifyAddImages, data.modifyImages);
                    data.id = modifyDataId;
                    fileDbAdapter.close2();
                }
            } else {
                Log.d(TAG, "modifyData data: NULL");
            }
            if (AppUtils.isNetworkAvailable(context)) {
                // Load the records to send from DB.
                List<ModifyData> listData = new ArrayList<>();
                Cursor cursor = null;
                try {
                    fileDbAdapter.openReadOnly();
                    // Rows are selected by fileId: -1 for a new or absent request, or the given
                    // file's id for a retry. The adapter is released before any network call, so
                    // no database session stays open during sending.
                    cursor = fileDbAdapter.getModifyData(fileId);
                    if (cursor != null && cursor.getCount() > 0) {
                        while (!cursor.isAfterLast()) {
                            listData.add(ModifyData.fromCursor(cursor));
                            cursor.moveToNext();
                        }
                        cursor.close();
                    }
                } catch (Exception ex) {
                    ex.printStackTrace();
                } finally {
                    if (cursor != null && !cursor.isClosed()) {
                        cursor.close();
                    }
                    fileDbAdapter.release();
                }

                // Do network calling
                if (listData.size() > 0) {
                    for (ModifyData item : listData) {
                        // sendModifyData returns -1 on any local failure, which is handled here
                        // like an HTTP error code.
                        int responseCode = sendModifyData(context, item);

                        // OK: delete record
                        if (responseCode == 200) {
                            // Despite the list's name, it collects every row to be removed:
                            // successful sends here, plus rows that ran out of retries.
                            failedModifyData.add(item);
                        }
                        // ERROR: delete record if exceeds max retry count, otherwise keep it pending
                        else {
                            // Rows already linked to a file go through the send-log retry count.
                            // For example, a sixth 500 in a row makes canRetrySending return
                            // false, and the row is deleted.
                            if (item.fileId > 0) {
                                if (!canRetrySending(fileDbAdapter, item.fileId, item.path, String.valueOf(responseCode))) {
                                    failedModifyData.add(item);
                                }
                            } else {
                                // A first failure for an unlinked row creates its pending file
                                // row, so later passes reach it through that fileId.
                                addModifyDataToPending(fileDbAdapter, item);
                            }
                        }
                    }
                } else if (fileId > 0) {
                    // A file id with no queued rows left is dropped, together with its send log,
                    // which is looked up with an empty path.
                    failedIds.add(fileId);
                }
            } else if (data != null) {
                // When offline, only a request just inserted in this call (positive id, no file
                // yet) is made pending; a retry of a linked file is left as it is.
                if (data.id > 0 && fileId <= 0) {
                    Log.d(TAG, "modifyData data: Network is NOT Available");
                    addModifyDataToPending(fileDbAdapter, data);
                }
            }
        } catch (Exception ex) {
            ex.printStackTrace();
        } finally {
            try {
                // Cleanup runs in finally, so rows gathered before an exception are still deleted.
                // The database is opened only when there is something to delete.
                if (!failedModifyData.isEmpty() || !failedIds.isEmpty()) {
                    fileDbAdapter.open();
                    for (ModifyData item : failedModifyData) {
                        Log.d(TAG, "modifyData deleteModifyData: id: " + item.id + " fileId: " + item.fileId);
                        fileDbAdapter.deleteModifyData(item.id);
                        // Deleting the file row and its send log along with the modify row leaves
                        // no pending entry or retry counter behind for a finished request.
                        fileDbAdapter.deleteFile(item.fileId);
                        fileDbAdapter.deleteSendLog(item.fileId, item.path);
                    }
                    for (long id : failedIds) {
                        fileDbAdapter.deleteFile(id);
                        fileDbAdapter.deleteSendLog(id, "");
                        Log.d(TAG, "modifyData deleteModifyData: fileId: " + id);
                    }
                    fileDbAdapter.close2();
                }
            } catch (Exception ex) {
                ex.printStackTrace();
            }
        }
        Log.d(TAG, "modifyData END: " + isSuccess);
        isSending = false;
    }

    /**
     * Removes every queued row for the file and the file row itself. Errors are swallowed, and the
     * result is false on every path.
     */
    public synchronized boolean stopModifyingData(Context context, long fileId) {
        FileDbAdapter fileDbAdapter = new FileDbAdapter(context);
        try {
            fileDbAdapter.open();
            fileDbAdapter.deleteModifyDataByFileId(fileId);
            fileDbAdapter.deleteFile(fileId);
        } catch (Exception ex) {

        } finally {
            fileDbAdapter.close2();
        }
        return false;
    }

    /**
     * Builds a GET URL from the record and returns the HTTP status, or -1 when data is null, a
     * field fails to encode or the request throws. URLEncoder.encode throws on a null string, so a
     * null encoded field gives -1.
     */
    private int sendModifyData(Context context, ModifyData data) {
        Log.d(TAG, "sendModifyData START");
        int responseCode = -1;
        try {
            if (data == null) {
                Log.d(TAG, "sendModifyData: data is null");
            } else {
                Log.d(TAG, "sendModifyData: data: " + data.toString());
                String baseUrl = AppUtils.getDataCenterUrl(context);
                String fullurl = baseUrl + "/" + "RetrieveModifyWidgetServlet";
                // UTC offset plus the current DST offset, in minutes. For example, UTC+5:30 with
                // no DST gives 19,800,000 ms / 60,000 = 330.
                String timezone = String.valueOf((Calendar.getInstance().get(Calendar.ZONE_OFFSET) + Calendar.getInstance().get(Calendar.DST_OFFSET)) / (60 * 1000));
                // Carriage returns and line feeds become literal backslash escapes before URL
                // encoding, so multi-line values reach the server as escape text.
                String modifyAddFields = processSpecialChars(data.modifyAddFields);
                // formKey and timezone are added without encoding, and modifyFieldList is appended
                // as-is with no separator, so it must already be in query-string form.
                String url = fullurl + "?lookupKey=" + URLEncoder.encode(data.lookupKey)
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
                        + "&timezone=" + timezone
                        + "&modifyAddFields=" + URLEncoder.encode(modifyAddFields)
                        + data.modifyFieldList;
                Log.d(TAG, "sendModifyData url: " + url);

                HttpConnUtil httpConnUtil = new HttpConnUtil(url);
                httpConnUtil.excecute();
                responseCode = httpConnUtil.getReponseCode();
                Log.d(TAG, "sendModifyData - responseCode : " + responseCode);
            }
        } catch (Exception ex) {
            ex.printStackTrace();
        }
        Log.d(TAG, "sendModifyData END: " + responseCode);
        return responseCode;
    }

    /**
     * Creates a file row of type "pending_modify" from the record's path, form key and name, then
     * points the modify row at it. This is what lets later passes pick the row up by fileId. It
     * opens and closes the database itself.
     */
    private void addModifyDataToPending(FileDbAdapter fileDbAdapter, ModifyData data) {
        try {
            Log.d(TAG, "addModifyDataToPending");
            fileDbAdapter.open();
            long fileId = fileDbAdapter.createPendingRecord(data.path, data.formKey, data.formName, "pending_modify");
            Log.d(TAG, "addModifyDataToPending: fileId = " + fileId);
            // A non-positive id means the pending row was not created, so the modify row stays
            // unlinked and will be sent again as new.
            if (fileId > 0) {
                fileDbAdapter.updateModifyData(data.id, fileId);
            }
        } catch (Exception ex) {
            ex.printStackTrace();
        } finally {
            fileDbAdapter.close2();
        }
    }

    private String processModifyAddFields(String modifyAddFields) {
        Log.d(TAG, "processModifyAddFields");
        String result = modifyAddFields;
        if (isJSONValid(modifyAddFields)) {
            Log.d(TAG, "processModifyAddFields VALID");
        } else {
            Log.d(TAG, "processModifyAddFields NOT VALID");
            String[] arrayResult = modifyAddFields.split(",");

            if (arrayResult.length > 0) {
                StringBuilder sb = new StringBuilder("{\"");
                for (int i = 0; i < arrayResult.length; i++) {
                    String[] itemArray = arrayResult[i].split(":");
                    if (itemArray.length > 1) {
                        if (i > 0) {
                            sb.append("\",\"");
                        }
                        sb.append(itemArray[0].trim()).append("\":\"");
                        sb.append(URLEncoder.encode(StringEscapeUtils.escapeJson(itemArray[1])));
                    }
                }
                result = sb.toString() + "\"}";
                Log.i(TAG, "processModifyAddFields modifyAddFields AFTER Processing:" + result);
            }
        }
        return result;
    }

    /**
     * Returns null unchanged. "a\r\nb" becomes a, backslash, r, backslash, n, b, so each line
     * break becomes two visible characters.
     */
    private String processSpecialChars(String data) {
        Log.d(TAG, "processModifyAddFields");
        String result = data;
        if (data != null) {
            result = data.replace("\r", "\\r");
            result = result.replace("\n", "\\n");
        }
        Log.d(TAG, "processModifyAddFields end: " + result);
        return result;
    }

    /**
     * True if the text parses as a JSON object or, failing that, as a JSON array. For example,
     * "{\"a\":1}" and "[1]" pass, and "a:1" fails.
     */
    public boolean isJSONValid(String test) {
        try {
            new JSONObject(test);
        } catch (JSONException ex) {
            // A JSON array is valid as well
            try {
                new JSONArray(test);
            } catch (JSONException ex1) {
                return false;
            }
        }
        return true;
    }

    /**
     * Decides whether a failed send may stay queued, keeping a counter per file and path in the
     * send log. It returns true to keep the row and false once the same error has repeated beyond
     * the limit.
     */
    private boolean canRetrySending(FileDbAdapter fileDbAdapter, long fileId, String path, String errorCode) {
        try {
            Log.d(TAG, "canRetrySending:fileId: " + fileId + " filePath:" + path + " errorCode:" + errorCode);
            fileDbAdapter.open();
            Cursor cursor = fileDbAdapter.getSendLog(fileId, path);
            if (cursor != null && cursor.getCount() > 0) {
                String lastErrorCode = cursor.getString(cursor.getColumnIndex("last_error_code"));
                int retryCount = cursor.getInt(cursor.getColumnIndex("retry_count"));
                Log.d(TAG, "canRetrySending:fileId: " + fileId + " filePath:" + path + " lastErrorCode:" + lastErrorCode + " current retryCount: " + retryCount);
                // A different error code from the last one restarts the count at 1. The same code
                // increments it: a count of 4 becomes 5 and returns true.
                if (errorCode.equals(lastErrorCode)) {
                    // At 5 or more the send log is removed and false is returned, so the caller
                    // deletes the request.
                    if (retryCount < 5) {
                        fileDbAdapter.updateSendLog(fileId, path, errorCode, ++retryCount);
                        return true;
                    } else {
                        fileDbAdapter.deleteSendLog(fileId, path);
                        return false;
                    }
                } else {
                    fileDbAdapter.updateSendLog(fileId, path, errorCode, 1);
                    return true;
                }
            } else {
                Log.d(TAG, "canRetrySending:sendLog NOT FOUND, ADD NEW: fileId: " + fileId + " filePath:" + path + " errorCode:" + errorCode);
                // The first failure for this file and path starts a new log entry and always
                // allows a retry.
                fileDbAdapter.addSendLog(fileId, path, errorCode);
                return true;
            }
        } catch (Exception ex) {
            ex.printStackTrace();
        } finally {
            fileDbAdapter.close2();
        }
        // Reached only when an exception occurs. The row is kept, so a database error never causes
        // a request to be dropped.
        return true;
    }
}
