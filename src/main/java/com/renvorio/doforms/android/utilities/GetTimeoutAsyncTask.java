package com.renvorio.doforms.android.utilities;

import android.content.Context;
import android.os.AsyncTask;
import android.util.Log;

import org.json.JSONArray;
import org.raltalor.collect.android.utilities.FileUtils;

import java.io.File;

import paths.StoragePaths;

/**
 * Fetches the partner session timeout (minutes) from the device settings and stores it under
 * BAYADA_TIMEOUT, which AppUtils.getTimeOut reads. Like the auto-logout and delete-interval
 * settings, the answer is a JSON array and the first item holding the value decides it.
 */
public class GetTimeoutAsyncTask extends AsyncTask<Void, Void, String> {
    private final Context context;

    public GetTimeoutAsyncTask(Context context) {
        this.context = context.getApplicationContext() != null ? context.getApplicationContext() : context;
    }

    @Override
    protected String doInBackground(Void... voids) {
        try {
            FileUtils.ensureDirectory(StoragePaths.tempDir);
            String path = StoragePaths.tempDir + "timeout.xml";
            new File(path).delete();
            if (!AppUtils.instance.downloadFileToTemp("https://devicesettings.example/api/DeviceSettingApi", path, null, 60000)) {
                return null;
            }
            byte[] bytes = FileUtils.readFileBytes(new File(path));
            JSONArray items = new JSONArray(new String(bytes, "UTF-8"));
            for (int i = 0; i < items.length(); i++) {
                if (!items.getJSONObject(i).isNull("timeoutClientTerminal")) {
                    return items.getJSONObject(i).getString("timeoutClientTerminal").trim();
                }
            }
        } catch (Exception e) {
            Log.e("GetTimeoutAsyncTask", "timeout download failed: " + e);
        }
        return null;
    }

    @Override
    protected void onPostExecute(String timeout) {
        if (timeout != null) {
            context.getSharedPreferences("BAYADA_TIMEOUT", Context.MODE_PRIVATE).edit().putString("BAYADA_TIMEOUT", timeout).commit();
        }
    }
}
