package com.renvorio.doforms.android.utilities;

import android.content.Context;
import android.database.Cursor;
import android.hardware.SensorManager;
import android.location.Location;
import android.os.AsyncTask;
import android.util.Log;
import com.renvorio.doforms.android.data.FormInstance2;
import java.io.File;
import java.io.FileNotFoundException;
import java.net.SocketTimeoutException;
import java.net.URLEncoder;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.regex.Pattern;
import org.raltalor.collect.android.database.FileDbAdapter;
import org.raltalor.collect.android.utilities.FileUtils;
import org.xml.sax.SAXParseException;

/**
 * Shared holder for dispatch download state: the activity context, the background download task
 * and last sensor/location values. All instance methods below use its monitor.
 */
public final class AppUtils {

    public static final AppUtils INSTANCE = new AppUtils();

    public static final Pattern EMAIL_PATTERN = Pattern.compile("([^\\@\\s]+)\\@([^\\@\\s]+)(\\.([^\\@\\s]+))+");

    public static String cachedValue;

    public static final Object LOCK;

    public Context mainActivity;

    public int count;

    public SensorManager sensorManager;

    public Location lastLocation;

    public CommonUtils$DownloadDispatchEntriesTask downloadTask;

    public boolean directionReady = false;

    public final CommonUtils$ElapseTime elapseTime = new CommonUtils$ElapseTime(this, "");

    public boolean cancelled = false;

