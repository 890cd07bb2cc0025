/*
 * Two-way sync of user variables with the data-center servlet, run off the UI thread as an
 * AsyncTask. doInBackground first calls getSynchronizationVariablesList, which fetches the
 * server's variables, saves any whose server version is newer than the local one, and collects the
 * sync-enabled variables that still need their local value pushed. It then sends those values in a
 * single SET_VARIABLE_DATA request and reduces the outcome to one status string. onPostExecute
 * hands that status and the upload list to the listener. The local list and listener must be set
 * before the task is executed.
 */
package com.renvorio.doforms.android.tasks;

import android.content.Context;
import android.os.AsyncTask;
import android.util.Log;

import com.renvorio.doforms.android.listeners.SyncCompleteListener;
import com.renvorio.doforms.android.utilities.AppUtils;
import com.renvorio.doforms.android.utilities.CustomLayoutUtils;
import com.renvorio.doforms.android.utilities.HttpConnUtil;
import com.renvorio.doforms.android.utilities.StringUtils;

import java.net.SocketTimeoutException;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

public class SynchronizationVariablesTask extends AsyncTask<Object, Integer, ArrayList<String>> {

    /**
     * Status strings; doInBackground always returns a list holding exactly one of them.
     */
    public static final String SYNC_NO_VARIABLE = "noVariableToSync";
    public static final String SYNC_SUCCESS = "syncSuccessfully";
    public static final String SYNC_FAILURE = "syncFailure";

    private Context context;

    /**
     * Offline values supplied by the caller through setLocalVariablesList; when null or empty,
     * nothing is queued for upload.
     */
    private List<CustomLayoutUtils.UserVariables> localVariablesList = null;
    /**
     * Variables queued for upload, filled in the background and passed to the listener along with
     * the status.
     */
    private List<CustomLayoutUtils.UserVariables> synchronizationVariablesList = null;
    /**
     * Set when the fetch or parse throws, so an empty list can be told apart from "nothing to
     * sync".
     */
    private boolean fetchFailed = false;

    SyncCompleteListener listener;

    public SynchronizationVariablesTask(Context context) {
        this.context = context;
    }

    @Override
    protected ArrayList<String> doInBackground(Object... objects) {
        ArrayList<String> res = new ArrayList<String>();
        Log.i("SynchronizationVar", "Start");
        synchronizationVariablesList = getSynchronizationVariablesList();

        // A failed fetch with nothing collected reports failure. A failure after some variables
        // were collected still uploads that partial list. A missing mobile key returns an empty
        // list without setting the flag, so it ends as SYNC_NO_VARIABLE.
        if (fetchFailed && synchronizationVariablesList.isEmpty()) {
            res.add(SYNC_FAILURE);
        } else if (synchronizationVariablesList != null && synchronizationVariablesList.size() > 0) {
            try {
                String dot = AppUtils.getDataCenterUrl(context);
                String url = dot + "/ClientVariableServlet";

                url += "?fnId=SET_VARIABLE_DATA&id=" + URLEncoder.encode(AppUtils.getInstance().getMobileKey(context));

                for (int i = 0; i < synchronizationVariablesList.size(); i++) {
                    // Parameter numbers are one-based: Index 0 becomes Variable1, Index 4 becomes
                    // Variable5. A null value is sent as an empty string.
                    url += "&Variable" + (synchronizationVariablesList.get(i).Index + 1) + "=" + URLEncoder.encode(synchronizationVariablesList.get(i).Value != null ? synchronizationVariablesList.get(i).Value : "");
                }

                Log.i("SynchronizationVar", "url: " + url);

                try {
                    HttpConnUtil connUtil = new HttpConnUtil(url);
                    connUtil.excecute();
                    int responseCode = connUtil.getReponseCode();
                    Log.i("SynchronizationVar", "Response code:" + responseCode);

                    // Only HTTP 200 counts as success; any other code, including other 2xx codes,
                    // is reported as failure.
                    if (responseCode == 200) {
                        res.add(SYNC_SUCCESS);
                    } else {
                        res.add(SYNC_FAILURE);
                    }
                } catch (SocketTimeoutException ste) {
                    // Clearing first leaves the result with a single failure entry.
                    res.clear();
                    res.add(SYNC_FAILURE);
                    ste.printStackTrace();
                } catch (Exception e) {
                    res.clear();
                    res.add(SYNC_FAILURE);
                    e.printStackTrace();
                }

            } catch (Exception e) {
                e.printStackTrace();
                res.clear();
                res.add(SYNC_FAILURE);
            }
        } else {
            // no var to sync
            res.add(SYNC_NO_VARIABLE);
        }

        return res;
    }

