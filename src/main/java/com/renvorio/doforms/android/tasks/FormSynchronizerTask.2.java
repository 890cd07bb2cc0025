package com.renvorio.doforms.android.tasks;

import android.content.Context;
import android.database.Cursor;
import android.os.AsyncTask;
import android.util.Log;
import com.renvorio.doforms.android.services.BayadaDeleteSaveSubmService;
import com.renvorio.doforms.android.utilities.AppUtils;
import com.renvorio.doforms.android.utilities.CustomLayoutUtils;
import com.renvorio.doforms.android.utilities.FormEncryption;
import com.renvorio.doforms.android.utilities.KeyStoreCrypto;
import app.config.DataCenterConfig;
import java.io.File;
import java.io.FileNotFoundException;
import java.net.SocketTimeoutException;
import java.util.ArrayList;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.List;
import listeners.DownloadListener;
import org.json.JSONObject;
import org.raltalor.collect.android.database.FileDbAdapter;
import org.raltalor.collect.android.utilities.FileUtils;
import org.xml.sax.SAXParseException;
import storage.StoragePaths;

// Background task that syncs forms and dispatch records with the server.
public final class FormSynchronizerTask extends AsyncTask implements DownloadListener {
    public static final int TASK_CODE;
    public Context context;
    public String serverUrl;
    public int progress;
    public int addedCount = 0;
    public int failedCount = 0;
    public ArrayList newForms = null;
    public int counter = 0;
    public List formList = null;

    public boolean finished = false;
    public boolean cancelFlag = false;

    public final Hashtable lookupCache = new Hashtable();


