/*
 * Uploads pending geofence events from the local database to the data center in the background.
 * doInBackground reads the events matching its parameters and joins each with its geofence row. It
 * writes all of them into one XML file under the geofence storage folder and posts that file as a
 * multipart request. It deletes the events from the database only after the upload succeeds, and
 * it always removes the temporary file. onPostExecute and onCancelled notify the listener and
 * clear the static isRunning flag, which this code only sets to true through setIsRunning.
 * setContext must be called before execute, because doInBackground uses the context at once.
 */
package com.renvorio.doforms.android.tasks;

import android.content.Context;
import android.database.Cursor;
import android.os.AsyncTask;
import android.util.Log;

import com.renvorio.doforms.android.listeners.GeofenceSendListener;
import com.renvorio.doforms.android.utilities.AppUtils;
import com.renvorio.doforms.android.utilities.GeofenceEvent;
import com.renvorio.doforms.android.utilities.HttpConnUtil;

import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.net.HttpURLConnection;
import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Locale;

import org.raltalor.collect.android.database.FileDbAdapter;
import paths.StoragePaths;
import org.raltalor.collect.android.utilities.FileUtils;
import org.apache.commons.text.StringEscapeUtils;

public class SendGeofenceDataTask extends AsyncTask<String, Integer, ArrayList<String>> {
    private static String TAG = SendGeofenceDataTask.class.getSimpleName();

    /**
     * Static, so it is shared by every instance of the task. It is cleared when any instance
     * finishes or is cancelled, and only setIsRunning sets it to true.
     */
    private static boolean isRunning = false;

    /**
     * Used for the network check, the database adapters and the data center URL, so it must be set
     * before the task runs.
     */
    private Context mContext;

    public void setContext(Context context) {
        this.mContext = context;
    }

    /**
     * Optional, and may be null. It gets one sendComplete call when the task finishes or is
     * cancelled.
     */
    GeofenceSendListener mStateListener;

