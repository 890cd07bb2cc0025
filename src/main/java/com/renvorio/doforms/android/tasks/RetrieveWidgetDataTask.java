/*
 * Asks the data center's RetrieveWidgetServlet for a record matching a lookup key and field value,
 * then returns the JSON reply to the form entry activity. Callers set the public fields before
 * execute; doInBackground encodes each string into the query and onPostExecute passes the result
 * list, formIndex and this task to the callback, then runs completion. The list holds either
 * "Success" followed by the reply JSON, a single "Failure", or nothing.
 */
package com.renvorio.doforms.android.tasks;

import com.renvorio.doforms.android.listeners.RetrieveCallback;

import android.content.Context;
import android.os.AsyncTask;
import android.util.Log;

import com.renvorio.doforms.android.utilities.AppUtils;
import com.renvorio.doforms.android.utilities.MultipartRequest;
import com.renvorio.doforms.android.utilities.StringUtils;

import java.net.URLEncoder;
import java.util.ArrayList;

import org.elrovex.core.model.FormIndex;
import org.json.JSONObject;
import org.raltalor.collect.android.activities.FormEntryActivity;

public final class RetrieveWidgetDataTask extends AsyncTask<Object, Void, ArrayList<String>> {
    /**
     * These strings start empty rather than null so URLEncoder.encode always receives a value and
     * each parameter is sent, even if blank.
     */
    public String acceptNull = "";
    public String caseSensitive = "";
    public RetrieveCallback callback = null;
    public Context context = null;
    public Runnable completion = null;
    public String destinationFields = "";
    public FormIndex formIndex;
    public String retrieveOldestRecord = "";
    public String retrieveType = "";
    public String useUnderlyingValue = "";
    public String lookupKey = "";
    public String fieldName = "";
    public String fieldValue = "";
    public String lookupConditionFields = "";

    @Override
    public final ArrayList<String> doInBackground(Object... objArr) {
        int length;
        MultipartRequest multipartRequest;
        ArrayList<String> arrayList = new ArrayList<>();
        try {
            // Any exception while building the URL is caught by the outer handler and reported as
            // a single Failure.
            String str = AppUtils.getDataCenterUrl(this.context) + "/RetrieveWidgetServlet";
            String mobileKey = AppUtils.getMobileKey(this.context);
            StringBuilder stringBuilder = new StringBuilder(String.valueOf(str));
            stringBuilder.append("?lookupKey=").append(URLEncoder.encode(this.lookupKey));
            stringBuilder.append("&fieldName=").append(URLEncoder.encode(this.fieldName));
            stringBuilder.append("&fieldValue=").append(URLEncoder.encode(this.fieldValue));
            stringBuilder.append("&detinationFields=").append(URLEncoder.encode(this.destinationFields));
            stringBuilder.append("&mobileKey=").append(URLEncoder.encode(mobileKey));
            stringBuilder.append("&UsingUnderlyValue=").append(URLEncoder.encode(this.useUnderlyingValue));
            stringBuilder.append("&isAcceptNull=").append(URLEncoder.encode(this.acceptNull));
            stringBuilder.append("&isCaseSensitiveCmp=").append(URLEncoder.encode(this.caseSensitive));
            stringBuilder.append("&lookupConditionFields=").append(URLEncoder.encode(this.lookupConditionFields));
            stringBuilder.append("&isRetrieveOldestRecord=").append(URLEncoder.encode(this.retrieveOldestRecord));
            // retrieveType is the one optional parameter: it is left out of the query when null or
            // empty, while every other parameter is always sent.
            if (!StringUtils.isNullOrEmpty(this.retrieveType)) {
                stringBuilder.append("&retrieveType=").append(URLEncoder.encode(this.retrieveType));
            }
            String url = stringBuilder.toString();
            try {
                multipartRequest = new MultipartRequest(url);
                multipartRequest.execute();
                length = multipartRequest.responseCode;
                Log.d("RetrieveDataTask", "doInBackground - responseCode : " + length);
                // Only HTTP 200 counts; any other code, for example 404 or 500, yields a single
                // Failure entry.
                if (length == 200) {
                    // A 200 with an empty body adds nothing, so the callback receives an empty
                    // list. The body is parsed before Success is added, so malformed JSON lands in
                    // the catch and gives Failure alone.
                    if (!StringUtils.isNullOrEmpty(multipartRequest.getResponseText())) {
                        JSONObject jSONObject = new JSONObject(multipartRequest.getResponseText());
                        arrayList.add("Success");
                        arrayList.add(jSONObject.toString());
                    }
                } else {
                    arrayList.add("Failure");
                }
            } catch (Exception e) {
                e.printStackTrace();
                arrayList.add("Failure");
            }
        } catch (Exception e2) {
            e2.printStackTrace();
            arrayList.add("Failure");
        }
        return arrayList;
    }

    @Override
    public final void onPostExecute(ArrayList<String> list) {
        synchronized (this) {
            // The callback must be a FormEntryActivity, since it is cast to that type before
            // onRetrieveDataComplete is called.
            if (this.callback != null) {
                ((FormEntryActivity) this.callback).onRetrieveDataComplete(list, this.formIndex, this);
            }
            if (this.completion != null) {
                this.completion.run();
            }
        }
    }
}
