/*
 * Runs a background form synchronization: after an account check it pages through the server form
 * list, queues new and changed forms, downloads their lookup data and then their XML and media,
 * optionally pulls dispatch records, and returns an ArrayList of status strings to a listener.
 * Each form-list page is saved to the same formsynclist.xml file, so parseNewForms or getLookupUrl
 * must read it before the next page overwrites it. Lookup data arrives as paged, gzip-compressed
 * JSON that unzipAndSaveData appends to a temporary CSV; downloadLookupFiles imports that CSV into
 * a temporary SQLite table and swaps it in under the lookup's own name. The methods share mutable
 * fields: newForms feeds downloadLookupFiles and the cleanup step, bContinue carries the paging
 * flag, progress carries the last HTTP code, and cancelFlag works beside AsyncTask cancellation.
 * Download helpers get this task as their DownloadListener, so setHeader fills lookupCache before
 * hasEncryptionKey reads it during the import.
 */
package com.renvorio.doforms.android.tasks;

import android.content.Context;
import android.content.SharedPreferences;
import android.net.Uri;
import android.os.AsyncTask;
import android.util.Base64;
import android.util.Log;
import com.renvorio.doforms.android.utilities.AppUtils;
import com.renvorio.doforms.android.utilities.HttpConnUtil;
import com.renvorio.doforms.android.utilities.MultipartRequest;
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
import com.renvorio.doforms.android.listeners.DownloadListener;
import com.renvorio.doforms.android.listeners.SyncListener;
import android.database.Cursor;
import com.renvorio.doforms.android.services.BayadaDeleteSaveSubmService;
import com.renvorio.doforms.android.utilities.CustomLayoutUtils;
import com.renvorio.doforms.android.utilities.FormEncryption;
import com.renvorio.doforms.android.utilities.KeyStoreCrypto;
import app.config.DataCenterConfig;
import java.io.FileNotFoundException;
import java.net.SocketTimeoutException;
import java.util.Iterator;
import org.raltalor.collect.android.database.FileDbAdapter;
import org.raltalor.collect.android.utilities.FileUtils;
import org.xml.sax.SAXParseException;
import paths.StoragePaths;
import android.app.Activity;
import com.renvorio.doforms.android.utilities.AppConstants;
import java.io.IOException;
import org.raltalor.collect.android.preferences.ServerSettingsApplier;
import com.renvorio.doforms.android.views.HintImageView;
import java.io.ByteArrayInputStream;
import java.net.MalformedURLException;
import java.net.SocketException;
import java.net.URLEncoder;
import java.net.UnknownHostException;
import org.elrovex.form.api.FormEntryPrompt;
import org.elrovex.xform.parse.XFormParser;
import com.renvorio.doforms.android.utilities.CsvReader;
import com.renvorio.doforms.android.utilities.LookupUtils;
import java.io.BufferedReader;
import java.io.FileInputStream;
import java.io.FileReader;
import java.io.InputStreamReader;
import java.io.LineNumberReader;
import java.net.URL;
import java.util.Date;
import java.util.Enumeration;
import java.util.Vector;
import com.renvorio.doforms.android.activities.StartUpSignUpActivity;
import java.util.regex.Pattern;
import javax.xml.parsers.DocumentBuilder;
import org.w3c.dom.NamedNodeMap;
import java.util.Arrays;
import java.util.Map;
import org.w3c.dom.Node;
import java.io.BufferedWriter;
import java.io.ByteArrayOutputStream;
import java.io.FileWriter;
import java.text.SimpleDateFormat;
import java.util.zip.GZIPInputStream;

/**
 * Extends the raw AsyncTask type, so parameters, progress and result are all Object: the ArrayList
 * from syncForms is the result, and the Integer arrays passed to publishProgress are the progress
 * values. As a DownloadListener, the task passes itself to the fetch helpers, and its listener
 * methods answer cancellation checks and store headers and response codes.
 */
public final class FormSynchronizerTask extends AsyncTask implements DownloadListener {
    /**
     * Key of the first data chunk in one lookup page's JSON. Later chunks use this prefix plus
     * "_1", "_2" and so on, which is the order getLookupDataFromJson reads them in.
     */
    private static final String FTDATA_KEY = "FTData";

    public static final int DEFAULT_VALUE;

    // Context.
    public Context context;


    /**
     * Receives results and progress. The callbacks cast it to StartUpSignUpActivity, and the
     * methods here read and write it only inside synchronized(this) blocks.
     */
    public SyncListener listener;

    /**
     * Form list URL. syncForms downloads forms only when it ends with "formList" or "/formList2",
     * and downloadFormListPage adds its query to it. downloadFile switches form links to https
     * when it contains "https". downloadOneForm and downloadOneLookup overwrite it.
     */
    public String serverUrl;

    /**
     * Holds the latest HTTP response code, not a percentage. setResponseCode and
     * downloadLookupFileByPage write it, and downloadSequenceLookupFileNew reads it after each
     * page request.
     */
    public int progress;

    /**
     * Counts forms downloaded and stored during the current run. syncForms, downloadOneForm and
     * downloadOneLookup reset it to zero.
     */
    public int addedCount = 0;

    /**
     * collectNewForms raises it by the number of rows each list page yields, so it counts forms
     * queued for download rather than failed ones. syncForms runs the form download loop only when
     * it is above zero.
     */
    public int failedCount = 0;
	/**
	 * collectNewForms sets it to a fresh list, and parseNewForms fills it with {projectId, formId,
	 * lookupUrls, formKey} for every listed form. downloadLookupFiles reads index 2, and the
	 * cleanup in syncForms passes the list to findFormsToDelete.
	 */
	public ArrayList<String[]> newForms = null;


    /**
     * Counts dispatch records that were both downloaded and saved. downloadDispatchData does not
     * reset it, so repeated calls on one task keep counting from the earlier total.
     */
    public int counter = 0;
    /**
     * When true, parseNewForms queues only forms whose project passes isProjectMatch, and it
     * records every new or changed form as pending.
     */
    public boolean checkProjectAccess = false;

    /**
     * Project ids that isProjectMatch accepts outright. While this is null, only the stored
     * primary-use fallback can match.
     */
    public List formList = null;

    /**
     * Enables the fallback in isProjectMatch that compares the project name with the stored
     * primary use.
     */
    public boolean finished = false;

    /**
     * parseNewForms and getLookupUrl set this when the forms element of the page just saved has
     * continue="true". Callers clear it before each page, so a page without that attribute ends
     * the paging.
     */
    public boolean bContinue = false;

    /**
     * A second cancel signal beside isCancelled(). syncForms clears it after the lookup step, and
     * isDownloadCancelled reports either signal to the download helpers.
     */
    public boolean cancelFlag = false;

    /**
     * Maps a lookup key taken from Content-Disposition to its encrypted column names. setHeader
     * fills it while a download runs, and hasEncryptionKey reads it while that lookup's CSV is
     * imported.
     */
    public final Hashtable<String, List<String>> lookupCache = new Hashtable<>();

    static {
        DEFAULT_VALUE = 0;
    }

