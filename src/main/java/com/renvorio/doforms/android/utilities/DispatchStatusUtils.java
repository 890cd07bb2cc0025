/*
 * Sends dispatch status updates for records to the data center over HTTP, and keeps unsent updates
 * queued in the local database for a later retry. sendDispatchStatus may store the given item,
 * loads queued items, sends each one through sendStatus, and finally deletes the rows and files of
 * those that went through; failed stored items without a file get a pending record through
 * addDataToPending. sendStatus appends outcome triples to the shared result list, which
 * sendDispatchStatus resets and returns, and may call handleError to save a recall entry in shared
 * preferences. The stopSendingData overloads remove queued rows and their files by file id or by
 * record key.
 */
package com.renvorio.doforms.android.utilities;

import android.content.Context;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.location.Location;
import android.util.Log;

import java.net.HttpURLConnection;
import java.net.SocketTimeoutException;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONObject;
import org.json.JSONStringer;
import org.raltalor.collect.android.database.FileDbAdapter;

public class DispatchStatusUtils {
    /**
     * Set true at the start of sendDispatchStatus and false after its finally block; it is static,
     * so any code can poll it.
     */
    public static boolean isSending = false;
    /**
     * Passed as the first argument of captureLocation in sendStatus, together with
     * CAPTURE_LOCATION_MAX_ERROR.
     */
    public static int CAPTURE_LOCATION_TIMEOUT = 10;
    public static int CAPTURE_LOCATION_MAX_ERROR = 100;

    private static final String TAG = DispatchStatusUtils.class.getSimpleName();
    private static final DispatchStatusUtils instance = new DispatchStatusUtils();

    /**
     * Compared with equals against the whole response body, so a body that differs in case or has
     * trailing whitespace goes to handleError instead.
     */
    private String FLAG_SUCCESSFUL = "Successful";
    /**
     * Each entry is {key, outcome, message}; the key is argValue for success and deleted outcomes,
     * and path for failures. A new list is created on every sendDispatchStatus call, so the caller
     * gets only that run's entries.
     */
    private ArrayList<String[]> result = new ArrayList<>();
    /**
     * Outcome tag in the second slot of a result entry, used for network, timeout and HTTP
     * failures.
     */
    public static String ACTION_UPDATE_FAILDED = "update_failed";
    public static String ACTION_RECORD_DELETED = "record_deleted";

    public static DispatchStatusUtils getInstance() {
        return instance;
    }

    /**
     * One status update; id is its dispatch status row id once stored (0 before), and fileId links
     * a pending record (-1 when there is none).
     */
    public static class DispatchStatusData {
        public long id;
        public String path;

        public String action;
        public String recordKey;
        public String status;
        public String fieldName;
        public String mobileUnitKey;
        public String sendStatus;
        public String customStatus;
        public String formName;
        public String formKey;
        public long fileId = -1;

        public String argValue;

        /**
         * sendStatus additionally drops values that are only whitespace.
         */
        public boolean isCustomStatus() {
            return !StringUtils.isNullOrEmpty(customStatus);
        }

        public boolean isSendStatus() {
            // Only the exact string "true" selects the action-style URL in sendStatus; null,
            // "True" or "yes" all fall back to the status-style URL.
            return "true".equals(sendStatus);
        }

        @Override
        public String toString() {
            return "DispatchStatusData{" +
                    "path='" + path + '\'' +
                    ", action='" + action + '\'' +
                    ", recordKey='" + recordKey + '\'' +
                    ", status='" + status + '\'' +
                    ", fieldName='" + fieldName + '\'' +
                    ", mobileUnitKey='" + mobileUnitKey + '\'' +
                    ", sendStatus='" + sendStatus + '\'' +
                    ", customStatus='" + customStatus + '\'' +
                    ", formName='" + formName + '\'' +
                    ", formKey='" + formKey + '\'' +
                    '}';
        }

