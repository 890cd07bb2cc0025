/*
 * Builds an XML report of a file's queued status-to-GPS rows and posts it to the data center, then
 * deletes those rows once the server answers 201. uploadStatusToGps drives the flow. It inserts a
 * new row when the data has no file id, checks the network, has getXMLString read the rows, writes
 * the result with writeToXMLFile, and sends it with HttpConnUtil. When offline, new data is parked
 * as a pending record instead. The class shares a singleton, a static isSending flag and one
 * static output path. getDeviceGeofence separately fills a data object's geofence key and name
 * from the stored geofences.
 */
package com.renvorio.doforms.android.utilities;

import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.os.AsyncTask;
import android.util.Log;

import com.renvorio.doforms.android.services.SendPendingDataService;

import java.io.BufferedWriter;
import java.io.File;
import java.io.FileWriter;
import java.net.HttpURLConnection;

import org.json.JSONException;
import org.raltalor.collect.android.database.FileDbAdapter;
import paths.StoragePaths;
import org.raltalor.collect.android.utilities.FileUtils;
import org.apache.commons.text.StringEscapeUtils;

public class GeofenceUtils {

    private static final String TAG = GeofenceUtils.class.getSimpleName();
    /**
     * Eagerly created singleton; uploadStatusToGps and stopSendingData lock on this instance, so
     * callers that go through getInstance() run those two methods one at a time.
     */
    private static GeofenceUtils instance = new GeofenceUtils();
    /**
     * Computed once at class load, then rebuilt by each writeToXMLFile call, so its value reflects
     * the last write.
     */
    private static String FILE_SEND_STATUS_TO_GPS = StoragePaths.appPath + "sendStatusToGPS.xml";
    /**
     * Public and static so other code can see an upload in progress; uploadStatusToGps sets it
     * true on entry and back to false after its finally block.
     */
    public static boolean isSending = false;

    public static GeofenceUtils getInstance() {
        return instance;
    }

