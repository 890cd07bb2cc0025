/*
 * Stores status records (unit and dispatch keys, status, time, position and geofence) and uploads
 * them to the data center as one XML file. uploadStatusToGps drives the flow. A status without a
 * file id is inserted first. When the network is up, buildStatusXml turns the stored rows into
 * XML, writeStatusXmlFile writes that XML to a fixed file, and the file is posted as a multipart
 * request. The rows and file record are deleted on HTTP 201 or when there is nothing to send.
 * Offline, a new status is turned into a pending record through saveStatusToGps.
 * loadDeviceGeofence fills a status's geofence fields from stored geofences.
 */
package com.renvorio.doforms.android.utilities;

import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.util.Log;

import com.renvorio.doforms.android.services.SendPendingDataService;

import org.raltalor.collect.android.database.FileDbAdapter;
import org.raltalor.collect.android.utilities.FileUtils;

import java.io.BufferedWriter;
import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.net.HttpURLConnection;

import paths.StoragePaths;
import org.apache.commons.text.StringEscapeUtils;

public final class SendStatusToGps {

	/**
	 * Shared instance for the synchronized instance methods, so calls made through it take turns
	 * on its monitor.
	 */
	public static final SendStatusToGps instance = new SendStatusToGps();
	/**
	 * Path of the XML file that is posted. writeStatusXmlFile rebuilds it on every call from the
	 * current StoragePaths.appPath.
	 */
	public static String sendStatusFilePath = StoragePaths.appPath + "sendStatusToGPS.xml";

    /**
     * Set to true when uploadStatusToGps starts and back to false only after its finally block, so
     * it reads true for the whole upload.
     */
    public static boolean uploadInProgress = false;

    /**
     * Opens the given adapter itself and calls close2 on it in the finally block. When
     * uploadStatusToGps passes in its own adapter, close2 runs here and again in that method's
     * finally block.
     */
    public static void saveStatusToGps(FileDbAdapter dba, GeofenceUtils.StatusToGpsData statusToGpsData) {

        try {
            dba.open();

            String filePath = statusToGpsData.path;
            String jrFormId = statusToGpsData.formKey;
            String displayName = statusToGpsData.formName;

            // Creates a pending record of type "pending_send_gps" for the status's file path, form
            // key and form name.
            long dbId = dba.createPendingRecord(filePath, jrFormId, displayName, "pending_send_gps");
            // A non-positive id means no record was created, so the status row is left unlinked.
            if (dbId > 0) {
                dba.updateStatusToGpsData(statusToGpsData.id, dbId);
            }
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            dba.close2();
        }
    }

    public static void loadDeviceGeofence(Context context, GeofenceUtils.StatusToGpsData statusToGpsData) {

        // Cleared first so that, when no geofence row is found, the fields end up empty rather
        // than keeping earlier values.
        statusToGpsData.geofenceKey = "";
        statusToGpsData.geofenceName = "";

        FileDbAdapter feManager = new FileDbAdapter(context);

        Cursor cursor = null;

        try {
            feManager.openReadOnly();

            cursor = feManager.fetchCustomAndDeviceGeofences();

            // Only the row the cursor is on is read; any further geofence rows are ignored.
            if (cursor != null && cursor.getCount() > 0) {
                String date = cursor.getString(cursor.getColumnIndex("date"));
                statusToGpsData.geofenceKey = cursor.getString(cursor.getColumnIndex("geofenceKey"));
                statusToGpsData.geofenceName = cursor.getString(cursor.getColumnIndex("name"));

                Log.i("r", "getDeviceGeofence "+statusToGpsData.geofenceKey + ", " + statusToGpsData.geofenceName + ", " + date);
            }

        } catch (Error e) {
            Log.e("r", "getDeviceGeofence Error: " + e.getMessage());
            e.printStackTrace();
        } catch (Exception e) {
            Log.e("r", "getDeviceGeofence Exception: " + e.getMessage());
            e.printStackTrace();
        } finally {
            // The nested try/finally makes release run even if closing the cursor throws.
            try {
                if (cursor != null && !cursor.isClosed()) {
                    cursor.close();
                }
            } finally {
                feManager.release();
            }
        }

        Log.i("r", "getDeviceGeofence " + statusToGpsData);
    }