        /**
         * Reads the row at the cursor's current position without moving it; formKey is not read
         * and stays null. A null or non-numeric file_id keeps fileId at -1, and any other
         * exception returns null.
         */
        public static DispatchStatusData fromCursor(Cursor cursor) {
            try {
                DispatchStatusData data = new DispatchStatusData();
                data.id = cursor.getLong(cursor.getColumnIndex("_id"));
                data.path = cursor.getString(cursor.getColumnIndex("path"));
                data.action = cursor.getString(cursor.getColumnIndex("action"));
                data.recordKey = cursor.getString(cursor.getColumnIndex("record_key"));
                data.status = cursor.getString(cursor.getColumnIndex("status"));
                data.fieldName = cursor.getString(cursor.getColumnIndex("fieldName"));
                data.mobileUnitKey = cursor.getString(cursor.getColumnIndex("mobile_unit_key"));
                data.sendStatus = cursor.getString(cursor.getColumnIndex("send_status"));
                data.customStatus = cursor.getString(cursor.getColumnIndex("custom_status"));
                data.formName = cursor.getString(cursor.getColumnIndex("form_name"));

                data.argValue = cursor.getString(cursor.getColumnIndex("arg_value"));

                try {
                    data.fileId = Long.parseLong(cursor.getString(cursor.getColumnIndex("file_id")));
                } catch (Exception e) {
                    e.printStackTrace();
                }
                return data;
            } catch (Exception e) {
                e.printStackTrace();
                return null;
            }
        }
    }