    /**
     * Downloads the dispatch record list from the data center page by page and creates the
     * new dispatch entries. Status codes are appended to {@code result}.
     * Returns the number of dispatch entries created.
     */
    public final synchronized int downloadDispatchEntries(String source, ArrayList result) {
        Log.i("CommonUtils", "downloadDispatchEntries START ".concat(source));

        // With communication off, nothing is added to result and 0 is returned.
        if (!ToggleRegistry.enableCommunication[0]) {
            return 0;
        }
        INSTANCE.traceInfoInAction(mainActivity, "Download Dispatch");

        // A null list is replaced with a local one, so status codes still get collected but the
        // caller cannot see them.
        if (result == null) {
            result = new ArrayList();
        }

        final ArrayList dispatchEntries = new ArrayList();
        String url = getDataCenterUrl(mainActivity) + "/recordList2";
        Log.i("CommonUtils", "downloadDispatchEntries - " + url);

        int newCount = 0;
        int dispatchEntryCount = 0;
        ArrayList newRecords = null;

        try {
            if (url != null && (url.endsWith("recordList") || url.endsWith("/recordList2"))) {
                int accountCheckResult = INSTANCE.checkAccountDetailed(null, null, false);

                // Account codes 900 and 3001 only add a status code ("6" or "34"). The download
                // still goes ahead.
                if (accountCheckResult == 900) {
                    result.add("6");
                } else if (accountCheckResult == 3001) {
                    result.add("34");
                }

                // Fetch pages while the server reports more dispatch records
                boolean hasMore;
                // Runs at least once. Each 200 page is processed in full before asking
                // isMoreRecordDispatch. Any other status adds one code and leaves the loop.
                do {
                    int httpStatus = downloadDispatchList(url, null);

                    if (httpStatus == 200) {
                        newRecords = (ArrayList) collectNewDispatchEntries().get(1);

                        if (StringUtils.count > 0) {
                            StringUtils.addCount(newRecords.size());
                        }

                        String logStr = "";
                        // Kept outside the loop so the exception handlers can broadcast the size
                        // of the last page read.
                        dispatchEntryCount = newRecords != null ? newRecords.size() : 0;

                        Log.i("CommonUtils", "downloadDispatchEntries - newRecords.size():" + newRecords.size());

                        for (String[] fields : (ArrayList<String[]>) newRecords) {
                            // fields[6] = mobilekey of this entry
                            long id = createDispatchEntry(fields);
                            if (id > 0L) {
                                newCount++;
                                // Only entries with a positive row id count toward newCount. Of
                                // those, only ones whose geofence update succeeds are reported to
                                // the server and queued for background download.
                                if (updateDispatchedGeofences(mainActivity, fields[6])) {
                                    if (!"".equals(logStr)) {
                                        logStr = logStr + ",";
                                    }
                                    logStr = logStr + fields[6];
                                    dispatchEntries.add(String.valueOf(id));
                                }
                            }
                        }

                        // Notify server that we received this batch
                        sendBulkDispatchStatusReceived(logStr, getMobileKey(mainActivity));

                        // Wait 10 seconds before asking for the next page
                        int sleepCycles = 0;
                        // 10 x 1000 ms gives a 10-second pause between pages. Because the method
                        // is synchronized, downloadFile calls on this instance block for the whole
                        // wait.
                        do {
                            Thread.sleep(1000L);
                            sleepCycles++;
                        } while (sleepCycles < 10);

                        hasMore = isMoreRecordDispatch();
                    } else if (httpStatus == 404) {
                        result.add("2");
                        break;
                    } else {
                        result.add("0");
                        break;
                    }
                } while (hasMore);
            }

            // Also reached after a 404 or other status breaks the loop. The third entry is the
            // size of the last page only. Example: pages of 5 and 3 records, all created, add "1",
            // "8", "3".
            result.add("1");
            result.add(String.valueOf(newCount));
            if (newRecords != null) {
                result.add(String.valueOf(newRecords.size()));
            } else {
                result.add("0");
            }
        } catch (OutOfMemoryError outOfMemoryError) {
            outOfMemoryError.printStackTrace();
            result.add("4");
        } catch (Exception ex) {
            // Timeout gives "2". A missing file counts as "no records" ("1", "0") with no
            // broadcast. A parse error or any other exception gives "0" and broadcasts -1.
            if (ex instanceof SocketTimeoutException) {
                result.add("2");
                Log.e("CommonUtils", "downloadDispatchEntries SocketTimeoutException");
                broadcastDownloadEvent(dispatchEntryCount, "-1");
            } else if (ex instanceof FileNotFoundException) {
                Log.e("CommonUtils", "downloadDispatchEntries there is no dispatch record!");
                result.add("1");
                result.add("0");
            } else if (ex instanceof SAXParseException) {
                Log.e("CommonUtils", "downloadDispatchEntries there is no dispatch record (SAXParseException)");
                result.add("0");
                broadcastDownloadEvent(dispatchEntryCount, "-1");
            } else {
                ex.printStackTrace();
                result.add("0");
                broadcastDownloadEvent(dispatchEntryCount, "-1");
            }
        }

        // Background download if setting enabled
        if (isImmediatelyDownloadDispatch(mainActivity)) {
            // An AsyncTask can run only once. A FINISHED task is replaced and started, a PENDING
            // one is started, and a RUNNING one is left alone.
            if (downloadTask == null) {
                downloadTask = new CommonUtils$DownloadDispatchEntriesTask(this, dispatchEntries);
            }
            Log.i("CommonUtils", "downloadDispatchEntries status: " + downloadTask.getStatus());

            if (downloadTask.getStatus() == AsyncTask.Status.FINISHED) {
                downloadTask = new CommonUtils$DownloadDispatchEntriesTask(this, dispatchEntries);
                downloadTask.execute(new String[0]);
            } else if (downloadTask.getStatus() == AsyncTask.Status.PENDING) {
                downloadTask.execute(new String[0]);
            }
        }

        Log.i("CommonUtils", "downloadDispatchEntries END " + source);
        return newCount;
    }