    @Override
    protected ArrayList<String> doInBackground(String... params) {
        Log.e(TAG, "Start");
        // Nothing adds to this list, so the listener receives an empty list on every path.
        ArrayList<String> result = new ArrayList<>();
        // When offline, the database is not opened and no file is written; the method returns the
        // empty list at once.
        if (!AppUtils.getInstance().isNetworkAvailable(mContext)) {
            Log.i(TAG, "SendGeofenceDataTask Service Task stop: no internet connection !");
        } else {
            // Declared outside the try so that the outer finally can delete whatever files were
            // created, even after an exception.
            File[] geofenceFiles = null;
            try {
                List<GeofenceEvent> geofenceEvents = new ArrayList();
                FileDbAdapter fda = new FileDbAdapter(mContext);

                // The read-only adapter is used only to gather events, and the nested finally
                // below releases it. Deleting the sent events later opens a separate writable
                // adapter.
                fda.openReadOnly();
                Cursor cursor = null;
                try {
                    // The task's execute arguments are passed straight through as the query
                    // parameters.
                    cursor = fda.getGeofenceEventList(params);
                    if (cursor != null && cursor.getCount() > 0) {
                        // The do-while reads the current row before it calls moveToNext, so the
                        // cursor must already be on its first row when it is returned. The count
                        // check keeps an empty result from being read.
                        do {
                            GeofenceEvent geofenceEventToSend = new GeofenceEvent();
                            geofenceEventToSend.eventId = cursor.getInt(cursor
                                    .getColumnIndex("_id"));
                            geofenceEventToSend
                                    .geofenceKey = cursor.getString(cursor
                                            .getColumnIndex("geofence_key"));
                            geofenceEventToSend.eventDate = cursor.getString(cursor
                                    .getColumnIndex("event_date"));
                            geofenceEventToSend
                                    .latitude = cursor.getDouble(cursor
                                            .getColumnIndex("latitude"));
                            geofenceEventToSend.longitude = cursor.getDouble(cursor
                                    .getColumnIndex("longitude"));
                            geofenceEventToSend.altitude = cursor.getDouble(cursor
                                    .getColumnIndex("altitude"));
                            geofenceEventToSend.accuracy = cursor.getDouble(cursor
                                    .getColumnIndex("accuracy"));
                            geofenceEventToSend
                                    .type = cursor.getString(cursor
                                            .getColumnIndex("event_type"));
                            geofenceEventToSend
                                    .offset = cursor.getInt(cursor
                                            .getColumnIndex("timezone_offset"));

                            // Each event needs its geofence's name, description, address, radius,
                            // record key and unit key. These come from a second lookup by
                            // geofence_key, and that cursor is also read without being moved.
                            Cursor geofenceCursor = fda
                                    .getGeofenceByKey(geofenceEventToSend
                                            .geofenceKey);
                            if (geofenceCursor != null && geofenceCursor.getCount() > 0) {
                                geofenceEventToSend.name = geofenceCursor
                                        .getString(geofenceCursor
                                                .getColumnIndex("name"));
                                geofenceEventToSend.description = geofenceCursor
                                        .getString(geofenceCursor
                                                .getColumnIndex("description"));
                                geofenceEventToSend.address = geofenceCursor
                                        .getString(geofenceCursor
                                                .getColumnIndex("address"));
                                geofenceEventToSend
                                        .radius = geofenceCursor
                                                .getInt(geofenceCursor
                                                        .getColumnIndex("radius"));
                                geofenceEventToSend.details = geofenceCursor
                                        .getString(geofenceCursor
                                                .getColumnIndex("record_key"));
                                geofenceEventToSend.mobileUnitKey = geofenceCursor
                                        .getString(geofenceCursor
                                                .getColumnIndex("mobile_unit_key"));

                                // Only events that have a matching geofence are queued for upload.
                                geofenceEvents.add(geofenceEventToSend);
                            } else {
                                Log.i(TAG, "There is geofence event but Geofence not exit in geofence table.Delete geofence event");
                                // An event whose geofence no longer exists is removed instead of
                                // sent, so it is not picked up again on later runs.
                                fda.deleteGeofenceEvent(geofenceEventToSend.eventId);
                            }

                            if (geofenceCursor != null) {
                                // Closed on every iteration, whether or not a row was found, so
                                // one cursor per event is not left open.
                                geofenceCursor.close();
                            }
                        } while (cursor.moveToNext());
                    }
                } finally {
                    try {
                        // The nested finally makes sure the adapter is released even if closing
                        // the cursor throws.
                        cursor.close();
                    } finally {
                        fda.release();
                    }
                }

                if (geofenceEvents.size() > 0) {
                    // Returns null or a one-element array. If it returns null, nothing is uploaded
                    // and no events are deleted, so they stay for a later run.
                    geofenceFiles = getGeofenceFiles(geofenceEvents);

                    if (geofenceFiles != null && geofenceFiles.length > 0) {
                        // Counts the files that got an accepted response. The deletion check below
                        // compares this count with the file count; with one file, that single file
                        // must succeed.
                        int doneCount = 0;
                        for (int m = 0; m < geofenceFiles.length; m++) {
                            File file = geofenceFiles[m];
                            Log.i(TAG, "uploadGeofenceData[" + m + "]" + file);
                            if (file != null) {
                                // A missing or empty file does not add to doneCount, so the events
                                // are kept in the database.
                                if (!file.exists()) {
                                    Log.i(TAG, "uploadGeofenceData[" + m + "] file not found: " + file);
                                }
                                else if (file.length() == 0) {
                                    boolean deleted = file.delete();
                                    Log.i(TAG, "uploadGeofenceData[" + m + "] delete due to empty: " + deleted);
                                } else {
                                    // The URL is rebuilt for each file from the current data
                                    // center setting, with the fixed path appended.
                                    String newUrl = AppUtils.getDataCenterUrl(mContext) + "/submissionGeofences";
                                    HttpConnUtil task = new HttpConnUtil(newUrl);
                                    // The request carries the device's mobile key as the "id" part
                                    // and the XML file as a text/xml part.
                                    task.addPart("id",
                                            AppUtils.getInstance().getMobileKey(mContext));
                                    task.addPart("xml_submission_file_for_geofences", file, "text/xml");
                                    task.excecute(201);
                                    int responseCode = task.getReponseCode();

                                    Log.i(TAG, "SendGeofenceDataTask Service Task Response code: " + responseCode);
                                    // A 201 counts as done. The file is left on disk here and is
                                    // removed by the outer finally.
                                    if (responseCode == HttpURLConnection.HTTP_CREATED) {
                                        doneCount++;
                                        Log.i(TAG, "SendGeofenceDataTask Service sent sucessfully !!");
                                    } else if (responseCode == 922) {
                                        doneCount++;
                                        boolean deleted = file.delete();
                                        Log.i(TAG, "SendGeofenceDataTask" + "[" + m + "] delete due to resp 922: " + deleted);
                                    }
                                }
                            } else {
                                Log.i(TAG, "SendGeofenceDataTask Task stop: no file: " + file);
                            }
                        }
                        // The events are deleted only when every file got a 201 or 922 response;
                        // otherwise they stay for a later run.
                        if (doneCount == geofenceFiles.length) {
                            // A new writable adapter is needed because the read-only one was
                            // already released after the gathering phase.
                            FileDbAdapter fileDbAdapter = new FileDbAdapter(mContext);
                            fileDbAdapter.open();
                            for (GeofenceEvent geofenceEvent : geofenceEvents) {
                                Log.i(TAG, "SendGeofenceDataTask delete geofence event: " + geofenceEvent.geofenceKey);

                                // Deletion is by event id, so events added to the table during the
                                // upload are not touched.
                                fileDbAdapter.deleteGeofenceEvent(geofenceEvent.eventId);
                            }
                            fileDbAdapter.close2();
                        }
                    }
                } else Log.i(TAG, "SendGeofenceDataTask Task stop: There is no Geofence Event");

            } catch (Error e) {
                // Errors as well as Exceptions are logged and swallowed, so doInBackground still
                // returns normally and onPostExecute runs.
                Log.e(TAG, "SendGeofenceDataTask Error: " + e.getMessage());
                e.printStackTrace();
            } catch (Exception e) {
                Log.e(TAG, "SendGeofenceDataTask Exception: " + e.getMessage());
                e.printStackTrace();
            } finally {
                // Remove the temporary upload files whatever the outcome
                if (geofenceFiles != null && geofenceFiles.length > 0) {
                    for (File file : geofenceFiles) {
                        // Files already deleted after a 922 or empty-file result are only logged
                        // here.
                        if (file.exists()) {
                            Log.e(TAG, "SendGeofenceDataTask Delete File: " + file);
                            file.delete();
                        } else {
                            Log.e(TAG, "SendGeofenceDataTask Delete File not found : " + file);
                        }
                    }
                }
            }
        }
        return result;
    }

