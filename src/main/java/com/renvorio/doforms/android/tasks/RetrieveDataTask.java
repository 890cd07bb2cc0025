/*
 * Runs a lookup against RetrieveWidgetServlet: the lookup settings are encoded as query
 * parameters, a GET is sent through HttpConnUtil in the background, and the result is a list whose
 * first entry is a status marker, followed on success by the response JSON. onPostExecute hands
 * that list, the retrieve button index and the task itself to the callback, then runs the optional
 * runnable. Fields are read only in doInBackground, so every setter must be called before execute.
 */
package com.renvorio.doforms.android.tasks;

import android.content.Context;
import android.os.AsyncTask;
import android.util.Log;

import com.renvorio.doforms.android.listeners.RetrieveCallback;
import com.renvorio.doforms.android.utilities.AppUtils;
import com.renvorio.doforms.android.utilities.HttpConnUtil;
import com.renvorio.doforms.android.utilities.StringUtils;

import java.net.URLEncoder;
import java.util.ArrayList;

import org.elrovex.core.model.FormIndex;
import org.json.JSONObject;

/**
 * 
 * RetrieveDataTask is background task using for retrieving data.
 * 
 */
public class RetrieveDataTask extends AsyncTask<Object, Integer, ArrayList<String>> {
    /**
     * Status markers stored as the first element of the result list.
     */
    public static final String RETRIEVE_FAILED = "Failure";
    public static final String RETRIEVE_SUCCESS = "Success";
    private Context context = null;
    private RetrieveCallback retrieveDataListener = null;
    /**
     * Defaults are empty strings so unset parameters are encoded as empty values; a null set
     * through a setter makes URLEncoder.encode throw, and the outer catch turns that into a
     * Failure result.
     */
    private String lookupKey = "";
    private String lookupField = "";
    private String lookupValue = "";
    private String detinationFields = "";
    private String usingUnderlyValue = "";
    private String isAcceptNull = "";
    private String isSensitiveCmp = "";
    private String isRetrieveOldestRecord = "";
    private String retrieveRecordKind = "";
    Runnable callbackTask = null;
    private FormIndex mRetrieveButtonIndex;
    private String lookupConditions = "";

    public void setIsAcceptNull(String isAcceptNull) {
        this.isAcceptNull = isAcceptNull;
    }

    public void setUsingUnderlyValue(String usingUnderlyValue) {
        this.usingUnderlyValue = usingUnderlyValue;
    }

    public void setCaseSensitiveCmp(String isSensitiveCmp) {
        this.isSensitiveCmp = isSensitiveCmp;
    }

    /**
     * Leaves the context and listener null, so setContext and setRetrieveDataListener must be
     * called before execute.
     */
    public RetrieveDataTask() {
    }

    public RetrieveDataTask(Context context, RetrieveCallback listener, String lookupKey,
            String lookupField, String lookupValue, String detinationFields) {
        this.context = context;
        this.retrieveDataListener = listener;
        this.lookupKey = lookupKey;
        this.lookupField = lookupField;
        this.lookupValue = lookupValue;
        this.detinationFields = detinationFields;
    }

    public void setLookupConditions(String lookupConditions) {
        this.lookupConditions = lookupConditions;
    }

    public void setCallBackTask(Runnable task) {
        callbackTask = task;
    }

    public FormIndex getRetrieveButtonIndex() {
        return mRetrieveButtonIndex;
    }

    public void setRetrieveButtonIndex(FormIndex mRetrieveButtonIndex) {
        this.mRetrieveButtonIndex = mRetrieveButtonIndex;
    }

