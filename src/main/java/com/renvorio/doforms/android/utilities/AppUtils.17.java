package com.renvorio.doforms.android.utilities;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.hardware.SensorManager;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.os.Bundle;
import android.util.Log;
import com.renvorio.doforms.android.tasks.UpdateDispatchStatusTask;
import java.io.File;
import java.net.SocketTimeoutException;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.Vector;
import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;
import org.json.JSONException;
import org.json.JSONObject;
import org.raltalor.collect.android.database.FileDbAdapter;
import org.raltalor.collect.android.utilities.FileUtils;
import org.w3c.dom.Document;
import org.w3c.dom.NamedNodeMap;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;
import org.xml.sax.SAXParseException;

public final class AppUtils {
    public static final AppUtils INSTANCE = new AppUtils();
    public static final String STRING_VALUE;
    public static String THEME_COLOR_HEX;
    public static boolean initialized;
    public Context appContext;
    public int intValue;
    public SensorManager sensorManager;
    public float floatValue;
    public LocationManager locationManager;
    public final ElapseTime elapsedTimer = new ElapseTime("");
    public boolean controlsSoftkey = false;
    public final LocationListener locationListener = new LocationListener() {
        @Override
        public void onLocationChanged(Location location) {
        }

        @Override
        public void onStatusChanged(String provider, int status, Bundle extras) {
        }

        @Override
        public void onProviderEnabled(String provider) {
        }

        @Override
        public void onProviderDisabled(String provider) {
        }
    };

    public final Vector collectNewDispatchEntries() {
        Vector entriesResult = new Vector();
        ArrayList updatedValues = new ArrayList();
        ArrayList projectForms = new ArrayList();


        File syncListFile = new File(AppPaths.Paths.formlistDir + "dispatch_synclist.xml");
        if (syncListFile.exists()) {
            FileDbAdapter fda = new FileDbAdapter(appContext);
            fda.openReadOnly();

            try {
                Document doc = null;
                try {
                    DocumentBuilderFactory factory = DocumentBuilderFactory.newInstance();
                    // do not expand entity references from the downloaded list
                    factory.setExpandEntityReferences(false);
                    DocumentBuilder b = factory.newDocumentBuilder();
                    doc = b.parse(syncListFile);
                } catch (SAXParseException e) {
                    Log.i("CommonUtils", "collectNewDispatchEntries empty list");
                } catch (Exception e) {
                    e.printStackTrace();
                }

                String formName = "";
                String recordName = "";
                String downloadUrl = "";
                String projectId = "";
                String projectName = "";
                String formId = "";
                String formKey = "";
                String smsKey = "";
                String timezone = "";
                String startTime = "";
                String endTime = "";
                String status = "";
                String sequence = "";
                String scheduleSubmitDate = "";

                if (doc != null) {

                    NodeList formlist = doc.getElementsByTagName("record");
                    int formCount = formlist.getLength();
                    Log.i("CommonUtils", "collectNewDispatchEntries formCount:" + formCount);

                    String recipient = AppUtils.INSTANCE.getMobileKey(appContext);

                    int i = 0;

                    for (i = 0; i < formCount; i++) {
                        try {
                            Node f = formlist.item(i);
                            NamedNodeMap attrs = f.getAttributes();

                            downloadUrl = attrs.getNamedItem("url").getNodeValue();

                            projectId = attrs.getNamedItem("projectId").getNodeValue();
                            projectName = attrs.getNamedItem("projectName").getNodeValue();
                            formId = attrs.getNamedItem("formId").getNodeValue();
                            formName = attrs.getNamedItem("formName").getNodeValue();
                            recordName = attrs.getNamedItem("recordName").getNodeValue();
                            if (attrs.getNamedItem("timezone") != null) {
                                timezone = attrs.getNamedItem("timezone").getNodeValue();
                            } else {
                                timezone = "";
                            }

                            if (attrs.getNamedItem("status") != null) {
                                status = attrs.getNamedItem("status").getNodeValue();
                            } else {
                                status = "";
                            }

                            if (attrs.getNamedItem("startTime") != null) {
                                startTime = attrs.getNamedItem("startTime").getNodeValue();
                            } else {
                                startTime = "";
                            }

                            if (attrs.getNamedItem("endTime") != null) {
                                endTime = attrs.getNamedItem("endTime").getNodeValue();
                            } else {
                                endTime = "";
                            }
                            if (attrs.getNamedItem("sequence") != null) {
                                sequence = attrs.getNamedItem("sequence").getNodeValue();
                            } else {
                                sequence = "";
                            }

                            if (attrs.getNamedItem("scheduleSubmitDate") != null) {
                                scheduleSubmitDate = attrs.getNamedItem("scheduleSubmitDate").getNodeValue();
                            } else {
                                scheduleSubmitDate = "";
                            }

                            if (f.getChildNodes().getLength() > 0) {
                                recordName = f.getChildNodes().item(0).getNodeValue();
                            }
                            Log.i("CommonUtils", "collectNewDispatchEntries recordName:" + recordName + ", timezone:" + timezone + ", startTime:" + startTime + ", endTime:" + endTime + "sequence:" + sequence + " scheduleSubmitDate:" + scheduleSubmitDate);

                            if (recordName == null || recordName.equals("")) {
                                recordName = formName;
                            }
                            formKey = attrs.getNamedItem("formKey").getNodeValue();
                            smsKey = attrs.getNamedItem("id").getNodeValue();

                            if (projectId == null || projectId.equals("") || formId == null || formId.equals("")) {
                                Log.e("CommonUtils", "collectNewDispatchEntries project or form is null !");
                                continue;
                            } else {
                                projectForms.add(new String[]{projectId, formId});
                            }

                            Cursor c = fda.queryFilesBySmsKey(smsKey);
                            if (c.getCount() == 0) {
                                Log.d("CommonUtils", "collectNewDispatchEntries  formname:" + recordName  + ", projectid:" + projectId + ", projectname:" + projectName + ", formid:" + formId
                                        + ", formkey:" + formKey);
                                updatedValues.add(new String[]{downloadUrl, projectId, projectName, formId, recordName, formKey, smsKey,
                                        timezone,status,startTime, endTime, sequence, scheduleSubmitDate});
                            } else {
                                Log.e("CommonUtils", "collectNewDispatchEntries record has been existed: smsKey:" + smsKey);
                                String dataCenterUrl = getDataCenterUrl(appContext);
                                String UPDATE_STATUS_PATH = "/updateDispatchStatus";
                                String urlUpdStatus = dataCenterUrl + UPDATE_STATUS_PATH;
                                boolean isUpdated = sendDispatchStatusToServer(smsKey, recipient, urlUpdStatus);
                                if(isUpdated){
                                    Log.d("CommonUtils", "collectNewDispatchEntries sendDispatchStatusReceivedToServer success smsKey:" + smsKey);
                                } else {
                                    Log.e("CommonUtils", "collectNewDispatchEntries sendDispatchStatusReceivedToServer failed smsKey:" + smsKey);
                                }
                            }
                            c.close();

                        } catch (Exception e) {
                            e.printStackTrace();
                            Log.e("CommonUtils", "collectNewDispatchEntries - Loading record error at " + i);
                        }
                    }
                }
            } finally {
                fda.release();
            }
        }
        entriesResult.add(projectForms);
        entriesResult.add(updatedValues);

        return entriesResult;
    }

