package com.renvorio.doforms.android.tasks;

import android.content.Context;
import android.content.SharedPreferences;
import android.net.Uri;
import android.os.AsyncTask;
import android.util.Base64;
import android.util.Log;

import com.renvorio.doforms.android.utilities.AppUtils;
import com.renvorio.doforms.android.utilities.HttpConnUtil$METHOD;
import com.renvorio.doforms.android.utilities.HttpRequest;
import com.renvorio.doforms.android.utilities.StringUtils;
import java.io.File;
import java.net.HttpURLConnection;
import java.util.ArrayList;
import java.util.Hashtable;
import java.util.List;

import javax.xml.parsers.DocumentBuilderFactory;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.NodeList;

import listeners.DownloadListener;
import listeners.SyncListener;

public final class FormSynchronizerTask extends AsyncTask implements DownloadListener {
    private static final String FTDATA_KEY = "FTData";

    public static final int DEFAULT_VALUE;

    // Context.
    public Context context;

    public SyncListener listener;

    public String serverUrl;

    public int progress;

    public int addedCount = 0;
    public int failedCount = 0;
    public ArrayList newForms = null;

    public int counter = 0;
    public boolean checkProjectAccess = false;

    public List formList = null;

    public boolean finished = false;

    public boolean bContinue = false;

    public boolean cancelFlag = false;

    public final Hashtable lookupCache = new Hashtable();

    static {
        DEFAULT_VALUE = 0;
    }

    public static ArrayList getLookupDataFromJson(JSONObject data) {
        Log.i("FormSynchronizerTask", "getLookupDataFromJson");
        ArrayList lookupDataList = new ArrayList();
        String sLookupDataKey = FTDATA_KEY;
        int index = 0;
        try {
            while (data.has(sLookupDataKey)) {
                Log.i("FormSynchronizerTask", "getLookupDataFromJson: Key: " + sLookupDataKey);
                JSONArray ftData = data.getJSONArray(sLookupDataKey);

                byte[] lookupData = null;
                if (ftData != null) {
                    byte[] byteData = new byte[ftData.length()];

                    for (int i = 0; i < ftData.length(); i++) {
                        byteData[i] = (byte) (((Integer) ftData.get(i)).intValue() & 0xFF);
                    }

                    lookupData = byteData;
                    Base64.encodeToString(lookupData, 0);
                }

                if (lookupData != null && lookupData.length > 0) {
                    Log.i("FormSynchronizerTask", "getLookupDataFromJson: Add data for " + sLookupDataKey);
                    lookupDataList.add(lookupData);
                }

                index += 1;
                sLookupDataKey = FTDATA_KEY + "_" + index;
                Log.i("FormSynchronizerTask", "getLookupDataFromJson: Next Key: " + sLookupDataKey);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }

        return lookupDataList;
    }

    public static boolean needsReInit(File file) {
        AppUtils.instance.timer.start("isNeedToReInit");
        Document xmlDoc;
        try {
            xmlDoc = DocumentBuilderFactory.newInstance().newDocumentBuilder().parse(file);
        } catch (Exception e) {
            e.printStackTrace();
            xmlDoc = null;
        }
        boolean ret = false;
        if (xmlDoc != null) {
            // A form that calculates NickName() has to be initialised again
            NodeList nl = xmlDoc.getElementsByTagName("bind");
            for (int i = 0; i < nl.getLength(); i++) {
                Element elem = (Element) nl.item(i);
                String calVal = elem.getAttribute("calculate");
                if (calVal != null && calVal.contains("NickName()")) {
                    Log.i("FormSynchronizerTask", "isNeedToReInitXml calculate = ".concat(calVal));
                    ret = true;
                    break;
                }
            }
        }
        AppUtils.instance.timer.end();
        Log.i("FormSynchronizerTask", "isNeedToReInitXml " + file.getAbsolutePath() + ", ret:" + ret);
        return ret;
    }

    public final boolean isProjectMatch(String projectId, String projectName) {
        Log.d("FormSynchronizerTask", "checkProject: projectId= " + projectId + " ; projectName= " + projectName);
        boolean isMacth = false;

        if (formList != null && formList.contains(projectId)) {
            isMacth = true;
        } else if (finished) {
            SharedPreferences preferences = context.getSharedPreferences("DemoWelcomeActivity", 0);
            String projectsStr = preferences.getString("primaryuse", null);
            if (!StringUtils.isNullOrEmpty(projectsStr)) {
                try {
                    // Only the first stored primary use is compared
                    JSONArray array = new JSONArray(projectsStr);
                    isMacth = array.getString(0).equalsIgnoreCase(projectName);
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }
        }

        return isMacth;
    }

    public final int createLookupCache(String downloadUrl, boolean isSurveyor) {
        Log.i("FormSynchronizerTask", "createCacheForDownloadLookupFile:downloadUrl: ".concat(downloadUrl));
        Uri downloadLookupUri = Uri.parse(downloadUrl);
        String lookupId = downloadLookupUri.getQueryParameter("id");
        String customerKey = downloadLookupUri.getQueryParameter("customerKey");
        int index = downloadUrl.indexOf("?");
        downloadUrl = downloadUrl.substring(0, index);

        final StringBuilder serverUrl = new StringBuilder(downloadUrl);

        serverUrl.append("?kind=MakeLookupCache");
        serverUrl.append("&isResetAutoLU=" + "false");
        serverUrl.append("&mustCreateNewCache=" + isSurveyor);
        serverUrl.append("&lookupMstKey=");
        serverUrl.append(lookupId);
        serverUrl.append("&customerKey=");
        serverUrl.append(customerKey);
        serverUrl.append("&mobileKey=");
        serverUrl.append(AppUtils.getMobileKey(context));

        downloadUrl = AppUtils.prepareUrl(serverUrl.toString());

        android.device.a.v("createCacheForDownloadLookupFile:New URL: ", downloadUrl, "FormSynchronizerTask");

        // Refresh Firebase token and retry if Unauthorized
        int retry = 1;
        int responseCode;

        do {
            final HttpRequest request = new HttpRequest(downloadUrl, HttpConnUtil$METHOD.GET);

            if (AppUtils.needsAuthorization(downloadUrl)) {
                String firebaseToken = AppUtils.getFirebaseToken(context);
                String authorization = "Authorization";
                request.connection.setRequestProperty(authorization, firebaseToken);
            }

            request.readResponse(HttpURLConnection.HTTP_OK);
            responseCode = request.responseCode;
            if (responseCode == HttpURLConnection.HTTP_UNAUTHORIZED) {
                Log.e("FormSynchronizerTask",
                        "createCacheForDownloadLookupFile: Firebase Token is invalid or expired. Refresh Firebase Token and retry. Number of retry time: "
                                + retry);
                AppUtils.refreshFirebaseToken(context);
                retry += 1;
            }
        } while (responseCode == HttpURLConnection.HTTP_UNAUTHORIZED && retry < 3);
        com.obvovan.ptouch.sdk.printdemo.a.n(responseCode, "createCacheForDownloadLookupFile:ResponseCode: ",
                "FormSynchronizerTask");

        return responseCode;
    }

}