    /**
     * Collects the byte chunks of one lookup page by reading FTData, then FTData_1, FTData_2 and
     * so on until a key is missing. A page holding FTData and FTData_1 yields two chunks, and
     * unzipAndSaveData later gunzips each one. Any exception stops the scan, and the chunks
     * gathered so far are returned.
     */
    public static ArrayList getLookupDataFromJson(JSONObject data) {
        Log.i("FormSynchronizerTask", "getLookupDataFromJson");
        ArrayList lookupDataList = new ArrayList();
        String sLookupDataKey = FTDATA_KEY;
        int index = 0;
        try {
            // A gap in the numbering ends the scan: with FTData and FTData_2 but no FTData_1, only
            // FTData is read.
            while (data.has(sLookupDataKey)) {
                Log.i("FormSynchronizerTask", "getLookupDataFromJson: Key: " + sLookupDataKey);
                JSONArray ftData = data.getJSONArray(sLookupDataKey);

                byte[] lookupData = null;
                if (ftData != null) {
                    byte[] byteData = new byte[ftData.length()];

                    for (int i = 0; i < ftData.length(); i++) {
                        // Each element must be an Integer, or the cast throws and ends the scan.
                        // The low eight bits become the byte, so 255 gives -1 and 300 gives 44.
                        byteData[i] = (byte) (((Integer) ftData.get(i)).intValue() & 0xFF);
                    }

                    lookupData = byteData;
                    Base64.encodeToString(lookupData, Base64.DEFAULT);
                }

                // An empty array adds nothing but does not stop the scan, which still moves on to
                // the next key.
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

    /**
     * Reports whether a form's cached init data must be rebuilt, by looking for a bind whose
     * calculate expression contains NickName(). syncForms calls it for each saved .inixml after
     * the stored nickname changes.
     */
    public static boolean needsReInit(File file) {
        AppUtils.instance.elapsedTimer.start("isNeedToReInit");
        Document xmlDoc;
        try {
            // A file that is missing or does not parse leaves xmlDoc null, so the method answers
            // false instead of throwing.
            xmlDoc = XFormParser.noExternalEntities(DocumentBuilderFactory.newInstance()).newDocumentBuilder().parse(file);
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
        // Reached on every path, because parse errors are caught above, so the timer started at
        // the top is always ended.
        AppUtils.instance.elapsedTimer.end();
        Log.i("FormSynchronizerTask", "isNeedToReInitXml " + file.getAbsolutePath() + ", ret:" + ret);
        return ret;
    }

    /**
     * Decides whether a project is allowed when checkProjectAccess is set. A project id listed in
     * formList matches at once. Otherwise, and only when finished is true, the project name is
     * compared case-insensitively with the first entry of the JSON array stored under
     * "primaryuse". A missing or malformed stored value gives false.
     */
    public final boolean isProjectMatch(String projectId, String projectName) {
        Log.d("FormSynchronizerTask", "checkProject: projectId= " + projectId + " ; projectName= " + projectName);
        boolean isMacth = false;

        if (formList != null && formList.contains(projectId)) {
            isMacth = true;
        } else if (finished) {
            // The primary use is read from the "DemoWelcomeActivity" preference file. For a stored
            // value of ["Field Team"], a project named "field team" matches.
            SharedPreferences preferences = context.getSharedPreferences("DemoWelcomeActivity", Context.MODE_PRIVATE);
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

    /**
     * Asks the server to build a lookup cache before its pages are fetched, and returns the HTTP
     * code. Only the id and customerKey query values of downloadUrl are kept. downloadUrl must
     * contain "?", or substring(0, -1) throws. A missing id or customerKey is appended as the text
     * null.
     */
    public final int createLookupCache(String downloadUrl, boolean isSurveyor) throws IOException {
        Log.i("FormSynchronizerTask", "createCacheForDownloadLookupFile:downloadUrl: ".concat(downloadUrl));
        Uri downloadLookupUri = Uri.parse(downloadUrl);
        String lookupId = downloadLookupUri.getQueryParameter("id");
        String customerKey = downloadLookupUri.getQueryParameter("customerKey");
        int index = downloadUrl.indexOf("?");
        downloadUrl = downloadUrl.substring(0, index);

        final StringBuilder serverUrl = new StringBuilder(downloadUrl);

        serverUrl.append("?kind=MakeLookupCache");
        serverUrl.append("&isResetAutoLU=" + "false");
        // isSurveyor is sent as mustCreateNewCache. downloadSequenceLookupFileNew passes true here
        // after a page reply asked for a new cache.
        serverUrl.append("&mustCreateNewCache=" + isSurveyor);
        serverUrl.append("&lookupMstKey=");
        serverUrl.append(lookupId);
        serverUrl.append("&customerKey=");
        serverUrl.append(customerKey);
        serverUrl.append("&mobileKey=");
        serverUrl.append(AppUtils.getMobileKey(context));

        // upgradeLookupUrl is applied to the finished URL, so it sees the MakeLookupCache
        // parameters as well.
        downloadUrl = AppUtils.upgradeLookupUrl(serverUrl.toString());

        android.device.StringHelpers.logDebug("createCacheForDownloadLookupFile:New URL: ", downloadUrl, "FormSynchronizerTask");

        // Refresh Firebase token and retry if Unauthorized
        int retry = 1;
        int responseCode;

        do {
            final MultipartRequest request = new MultipartRequest(downloadUrl, HttpConnUtil.METHOD.GET);

            // The Authorization header is added only for URLs that needsFirebaseToken accepts. A
            // new request is built and the token is read again on each pass, after any refresh.
            if (AppUtils.needsFirebaseToken(downloadUrl)) {
                String firebaseToken = AppUtils.getFirebaseAuthentication(context);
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
        com.obvovan.ptouch.sdk.printdemo.SharedHelpers.logInfoValueFirst(responseCode, "createCacheForDownloadLookupFile:ResponseCode: ",
                "FormSynchronizerTask");

        return responseCode;
    }


    /**
     * Returns a list of status strings, where the first entry is the outcome code. A full run adds
     * "1", the added count and the failed count, and the dispatch step may append more entries
     * after those. An account-check exit returns a single code.
     */
    public final ArrayList syncForms() {
        // Outcome list handed to onPostExecute. Error codes from the catches below are appended
        // after anything already added, so a failure after the counts leaves "1" first, for
        // example ["1", "2", "3", "0"].
        ArrayList data = new ArrayList();
        // Only addedCount is zeroed here. failedCount keeps its earlier value, and collectNewForms
        // adds to it.
        addedCount = 0;
        Log.i("FormSynchronizerTask", this.serverUrl);
        try {
            try {
                JSONObject jobj = new JSONObject();
                // Only formList or /formList2 URLs run the account check and form download. Any
                // other URL goes straight to reporting "1" with the counts as they stand.
                if (this.serverUrl != null && (this.serverUrl.endsWith("formList") || this.serverUrl.endsWith("/formList2"))) {
                    // checkAccount writes account settings into jobj and returns a code. The
                    // settings are applied near the end of the try block.
                    int res1 = AppUtils.getInstance().checkAccount(this.context, jobj);
                    // Each listed account response maps to one status string and ends the sync
                    // early. The finally block still runs its cleanup unless the task is
                    // cancelled.
                    if (res1 == 900) {
                        data.add("6");
                        return data;
                    }
                    Log.i("FormSynchronizerTask", "doInBackground checkAccResponse:" + res1);
                    if (res1 == 3001) {
                        data.add("34");
                        return data;
                    }
                    if (res1 == 971) {
                        data.add("26");
                        return data;
                    }
                    if (res1 == 984) {
                        data.add("28");
                        return data;
                    }
                    if (res1 == 981) {
                        data.add("27");
                        return data;
                    }
                    if (res1 == 991) {
                        data.add("29");
                        return data;
                    }
                    if (res1 == 992) {
                        data.add("30");
                        AppUtils.setLicenseLocked(this.context, true);
                        return data;
                    }
                    // A 200 response clears the account state that 992 sets. Unlisted codes,
                    // including 200, fall through and the sync continues.
                    if (res1 == 200) {
                        AppUtils.setLicenseLocked(this.context, false);
                    }
                    if (res1 == 941) {
                        data.add("18");
                        return data;
                    }
                    if (res1 == 918) {
                        data.add("17");
                        return data;
                    }
                    // Runs before any form list or lookup request in this sync.
                    CustomLayoutUtils.getInstance().updateFirebaseToken(this.context);
                    CustomLayoutUtils.getInstance().updateFirebaseTokenExpire(this.context);
                    // collectNewForms pages the list into formsynclist.xml, rebuilds newForms and
                    // returns the rows to download. When a page fails, it appends "0" or "2" to
                    // data and returns null.
                    ArrayList arrayList = collectNewForms(data, false);
                    // A null result returns whatever collectNewForms placed in data. The finally
                    // block still runs after this return.
                    if (arrayList == null) {
                        return data;
                    }
                    // Receives every listed form through newForms, not only the forms queued for
                    // download.
                    FormEncryption.instance.applyAccountSettings(this.context, this.newForms);
                    if (!isCancelled()) {
                        // Lookups are fetched before the forms themselves. Passing true lets the
                        // sweep delete lookup files that no listed form refers to.
                        downloadLookupFiles(true);
                        // Clearing cancelFlag here means a cancel that only set this flag does not
                        // reach the form downloads below, including through isDownloadCancelled.
                        cancelFlag = false;
                    }
                    if (this.failedCount > 0) {
                        Iterator it = arrayList.iterator();
                        while (it.hasNext()) {
                            String[] xmlentry = (String[]) it.next();
                            if (isCancelled()) {
                                break;
                            }
                            // The first value is successful downloads plus one, so it does not
                            // advance when a download fails. With two forms added out of five, it
                            // publishes {3, 5}.
                            publishProgress(new Integer[]{addedCount + 1, arrayList.size()});
                            // downloadFile throws on I/O failure, which ends the loop and reaches
                            // the catches below while data is still empty. A socket timeout, for
                            // example, leaves data as ["2"].
                            if (downloadFile(xmlentry)) {
                                addedCount++;
                            }
                            if (isCancelled()) {
                                break;
                            }
                        }
                    }
                }
                // Every path that gets here without an exception reports "1". This includes URLs
                // that skipped the account check and the downloads.
                data.add("1");
                data.add(String.valueOf(addedCount));
                data.add(String.valueOf(this.failedCount));
                if (!isCancelled()) {
                    AppUtils.instance.appContext = this.context;
                    // The dispatch path appends its own entries to data. Only the other path
                    // passes data to reportSyncResult here.
                    if (AppUtils.getInstance().showDispatchButton(this.context)) {
                        AppUtils.getInstance().prepareDispatch();
                        downloadDispatchData(data);
                    } else {
                        AppUtils.getInstance().reportSyncResult(FormSynchronizerTask.class.getName(), data);
                    }
                }
                if (!isCancelled()) {
                    AppUtils.getInstance().finishSync();
                }
                // jobj is filled by checkAccount. Settings are applied only when it holds fields
                // or a sign-in left the server's settings for this sync, and the task was not cancelled.
                if (!isCancelled() && (jobj.length() > 0 || CustomLayoutUtils.getInstance().settingsJson != null)) {
                    // saveAccountSettings stores jobj before applyJsonSettings runs. The
                    // auto-delete steps below run only when isAutoDeleteEnabled answers true after
                    // that.
                    AppUtils.getInstance().saveAccountSettings(this.context, jobj);
                    CustomLayoutUtils.getInstance().applyJsonSettings(this.context);
                    if (AppUtils.getInstance().isAutoDeleteEnabled(this.context)) {
                        AppUtils.getInstance().updateDeleteSettings(this.context);
                        AppUtils.getInstance().updateSaveSettings(this.context);
                        BayadaDeleteSaveSubmService.deleteSavedSubm(this.context);
                        BayadaDeleteSaveSubmService.getDeleteInterval(this.context);
                        AppUtils.getInstance().scheduleAutoDelete(this.context);
                    }
                    // The nickname check reads the device row from fetchMobiles. With no row, or
                    // no Nickname field in jobj, nothing changes.
                    FileDbAdapter dba = new FileDbAdapter(this.context);
                    dba.open();
                    try {
                        Cursor cursor = dba.fetchMobiles();
                        int ival = cursor.getCount();
                        if (ival > 0 && jobj.has("Nickname")) {
                            // The stored nickname is encrypted, so it is decrypted before being
                            // compared with the server value.
                            String oldnick = KeyStoreCrypto.instance.decrypt(cursor.getString(cursor.getColumnIndex("nickname")));
                            String nick = jobj.getString("Nickname");
                            Log.i("FormSynchronizerTask", "doInBackground Nickname old:" + oldnick + ", new:" + nick);
                            if (!nick.equals(oldnick)) {
                                dba.updateNickname(nick);
                                // After a nickname change, every visible saved file is scanned.
                                // Only .inixml files whose matching form computes NickName(), as
                                // needsReInit reports, are deleted.
                                ArrayList saveFiles = FileUtils.listVisibleFilePaths(StoragePaths.instancesDir);
                                if (saveFiles != null) {
                                    Iterator it = saveFiles.iterator();
                                    while (it.hasNext()) {
                                        String fl = (String) it.next();
                                        // The matching form path comes from the instance file
                                        // name. For example, "/dir/abc.inixml" checks formsDir +
                                        // "abc.xml". A delete that fails is only logged.
                                        if (fl.contains(".inixml") && needsReInit(new File(StoragePaths.formsDir + fl.substring(fl.lastIndexOf("/") + 1, fl.lastIndexOf(".")) + ".xml")) && !new File(fl).delete()) {
                                            StringBuilder sb = new StringBuilder();
                                            sb.append("doInBackground Failed to delete ");
                                            sb.append(fl);
                                            Log.e("FormSynchronizerTask", sb.toString());
                                        }
                                    }
                                }
                            }
                        }
                        cursor.close();
                    } finally {
                        // Closes the adapter even when decryption or JSON reading throws.
                        dba.close2();
                    }
                }
            } catch (OutOfMemoryError th) {
                // Reports "4". Errors other than OutOfMemoryError are not caught and leave the
                // method after the finally block runs.
                th.printStackTrace();
                data.add("4");
            } catch (SocketTimeoutException e) {
                // A SocketTimeoutException maps to "2", including one rethrown by downloadFile or
                // downloadLookupFiles. It is listed before Exception because it is a subclass.
                data.add("2");
            } catch (Exception th2) {
                th2.printStackTrace();
                data.add("0");
            }
        } finally {
            // Delete the files that the database marks for removal
            if (!isCancelled()) {
                // Collects paths relative to rootDir. Forms are checked only when newForms was set
                // during this run.
                ArrayList formslist = new ArrayList();
                FileDbAdapter fda = new FileDbAdapter(this.context);
                fda.open();
                if (this.newForms != null) {
                    // Both finders add to the same formslist, and findFormsToDelete is given the
                    // forms the server listed. When syncForms returned before collectNewForms,
                    // newForms is still null on a first run or holds an earlier run's list.
                    fda.findFormsToDelete(this.newForms, formslist);
                }
                fda.findFilesToDelete(formslist);
                fda.close2();
                if (formslist.size() > 0) {
                    Iterator it = formslist.iterator();
                    while (it.hasNext()) {
                        String dest = (String) it.next();
                        StringBuilder sb = new StringBuilder();
                        sb.append(StoragePaths.appPath);
                        sb.append(dest);
                        // Paths from the database are joined onto StoragePaths.appPath without a
                        // separator, so they must begin where appPath ends.
                        FileUtils.deleteFile(sb.toString());
                    }
                }
            }
        }
        return data;
    }

    /**
     * Pages through dispatch records from the data-center URL, downloading and saving each one. It
     * appends to data a response marker when paging failed, then "1", the counter and the last
     * page's size. A cancel takes effect at the next record check.
     */
    public final void downloadDispatchData(ArrayList data) {
        // When the first active flag is clear, nothing is appended to data.
        if (!DataCenterConfig.activeFlags[0]) {
            return;
        }
        // Built by concatenation, the URL is never null and always ends with "/recordList2", so
        // the check below always passes.
        String url = AppUtils.getDataCenterUrl(this.context) + "/recordList2";
        android.device.StringHelpers.logDebug("downloadDispatchData - url: ", url, "FormSynchronizerTask");
        ArrayList records = null;
        try {
            if (url != null && (url.endsWith("recordList") || url.endsWith("/recordList2"))) {
                AppUtils.instance.appContext = this.context;
                int added = 0;
                // Each 200 response processes one page of records. The loop repeats while more
                // records remain and the task is not cancelled.
                while (true) {
                    AppUtils appUtils = AppUtils.instance;
                    // downloadDispatchList receives this task as its DownloadListener and returns
                    // the HTTP code for one page.
                    int httpResponse = appUtils.downloadDispatchList(url, this);
                    if (httpResponse == 200) {
                        // Element 1 of the list that getNewRecords returns holds the String[]
                        // entries of the page just fetched.
                        records = (ArrayList) appUtils.getNewRecords(false).get(1);
                        // added totals the records across all pages. counter counts only records
                        // that were both downloaded and saved.
                        added += records.size();
                        Iterator it = records.iterator();
                        while (it.hasNext()) {
                            String[] xmlentry = (String[]) it.next();
                            if (isCancelled()) {
                                break;
                            }
                            // Four values with two leading zeros mark the dispatch phase. For
                            // example, the fourth record of ten publishes {0, 0, 4, 10}.
                            publishProgress(new Integer[]{0, 0, this.counter + 1, added});
                            AppUtils appUtils2 = AppUtils.instance;
                            // saveRecord runs only after downloadRecord succeeds, and it receives
                            // the seventh element of the entry.
                            if (appUtils2.downloadFile(xmlentry, url, this) && appUtils2.saveRecord(this.context, xmlentry[6])) {
                                this.counter++;
                            }
                            if (isCancelled()) {
                                break;
                            }
                        }
                        // Fetch the next page only while records remain on the server
                        if (isCancelled() || !AppUtils.isMoreRecordDispatch()) {
                            break;
                        }
                        continue;
                    }
                    // A 404 appends "2". The lines after the loop still append "1", the counter
                    // and the size.
                    if (httpResponse == 404) {
                        data.add("2");
                        break;
                    }
                    // Any other code appends "0" and leaves the loop. A 500 on the first page,
                    // with no earlier calls, gives "0", "1", "0", "0".
                    data.add("0");
                    break;
                }
            }
            data.add("1");
            data.add(String.valueOf(this.counter));
            if (records != null) {
                // This is the size of the last page fetched, not the total across pages.
                data.add(String.valueOf(records.size()));
            } else {
                data.add("0");
            }
        } catch (OutOfMemoryError th) {
            th.printStackTrace();
            data.add("4");
        } catch (SocketTimeoutException e) {
            data.add("2");
        } catch (Exception th2) {
            th2.printStackTrace();
            data.add("0");
        } catch (Throwable th3) {
            // Errors other than OutOfMemoryError are rethrown unchanged to syncForms.
            throw th3;
        }
    }



	/**
	 * The AsyncTask arguments are ignored, and the list from syncForms becomes the value delivered
	 * to onPostExecute.
	 */
	@Override
	public final Object doInBackground(Object... values)
	{
		
		return syncForms();
	}
	
	/**
	 * params holds ten strings in a fixed order: URL, project id, form name, form id, file name,
	 * key, new-version flag, version, MD5, custom sequence number.
	 */
	public final boolean downloadFile(String[] params) throws IOException {
		String urlString = params[0];
		String projectID = params[1];
		String nameForm = params[2];
		String idForm = params[3];
		String formFileName = params[4];
		String keyForm = params[5];
		String newFormVersion = params[6];
		String version = params[7];
		String md5Hash = params[8];
		String customSeqNo = params[9];
		// The result is true only when a new form row is inserted, or when an update replaced the
		// file and changed at least one form row. Every other outcome is logged and returns false,
		// while exceptions are rethrown.
		boolean downloadResult = false;
		if((serverUrl.contains("https")) && !(urlString.contains("https")))
			urlString = urlString.replace("http", "https");
		
		Log.d("FormSynchronizerTask", "downloadFileN url: "+urlString);
		
		
		// One adapter serves the whole method, and the finally block at the end closes it whatever
		// happens.
		FileDbAdapter fda = new FileDbAdapter(context);
		fda.open();
		try {
			FileUtils.ensureDirectory(StoragePaths.formsDir);
			// The name is sanitized and cut before the duplicate check, so the numbered variants
			// use the cut name.
			String name = FileUtils.sanitizeFileName(formFileName);
			// The 200-character cap applies before ".xml" and any number suffix are added.
			if (name.length() > 200) {
				name = name.substring(0, 200);
			}
			String pathForm = StoragePaths.formsDir + name + ".xml";
			File f = new File(pathForm);
			// Never overwrites an existing file: "Survey.xml" becomes "Survey 2.xml", then "Survey
			// 3.xml".
			int i = 2;
			while (f.exists()) {
				f = new File(StoragePaths.formsDir + name + " " + i + ".xml");
				i++;
			}
			// A non-empty newFormVersion means an update. formFileName is then the existing form's
			// path, and it is checked before anything is downloaded.
			if (!newFormVersion.equals(""))
			{
				if (!isInsideFormsDir(formFileName)) {
					Log.e("FormSynchronizerTask", "downloadFileN form file outside forms directory: " + formFileName);
					return false;
				}
				// a new version is downloaded beside the existing form file, which it replaces later
				f = new File(formFileName + "_newversion");
				pathForm = formFileName;
			}
			
			// fetchFile writes the form to f. A false result skips all database work, and the
			// method returns false.
			if (fetchFile(urlString, f.getAbsolutePath()))
			{
				byte[] formFilesBytes = FileUtils.readFileBytes(f);
				
				// Decodes with the platform default charset.
				String formContent = new String(formFilesBytes);
				// Arguments are positional: keyForm arrives as the formId that downloadMediaFiles
				// looks up with getFormsByKey, and pathForm arrives as its formKey, the key for
				// the refresh flag. Media are fetched before the form row exists, so for a new
				// form that lookup may find nothing and fall back to formFileName.
				downloadMediaFiles(formContent, keyForm, formFileName, pathForm);
				
				// Serializes the database and file changes of concurrent downloads that report to
				// this task.
				synchronized(this)
				{
					File f1 = null;
					if (newFormVersion.equals(""))
					{
						// Looks for an existing row with the same project, form id and key.
						// Finding one makes this a duplicate, which is not inserted.
						Cursor cursor = fda.fetchFileByFormKey(projectID, idForm, keyForm);
						try {
							if(context instanceof Activity)
							{
								((Activity)context).startManagingCursor(cursor);
							}
							// Inserts only when no record exists for this project, form id and key
							// and the task is not cancelled.
							if(cursor.getCount() == 0 && (!isCancelled()))
							{	
								downloadResult = true;
								fda.insertFormFile(f.getAbsolutePath(), idForm, formFileName, projectID, nameForm, keyForm, version, md5Hash);
								// The bulk signature list is computed from the downloaded file and
								// stored against its path right after the insert.
								fda.updateBulkSignatureStatus(f.getAbsolutePath(),AppUtils.getInstance().getBulkSignatureList(new File(f.getAbsolutePath())));
								fda.updateCustomSeqNo(f.getAbsolutePath(), customSeqNo);
								// Removes pending rows for this project and form, such as those
								// createPendingForm adds in parseNewForms, once the form is
								// stored.
								fda.deletePendingFormFiles(projectID, idForm);

								// Bare file name without extension, e.g. "/sdcard/forms/Survey
								// 2.xml" gives "Survey 2". The cached formdef, rmb and ini files
								// are named after it.
								int lastSlashFormNameOrg = f.getAbsolutePath().lastIndexOf("/")+1;
								int lastDotFormNameOrg = f.getAbsolutePath().lastIndexOf(".");
								String nameFileOrgOrg = f.getAbsolutePath().substring(lastSlashFormNameOrg, lastDotFormNameOrg);
								Log.i("FormSynchronizerTask", "downloadFileN NEW delete formdef/rmb/ini file for "+nameFileOrgOrg);
								// delete formdef file
								f1 = new File(StoragePaths.formlistDir + nameFileOrgOrg + ".formdef");
								if (f1.exists()) {
									boolean isDeleted = f1.delete();
									if (!isDeleted) {
										Log.i("FormSynchronizerTask", "downloadFileN cannot delete formdef: "+f1.getAbsolutePath());
									}
								}
								// delete formdef_rmb file
								f1 = new File(StoragePaths.formlistDir + nameFileOrgOrg + ".formdef_rmb");
								if (f1.exists()) {
									boolean isDeleted = f1.delete();
									if (!isDeleted) {
										Log.e("FormSynchronizerTask", "downloadFileN cannot delete fRmb: "+f1.getAbsolutePath());
									}
								}
								// delete ini file
								f1 = new File(StoragePaths.formlistDir + nameFileOrgOrg + ".inixml");
								if (f1.exists()) {
									boolean isDeleted = f1.delete();
									if (!isDeleted) {
										Log.e("FormSynchronizerTask", "downloadFileN cannot delete fini: "+f1.getAbsolutePath());
									}
								}
								Log.i("FormSynchronizerTask", "downloadFileN Added form : formid: " + idForm + ",projectid: " + projectID
										+ ",formkey: " + keyForm + ", version: " + version);
							}
							else
							{
								downloadResult = false;
								if(cursor.getCount() > 0)
								{
									Log.e("FormSynchronizerTask", "downloadFileN Not add form due to duplicated form" + idForm + ",projectid: "
										+ projectID + ",formkey: " + keyForm + ", version: " + version);
								}
								else {
									Log.e("FormSynchronizerTask", "downloadFileN Not add form due to cancelled form" + idForm + ",projectid: "
											+ projectID + ",formkey: " + keyForm + ", version: " + version);
								}
								
							}
							if(context instanceof Activity)
							{
								((Activity)context).stopManagingCursor(cursor);
							}
						}
						finally
						{
							cursor.close();
						}
					}
					else
					{
						if(!isCancelled())
						{
							// pathForm now holds the existing form's path, which isInsideFormsDir
							// has checked, and f is the "_newversion" download beside it.
							File formOld = new File(pathForm);
							// The old file must be gone before renameTo can put the new version at
							// its path; if either step fails the result is false.
							if(formOld.delete())
							{
								File file = f;
								// If the rename fails after the delete succeeded, the old form
								// file is already gone and only the "_newversion" file remains.
								boolean isRenamed = file.renameTo(new File(pathForm));
								if (isRenamed)
								{
									downloadResult = true;

									// Name without folder or extension: "/sdcard/forms/Survey.xml"
									// gives "Survey". The formdef and inixml caches in formlistDir
									// use this name.
									int lastSlashFormNameOrg = pathForm.lastIndexOf("/")+1;
									int lastDotFormNameOrg = pathForm.lastIndexOf(".");
									String nameFileOrgOrg = pathForm.substring(lastSlashFormNameOrg, lastDotFormNameOrg);
									// delete formdef file
									f1 = new File(StoragePaths.formlistDir + nameFileOrgOrg + ".formdef");
									if (f1.exists()) {
										boolean isDeleted = f1.delete();
										if (!isDeleted) {
											Log.i("FormSynchronizerTask", "downloadFileN cannot delete formdef: "+f1.getAbsolutePath());
										}
									}
									if (ServerSettingsApplier.shouldResetRememberValues(context)) {
										// delete formdef_rmb file
										f1 = new File(f1.getAbsoluteFile() + "_rmb");
										if (f1.exists()) {
											boolean isDeleted = f1.delete();
											if (!isDeleted) {
												Log.e("FormSynchronizerTask", "downloadFileN cannot delete fRmb: "+f1.getAbsolutePath());
											}
										}

									}
									Log.i("FormSynchronizerTask", "downloadFileN UPDATE delete formdef/rmb/ini file for "+pathForm);
									// delete ini file
									f1 = new File(StoragePaths.formlistDir + nameFileOrgOrg + ".inixml");
									if (f1.exists()) {
										boolean isDeleted = f1.delete();
										if (!isDeleted) {
											Log.e("FormSynchronizerTask", "downloadFileN cannot delete fini: "+f1.getAbsolutePath());
										}
									}
									// The ini file is deleted a second time and the form is
									// registered only in release builds.
									if (AppConstants.isRelease) {
										String iniFile = StoragePaths.formlistDir + nameFileOrgOrg + ".inixml";
										if (!FileUtils.deleteFile(iniFile)) {
											Log.i("FormSynchronizerTask", "clearRememberCurrentAnswerNew deleteFile error: "+iniFile);
										}
										AppUtils.removeFormPathByLookupTable(context, pathForm);
									}
									// The stored signature is read before the new one is written,
									// so the comparison below sees the old value.
									String oldBulkSignature = fda.getBulkSignature(projectID, idForm, keyForm);
									String newBulkSignature = AppUtils.getInstance().getBulkSignatureList(new File(pathForm));
									Log.i("FormSynchronizerTask", "downloadFileN oldBulk:["+oldBulkSignature+"], newBulk:["+newBulkSignature+"]");
									// With no stored signature the new one is always written;
									// otherwise only a changed signature is written, and only then
									// are instance signatures rebuilt.
									boolean setNewBulkSignature = true;
									if (oldBulkSignature != null) {
										setNewBulkSignature = !oldBulkSignature.equals(newBulkSignature);
									}
									if (setNewBulkSignature) {
										fda.updateBulkSignatureStatus(pathForm, newBulkSignature);
									}
									fda.updateCustomSeqNo(pathForm, customSeqNo);

									int count = 0;
									// Zero updated rows fails the whole update and leaves
									// instances on their old version, even though the form file
									// was already replaced.
									count = fda.updateFormVersion(projectID, idForm, keyForm, version, pathForm);
									if (count > 0)
									{
										Log.i("FormSynchronizerTask", "downloadFileN update version form: " + formFileName + ", version: " + version);
										// move the instances of this form to the new version
										Cursor c = fda.fetchInstancesByProjectFormKey(projectID, idForm, keyForm);
										try {
											// The cursor is not moved before the first read, so it
											// must already be on its first row.
											while (!c.isAfterLast()) {
												c.getString(c.getColumnIndex("project_id"));
												c.getString(c.getColumnIndex("form_id"));
												c.getString(c.getColumnIndex("form_key"));
												String instanceName = c.getString(c.getColumnIndex("path"));
												// A path without a dot makes substring(0, -1) throw.
												// The outer catch logs and rethrows it, and the
												// remaining instances are left unmoved.
												int lastDotIdx = instanceName.lastIndexOf(".");
												// Each instance keeps a ".xmlorg" copy of its form,
												// e.g. "/i/a.xml" uses "/i/a.xmlorg". The instance
												// is moved to the new version only if the old copy
												// deletes and the new form copies, so an instance
												// without a ".xmlorg" is skipped.
												File instanceOrg = new File(instanceName.substring(0, lastDotIdx) + ".xmlorg");
												boolean isDeleted = instanceOrg.delete();
												if(isDeleted && FileUtils.copyFile(new File(pathForm), instanceOrg))
												{
													// delete formdef file
													f1 = new File(instanceName.substring(0, lastDotIdx) + ".formdef");
													if (f1.exists()) {
														boolean isDeleted1 = f1.delete();
														if (!isDeleted1) {
															Log.e("FormSynchronizerTask", "downloadFileN cannot delete formdef: "+f1.getAbsolutePath());
														}
													}

													// The row id and old version are read only for the
													// update call and the log.
													String instanceId = c.getString(c.getColumnIndex("_id"));
													String oldVersion = c.getString(c.getColumnIndex("form_version"));
													// A zero count is logged but does not change
													// downloadResult, which is already true.
													int countInstance = fda.updateFormVersionById(instanceId, version, instanceName);
													if(countInstance > 0)
													{
														Log.i("FormSynchronizerTask", "downloadFileN update version instance: " + instanceName + ", old version: "
																+ oldVersion + ", new version: " + version);
													}
													else
													{
														Log.e("FormSynchronizerTask", "downloadFileN FAILED update version instance: " + instanceName + ", version: " + version);
													}
													if (setNewBulkSignature) {
														// Instance signatures are derived from the new bulk
														// signature, so it must be stored first.
														fda.updateBulkSignatureStatus(instanceName, AppUtils.getInstance().getBulkSignatureList(new File(instanceName)));
													}
													fda.updateCustomSeqNo(pathForm, customSeqNo);

													// For instance "/i/a.xml" this is
													// "/i/a_triggerables.formdef". A failed delete is
													// only logged.
													File fTrigg = new File(instanceName.substring(0, lastDotIdx) + "_triggerables.formdef");
													Log.i("FormSynchronizerTask", "downloadFileN UPDATE delete _triggerables.formdef file for "+fTrigg);
													if(fTrigg.exists())
													{
														boolean isDeleteFTrigg = fTrigg.delete();
														if (!isDeleteFTrigg)
														{
															Log.e("FormSynchronizerTask", "downloadFileN cannot delete ftrigg: "+fTrigg.getAbsolutePath());
														}
													}
												}
												else
												{
													Log.e("FormSynchronizerTask", "downloadFileN Not update version form due to problem in delete/rename instance: " + instanceName + ", version: " + version);
												}
												c.moveToNext();
											}
										} finally {
											if (c != null && !c.isClosed()) {
												c.close();
											}
										}
									}
									else {
										downloadResult = false;
										Log.e("FormSynchronizerTask", "downloadFileN FAILED update version form: " + formFileName + ", version: " + version);
									}
								}
								else
								{
									downloadResult = false;
									Log.e("FormSynchronizerTask", "downloadFileN Not update version form due to problem in delete/rename form: " + formFileName + ", version: "
											+ version);
								}
							}
							else
							{
								downloadResult = false;
								Log.e("FormSynchronizerTask", "downloadFileN Not update version form due to problem in delete/rename form: " + formFileName + ", version: "
										+ version);
							}		
						}
						else
						{
							downloadResult = false;
							Log.e("FormSynchronizerTask", "downloadFileN Not update version form due to cancelled form" + idForm + ",projectid: "
									+ projectID + ",formkey: " + keyForm + ", version: " + version);
						}
					}
				}
			}
		}
		catch (Exception e) {
			// Logs and rethrows; the finally block still closes the adapter.
			Log.e("FormSynchronizerTask", "downloadFileN error:");
			e.printStackTrace();
			throw e;
		}
		finally
		{
			fda.close2();
		}
		
		Log.i("FormSynchronizerTask", "downloadFileN " + downloadResult);
		return downloadResult;
    }

	/**
	 * Canonical paths resolve ".." and symbolic links before comparing. The trailing separator
	 * stops a sibling such as "forms_x" from matching "forms". An IOException counts as outside.
	 */
	private static boolean isInsideFormsDir(String path) {
		try {
			String base = new File(StoragePaths.formsDir).getCanonicalPath();
			if (!base.endsWith(File.separator)) {
				base = base + File.separator;
			}
			String target = new File(path).getCanonicalPath();
			// With formsDir "/sdcard/forms", base becomes "/sdcard/forms/". So
			// "/sdcard/forms/../x.xml" resolves to "/sdcard/x.xml" and is rejected, while
			// "/sdcard/forms/a.xml" passes.
			return target.startsWith(base);
		} catch (IOException e) {
			return false;
		}
	}

	/**
	 * Sets the shared helper's context before every fetch. This task receives the download
	 * callbacks, and 60000 is passed as the limit.
	 */
	public final boolean fetchFile(String url, String path) throws IOException {
		AppUtils shared = AppUtils.instance;
		shared.appContext = context;
		// The helper's return value is the result, and its exceptions pass through unchanged.
		return shared.downloadFileToTemp(url, path, this, 60000);
	}
	public boolean statusFlag = false;
	public List itemList = null;
	public boolean syncFlag = false;
	
	/**
	 * Downloads the media a form's XML refers to. Text elements supply option images, printer and
	 * label setting files and action files. Bind elements then supply hint and default images, and
	 * the method finally records whether any bind asks for refresh on retrieve. Several kinds of
	 * per-file failure are logged and skipped, while socket errors and other exceptions end the
	 * method and reach downloadFile.
	 */
	public final void downloadMediaFiles(String formXml, String formId, String defaultFormName, String formKey) {
		try {
			if (isCancelled()){
				Log.i("FormSynchronizerTask", "downloadMediaFiles cancelled");
				return;
			}
			NodeList bindNodes;
			NodeList textNodes;
			try{
				// The XML is parsed from its UTF-8 bytes. A parse failure returns without
				// downloading anything or setting the refresh flag.
				Document xformDoc = XFormParser.noExternalEntities(DocumentBuilderFactory.newInstance()).newDocumentBuilder().parse(
						new ByteArrayInputStream(formXml.getBytes("UTF-8")));
				bindNodes = xformDoc.getElementsByTagName("bind");
				textNodes = xformDoc.getElementsByTagName("text");
			} catch (Exception e) {
				Log.i("FormSynchronizerTask", "downloadMediaFiles error: ");
				e.printStackTrace();
				return;
			}
			
			if(textNodes != null){			
				// Text element ids are matched by substring, so an id containing ":optionImage"
				// anywhere takes the first branch.
				for (int j = 0; j < textNodes.getLength(); j++) {
					
					Element txtElement = (Element) textNodes.item(j);
					String aStr = txtElement.getAttribute("id");

					if (aStr.contains(":optionImage")) {
						// A text element without a value child makes this null, and the
						// NullPointerException ends the whole method through the outer rethrow.
						Element elementValue = (Element) txtElement.getElementsByTagName("value").item(0);
						String downloadURL="";
						// The URL is built from every child node's value in order, so text split
						// across several nodes is joined back together.
						if(elementValue.getChildNodes().getLength()>0){ //for image URL
							for(int i=0;i<elementValue.getChildNodes().getLength();i++)
								downloadURL = android.device.StringHelpers.newBuilder(downloadURL)
										.append(elementValue.getChildNodes().item(i).getNodeValue()).toString();
						}
						
						if(downloadURL!=null && (downloadURL.indexOf("http://") != -1 || downloadURL.indexOf("https://") != -1)) {
							try{
								Log.i("FormSynchronizerTask", "downloadFiles bitmap link: "+downloadURL);
								
								if(!isCancelled()){
									String imgName = HintImageView.md5Hex(downloadURL);
									
									org.raltalor.collect.android.utilities.FileUtils.ensureDirectory(StoragePaths.hintImageDir);
									String filePath = StoragePaths.hintImageDir + imgName + ".jpg";
									
									downloadURL=downloadURL.contains("&fileName")?downloadURL.substring(0, downloadURL.indexOf("&fileName")):downloadURL;
									
									if(fetchFile(downloadURL, filePath)){
										// saveBitmap receives the path and hash name once the file
										// is on disk.
										StringUtils.saveBitmap(context, filePath, imgName);
										Log.i("FormSynchronizerTask", "downloadFiles bitmap link successfully: "
																						+ filePath);
									}else {
										Log.e("FormSynchronizerTask", "downloadFiles bitmap link failed");
									}
									
								}else
									break;
							} catch (Error localError) {
								// Errors and the four exceptions listed next skip just this image.
								// Socket timeouts, other socket errors and any remaining exception
								// are rethrown and end the method.
								Log.e("FormSynchronizerTask", "downloadFiles bitmap link Error: ");
								localError.printStackTrace();
								continue;
							} catch (FileNotFoundException e) {
								Log.e("FormSynchronizerTask", "downloadFiles bitmap link FileNotFoundException !");
								 continue;
							} catch (UnknownHostException e) {
								Log.e("FormSynchronizerTask", "downloadFiles bitmap link UnknownHostException !");
								 continue;
							} catch (MalformedURLException e) {
								Log.e("FormSynchronizerTask", "downloadFiles bitmap link MalformedURLException !");
								 continue;
							 } catch (NegativeArraySizeException e) {
									Log.e("FormSynchronizerTask", "downloadFiles bitmap link NegativeArraySizeException !");
									 continue;
							} catch (java.net.SocketTimeoutException e) {
								Log.e("FormSynchronizerTask", "downloadFiles bitmap link SocketTimeoutException !");
								 throw e;
							}catch (java.net.SocketException e) {
								Log.e("FormSynchronizerTask", "downloadFiles bitmap link SocketException !");
								 throw e;
							} catch (Exception e) {
								Log.e("FormSynchronizerTask", "downloadFiles bitmap link Exception !");
								e.printStackTrace();
								 throw e;
							}
						}
					}
					else if (aStr.contains(":printerSettingFile")) {
						Element elementValue = (Element) txtElement.getElementsByTagName("value").item(0);
						String downloadURL="";
						if(elementValue.getChildNodes().getLength()>0){
							for(int i=0;i<elementValue.getChildNodes().getLength();i++)
								downloadURL = android.device.StringHelpers.newBuilder(downloadURL)
										.append(elementValue.getChildNodes().item(i).getNodeValue()).toString();
							
						}
						
						android.device.StringHelpers.logDebug("downloadFiles printerSettingFile link: ", downloadURL, "FormSynchronizerTask");
						if(downloadURL!=null && (downloadURL.indexOf("http://") != -1 || downloadURL.indexOf("https://") != -1)) {
							try{
								if(!isCancelled()){
									// The stored name comes from parseMediaFileNameFromLink, and
									// the file always gets ".bin" in binDir.
									String imgName = AppUtils.parseMediaFileNameFromLink(downloadURL);
									
									String dirPath = StoragePaths.binDir;
									org.raltalor.collect.android.utilities.FileUtils.ensureDirectory(dirPath);
									String filePath = dirPath + imgName + ".bin";
									
									if(fetchFile(downloadURL, filePath)){
										// setPrinterSettingFile records the file under that name.
										// The ptouch branch below calls it the same way.
										AppUtils.setPrinterSettingFile(context, filePath, imgName);
										Log.i("FormSynchronizerTask", "downloadFiles printerSettingFile link successfully: "+ filePath);
									}else {
										Log.e("FormSynchronizerTask", "downloadFiles printerSettingFile link failed");
									}
								}else{
									Log.e("FormSynchronizerTask", "downloadFiles printerSettingFile cancelled");
									break;
								}
							}catch (Error localError) {
								Log.e("FormSynchronizerTask", "downloadFiles printerSettingFile link Error: ");
								localError.printStackTrace();
								 continue;
							} catch (FileNotFoundException e) {
								Log.e("FormSynchronizerTask", "downloadFiles printerSettingFile link FileNotFoundException !");
								 continue;
							} catch (UnknownHostException e) {
								Log.e("FormSynchronizerTask", "downloadFiles printerSettingFile link UnknownHostException !");
								 continue;
							} catch (MalformedURLException e) {
								Log.e("FormSynchronizerTask", "downloadFiles printerSettingFile link MalformedURLException !");
								 continue;
							 } catch (NegativeArraySizeException e) {
									Log.e("FormSynchronizerTask", "downloadFiles printerSettingFile link NegativeArraySizeException !");
									 continue;
							} catch (java.net.SocketTimeoutException e) {
								Log.e("FormSynchronizerTask", "downloadFiles printerSettingFile link SocketTimeoutException !");
								 throw e;
							}catch (java.net.SocketException e) {
								Log.e("FormSynchronizerTask", "downloadFiles printerSettingFile link SocketException !");
								 throw e;
							} catch (Exception e) {
								Log.e("FormSynchronizerTask", "downloadFiles printerSettingFile link Exception !");
								e.printStackTrace();
								 throw e;
							}
							
						}
					}
					else if (aStr.contains(":ptouchSettingFile")) {
						Element elementValue = (Element) txtElement.getElementsByTagName("value").item(0);
						String downloadURL="";
						if(elementValue.getChildNodes().getLength()>0){
							for(int i=0;i<elementValue.getChildNodes().getLength();i++)
								downloadURL = android.device.StringHelpers.newBuilder(downloadURL)
										.append(elementValue.getChildNodes().item(i).getNodeValue()).toString();
							
						}
						// split takes a regular expression, so the bar is escaped. The link is the
						// field at the position of the DOWNLOAD_LINK enum constant.
						String values[]=downloadURL.split("\\|");
						downloadURL=values[FormEntryPrompt.PTouchTemplate.DOWNLOAD_LINK.ordinal()];
						String ext = downloadURL.substring(downloadURL.lastIndexOf("."));
						
						Log.i("FormSynchronizerTask", "downloadFiles ptouchSettingFile link: ".concat(downloadURL));
						
						if(downloadURL.indexOf("http://") != -1 || downloadURL.indexOf("https://") != -1) {
							try{
								if(!isCancelled()){
									String imgName =AppUtils.parseMediaFileNameFromLink(downloadURL);
									
									String dirPath = StoragePaths.binDir;
									org.raltalor.collect.android.utilities.FileUtils.ensureDirectory(dirPath);
									String filePath = dirPath + imgName + ext;
									
									if(fetchFile(downloadURL, filePath)){
										AppUtils.setPrinterSettingFile(context, filePath, imgName);
										Log.i("FormSynchronizerTask", "downloadFiles ptouchSettingFile link successfully: "+ filePath);
									}else {
										Log.e("FormSynchronizerTask", "downloadFiles ptouchSettingFile link failed");
									}
								}else{
									Log.e("FormSynchronizerTask", "downloadFiles ptouchSettingFile cancelled");
									break;
								}
							}catch (Error localError) {
								Log.e("FormSynchronizerTask", "downloadFiles ptouchSettingFile link Error: ");
								localError.printStackTrace();
								 continue;
							} catch (FileNotFoundException e) {
								Log.e("FormSynchronizerTask", "downloadFiles ptouchSettingFile link FileNotFoundException !");
								 continue;
							} catch (UnknownHostException e) {
								Log.e("FormSynchronizerTask", "downloadFiles ptouchSettingFile link UnknownHostException !");
								 continue;
							} catch (MalformedURLException e) {
								Log.e("FormSynchronizerTask", "downloadFiles ptouchSettingFile link MalformedURLException !");
								 continue;
							 } catch (NegativeArraySizeException e) {
									Log.e("FormSynchronizerTask", "downloadFiles ptouchSettingFile link NegativeArraySizeException !");
									 continue;
							} catch (java.net.SocketTimeoutException e) {
								Log.e("FormSynchronizerTask", "downloadFiles ptouchSettingFile link SocketTimeoutException !");
								 throw e;
							}catch (java.net.SocketException e) {
								Log.e("FormSynchronizerTask", "downloadFiles ptouchSettingFile link SocketException !");
								 throw e;
							} catch (Exception e) {
								Log.e("FormSynchronizerTask", "downloadFiles ptouchSettingFile link Exception !");
								e.printStackTrace();
								 throw e;
							}
						}
					}
					else if (aStr.contains(":actionParamValue")) {
						Element elementValue = (Element) txtElement.getElementsByTagName("value").item(0);
						String downloadURL="";
						if(elementValue.getChildNodes().getLength()>0){
							for(int i=0;i<elementValue.getChildNodes().getLength();i++)
								downloadURL = android.device.StringHelpers.newBuilder(downloadURL)
										.append(elementValue.getChildNodes().item(i).getNodeValue()).toString();
						}
						
						android.device.StringHelpers.logDebug("downloadFiles link: ", downloadURL, "FormSynchronizerTask");
						if(downloadURL!=null && (downloadURL.indexOf("http://") != -1 || downloadURL.indexOf("https://") != -1))
						{
							try{
								String ext = AppUtils.getFileExtensionFromUrl(downloadURL);
								// An extension that isValidFileExtension rejects skips this
								// element before any database or network work, and the continue
								// leaves the try normally.
								if(!AppUtils.isValidFileExtension(ext)){
									Log.i("FormSynchronizerTask", "downloadFiles unknown file extension: "+ext);
									continue;
								}
								if(!isCancelled()){
									org.raltalor.collect.android.database.FileDbAdapter dba = new org.raltalor.collect.android.database.FileDbAdapter(context);
									dba.openReadOnly();
									String formName;
									try {
										// The form is looked up by formId, which holds the form
										// key that downloadFile passed in.
										Cursor form = dba.getFormsByKey(formId);
										try {
											if (form.getCount() > 0) {
												formName = form.getString(form.getColumnIndex("form_name"));
											} else {
												formName = "";
											}
											Log.i("FormSynchronizerTask", "downloadFiles Form Name : "+formName);
										} finally {
											form.close();
										}
									} finally {
										// release closes the read-only adapter even when reading
										// the row throws.
										dba.release();
									}
									
									// fall back to the given name when the form is not stored yet
									if(formName == null || formName.equals("")){
										formName = defaultFormName;
										Log.i("FormSynchronizerTask", "downloadFiles New Form Name : "+defaultFormName);
									}
									
									String imgName =AppUtils.parseMediaFileNameFromLink(downloadURL);
									
									// Files go in a folder named after the form, for example
									// actionFilesPath + "Survey/" + name + ext.
									String dirPath = StoragePaths.actionFilesPath+formName+"/";
									org.raltalor.collect.android.utilities.FileUtils.ensureDirectory(dirPath);
									String filePath = dirPath + imgName + ext;
									
									// As with option images, the name is parsed from the link
									// before "&fileName" is stripped.
									downloadURL=downloadURL.contains("&fileName")?downloadURL.substring(0, downloadURL.indexOf("&fileName")):downloadURL;
									
									if(fetchFile(downloadURL, filePath)){
										AppUtils.saveFormFilePath(context, filePath, imgName);
										Log.i("FormSynchronizerTask", "downloadFiles link successfully: "+ filePath);
									}else {
										Log.e("FormSynchronizerTask", "downloadFiles link failed");
									}
								}else
									break;
							}catch (Error localError) {
								Log.e("FormSynchronizerTask", "downloadFiles link Error: ");
								localError.printStackTrace();
								continue;
							} catch (FileNotFoundException e) {
								Log.e("FormSynchronizerTask", "downloadFiles link FileNotFoundException !");
								continue;
							} catch (UnknownHostException e) {
								Log.e("FormSynchronizerTask", "downloadFiles link UnknownHostException !");
								continue;
							} catch (MalformedURLException e) {
								Log.e("FormSynchronizerTask", "downloadFiles link MalformedURLException !");
								continue;
							} catch (NegativeArraySizeException e) {
									Log.e("FormSynchronizerTask", "downloadFiles link NegativeArraySizeException !");
									continue;
							} catch (java.net.SocketTimeoutException e) {
								Log.e("FormSynchronizerTask", "downloadFiles link SocketTimeoutException !");
								throw e;
							}catch (java.net.SocketException e) {
								Log.e("FormSynchronizerTask", "downloadFiles link SocketException !");
								throw e;
							} catch (Exception e) {
								Log.e("FormSynchronizerTask", "downloadFiles link Exception !");
								e.printStackTrace();
								throw e;
							}
						}
					}
				}
			}
			
			// Becomes true once any bind has isRefreshOnRetrieve="true()". It is saved for formKey
			// after the loop, also when a cancel breaks the loop early.
			boolean refreshFlag=false;
			if (bindNodes != null) {
				for (int i = 0; i < bindNodes.getLength(); i++) {
					
					try{
						if(!isCancelled()){
							Element e = (Element) bindNodes.item(i);
							// The check is skipped once the flag is set, so only the first
							// matching bind is logged.
							if(!refreshFlag && "true()".equals(e.getAttribute("isRefreshOnRetrieve"))){
								Log.i("FormSynchronizerTask", "downloadFiles isRefreshOnRetrieve of name:"+e.getAttribute("nodeset"));
								refreshFlag = true;
							}
							
							// Hint images are stored as the MD5 of their URL plus ".jpg" in
							// hintImageDir, so the same URL used by two forms maps to one file.
							String url = e.getAttribute("hintlink");
							if (url != null && !url.trim().equals("")) { //for hints
		        				Log.i("FormSynchronizerTask", "downloadMediaFiles download hint url:"+url);
		    					String localFileName = HintImageView.md5Hex(url);
		
		    					org.raltalor.collect.android.utilities.FileUtils.ensureDirectory(StoragePaths.hintImageDir);
		        				String filePath =  StoragePaths.hintImageDir + localFileName + ".jpg";
		        				
		        				if (fetchFile(url, filePath)) {
		        					HintImageView.setHintImage(context, filePath, localFileName);
		        					Log.i("FormSynchronizerTask", "downloadMediaFiles download hint successfully: "
		                                            + filePath);
		        				} else {
		        					Log.e("FormSynchronizerTask", "downloadMediaFiles download hint failed");
		        				}
		                	}
	                		// Default images go to mediasDir under the name that getImageFileName
	                		// gives, and saveDefaultImage records them by URL.
	                		url = e.getAttribute("defaultImage");
		            		if (url != null && !url.trim().equals("")) {
		            			Log.i("FormSynchronizerTask", "downloadMediaFiles download url:"+url);
		            			String localFileName = StringUtils.getImageFileName(url);

		    					org.raltalor.collect.android.utilities.FileUtils.ensureDirectory(StoragePaths.mediasDir);
		        				String filePath =  StoragePaths.mediasDir + localFileName + ".jpg";
		        				
		        				if (fetchFile(url, filePath)) {
		        					StringUtils.saveDefaultImage(context, url, filePath);
		        					Log.i("FormSynchronizerTask", "downloadMediaFiles download image successfully: " + filePath);
		        				} else {
		        					Log.e("FormSynchronizerTask", "downloadMediaFiles download image failed");
		        				}
		                	}
						}else
							break;
					}catch (Error localError) {
						// The same catches as for text elements: the listed failures skip one
						// bind, and socket errors and other exceptions end the method.
						Log.e("FormSynchronizerTask", "downloadMediaFiles Error: ");
						localError.printStackTrace();
						continue;
					} catch (FileNotFoundException e) {
						Log.e("FormSynchronizerTask", "downloadMediaFiles FileNotFoundException !");
						continue;
					} catch (UnknownHostException e) {
						Log.e("FormSynchronizerTask", "downloadMediaFiles UnknownHostException !");
						continue;
					} catch (MalformedURLException e) {
						Log.e("FormSynchronizerTask", "downloadMediaFiles MalformedURLException !");
						continue;
					} catch (NegativeArraySizeException e) {
						Log.e("FormSynchronizerTask", "downloadMediaFiles NegativeArraySizeException !");
						continue;
					} catch (java.net.SocketTimeoutException e) {
						Log.e("FormSynchronizerTask", "downloadMediaFiles SocketTimeoutException !");
						throw e;
					}catch (java.net.SocketException e) {
						Log.e("FormSynchronizerTask", "downloadMediaFiles SocketException !");
						throw e;
					} catch (Exception e) {
						Log.e("FormSynchronizerTask", "downloadMediaFiles Exception !");
						e.printStackTrace();
						throw e;
					}
				}
				AppUtils.getInstance().setRefreshLookupDestination(context, formKey, refreshFlag);
			}
		} catch (Throwable thrown) {
			// rethrows checked exceptions without declaring them
			throw sneakyThrow(thrown);
		}
	}
	
	/**
	 * Fetches one page of the form list into formlistDir/formsynclist.xml, overwriting the
	 * previous page. It returns 200 when fetchFile succeeds and -1 otherwise. Because every page
	 * lands in the same file, a caller must parse it before requesting the next page.
	 */
	public final int downloadFormListPage(int currentPage, String url) throws IOException {
		// The device's mobile key is URL-encoded as the id parameter, and the carrier name is
		// added as AppUtils encodes it.
		String userID = AppUtils.instance.getMobileKey(context);
		
		// start=0 for the first page, start=1 for the following pages
		String str = android.device.StringHelpers.joined(android.device.StringHelpers.newBuilder(url, "?id=").append(URLEncoder.encode(userID)).toString(),
				"&CarrierNetwork=", AppUtils.getEncodedCarrierName(context)) + "&start=" + (currentPage > 0 ? 1 : currentPage);
		
		android.device.StringHelpers.logDebug("downloadFormListN url: ", str, "FormSynchronizerTask");
		boolean ret;
		try {
			org.raltalor.collect.android.utilities.FileUtils.ensureDirectory(StoragePaths.formlistDir);
			ret = fetchFile(str, StoragePaths.formlistDir+"formsynclist.xml");
		}catch (Exception e) {
			Log.e("FormSynchronizerTask", "downloadFormListN error :");
			e.printStackTrace();
			throw e;
		}catch (Throwable t) {
			throw t;
		}
		// Only 200 and -1 come back, so in collectNewForms a failed page takes the branch that
		// appends "0".
		int returnCode = ret ? HttpURLConnection.HTTP_OK : -1;
		com.obvovan.ptouch.sdk.printdemo.SharedHelpers.logInfoValueFirst(returnCode, "downloadFormListN Response code:", "FormSynchronizerTask");
		return returnCode;
	}
	
	/**
	 * Pages through the form list until a page lacks continue="true", gathering the rows that
	 * parseNewForms marks for download, and rebuilds newForms along the way. On a failed page it
	 * appends a code to values and returns null, dropping rows from earlier pages. A cancel
	 * returns the rows gathered so far.
	 */
	public final ArrayList collectNewForms(ArrayList values, boolean flag) throws IOException {
		
		ArrayList<String[]> forms = new ArrayList<String[]>();
		// Recreated on every call, so newForms holds only this run's listed forms. parseNewForms
		// appends to it page by page.
		newForms = new ArrayList<String[]>();
		int currentPage = 0;
		int returnCode = 0;
		
		while(true) {
			
			// Cleared before each page so that only the page just parsed decides whether another
			// one follows.
			bContinue=false;
			 returnCode = downloadFormListPage(currentPage, serverUrl);
			com.obvovan.ptouch.sdk.printdemo.SharedHelpers.logInfoPair("downloadFormlistAndCollectNewForms responseCode:", returnCode,
					currentPage, ", count:", "FormSynchronizerTask");
			
			if(returnCode==HttpURLConnection.HTTP_OK) {
				ArrayList tmpForms = parseNewForms(flag);
				// For example, pages yielding 3 and then 2 rows, the second without continue,
				// return five rows and raise failedCount by 5.
				failedCount+=tmpForms.size();
				for(int i=0; i<tmpForms.size(); i++)
					forms.add((String[])tmpForms.get(i));
				Log.i("FormSynchronizerTask", "downloadFormlistAndCollectNewForms updateCount:"+failedCount+", bContinue:"+bContinue);
			}
			
			if(returnCode==HttpURLConnection.HTTP_OK) {
				// download succeeded
			}
			else if(returnCode==HttpURLConnection.HTTP_NOT_FOUND) {
				values.add("2");
				return null;
			} else {
				values.add("0");
				return null;
			}
			
			// Checked after each successful page, so a cancel stops before the next request.
			if(isCancelled())
				return forms;
			
			currentPage++;
			if(!bContinue)
				break;
		}
		return forms;
	}
	
	/**
	 * Download helpers poll this through the DownloadListener interface, and either cancel signal
	 * makes it true.
	 */
	@Override
	public final boolean isDownloadCancelled() {
		return isCancelled() || cancelFlag;
	}
    public static final int SENTINEL = -1;

    /**
     * For each form in newForms, every lookup URL is downloaded unless it is a manual one,
     * imported into "_lookuptemp", and swapped in under its own name. With deleteObsolete set,
     * lookup files no form refers to are then removed.
     */
    public final void downloadLookupFiles(boolean deleteObsolete) {
        try {
            // parseLookupUrls fills this for all forms. Its paths are later compared as strings
            // with those that listVisibleFilePaths returns.
            Vector filesList = new Vector();

            for (String[] form : newForms) {
                // Both the AsyncTask cancellation and cancelFlag end the loop over forms.
                if (isCancelled() || cancelFlag) {
                    Log.e("FormSynchronizerTask", "downloadLookupFile cancelled at loop on all forms");
                    break;
                }

                // Index 2 holds the comma-separated lookupUrls, with podUrls appended, as
                // parseNewForms stored them. downloadOneLookup puts a single URL there.
                String url = form[2];
                // This editor gathers entries for every URL of the form and is committed once,
                // after the URL loop.
                SharedPreferences lsettings = context.getSharedPreferences("lookup pref name", Context.MODE_PRIVATE);
                SharedPreferences.Editor lookupCacheDBPref = lsettings.edit();
                // Maps each lookup URL to a three-element array: the lookup id, a value stored
                // under that id after import, and a type. Hashtable enumeration order is
                // unspecified, so a form's lookups are not imported in list order.
                Hashtable urls = new Hashtable();

                // urls and filesList are passed in to be filled. filesList spans all forms, so the
                // obsolete-file sweep sees the files of every form.
                LookupUtils.parseLookupUrls(context, url, urls, filesList);
                Enumeration keys = urls.keys();

                while (keys.hasMoreElements()) {
                    if (isCancelled() || cancelFlag) {
                        Log.e("FormSynchronizerTask", "downloadLookupFile cancelled at loop on url list");
                        break;
                    }

                    url = (String) keys.nextElement();
                    // url_t[0] is the lookup id, used as the CSV name, table name and preference
                    // key. url_t[2] selects facings-only, manual or downloaded handling.
                    String[] url_t = (String[]) urls.get(url);
                    // url_str is the lookup id. hasEncryptionKey looks it up in lookupCache, where
                    // setHeader stored the name taken from Content-Disposition.
                    String url_str = url_t[0];
                    org.raltalor.collect.android.database.FileDbAdapter lookupdb = new org.raltalor.collect.android.database.FileDbAdapter(context);
                    lookupdb.open();
                    org.raltalor.collect.android.database.FileDbAdapter.closeDatabase();

                    try {
                        // A blank key skips all work for this entry, but the finally block below
                        // still runs.
                        if (url != null && !url.trim().equals("")) {
                            try {
                                Log.i("FormSynchronizerTask", "downloadLookupFile url: " + url + ", value: " + url_t[0] + ", " + url_t[1] + ", " + url_t[2]);
                                // The URL object is discarded; building it only rejects malformed
                                // URLs, which the handler below logs before the next URL is tried.
                                new URL(url);
                                String fileCsvPath = StoragePaths.lookupDir + url_t[0] + ".csv";

                                // URLs used in retrieve/modify are neither downloaded nor imported
                                // here.
                                if (url.contains("&retrieve=true")) {
                                    Log.i("FormSynchronizerTask", "downloadLookupFile: Used in Retreive/Modify: TRUE");
                                    // A continue inside the try still runs the finally block
                                    // below, so the adapter opened for this URL is closed.
                                    continue;
                                }

                                // Facings-only lookups go to processFacings and skip the CSV
                                // import. URLs with facings=true are processed after a successful
                                // import instead.
                                if (url_t[2].equals("facings")) {
                                    LookupUtils.updateFacingsCaptions(context, url, url_t[0]);
                                    continue;
                                }

                                // manually provided lookup files are already on the device
                                if (!url_t[2].equals("manually")) {
                                    // Six zeros reach onProgressUpdate as a lookup update,
                                    // resetting the lookup progress to 0 of 0 before this download
                                    // starts.
                                    publishProgress(new Integer[]{0, 0, 0, 0, 0, 0});
                                    if (isCancelled() || cancelFlag) {
                                        Log.e("FormSynchronizerTask", "downloadLookupFile cancelled at downloading lookup file 1");
                                        break;
                                    }

                                    // Downloads the lookup pages into lookupDir/<id>.csv. Only a
                                    // 200 result lets the import below run.
                                    int response = downloadSequenceLookupFileNew(url, url_t[0]);
                                    if (200 != response) {
                                        Log.e("FormSynchronizerTask", "downloadLookupFile response: " + response);
                                        // Code 2001 always moves on to the next URL, even after
                                        // cancellation. Any other failure moves on unless
                                        // cancelled, in which case the URL loop stops.
                                        if (response == 2001 || !isCancelled() && !cancelFlag) {
                                            continue;
                                        }
                                        Log.e("FormSynchronizerTask", "downloadLookupFile cancelled at downloading lookup file 1B");
                                        break;
                                    }

                                    if (isCancelled() || cancelFlag) {
                                        Log.e("FormSynchronizerTask", "downloadLookupFile cancelled at downloading lookup file 2");
                                        break;
                                    }
                                }

                                // Counting line terminators gives the row count including the
                                // header: a header plus 100 data rows gives totalLines 101 and a
                                // progress total of 100.
                                LineNumberReader lineNumReader = new LineNumberReader(new FileReader(new File(fileCsvPath)));
                                // skip reads to the end, so getLineNumber then holds the count of
                                // line terminators.
                                lineNumReader.skip(Long.MAX_VALUE);
                                Log.i("FormSynchronizerTask", "downloadLookupFile line count: " + lineNumReader.getLineNumber());
                                int totalLines = lineNumReader.getLineNumber();
                                lineNumReader.close();
                                CsvReader fileCsvTmpReader = new CsvReader(new BufferedReader(
                                        new InputStreamReader(new FileInputStream(new File(fileCsvPath)))));

                                try {
                                    // All inserts for this file run in one transaction, which is
                                    // committed after the loop.
                                    lookupdb.beginTransaction2();
                                    Date start = new Date();
                                    String[] headers1 = null;
                                    int expcount_t = 0;
                                    int insertcount = 0;

                                    while (true) {
                                        int rowNumber = expcount_t + 1;
                                        String[] lines;
                                        if (headers1 != null) {
                                            // After the header, rows are read with a fixed field
                                            // count taken from the header. The header row itself
                                            // is read as it comes.
                                            lines = fileCsvTmpReader.readNextFixed(headers1.length);
                                        } else {
                                            lines = fileCsvTmpReader.readNext();
                                        }

                                        if (lines == null) {
                                            break;
                                        }

                                        // A row whose field count differs from the header is
                                        // skipped but still counted, so row numbers keep matching
                                        // file lines.
                                        if (headers1 != null && headers1.length != lines.length) {
                                            Log.e("FormSynchronizerTask", "downloadLookupFile continue due to record size: " + lines.length + " vs column size" + headers1.length);
                                            expcount_t = rowNumber;
                                            continue;
                                        }

                                        // Decryption runs before the header check, so the column
                                        // names are decrypted too.
                                        if (KeyStoreCrypto.keyFileFlag) {
                                            for (int keylen = 0; keylen < lines.length; ++keylen) {
                                                // decryptHexString is applied to every field when
                                                // keyFileFlag is set, regardless of which columns
                                                // setHeader marked as encrypted.
                                                lines[keylen] = KeyStoreCrypto.getInstance().decryptHexString(lines[keylen]);
                                            }
                                        }

                                        // the first row holds the column names
                                        if (rowNumber == 1) {
                                            // createLookupTable builds "_lookuptemp" with the
                                            // header's columns. The live table is not touched
                                            // until the swap after the loop.
                                            lookupdb.createLookupTable("_lookuptemp", lines);
                                            // The password is replaced only when a non-empty key
                                            // is found; otherwise the one set earlier stays in
                                            // use.
                                            if (hasEncryptionKey(url_str)) {
                                                FormEncryption encryption = FormEncryption.instance;
                                                String encKey = FormEncryption.getSymmetricKey(context, AppUtils.getMdtAccount(context));
                                                Log.i("FormSynchronizerTask", "downloadLookupFile init enc key loaded");
                                                if (encKey != null && !encKey.equals("")) {
                                                    // The key is fetched for the account from
                                                    // getMdtAccount and set on the shared FormEncryption
                                                    // instance, where it stays for later lookups until
                                                    // replaced.
                                                    encryption.cryptoKey = encKey;
                                                }
                                            }
                                            expcount_t = rowNumber;
                                            headers1 = lines;
                                            continue;
                                        }

                                        // Each insert gets the header together with the row.
                                        // insertcount counts only rows for which y returns true,
                                        // so it can be lower than the logged total.
                                        ArrayList newrows = new ArrayList();
                                        newrows.add(headers1);
                                        newrows.add(lines);
                                        if (lookupdb.createLookupRecords("_lookuptemp", newrows)) {
                                            ++insertcount;
                                        }

                                        // Progress goes out every tenth row and on the last line.
                                        // Here expcount_t equals rowNumber - 1, the data rows done
                                        // so far, so row 10 reports 9 of totalLines - 1.
                                        if (rowNumber % 10 == 0 || rowNumber == totalLines) {
                                            publishProgress(new Integer[]{0, 0, 0, 0, expcount_t, totalLines - 1});
                                        }

                                        // Only cancelFlag stops an import mid-file. The temp table
                                        // is dropped and a downloaded CSV deleted, while a manual
                                        // file stays on the device. The loop still falls through
                                        // to b() and c(), and the swap below is skipped.
                                        if (cancelFlag) {
                                            Log.e("FormSynchronizerTask", "downloadLookupFile cancelled at: " + rowNumber);
                                            lookupdb.dropTable("_lookuptemp");
                                            if (!url_t[2].equals("manually")) {
                                                (new File(fileCsvPath)).delete();
                                            }
                                            break;
                                        }
                                        expcount_t = rowNumber;
                                    }

                                    // The header row is excluded from the logged total.
                                    totalLines--;
                                    Log.i("FormSynchronizerTask", "downloadLookupFile createLookupRecords total: " + totalLines + ", created count:" + insertcount);
                                    // The commit also runs after a mid-file cancel, once the temp
                                    // table has been dropped.
                                    lookupdb.commitTransaction();
                                    Date end1 = new Date();
                                    float difference1 = (float) (end1.getTime() - start.getTime());
                                    float seconds1 = difference1 / 1000.0F;
                                    Log.i("ElapseTime", "ELAPSED TIME: insert DB: " + seconds1 + " second(s)");
                                } finally {
                                    // clearCache runs even when reading or inserting throws.
                                    lookupdb.clearCache();
                                }

                                if (!cancelFlag) {
                                    // drop the old lookup table and rename the imported temp table in its place
                                    if (!lookupdb.dropTable(url_t[0]) || !lookupdb.renameTable(url_t[0])) {
                                        Log.e("FormSynchronizerTask", "downloadLookupFile failed dropTable & renameTable: " + url_str);
                                    } else {
                                        // Stores url_t[1] and the CSV's modification time under
                                        // the id in the lookup preference editor. That editor is
                                        // committed after all URLs of this form are done.
                                        lookupCacheDBPref.putString(url_t[0], url_t[1]);
                                        lookupCacheDBPref.putLong(url_t[0] + "_last_modified", (new File(fileCsvPath)).lastModified());
                                        // The init files for each path from getInitSurveyPaths are
                                        // cleared only when AppConstants.isRelease is set.
                                        if (AppConstants.isRelease) {
                                            // Each form path registered for this table has its
                                            // .inixml deleted and its registration removed.
                                            for (String initSurveyMobPath : (Vector<String>) AppUtils.getFormPathsByLookupTable(context, url_t[0])) {
                                                Log.i("FormSynchronizerTask", "downloadLookupFile delete init xml file in path: " + initSurveyMobPath);
                                                if (!initSurveyMobPath.trim().equals("")) {
                                                    // For a path ending in "Survey.xml" this builds
                                                    // INIT_XML_PATH + "Survey.inixml"; j + 1 > 0 only
                                                    // means the path contains a dot.
                                                    int i = initSurveyMobPath.lastIndexOf("/") + 1;
                                                    int j = initSurveyMobPath.lastIndexOf(".");
                                                    if (j + 1 > 0) {
                                                        String initXml = StoragePaths.formlistDir + initSurveyMobPath.substring(i, j) + ".inixml";
                                                        if (!org.raltalor.collect.android.utilities.FileUtils.deleteFile(initXml)) {
                                                            Log.i("FormSynchronizerTask", "downloadLookupFile deleteFile error: " + initXml);
                                                        }

                                                        AppUtils.removeFormPathByLookupTable(context, initSurveyMobPath);
                                                    } else {
                                                        Log.e("FormSynchronizerTask", "downloadLookupFile incorrect path:" + initSurveyMobPath);
                                                    }
                                                }
                                            }
                                        }

                                        // Facings captions are refreshed here only after a
                                        // successful swap, for URLs with facings=true.
                                        if (url.contains("facings=true")) {
                                            LookupUtils.updateFacingsCaptions(context, url, url_t[0]);
                                        }

                                        if (url.contains("podNum")) {
                                            // unzipAndSaveData saved the POD header under "__" +
                                            // id while downloading, and it is copied here to the
                                            // plain id key.
                                            String headers2 = LookupUtils.getPODColumnHeader(context, "__" + url_t[0]);
                                            String lookupName = url_t[0];
                                            Log.i("LookupUtils", "setPODColumnHeader:" + lookupName + "," + headers2);
                                            // This preference file is committed right away, unlike
                                            // the lookup cache editor.
                                            SharedPreferences.Editor podEditor = context.getSharedPreferences("POD_PREFS_COLUMN_HEADER", Context.MODE_PRIVATE).edit();
                                            podEditor.putString(lookupName, headers2);
                                            podEditor.commit();
                                        }
                                    }
                                } else {
                                    Log.e("FormSynchronizerTask", "downloadLookupFile cancelled 1!");
                                }
                            } catch (SocketTimeoutException e) {
                                // SocketTimeoutException and SocketException leave the whole
                                // method through the outer rethrow. Malformed URLs, unknown hosts,
                                // missing files, negative array sizes and Errors only skip this
                                // URL. Any other Exception is rethrown.
                                Log.e("FormSynchronizerTask", "downloadLookupFile SocketTimeoutException !");
                                throw e;
                            } catch (SocketException e) {
                                Log.e("FormSynchronizerTask", "downloadLookupFile SocketException !");
                                throw e;
                            } catch (MalformedURLException e) {
                                Log.e("FormSynchronizerTask", "downloadLookupFile MalformedURLException !");
                            } catch (UnknownHostException e) {
                                Log.e("FormSynchronizerTask", "downloadLookupFile UnknownHostException !");
                            } catch (FileNotFoundException e) {
                                // This includes a CSV missing at the FileReader, for example a
                                // manual lookup whose file is not on the device.
                                Log.e("FormSynchronizerTask", "downloadLookupFile FileNotFoundException !");
                            } catch (NegativeArraySizeException e) {
                                Log.e("FormSynchronizerTask", "downloadLookupFile NegativeArraySizeException !");
                            } catch (Exception e) {
                                Log.e("FormSynchronizerTask", "downloadLookupFile Exception !");
                                e.printStackTrace();
                                throw e;
                            } catch (Error e) {
                                Log.e("FormSynchronizerTask", "downloadLookupFile Error: ");
                                e.printStackTrace();
                            }
                        }
                    } finally {
                        try {
                            // Failures here are ignored so they do not replace an exception
                            // already leaving the try block.
                            lookupdb.close2();
                        } catch (Exception exp) {
                            // ignore it
                        }
                    }
                }
                // Committed even after a cancel, so imports that finished before it keep their
                // preference entries.
                lookupCacheDBPref.commit();

                if (cancelFlag) {
                    Log.e("FormSynchronizerTask", "downloadLookupFile cancelled 2!");
                    break;
                }
            }

            // The sweep runs only when cancelFlag is unset and deleteObsolete is true;
            // isCancelled() alone does not stop it. Every listed file not in filesList is deleted,
            // and a null list skips the sweep.
            if (!cancelFlag && deleteObsolete) {
                // Only visible files are listed, and each listed path missing from filesList is
                // deleted.
                ArrayList listFilePaths = org.raltalor.collect.android.utilities.FileUtils.listVisibleFilePaths(StoragePaths.lookupDir);
                if (listFilePaths != null) {
                    for (String compareFilePath : (ArrayList<String>) listFilePaths) {
                        if (!filesList.contains(compareFilePath)) {
                            File obsoletefile = new File(compareFilePath);
                            if (!obsoletefile.delete()) {
                                android.device.StringHelpers.logDebug("downloadLookupFile failed to delete obsolete file: ", compareFilePath,
                                        "FormSynchronizerTask");
                            } else {
                                android.device.StringHelpers.logDebug("downloadLookupFile delete obsolete file: ", compareFilePath,
                                        "FormSynchronizerTask");
                            }
                        }
                    }
                }
            }
        } catch (Throwable undeclared) {
            // checked exceptions are passed on without being declared
            throw sneakyThrow(undeclared);
        }
    }

	/**
	 * Downloads one page of lookup data as JSON.
	 * The request is repeated when the server answers 401, after refreshing the Firebase token.
	 * @param page - page number, used when no blob index and no next page is given
	 * @param continueBlobIndex - blob index to continue from, or -1
	 * @param nextPage - next page returned by the server, or -1
	 * @param url - the lookup URL
	 * @return the parsed response
	 */
	public final JSONObject downloadLookupFileByPage(int page, int continueBlobIndex, int nextPage, String url) throws JSONException, IOException {
		// upgradeLookupUrl runs before the query values are read, so id and customerKey come from
		// the upgraded URL.
		String downloadUrl = AppUtils.upgradeLookupUrl(url);
		Log.i("FormSynchronizerTask", "downloadLookupFileByPage: Page: " + page + " - downloadUrl: " + downloadUrl);
		Uri uri = Uri.parse(downloadUrl);
		// downloadUrl must contain "?", or substring(0, -1) throws. Only id and customerKey are
		// kept from the original query; the other parameters are fixed here.
		String baseUrl = downloadUrl.substring(0, downloadUrl.indexOf("?")) + "?kind=1"
				+ "&id=" + uri.getQueryParameter("id")
				+ "&cl=1"
				+ "&zipType=GZIP"
				+ "&customerKey=" + uri.getQueryParameter("customerKey")
				+ "&isLoadImmediately=true"
				+ "&mobileKey=" + AppUtils.getMobileKey(this.context);
		String pageUrl;
		// Precedence is the blob index, then the server's next page, then the caller's page. A
		// nextPage of 0 falls back to page.
		if (continueBlobIndex > -1) {
			// For example, continueBlobIndex 5 with nextPage 3 requests cBlobIndex=5. With -1 and
			// 3 it requests page=3. With -1 and 0 it falls back to page.
			pageUrl = baseUrl + "&cBlobIndex=" + continueBlobIndex;
		} else if (nextPage > 0) {
			pageUrl = baseUrl + "&page=" + nextPage;
		} else {
			pageUrl = baseUrl + "&page=" + page;
		}
		// As in createLookupCache, at most two requests are made, and after two 401 replies
		// progress stays at 401.
		int attempt = 1;
		String response;
		do {
			Log.i("FormSynchronizerTask", "downloadLookupFileByPage:New URL: " + pageUrl);
			MultipartRequest request = new MultipartRequest(pageUrl, HttpConnUtil.METHOD.GET);
			if (AppUtils.needsFirebaseToken(pageUrl)) {	// authenticated access
				String authz = AppUtils.getFirebaseAuthentication(this.context);
				request.connection.setRequestProperty("Authorization", authz);
			}
			request.readResponse(200);
			// progress holds the HTTP response code; downloadSequenceLookupFileNew reads it after
			// each call.
			this.progress = request.responseCode;
			// The body is read even on a 401, and the last response is the one parsed. A body that
			// is not JSON throws JSONException to the caller.
			response = request.getResponseText();
			if (this.progress == 401) {
				Log.e("FormSynchronizerTask",
						"downloadLookupFileByPage: Firebase Token is invalid or expired. Refresh Firebase Token and retry. Number of retry time: "
						+ attempt);
				AppUtils.refreshFirebaseToken(this.context);
				attempt++;
			}
		} while (this.progress == 401 && attempt < 3);
		Log.i("FormSynchronizerTask", "downloadLookupFileByPage:ResponseCode: " + this.progress);
		return new JSONObject(response);
	}

	/**
	 * Needs at least seven elements. They are read before the try, so a shorter array throws to
	 * the caller.
	 */
	public final boolean downloadOneForm(String... form){
		String projectGuid = form[0];
		String projectName = form[1];
		String numUser = form[2];
		String formId = form[3];
		String formName = form[4];
		String previewImage = form[5];
		String date = form[6];
		
		boolean ret = false;
		Log.i("FormSynchronizerTask", "downloadOneForm formname: " + formName);
		// download a form and associated files
		addedCount = 0;

		// Built by concatenation, serverUrl always ends with "/formList2" here, so the branch
		// below is always taken. The field keeps this value afterwards.
		this.serverUrl = AppUtils.getDataCenterUrl(this.context) + "/formList2";
		Log.i("FormSynchronizerTask", "downloadOneForm url: " + this.serverUrl);
		try {
			if (this.serverUrl != null && 
					(this.serverUrl.endsWith("formList") || this.serverUrl.endsWith("/formList2"))) {
				// true makes parseNewForms skip addCustomFormShading. A null result means a list
				// page failed.
				ArrayList<String[]> projectForms = collectNewForms(new ArrayList<String[]>(), true);
				if (projectForms==null) {
					// no project found, download the form
					ret = AppUtils.instance.fetchForm(projectName, formId, previewImage);
					Log.i("FormSynchronizerTask", "downloadOneForm " + projectName +" "+ formId + ", " + previewImage + " ret:");
				}
				
				String[] ff = null;

				// Above zero means at least one listed form was queued for download, in this call
				// or an earlier call on the task.
				if (failedCount>0) {
					
					// failed downloading
					String fc[] = null;
					// for each new form element
					for (final String[] f : projectForms) {
						// Entries from collectNewForms hold the project name at index 1 and the
						// form id at index 3, but newForms entries hold them at 0 and 1. With
						// several matches the last one wins.
						if (projectName.equals(f[1]) && 
								formId.equals(f[3])) {
							fc = f.clone();
						}
					}
					for (final String[] f : newForms) {
						if (projectName.equals(f[0]) && 
								formId.equals(f[1])) {
							ff = f.clone();
						}
					}					
					// newForms is cut down to this one entry so downloadLookupFiles sees only this
					// form's lookups.
					if (ff!=null) {
						newForms.clear();
						newForms.add(ff);
						// download the lookup file
						downloadLookupFiles(false);
					}					
					
					// Tries the listed entry first, then fetchForm. If both fail, ret keeps the
					// value from the first attempt.
					if (fc!=null && downloadFile(fc)) {
						// download ok
						ret = true;
					} 
					else if (AppUtils.instance.fetchForm(projectName, formId, previewImage)) {
						ret = true;
					} 
					// otherwise keep the result of the first download attempt
				} 
				else {
					// With nothing queued, the form is fetched by fetchForm directly, and its
					// lookups are refreshed afterwards.
					boolean res = AppUtils.instance.fetchForm(projectName, formId, previewImage);
					Log.i("FormSynchronizerTask", "downloadOneForm 2 " + projectName +" "+ formId + ", " + previewImage + " ret: " + res);
					ret = res;
					
					// for each new form element
					for (final String[] f : newForms) {
						if (projectName.equals(f[0]) && 
								formId.equals(f[1])) {
							// get project and form
							ff = f.clone();
						}
					}
					if (ff!=null) {
						newForms.clear();
						newForms.add(ff);
						// download the lookup file
						downloadLookupFiles(false);
					}					
				}
			}
		} catch (OutOfMemoryError e){
			e.printStackTrace();
			ret = false;
		} catch (Exception e){
			e.printStackTrace();
			ret = false;
		}
		Log.i("FormSynchronizerTask", "downloadOneForm ret: " + ret);
		return ret;
	}

	/**
	 * Download a lookup, given its lookup ID.
	 * Loads the project's form list pages first, to find the lookup URL.
	 * @param lookupIds - the lookup ID is the first element
	 * @return true when the lookup URL was found and the lookup download was started
	 */
	public final boolean downloadOneLookup(String... lookupIds) {
		String lookupId = lookupIds[0];
		boolean ret = false;
		Log.i("FormSynchronizerTask", "downloadOneLookup lookupId: " + lookupId);
		this.addedCount = 0;

		this.serverUrl = AppUtils.getDataCenterUrl(this.context) + "/formList2";
		Log.i("FormSynchronizerTask", "downloadOneLookup url: " + this.serverUrl);
		try {
			int n = 0, resp;
			do {
				// Reset before each page; getLookupUrl sets it again when that page's forms
				// element has continue="true". A non-200 page ends the search with false.
				bContinue = false;
				// Each page overwrites formsynclist.xml, which getLookupUrl then reads.
				resp = downloadFormListPage(n, this.serverUrl);	// get the form list page n
				Log.i("FormSynchronizerTask", "downloadOneLookup downloadFormListN ResponseCode:" + resp + ", count:" + n);
				if(resp != 200){
					return false;
				}
				String lookupUrl = getLookupUrl(lookupId);
				if(lookupUrl!=null && !lookupUrl.isEmpty()) { // got lookup URL
					this.newForms = new ArrayList<String []>();
					// The lookup URL goes at index 2 and the first two entries are left empty.
					this.newForms.add(new String[] { "", "", lookupUrl });
					// false skips the obsolete sweep, which would otherwise delete every visible
					// lookup file that this one URL does not name.
					this.downloadLookupFiles(false);
					ret = true;
					break;
				}
				n++;
			} while(bContinue);	// next page if continue flag set
		} catch (OutOfMemoryError e){
			e.printStackTrace();
			ret = false;
		} catch (Exception e){
			e.printStackTrace();
			ret = false;
		}
		Log.i("FormSynchronizerTask", "downloadOneLookup ret: " + ret);
		return ret;
	}

	/**
	 * Downloads a lookup page by page into a temporary file,
	 * then renames the temporary file to the lookup csv file.
	 *
	 * @param url - the lookup URL
	 * @param id - the lookup ID (file name)
	 * @return response code
	 * @throws InterruptedException
	 */
	public final int downloadSequenceLookupFileNew(String url, String id) throws InterruptedException, JSONException {
		int resp = 200;
		boolean moreRecord = false;
		JSONObject result = null;
		int continueIndex = -1;// set -1 when first load
		int continueBlobIndex = -1; // set -1 when first load
		int nextPage = -1; // set -1 when first load
        Log.i("FormSynchronizerTask", "downloadSequenceLookupFileNew START - url: "+url);
        // Pages are appended to <id>.tmp and renamed to <id>.csv only at the end, so the live CSV
        // is only ever replaced whole, by that rename.
        String mainFilePath = StoragePaths.lookupDir + id + ".csv";
        String tempFileLk = StoragePaths.lookupDir+id+".tmp";

        // Deleted first so this download starts from an empty temp file.
        File fileTmp = new File(tempFileLk);
        if(fileTmp.exists())
            if(!fileTmp.delete())  Log.i("FormSynchronizerTask", "downloadSequenceLookupFileNew file not exist or delete error :"+fileTmp.getAbsolutePath());
		int pageNum = 0;
		boolean mustCreateNewCache = false;

		try{
            // create the lookup folder if it does not exist
            org.raltalor.collect.android.utilities.FileUtils.ensureDirectory(StoragePaths.lookupDir);

            // Up to four attempts are made. A non-200 from createLookupCache retries. A
            // mustCreateNewCache reply also retries, and every later createLookupCache call asks
            // for a new cache. An exception on the fourth attempt is passed on to the outer catch.
            for(int i=0;i<4;i++){
                try{
                    Log.i("FormSynchronizerTask", "downloadSequenceLookupFileNew Create Cache For Download : "+(i+1)+" time(s)");
                    resp = createLookupCache(url, mustCreateNewCache);
                    // A non-200 cache reply leads to another attempt. When not cancelled, four
                    // such replies leave result null and the temp file absent, so the method ends
                    // with -1.
                    if (resp != 200) continue;

                    Log.i("FormSynchronizerTask", "downloadSequenceLookupFileNew START STEP 2 :");
                    // The first page is requested with page 0 and both continuation values at -1.
                    result = downloadLookupFileByPage(pageNum, continueBlobIndex, nextPage, url);
                    // downloadLookupFileByPage has set progress to the page's HTTP code.
                    resp = progress;
                    if(result.has("mustCreateNewCache"))
                        if(result.getBoolean("mustCreateNewCache")) {
                            // the cache has to be created again, retry
                            mustCreateNewCache=true;
                            continue;
                        }
                    break;
                }
                catch (Exception ex){
                    Log.i("FormSynchronizerTask", "downloadSequenceLookupFileNew exception with resp:" + progress+", retry:"+(i));
                    // An exception on any of the first three attempts is logged, and the next
                    // attempt starts.
                    if(i == 3) throw ex;
                }
            }


            if (resp == 200 && result != null){
				Log.i("FormSynchronizerTask", "downloadSequenceLookupFileNew START STEP 2 :");
			    // A reply without MoreRecord skips the loop, and its data is written by the step
			    // after the loop.
			    if(result.has("MoreRecord")){ moreRecord = result.getBoolean("MoreRecord"); } // get 1st moreRecord flag
                Log.i("FormSynchronizerTask", "downloadSequenceLookupFileNew moreRecord :"+moreRecord);
                // Continuation values are overwritten only when present, so a value from an
                // earlier page is reused when a later page omits it.
                while (moreRecord  ) {
					if(result.has("ContinueIndex")){
                        continueIndex = result.getInt("ContinueIndex");
                    }
                    if(result.has("ContinueBlobIndex")){
                        continueBlobIndex = result.getInt("ContinueBlobIndex");
                    }
                    if(result.has("nextPage")){
                        nextPage = result.getInt("nextPage");
                    }
                    Log.i("FormSynchronizerTask", "downloadSequenceLookupFileNew: "+"continueIndex = "+continueIndex +" continueBlobIndex = "+continueBlobIndex+" nextPage = "+nextPage);

                    // Each chunk of the page is gunzipped and appended to the temp file.
                    // unzipAndSaveData writes the CSV header only while that file is still empty.
                    ArrayList<byte[]> dataList = getLookupDataFromJson(result);
                    if(dataList.isEmpty()) {
                        Log.i("FormSynchronizerTask", "downloadSequenceLookupFileNew: "+"Date is Empty");
                        // An empty page is requested again after 10 seconds from the same
                        // position, and pageNum is not advanced.
                        Thread.sleep(10000);
                        result = downloadLookupFileByPage(pageNum, continueBlobIndex, nextPage, url);
                        // resp then holds the HTTP code of the retried page.
                        resp = progress;
                    }else{
                        int dataSize= dataList.size();
                        Log.i("FormSynchronizerTask", "downloadSequenceLookupFileNew: "+"dataSize " + dataSize);

                        for(int i=0; i<dataSize; i++){
                            // resp keeps only the last write's code and is then replaced by the
                            // next page's HTTP code.
                            resp = unzipAndSaveData(dataList.get(i), tempFileLk, id, url.contains("podNum"));
                        }
                        // pageNum matters only when neither a ContinueBlobIndex nor a positive
                        // nextPage has been received.
                        pageNum++;
                        result = downloadLookupFileByPage(pageNum, continueBlobIndex, nextPage, url);
                        resp = progress;
                    }
                    // A page without MoreRecord ends the loop.
                    if(result.has("MoreRecord")) moreRecord = result.getBoolean("MoreRecord");
                    else moreRecord = false;
                    Log.i("FormSynchronizerTask", "downloadSequenceLookupFileNew moreRecord (while loop) :"+moreRecord);
                }
				// When the loop ends, result holds the final page, whose MoreRecord is false and
				// which has not been written yet, so it is saved here. When the first reply has no
				// MoreRecord at all, this saves the only page.
				ArrayList<byte[]> dataList = getLookupDataFromJson(result);
				if(dataList.isEmpty()) {
					Log.e("FormSynchronizerTask", "downloadSequenceLookupFileNew Data is Null finish download");
				}else{
					for(int i=0; i<dataList.size(); i++){
						resp = unzipAndSaveData(dataList.get(i), tempFileLk, id, url.contains("podNum"));
					}
				}

            }
            // On cancel the temp file is left as it is and the csv is untouched. An empty temp
            // file gives -1 and keeps the old csv; the csv is replaced only by a successful
            // rename.
            if (!cancelFlag){
                // For example, three pages of 100 rows each leave a header and 300 rows in
                // <id>.tmp, which is then renamed to <id>.csv.
                fileTmp = new File(tempFileLk);
                if (fileTmp.length()<=0){
                    resp = -1;
                    Log.e("FormSynchronizerTask", "downloadSequenceLookupFileNew file empty !");
                }else{
                    // rename to normal lookup file
                    File newName = new File(mainFilePath);
                    if (fileTmp.renameTo(newName)==false){
                        Log.e("FormSynchronizerTask", "downloadSequenceLookupFileNew rename file error");
                        // This exception reaches the catch below, where resp is not 2001, so it is
                        // rethrown to the caller.
                        throw new Exception("downloadSequenceLookupFileNew rename file error !");
                    }
                }
            }
		} catch (Exception e){
			Log.e("FormSynchronizerTask", "downloadSequenceLookupFileNew error :");
			e.printStackTrace();
			// Only a resp of 2001 lets an exception end the method normally, returning 2001; any
			// other code ends in a throw.
			if (resp!= 2001 ) throw sneakyThrow(e);
		}

        com.obvovan.ptouch.sdk.printdemo.SharedHelpers.logInfoValueFirst(resp, "downloadSequenceLookupFileNew END Response code:", "FormSynchronizerTask");
		return resp;
	}

	/**
	 * Runs on the main thread after cancel(), in place of onPostExecute, as AsyncTask does. It
	 * reports the cancel to the server and hands the listener a list holding only "-1".
	 */
	@Override
	public final void onCancelled() {
		synchronized (this) {
			sendDeviceCancelUpdate();
			if (this.listener != null) {
				ArrayList<String> result = new ArrayList<String>();
				result.add("-1");	// cancel marker
				((StartUpSignUpActivity)this.listener).onFormListResult(result);
			}
		}
	}
	
	/**
	 * Delivers the list from syncForms to the listener. With no listener set, the result and any
	 * cancel update are dropped.
	 */
	@Override
	public final void onPostExecute(Object resultObject) {
		ArrayList result = (ArrayList) resultObject;
		synchronized (this) {
			if (this.listener != null){
				// The cancel update goes out before the result is delivered.
				if (isCancelled() || cancelFlag) 
					sendDeviceCancelUpdate();
				((StartUpSignUpActivity)this.listener).onFormListResult(result);
			}
		}
	}

	@Override
	public final void onProgressUpdate(Object[] progressParam) {
		synchronized (this) {
			if (this.listener != null) {
				// The arrays come from this class: two entries from the form download loop, four
				// from dispatch and six from the lookup import.
				Integer[] progress = (Integer[]) progressParam;
				// The array length picks the target: 2 for forms, 4 using elements 2 and 3, 1 to
				// show progress. Any other length reads elements 4 and 5, so it needs at least
				// six.
				if(progress.length == 2) {	// update forms count and progress
					((StartUpSignUpActivity) this.listener).updateFormProgress(progress[0], progress[1]);
				} 
				else if(progress.length == 4){	// update data cache count and progress
					((StartUpSignUpActivity) this.listener).updateRecordProgress(progress[2], progress[3]);
				} 
				else if(progress.length == 1){
					// Only this branch checks the type; the other branches cast directly, so
					// listener must be a StartUpSignUpActivity.
					if (this.listener instanceof StartUpSignUpActivity)
						((StartUpSignUpActivity) this.listener).showBayadaUpdateProgress();
				} 
				else {
					((StartUpSignUpActivity) this.listener).updateLookupProgress(progress[4], progress[5]);
				}
			}
		}
	}
	
	/**
	 * Get the lookup data URL, given a lookup ID. Scans from top to bottom
	 * @param lookupId - the lookup ID (filename)
	 * @return the URL for download, or empty string
	 */
	public final String getLookupUrl(String lookupId) {
		// Returns the first URL, scanning forms in order, whose first query value equals lookupId.
		// As a side effect it sets bContinue from the page's forms element.
		String lookupUrl = "";
		Log.i("FormSynchronizerTask", "getLookupUrl lookupId:" + lookupId);

		// This is the file that downloadFormListPage wrote last, so it holds only the page just
		// fetched.
		File formList = new File(StoragePaths.formlistDir + "formsynclist.xml");	// local formList file
		if (formList.exists()) {
			Document doc = null;
			try {
				DocumentBuilderFactory factory = DocumentBuilderFactory.newInstance();
				DocumentBuilder builder = factory.newDocumentBuilder();
				doc = builder.parse(formList);
			} catch (Exception e) {
				e.printStackTrace();
				doc = null;
			}
			
			if (doc != null) {
				
				NodeList listElements = doc.getElementsByTagName("forms");
				// - Read the <forms continue="true" parts
				NamedNodeMap nm = listElements.item(0).getAttributes();
				if (nm.getNamedItem("continue")!=null) {
					String cont = nm.getNamedItem("continue").getNodeValue();
					if ("true".equals(cont)) {
						// Only ever set to true here; downloadOneLookup clears it before each
						// page.
						this.bContinue = true;
					}
					com.obvovan.ptouch.sdk.printdemo.SharedHelpers.logDebugAppended(new StringBuilder("getLookupUrl bContinue:"), this.bContinue, "FormSynchronizerTask");
				}

				// the NodeList for <form
				NodeList listElementsForm = doc.getElementsByTagName("form");
				int len = listElementsForm.getLength();
				for (int i = 0;  i < len; i++) {
					// An error in one form is logged and scanning goes on with the next form. A
					// URL parameter without "=" skips the rest of that form's URLs.
					try {
						// Get the attributes of a <form>
						NamedNodeMap attrs = listElementsForm.item(i).getAttributes();
						// - Read the lookupUrls attribute
						String lookupUrls = "";	// array of lookup URLs
						if (attrs.getNamedItem("lookupUrls")!=null) {
							lookupUrls = attrs.getNamedItem("lookupUrls").getNodeValue();
						}
	
						if (lookupUrls != null && lookupUrls.isEmpty() == false) {
							String x[] = lookupUrls.split(",");	// comma separated list of lookup urls
							// Reassigning x inside the loop does not change this iteration, which
							// keeps the original comma-split array. Only the value of the first
							// query parameter is compared, whatever its key: for
							// "…?id=abc&customerKey=k" the value checked is "abc".
							for (String u : x) {
								// Pattern.quote makes "?" literal, since split takes a regular
								// expression.
								String p[] = u.split(Pattern.quote("?"));	// first part before ? is the url
								// Only URLs with exactly one "?" are checked.
								if (p.length == 2) {	// there are params
									String u2 = p[1];	// the url parameters
									x = u2.split("&");	// each param separated with &
									x = x[0].split("=");	// key and value separated with =
									if (x[1].trim().equals(lookupId)) {	// desired lookupId found
										// The trimmed full URL is returned at the first match, and
										// later forms are not scanned.
										lookupUrl = u.trim();	// save full lookup url
										Log.i("FormSynchronizerTask", "getLookupUrl lookupUrl:" + lookupUrl);
										return lookupUrl;	// full lookup url found
									}
								}
								
							}
						}
					} catch (Exception e) {
						e.printStackTrace();
						Log.e("FormSynchronizerTask", "getLookupUrl error at " + i);
					}
				}	// end for
			}
		}
		android.device.StringHelpers.logDebug("getLookupUrl lookupUrl:", lookupUrl, "FormSynchronizerTask");
		return lookupUrl;
	}

    public final boolean hasEncryptionKey(String key) {
        // True once setHeader has stored a list for this key, even one built from an empty
        // Encryptions value.
        return this.lookupCache.get(key) != null;
    }

    /**
     * Called with a download's response headers. It remembers the Encryptions list and the lookup
     * key from Content-Disposition across entries. Once both are known, whichever came second, it
     * stores them in lookupCache, saves them as JSON in "LookupEncryptedColumnsPref" and stops
     * scanning.
     */
    @Override
    public final void setHeader(Map header) {
        String[] encryptions = null;
        String lookupKey = "";
        String key;
        String valueStr;
        List<String> vList;
        Iterator iter = header.entrySet().iterator();
        while (iter.hasNext()) {
            Map.Entry entry = (Map.Entry) iter.next();
            key = (String) entry.getKey();
            vList = (List) entry.getValue();
            valueStr = "";
            for (Iterator iterator = vList.iterator(); iterator.hasNext(); ) {
                String v = (String) iterator.next();
                valueStr = android.device.StringHelpers.suffixed(valueStr, v);
            }

            if ("Encryptions".equals(key)) {
                Log.d("FormSynchronizerTask", "setHeader Encryptions:" + valueStr);
                // An empty Encryptions value splits to [""]. lookupCache still stores it, but the
                // preference check below does not save it.
                encryptions = valueStr.split(",");
            } else if ("Content-Disposition".equals(key)) {
                int s = valueStr.indexOf("\"") + 1;
                int e = valueStr.indexOf(".");
                // The key is the text between the first quote and the first dot, so
                // filename="cust_lk.csv" gives "cust_lk". A value without a dot makes substring
                // throw.
                lookupKey = valueStr.substring(s, e);

                android.device.StringHelpers.logInfo("setHeader Content-Disposition:", lookupKey, "FormSynchronizerTask");
            }
            if (!lookupKey.equals("") && encryptions != null) {
                this.lookupCache.put(lookupKey, Arrays.asList(encryptions));
                // persist the encrypted columns of this lookup
                List list = Arrays.asList(encryptions);
                SharedPreferences.Editor editor = this.context
                        .getSharedPreferences("LookupEncryptedColumnsPref", Context.MODE_PRIVATE).edit();
                // For example, a valueStr of "col2,col5" is saved as ["col2","col5"] under the
                // lookup key.
                String jsonText = new JSONArray(list).toString();
                android.device.StringHelpers.logInfo("saveEncryptedColumns lookupKey:", lookupKey, ", jsonText:", jsonText, "CommonUtils");
                if (jsonText != null && (!jsonText.equals("") && !jsonText.equals("[\"\"]"))) {
                    editor.putString(lookupKey, jsonText);
                    editor.commit();
                }
                break;
            }
        }
    }

    @Override
    public final void setResponseCode(int code) {
        // Called by download helpers that were given this task as their listener. The code
        // overwrites whatever downloadLookupFileByPage stored.
        this.progress = code;
    }
    /**
     * Parses the saved form-list page. For each form it stores layout, paid and retrieve settings,
     * appends {projectId, formId, lookupUrls, formKey} to newForms, and returns ten-element rows
     * for forms that are new or have a changed version. Rows follow downloadFile's order, with
     * "new version" at index 6 marking an update and the stored path at index 4. A missing or
     * unparsable file yields an empty list.
     */
    public final ArrayList<String[]> parseNewForms(boolean isDownloadOneForm) {
        // This local list shadows the field formList, so rows go only to the returned list, and
        // isProjectMatch still reads the field.
        ArrayList<String[]> formList = new ArrayList<>();
        Log.i("FormSynchronizerTask", "getNewForm isDownloadOneForm:" + isDownloadOneForm);
        File formSyncFile = new File(android.device.StringHelpers.appendToString(new StringBuilder(), StoragePaths.formlistDir, "formsynclist.xml"));
        if (formSyncFile.exists()) {
            FileDbAdapter fda = new FileDbAdapter(context);
            fda.open();
            try {
                Document doc = null;

                try {
                    DocumentBuilderFactory docFac = DocumentBuilderFactory
                            .newInstance();
                    DocumentBuilder docBuilder = docFac
                            .newDocumentBuilder();
                    doc = docBuilder.parse(formSyncFile);
                } catch (Exception e) {
                    e.printStackTrace();
                }

                if (doc != null) {
                    // A file without a forms element throws here, outside the per-form try. The
                    // finally block still closes the adapter.
                    NamedNodeMap mAttributes = doc.getElementsByTagName("forms").item(0).getAttributes();
                    if (mAttributes.getNamedItem("continue") != null) {
                        if ("true".equals(mAttributes.getNamedItem("continue").getNodeValue())) {
                            bContinue = true;
                        }

                        Log.i("FormSynchronizerTask", "getNewForm bContinue:" + bContinue);
                    }

                    final NodeList roots = doc.getElementsByTagName("form");

                    int formCount = roots.getLength();
                    Log.i("FormSynchronizerTask", "getNewForm formCount:" + formCount);
                    // first delete all files of type form_pending
                    fda.baseAdapter.deleteDb("files", "type='form_pending'", null);

                    for (int i = 0; i < formCount; i++) {
                        try {
                            NamedNodeMap formAttributes = roots.item(i).getAttributes();

                            // These five attributes are required. A form missing any of them
                            // throws, is logged by the catch at the bottom and is skipped.
                            String formServerURL = formAttributes.getNamedItem("url").getNodeValue();
                            String projectId = formAttributes.getNamedItem("projectId").getNodeValue();
                            String projectName = formAttributes.getNamedItem("projectName").getNodeValue();

                            String formId = formAttributes.getNamedItem("formId").getNodeValue();
                            String formKey = formAttributes.getNamedItem("formKey").getNodeValue();

                            // custom layout
                            if (formAttributes.getNamedItem("formIconUrl") != null && formAttributes.getNamedItem("formIconText") != null) {
                                String formIconUrl = formAttributes.getNamedItem("formIconUrl").getNodeValue();
                                String iconText = formAttributes.getNamedItem("formIconText").getNodeValue();

                                String iconColor = "";
                                if (formAttributes.getNamedItem("formIconColor") != null) {
                                    iconColor = formAttributes.getNamedItem("formIconColor").getNodeValue();
                                }
                                if (formKey != null && !formKey.equals("") && formIconUrl != null && iconColor != null && iconText != null) {
                                    CustomLayoutUtils.getInstance().addCustomFormLayout(formKey, formIconUrl, iconText, iconColor);
                                }
                            }

                            String lookupURL = "";
                            String podURL = "";
                            String isShadedheadings = "";
                            String textColor = "";
                            String headingColor = "";
                            String isShadedRow = "";
                            String rowTextColor = "";
                            String rowColor = "";
                            String isBorderAroundHeading = "";
                            String isRemoveBorderAroundAnswer = "";

                            String isButtonShades = "";
                            String buttonShadesColor = "";
                            String buttonTextColor = "";
                            String activeButtonTextColor = "";
                            String labelShading = "";
                            String labelLineColor = "";
                            String labelHeadingColor = "";
                            String labelTextColor = "";
                            String answerColor = "";
                            String answerBGColor = "";
                            String activeBoxColor = "";

                            if (formAttributes.getNamedItem("isShadedheadings") != null)
                                isShadedheadings = formAttributes.getNamedItem("isShadedheadings").getNodeValue();
                            if (formAttributes.getNamedItem("textColor") != null)
                                textColor = formAttributes.getNamedItem("textColor").getNodeValue();
                            if (formAttributes.getNamedItem("headingColor") != null)
                                headingColor = formAttributes.getNamedItem("headingColor").getNodeValue();
                            if (formAttributes.getNamedItem("isShadedRow") != null)
                                isShadedRow = formAttributes.getNamedItem("isShadedRow").getNodeValue();
                            if (formAttributes.getNamedItem("rowTextColor") != null)
                                rowTextColor = formAttributes.getNamedItem("rowTextColor").getNodeValue();
                            if (formAttributes.getNamedItem("rowColor") != null)
                                rowColor = formAttributes.getNamedItem("rowColor").getNodeValue();
                            if (formAttributes.getNamedItem("isBorderAroundHeading") != null)
                                isBorderAroundHeading = formAttributes.getNamedItem("isBorderAroundHeading").getNodeValue();
                            // The value is inverted: "true" is stored as "false", and any other
                            // value, such as "false" or "yes", as "true". Without the attribute it
                            // stays "".
                            if (formAttributes.getNamedItem("isRemoveBorderAroundAnswer") != null) {
                                String strRemove = formAttributes.getNamedItem("isRemoveBorderAroundAnswer").getNodeValue();
                                if (strRemove != null && strRemove.equals("true")) {
                                    strRemove = "false";
                                } else {
                                    strRemove = "true";
                                }

                                isRemoveBorderAroundAnswer = strRemove;
                            }

                            if (formAttributes.getNamedItem("isButtonShades") != null)
                                isButtonShades = formAttributes.getNamedItem("isButtonShades").getNodeValue();
                            if (formAttributes.getNamedItem("buttonShadesColor") != null)
                                buttonShadesColor = formAttributes.getNamedItem("buttonShadesColor").getNodeValue();
                            if (formAttributes.getNamedItem("buttonTextColor") != null)
                                buttonTextColor = formAttributes.getNamedItem("buttonTextColor").getNodeValue();
                            if (formAttributes.getNamedItem("activeButtonTextColor") != null)
                                activeButtonTextColor = formAttributes.getNamedItem("activeButtonTextColor").getNodeValue();
                            if (formAttributes.getNamedItem("labelShading") != null)
                                labelShading = formAttributes.getNamedItem("labelShading").getNodeValue();
                            if (formAttributes.getNamedItem("labelLineColor") != null)
                                labelLineColor = formAttributes.getNamedItem("labelLineColor").getNodeValue();
                            if (formAttributes.getNamedItem("labelHeadingColor") != null)
                                labelHeadingColor = formAttributes.getNamedItem("labelHeadingColor").getNodeValue();
                            if (formAttributes.getNamedItem("labelTextColor") != null)
                                labelTextColor = formAttributes.getNamedItem("labelTextColor").getNodeValue();
                            if (formAttributes.getNamedItem("answerColor") != null)
                                answerColor = formAttributes.getNamedItem("answerColor").getNodeValue();
                            if (formAttributes.getNamedItem("answerBGColor") != null)
                                answerBGColor = formAttributes.getNamedItem("answerBGColor").getNodeValue();
                            if (formAttributes.getNamedItem("activeBoxColor") != null)
                                activeBoxColor = formAttributes.getNamedItem("activeBoxColor").getNodeValue();

                            // These three settings are stored at once under formKey plus a suffix,
                            // also when downloading a single form.
                            if (formAttributes.getNamedItem("activeTextColor") != null) {
                                String activeTextColor = formAttributes.getNamedItem("activeTextColor").getNodeValue();
                                CustomLayoutUtils.getInstance().setCustomColor(context, formKey + "_activeTextColor", activeTextColor);
                            }

                            if (formAttributes.getNamedItem("buttonBorderColor") != null) {
                                String buttonBorderColor = formAttributes.getNamedItem("buttonBorderColor").getNodeValue();
                                CustomLayoutUtils.getInstance().setCustomColor(context, formKey + "_buttonBorderColor", buttonBorderColor);
                            }

                            if (formAttributes.getNamedItem("btnRoundedCorners") != null) {
                                String btnRoundedCorners = formAttributes.getNamedItem("btnRoundedCorners").getNodeValue();
                                CustomLayoutUtils.getInstance().setCustomBoolean(context, formKey + "_buttonRoundedCorner", btnRoundedCorners);
                            }

                            // Shading is skipped when downloading one form, so that path leaves
                            // the stored shading as it was.
                            if (!isDownloadOneForm) {
                                CustomLayoutUtils.getInstance().addCustomFormShading(formKey,
                                        isShadedheadings,
                                        textColor,
                                        activeBoxColor,
                                        headingColor,
                                        isShadedRow,
                                        rowTextColor,
                                        rowColor,
                                        isBorderAroundHeading,
                                        isRemoveBorderAroundAnswer,
                                        isButtonShades,
                                        buttonShadesColor,
                                        buttonTextColor,
                                        activeButtonTextColor,
                                        labelShading,
                                        labelLineColor,
                                        labelHeadingColor,
                                        labelTextColor,
                                        answerColor,
                                        answerBGColor);
                            }

                            if (formAttributes.getNamedItem("lookupUrls") != null) {
                                lookupURL = formAttributes.getNamedItem("lookupUrls").getNodeValue();
                            }

                            if (formAttributes.getNamedItem("podUrls") != null) {
                                podURL = formAttributes.getNamedItem("podUrls").getNodeValue();
                                // podUrls is appended after a comma even when lookupUrls was
                                // absent, which gives a list that starts with a comma.
                                lookupURL = lookupURL + "," + podURL;

                                Log.i("FormSynchronizerTask", "getNewForm lookupUrls + podUrls:" + lookupURL);
                            }

                            String recordName = "";
                            // record name
                            if (formAttributes.getNamedItem("recordName") != null) {
                                recordName = formAttributes.getNamedItem("recordName").getNodeValue();
                            }
                            if (formAttributes.getNamedItem("hasPaidCtrl") != null) {
                                String hasPaid = formAttributes.getNamedItem("hasPaidCtrl").getNodeValue();
                                AppUtils.getInstance().setPaidStatus(context, formKey, hasPaid);
                            } else {
                                Log.i("FormSynchronizerTask", "getNewForm key:" + formKey + " has no flag hasPaidCtrl");
                                // A form without hasPaidCtrl is saved as "false", so any earlier
                                // value for the key is overwritten.
                                AppUtils.getInstance().setPaidStatus(context, formKey, "false");
                            }

                            if (formAttributes.getNamedItem("allowRetrieve") != null) {
                                String allowRetrieve = formAttributes.getNamedItem("allowRetrieve").getNodeValue();
                                AppUtils.getInstance().setAllowRetrieve(context, formKey, allowRetrieve);
                            }

                            String customSeqNo = "";
                            if (formAttributes.getNamedItem("customSeqNo") != null) {
                                customSeqNo = formAttributes.getNamedItem("customSeqNo").getNodeValue();
                            }

                            String gps = "";

                            Node node = roots.item(i);

                            // The form element's text content becomes index 4 of a new-form row,
                            // which downloadFile uses as the file name.
                            if (node.getChildNodes().getLength() > 0) {
                                for (int j = 0; j < node.getChildNodes().getLength(); j++) {
                                    gps = gps + node.getChildNodes().item(j).getNodeValue();
                                }
                            }

                            if (projectId != null && !projectId.equals("")) {
                                if (formId != null && !formId.equals("")) {
                                    // Every form with a project and form id goes into newForms,
                                    // downloaded or not, so its lookups are considered in every
                                    // sync.
                                    this.newForms.add(new String[]{projectId, formId, lookupURL, formKey});
                                    Cursor formCursor = fda.fetchFileByFormKey(projectId, formId, formKey);

                                    try {
                                        if (this.context instanceof Activity) {
                                            ((Activity) this.context).startManagingCursor(formCursor);
                                        }
                                        if (formCursor.getCount() == 0) {
                                            // add a new form
                                            String formVersion = "";
                                            // The version is everything after "version=", found
                                            // case-insensitively: "…&version=7" gives "7", while
                                            // "…&version=7&x=1" gives "7&x=1".
                                            if (formServerURL.toLowerCase().indexOf("version=") != -1) {
                                                formVersion = formServerURL
                                                        .substring(formServerURL.toLowerCase().indexOf("version=") + 8);
                                            }

                                            String[] row1 = null;
                                            // With checkProjectAccess, only matching projects get
                                            // a row, but a pending form is recorded for every new
                                            // form.
                                            if (checkProjectAccess) {
                                                if (isProjectMatch(projectId, projectName)) {
                                                    row1 = new String[]{formServerURL, projectId, projectName, formId,
                                                            gps, formKey, "", formVersion, recordName, customSeqNo};
                                                    formList.add(row1);
                                                }
                                                fda.createPendingForm(formId, gps, projectId, projectName);
                                            } else {
                                                row1 = new String[]{formServerURL, projectId, projectName, formId, gps,
                                                        formKey, "", formVersion, recordName, customSeqNo};
                                                formList.add(row1);
                                            }
                                        } else {
                                            // update project_name
                                            String newestProjectName = projectName;
                                            String oldProjectName = formCursor
                                                    .getString(formCursor.getColumnIndex("project_name"));
                                            // A changed project name is written for the whole
                                            // project through updateFormProjectName.
                                            if (!newestProjectName.equals(oldProjectName)) {
                                                // the oldProjectName is null or
                                                // not equals
                                                int count = fda.updateFormProjectName(projectId, projectName);
                                                Log.i("FormSynchronizerTask",
                                                        "updateProjectName: " + projectName + ", count :" + count);
                                            }

                                            String oldVersion = formCursor
                                                    .getString(formCursor.getColumnIndex("form_version"));
                                            String fileName = formCursor.getString(formCursor.getColumnIndex("_id"));

                                            if (formServerURL.toLowerCase().indexOf("version=") != -1) {
                                                String newVersion = formServerURL.substring(
                                                        formServerURL.toLowerCase().indexOf("version=") + 8);
                                                // A version that differs from the stored one queues
                                                // the form again, with the stored path at index 4.
                                                if (!newVersion.equals(oldVersion)) {
                                                    // have new form version
                                                    String formPath = formCursor
                                                            .getString(formCursor.getColumnIndex("path"));
                                                    String oldMd5 = formCursor
                                                            .getString(formCursor.getColumnIndex("hash"));
                                                    Log.i("FormSynchronizerTask", "getNewForm: hash: " + oldMd5);
                                                    if (checkProjectAccess) {
                                                        if (isProjectMatch(projectId, projectName)) {
                                                            String[] row = new String[]{formServerURL, projectId,
                                                                    projectName, formId, formPath, formKey, "",
                                                                    newVersion, recordName, customSeqNo};
                                                            formList.add(row);
                                                        }

                                                        fda.createPendingForm(formId, formPath, projectId, projectName);
                                                    } else {
                                                        // "new version" at index 6 makes downloadFile
                                                        // replace the file at that path instead of adding a
                                                        // new one.
                                                        String[] row = new String[]{formServerURL, projectId,
                                                                projectName, formId, formPath, formKey, "new version",
                                                                newVersion, recordName, customSeqNo};
                                                        formList.add(row);
                                                    }
                                                }
                                            }

                                            // update record name
                                            if (!recordName.equals(formCursor
                                                    .getString(formCursor.getColumnIndex("form_record_name")))) {
                                                int count = fda.updateFormRecordName(projectId, formId, formKey, recordName);
                                                Log.i("FormSynchronizerTask",
                                                        "updateRecordName: " + recordName + ", count :" + count);
                                            }
                                            //讓它一定會被更新
                                            fda.updateCustomSeqNoByForm(projectId, formId, formKey, customSeqNo);
                                        }
                                        if (this.context instanceof Activity) {
                                            ((Activity) this.context).stopManagingCursor(formCursor);
                                        }
                                    } finally {
                                        formCursor.close();
                                    }
                                }
                            }
                        } catch (Exception e) {
                            e.printStackTrace();
                            Log.e("FormSynchronizerTask", "Loading form error at " + i);
                        }
                    }
                }
            } finally {
                fda.close2();
            }
        }
        return formList;
    }

    public static final int RESULT_CODE = 0;

    /**
     * Removes the "Cancel In Update" preference and sets "Cancelled Update" to an empty string.
     * When the network is up, it sends a cancel request carrying the encoded device id or "-1",
     * the caregiver id and a timestamp. The request runs on a new thread, and its reply is written
     * to sendDeviceCancelUpdate.xml in appPath.
     */
    public final void sendDeviceCancelUpdate(){
        AppUtils.logStackTrace("sendAcmeDeviceCancelUpdate");
        //clear cancel update flag
        AppUtils.instance.removePreference(context, "Cancel In Update");
        AppUtils.instance.putPreference(context, "Cancelled Update", "");

        //send sendDeviceCancelUpdate message while isNetworkAvailable
        if (AppUtils.isNetworkAvailable(context)) {
            Log.d("FormSynchronizerTask", "sendAcmeDeviceCancelUpdate");
            try {

                FileUtils.ensureDirectory(StoragePaths.appPath);

                String destPath =  StoragePaths.appPath + "sendDeviceCancelUpdate.xml";
                File fileResult = new File(destPath);
                // The previous reply file is removed first, so a file found there later comes from
                // this request.
                if (fileResult.exists()) {
                    fileResult.delete();
                }
                String caregiverID = AppUtils.getCaregiverId(context);

                String imei = AppUtils.getDeviceID(context);
                String imeiOrMac="-1";
                if (imei!=null &&!imei.equals("")) {
                    imeiOrMac=AppUtils.getEncodedAccount(imei);
                }

                java.text.DateFormat sdf = new SimpleDateFormat("yyyy-MM-dd_HH-mm-ss");
                java.util.Date dateNow = new java.util.Date();
                String time = sdf.format(dateNow);

                Log.d("FormSynchronizerTask", "sendAcmeDeviceCancelUpdate"
                        + "  caregiverID:" + caregiverID
                        + ", ImeiOrMac:" + imeiOrMac
                        + ", timeDate:" + time);

                String url = "http://sync-service.example/api/DeviceSettingApi/DeviceCancelUpdate/"
                        + imeiOrMac + "/"
                        + caregiverID + "/"
                        + time;

                Log.i("FormSynchronizerTask", "sendAcmeDeviceCancelUpdate url:" + url);

                // sent from its own thread: this runs on the main thread (onCancelled, onPostExecute), where network calls fail
                new Thread(() -> {
                    // No DownloadListener is passed for this request, and 60 * 1000 equals the
                    // 60000 that fetchFile passes.
                    boolean ret =  AppUtils.instance.downloadFileToTemp(url, destPath,null, 60 * 1000);

                    Log.i("FormSynchronizerTask", "sendAcmeDeviceCancelUpdate ret:" + ret);
                }).start();

            } catch (Exception ex) {
                Log.e("FormSynchronizerTask", "sendAcmeDeviceCancelUpdate error :" );
                ex.printStackTrace();
            }

        }
    }

    /**
     * Taking the same lock as the callbacks means a delivery already in progress finishes with the
     * old listener first.
     */
    public final void setListener(SyncListener listener) {
        synchronized(this) {
            this.listener = listener;
        }
    }

    /**
     * Extract Zip Data to a target file
     *
     *
     * return int:
     *  200 when done
     *  2001 when the downloaded lookup header is wrong
     *  any other failure in extracting or writing is thrown
     *
     */
    public final int unzipAndSaveData(byte[] data, String targetFile,String lookupTable, boolean isPODLookup){
        int error_code = 0;
        try {
            // Set before any work, so an exception before the header check keeps 200 and is
            // rethrown by the catch.
            error_code = 200;
            ByteArrayInputStream bis = new ByteArrayInputStream(data);
            GZIPInputStream gis = new GZIPInputStream(bis);

            ByteArrayOutputStream bo = new ByteArrayOutputStream();
            byte[] buf = new byte[1024];
            int len;
            // The whole chunk is gunzipped into memory before parsing.
            while ((len = gis.read(buf)) > 0) {
                bo.write(buf, 0, len);
            }
            gis.close();
            bo.close();

            buf =bo.toByteArray();
            // Decoded with the platform default charset and parsed as a JSON array of row objects.
            String data_response = new String(buf);
            JSONArray jsonArray = new JSONArray(data_response);

            // An empty array returns 200 without opening the file. When not cancelled, a lookup
            // whose only page is empty therefore leaves the temp file empty and ends with -1.
            if(jsonArray.length() == 0) {
                Log.e("FormSynchronizerTask", "unzipAndSaveDataToFile - jsonArray is empty");
                return error_code;
            }
            Log.i("FormSynchronizerTask", "unzipAndSaveDataToFile - data:" + ( (data!=null) ? data.length:"null" ) );

            String column_name;
            // Columns come from the first row's keys only. Later rows must carry the same keys, or
            // jsonObject.get throws and the chunk is rethrown.
            JSONObject jsonObject = jsonArray.getJSONObject(0);

            int column_count = 0;

            Hashtable<String, String> col_table = new Hashtable<String, String>();

            boolean isSUBMITTED_TIME=false;
            Iterator iterator = jsonObject.keys();
            while (iterator.hasNext()) {
                column_name = iterator.next().toString();
                if (column_name.contains("Column_")) {
                    String[] parts = column_name.split("_");
                    if (parts.length > 1) {
                        String idx_str = parts[1];
                        // Column_N becomes col(N+1), so keys Column_0, Column_1 and SUBMITTED_TIME
                        // give col1, col2 and Date_Created. A non-numeric suffix throws
                        // NumberFormatException.
                        column_count = Integer.parseInt(idx_str) + 1;

                        String col_name = "col" + (column_count);
                        col_table.put(col_name, column_name);
                    }
                } else {
                    if(column_name.equals("SUBMITTED_TIME")){
                        isSUBMITTED_TIME=true;
                    }
               }
            }

            if(isSUBMITTED_TIME){
                col_table.put("Date_Created", "SUBMITTED_TIME");
            }

            // The count includes Date_Created. In the example above, the loops run j from 1 to 3
            // and skip the absent col3.
            column_count =col_table.size();
            Log.i("FormSynchronizerTask", "unzipAndSaveDataToFile - Number of columns: " + column_count);

            //Declare the FileWriter
            FileWriter fw = new FileWriter(targetFile, true);
            BufferedWriter out = new BufferedWriter(fw);

            StringBuilder strbuf = new StringBuilder();
            int j;
            String separator = "";
            String col_name="";

            for (j = 1; j < column_count+1; j++) {
                col_name= "col" + (j);
                if(col_table.containsKey(col_name)) {
                    strbuf.append(separator).append("\"").append(col_name).append("\"");
                    separator = ",";
                }
            }
            //store SUBMITTED_TIME
            if(isSUBMITTED_TIME){
                strbuf.append(separator).append("\"").append("Date_Created").append("\"");
            }


            strbuf.append(System.lineSeparator());
            // The header starts with a quote, so a correct one has col1 at index 1. With Column_0
            // missing, col1 is absent and the check fails with 2001, unless this is a POD lookup.
            if (strbuf.indexOf("col1")!=1 && !isPODLookup) {
                error_code = 2001;
                Log.e("FormSynchronizerTask", "unzipAndSaveDataToFile: download lookup File break due to wrong header: " + strbuf);
                throw new Exception("unzipAndSaveDataToFile: download lookup File break due to wrong header");
            }

            //create POD lookup first header
            if(isPODLookup){
                Log.i("FormSynchronizerTask", "unzipAndSaveDataToFile: download lookup File csv header:" + strbuf);
                // For example, a header "col1","col2" becomes the database header col0,col1 and
                // the POD header _id,"col1","col2", with the names keeping their quotes.
                String[] column_names =strbuf.toString().split(",");

                strbuf = new StringBuilder();
                int index=0;
                StringBuilder strbufPOD =  new StringBuilder("_id");
                for(String name: column_names ){
                    name = name.trim();
                    strbufPOD.append(",").append(name);
                    strbuf.append(index>0 ? ",": "").append("col"+index);
                    index++;
                }
                strbuf.append(System.lineSeparator());

                //store header to shared pref
                String prefKey = "__" + lookupTable;
                String podHeader = strbufPOD.toString();
                Log.i("LookupUtils", "setPODColumnHeader:" + prefKey + "," + podHeader);
                SharedPreferences.Editor editor = context.getSharedPreferences("POD_PREFS_COLUMN_HEADER", Context.MODE_PRIVATE).edit();
                editor.putString(prefKey, podHeader);
                editor.commit();

                Log.i("FormSynchronizerTask", "unzipAndSaveDataToFile db header:" + strbuf);
                Log.i("FormSynchronizerTask", "unzipAndSaveDataToFile POD header:" + strbufPOD);
            }



            long fileSize = new File(targetFile).length();
            // Only the first chunk written to an empty file adds the header line. Later chunks and
            // pages append rows only.
            if (fileSize == 0) {
                Log.i("FormSynchronizerTask", "unzipAndSaveDataToFile - write headers: " + strbuf + ", row count: " + jsonArray.length() + ", filePath:" + targetFile);
                out.write(strbuf.toString());
            }
            else {
                Log.i("FormSynchronizerTask", "unzipAndSaveDataToFile - row count: " + jsonArray.length() + ", fileSize:" + fileSize);
            }

            for (int i = 0; i < jsonArray.length(); i++) {
                jsonObject = jsonArray.getJSONObject(i);

                strbuf = new StringBuilder();
                separator = "";
                for (j = 1; j < column_count+1; j++) {
                    col_name= "col" + (j);
                    if(col_table.containsKey(col_name)) {
                        column_name=col_table.get(col_name);

                        // Each value is written between quotes exactly as jsonObject.get returns
                        // it, so a JSON null is written as the text null.
                        strbuf.append(separator).append("\"").append(jsonObject.get(column_name)).append("\"");
                        separator = ",";
                    }
                }
                //store SUBMITTED_TIME
                if(col_table.containsKey("Date_Created")) {
                    column_name=col_table.get("Date_Created");
                    strbuf.append(separator).append("\"").append(jsonObject.get(column_name)).append("\"");
                }
                strbuf.append(System.lineSeparator());
                out.write(strbuf.toString());

            }
            out.flush();
            out.close();
        } catch (Exception ex) {
            ex.printStackTrace();
            Log.i("FormSynchronizerTask", "unzipAndSaveDataToFile"
                    + " - ERROR" + ex.getStackTrace());

            // a page not written in full must not be renamed over the lookup csv
            if (error_code != 2001) throw sneakyThrow(ex);
        }
        return error_code;
    }

	/** Rethrows the given throwable unchanged, even when it is checked. */
	@SuppressWarnings("unchecked")
	private static <T extends Throwable> RuntimeException sneakyThrow(Throwable thrown) throws T {
		// The unchecked cast to T is erased, so the throwable leaves as it is. Declaring a
		// RuntimeException return lets callers write throw sneakyThrow(e) where the compiler needs
		// a statement that never completes normally.
		throw (T) thrown;
	}

}