    /**
     * Download the list of available dispatch records from the DataCenter.
     * Returns 200 on success, -1 on failure.
     */
    public final int downloadDispatchList(String url, DownloadListener listener) {
        // Append the mobile ID
        String mobileKey = getMobileKey(mainActivity);
        StringBuilder urlBuilder = new StringBuilder();
        // Example: ".../recordList2" becomes ".../recordList2?id=<encoded
        // key>&CarrierNetwork=<encoded carrier>". URLEncoder turns spaces into '+'.
        String downloadUrl = urlBuilder.append(url + "?id=").append(URLEncoder.encode(mobileKey)).toString() + "&CarrierNetwork=" + getEncodedCarrierName(mainActivity);
        Log.i("CommonUtils", "downloadDispatchListN url: " + downloadUrl);

        boolean success;
        try {
            FileUtils.ensureDirectory(Paths.TABLET_DOFORMS_FORM_LIST_PATH);
            String tempFile = Paths.TABLET_DOFORMS_FORM_LIST_PATH + "dispatch_synclist.xml";
            // Every page uses the fixed file dispatch_synclist.xml, so the previous page's copy is
            // removed before each request. Timeout is 120000 ms, which is 2 minutes.
            FileUtils.deleteFile(tempFile);
            success = downloadFileToTemp(downloadUrl, tempFile, listener, 120000);
        } catch (Exception e) {
            Log.e("CommonUtils", "downloadDispatchListN error :");
            e.printStackTrace();
            // Rethrown so the caller's handlers map it to a status code, e.g.
            // SocketTimeoutException to "2".
            throw e;
        }

        // Only 200 or -1 come back from here.
        int responseCode = success ? 200 : -1;
        Log.d("CommonUtils", "downloadDispatchListN Response code:" + responseCode);
        return responseCode;
    }