    @Override
    protected ArrayList<String> doInBackground(Object... params) {
        // - Retrieved data: SUCCESS/FAILED

        ArrayList<String> resultList = new ArrayList<String>();
        // The outer try covers building the URL; the inner one covers the connection and parsing.
        try {
            String dcUrl = AppUtils.getDataCenterUrl(context);
            String url = dcUrl + "/RetrieveWidgetServlet";

            String mobileKey = AppUtils.getInstance().getMobileKey(context);

            // The single-argument URLEncoder.encode uses the platform default charset.
            url += "?lookupKey=" + URLEncoder.encode(lookupKey) + "&fieldName="
                    + URLEncoder.encode(lookupField) + "&fieldValue=" + URLEncoder.encode(lookupValue)
                    + "&detinationFields=" + URLEncoder.encode(detinationFields) + "&mobileKey="
                    + URLEncoder.encode(mobileKey) + "&UsingUnderlyValue=" + URLEncoder.encode(usingUnderlyValue)
                    + "&isAcceptNull=" + URLEncoder.encode(isAcceptNull) + "&isCaseSensitiveCmp=" + URLEncoder.encode(isSensitiveCmp)
                    + "&lookupConditionFields=" + URLEncoder.encode(lookupConditions) + "&isRetrieveOldestRecord="
                    + URLEncoder.encode(isRetrieveOldestRecord);
            // retrieveType is sent only when a record kind was set.
            if (!StringUtils.isNullOrEmpty(retrieveRecordKind))
                url += "&retrieveType=" + URLEncoder.encode(retrieveRecordKind);

            try {
                HttpConnUtil httpConnectionProcess = new HttpConnUtil(url);
                httpConnectionProcess.excecute();
                int responseCode = httpConnectionProcess.getReponseCode();
                Log.d("RetrieveDataTask", "doInBackground - responseCode : " + responseCode);
                // if can connect to server.
                if (responseCode == 200) {
                    if (!StringUtils.isNullOrEmpty(httpConnectionProcess.getOuputStr())) {
                        // Parsing before adding means invalid JSON throws here and yields Failure
                        // without a stray Success entry.
                        JSONObject object = new JSONObject(httpConnectionProcess.getOuputStr());

                        // - Result is JSON Object
                        resultList.add(RETRIEVE_SUCCESS);
                        // The object is serialized again, so whitespace and key order may differ
                        // from the server's text.
                        resultList.add(object.toString());
                    }
                }

                // don't get data
                else
                    resultList.add(RETRIEVE_FAILED);

            } catch (Exception e) {
                e.printStackTrace();
                resultList.add(RETRIEVE_FAILED);
            }
        } catch (Exception e) {
            e.printStackTrace();
            resultList.add(RETRIEVE_FAILED);
        }

        return resultList;
    }

    @Override
    protected void onPostExecute(ArrayList<String> resultList) {
        // Runs on the UI thread; the lock is held on the task while both callbacks run.
        synchronized (this)

        {
            // Passing the task lets the callback read its getters, such as the lookup key or
            // button index.
            if (retrieveDataListener != null)
                retrieveDataListener.retrieveDataComplete(resultList, mRetrieveButtonIndex, this);

            // Runs after the listener, whether the lookup succeeded or failed.
            if (callbackTask != null)
                callbackTask.run();
        }
    }

    public Context getContext() {
        return context;
    }

    public void setContext(Context context) {
        this.context = context;
    }

    public RetrieveCallback getRetrieveDataListener() {
        return retrieveDataListener;
    }

    public void setRetrieveDataListener(RetrieveCallback retrieveDataListener) {
        this.retrieveDataListener = retrieveDataListener;
    }

    public String getLookupKey() {
        return lookupKey;
    }

    public void setLookupKey(String lookupKey) {
        this.lookupKey = lookupKey;
    }

    public String getLookupField() {
        return lookupField;
    }

    public void setLookupField(String lookupField) {
        this.lookupField = lookupField;
    }

    public String getLookupValue() {
        return lookupValue;
    }

    public void setLookupValue(String lookupValue) {
        this.lookupValue = lookupValue;
    }

    public String getDetinationFields() {
        return detinationFields;
    }

    public void setDetinationFields(String detinationFields) {
        this.detinationFields = detinationFields;
    }

    public String getIsRetrieveOldestRecord() {
        return isRetrieveOldestRecord;
    }

    public void setIsRetrieveOldestRecord(String isRetrieveOldestRecord) {
        this.isRetrieveOldestRecord = isRetrieveOldestRecord;
    }

    public void setRetrieveRecordKind(String mRetrieveRecordKind) {
        this.retrieveRecordKind = mRetrieveRecordKind;
    }
}