    @Override
    protected void onPostExecute(ArrayList<String> result) {
        synchronized (this) {
            try {
                Log.i(TAG, "onPostExecute");
            } catch (Exception e) {
                e.printStackTrace();
            }

            // Both completion paths notify the listener and clear the flag inside the same block,
            // so the flag is cleared after sendComplete returns.
            if (mStateListener != null) {
                mStateListener.sendComplete(result);
            }
            isRunning = false;
        }
    }

    @Override
    protected void onCancelled() {
        synchronized (this) {
            try {
                Log.i(TAG, "onCancelled");
            } catch (Exception e) {
                e.printStackTrace();
            }

            if (mStateListener != null) {
                // A cancelled run reports a fresh empty list, because no result from
                // doInBackground is available.
                mStateListener.sendComplete(new ArrayList<>());
            }
            isRunning = false;
        }
    }

    /**
     * Returns null when storage is unavailable, when the folder is missing and cannot be created,
     * when the list is empty, or when the file cannot be written. Otherwise it returns a single
     * file holding every event.
     */
    private File[] getGeofenceFiles(List<GeofenceEvent> geofenceEvents) {
        synchronized (this) {
            // The checks run in order: storage mounted, folder present or created, then a
            // non-empty list. Each check returns null before any XML is built.
            if (!FileUtils.isExternalStorageMounted()) {
                Log.d(TAG, "getGeofenceFiles - cannot perform this because of non-storage!");
                return null;
            }
            String layoutPath = StoragePaths.geofenceDir;
            // ensureDirectory is called only when the folder does not exist yet.
            if (!new File(layoutPath).exists() && !FileUtils.ensureDirectory(layoutPath)) {
                Log.d(TAG, "getGeofenceFiles - Folder " + layoutPath + " not exist");
                return null;
            }

            if (geofenceEvents == null || geofenceEvents.size() == 0) {
                Log.d(TAG, "getGeofenceFiles - cannot perform this because of empty list!");
                return null;
            }

            ArrayList<File> sendingFiles = new ArrayList<>();
            StringBuilder sb = new StringBuilder();
            try {
                for (GeofenceEvent geofenceEvent : geofenceEvents) {
                    // All events are joined into one string, so at most one file is produced
                    // however many events there are.
                    sb.append(toXMLRowTag(geofenceEvent));
                }
                File geofenceFile;
                Log.i(TAG, "getGeofenceFiles createSendFile: ");
                geofenceFile = createSendFile(sb.toString());
                // A null from createSendFile leaves the list empty, which makes the method return
                // null.
                if (geofenceFile != null) {
                    sendingFiles.add(geofenceFile);
                }
            } catch (Exception ex) {
                ex.printStackTrace();
            }

            File[] files = null;
            // Copies the list into an array. With the single-file build above, the array has
            // length 1 whenever it is returned.
            if (sendingFiles.size() > 0) {
                files = new File[sendingFiles.size()];
                for (int i = 0; i < sendingFiles.size(); i++) {
                    files[i] = sendingFiles.get(i);
                }
                return files;
            } else return null;
        }
    }

