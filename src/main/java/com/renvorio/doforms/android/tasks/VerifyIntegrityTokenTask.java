/*
 * Asks the data center to verify a Play Integrity token and reports the verdict to a callback.
 * doInBackground posts the token as a query parameter, reads the DeviceIntegrity boolean from the
 * JSON reply and wraps it in a VerifyResult. onPostExecute then passes that result to the callback
 * on the UI thread. Failures in doInBackground yield isValid false with a message instead of an
 * exception.
 */
package com.renvorio.doforms.android.tasks;

import android.content.Context;
import android.os.AsyncTask;
import android.util.Log;

import com.renvorio.doforms.android.utilities.AppUtils;
import com.renvorio.doforms.android.utilities.HttpConnUtil;

import java.net.HttpURLConnection;

import org.json.JSONObject;

public class VerifyIntegrityTokenTask extends AsyncTask<String, Void, VerifyIntegrityTokenTask.VerifyResult> {

    private final String TAG = "VerifyIntegrityTokenTask";
    private final Context context;
    private final VerifyCallback callback;

    public interface VerifyCallback {
        void onVerificationComplete(VerifyResult result);
    }

    /**
     * Immutable outcome: message is empty when the reply was parsed and describes the failure
     * otherwise.
     */
    public static class VerifyResult {
        public final boolean isValid;
        public final String message;

        public VerifyResult(boolean isValid, String message) {
            this.isValid = isValid;
            this.message = message;
        }
    }

    public VerifyIntegrityTokenTask(Context context, VerifyCallback callback) {
        this.context = context;
        this.callback = callback;
    }

    @Override
    protected VerifyResult doInBackground(String... integrityTokenParams) {
        try {
            String integrityToken = integrityTokenParams[0];

            // Server endpoint that handles token verification
            String verificationUrl = AppUtils.getDataCenterUrl(context) + "/PlayIntegrityVerifierServlet?action=IntegrityToken&integrityToken=" + integrityToken;

            HttpConnUtil httpConnUtil = new HttpConnUtil(verificationUrl, HttpConnUtil.METHOD.POST);
            httpConnUtil.excecute(HttpURLConnection.HTTP_OK);
            int responseCode = httpConnUtil.getReponseCode();
            String outputStr = httpConnUtil.getOuputStr();
            Log.d(TAG, "doInBackground: responseCode: " + responseCode + " outputStr: " + outputStr);
            // A 200 reply with a body must hold a DeviceIntegrity boolean; a missing key or a
            // non-JSON body throws and ends in the catch. Any other code, for example 503, yields
            // "Server error: 503".
            if (responseCode == HttpURLConnection.HTTP_OK && outputStr != null) {
                        boolean deviceIntegrity = new JSONObject(outputStr).getBoolean("DeviceIntegrity");
                        return new VerifyResult(deviceIntegrity, "");
            } else {
                return new VerifyResult(false, "Server error: " + responseCode);
            }

        } catch (Exception e) {
            return new VerifyResult(false, "Error: " + e.getMessage());
        }
    }

    @Override
    protected void onPostExecute(VerifyResult result) {
        // With a null callback the result is dropped.
        if (callback != null) {
            callback.onVerificationComplete(result);
        }
    }
}