    /**
     * Reads the status rows for fileId through a read-only adapter and concatenates them into one
     * XML string. Each row becomes a status element with twelve escaped child fields, all wrapped
     * in a statuss root. With two rows the result is the root, two status blocks each ending in a
     * newline, then the closing root tag.
     */
    private String getXMLString(Context ctx, long fileId) {
        StringBuilder xmlStr = new StringBuilder();
        FileDbAdapter fda = null;
        int row = 0;
        Cursor statusToGpsCursor = null;

        try {
            fda = new FileDbAdapter(ctx);
            fda.openReadOnly();

            // The cursor is read from its current position and advanced with moveToNext until
            // isAfterLast.
            statusToGpsCursor = fda.fetchStatusToGps(fileId);

            try {
                row = statusToGpsCursor.getCount();
                if (row > 0) {
                    xmlStr.append("<statuss>\n");
                    while (!statusToGpsCursor.isAfterLast()) {
                        xmlStr.append("<status>\n");
                        // escapeXml10 returns null for a null column value, and StringBuilder
                        // appends a null String as the text "null".
                        xmlStr.append("<mobileUnitKey>").append(StringEscapeUtils.escapeXml10(statusToGpsCursor.getString(statusToGpsCursor.getColumnIndex("mobileUnitKey")))).append("</mobileUnitKey>");
                        xmlStr.append("<dispatchKey>").append(StringEscapeUtils.escapeXml10(statusToGpsCursor.getString(statusToGpsCursor.getColumnIndex("dispatchKey")))).append("</dispatchKey>");
                        xmlStr.append("<typeVal>").append(StringEscapeUtils.escapeXml10(statusToGpsCursor.getString(statusToGpsCursor.getColumnIndex("typeVal")))).append("</typeVal>");
                        // This inner status field sits inside the enclosing status element, so the
                        // same tag name appears at two nesting levels.
                        xmlStr.append("<status>").append(StringEscapeUtils.escapeXml10(statusToGpsCursor.getString(statusToGpsCursor.getColumnIndex("status")))).append("</status>");
                        xmlStr.append("<date>").append(StringEscapeUtils.escapeXml10(statusToGpsCursor.getString(statusToGpsCursor.getColumnIndex("date")))).append("</date>");
                        xmlStr.append("<offset>").append(StringEscapeUtils.escapeXml10(statusToGpsCursor.getString(statusToGpsCursor.getColumnIndex("offset")))).append("</offset>");
                        xmlStr.append("<latitude>").append(StringEscapeUtils.escapeXml10(statusToGpsCursor.getString(statusToGpsCursor.getColumnIndex("latitude")))).append("</latitude>");
                        xmlStr.append("<longitude>").append(StringEscapeUtils.escapeXml10(statusToGpsCursor.getString(statusToGpsCursor.getColumnIndex("longitude")))).append("</longitude>");
                        xmlStr.append("<altitude>").append(StringEscapeUtils.escapeXml10(statusToGpsCursor.getString(statusToGpsCursor.getColumnIndex("altitude")))).append("</altitude>");
                        xmlStr.append("<accuracy>").append(StringEscapeUtils.escapeXml10(statusToGpsCursor.getString(statusToGpsCursor.getColumnIndex("accuracy")))).append("</accuracy>");
                        xmlStr.append("<geofenceKey>").append(StringEscapeUtils.escapeXml10(statusToGpsCursor.getString(statusToGpsCursor.getColumnIndex("geofenceKey")))).append("</geofenceKey>");
                        xmlStr.append("<geofenceName>").append(StringEscapeUtils.escapeXml10(statusToGpsCursor.getString(statusToGpsCursor.getColumnIndex("geofenceName")))).append("</geofenceName>");
                        xmlStr.append("</status>\n");
                        statusToGpsCursor.moveToNext();
                    }
                    xmlStr.append("</statuss>");
                }
                Log.i(TAG, "getXMLString length:" + xmlStr.length());
            } catch (Exception e) {
                e.printStackTrace();
            } finally {
                if (statusToGpsCursor != null && !statusToGpsCursor.isClosed()) {
                    statusToGpsCursor.close();
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
            // Failures opening the adapter or fetching the cursor are rethrown unchecked;
            // uploadStatusToGps catches them as an Exception and reports the send as failed.
            throw new RuntimeException(e);
        } finally {
            if (fda != null) {
                fda.release();
            }
        }

        // Returns null when the file has no status rows or when counting them fails;
        // the caller treats null as nothing to send.
        if (row > 0) {
            return xmlStr.toString();
        } else {
            return null;
        }
    }

    /**
     * Replaces the shared output file with xmlStr plus a trailing newline and returns it. Append
     * mode has no effect because the file is deleted first. A write failure is only printed, and
     * the File is still returned.
     */
    private File writeToXMLFile(Context ctx, String xmlStr) {
        // The path is rebuilt on every call, so the file follows the current
        // StoragePaths.appPath rather than the value captured when the class loaded. Writers
        // holding the same Context take turns on the single shared file.
        synchronized (ctx) { // Cho tung thang doi
            FILE_SEND_STATUS_TO_GPS = StoragePaths.appPath + "sendStatusToGPS.xml";
            FileUtils.ensureDirectory(StoragePaths.appPath);
            File file = new File(FILE_SEND_STATUS_TO_GPS);
            Log.i(TAG, "writeToXMLFile deleteFile:" + FileUtils.deleteFile(file.getAbsolutePath()));
            try {
                BufferedWriter bWrite = new BufferedWriter(new FileWriter(file, true));
                bWrite.write(xmlStr);
                bWrite.newLine();

                bWrite.flush();
                bWrite.close();
            } catch (Exception e) {
                e.printStackTrace();
            }
            Log.i(TAG, "writeToXMLFile " + file);
            return file;
        }
    }

    /**
     * Deletes every status row for fileId and then the file entry itself, swallowing any database
     * error. It shares the instance lock with uploadStatusToGps, so it cannot run in the middle of
     * an upload.
     */
    public synchronized boolean stopSendingData(Context ctx, long fileId) {
        FileDbAdapter fda = new FileDbAdapter(ctx);
        boolean doFinish = false;
        try {
            fda.open();
            fda.deleteAllStatusToGps(fileId);
            fda.deleteFile(fileId);

        } catch (Exception e) {
        } finally {
            fda.close2();
        }
        return doFinish;
    }

    /**
     * Returns true when the rows were sent, or when no XML was built because getXMLString returned
     * null. In both cases the finally block deletes the status rows and the file entry for fileId.
     * A false return leaves the rows in the database.
     */
    public synchronized boolean uploadStatusToGps(Context ctx, StatusToGpsData data) {
        Log.d(TAG, "uploadStatusToGps START");

        FileDbAdapter fda = new FileDbAdapter(ctx);
        // Starts true so that a break taken because no XML was built still counts as done; every
        // failure path sets it to false explicitly.
        boolean sentDone = true;
        isSending = true;

        long fileId = -1;
        try {
            fda.open();
            if (data != null)
                fileId = data.fileId;

            // A positive fileId means the rows already exist and are being resent, so nothing is
            // inserted. Otherwise the new row is stored and its id saved in data.id for
            // addDataToPending.
            if (fileId > 0) {
                // Resending the records of an existing file
            } else if (data != null) {
                data.id = fda.insertStatusToGps(data.mobileUnitKey, data.dispatchKey, data.typeVal, data.status, data.date, data.offset, data.latitude, data.longitude, data.altitude, data.accuracy, data.geofenceKey, data.geofenceName);
            }
            // Runs once; the loop exists only so break can jump to the cleanup in finally.
            do {
                if (!AppUtils.isNetworkAvailable(ctx)) {
                    Log.i(TAG, "uploadStatusToGps isNetworkAvailable:false");
                    // Only newly inserted data becomes a pending record; a resend of an existing
                    // file just returns false and keeps its rows.
                    if (fileId <= 0) {
                        addDataToPending(fda, data);
                    }
                    sentDone = false;
                    break;
                }

                String xmlStr = getXMLString(ctx, fileId);
                if (xmlStr == null) {
                    break;
                }

                Log.i(TAG, "uploadStatusToGps xmlStr: " + xmlStr);
                File xmlFile = writeToXMLFile(ctx, xmlStr);

                HttpConnUtil connUtil = new HttpConnUtil(AppUtils.getDataCenterUrl(ctx) + "/submissionStatusToGPS");
                connUtil.addPart("id", AppUtils.getInstance().getMobileKey(ctx));
                connUtil.addPart("xml_submission_file_for_status_to_gps", xmlFile, "text/xml");
                // Only HTTP 201 Created is treated as success; any other response code marks the
                // send as failed.
                connUtil.excecute(HttpURLConnection.HTTP_CREATED);
                int responseCode = connUtil.getReponseCode();
                Log.i(TAG, "uploadStatusToGps Response code: " + responseCode);
                if (responseCode == HttpURLConnection.HTTP_CREATED) {
                    Log.i(TAG, "uploadStatusToGps sent successfully!");
                } else {
                    sentDone = false;
                }

                // The temporary XML file is removed whatever the response code, but it is skipped
                // if the request throws.
                Log.i(TAG, "uploadStatusToGps deleteFile:" + FileUtils.deleteFile(xmlFile.getAbsolutePath()));
            } while (false);

        } catch (Error e) {
            sentDone = false;
            Log.e(TAG, "uploadStatusToGps Error: " + e.getMessage());
            e.printStackTrace();
        } catch (Exception e) {
            sentDone = false;
            Log.e(TAG, "uploadStatusToGps Exception: " + e.getMessage());
            e.printStackTrace();
        } finally {
            try {
                Intent intent = new Intent(ctx, SendPendingDataService.class);

                // Rows are removed only after a confirmed send, so a failed upload can be retried
                // from the same rows.
                if (sentDone) {
                    fda.deleteAllStatusToGps(fileId);
                    fda.deleteFile(fileId);
                }

                fda.close2();
            } catch (Exception e) {
                e.printStackTrace();
            }
        }

        isSending = false;
        Log.i(TAG, "uploadStatusToGps END");

        return sentDone;
    }

    /**
     * Creates a pending record typed "pending_send_gps" from the data's path, form key and form
     * name. It then links the status row stored in data.id to that record. A non-positive
     * pendingId means no record was made, so no row is linked. Errors are printed and not
     * propagated.
     */
    private void addDataToPending(FileDbAdapter fda, StatusToGpsData data) {
        long pendingId = -1;
        try {
            fda.open();
            // Do insert
            pendingId = fda.createPendingRecord(data.path, data.formKey, data.formName, "pending_send_gps");
            if (pendingId > 0) {
                // Update status to gps
                fda.updateStatusToGpsData(data.id, pendingId);
            }
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            fda.close2();
        }
    }

    /**
     * Inserts two fixed status rows into an already open adapter. They differ only in type value
     * and date.
     */
    public void createTestData(Context ctx, FileDbAdapter fda) {
        fda.insertStatusToGps("ag1teWRvZm9ybXMtaHJkchcLEgpNb2JpbGVVbml0GICAgICAgI8JDA",
                "", "-1", "status 1", "2020-12-26T10:00:00.000", "420", "10.789130471925294", "106.6963879677373", "10", "9",
                "ag1teWRvZm9ybXMtaHJkchULEghHZW9mZW5jZRiAgICAgMi9CAw", "Geofence 1");

        fda.insertStatusToGps("ag1teWRvZm9ybXMtaHJkchcLEgpNb2JpbGVVbml0GICAgICAgI8JDA",
                "", "1", "status 1", "2020-12-26T09:00:00.000", "420", "10.789130471925294", "106.6963879677373", "10", "9",
                "ag1teWRvZm9ybXMtaHJkchULEghHZW9mZW5jZRiAgICAgMi9CAw", "Geofence 1");

    }

    /**
     * Mutates and returns the same data object. The key and name are reset to empty strings first,
     * so they are empty rather than stale when no geofence row is found or the query fails. Values
     * come from the cursor's current row, with the name taken from the "name" column.
     */
    public StatusToGpsData getDeviceGeofence(Context ctx, StatusToGpsData data) throws JSONException {
        data.geofenceKey = "";
        data.geofenceName = "";
        FileDbAdapter fda = new FileDbAdapter(ctx);
        Cursor c = null;
        try {
            fda.openReadOnly();
            c = fda.fetchCustomAndDeviceGeofences();
            if (c != null && c.getCount() > 0) {
                String lastUpdateTime = c.getString(c.getColumnIndex("date"));
                data.geofenceKey = c.getString(c.getColumnIndex("geofenceKey"));
                data.geofenceName = c.getString(c.getColumnIndex("name"));
                Log.i(TAG, "getDeviceGeofence " + data.geofenceKey + ", " + data.geofenceName + ", " + lastUpdateTime );
            }
        } catch (Error e) {
            Log.e(TAG, "getDeviceGeofence Error: " + e.getMessage());
            e.printStackTrace();
        } catch (Exception e) {
            Log.e(TAG, "getDeviceGeofence Exception: " + e.getMessage());
            e.printStackTrace();
        } finally {
            try {
                if (c != null && !c.isClosed()) {
                    c.close();
                }
            } finally {
                // Nested finally makes the adapter release run even if closing the cursor throws.
                fda.release();
            }
        }
        Log.i(TAG, "getDeviceGeofence " + data);

        return data;
    }

    /**
     * Plain holder for one status event. Twelve of its fields become the XML fields and the
     * database insert. path, formKey and formName feed the pending record, while radius and
     * address appear only in toString.
     */
    public static class StatusToGpsData {
        public long id;
        public String mobileUnitKey;
        public String dispatchKey;
        public String typeVal;

        public String status;
        public String date;
        public String offset;
        public String latitude;
        public String longitude;
        public String altitude;
        public String accuracy;
        public String geofenceKey;
        public String geofenceName;

        public String radius;       // Ban kinh geofence
        public String address;      // Dia chi vi tri

        public String path;
        public String formName;
        public String formKey;
        /**
         * The default of -1 makes uploadStatusToGps treat the object as new data to insert rather
         * than a resend.
         */
        public long fileId = -1;        // Id file trong FileDbAdapter

        @Override
        public String toString() {
            return "StatusToGpsData{" +
                    "id=" + id +
                    ", mobileUnitKey='" + mobileUnitKey + '\'' +
                    ", dispatchKey='" + dispatchKey + '\'' +
                    ", typeVal='" + typeVal + '\'' +
                    ", status='" + status + '\'' +
                    ", date='" + date + '\'' +
                    ", offset='" + offset + '\'' +
                    ", latitude='" + latitude + '\'' +
                    ", longitude='" + longitude + '\'' +
                    ", altitude='" + altitude + '\'' +
                    ", accuracy='" + accuracy + '\'' +
                    ", geofenceKey='" + geofenceKey + '\'' +
                    ", geofenceName='" + geofenceName + '\'' +
                    ", radius='" + radius + '\'' +
                    ", address='" + address + '\'' +
                    ", path='" + path + '\'' +
                    ", formName='" + formName + '\'' +
                    ", formKey='" + formKey + '\'' +
                    ", fileId=" + fileId +
                    '}';
        }
    }

    /**
     * A non-static inner class, so constructing it needs an enclosing GeofenceUtils, such as
     * getInstance(). Each task keeps that instance and the given Context for its lifetime.
     */
    public class UploadStatusToGpsTask extends AsyncTask<Void, Void, Void> {

        private final String tag = UploadStatusToGpsTask.class.getSimpleName();
        Context mCtx;

        public UploadStatusToGpsTask(Context ctx) {
            mCtx = ctx;
        }

        @Override
        protected Void doInBackground(Void... params) {
            return null;
        }

    }
}
