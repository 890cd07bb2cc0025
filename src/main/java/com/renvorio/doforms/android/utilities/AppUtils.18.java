package com.renvorio.doforms.android.utilities;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.device.DeviceStringUtils;
import android.hardware.SensorManager;
import android.location.Location;
import android.util.Log;
import com.renvorio.doforms.android.activities.device_status_config;
import com.renvorio.doforms.android.services.GeofenceMonitorService;
import com.renvorio.doforms.android.tasks.FormSynchronizerTask;
import java.io.File;
import java.net.HttpURLConnection;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.List;
import org.elrovex.core.model.FormDef;
import org.elrovex.core.model.FormIndex;
import org.elrovex.core.model.instance.TreeElement;
import org.elrovex.core.model.instance.TreeReference;
import org.json.JSONObject;
import org.raltalor.collect.android.database.FileDbAdapter;
import org.raltalor.collect.android.preferences.ServerSettingsApplier;
import org.raltalor.collect.android.utilities.FileUtils;

/**
 * Helper functions for common/important APIs.
 */
public final class AppUtils {
    public static final AppUtils INSTANCE = new AppUtils();

    public Location lastLocation = null;
    public SensorManager sensorManager;

    public int count = 0;
    public Context appContext;

    public static boolean initialized = false;

    public static final Object lock = new Object();

    /**
     * Creates a dispatch entry from the given fields and returns its id, or 0 when none was created.
     */
    public final long createDispatchEntry(String[] formInfo) {
        // Entries 0 to 7 are required, so a shorter array fails here. Entries 8 to 12 are optional
        // and default to an empty string.
        String url = formInfo[0];
        String projectId = formInfo[1];
        String projectName = formInfo[2];
        String formId = formInfo[3];
        String formName = formInfo[4];
        String formKey = formInfo[5];
        String smsKey = formInfo[6];
        String timezone = formInfo[7];
        String status = "";
        if (formInfo.length >= 9){
            status = formInfo[8];
        }
        String startTime = "";
        if (formInfo.length >= 10){
            startTime = formInfo[9];
        }
        String endTime = "";
        if (formInfo.length >= 11){
            endTime = formInfo[10];
        }
        String sequenceNumber = "";
        if (formInfo.length >= 12){
            sequenceNumber = formInfo[11];
        }
        String scheduleDate = "";
        if (formInfo.length >= 13){
            scheduleDate = formInfo[12];
        }


        // The method takes no Context, so appContext must already be set when it is called.
        Context context = appContext;

        String mobileKey = AppUtils.getMobileKey(context);

        DeviceStringUtils.logDebugConcat("createDispatchEntry smsKey: ", smsKey, "CommonUtils");
        long dispatchId = 0;

        try {
            FileUtils.ensureDirectory(AppPaths.Paths.rootPath);
            FileDbAdapter dba = new FileDbAdapter(context);
            dba.open();
            try {
                // A dispatch is a duplicate when projectId, formId and smsKey all match an
                // existing entry. A duplicate inserts nothing and the method returns 0.
                Cursor c = dba.queryDispatchEntries(projectId, formId, smsKey);
                boolean isExistedFormInDb = c.getCount() != 0;
                if (isExistedFormInDb) {
                    Log.e("CommonUtils",
                            "createDispatchEntry - Not add form due to duplicated dispatch"
                                    + formId + ",projectid: " + projectId + ",formkey: " + formKey);

                } else {
                    // The dispatch is only inserted once the form is present locally. If it is
                    // missing, one download is tried, and if that fails no entry is created and 0
                    // is returned.
                    boolean formExisted = existsInDatabase(projectId, formId, formKey);
                    if (!formExisted) {
                        FormSynchronizerTask formSync = new FormSynchronizerTask();
                        formSync.context = context;
                        formExisted = formSync.downloadOneForm(new String[]{url, projectId, "", formId, formName, "", ""});
                    }

                    if (formExisted) {
                        dispatchId = dba.insertReceivedDispatch(url, projectId, projectName, formId, formName, formKey, smsKey);
                        // The mobile key, times, sequence number and schedule date are written
                        // only when the insert returned a positive id.
                        if (dispatchId > 0) {
                            dba.updateMobileKey(String.valueOf(dispatchId), mobileKey);
                            dba.updateStartEndTime(url, startTime, endTime);
                            dba.updateSequenceAndScheduleSubmitDate(url, sequenceNumber, scheduleDate);
                        }

                        // Timezone and status are set, keyed by url, whenever the form exists,
                        // whether or not the insert returned an id.
                        AppUtils.setTimezoneOfRecord(context, url, timezone);
                        AppUtils.setRecordStatus(context, url,status);

                        Log.i("CommonUtils",
                                "createDispatchEntry - create dispatch, url:" + url + ", formname:"
                                        + formName + ", formid: " + formId + ", projectname: "
                                        + projectName + ", projectid: " + projectId
                                        + ", formkey: " + formKey + ", smsKey:" + smsKey);
                    } else {
                        Log.e("CommonUtils",
                                "createDispatchEntry - Not add form due to form does not exist:"
                                        + formId + ",projectid: " + projectId + ",formkey: " + formKey);
                    }
                }
                c.close();
            } finally {
                // Runs on every path, including a thrown download or insert, so the adapter is
                // always closed.
                dba.close2();
            }

        } catch (OutOfMemoryError e) {
            e.printStackTrace();
            throw e;
        } catch (StackOverflowError e) {
            e.printStackTrace();
            throw e;
        } catch (Exception e) {
            e.printStackTrace();
            throw e;
        }
        Log.i("CommonUtils", "createDispatchEntry ret: " + dispatchId);
        return dispatchId;
    }

