/*
 * Downloads a single lookup in the background through a FormSynchronizerTask and reports the
 * outcome to the form entry activity on the UI thread. The result list holds one marker, "Success"
 * or "Failure"; formIndex and completion are read only in onPostExecute, so they can be set after
 * construction.
 */
package com.renvorio.doforms.android.tasks;


import android.content.Context;
import android.os.AsyncTask;
import android.util.Log;

import java.util.ArrayList;

import org.elrovex.core.model.FormIndex;
import org.raltalor.collect.android.activities.FormEntryActivity;

public final class FormCheckTask extends AsyncTask<String, Object, ArrayList<String>> {
    public final Context context;
    public Runnable completion = null;
    public final FormEntryActivity callback;
    public FormIndex formIndex;
    public final String tag = FormCheckTask.class.getSimpleName();

    public FormCheckTask(Context context, FormEntryActivity validationCallback) {
        this.context = context;
        this.callback = validationCallback;
    }

    @Override
    public final ArrayList<String> doInBackground(String... strArr) {
        Log.i(this.tag, "doInBackground");
        ArrayList<String> arrayList = new ArrayList<>();
        try {
            // Only the first argument is passed on; calling execute with no arguments throws here
            // and is reported as Failure by the catch below.
            strArr = new String[]{strArr[0]};
            FormSynchronizerTask formSynchronizerTask = new FormSynchronizerTask();
            formSynchronizerTask.context = this.context;
            if (formSynchronizerTask.downloadOneLookup(strArr)) {
                arrayList.add("Success");
            } else {
                arrayList.add("Failure");
            }
        } catch (Exception e) {
            e.printStackTrace();
            arrayList.add("Failure");
        }
        return arrayList;
    }

    @Override
    public final void onPostExecute(ArrayList<String> list) {
        synchronized (this) {
            if (this.callback != null) {
                this.callback.onLookupDownloaded(list, this.formIndex);
            }
            // The completion runs only after the activity callback has been given the result.
            if (this.completion != null) {
                this.completion.run();
            }
        }
    }
}