    /**
     * Downloads one dispatch form, stores it as a draft and turns it into a dispatch
     * record once its status was sent to the server.
     */
    public final boolean downloadFile(String[] formDispatchEntry, String sourceDir, DownloadListener listener) {
        // Indices 0 to 7 must be present. Indices 8 to 12 are optional and default to "".
        String url = formDispatchEntry[0];            // URL to XML form
        String projectId = formDispatchEntry[1];
        String projectName = formDispatchEntry[2];
        String formId = formDispatchEntry[3];
        String formName = formDispatchEntry[4];
        String formKey = formDispatchEntry[5];
        String smsKey = formDispatchEntry[6];         // mobile key
        String timezone = formDispatchEntry[7];
        String status = "";
        String startTime = "";
        String endTime = "";
        String sequence = "";
        String scheduleSubmitDate = "";

        // Extra fields (may be missing)
        if (formDispatchEntry.length >= 9) status = formDispatchEntry[8];
        if (formDispatchEntry.length >= 10) startTime = formDispatchEntry[9];
        if (formDispatchEntry.length >= 11) endTime = formDispatchEntry[10];
        if (formDispatchEntry.length >= 12) sequence = formDispatchEntry[11];
        if (formDispatchEntry.length >= 13) scheduleSubmitDate = formDispatchEntry[12];

        boolean result = false;
        String deviceId = getInstance2().getMobileKey(mainActivity);

        // If source is HTTPS but download URL is HTTP, upgrade to HTTPS
        if (sourceDir.contains("https") && !url.contains("https")) {
            url = url.replace("http", "https");
        }

        Log.d("CommonUtils", "downloadFileN url: " + url);

        try {
            // Ensure the target directory exists
            FileUtils.ensureDirectory(Paths.TABLET_DOFORMS_APP_PATH);

            // Sanitize the form name for use as a file name
            String fileName = FileUtils.sanitizeFileName(formName);
            // CR and tab are dropped and line separators become spaces, so the name fits on one
            // path segment.
            fileName = fileName.replace("\r", "");
            fileName = fileName.replace("\t", "");
            fileName = fileName.replace(System.getProperty("line.separator"), " ");

            // Truncate to 200 bytes if too long
            byte[] nameBytes = fileName.getBytes();
            if (nameBytes.length > 200) {
                byte[] truncated = new byte[200];
                for (int i = 0; i < 200; i++) {
                    truncated[i] = nameBytes[i];
                }
                fileName = new String(truncated);
            }

            // Only forms already known to the database are downloaded. Otherwise nothing is
            // written and false is returned.
            if (existsInDatabase(projectId, formId, formKey)) {
                // Each dispatch gets its own timestamped directory
                SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd_HH-mm-ss");
                Calendar cal = Calendar.getInstance();
                String timestamp = sdf.format(cal.getTime());

                String dirPath = Paths.TABLET_DOFORMS_APP_PATH + fileName + "_" + timestamp;
                Log.d("CommonUtils", "downloadFileN path: " + dirPath);

                // Ensure the directory exists
                boolean dirCreated = FileUtils.ensureDirectory(dirPath);

                // Build the full path to the XML file within the directory
                String xmlPath = null;
                if (dirCreated) {
                    xmlPath = dirPath + "/" + fileName + "_" + timestamp + ".xml";
                }
                Log.d("CommonUtils", "downloadFileN dispatchPath: " + xmlPath);

                // Pick a file name that is not taken yet
                File outputFile = new File(xmlPath);
                // The suffix is appended with no separator: "Visit_<timestamp>2.xml", then
                // "...3.xml".
                int suffix = 2;
                while (outputFile.exists()) {
                    outputFile = new File(dirPath + "/" + fileName + "_" + timestamp + suffix + ".xml");
                    suffix++;
                }

                // Download the form file
                boolean downloaded = downloadFileToTemp(url, outputFile.getAbsolutePath(), listener, 60000);

                // The form download uses a 60000 ms (1 minute) timeout. When it fails, result
                // stays false and no database row is made.
                if (downloaded) {
                    // The ".xmlorg" path in the same directory is the target passed to
                    // copyRecordFile. A failed copy is only logged.
                    String srcMedia = dirPath + "/" + fileName + "_" + timestamp + ".xmlorg";
                    boolean copied = copyRecordFile(projectId, formId, formKey, srcMedia);
                    if (copied) {
                        Log.i("CommonUtils", "downloadFileN copy file success");
                    } else {
                        Log.i("CommonUtils", "downloadFileN FormPath is not exist");
                    }

                    parseFormFields(xmlPath, dirPath, listener);

                    // Stop if the download was cancelled
                    if (listener != null && listener.isDownloadCancelled()) {
                        Log.i("CommonUtils", "downloadFileN cancelled after downloadMediaFiles");
                        return false;
                    }

                    // Parse the downloaded form to read its record name
                    FormInstance2 form = new FormInstance2();
                    boolean parsed = form.parseForm(outputFile.getAbsolutePath(), true);

                    if (!parsed) {
                        Log.i("CommonUtils", "downloadFileN parseFormFields failed");
                        return false;
                    }

                    String recordName = form.getRecordName();
                    Log.i("CommonUtils", "downloadFileN parseFormFields Record_name: " + recordName);

                    if (recordName != null) {
                        recordName.equals("");
                    }

                    Log.i("CommonUtils", "downloadFileN parseFormFields formname: " + formName);

                    // Open database
                    boolean addedToDb = false;
                    FileDbAdapter db = new FileDbAdapter(mainActivity);
                    db.open();

                    long draftId = 0;  // stores Draft row ID for cleanup if needed

                    try {
                        // The duplicate check and the insert share one lock, so two downloads of
                        // the same project/form/mobile key on this instance cannot both insert a
                        // draft.
                        synchronized (this) {
                            Cursor duplicateCursor = db.queryDispatchEntries(projectId, formId, smsKey);
                            try {
                                int dupCount = duplicateCursor.getCount();
                                // Any existing row with this project, form and mobile key blocks
                                // the insert, and result ends up false.
                                if (dupCount == 0) {
                                    // No duplicate — create the draft entry
                                    draftId = db.insertFile(outputFile.getAbsolutePath(), "draft", "",
                                        projectId, projectName, formId, formName, formKey, smsKey);

                                    Log.i("CommonUtils", "downloadFileN - create DRAFT dispatch : formname:" + formName
                                        + ", formid: " + formId + ",projectname: " + projectName
                                        + ",projectid: " + projectId + ",formkey: " + formKey + ",smsKey:" + smsKey
                                        + ",draftId: " + draftId);

                                    // Save mobile key ownership
                                    db.updateMobileKey(String.valueOf(draftId), deviceId);

                                    String existingSignature = db.getBulkSignature(projectId, formId, formKey);
                                    String xmlPathForSig = outputFile.getAbsolutePath();
                                    AppUtils sigInstance = getInstance2();
                                    File xmlFile = new File(outputFile.getAbsolutePath());

                                    // The status from comparing the new XML against the stored
                                    // bulk signature is saved against the file path.
                                    String sigStatus = sigInstance.needsReBulk(xmlFile, existingSignature);
                                    db.updateBulkSignatureStatus(xmlPathForSig, sigStatus);

                                    // Store scheduling info
                                    db.updateStartEndTime(outputFile.getAbsolutePath(), startTime, endTime);
                                    db.updateSequenceAndScheduleSubmitDate(outputFile.getAbsolutePath(), sequence, scheduleSubmitDate);
                                    getInstance2().setNeedToTrigger(mainActivity, outputFile.getAbsolutePath(), true);
                                    getInstance2().setTimezoneOfRecord(mainActivity, outputFile.getAbsolutePath(), timezone);
                                    getInstance2().setRecordStatus(mainActivity, outputFile.getAbsolutePath(), status);
                                    addedToDb = true;
                                } else {
                                    // Duplicate found — skip adding
                                    Log.e("CommonUtils", "downloadFileN - Not add form due to duplicated dispatch"
                                        + formId + ",projectid: " + projectId + ",formkey: " + formKey);
                                }
                            } finally {
                                duplicateCursor.close();
                            }
                        }
                    } finally {
                        db.close2();
                    }

                    // Report the dispatch status to the server
                    String statusUrl = getDataCenterUrl(mainActivity) + "/updateDispatchStatus";
                    // The server is told only when a draft was added. If sending fails, the row
                    // stays a "draft".
                    if (addedToDb && sendDispatchStatusToServer(smsKey, deviceId, statusUrl)) {
                        // Move from Draft to Dispatch status in local database
                        db = new FileDbAdapter(mainActivity);
                        db.open();
                        try {
                            synchronized (this) {
                                // Re-queried under the lock because another download may have
                                // added a row while the status was being sent.
                                if (draftId > 0) {
                                    Cursor recheckCursor = db.queryDispatchEntries(projectId, formId, smsKey);
                                    try {
                                        // Exactly one match means only this draft exists, so it
                                        // becomes a dispatch.
                                        if (recheckCursor.getCount() == 1) {
                                            Log.i("CommonUtils", "downloadFileN update record to DISPATCH type rec:" + smsKey);
                                            db.updateFileType(String.valueOf(draftId), "dispatch");
                                        } else {
                                            Log.i("CommonUtils", "downloadFileN delete draft due to existed dispatch rec:" + smsKey);
                                            db.hasFileById(draftId);
                                        }
                                    } finally {
                                        recheckCursor.close();
                                    }
                                }
                            }
                        } finally {
                            db.close2();
                        }
                    } else {
                        Log.e("CommonUtils", "An error while send status to server");
                    }

                    // True means a draft row was added, whether or not the server status call and
                    // the type update succeeded.
                    result = addedToDb;
                }
            } else {
                Log.e("CommonUtils", "downloadFileN checkExistFormPath false: projectid:" + projectId
                    + ", formid:" + formId + ", formkey:" + formKey);
            }
        } catch (OutOfMemoryError e) {
            e.printStackTrace();
            throw e;
        } catch (StackOverflowError e) {
            e.printStackTrace();
            throw e;
        } catch (Exception e) {
            // Only FileNotFoundException maps to false. Every other exception is rethrown to the
            // caller.
            if (e instanceof FileNotFoundException) {
                Log.i("CommonUtils", "downloadFileN error: FileNotFoundException");
                result = false;
            } else {
                e.printStackTrace();
                throw e;
            }
        }
        Log.i("CommonUtils", "downloadFileN ret: " + result);
        return result;
    }
}
