package com.renvorio.doforms.android.utilities;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.location.Location;
import android.net.Uri;
import android.os.Build;
import android.preference.PreferenceManager;
import android.provider.Settings;
import android.util.Log;
import android.widget.RemoteViews;
import com.renvorio.doforms.android.utilities.Paths;
import com.renvorio.doforms.android.R;
import com.renvorio.doforms.android.activities.BaseDeviceStatusActivity;
import com.renvorio.doforms.android.tasks.FormSynchronizerTask;
import java.io.File;
import java.io.FileFilter;
import java.io.FileInputStream;
import java.util.ArrayList;
import java.util.Hashtable;
import java.util.Map;
import java.util.Vector;
import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;
import org.json.JSONObject;
import org.raltalor.collect.android.database.FileDbAdapter;
import org.raltalor.collect.android.utilities.FileUtils;
import org.w3c.dom.Document;
import org.w3c.dom.NamedNodeMap;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

public final class AppUtils {
    public Context appContext;
    public static final Object lock = new Object();

    public int count;

    public Location lastLocation;

    /**
     * Builds the notification and registers its channel on every call. Registering a channel id
     * that already exists leaves its importance unchanged. Tapping the notification opens this
     * app's system settings page. An empty or null message is replaced by a default hint in the
     * custom view.
     */
    public final Notification generateServiceNotification(Context context, String message) {
        Log.i("CommonUtils", "generateServiceNotification message: " + message + ", context:" + context.getClass().getSimpleName());

        requestNotificationPermission();

        String appName = context.getString(R.string.app_name);
        String title = appName + " is running";
        int os_version = Build.VERSION.SDK_INT;

        NotificationManager notificationManager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
        String notificationChannel = context.getPackageName() + "ChannelId";
        String notificationName = context.getPackageName() + "ChannelName";

        Notification notification = null;
        RemoteViews remoteViews = null;
        // From Android 12 (S) onward only the custom view is set. Older versions use a different
        // layout and also set a plain title and text.
        if (os_version >= Build.VERSION_CODES.S) {
            remoteViews = new RemoteViews(context.getPackageName(),
                    R.layout.notification_custom2);

            remoteViews.setTextViewText(R.id.title, title);
            if (message != null && !message.equals("")) {
                remoteViews.setTextViewText(R.id.message, message);
            } else {
                remoteViews.setTextViewText(R.id.message, "Touch for more information or to stop the app");
            }

            notification = new Notification.Builder(context, notificationChannel)
                    .setSmallIcon(R.drawable.notification_icon)
                    .setCustomContentView(remoteViews)
                    .build();
        } else {
            remoteViews = new RemoteViews(context.getPackageName(),
                    R.layout.notification_custom);

            remoteViews.setTextViewText(R.id.title, title);

            if (message != null && !message.equals("")) {
                remoteViews.setTextViewText(R.id.message, message);
            } else {
                remoteViews.setTextViewText(R.id.message, "Touch for more information or to stop the app");
            }

            notification = new Notification.Builder(context, notificationChannel)
                    .setSmallIcon(R.drawable.notification_icon)
                    .setContentTitle(title)
                    .setCustomContentView(remoteViews)
                    .setContentText(message)
                    .build();
        }

        NotificationChannel channel = new NotificationChannel(notificationChannel, notificationName, NotificationManager.IMPORTANCE_HIGH);
        notificationManager.createNotificationChannel(channel);

        Log.i("CommonUtils", "generateServiceNotification createNotificationChannel SDK:" + os_version);
        Intent appSettingsIntent = new Intent();
        appSettingsIntent.setAction(
                Settings.ACTION_APPLICATION_DETAILS_SETTINGS);
        Uri uri = Uri.fromParts("package",
                context.getPackageName(), null);

        appSettingsIntent.setData(uri);
        // FLAG_IMMUTABLE is required for PendingIntents from Android 12 onward. Creating one
        // without a mutability flag throws there.
        PendingIntent appSettingsPendingIntent = PendingIntent.getActivity(context, 0, appSettingsIntent, PendingIntent.FLAG_IMMUTABLE);
        notification.contentIntent = appSettingsPendingIntent;

        return notification;
    }