    /**
     * Returns the result entries collected by sendStatus during this call. Items that were sent
     * and have a stored id are deleted from the table with their file; stored items that fail and
     * have no file are linked to a new pending record.
     */
    public synchronized ArrayList<String[]> sendDispatchStatus(Context context, DispatchStatusData data) {
        Log.d(TAG, "sendDispatchStatus START");
        result = new ArrayList<>();
        isSending = true;


        List<DispatchStatusData> finishList = new ArrayList<>();
        final FileDbAdapter fda = new FileDbAdapter(context);
        try {
            boolean autoSendIfFailed = false;
            long fileId = -1;

            if (data != null) {
                Log.d(TAG, "sendDispatchStatus data: " + data);
                fileId = data.fileId;
                // Example: status "Viewed", sendStatus null, fileId -1 gives true, so the item is
                // inserted below and is not added to the send list directly at the later step.
                autoSendIfFailed = data.isSendStatus() || "Viewed".equals(data.status) || fileId > 0;
                // Items that already carry a positive fileId are not inserted a second time.
                if (autoSendIfFailed && fileId <= 0) {
                    try {
                        fda.open();
                        data.id = fda.insertDispatchStatus(data.path, data.action, data.recordKey, data.status, data.fieldName, data.mobileUnitKey, data.sendStatus, data.customStatus, data.formName, data.argValue);
                    } catch (Exception e) {
                        e.printStackTrace();
                    } finally {
                        fda.close2();
                    }
                }
            } else {
                Log.d(TAG, "sendDispatchStatus data: NULL");
                fileId = -1;
            }

            List<DispatchStatusData> dataList = new ArrayList<>();
            Cursor cursor = null;
            try {
                fda.openReadOnly();
                // fileId is -1 when data is null or not linked to a file.
                cursor = fda.getDispatchStatusDataList(fileId);
                if (cursor != null && cursor.getCount() > 0) {
                    // No moveToFirst is called, so the loop relies on the adapter returning the
                    // cursor positioned on its first row.
                    while (!cursor.isAfterLast()) {
                        dataList.add(DispatchStatusData.fromCursor(cursor));
                        cursor.moveToNext();
                    }
                    cursor.close();
                }
            } catch (Exception e) {
                e.printStackTrace();
            } finally {
                if (cursor != null && !cursor.isClosed()) cursor.close();
                fda.release();
            }

            Log.d(TAG, "sendDispatchStatus autoSendIfFailed: " + autoSendIfFailed);
            // An item added here keeps the id it came with (0 for a new one), so the loop below
            // neither deletes it after a send nor queues it after a failure.
            if (data != null && !autoSendIfFailed) dataList.add(data);

            if (dataList.size() > 0) {
                Log.d(TAG, "sendDispatchStatus Data List Size: " + dataList.size());

                // Items are sent one by one in list order; only items with id > 0 are deleted
                // after success or queued after failure.
                for (DispatchStatusData dispatchData : dataList) {
                    boolean isSent = sendStatus(context, dispatchData);
                    if (dispatchData.id > 0) {
                        if (isSent) {
                            finishList.add(dispatchData);
                        } else {
                            // A failed item already linked to a file is left as is and will be
                            // picked up again with that file id.
                            if (dispatchData.fileId <= 0) {
                                addDataToPending(fda, dispatchData);
                            }
                        }
                    }
                }
            }

        } catch (Error e) {
            Log.e(TAG, "sendDispatchStatus Error: " + e.getMessage());
            e.printStackTrace();
        } catch (Exception e) {
            Log.e(TAG, "sendDispatchStatus Exception: " + e.getMessage());
            e.printStackTrace();
        } finally {
            // Runs in finally so that items already sent are deleted even when the loop stops
            // partway; the file is deleted by the item's fileId, which is -1 when no pending
            // record was made.
            try {
                if (finishList.size() > 0) {
                    fda.open();
                    for (DispatchStatusData f : finishList) {
                        fda.deleteDispatchStatusData(f.id);
                        fda.deleteFile(f.fileId);
                    }
                    fda.close2();
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
        // Reached after any Error or Exception, since both are caught above.
        isSending = false;
        Log.i(TAG, "sendDispatchStatus END");
        return result;
    }


    /**
     * Deletes the dispatch rows for the file id, then the file itself; exceptions are ignored,
     * close2 still runs, and the result is always false.
     */
    public synchronized boolean stopSendingData(Context context, long fileId) {
        final FileDbAdapter fda = new FileDbAdapter(context);
        try {
            fda.open();
            fda.deleteDispatchStatusDataByFileId(fileId);
            fda.deleteFile(fileId);
        } catch (Exception e) {

        } finally {
            fda.close2();
        }
        return false;
    }

    /**
     * Works in two phases: it first reads the file ids of the record's rows read-only, then
     * deletes the rows and those files. The ids must be collected before the rows are deleted,
     * because they come from those rows.
     */
    public synchronized void stopSendingData(Context context, String recordKey) {
        Log.e(TAG, "stopSendingData: recordKey: " + recordKey);
        List<Long> pendingFileIds = new ArrayList<>();

        final FileDbAdapter fda = new FileDbAdapter(context);
        Cursor cursor = null;
        try {
            fda.openReadOnly();
            cursor = fda.getDispatchStatusCursor(recordKey);
            if (cursor != null && cursor.getCount() > 0) {
                while (!cursor.isAfterLast()) {
                    try {
                        // A row whose file_id is null or not numeric is skipped, so no file is
                        // deleted for it.
                        pendingFileIds.add(Long.parseLong(cursor.getString(cursor.getColumnIndex("file_id"))));
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                    cursor.moveToNext();
                }
                cursor.close();
            }
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            if (cursor != null && !cursor.isClosed()) cursor.close();
            fda.release();
        }
        try {
            fda.open();
            fda.deleteDispatchStatusDataByRecordKey(recordKey);

            if (pendingFileIds.size() > 0) {
                for (int i=0; i<pendingFileIds.size();i++) {
                    fda.deleteFile(pendingFileIds.get(i));
                    Log.e(TAG, "stopSendingData: deleteFile " + pendingFileIds.get(i));
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            fda.close2();
        }

        Log.e(TAG, "stopSendingData:END ");
    }

    /**
     * Creates a pending record of type "pending_send_status" and writes its id into the dispatch
     * row's file id. Later runs then see fileId > 0, which sets autoSendIfFailed and skips
     * re-linking. Nothing is updated when the returned id is not positive.
     */
    private void addDataToPending(FileDbAdapter fda, DispatchStatusData data) {
        try {
            fda.open();
            long id = fda.createPendingRecord(data.path, data.formKey, data.formName, "pending_send_status");
            if (id > 0) {
                fda.updateDispatchStatusFileId(data.id, id);
            }
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            fda.close2();
        }
    }

    /**
     * Returns true only for responses 200 and 901. Codes 404, 500 and 401 throw and record
     * update_failed; any other code returns false without adding a result entry.
     */
    private boolean sendStatus(Context context, DispatchStatusData data) {
        Log.d(TAG, "sendStatus START");
        boolean isSent = false;
        try {
            if (AppUtils.isNetworkAvailable(context)) {
                String recordKey = data.recordKey;
                String status = data.status;
                String customStatus = data.customStatus;
                String mobileUnitKey = data.mobileUnitKey;
                String action = data.action;
                String fieldName = data.fieldName;
                String dataCenterUrl = AppUtils.getDataCenterUrl(context) + "/updateDispatchStatus";

                boolean isCustomStatus = data.isCustomStatus();

                boolean sendStatus = data.isSendStatus();

                // The location is captured before the URL is built and appended at the end through
                // getLocationString.
                Location location = AppUtils.getInstance().captureLocation(CAPTURE_LOCATION_TIMEOUT, CAPTURE_LOCATION_MAX_ERROR);

                if (sendStatus) {
                    // Example: action "a", recordKey "R 1", fieldName "f", mobile key "M" gives
                    // "?action=a&id=R+1&field=f&mobileKey=M", since URLEncoder turns spaces into
                    // '+'.
                    dataCenterUrl += "?action="+action+"&id=" + URLEncoder.encode(recordKey) + "&field="+URLEncoder.encode(fieldName)+"&mobileKey=" + mobileUnitKey;
                    if (isCustomStatus && customStatus != null && !customStatus.trim().equals("")) {
                        dataCenterUrl += "&customStatus=" + URLEncoder.encode(customStatus);
                    }
                } else {
                    // Example: recordKey "R1", status "Viewed", mobile key "M" gives
                    // "?id=R1&status=Viewed&mobileKey=M".
                    dataCenterUrl += "?id=" + URLEncoder.encode(recordKey) + "&status=" + URLEncoder.encode(status) + "&mobileKey=" + mobileUnitKey;
                }

                dataCenterUrl += AppUtils.getInstance().getLocationString(location);

                Log.i(TAG, "sendStatus:" + dataCenterUrl);
                final HttpConnUtil httpConnUtil = new HttpConnUtil(dataCenterUrl);
                httpConnUtil.excecute();
                int reponseCode = httpConnUtil.getReponseCode();
                Log.i(TAG, "sendStatus:Response code:" + reponseCode);
                // A 200 response with an empty body adds no result entry but still returns true.
                if (reponseCode == HttpURLConnection.HTTP_OK) {
                    if (!StringUtils.isNullOrEmpty(httpConnUtil.getOuputStr())) {
                        String responseBody = httpConnUtil.getOuputStr();
                        Log.i(TAG, "sendStatus: responseBody:" + responseBody);
                        if (responseBody.equals(FLAG_SUCCESSFUL)) {
                            // update status  successful
                            result.add(new String[]{data.argValue, FLAG_SUCCESSFUL, ""});
                        } else {
                            handleError(context, responseBody, recordKey, mobileUnitKey);
                        }
                    }
                    // Any 200 response counts as delivered
                    isSent = true;
                } else if (reponseCode == HttpURLConnection.HTTP_NOT_FOUND) {
                    // Thrown so the generic catch below records update_failed; its message is not
                    // used, because that catch stores a fixed text.
                    throw new Exception("Server being temporarily unavailable");
                } else if (reponseCode == HttpURLConnection.HTTP_INTERNAL_ERROR || reponseCode == HttpURLConnection.HTTP_UNAUTHORIZED) {
                    throw new Exception("Update status failed");
                } else if (reponseCode == 901) {
                    // The code treats 901 as the record being deleted on the server; it counts as
                    // sent, so the queued row and file are removed.
                    isSent = true;
                    Log.e(TAG, "Record has been deleted in server");
                    result.add(new String[]{data.argValue, ACTION_RECORD_DELETED, "Server: Record has been deleted in server"});
                }
            } else {
                // Without a network no request is made, the entry is keyed by path, and false is
                // returned.
                result.add(new String[]{data.path, ACTION_UPDATE_FAILDED, "no Internet connection"});
            }
        } catch (SocketTimeoutException se) {
            se.printStackTrace();
            result.add(new String[]{data.path, ACTION_UPDATE_FAILDED, "Server being temporarily unavailable"});
        } catch (Exception e) {
            e.printStackTrace();
            result.add(new String[]{data.path, ACTION_UPDATE_FAILDED, "no Internet connection"});
        }

        Log.i(TAG, "sendStatus END: " + isSent);
        return isSent;
    }

    /**
     * Parses a non-success response body as JSON; a body that is not JSON throws in the
     * constructor and is caught. When errorcode is "988" and a dispatch row matches the key, it
     * saves a RECALL entry and shows the acknowledgement message.
     */
    void handleError(Context context, String json, String smsKey, String mobileUnitKey) {
        FileDbAdapter fda = new FileDbAdapter(context);
        // Called outside the try, so a failure here reaches sendStatus's catch and records
        // update_failed.
        fda.openReadOnly();
        Cursor cursor = null;
        try {
            JSONObject jsonResult = new JSONObject(json);

            if (jsonResult.has("errorcode") && "988".equals(jsonResult.getString("errorcode"))) {

                cursor = fda.fetchDispatchBySmsKey(smsKey);
                // The cursor is read at its current position without moveToFirst, so this relies
                // on the adapter positioning it on the first matching row.
                if (cursor.getCount() > 0) {
                    String recalledby = jsonResult.getString("recalledby");
                    JSONStringer js1 = new JSONStringer();
                    // form_name fills both recordName and formName.
                    js1.object().key("mobileKey").value(mobileUnitKey).key("smskey")
                            .value(smsKey).key("projectId").value(cursor.getString(cursor.getColumnIndex(("project_id")))).key("recordName")
                            .value(cursor.getString(cursor.getColumnIndex(("form_name")))).key("formId")
                            .value(cursor.getString(cursor.getColumnIndex(("form_id")))).key("formName")
                            .value(cursor.getString(cursor.getColumnIndex("form_name"))).key("recalledBy")
                            .value(recalledby).key("status").value("RECALL").key("keyID").value(cursor.getString(cursor.getColumnIndex(("_id"))))
                            .key("filePath").value(cursor.getString(cursor.getColumnIndex(("path")))).endObject();
                    SharedPreferences settings = context.getSharedPreferences("DISPATCH_RECALL_PREFS_NAME", Context.MODE_PRIVATE);
                    SharedPreferences.Editor editor = settings.edit();
                    // Keyed by the record key, so a newer recall for the same record replaces the
                    // stored one.
                    editor.putString(smsKey, js1.toString());
                    Log.i(TAG, "handleError value:" + js1.toString());
                    editor.commit();
                    AppUtils.getInstance().showAcknowledgeMessage(context);
                }
            }
        } catch (Exception e2) {
            e2.printStackTrace();
        } finally {
            if (cursor != null && !cursor.isClosed()) cursor.close();
            fda.release();
        }
    }
}
