/*
 * Sends a device integrity token and the user's identifier to the data center's verifier servlet
 * on a background thread, then hands a VerifyResult to the callback on the UI thread. The request
 * body is JSON with an encrypt flag and risk flags; a reply may wrap an encrypted "result" string,
 * which is decrypted before DeviceIntegrity is read. A non-200 status or any exception yields a
 * false result with a message instead of throwing.
 */
package com.renvorio.doforms.android.tasks;

import android.content.Context;
import android.os.AsyncTask;
import android.util.Log;

import com.renvorio.doforms.android.utilities.AppUtils;
import com.renvorio.doforms.android.utilities.FormEncryption;
import com.renvorio.doforms.android.utilities.HttpConnUtil;
import com.renvorio.doforms.android.utilities.MultipartRequest;
import com.renvorio.doforms.android.utilities.IntegrityChecker;
import com.renvorio.doforms.android.utilities.StringUtils;

import org.json.JSONObject;
import org.json.JSONStringer;

import java.net.HttpURLConnection;

public final class IntegrityVerifyTask extends AsyncTask<String, Integer, VerifyIntegrityTokenTask.VerifyResult> {
    public final Context context;
    public final VerifyIntegrityTokenTask.VerifyCallback callback;
    public final String tag = IntegrityVerifyTask.class.getSimpleName();
    public IntegrityVerifyTask(Context context, VerifyIntegrityTokenTask.VerifyCallback callback) {
        this.context = context;
        this.callback = callback;
    }

    @Override
    public VerifyIntegrityTokenTask.VerifyResult doInBackground(String... strings) {
        VerifyIntegrityTokenTask.VerifyResult retry;

        try {
            // The arguments must be token, mobile and email in that order; fewer than three
            // elements throw, and the catch below turns that into an "Error: ..." result.
            String integrityToken = strings[0];
            String mobile = strings[1];
            String email = strings[2];
            String webappLink = AppUtils.getDataCenterUrl(context);
            String integrityTokenUrl = webappLink + "/PlayIntegrityVerifierServlet";

            String idType = "mobileNumber";
            String id = mobile;
            if (StringUtils.isNullOrEmpty(id)) {
                idType = "email";
                id = email;
            }

            JSONStringer jsonStringer = new JSONStringer();
            jsonStringer.object().key(idType).value(id)
                    .key("action").value("IntegrityToken")
                    .key("integrityToken").value(integrityToken)
                    .key("encrypt").value(true)
                            .key("risk").value(IntegrityChecker.computeRiskFlags());
            jsonStringer.endObject();



            Log.d(tag, "doInBackground: param: " + jsonStringer);

            MultipartRequest req = new MultipartRequest(integrityTokenUrl, HttpConnUtil.METHOD.POST);
            req.writeRawBody(jsonStringer.toString());
            // The status is read again afterwards, so any code other than 200 ends as a "Server
            // error: <code>" result rather than being parsed.
            req.readResponse(HttpURLConnection.HTTP_OK);
            int responseCode = req.responseCode;
            String outputStr = req.getResponseText();
            Log.d(tag, "doInBackground: responseCode: " + responseCode + " outputStr: " + outputStr);
            if (responseCode == HttpURLConnection.HTTP_OK) {
                JSONObject res = new JSONObject(outputStr);
                // When the reply carries "result", that string is decrypted and parsed as the real
                // reply; otherwise the top-level object is used as is.
                if (res.has("result")) {
                    outputStr = FormEncryption.decryptDefault(res.getString("result"));
                    res = new JSONObject(outputStr);
                }

                // getBoolean throws if DeviceIntegrity is missing or not a boolean, which the
                // outer catch reports as a failed verification.
                boolean isDeviceIntegrity = res.getBoolean("DeviceIntegrity");
                retry = new VerifyIntegrityTokenTask.VerifyResult(isDeviceIntegrity, "");
            } else {
                retry = new VerifyIntegrityTokenTask.VerifyResult(false, "Server error: " + responseCode);
            }
        } catch (Exception e) {
            // An exception without a message gives "Error: null".
            retry = new VerifyIntegrityTokenTask.VerifyResult(false, "Error: " + e.getMessage());
        }

        return retry;
    }

    @Override
    public void onPostExecute(VerifyIntegrityTokenTask.VerifyResult verifyResult) {
        // A null callback drops the result silently.
        if (callback != null) {
            callback.onVerificationComplete(verifyResult);
        }
    }
}
