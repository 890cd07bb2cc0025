/*
 * Reads pending geofence events from the local database on a background thread, joins each one
 * with its geofence row, writes them all into one XML file and uploads that file as a multipart
 * POST. doInBackground drives the whole path: it checks the network, reads events through
 * FileDbAdapter, calls createGeofenceFiles (which calls buildGeofenceXml per event and
 * writeSendFile once), uploads, deletes the sent events from the database and finally deletes the
 * written files. Events whose geofence row is missing are deleted while reading and never sent.
 * The listener gets an empty list both after a run and on cancel.
 */
package com.renvorio.doforms.android.tasks;

import android.content.Context;
import android.database.Cursor;
import android.os.AsyncTask;
import android.util.Log;

import com.renvorio.doforms.android.utilities.AppUtils;
import com.renvorio.doforms.android.utilities.GeofenceEvent;
import com.renvorio.doforms.android.utilities.MultipartRequest;

import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.Locale;

import com.renvorio.doforms.android.listeners.GeofenceSendListener;
import org.raltalor.collect.android.database.FileDbAdapter;
import org.raltalor.collect.android.utilities.FileUtils;
import paths.StoragePaths;
import org.apache.commons.text.StringEscapeUtils;

/**
 * Raw AsyncTask: the arguments are copied into a String[], so any non-String argument makes
 * Arrays.copyOf throw ArrayStoreException, and the result is always an ArrayList<String>.
 */
public final class GeofenceSendTask extends AsyncTask {
    /**
     * Used for the network check, both database adapters, the data center URL and the mobile key,
     * so it must be set before execute.
     */
    public Context context;

    /**
     * Optional; when null, onPostExecute and onCancelled skip the notification.
     */
    public GeofenceSendListener listener;

    public static final int NONE           = 0;

    // Create xml file for server
    public static File writeSendFile(String fileContent) {

        // Sleeping 1 ms before reading the clock keeps two back-to-back calls from getting the
        // same millisecond stamp, and so the same file name.
        try {
            Thread.sleep(1);
        } catch (InterruptedException e) {
            e.printStackTrace();
        }

        // The quoted '.xml' is literal text, so the name is the timestamp down to milliseconds
        // with an .xml suffix and no characters that are unsafe in file names.
        SimpleDateFormat formatter = new SimpleDateFormat("yyyy-MM-dd_HH-mm-ss-SSS'.xml'", Locale.US);
        Date           curDateTime = new Date();
        String recvDate       = formatter.format(curDateTime);

        String fileName = StoragePaths.geofenceDir + "/geofence_" + recvDate;
        File   file     = new File(fileName);

        // fileContent is a run of <geofence> elements, and this wrapper gives them a single root;
        // empty content still yields a valid, empty <geofences> document.
        String xml =  "<?xml version='1.0' ?>" +
                "<geofences>" +
                fileContent +
                "</geofences>";

        try {
            // A file left over with the same name is replaced rather than appended to.
            if (file.exists())
                file.delete();
            file.createNewFile();

            FileWriter writer = new FileWriter(file);
            Log.i("SendGeofenceDataTask", "createSendFile ~ " + fileContent);
            writer.append(xml);
            writer.flush();
            writer.close();
        } catch (IOException e) {
            e.printStackTrace();
        }

        return file;
    }