    /**
     * Builds one status element per stored row, each with twelve child elements, inside a root
     * statuss element. Two rows give
     * "<statuss>\n<status>\n...</status>\n<status>\n...</status>\n</statuss>".
     */
    public static String buildStatusXml(Context context, long formDbId) {

        StringBuilder stringBuilder = new StringBuilder();
        int xmlLength = 0;

        FileDbAdapter feManager = null;
        Cursor cursor = null;

        try {

            feManager = new FileDbAdapter(context);
            feManager.openReadOnly();

            cursor = feManager.fetchStatusToGps(formDbId);

            // xmlLength is the row count, not a string length. The return after the finally block
            // depends on it.
            xmlLength = cursor.getCount();
            if (xmlLength > 0) {
                stringBuilder.append("<statuss>\n");
                // Reads from the cursor's current position onward and advances with moveToNext
                // until it passes the last row.
                while (!cursor.isAfterLast()) {

                    stringBuilder.append("<status>\n");

                    stringBuilder.append("<mobileUnitKey>");
                    // escapeXml10 escapes characters such as & and < so a value can't break the
                    // markup. A null column value comes back as null, and StringBuilder appends it
                    // as the text "null".
                    stringBuilder.append(StringEscapeUtils.escapeXml10(cursor.getString(cursor.getColumnIndex("mobileUnitKey"))));
                    stringBuilder.append("</mobileUnitKey>");

                    stringBuilder.append("<dispatchKey>");
                    stringBuilder.append(StringEscapeUtils.escapeXml10(cursor.getString(cursor.getColumnIndex("dispatchKey"))));
                    stringBuilder.append("</dispatchKey>");

                    stringBuilder.append("<typeVal>");
                    stringBuilder.append(StringEscapeUtils.escapeXml10(cursor.getString(cursor.getColumnIndex("typeVal"))));
                    stringBuilder.append("</typeVal>");

                    stringBuilder.append("<status>");
                    stringBuilder.append(StringEscapeUtils.escapeXml10(cursor.getString(cursor.getColumnIndex("status"))));
                    stringBuilder.append("</status>");

                    stringBuilder.append("<date>");
                    stringBuilder.append(StringEscapeUtils.escapeXml10(cursor.getString(cursor.getColumnIndex("date"))));
                    stringBuilder.append("</date>");

                    stringBuilder.append("<offset>");
                    stringBuilder.append(StringEscapeUtils.escapeXml10(cursor.getString(cursor.getColumnIndex("offset"))));
                    stringBuilder.append("</offset>");

                    stringBuilder.append("<latitude>");
                    stringBuilder.append(StringEscapeUtils.escapeXml10(cursor.getString(cursor.getColumnIndex("latitude"))));
                    stringBuilder.append("</latitude>");

                    stringBuilder.append("<longitude>");
                    stringBuilder.append(StringEscapeUtils.escapeXml10(cursor.getString(cursor.getColumnIndex("longitude"))));
                    stringBuilder.append("</longitude>");

                    stringBuilder.append("<altitude>");
                    stringBuilder.append(StringEscapeUtils.escapeXml10(cursor.getString(cursor.getColumnIndex("altitude"))));
                    stringBuilder.append("</altitude>");

                    stringBuilder.append("<accuracy>");
                    stringBuilder.append(StringEscapeUtils.escapeXml10(cursor.getString(cursor.getColumnIndex("accuracy"))));
                    stringBuilder.append("</accuracy>");

                    stringBuilder.append("<geofenceKey>");
                    stringBuilder.append(StringEscapeUtils.escapeXml10(cursor.getString(cursor.getColumnIndex("geofenceKey"))));
                    stringBuilder.append("</geofenceKey>");

                    stringBuilder.append("<geofenceName>");
                    stringBuilder.append(StringEscapeUtils.escapeXml10(cursor.getString(cursor.getColumnIndex("geofenceName"))));
                    stringBuilder.append("</geofenceName>");

                    stringBuilder.append("</status>\n");
                    cursor.moveToNext();
                }
                stringBuilder.append("</statuss>");
            }

            Log.i("r", "getXMLString length:"+stringBuilder.length());

        } catch (Exception e) {
            e.printStackTrace();
            // Wrapping the failure still lets the finally block close the cursor and release the
            // adapter before the exception leaves.
            throw new RuntimeException(e);
        } finally {
            try {

                if (cursor != null && !cursor.isClosed()) {
                    cursor.close();
                }
            } finally {
                 if (feManager != null) {
                     feManager.release();
                 }
            }
        }

        // Returns null when the query gave no rows, so callers treat null as nothing to send. A
        // failed query throws, so the rows are kept for a later retry.
        if (xmlLength > 0) {
            return stringBuilder.toString();
        } else {
            return null;
        }
    }

    /**
     * Locks on the passed context, so callers sharing that object don't write the file at the same
     * time.
     */
    public static File writeStatusXmlFile(Context context, String submission) {
        synchronized (context) {
            sendStatusFilePath = StoragePaths.appPath + "sendStatusToGPS.xml";
            FileUtils.ensureDirectory(StoragePaths.appPath);

            File file = new File(sendStatusFilePath);

            // The old file is deleted before it is reopened in append mode, so the file ends up
            // holding just this submission and a newline.
            boolean deleteFile =  FileUtils.deleteFile(file.getAbsolutePath());
            Log.i("r", "writeToXMLFile deleteFile:"+deleteFile);

            try {
                BufferedWriter writer = new BufferedWriter(new FileWriter(file, true));
                writer.write(submission);
                writer.newLine();
                writer.flush();
                writer.close();

            } catch (Exception e) {
                e.printStackTrace();
            }

            Log.i("r", "writeToXMLFile " + file);
            return file;
        }
    }

