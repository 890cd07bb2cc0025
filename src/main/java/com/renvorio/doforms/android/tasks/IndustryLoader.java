/*
 * Loads the industry list on a background thread: it sends a GET to the data-center servlet, turns
 * each entry of the listIndustry JSON array into an IndustryModel, and hands the list to the
 * listener on the UI thread. The result is null when the response is empty or the JSON fails to
 * parse.
 */
package com.renvorio.doforms.android.tasks;

import android.content.Context;
import android.os.AsyncTask;

import com.renvorio.doforms.android.data.IndustryModel;
import com.renvorio.doforms.android.utilities.AppUtils;
import com.renvorio.doforms.android.utilities.REST;
import com.renvorio.doforms.android.utilities.StringUtils;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class IndustryLoader extends AsyncTask<Void, Void, List<IndustryModel>> {

    private static final String SERVLET_URL = "/LibrarySkinTemplateServlet?action=list_industry_4mb";
    private static final String KEY_INDUSTRY = "listIndustry";

    private LoaderListener listener;

    public IndustryLoader(LoaderListener listener) {
        this.listener = listener;
    }

    @Override
    protected List<IndustryModel> doInBackground(Void... params) {

        // The listener must also be a Context, or this cast throws ClassCastException; it is
        // passed to REST as the connection listener as well.
        String surl = AppUtils.getDataCenterUrl((Context)listener) + SERVLET_URL;
        String strJson = REST.openGetConnection(surl, listener);

        if (StringUtils.isNullOrEmpty(strJson))
            return null;

        List<IndustryModel> templates = null;
        try {
            JSONObject object = new JSONObject(strJson);
            JSONArray jArray = object.getJSONArray(KEY_INDUSTRY);

            templates = new ArrayList<>();
            for (int i = 0; i < jArray.length(); i++) {
                IndustryModel model = new IndustryModel();
                model.copyData(jArray.getJSONObject(i));
                templates.add(model);
            }

        } catch (JSONException e) {
            e.printStackTrace();
            // Models parsed before the error are discarded, so the listener gets null rather than
            // a partial list.
            templates = null;
        }

        return templates;
    }

    @Override
    protected void onPostExecute(List<IndustryModel> result) {
        // When the list is null, the listener is still called so it can handle the failure.
        if (listener != null)
            listener.onComplete(result);
    }

    public interface LoaderListener extends REST.ConnectionListener {
        void onComplete(List<IndustryModel> result);
    }
}