    /**
     * Builds one <geofence> element from the event's fields in a fixed order. Only name,
     * description and address pass through escapeXml10; key, date and type are appended as they
     * are, and the numbers go through StringBuilder's text form. A null key, date or type
     * therefore appears as the text "null".
     */
    public static String buildGeofenceXml(GeofenceEvent event) {
        StringBuilder xml = new StringBuilder();

        try {
            xml.append("<geofence>");

            xml.append("<geofenceKey>");
            xml.append(event.geofenceKey);
            xml.append("</geofenceKey>");

            xml.append("<mobileUnitKey>");
            xml.append(event.mobileUnitKey);
            xml.append("</mobileUnitKey>");

            xml.append("<eventDate>");
            xml.append(event.eventDate);
            xml.append("</eventDate>");

            xml.append("<name>");
            xml.append(StringEscapeUtils.escapeXml10(event.name));
            xml.append("</name>");

            xml.append("<description>");
            xml.append(StringEscapeUtils.escapeXml10(event.description));
            xml.append("</description>");

            xml.append("<address>");
            xml.append(StringEscapeUtils.escapeXml10(event.address));
            xml.append("</address>");

            xml.append("<latitude>");
            xml.append(event.latitude);
            xml.append("</latitude>");

            xml.append("<longitude>");
            xml.append(event.longitude);
            xml.append("</longitude>");

            xml.append("<altitude>");
            xml.append(event.altitude);
            xml.append("</altitude>");

            xml.append("<accuracy>");
            xml.append(event.accuracy);
            xml.append("</accuracy>");

            xml.append("<radius>");
            xml.append(event.radius);
            xml.append("</radius>");

            xml.append("<offset>");
            xml.append(event.offset);
            xml.append("</offset>");

            xml.append("<type>");
            xml.append(event.type);
            xml.append("</type>");

            xml.append("<recordKey>");
            // Unlike the other fields, a null details value yields an empty <recordKey/> instead
            // of the text "null".
            xml.append(event.details != null ? event.details : "");
            xml.append("</recordKey>");

            xml.append("</geofence>");
        } catch (Exception e) {
            e.printStackTrace();
        }

        return xml.toString();
    }

    /**
     * Returns null when storage is not mounted, the directory cannot be created or the list is
     * empty, and otherwise an array holding the single file that writeSendFile wrote. Locking on
     * this shares the monitor with onPostExecute and onCancelled.
     */
    public final File[] createGeofenceFiles(ArrayList<GeofenceEvent> eventList) {

        File[] files = null;
        ArrayList<File> sendFiles = new ArrayList<>();

        synchronized (this) {
            // Check storage
            if (!FileUtils.isExternalStorageMounted()) {
                Log.d("SendGeofenceDataTask", "getGeofenceFiles - cannot perform this because of non-storage!");
                return null;
            }

            String directory = StoragePaths.geofenceDir;

            // Create the folder if it is missing
            File storageDir = new File(directory);
            boolean result = storageDir.exists();
            if (!result) {
                result = FileUtils.ensureDirectory(directory);
                if (!result) {
                    Log.d("SendGeofenceDataTask", "getGeofenceFiles - Folder " + directory + " not exist");
                    return null;
                }
            }

            // Creating sendFileList
            if (eventList.size() == 0) {
                Log.d("SendGeofenceDataTask", "getGeofenceFiles - cannot perform this because of empty list!");
                return null;
            }

            StringBuilder xmlBuilder = new StringBuilder();

            try {
                for(GeofenceEvent event : eventList) {
                    xmlBuilder.append(buildGeofenceXml(event));
                }

                Log.i("SendGeofenceDataTask", "getGeofenceFiles createSendFile: ");
                File newSendFile = writeSendFile(xmlBuilder.toString());
                sendFiles.add(newSendFile);
            } catch (Exception e) {
                e.printStackTrace();
            }

            // sendFiles holds at most one file here; if it is empty, files stays null and the
            // caller skips the upload.
            if (sendFiles.size() > 0) {
                files = new File[sendFiles.size()];

                for (int i = 0; i < sendFiles.size(); i++) {
                    File temp = sendFiles.get(i);
                    files[i] = temp;
                }
            }

            return files;
        }
    }