    /**
     * Returns the variables whose local value should be uploaded. As a side effect, it writes
     * newer server values into local storage.
     */
    private List<CustomLayoutUtils.UserVariables> getSynchronizationVariablesList() {
        Log.i("SynchronizationVar", "getSynchronizationVariablesList: START");
        List<CustomLayoutUtils.UserVariables> arr = new ArrayList<>();

        try {
            String dot = AppUtils.getDataCenterUrl(context);
            String url = dot + "/ClientVariableServlet";

            String MOBILE_KEY = AppUtils.getInstance().getMobileKey(context);
            // Without a mobile key no request is made, and the empty list is returned with
            // fetchFailed left false.
            if (MOBILE_KEY != null && !MOBILE_KEY.equals("")) {
                url += "?fnId=GET_VARIABLE&id=" + URLEncoder.encode(MOBILE_KEY);
            } else {
                return arr;
            }

            try {
                HttpConnUtil connUtil = new HttpConnUtil(url);
                connUtil.excecute();
                int responseCode = connUtil.getReponseCode();
                Log.d("SynchronizationVar", "getSynchronizationVariablesList - responseCode : " + responseCode);

                // A non-200 code or an empty body yields an empty list without marking a failure.
                if (responseCode == 200 && !StringUtils.isNullOrEmpty(connUtil.getOuputStr())) {
                    JSONObject jObj = new JSONObject(connUtil.getOuputStr());
                    Log.i("SynchronizationVar", "getSynchronizationVariablesList : " + jObj.toString());

                    JSONArray VariablesList = jObj.getJSONArray("Variables");
                    for (int j = 0; j < VariablesList.length(); j++) {
                        JSONObject variable = VariablesList.getJSONObject(j);
                        CustomLayoutUtils.UserVariables variables = CustomLayoutUtils.getInstance().new UserVariables();

                        // getString throws if a key is absent, which aborts the whole loop and
                        // sets fetchFailed. Variables already collected are kept.
                        variables.Caption = variable.getString("Caption");
                        variables.Hint = variable.getString("Hint");
                        variables.DataName = variable.getString("DataName");
                        variables.Type = variable.getString("Type");
                        variables.ID = variable.getString("ID");
                        variables.Ask = variable.getString("Ask");
                        variables.Edit = variable.getString("Edit");
                        variables.Sync = variable.getString("Sync");
                        // A missing ValueVersion counts as -1, so any stored local version of 0 or
                        // more keeps the local value.
                        int serverVer = -1;
                        if (variable.has("ValueVersion")) {
                            serverVer = variable.getInt("ValueVersion");
                        }
                        variables.Version = serverVer;
                        if (variable.has("Index")) {
                            variables.Index = variable.getInt("Index");
                        } else {
                            // Without an explicit Index, the position in the array is used as the
                            // index.
                            variables.Index = j;
                        }

                        int localVer = CustomLayoutUtils.getInstance().getUserVariableValueVersion(context, variables.ID);
                        Log.d("SynchronizationVar", String.format("getSynchronizationVariablesList: %3$s - server version: %1$d ----- local version: %2$d", serverVer, localVer, variables.ID));
                        if (variables.isSync()) {
                            // With server version 3 and local 2, the server value is stored
                            // locally and not uploaded. With both at 3, or local 4, the local
                            // value is queued instead.
                            if (localVer < serverVer) { // server has newer variable value
                                if (variable.has("Value")) {
                                    // If the server sends no Value, whatever UserVariables already
                                    // holds is stored.
                                    variables.Value = variable.getString("Value");
                                }

                                // The version is written after the value, so the next run treats
                                // this server version as current.
                                CustomLayoutUtils.getInstance().setUserVariable(context, variables.ID, variables.Value);
                                CustomLayoutUtils.getInstance().setUserVariableValueVersion(context, variables.ID, serverVer);
                            } else if (localVariablesList != null && localVariablesList.size() > 0) {
                                // Add var with offline value to list sync

                                for (int i = 0; i < localVariablesList.size(); i++) {
                                    // Only variables present in the caller's local list are
                                    // queued, using the caller's value. The first ID match wins.
                                    if (localVariablesList.get(i).ID.equals(variables.ID)) {
                                        variables.Value = localVariablesList.get(i).Value;

                                        arr.add(variables);

                                        Log.i("SynchronizationVar", "getSynchronizationVariablesList: Add " + variables.toString());
                                        break;
                                    }
                                }
                            }
                        }
                    }
                }
            } catch (Exception e) {
                fetchFailed = true;
                e.printStackTrace();
            }

        } catch (Exception e) {
            fetchFailed = true;
            e.printStackTrace();
        }

        return arr;

    }

    @Override
    protected void onPostExecute(ArrayList<String> result) {
        // Runs on the UI thread; the listener may be null, in which case the result is dropped.
        synchronized (this) {
            if (listener != null) {
                listener.synchronizationComplete(result, synchronizationVariablesList);
            }
        }
    }

    /**
     * Must be called before execute, because the background fetch reads this list to pick the
     * values to upload.
     */
    public void setLocalVariablesList(List<CustomLayoutUtils.UserVariables> localVariablesList) {
        this.localVariablesList = localVariablesList;
    }

    public SyncCompleteListener getListener() {
        return listener;
    }

    public void setListener(SyncCompleteListener listener) {
        this.listener = listener;
    }
}
