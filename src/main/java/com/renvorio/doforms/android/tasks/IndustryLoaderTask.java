/*
 * Fetches the industry list from the data center's LibrarySkinTemplateServlet, parses its
 * listIndustry JSON array into IndustryModel records and hands the list to the listener on the UI
 * thread. The listener also serves as the Context for the URL lookup and as the connection
 * argument, so it must be a Context.
 */
package com.renvorio.doforms.android.tasks;

import android.content.Context;
import android.os.AsyncTask;

import com.renvorio.doforms.android.data.DataRecord;
import com.renvorio.doforms.android.data.IndustryModel;
import com.renvorio.doforms.android.utilities.AppUtils;
import com.renvorio.doforms.android.utilities.StringUtils;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public final class IndustryLoaderTask extends AsyncTask<Void, Void, ArrayList<IndustryModel>> {
    public final IndustryLoader.LoaderListener listener;

    public IndustryLoaderTask(IndustryLoader.LoaderListener loaderListener) {
        this.listener = loaderListener;
    }

    @Override
    public final ArrayList<IndustryModel> doInBackground(Void... voids) {
        ArrayList<IndustryModel> arrayList = null;
        String str = AppUtils.getDataCenterUrl((Context) this.listener);
        String Y = com.renvorio.doforms.android.utilities.REST.openGetConnection(str + "/LibrarySkinTemplateServlet?action=list_industry_4mb", this.listener);
        // An empty or null response leaves the result null, so onComplete can receive null rather
        // than an empty list.
        if (!StringUtils.isNullOrEmpty(Y)) {
            try {
                JSONArray jSONArray = new JSONObject(Y).getJSONArray("listIndustry");
                ArrayList<IndustryModel> arrayList2 = new ArrayList<>();
                for (int i = 0; i < jSONArray.length(); i++) {
                    IndustryModel dataRecord = new IndustryModel();
                    dataRecord.copyData(jSONArray.getJSONObject(i));
                    arrayList2.add(dataRecord);
                }
                // The list is published only after every element parses; a JSONException midway
                // discards the records already built and the result stays null.
                arrayList = arrayList2;
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }
        return arrayList;
    }

    @Override
    public final void onPostExecute(ArrayList<IndustryModel> list) {
        if (this.listener != null) {
            this.listener.onComplete(list);
        }
    }
}