    /**
     * Returns a two-element Vector. Element 0 holds a {projectId, formId} pair for every record
     * that has both ids, including records already dispatched. Element 1 holds one 13-field array
     * per new usable record. If the sync list file is missing or cannot be parsed, both lists are
     * empty.
     */
    public final Vector getNewRecords(boolean bUpdateForm) {
        String urlxml;
        String projectId;
        String projectName;
        String formId;
        String recordName;
        String formKey;
        ArrayList<String[]> newrecords = new ArrayList<String[]>();
        ArrayList<String[]> projectformlist = new ArrayList<String[]>();
        ArrayList<String> addedFormList = new ArrayList<String>();
        Vector ret = new Vector();

        File f = new File(Paths.formlistDir + "dispatch_synclist.xml");

        if (f.exists()) {
            FileDbAdapter fda = new FileDbAdapter(appContext);
            fda.openReadOnly();

            Document d = null;
            try {
                DocumentBuilderFactory dbf = DocumentBuilderFactory.newInstance();
                DocumentBuilder db = dbf.newDocumentBuilder();
                d = db.parse(f);
            } catch (Exception e) {
                e.printStackTrace();
            }
            // The adapter is released on both paths: after the loop when parsing succeeded, and
            // straight away when it failed.
            if (d != null) {
                try {
                    NodeList records = d.getElementsByTagName("record");
                    int count = records.getLength();

                    projectformlist = new ArrayList<String[]>();

                    for (int i = 0; i < count; i++) {
                        // Each record is handled in its own try block. If a required attribute is
                        // absent (url, projectId, projectName, formId, formName, recordName,
                        // formKey or id), getNamedItem returns null and the NullPointerException
                        // skips only that record.
                        try {
                            Node record = records.item(i);
                            NamedNodeMap r = record.getAttributes();

                            urlxml = r.getNamedItem("url").getNodeValue();
                            projectId = r.getNamedItem("projectId").getNodeValue();
                            projectName = r.getNamedItem("projectName").getNodeValue();
                            formId = r.getNamedItem("formId").getNodeValue();
                            String formName = r.getNamedItem("formName").getNodeValue();
                            recordName = r.getNamedItem("recordName").getNodeValue();

                            // Optional attributes default to "" so the record array never holds
                            // null for them.
                            String startTime = "";
                            if (r.getNamedItem("startTime") != null) {
                                startTime = r.getNamedItem("startTime").getNodeValue();
                            }
                            String endTime = "";
                            if (r.getNamedItem("endTime") != null) {
                                endTime = r.getNamedItem("endTime").getNodeValue();
                            }
                            String sequence = "";
                            if (r.getNamedItem("sequence") != null) {
                                sequence = r.getNamedItem("sequence").getNodeValue();
                            }
                            String scheduleSubmitDate = "";
                            if (r.getNamedItem("scheduleSubmitDate") != null) {
                                scheduleSubmitDate = r.getNamedItem("scheduleSubmitDate").getNodeValue();
                            }
                            String timezone = "";
                            if (r.getNamedItem("timezone") != null) {
                                timezone = r.getNamedItem("timezone").getNodeValue();
                            }
                            String status = "";
                            if (r.getNamedItem("status") != null) {
                                status = r.getNamedItem("status").getNodeValue();
                            }

                            // Text inside the record element takes precedence over the recordName
                            // attribute. When both are empty, the form name is used instead.
                            int children = record.getChildNodes().getLength();
                            if (children > 0) {
                                recordName = record.getChildNodes().item(0).getNodeValue();
                            }

                            Log.i("CommonUtils", "getNewRecord recordName:" + recordName + ", timezone:" + timezone + " sequence" + sequence + " scheduleSubmitDate: " + scheduleSubmitDate);
                            if (recordName == null || recordName.equals("")) {
                                recordName = formName;
                            }

                            formKey = r.getNamedItem("formKey").getNodeValue();
                            String smsKey = r.getNamedItem("id").getNodeValue();

                            // Both lists are built from these per-record arrays, so callers index
                            // into them by position. Keep the field order of the 13-element arrays
                            // identical in all three add calls.
                            if (projectId != null && !projectId.equals("") && formId != null && !formId.equals("")) {
                                projectformlist.add(new String[] {projectId, formId});

                                Cursor mCursor = fda.queryDispatchEntries(projectId, formId, smsKey);

                                try {
                                    // A count of zero means no dispatch entry exists yet for this
                                    // project, form and smsKey. Only then is the record treated as
                                    // new.
                                    if (mCursor.getCount() == 0) {
                                        formName = r.getNamedItem("formName").getNodeValue();
                                        Log.d("CommonUtils", "getNewRecord  formname:" + formName + " ~ " + recordName
                                                + ", projectid:" + projectId + ", projectname:" + projectName + ", formid:" + formId + ", formkey:" + formKey + ", bUpdateForm:" + bUpdateForm);

                                        if (bUpdateForm) {
                                            // check if new form needed
                                            if (!addedFormList.contains(projectId + formKey)) {
                                                Log.i("CommonUtils", "getNewRecord form NEEDED: " + formName + "-" + projectId + "-" + formKey);
                                                FormSynchronizerTask task = new FormSynchronizerTask();
                                                task.context = appContext;
                                                if (task.downloadOneForm(urlxml, projectId, projectName, formId, recordName, formKey, smsKey)) {
                                                    // form downloaded into local directory
                                                    addedFormList.add(projectId + formKey);
                                                    Log.i("CommonUtils", "getNewRecord 2-added url: " + urlxml);
                                                    newrecords.add(
                                                            new String[] {urlxml, projectId, projectName, formId, recordName, formKey, smsKey, timezone, status, startTime, endTime, sequence, scheduleSubmitDate});
                                                }
                                            } else if (existsInDatabase(projectId, formId, formKey)) {
                                                Log.i("CommonUtils", "getNewRecord 1-added url: " + urlxml);
                                                newrecords.add(
                                                        new String[] {urlxml, projectId, projectName, formId, recordName, formKey, smsKey, timezone, status, startTime, endTime, sequence, scheduleSubmitDate});
                                            } else {
                                                Log.e("CommonUtils", "getNewRecord 1-checkExistFormPath:" + false);
                                            }
                                        } else {
                                            if (existsInDatabase(projectId, formId, formKey)) {
                                                Log.i("CommonUtils", "getNewRecord 3-added url: " + urlxml);
                                                newrecords.add(
                                                        new String[] {urlxml, projectId, projectName, formId, recordName, formKey, smsKey, timezone, status, startTime, endTime, sequence, scheduleSubmitDate});
                                            } else {
                                                Log.e("CommonUtils", "getNewRecord 3-checkExistFormPath:" + false);
                                            }
                                        }
                                    } else {
                                        Log.e("CommonUtils", "getNewRecord record has been existed: smsKey" + smsKey);
                                    }
                                } finally {
                                    mCursor.close();
                                }

                            } else {
                                Log.e("CommonUtils", "getNewRecord project or form is null !");
                            }
                        } catch (Exception e) {
                            e.printStackTrace();
                            Log.e("CommonUtils", "getNewRecord - Loading record error at " + i);
                        }
                    }
                } finally {
                    fda.release();
                }
            } else {
                fda.release();
            }
        }

        ret.add(projectformlist);
        ret.add(newrecords);
        return ret;
    }

