package com.renvorio.doforms.android.utilities;

import paths.StoragePaths;

import android.Manifest;
import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.hardware.SensorManager;
import android.location.Location;
import android.os.Build;
import android.os.Handler;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.Window;
import android.widget.TextView;
import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;
import com.renvorio.doforms.android.R;
import com.renvorio.doforms.android.utilities.FeatureToggles;
import java.io.File;
import java.net.SocketTimeoutException;
import java.util.Hashtable;
import java.util.Map;
import java.util.Vector;
import javax.xml.parsers.DocumentBuilderFactory;

import org.elrovex.core.model.FormDef;
import org.elrovex.core.model.FormIndex;
import org.elrovex.core.model.SelectChoice;
import org.elrovex.core.model.data.helper.Selection;
import org.elrovex.core.model.instance.TreeElement;
import org.elrovex.form.api.FormEntryController;
import org.elrovex.form.api.FormEntryModel;
import org.elrovex.form.api.FormEntryPrompt;
import org.raltalor.collect.android.database.FileDbAdapter;
import org.w3c.dom.Document;
import org.w3c.dom.NamedNodeMap;
import org.w3c.dom.NodeList;

public final class AppUtils {
    public static final AppUtils instance = new AppUtils();
    // Set once the notification permission has been requested in this process
    public static boolean initialized;
    public static final String logTag;
    public Context appContext;
    public int mode;
    public SensorManager sensorManager;
    public float sensorValue;
    public Location currentLocation;
    public CommonUtils$DownloadDispatchEntriesTask downloadTask;

    /**
     * Shows a dialog in place of a toast and closes it through a delayed callback after time
     * milliseconds.
     */
    public final void showToast(Context context,
                                String toastMessage,
                                int time) {
        final Dialog toast = new Dialog(context);
        toast.requestWindowFeature(Window.FEATURE_NO_TITLE);

        final LayoutInflater inflater = (LayoutInflater) context
                .getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        final View customToastView = inflater.inflate(R.layout.toast_view2, null);
        TextView msg = (TextView) customToastView.findViewById(R.id.message);
        msg.setText(toastMessage);
        toast.setContentView(customToastView);
        toast.getWindow().setBackgroundDrawableResource(
                R.drawable.custom_toast_background);
        toast.show();
        toast.setCancelable(true);
        // The no-argument Handler binds to the calling thread's looper, so this must run on a
        // thread that has one, normally the UI thread.
        new Handler().postDelayed(new CommonUtils$3(this, toast, null), time);
    }

    /**
     * Returns 0 without any request when no phone number or IMEI is available. Otherwise it
     * returns the raw HTTP code. Request errors are printed and rethrown.
     */
    public final int checkDeviceAccount(Context mContext, String account) {
        Log.i("CommonUtils", "checkNorthwindAccount context: " + mContext);
        if (mContext == null) {
            mContext = appContext;
        }
        if (!hasPhoneNumberOrIMEI(mContext)) {
            return 0;
        }
        String url = "https://device-api.example/api/DeviceManagementApi/Device/Decode/" + getEncodedAccount(getPhoneNumber2(mContext)) + "/" + account;
        try {
            MultipartRequest multipartRequest = new MultipartRequest(url, HttpConnUtil$METHOD.GET);
            multipartRequest.execute();
            int responseCode = multipartRequest.responseCode;
            Log.i("CommonUtils", "checkNorthwindAccount Response code:" + responseCode + ", url:" + url);
            // Only a 200 reply triggers the device status update. Other codes are just logged and
            // returned.
            if (responseCode == 200) {//results
                String updateUrl = "https://device-api.example/api/DeviceManagementApi/DeviceUpdate/" + "/" + getEncodedAccount(getPhoneNumber2(mContext)) + "/" + account;
                AppUtils utils = AppUtils.instance;
                utils.fetchDeviceStatus(updateUrl);
                Log.i("CommonUtils", "checkNorthwindAccount  , status:--> Response code:" + responseCode + ", officeID:" + utils.readOfficeId(mContext));
            } else if (responseCode == 400) {
                Log.i("CommonUtils", "checkNorthwindAccount Response code:" + responseCode + ", Login not permitted because device unassigned client");
            } else if (responseCode == 404) {
                Log.i("CommonUtils", "checkNorthwindAccount Response code:" + responseCode + ", Login failed because CaregiverID is not found");
            }
            return responseCode;
        } catch (Exception e) {
            e.printStackTrace();
            throw e;
        }
    }