    @Override
    public final Object doInBackground(Object[] args) {
        // the service starts the task with no keys (an Object[]), the receiver with its String[] of keys
        String[] params = java.util.Arrays.copyOf(args, args.length, String[].class);
        Log.e("SendGeofenceDataTask", "Start");

        // set up request response
        int responseCode;
        // Nothing is ever added to this list, so every return path hands back an empty list.
        ArrayList<String> resultList = new ArrayList<>();

        File[] files = null;

        // Without a network, return before opening the database or writing any file.
        if (!AppUtils.instance.isNetworkAvailable(context)) {
            Log.i("SendGeofenceDataTask", "SendGeofenceDataTask Service Task stop: no internet connection !");
            return resultList;
        }

        try {
            ArrayList<GeofenceEvent> eventList = new ArrayList<>();

            // Opened read-only for the read phase and released in the finally block below; a
            // separate adapter opened with open() is used later for deleting.
            FileDbAdapter fdbA = new FileDbAdapter(this.context);
            fdbA.openReadOnly();

            Cursor cursor = null;

            try {
                // The String keys from args are passed on to the query.
                cursor = fdbA.getGeofenceEventList(params);

                if (null != cursor && cursor.getCount() > 0) {
                    // The do-while handles the current row before moving on; the getCount check
                    // keeps it from running on an empty cursor.
                    do {
                        GeofenceEvent event  = new GeofenceEvent();
                        event.eventId        = cursor.getInt(cursor.getColumnIndex("_id"));
                        event.geofenceKey    = cursor.getString(cursor.getColumnIndex("geofence_key"));
                        event.eventDate      = cursor.getString(cursor.getColumnIndex("event_date"));
                        event.latitude       = cursor.getDouble(cursor.getColumnIndex("latitude"));
                        event.longitude      = cursor.getDouble(cursor.getColumnIndex("longitude"));
                        event.altitude       = cursor.getDouble(cursor.getColumnIndex("altitude"));
                        event.accuracy       = cursor.getDouble(cursor.getColumnIndex("accuracy"));
                        event.type           = cursor.getString(cursor.getColumnIndex("event_type"));
                        event.offset         = cursor.getInt(cursor.getColumnIndex("timezone_offset"));

                        // A second cursor per event row supplies the geofence's name, address,
                        // radius, record key and mobile unit key, and it is closed after each row.
                        Cursor cursorGeofence = fdbA.getGeofenceByKey(event.geofenceKey);

                        if (null != cursorGeofence && cursorGeofence.getCount() > 0) {

                            event.name           = cursorGeofence.getString(cursorGeofence.getColumnIndex("name"));
                            event.description    = cursorGeofence.getString(cursorGeofence.getColumnIndex("description"));
                            event.address        = cursorGeofence.getString(cursorGeofence.getColumnIndex("address"));
                            event.radius         = cursorGeofence.getInt(cursorGeofence.getColumnIndex("radius"));
                            event.details        = cursorGeofence.getString(cursorGeofence.getColumnIndex("record_key"));
                            event.mobileUnitKey  = cursorGeofence.getString(cursorGeofence.getColumnIndex("mobile_unit_key"));

                            eventList.add(event);
                        } else {
                            Log.i("SendGeofenceDataTask", "There is geofence event but Geofence not exit in geofence table.Delete geofence event");
                            // An event without its geofence row cannot be sent, so it is dropped
                            // at once and not added to eventList.
                            fdbA.deleteGeofenceEvent(event.eventId);
                        }

                        if (null != cursorGeofence) {
                            cursorGeofence.close();
                        }

                    } while (cursor.moveToNext());
                }
            } finally {
                // The nested finally makes sure the adapter is released even if closing the cursor
                // throws.
                try {
                    cursor.close();
                } finally {
                    fdbA.release();
                }
            }

            if (eventList.size() > 0) {

                files = createGeofenceFiles(eventList);
                if (files != null && files.length > 0) {

                    // Counts the files that got 201 or 922; a file skipped by the checks below
                    // never counts, so its events stay in the database.
                    int doneCount = 0;
                    // upload
                    for(int i=0; i<files.length; i++) {
                        File file = files[i];
                        Log.i("SendGeofenceDataTask", "uploadGeofenceData["+i+"]" + file);

                        if (file == null) {
                            Log.i("SendGeofenceDataTask", "SendGeofenceDataTask Task stop: no file: " + file);
                            continue;
                        }
                        if (!file.exists()) {
                            Log.i("SendGeofenceDataTask", "uploadGeofenceData["+i+"] file not found: " + file);
                            continue;
                        }
                        // A zero-length file, for example one whose write failed, is deleted and
                        // not uploaded.
                        if (file.length() == 0) {
                            boolean result = file.delete();
                            Log.i("SendGeofenceDataTask", "uploadGeofenceData["+i+"] delete due to empty: " + result);
                            continue;
                        }

                        // Each file is posted to the data center URL plus "/submissionGeofences",
                        // with the mobile key as the "id" form field.
                        MultipartRequest httpReq = new MultipartRequest(AppUtils.getDataCenterUrl(this.context) + "/submissionGeofences");

                        httpReq.addFormField("id",
                                AppUtils.instance.getMobileKey(this.context));

                        try {
                            httpReq.addFilePart("xml_submission_file_for_geofences", file, "text/xml");
                        } catch (IOException e) {
                            e.printStackTrace();
                        }

                        httpReq.readResponse(201);
                        // The status set by readResponse is read back from the request's
                        // responseCode field.
                        responseCode = httpReq.responseCode;
                        Log.i("SendGeofenceDataTask", "SendGeofenceDataTask Service Task Response code: " + responseCode);

                        if(responseCode == 201) {
                            doneCount++;
                            Log.i("SendGeofenceDataTask", "SendGeofenceDataTask Service sent sucessfully !!");

                        } else if(responseCode == 922) {
                            doneCount++;
                            boolean result = file.delete();
                            Log.i("SendGeofenceDataTask", "SendGeofenceDataTask["+i+"] delete due to resp 922: " + result);
                        }
                    }

                    // delete geofence info in devices
                    // The events are deleted only when every file got a 201 or 922 response;
                    // otherwise they stay for a later run.
                    if (doneCount == files.length) {
                        // A new adapter is opened writable just for the deletes, so the read-only
                        // adapter is never used for them.
                        FileDbAdapter fdbAd = new FileDbAdapter(this.context);
                        fdbAd.open();

                        for(GeofenceEvent event : eventList) {
                            Log.i("SendGeofenceDataTask", "SendGeofenceDataTask delete geofence event: " + event.geofenceKey);
                            fdbAd.deleteGeofenceEvent(event.eventId);
                        }

                        fdbAd.close2();
                    }

                }
            } else {
                Log.i("SendGeofenceDataTask", "SendGeofenceDataTask Task stop: There is no Geofence Event");
            }

        } catch (Error e) {
            Log.e("SendGeofenceDataTask", "SendGeofenceDataTask Error: " + e.getMessage());
            e.printStackTrace();
        } catch (Exception e) {
            Log.e("SendGeofenceDataTask", "SendGeofenceDataTask Exception: " + e.getMessage());
            e.printStackTrace();
        } finally {
            // Written files are deleted whatever happened, so a failed upload is rebuilt from the
            // database rows on a later run rather than resent from an old file.
            if (null != files && files.length > 0) {
                for(File file : files) {
                    if (file.exists()) {
                        Log.e("SendGeofenceDataTask", "SendGeofenceDataTask Delete File: " + file);
                        file.delete();
                    } else {
                        Log.e("SendGeofenceDataTask", "SendGeofenceDataTask Delete File not found : " + file);
                    }
                }
            }
        }

        return resultList;
    }

    @Override
    public final void onPostExecute(Object obj) {
        // The cast is unchecked but holds, because doInBackground returns only ArrayList<String>
        // values.
        ArrayList<String> result = (ArrayList<String>) obj;

        synchronized (this) {

            try {
                Log.i("SendGeofenceDataTask", "onPostExecute");
            } catch (Exception e) {
                e.printStackTrace();
            }

            if (listener != null)
                listener.sendComplete(result);
        }
    }

    @Override
    public final void onCancelled() {
        // The listener gets an empty list, the same value a finished run passes, so it cannot tell
        // a cancel from a completed send.
        synchronized (this) {

            try {
                Log.i("SendGeofenceDataTask", "onCancelled");
            } catch (Exception e) {
                e.printStackTrace();
            }

            if (listener != null) {
                listener.sendComplete(new ArrayList<String>());
            }
        }

    }
}
