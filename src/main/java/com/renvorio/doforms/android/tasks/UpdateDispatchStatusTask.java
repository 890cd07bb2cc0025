/*
 * Sends dispatch status updates for a batch of records on a background thread, with one
 * DispatchStatusSender call per record. Each input string is split on "::" into a five-part status
 * record or a four-part send-status record. It is then filled into a DispatchStatusData with the
 * task's form fields and sent, and the rows the sender returns are gathered in results. Progress
 * is the 1-based record number. The rows reach the ProgressListener in onPostExecute, or in
 * onCancelled after a cancel.
 */
package com.renvorio.doforms.android.tasks;

import com.renvorio.doforms.android.listeners.ProgressListener;

import android.content.Context;
import android.os.AsyncTask;
import android.util.Log;

import com.renvorio.doforms.android.utilities.DispatchStatusSender;
import com.renvorio.doforms.android.utilities.DispatchStatusUtils;
import com.renvorio.doforms.android.utilities.StringUtils;

import java.util.ArrayList;

public final class UpdateDispatchStatusTask extends AsyncTask {
    public static final int DEFAULT_CODE = 0;
    private static final String TAG = "UpdateDispatchStatusTask";
    /**
     * When null, the listener is used as the Context at send time.
     */
    public Context context;
    /**
     * When set, it replaces the record's own status in the suffix appended to formName.
     */
    public String customStatus;
    public String formKey;
    public String defaultPath;
    public String formName;

    public final boolean allowRetry = true;
    public ProgressListener listener;
    /**
     * Reflects only the last record processed; when it is true, onPostExecute does not notify the
     * listener.
     */
    public boolean isViewed;
    /**
     * Holds null until doInBackground starts and creates it.
     */
    public ArrayList<String[]> results;

    public UpdateDispatchStatusTask() {
        this.isViewed = false;
        this.customStatus = null;
        this.formName = "";
        this.defaultPath = "";
        this.formKey = "";
    }

    public final void setListener(ProgressListener listener) {
        synchronized (this) {
            this.listener = listener;
        }
    }

    @Override
    public final Object doInBackground(Object[] arg0) {
        String[] allDispatchData = (String[]) arg0;
        this.results = new ArrayList();

        for (int i = 0; i < allDispatchData.length; i++) {
            // Checked before each record, so a cancel stops the batch but keeps the rows already
            // gathered.
            if (this.isCancelled()) {
                Log.e(TAG, "upload status dispatch cancel 1");
                break;
            }
            boolean sendStatus = false;
            String action = "";
            String path = null;
            String formKey = "";
            String fieldName = "";
            String status = null;
            String mobileUnitKey = "";
            Log.d(TAG, "Update status for record::" + allDispatchData[i]);
            // E.g. "p::k::Done::x::m" gives five parts (record[3] is not read) and
            // "act::k::field::m" gives four. split drops trailing empty parts, so
            // "p::k::Done::x::" is read as a four-part send-status record.
            String[] record = allDispatchData[i].split("::");
            if (record.length == 5) {
                Log.i(TAG, "Start get reordkey and status in request");
                path = record[0];
                formKey = record[1];
                status = record[2];
                mobileUnitKey = record[4];
                Log.i(TAG, "Path ::" + path + "Recordkey ::" + formKey + " with status::" + status + "mobileKey ::" + mobileUnitKey);
            } else if (record.length == 4) {
                Log.i(TAG, "Send Status");
                sendStatus = true;
                action = record[0];
                formKey = record[1];
                fieldName = record[2];
                mobileUnitKey = record[3];
                Log.i(TAG, "Action ::" + action + "Recordkey ::" + formKey + " FieldName::" + fieldName + " mobileKey::" + mobileUnitKey);
            } else {
                // A record with any other part count ends the whole batch here, returning only the
                // earlier records' rows.
                Log.i(TAG, "Don't find key in request");
                return this.results;
            }

            // Four-part records leave status null, so they clear the flag.
            this.isViewed = "Viewed".equals(status);

            try {
                // Create dispatch status data
                DispatchStatusUtils.DispatchStatusData statusData = new DispatchStatusUtils.DispatchStatusData();
                statusData.argValue = allDispatchData[i];
                statusData.path = path;
                statusData.action = action;
                statusData.recordKey = formKey;
                statusData.status = status;
                statusData.fieldName = fieldName;
                statusData.mobileUnitKey = mobileUnitKey;
                statusData.sendStatus = String.valueOf(sendStatus);
                statusData.customStatus = this.customStatus;
                statusData.formName = this.formName;
                statusData.formKey = this.formKey;

                // Set formName based on available data
                if (!StringUtils.isNullOrEmpty(statusData.customStatus)) {
                    statusData.formName += " | " + statusData.customStatus;
                } else if (!StringUtils.isNullOrEmpty(statusData.status)) {
                    statusData.formName += " | " + statusData.status;
                } else {
                    statusData.formName += " | ";
                }

                // Set default path if needed
                if (StringUtils.isNullOrEmpty(statusData.path)) {
                    statusData.path = this.defaultPath;
                }

                // Update progress
                publishProgress(new Integer[]{Integer.valueOf(i + 1), Integer.valueOf(0)});

                // Falls back to the listener as the Context. A listener that is not a Context
                // throws ClassCastException, which is only logged and leaves context null.
                if (this.context == null) {
                    try {
                        this.context = ((Context) this.listener);
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }
                // Send dispatch status
                ArrayList<String[]> dispatchResults = DispatchStatusSender.INSTANCE.sendDispatchStatus(this.context, statusData);
                results.addAll(dispatchResults);

            } catch (Exception ex) {
                ex.printStackTrace();
                // A failure on one record adds a [record, "update_failed", message] row, and the
                // loop moves on to the next record.
                results.add(new String[]{allDispatchData[i], "update_failed", ex.getMessage()});
            }
        }
        return results;
    }

    @Override
    public final void onPostExecute(Object result) {
        ArrayList<String[]> result2 = (ArrayList) result;
        synchronized (this) {
            Log.d(TAG, "onPostExecute");
            // Because isViewed comes from the last record only, a batch ending in a Viewed record
            // gets no completion callback.
            if (!this.isViewed) {
                ProgressListener callback = this.listener;
                if (callback != null) {
                    callback.updateStatusComplete(result2);
                }
            }
        }
    }


    @Override
    public final void onProgressUpdate(Object[] values) {
        Integer[] values2 = (Integer[]) values;
        synchronized (this) {
            ProgressListener callback = this.listener;
            if (callback != null) {
                callback.progressUpdate(values2[0], values2[1]);
            }
        }
    }

    @Override
    public final void onCancelled() {
        Log.i(TAG, "onCancelled");
        synchronized (this) {
            ProgressListener callback = this.listener;
            if (callback != null) {
                // Hands over the rows gathered before the cancel, possibly null if doInBackground
                // never ran; unlike onPostExecute, it does not check isViewed.
                callback.updateStatusComplete(this.results);
            }
        }
    }
}