    /**
     * True when at least one file row matches the form id, version and user. The query runs under
     * this object's lock. The cursor and adapter are closed even if counting throws.
     */
    public final boolean existsInDatabase(String formId, String formVersion, String username) {
        boolean result = false;
        FileDbAdapter fda = new FileDbAdapter(appContext);
        fda.openReadOnly();
        try {
            synchronized (this) {
                Cursor cur = fda.fetchFileByFormKey(formId, formVersion, username);
                try {
                    result = (cur.getCount() != 0);
                } finally {
                    cur.close();
                }
            }
        } finally {
            fda.release();
        }
        return result;
    }

    /**
     * Only asks on API 33 and later, and at most once per process. It asks nothing when there is
     * no visible activity and appContext is not a live Activity. Every exception is swallowed.
     */
    public final void requestNotificationPermission() {
        try {
            ActivityTracker tracker = ActivityTracker.instance;
            Activity visible = tracker != null ? tracker.getCurrentActivity() : null;
            Log.i("CommonUtils", "requestNotificationPermissionIfNeed : " + appContext + ", visible: " + visible);
            if (visible == null) {
                if (!(appContext instanceof Activity) || ((Activity) appContext).isFinishing()) {
                    return;
                }
            }

            Activity mActivity = visible != null ? visible : (Activity) appContext;
            // Climbs to the outermost activity so the permission request is made on it rather than
            // on an embedded child.
            while (mActivity.getParent() != null) {
                mActivity = mActivity.getParent();
            }

            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
                // Check if the permission is already granted
                if (ContextCompat.checkSelfPermission(mActivity, Manifest.permission.POST_NOTIFICATIONS)
                        == PackageManager.PERMISSION_GRANTED) {
                    Log.i("CommonUtils", "requestNotificationPermissionIfNeed : PERMISSION_GRANTED");
                    return;
                }

                // Ask only once per process
                if (initialized) {
                    Log.i("CommonUtils", "requestNotificationPermissionIfNeed already asked in this process");
                    return;
                }
                // Set before the request, so a denied or dismissed prompt is not shown again until
                // the process restarts.
                initialized = true;

                // Permission is not granted, so request it
                Log.i("CommonUtils", "requestNotificationPermissionIfNeed requestPermissions on " + mActivity.getClass().getSimpleName());
                ActivityCompat.requestPermissions(mActivity,
                        new String[]{Manifest.permission.POST_NOTIFICATIONS}, 36);
            }
        } catch (Exception e) {
        }
    }

    /**
     * Tries one download when the banner file is missing and reads the file again only on a 200
     * reply. Returns null if the image cannot be loaded, including on OutOfMemoryError.
     */
    public final Bitmap getTabletBrandingBitmap(Context context) {
        Bitmap bitmap_image = null;
        File image_file;
        try {
            image_file = new File(StoragePaths.brandingDir + "tablet_graphic.jpg");
            if (image_file.exists()) {
                bitmap_image = loadBitmapFromFile(image_file.getAbsolutePath());
            } else {
                Log.e("CommonUtils", "getTableBrandingBitmap image not exist :" + image_file.getAbsolutePath());
                int resposeCode = downloadTabletBanner(context);
                if (resposeCode == 200) {
                    Log.i("CommonUtils", "getTabletBrandingBitmap re-download banner image successfully !");
                    if (image_file.exists()) {
                        bitmap_image = loadBitmapFromFile(image_file.getAbsolutePath());
                    }
                }
            }
        } catch (OutOfMemoryError e) {
            Log.i("CommonUtils", "getTableBrandingBitmap error :");
            e.printStackTrace();
        } catch (Exception e) {
            Log.i("CommonUtils", "getTableBrandingBitmap error :");
            e.printStackTrace();
        }
        return bitmap_image;
    }

    /**
     * Every key in the recall preferences file is treated as a record id, and each record is set
     * back to "RECALL".
     */
    public final void resetStatusDispatchRecallRecords(Context context) {
        //Reset all status Recall
        Map<String, ?> mapPreferences = context.getSharedPreferences("DISPATCH_RECALL_PREFS_NAME", Context.MODE_PRIVATE).getAll();
        for (Map.Entry<String, ?> entry : mapPreferences.entrySet()) {
            if (entry.getKey() != null) {
                CommonUtils$DispatchRecallRecord dispatchRecallRecord = getDispatchRecallRecord(context, entry.getKey());
                dispatchRecallRecord.setStatus("RECALL");
                saveDispatchRecallRecord(context, dispatchRecallRecord);
            }
        }
        Log.i("CommonUtils", "resetStatusDispatchRecallRecords");
    }

    public final void logActionInfo(Context context, String action, String info) {
        // Logs nothing for apps other than the caregiver app.
        if (isCaregiverApp(appContext)) {
            if (appContext == null) {
                appContext = context;
            }
            String caregiverId = getCaregiverId(appContext);
            String deviceId = getDeviceIdOrMac(appContext);
            Log.i("CommonUtils", logTag + " action:" + action + ", IMEI/DeviceID: " + deviceId + ", caregiverId: " + caregiverId + ", infos:" + info);
        }
    }

    /**
     * Returns true only when the record's "org" form marks a bind with encrypt="true()" and the
     * record may not be viewed here. A missing or unparsable file, no database row, an empty
     * sms_key or any query error gives false.
     */
    public final boolean isDispatchEncryptedRecord(String instanceDir) {
        boolean result = false;
        Document doc = null;
        // The file name is appended to instanceDir as is, with no separator added.
        File orgFile = new File(instanceDir + "org");
        if (orgFile.exists()) {
            try {
                DocumentBuilderFactory factory = DocumentBuilderFactory.newInstance();
                // Entity references are left unexpanded while parsing the record's form file.
                factory.setExpandEntityReferences(false);
                doc = factory.newDocumentBuilder().parse(orgFile);
            } catch (Exception ex) {
                ex.printStackTrace();
            }
        } else {
            Log.i("CommonUtils", "isEncryptedRecord file not existed:" + orgFile.getAbsolutePath());
        }
        boolean isRecordEncrypt = false;
        if (doc != null) {
            NodeList bindList = doc.getElementsByTagName("bind");
            for (int i = 0; i < bindList.getLength(); i++) {
                NamedNodeMap namedNodeMap = bindList.item(i).getAttributes();
                if (namedNodeMap.getNamedItem("encrypt") != null) { //View encrypted data is true, use stored-sms key to view
                    if (namedNodeMap.getNamedItem("encrypt").getNodeValue().equals("true()")) {
                        isRecordEncrypt = true;
                        break;
                    }
                }
            }
        }
        Log.i("CommonUtils", "isEncryptedRecord " + orgFile.getAbsolutePath() + ", ret:" + isRecordEncrypt);
        if (isRecordEncrypt) {
            result = true;
            Cursor cursor = null;
            FileDbAdapter adapter = new FileDbAdapter(appContext);
            adapter.openReadOnly();
            try {
                cursor = adapter.queryFileDetails(instanceDir, null);
                if (cursor.getCount() > 0) { //In case file name existed, get data from database
                    String smsKey = cursor.getString(cursor.getColumnIndex("sms_key"));
                    if (smsKey != null && !smsKey.equals("")) {
                        // Records under this folder stay encrypted unless encrypted fields may be viewed and MFA is on
                        boolean viewBlocked = instanceDir.contains(StoragePaths.instancesDir)
                                && (!FormEncryption.isViewEncryptedFields(appContext, getAccountName(appContext))
                                || !FormEncryption.isMfaEnabled(appContext));
                        if (!viewBlocked) {
                            // Outside the instances folder, dispatch records open only with MFA
                            // on. Records in any other folder open whenever viewing is not
                            // blocked.
                            if (instanceDir.contains(StoragePaths.dispatchDir)) {
                                if (FormEncryption.isMfaEnabled(appContext)) {
                                    result = false;
                                }
                            } else {
                                result = false;
                            }
                        }
                    } else {
                        result = false;
                    }
                } else {
                    result = false;
                }
            } catch (Exception ex) {
                ex.printStackTrace();
                result = false;
            } finally {
                // The nested finally releases the adapter even when closing the cursor throws.
                try {
                    if (cursor != null && !cursor.isClosed()) {
                        cursor.close();
                    }
                } finally {
                    adapter.release();
                }
            }
        }
        Log.i("CommonUtils", "isRetrieveDispatchEncryptedRecord " + instanceDir + ", ret:" + result);
        return result;
    }

    /**
     * Walks every question from the start of the form and restores the caller's index afterwards.
     * Each category maps to {sum of highest choice scores, sum of selected scores, order of first
     * appearance}. Two select-one questions in category "A", one with best choice 5 and answer 4,
     * the other with best 3 and answer 1, give {8.0, 5.0, 0.0}.
     */
    public final Hashtable<String, float[]> scoreAnswers(String formPath,
                                                         FormEntryController fc) {
        // remember the current index to restore it after scoring
        FormIndex currentFormIndex = fc.a.b;

        // Scoring moves the controller's position, so the saved index is jumped back to before
        // returning.
        fc.jumpToIndex(FormIndex.createBeginningOfFormIndex());

        CommonUtils$2 scoreFilter = new CommonUtils$2(this, formPath);
        Hashtable<String, float[]> scoreboard = new Hashtable<String, float[]>();

        FormEntryModel mFormEntryModel = fc.a;
        FormIndex currentIndex = mFormEntryModel.b;
        int relevantCount = 0;
        // The index is advanced before it is checked, so the beginning-of-form index is never
        // scored. The loop ends once the index leaves the form.
        do {
            FormDef formDef = mFormEntryModel.a;
            // Release builds step only through indexes accepted by the filter. Other builds visit
            // every index.
            if (AppConstants.isRelease) {
                currentIndex = formDef.incrementIndexByCondition(currentIndex, scoreFilter);
            } else {
                currentIndex = formDef.incrementIndex(currentIndex);
            }
            if (mFormEntryModel.getEvent(currentIndex) == FormEntryController.EVENT_QUESTION && mFormEntryModel.p(currentIndex)) {
                FormEntryPrompt currentPrompt = mFormEntryModel.getQuestionPrompt(currentIndex);
                // 2: select-one control
                if (currentPrompt.F() == 2) {
                    TreeElement element = currentPrompt.e;
                    if (element.category != null) {
                        Vector selectChoices = currentPrompt.n0();
                        // start below any possible choice score
                        float highestScore = -9.223372E18F;
                        String score = "";
                        // A choice whose score does not parse throws before the answer match
                        // below, so it counts for neither the maximum nor the selected score.
                        for (int i = 0; i < selectChoices.size(); i++) {
                            try {
                                highestScore = Math.max(highestScore, Double.valueOf(((SelectChoice) selectChoices.get(i)).getScore()).floatValue());
                                if (currentPrompt.B() != null && ((SelectChoice) selectChoices.get(i)).getValue()
                                        .equals(((Selection) currentPrompt.B().getValue()).getValue())) {
                                    // The selected score is only taken after it parsed in the line
                                    // above, so any stored highestScore is at least the selected
                                    // score and the start value never reaches the scoreboard.
                                    score = ((SelectChoice) selectChoices.get(i)).getScore();
                                }
                            } catch (Exception e) {
                                if (AppConstants.isOffline) {
                                    Log.i("CommonUtils", "scoreAnswers MOVE ON: item value is not number !");
                                }
                            }
                        }
                        if (AppConstants.isOffline) {
                            Log.i("CommonUtils", "scoreAnswers category: " + element.category + ", score: " + score + ", highestValue: " + highestScore);
                        }
                        // Unanswered questions, or answers scored "N/A", add nothing, not even
                        // their highest score.
                        if (!score.equals("N/A") && !score.equals("")) {
                            float sc2 = 0.0F;
                            try {
                                sc2 = Double.valueOf(score).floatValue();
                            } catch (Exception ex) {
                            }
                            // relevantCount rises only when a new category appears, so the third
                            // entry is that category's first-seen position, kept as a float.
                            if (!scoreboard.containsKey(element.category)) {
                                float[] scorelist = {highestScore, sc2, relevantCount};
                                relevantCount++;
                                scoreboard.put(element.category, scorelist);
                            } else {
                                float[] cscores = scoreboard.get(element.category);
                                cscores[0] = cscores[0] + highestScore;
                                cscores[1] = cscores[1] + sc2;
                                scoreboard.put(element.category, cscores);
                            }
                        }
                    }
                }
            }
        } while (currentIndex.isInForm());

        //Return to last saved index
        fc.jumpToIndex(currentFormIndex);
        return scoreboard;
    }

    /**
     * Logs the action together with the device id and, for caregiver apps, the caregiver id.
     *
     * @param action
     */
    public final void traceInfoInAction(Context context, String action) {
        if (appContext == null) {
            appContext = context;
        }
        String caregiverId = getCaregiverId(appContext);
        String deviceId = getDeviceIdOrMac(appContext);
        Log.i("CommonUtils", "traceInfoInAction action:" + action
                + ", IMEI/DeviceID: " + deviceId + (isCaregiverApp(appContext) ? ", caregiverId: " + caregiverId : ""));
    }

    /*
     * Get assigned dispatchQueue ids
     */
    public final Vector<String> getDispatchQueue() {
        Vector<String> dispatchQueue = null;
        if (FeatureToggles.flags[0] && downloadTask != null) {  // blob flow
            dispatchQueue = downloadTask.getSingleIdQueue();
        }
        Log.i("CommonUtils", "getDispatchQueue ret:" + dispatchQueue);
        return dispatchQueue;
    }

    /*
     * Tell the server that the given dispatch records were received
     */
    public final void sendBulkDispatchStatusReceived(String dispatchIDs, String mobilekey) {
        // Only the empty string returns early. The server is given the ids exactly as passed.
        if ("".equals(dispatchIDs)) {
            Log.i("CommonUtils", "sendBulkDispatchStatusReceivedToServer return due to no key");
            return;
        }
        String urlServer = null;
        try {
            String params = "&recordKeys=" + dispatchIDs + "&status=Received&mobileKey=" + mobilekey;
            urlServer = getDataCenterUrl(appContext) + "/updateDispatchsStatus?fnID=updateStatus" + params;
            Log.i("CommonUtils", "sendBulkDispatchStatusReceivedToServer Url ::" + urlServer);
            try {

                MultipartRequest multipartRequest = new MultipartRequest(urlServer);
                multipartRequest.execute();
                int responseCode = multipartRequest.responseCode;
                Log.i("CommonUtils", "sendBulkDispatchStatusReceivedToServer Response code:" + responseCode);
                // Replies are only logged. Nothing is retried or returned, so a failed status
                // update is lost. 901 is a server-specific code for a deleted record.
                if (responseCode == 200) {
                    String responseBody = multipartRequest.getResponseText();
                    if (!StringUtils.isNullOrEmpty(responseBody)) {
                        Log.i("CommonUtils", "sendBulkDispatchStatusReceivedToServer responseBody:" + responseBody);
                    }
                } else if (responseCode == 404) {
                    Log.e("CommonUtils", "Server being temporarily unavailable");
                } else if (responseCode == 500) {
                    Log.e("CommonUtils", "Update status failed");
                } else if (responseCode == 901) {
                    Log.e("CommonUtils", "Record has been deleted in server");
                }
            } catch (SocketTimeoutException e) {
                Log.e("CommonUtils", "SocketTimeoutException");
            } catch (Exception e) {
                e.printStackTrace();
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }


}