    /**
     * Returns a list of status strings, where the first entry is the outcome code. A full run adds
     * "1", the added count and the failed count, and the dispatch step may append more entries
     * after those. An account-check exit returns a single code.
     */
    public final ArrayList syncForms() {
        ArrayList data = new ArrayList();
        addedCount = 0;
        Log.i("FormSynchronizerTask", this.serverUrl);
        try {
            try {
                JSONObject jobj = new JSONObject();
                // Only formList or /formList2 URLs run the account check and form download. Any
                // other URL goes straight to reporting "1" with the counts as they stand.
                if (this.serverUrl != null && (this.serverUrl.endsWith("formList") || this.serverUrl.endsWith("/formList2"))) {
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
                        AppUtils.getInstance().setAccountState(this.context, true);
                        return data;
                    }
                    // A 200 response clears the account state that 992 sets. Unlisted codes,
                    // including 200, fall through and the sync continues.
                    if (res1 == 200) {
                        AppUtils.getInstance().setAccountState(this.context, false);
                    }
                    if (res1 == 941) {
                        data.add("18");
                        return data;
                    }
                    if (res1 == 918) {
                        data.add("17");
                        return data;
                    }
                    CustomLayoutUtils.getInstance().updateFirebaseToken(this.context);
                    CustomLayoutUtils.getInstance().updateFirebaseTokenExpire(this.context);
                    ArrayList arrayList = collectNewForms(data, false);
                    // A null result returns whatever collectNewForms placed in data. The finally
                    // block still runs after this return.
                    if (arrayList == null) {
                        return data;
                    }
                    FormEncryption.instance.applyAccountSettings(this.context, this.newForms);
                    if (!isCancelled()) {
                        downloadLookupFiles(true);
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
                            if (downloadFile(xmlentry)) {
                                addedCount++;
                            }
                            if (isCancelled()) {
                                break;
                            }
                        }
                    }
                }
                data.add("1");
                data.add(String.valueOf(addedCount));
                data.add(String.valueOf(this.failedCount));
                if (!isCancelled()) {
                    AppUtils.instance.context = this.context;
                    if (AppUtils.getInstance().isDispatchEnabled(this.context)) {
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
                // and the task was not cancelled.
                if (!isCancelled() && jobj.length() > 0) {
                    AppUtils.getInstance().saveAccountSettings(this.context, jobj);
                    CustomLayoutUtils.getInstance().applyJsonSettings(this.context);
                    if (AppUtils.getInstance().isAutoDeleteEnabled(this.context)) {
                        AppUtils.getInstance().updateDeleteSettings(this.context);
                        AppUtils.getInstance().updateSaveSettings(this.context);
                        AppUtils.getInstance().clearExpiredData(this.context);
                        BayadaDeleteSaveSubmService.getDeleteInterval(this.context);
                        AppUtils.getInstance().scheduleAutoDelete(this.context);
                    }
                    FileDbAdapter dba = new FileDbAdapter(this.context);
                    dba.open();
                    try {
                        Cursor cursor = dba.getAccountCursor();
                        int ival = cursor.getCount();
                        if (ival > 0 && jobj.has("Nickname")) {
                            // The stored nickname is encrypted, so it is decrypted before being
                            // compared with the server value.
                            String oldnick = KeyStoreCrypto.instance.decrypt(cursor.getString(cursor.getColumnIndex("nickname")));
                            String nick = jobj.getString("Nickname");
                            Log.i("FormSynchronizerTask", "doInBackground Nickname old:" + oldnick + ", new:" + nick);
                            if (!nick.equals(oldnick)) {
                                dba.updateNickname(nick);
                                ArrayList saveFiles = FileUtils.listFiles(StoragePaths.instancesDir);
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
                        dba.close();
                    }
                }
            } catch (OutOfMemoryError th) {
                th.printStackTrace();
                data.add("4");
            } catch (SocketTimeoutException e) {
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
                    fda.findFormsToDelete(this.newForms, formslist);
                }
                fda.findFilesToDelete(formslist);
                fda.close();
                if (formslist.size() > 0) {
                    Iterator it = formslist.iterator();
                    while (it.hasNext()) {
                        String dest = (String) it.next();
                        StringBuilder sb = new StringBuilder();
                        sb.append(StoragePaths.rootDir);
                        sb.append(dest);
                        FileUtils.deleteFile(sb.toString());
                    }
                }
            }
        }
        return data;
    }

    public final void downloadDispatchData(ArrayList data) {
        // When the first active flag is clear, nothing is appended to data.
        if (!DataCenterConfig.activeFlags[0]) {
            return;
        }
        String url = AppUtils.getServerUrl(this.context) + "/recordList2";
        android.device.a.v("downloadDispatchData - url: ", url, "FormSynchronizerTask");
        ArrayList records = null;
        try {
            if (url != null && (url.endsWith("recordList") || url.endsWith("/recordList2"))) {
                AppUtils.instance.context = this.context;
                int added = 0;
                // Each 200 response processes one page of records. The loop repeats while more
                // records remain and the task is not cancelled.
                while (true) {
                    AppUtils appUtils = AppUtils.instance;
                    int httpResponse = appUtils.requestRecordList(url, this);
                    if (httpResponse == 200) {
                        records = (ArrayList) appUtils.parseRecordList(false).get(1);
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
                            if (appUtils2.downloadRecord(xmlentry, url, this) && appUtils2.saveRecord(this.context, xmlentry[6])) {
                                this.counter++;
                            }
                            if (isCancelled()) {
                                break;
                            }
                        }
                        // Fetch the next page only while records remain on the server
                        if (isCancelled() || !AppUtils.hasMoreRecords()) {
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
        } catch (FileNotFoundException fe) {
            Log.e("FormSynchronizerTask", "downloadDispatchData there is no dispatch record!");
            data.add("1");
            data.add("0");
        } catch (SAXParseException se) {
            Log.e("FormSynchronizerTask", "downloadDispatchData there is no dispatch record (SAXParseException)");
            data.add("0");
        } catch (Exception th2) {
            th2.printStackTrace();
            data.add("0");
        } catch (Throwable th3) {
            throw th3;
        }
    }

}