    public final void updatePartnerApiDevice(Context context) {
        String fileName = device_status_config.deviceStatusFilePath
                + "_tmp";
        String url = "";
        try {
            // Nothing is requested while the _tmp file exists or when neither a phone number nor
            // an IMEI is known.
            if (!new File(fileName).exists() && AppUtils.hasPhoneNumberOrIMEI(context)) {
                url = "https://devices.example/api/DeviceManagementApi/DeviceUpdate//" + getEncodedAccount(AppUtils.getPhoneNumber2(context))
                        + "/" + AppUtils.getCaregiverId(context);
                // The download goes to the _tmp path, and the real status file is replaced only
                // when the download reports success.
                if (downloadFileToTemp(url, fileName,null, 60000)) {

                    new File(fileName).renameTo(
                            new File(
                                    device_status_config.deviceStatusFilePath));

                    Log.i("CommonUtils", "updatePartnerAPIDevice download successfully url:" + url);
                }
            }

        } catch (Exception e) {
            e.printStackTrace();
        }

        // url is still empty here when the request was skipped.
        DeviceStringUtils.logConcat("updatePartnerAPIDevice url:", url, ", fileName: ", fileName, "CommonUtils");
    }

    public final void updateBrandingOptions(Context context, JSONObject brandingOptions) {
        Log.i("CommonUtils", "updateBrandingOptions " + brandingOptions.toString());
        try {
            // mb_header_color takes precedence, and the second key is read only when the first is
            // absent.
            if (brandingOptions.has("mb_header_color")) {
                Log.i("CommonUtils", "updateBrandingOptions mb_header_color:" + brandingOptions.getString("mb_header_color"));
                AppUtils.setBrandingBannerColor(context, brandingOptions.getString("mb_header_color"));
            }
            else if (brandingOptions.has("baner_mobile_background_color")) {
                Log.i("CommonUtils", "updateBrandingOptions baner_mobile_background_color: " + brandingOptions.getString("baner_mobile_background_color"));
                AppUtils.setBrandingBannerColor(context, brandingOptions.getString("baner_mobile_background_color"));
            }

            if (brandingOptions.has("smartphone_branding_text"))
            {
                Log.i("CommonUtils", "updateBrandingOptions smartphone_branding_text: " + brandingOptions.getString("smartphone_branding_text"));
                String brandingText = brandingOptions.getString("smartphone_branding_text");
                // Mode 0 is MODE_PRIVATE. commit() writes synchronously before the log line.
                SharedPreferences sharedPreferences = context.getSharedPreferences("BrandingPref", 0);
                SharedPreferences.Editor sharedPreferencesEditor = sharedPreferences.edit();
                sharedPreferencesEditor.putString("BrandingText", brandingText);
                sharedPreferencesEditor.commit();
                Log.i("CommonUtils", "setBrandingText: " + brandingText);
            }

            if (brandingOptions.has("smartphone_branding_text_color"))
            {
                Log.i("CommonUtils", "updateBrandingOptions smartphone_branding_text_color: " + brandingOptions.getString("smartphone_branding_text_color"));

                setBrandingTextColor(context,brandingOptions.getString("smartphone_branding_text_color"));
            }

            if (brandingOptions.has("mobile_logo_image")) {
                // Escaped slashes are unescaped, so "img\/logo.png" becomes "img/logo.png".
                Log.i("CommonUtils", "updateBrandingOptions mobile_logo_image: " + brandingOptions.getString("mobile_logo_image").replace("\\/","/"));
                setTabletBrandingGraphic(
                        context,
                        brandingOptions.getString("mobile_logo_image").replace("\\/","/"));
            }
            // The whole options object is stored and applied after the individual branding keys.
            // An exception earlier in the block skips both, while steps already done stay applied.
            ServerSettingsApplier.storeTemporarySettings(brandingOptions, null);

            ServerSettingsApplier.applyMobileSettings(context,brandingOptions);

        }catch (Exception e){
            Log.e("CommonUtils", "updateBrandingOptions error: ");
            e.printStackTrace();
        }
    }