    public final DispatchRecallRecord getDispatchRecallRecord(Context context, String key) {
        SharedPreferences prefs = context.getSharedPreferences("DISPATCH_RECALL_PREFS_NAME", Context.MODE_PRIVATE);
        String jsonStr = prefs.getString(key, "");
        DispatchRecallRecord dispatchRecallRecord = null;
        if (!jsonStr.equals("")) {
            try {
                JSONObject jsonObject = new JSONObject(jsonStr);
                dispatchRecallRecord = new DispatchRecallRecord(jsonObject);
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }
        Log.i("CommonUtils", "getDispatchRecallRecord key:" + key + ":" + dispatchRecallRecord);
        return dispatchRecallRecord;
    }

    /**
     * Check if the record be current phone retrieved
     */
    public final boolean isRetrieveRecord(String instancePath) {
        boolean result = false;

        FileDbAdapter fda = new FileDbAdapter(appContext);
        fda.openReadOnly();
        Cursor c = null;
        try {
            c = fda.queryFileDetails(instancePath, null);
            if (c.getCount() > 0) {
                String smsKey = c.getString(c.getColumnIndex("sms_key"));
                // if the sms belong to current phone
                if (smsKey != null && !smsKey.equals("") && instancePath.contains(AppPaths.Paths.smsKeyPrefix)) {
                    result = true;
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            try {
                if (c != null && !c.isClosed()) {
                    c.close();
                }
            } finally {
                fda.release();
            }
        }

        com.obvovan.ptouch.sdk.printdemo.a.v("isRetrieveRecord ", instancePath, ", ret:", result, "CommonUtils");
        return result;
    }

    public final boolean sendDispatchStatusToServer(String id, String mobileKey, String urlWithParams) {
        android.device.a.w("Send status to server with parammeter recordKey ", id, " status::Received mobileKey ", mobileKey,
                "CommonUtils");
        int code = UpdateDispatchStatusTask.DEFAULT_CODE;
        try {
            Location dispatchLocation = captureLocation();
            String url = urlWithParams + "?id=" + URLEncoder.encode(id) + "&status=Received&mobileKey=" + mobileKey + AppUtils.INSTANCE.getLocationString(dispatchLocation);
            Log.i("CommonUtils", "sendDispatchStatusToServer Url ::" + url);

            try {
                MultipartRequest request = new MultipartRequest(url, HttpConnUtil.METHOD.GET);
                request.execute();
                code = request.responseCode;
                Log.i("CommonUtils", "Response code:" + code);
                String response = "";
                if (code == 200) {
                    response = request.getResponseText();

                    if (!StringUtils.isEmpty(response) && response.equals("Successful")) {
                        return true;
                    }
                } else if (code == 409) {
                    Log.i("CommonUtils", "sendDispatchStatusToServer SUCCESSFUL with Response code:" + code);
                    return true;
                } else if (code == 404) {
                    throw new Exception("Server being temporarily unavailable");
                } else if (code == 500) {
                    throw new Exception("Update status failed");
                }  else if (code == 901) {
                    Log.e("CommonUtils", "Record has been deleted in server");
                }
            } catch (SocketTimeoutException e) {
                throw new Exception("Server being temporarily unavailable");
            } catch (Exception e) {
                e.printStackTrace();
                throw new Exception("no Internet connection");
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        return false;
    }

    public final boolean copyRecordFile(String formKeyUniqueID, String projectId, String formId,
                                        String destFile) {
        Context context = this.appContext;
        FileDbAdapter fda = new FileDbAdapter(context);
        fda.openReadOnly();
        boolean result;
        try {
            synchronized (this) {
                Cursor c = fda.fetchFileByFormKey(formKeyUniqueID, projectId, formId);
                String instancePath = null;
                try {
                    if (c.getCount() != 0) {
                        int column = c.getColumnIndex("path");
                        instancePath = c.getString(column);
                    }
                } finally {
                    c.close();
                }
                result = false;
                if (instancePath != null) {
                    try {
                        File dbFile = new File(instancePath);
                        File targetFile = new File(destFile);
                        result = FileUtils.copyFile(dbFile, targetFile);
                    } catch (Exception e) {
                        Log.i("copy", e.getMessage());
                    }
                }
            }
        } finally {
            fda.release();
        }
        return result;
    }

    /**
     * Checks which providers are enabled, GPS or network, and requests
     * location updates from the enabled ones.
     */
    public final void captureLocation2() {
        LocationManager locMgr = (LocationManager) appContext.getSystemService(Context.LOCATION_SERVICE);
        locationManager = locMgr;

        boolean bEnable = locMgr.isProviderEnabled(LocationManager.GPS_PROVIDER) || locMgr.isProviderEnabled(LocationManager.NETWORK_PROVIDER);
        if (bEnable == false) {
            return;
        }

        if (locMgr.isProviderEnabled(LocationManager.GPS_PROVIDER) && locMgr.isProviderEnabled(LocationManager.NETWORK_PROVIDER)) {
            Log.i("CommonUtils", "captureLocation GPS_PROVIDER & NETWORK_PROVIDER");
            locMgr.requestLocationUpdates(LocationManager.GPS_PROVIDER, 0, 0, locationListener);
            locMgr.requestLocationUpdates(LocationManager.NETWORK_PROVIDER, 0, 0, locationListener);
        } else if (locMgr.isProviderEnabled(LocationManager.GPS_PROVIDER)) {
            Log.i("CommonUtils", "captureLocation GPS_PROVIDER ");
            locMgr.requestLocationUpdates(LocationManager.GPS_PROVIDER, 0, 0, locationListener);
        } else if (locMgr.isProviderEnabled(LocationManager.NETWORK_PROVIDER)) {
            Log.i("CommonUtils", "captureLocation NETWORK_PROVIDER ");
            locMgr.requestLocationUpdates(LocationManager.NETWORK_PROVIDER, 0, 0, locationListener);
        } else {
            Log.i("CommonUtils", "captureLocation 1 GPS_PROVIDER & NETWORK_PROVIDER disabled !");
        }
    }

    public final void broadcastDownloadEvent(int result, String errorMsg) {
        Intent intentDisplay = new Intent("com.renvorio.doforms.android.services.displayevent");
        intentDisplay.putExtra("download_failed", errorMsg);
        intentDisplay.putExtra("download_record_count", result);
        appContext.sendBroadcast(intentDisplay);
    }

}