    public final Hashtable<String, DispatchRecallRecord> getDispatchRecallRecords(Context context) {
        SharedPreferences prefs = context.getSharedPreferences("DISPATCH_RECALL_PREFS_NAME", 0);
        Hashtable<String, DispatchRecallRecord> records = new Hashtable<>();
        // Each key in the prefs file is reloaded as a full record. Null keys are skipped.
        for (Map.Entry<String, ?> entry : prefs.getAll().entrySet()) {
            if (entry.getKey() != null) {
                DispatchRecallRecord record = getDispatchRecallRecord(context, entry.getKey());
                // records whose acknowledgement failed are left out
                if (!"ACK_FAILED".equals(record.getStatus())) {
                    records.put(entry.getKey(), record);
                }
            }
        }
        return records;
    }

    /**
     * Returns 0 without touching any files while storage migration runs, when schedule is 0 or
     * negative, or when external storage is unusable. Otherwise it returns the count from
     * deleteOldFiles. The migration check happens before the lock is taken.
     */
    public final int schedulePurge(String tag, File dir, final FileFilter filter,
                              final long schedule) {
        int cleanedFilesCount = 0;
        if (InternalStorageMigrator.migrating) {
            Log.i("CommonUtils", tag.concat(": SKIP, migrating"));
            return 0;
        }

        // Holding the shared lock means purges never run their deletion at the same time as each
        // other.
        synchronized (lock) {
            Log.i("CommonUtils", tag + " schelduled in: " + schedule + " days");
            if (schedule > 0) {
                if (!FileUtils.isExternalStorageUsable()) {
                    return 0;
                }

                // only files matching the filter and older than the schedule (in days)
                return deleteOldFiles(tag, dir, new FileFilter() {
                    @Override
                    public boolean accept(File file) {
                        // The schedule is in days. For example, 60 days is 60 * 86,400,000 =
                        // 5,184,000,000 ms, so a file is removed only after it has gone unmodified
                        // for longer than that.
                        return filter.accept(file)
                                && System.currentTimeMillis() - file.lastModified() > schedule * 24L * 60L * 60L * 1000L;
                    }
                });
            } else {
                Log.i("CommonUtils", tag.concat(": DO NOT PURGE!"));
            }
        }
        return cleanedFilesCount;
    }