    /**
     * Wraps the row tags in a geofences root and writes them to a file in the geofence folder
     * named by the current time. It returns null after deleting the file if writing fails.
     */
    private File createSendFile(String xmlRowTags) {
        try {
            // Names have millisecond resolution. Pausing at least 1 ms keeps two back-to-back
            // calls from producing the same timestamp and overwriting each other's file.
            Thread.sleep(1);
        } catch (InterruptedException e) {
            e.printStackTrace();
        }

        // The quoted '.xml' is a literal suffix, so names look like
        // geofence_yyyy-MM-dd_HH-mm-ss-SSS.xml with the current local time filled in.
        DateFormat format = new SimpleDateFormat("yyyy-MM-dd_HH-mm-ss-SSS'.xml'",
                Locale.US);
        File file = new File(StoragePaths.geofenceDir + "/geofence_"
                + format.format(new Date()));

        StringBuilder nsb = new StringBuilder();
        nsb.append("<?xml version='1.0' ?><geofences>");
        nsb.append(xmlRowTags);
        nsb.append("</geofences>");

        try {
            // A file with the same name is replaced, not appended to.
            if (file.exists()) {
                file.delete();
            }
            file.createNewFile();
            FileWriter writer = new FileWriter(file);
            Log.i(TAG, "createSendFile ~ " + xmlRowTags);
            writer.append(nsb.toString());
            writer.flush();
            writer.close();
        } catch (IOException e) {
            e.printStackTrace();
            file.delete();
            return null;
        }
        return file;
    }

    /**
     * Builds one <geofence> element. Values are appended as they are, except that markup characters
     * in name, description and address are escaped, so a null String field is written as the text
     * "null", and a double such as 0.0001 is written as "1.0E-4".
     */
    private String toXMLRowTag(GeofenceEvent geofenceEvent) {
        // If an exception occurs partway, the partial string built so far is still returned.
        StringBuilder sb = new StringBuilder();
        try {
            sb.append("<geofence>");
            sb.append("<geofenceKey>");
            sb.append(geofenceEvent.geofenceKey);
            sb.append("</geofenceKey>");

            sb.append("<mobileUnitKey>");
            sb.append(geofenceEvent.mobileUnitKey);
            sb.append("</mobileUnitKey>");

            sb.append("<eventDate>");
            sb.append(geofenceEvent.eventDate);
            sb.append("</eventDate>");

            sb.append("<name>");
            sb.append(StringEscapeUtils.escapeXml10(geofenceEvent.name));
            sb.append("</name>");

            sb.append("<description>");
            sb.append(StringEscapeUtils.escapeXml10(geofenceEvent.description));
            sb.append("</description>");

            sb.append("<address>");
            sb.append(StringEscapeUtils.escapeXml10(geofenceEvent.address));
            sb.append("</address>");

            sb.append("<latitude>");
            sb.append(geofenceEvent.latitude);
            sb.append("</latitude>");

            sb.append("<longitude>");
            sb.append(geofenceEvent.longitude);
            sb.append("</longitude>");

            sb.append("<altitude>");
            sb.append(geofenceEvent.altitude);
            sb.append("</altitude>");

            sb.append("<accuracy>");
            sb.append(geofenceEvent.accuracy);
            sb.append("</accuracy>");

            sb.append("<radius>");
            // radius and offset are ints and are written as plain integers, for example 150.
            sb.append(geofenceEvent.radius);
            sb.append("</radius>");

            sb.append("<offset>");
            sb.append(geofenceEvent.offset);
            sb.append("</offset>");

            sb.append("<type>");
            sb.append(geofenceEvent.type);
            sb.append("</type>");

            sb.append("<recordKey>");
            // recordKey is the only field where null is written as an empty element instead of the
            // text "null". Its value comes from the geofence's record_key column.
            sb.append(geofenceEvent.details != null ? geofenceEvent.details : "");
            sb.append("</recordKey>");

            sb.append("</geofence>");
        } catch (Exception e) {
            e.printStackTrace();
        }
        return sb.toString();
    }

    /**
     * Deletes geofence rows for the given keys through a writable adapter. It passes a copy of the
     * list and closes the adapter in finally even if the deletion throws.
     */
    private void removeGeofences(List<String> geofenceKeys) {
        FileDbAdapter fda = new FileDbAdapter(mContext);
        fda.open();
        try {
            fda.deleteGeofenceData(new ArrayList<String>(geofenceKeys));
        } finally {
            fda.close2();
        }
    }


    /**
     * Reads the flag shared by all instances, not the state of one task.
     */
    public static boolean isRunning() {
        return isRunning;
    }

    /**
     * The only place in this code that can set the flag to true. Callers set it before starting a
     * task so that they can see one is in progress.
     */
    public static void setIsRunning(boolean isRunning) {
        SendGeofenceDataTask.isRunning = isRunning;
    }

    public GeofenceSendListener getStateListener() {
        return mStateListener;
    }

    /**
     * Replaces any earlier listener. Only the listener set when the task finishes or is cancelled
     * is notified.
     */
    public void setStateListener(GeofenceSendListener sListener) {
        mStateListener = sListener;
    }
}