    /**
     * Removes the status rows and the file record for the given id. Any exception is swallowed,
     * and the adapter is still closed.
     */
    public final synchronized void deleteSentStatus(Context context, long id) {

        FileDbAdapter feManager = new FileDbAdapter(context);

        try {
            feManager.open();
            feManager.deleteAllStatusToGps(id);
            feManager.deleteFile(id);

        } catch (Exception e) {
        } finally {
            feManager.close2();
        }
    }

    /**
     * Returns true when the server answers 201 or there is nothing to send. It returns false when
     * offline, on any other response, or when an exception is caught.
     */
    public final synchronized boolean uploadStatusToGps(Context context, GeofenceUtils.StatusToGpsData statusToGpsData) {
        Log.d("r", "uploadStatusToGps START");

        FileDbAdapter feManager = new FileDbAdapter(context);

        uploadInProgress = true;

        boolean isSuccess = false;

        long formDbId = -1;

        try {
            feManager.open();

            if (statusToGpsData != null) {
                formDbId = statusToGpsData.fileId;

                // A fileId of zero or less marks a status that has no pending record yet. It is
                // stored as a new row, and the row id is kept on the object so saveStatusToGps can
                // link it later.
                if (formDbId <= 0) {
                    String mobileUnitKey = statusToGpsData.mobileUnitKey;
                    String dispatchKey = statusToGpsData.dispatchKey;
                    String type = statusToGpsData.typeVal;
                    String status = statusToGpsData.status;
                    String date = statusToGpsData.date;
                    String offset = statusToGpsData.offset;
                    String lat = statusToGpsData.latitude;
                    String lng = statusToGpsData.longitude;
                    String alt = statusToGpsData.altitude;
                    String accuracy = statusToGpsData.accuracy;
                    String geoKey = statusToGpsData.geofenceKey;
                    String geoName = statusToGpsData.geofenceName;

                    statusToGpsData.id = feManager.insertStatusToGps(mobileUnitKey, dispatchKey, type, status, date, offset, lat, lng, alt, accuracy, geoKey, geoName);
                }
            }

            if (AppUtils.isNetworkAvailable(context)) {

                // Uses formDbId as it is, which is still -1 for a new status or a null argument.
                String xmlStr = buildStatusXml(context, formDbId);

                if (xmlStr != null) {

                    Log.i("r", "uploadStatusToGps xmlStr: " + xmlStr);

                    File file = writeStatusXmlFile(context, xmlStr);

                    MultipartRequest multipartRequest = new MultipartRequest(AppUtils.getDataCenterUrl(context) + "/submissionStatusToGPS");
                    multipartRequest.addFormField("id", AppUtils.getMobileKey(context));

                    try {
                        // A failure to attach the file is only logged, and the request still goes
                        // on to read its response.
                        multipartRequest.addFilePart("xml_submission_file_for_status_to_gps", file, "text/xml");
                    } catch (IOException e) {
                        e.printStackTrace();
                    }
                    // The expected code is HTTP 201 (created). Only that code counts as a
                    // successful upload below.
                    multipartRequest.readResponse(HttpURLConnection.HTTP_CREATED);

                    int responseCode = multipartRequest.responseCode;
                    Log.i("r", "uploadStatusToGps Response code: " + responseCode);

                    if (responseCode == HttpURLConnection.HTTP_CREATED) {

                        isSuccess = true;

                        Log.i("r", "uploadStatusToGps sent successfully!");
                    } else {
                        isSuccess = false;
                    }

                    // The temporary file is removed whatever the response was. The database rows
                    // are what keep a failed status for a later retry.
                    boolean deleteFile =  FileUtils.deleteFile(file.getAbsolutePath());
                    Log.i("r", "uploadStatusToGps deleteFile:"+deleteFile);
                }
                else {
                    // Xml empty no need to send status.
                    isSuccess = true;
                }
            } else {
                Log.i("r", "uploadStatusToGps isNetworkAvailable:false");
                // Not sent yet: keep it as a pending record.
                if (formDbId <= 0) {
                    // Only a new status needs a pending record. One with a positive fileId already
                    // belongs to one.
                    saveStatusToGps(feManager, statusToGpsData);
                }
                isSuccess = false;
            }
        } catch (Error e) {
            Log.e("r", "uploadStatusToGps Error: " + e.getMessage());
            e.printStackTrace();
        } catch (Exception e) {
            Log.e("r", "uploadStatusToGps Exception: " + e.getMessage());
            e.printStackTrace();
        } finally {
            try {
                Intent intent = new Intent(context, SendPendingDataService.class);

                // Rows and the file record are deleted only on success, so a failed or offline
                // upload keeps them for a later send.
                if (isSuccess) {
                    feManager.deleteAllStatusToGps(formDbId);
                    feManager.deleteFile(formDbId);
                }

                feManager.close2();
            } catch (Exception e) {
                e.printStackTrace();
            }
        }

        // Reached after every caught failure too, since the catch blocks don't rethrow.
        uploadInProgress = false;

        Log.i("r", "uploadStatusToGps END");
        return isSuccess;
    }
}