    public final void purgeMobileAppLogs(Context context) {
        final String appName = context.getResources().getString(R.string.app_name);
        // A null directory is passed through unchanged when no external log path is set.
        File dir = Paths.externalLogDir != null ? new File(Paths.externalLogDir) : null;

        FileFilter ff = new FileFilter() {
            @Override
            public boolean accept(File file) {

                if (file != null) {
                    String filename = file.getName();
                    // Matches files whose names contain the app name and an underscore. Names
                    // containing "_1." are always kept.
                    return filename.contains(appName) && filename.contains("_") && !filename.contains("_1.");
                }

                return false;
            }
        };

        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);
        // The preference is stored as a string and defaults to 60 days.
        Long schedule = Long.valueOf(prefs.getString("purge_mobile_app_logs_schedule", "60"));
        schedulePurge("purgeMobileAppLogs", dir, ff, schedule);
    }

    public final void getDeviceStatus(String urlPath) throws Exception {
        File fileDownload = null;
        String deviceStatusFile = BaseDeviceStatusActivity.deviceStatusFilePath;
        // Any earlier copy at the status file path is removed before downloading to that same
        // path.
        if (deviceStatusFile != null && new File(deviceStatusFile).exists()) {
            fileDownload = new File(deviceStatusFile);
            fileDownload.delete();
        }

        try {
            // The parsed value is not used here. Failures are logged and rethrown to the caller.
            if (downloadFileToTemp(urlPath, deviceStatusFile, null, 60000)) {
                FileInputStream instream = new FileInputStream(deviceStatusFile);
                StringBuffer buffer = new StringBuffer("");
                byte[] b = new byte[1024];
                int readFile = 0;
                while ((readFile = instream.read(b)) != -1) {
                    buffer.append(new String(b, 0, readFile));
                }

                Log.i("CommonUtils", "getContosoDeviceStatus textJson:" + buffer.toString());

                JSONObject deviceStatusObj = new JSONObject(buffer.toString());
                if (!deviceStatusObj.isNull("deviceStatus")) {
                    deviceStatusObj.getString("deviceStatus");
                }

                instream.close();
            }
        } catch (Exception e) {
            e.printStackTrace();
            throw e;
        }

        Log.i("CommonUtils", "getContosoDeviceStatus Response code:" + ", url:" + urlPath);
    }

    public final void purgeMobileAppStartLogs(Context context) {
        // Create a FileFilter using the report start name
        FileFilter ff = new FileFilter() {
            @Override
            public boolean accept(File file) {

                if (file == null) {
                    return false;
                }

                String filename = file.getName();

                return filename.contains("ReportStart");
            }
        };

        // Before migration or login, start reports are purged after 1 day. Once migrated or logged
        // in, the user's log purge schedule applies, which defaults to 60 days.
        Long schedule = 1L;
        boolean loggedIn = (new InternalStorageMigrator(context).isMigratedOrLoggedIn());
        if (loggedIn) {
            SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);
            schedule = Long.valueOf(prefs.getString("purge_mobile_app_logs_schedule", "60"));
        }

        // purge external storage
        Context c = new ContextWrapper(context);
        // The same filter and schedule run on both external and internal app storage.
        File externalDir = c.getExternalFilesDir("");
        schedulePurge("purgeMobileAppStartLogs", externalDir, ff, schedule);

        // purge internal storage
        File obsoleteDir = context.getFilesDir();
        schedulePurge("purgeMobileAppStartLogs internal", obsoleteDir, ff, schedule);
    }

    /**
     * Returns the stored timeout in milliseconds. If no value is stored yet, a background fetch is
     * started, but this call still returns 0. A non-numeric value also returns 0.
     */
    public final int getTimeOut(Context context) {
        SharedPreferences prefTimeOut = context.getSharedPreferences("BAYADA_TIMEOUT", 0);
        String timeOutStr = prefTimeOut.getString("BAYADA_TIMEOUT", "");
        if (timeOutStr.equals("")) {
            new GetTimeoutAsyncTask(context).execute();
        }

        Log.d("CommonUtils", "getContosoTimeOut timeOutStr:".concat(timeOutStr));

        int timeOut;
        try {
            timeOut = Integer.parseInt(timeOutStr.trim());
        } catch (NumberFormatException e) {
            return 0;
        }

        // minutes to milliseconds
        return timeOut * 60000;
    }

    /**
     * Looks up the sms_key column for the given file. Returns "" when no row matches or the query
     * fails. The cursor is closed and the adapter released on every path.
     */
    public final String getRecordKey(String fileName) {
        String recordKey = "";

        Cursor mCursor = null;

        FileDbAdapter fda = new FileDbAdapter(appContext);
        fda.openReadOnly();

        try {
            mCursor = fda.queryFileDetails(fileName, null);

            if (mCursor.getCount() > 0) {
                recordKey = mCursor.getString(mCursor.getColumnIndex("sms_key"));
            }
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            if (mCursor != null && !mCursor.isClosed()) {
                mCursor.close();
            }

            fda.release();
        }

        Log.i("CommonUtils", "getRecordKey " + fileName + ", recordKey:" + recordKey);

        return recordKey;
    }

}