    public final boolean updateDispatchedGeofences(Context context, String recordKey) {
        boolean success = false;
        try {
            String url = AppUtils.getDataCenterUrl(context) + "/GeoFencesServlet";
            String requestURL = url
                    + "?fnID=GET_GEOFENCES_RECORDS&recordKey="
                    + URLEncoder.encode(recordKey);
            try {

                MultipartRequest multipartRequest = new MultipartRequest(
                        requestURL, HttpConnUtil$METHOD.GET);
                multipartRequest.execute();
                int responseCode = multipartRequest.responseCode;
                Log.d("CommonUtils", "updateDispatchedGeofences - responseCode : " + responseCode);

                if (responseCode == HttpURLConnection.HTTP_OK) {

                    if (!StringUtils.isNullOrEmpty(multipartRequest.getResponseText())) {
                        JSONObject json = new JSONObject(multipartRequest.getResponseText());
                        Log.i("CommonUtils", "updateDispatchedGeofences: " + recordKey);
                        Log.i("CommonUtils", "updateDispatchedGeofences: " + json.toString());
                        // A missing or non-integer rowsDataLength leaves 0. No geofences are
                        // stored, but the call still counts as success.
                        int rowLength = 0;
                        try {
                            rowLength = json.getInt("rowsDataLength");
                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                        if (rowLength > 0) {
                            String mobileKey = getMobileKey(context);
                            List<Geofence> geofences = new ArrayList<>();
                            JSONObject rowsData = json.getJSONObject("rowsData");
                            JSONObject object;
                            // Rows are keyed from 1. For example, rowsDataLength 3 reads G_1, G_2
                            // and G_3. A missing key or field throws before anything is stored, so
                            // no row of the response is kept.
                            for (int i = 1; i <= rowLength; i++) {
                                object = rowsData.getJSONObject("G_" + i);
                                Geofence geofence = new Geofence();
                                geofence.geofenceKey = object.getString("Key");
                                geofence.name = object.getString("Name");
                                geofence.address = object.getString("Location");
                                geofence.description = object.getString("Description");
                                geofence.radius = object.getInt("Radius");
                                geofence.latitude = object.getDouble("Latitude");
                                geofence.longitude = object.getDouble("Longitude");
                                // Each geofence is tagged as dispatched and tied to this record
                                // and this mobile unit.
                                geofence.geofenceType = "dispatched";
                                geofence.recordKey = recordKey;
                                geofence.mobileUnitKey = mobileKey;
                                geofences.add(geofence);
                            }

                            boolean hasChange = false;
                            if (geofences.size() > 0) {
                                FileDbAdapter fileDba = new FileDbAdapter(context);
                                try {
                                    fileDba.open();
                                    for (Geofence geofence : geofences) {
                                        // hasChange is set when removeRecord returns true for at
                                        // least one geofence.
                                        if (fileDba.removeRecord(geofence)) {
                                            hasChange = true;
                                            Log.i("CommonUtils",
                                                    "Adde Geofence to db successful : "
                                                            + geofence.toString());
                                        } else {
                                            Log.i("CommonUtils",
                                                    "Adde Geofence to db failed : "
                                                            + geofence.toString());
                                        }
                                    }
                                    fileDba.close2();
                                } catch (Exception e) {
                                    // Storage failures are ignored; geofences stored so far still count
                                }

                            }
                            // The broadcast goes out only when the stored set changed. A failed or
                            // partial store with no true result sends nothing.
                            if (hasChange) {
                                Log.i("CommonUtils", "Send broadcast : " + GeofenceMonitorService.GEOFENCE_CHANGED);
                                Intent intentChanged = new Intent();
                                intentChanged
                                        .setAction(GeofenceMonitorService.GEOFENCE_CHANGED);
                                context.sendBroadcast(intentChanged);
                            }

                        }

                    }
                    // Any HTTP 200 counts as success, including an empty body or zero rows.
                    success = true;
                } else {

                    Log.i("CommonUtils", "updateDispatchedGeofences: Failed ");
                    // A non-200 response deletes the downloaded dispatch record and the method
                    // returns false.
                    deleteDispatchRecordDownloaded(recordKey);

                }
            } catch (Exception e) {
                // Parse errors end up here, so the method returns false and sends no broadcast.
                e.printStackTrace();
            }

        } catch (Exception e) {
            e.printStackTrace();
        }
        return success;
    }

    /**
     * Returns the prompt of the first question bound to the given TreeElement,
     * or null when there is none. The form's current index is restored afterwards.
     */
    public final org.elrovex.form.api.d_2 getFormEntryPromptByTreeElement(final org.elrovex.form.api.b_2 formController ,final TreeElement element) {
        org.elrovex.form.api.c_2 mFormEntryModel = formController.a;
        // The current index is saved so it can be handed back after the search moves through the
        // form.
        FormIndex currentIndex = mFormEntryModel.b;
        org.elrovex.form.api.d_2 prompt = null;

        try {
            FormElementPredicate predicate = new FormElementPredicate() {
                @Override
                public boolean matches(FormDef f, FormIndex index) {
                    TreeReference ref = f.getChildInstanceRef(index);
                    // A match requires an exact TreeReference equality with the element's
                    // reference. Indexes without an instance reference never match.
                    return ref != null && ref.equals(element.getRef());
                }
            };

            // The search starts from the beginning of the form, so any matching question is found
            // wherever the form currently stands.
            formController.e(FormIndex.createBeginningOfFormIndex());
            FormIndex index = mFormEntryModel.b;

            // The loop stops at the first matching question, or when the index leaves the form,
            // which leaves prompt null.
            do {
                index = mFormEntryModel.a.incrementIndexByCondition(index, predicate);
                // 4 is the question event
                if (mFormEntryModel.e(index) == 4) {
                    prompt = mFormEntryModel.l(index);
                    break;
                }
            } while (index.isInForm());
        } catch (OutOfMemoryError e) {
            Log.i("CommonUtils", "getFormEntryPromptByTreeElement OutOfMemoryError");
        } catch (StackOverflowError e) {
            Log.i("CommonUtils", "getFormEntryPromptByTreeElement StackOverflowError");
        } catch (Exception e) {
            e.printStackTrace();
        }
        // Runs after every outcome, including swallowed errors, so the form's position is handed
        // back unchanged.
        formController.e(currentIndex);

        return prompt;
    }
}
