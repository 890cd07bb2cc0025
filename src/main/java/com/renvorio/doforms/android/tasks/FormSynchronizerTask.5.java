package com.renvorio.doforms.android.tasks;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.AsyncTask;
import android.util.Log;
import com.renvorio.doforms.android.utilities.AppConstants;
import com.renvorio.doforms.android.utilities.AppUtils;
import com.renvorio.doforms.android.utilities.CsvReader;
import com.renvorio.doforms.android.utilities.FormEncryption;
import com.renvorio.doforms.android.utilities.KeyStoreCrypto;
import com.renvorio.doforms.android.utilities.LookupUtils;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileReader;
import java.io.InputStreamReader;
import java.io.LineNumberReader;
import java.net.MalformedURLException;
import java.net.SocketException;
import java.net.SocketTimeoutException;
import java.net.URL;
import java.net.UnknownHostException;
import java.util.ArrayList;
import java.util.Date;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.List;
import java.util.Vector;

public final class FormSynchronizerTask extends AsyncTask implements SyncContracts.DownloadListener {
    public static final int SENTINEL;
    public Context context;
    public String serverUrl;
    public int progress;
    public int failedCount = 0;
    public ArrayList newForms = null;
    public boolean checkProjectAccess = false;
    public List formList = null;
    public boolean finished = false;
    public boolean cancelFlag = false;
    public final Hashtable lookupCache = new Hashtable();

    /**
     * For each form in newForms, every lookup URL is downloaded unless it is a manual one,
     * imported into "_lookuptemp", and swapped in under its own name. With deleteObsolete set,
     * lookup files no form refers to are then removed.
     */
    public final void downloadLookupFiles(boolean deleteObsolete) {
        try {
            Vector filesList = new Vector();

            for (String[] form : (ArrayList<String[]>) newForms) {
                // Both the AsyncTask cancellation and cancelFlag end the loop over forms.
                if (isCancelled() || cancelFlag) {
                    Log.e("FormSynchronizerTask", "downloadLookupFile cancelled at loop on all forms");
                    break;
                }

                String url = form[2];
                // This editor gathers entries for every URL of the form and is committed once,
                // after the URL loop.
                SharedPreferences lsettings = context.getSharedPreferences("lookup pref name", Context.MODE_PRIVATE);
                SharedPreferences.Editor lookupCacheDBPref = lsettings.edit();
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
                    String[] url_t = (String[]) urls.get(url);
                    String url_str = url_t[0];
                    org.raltalor.collect.android.database.b_2 lookupdb = new org.raltalor.collect.android.database.b_2(context);
                    lookupdb.Q1();
                    org.raltalor.collect.android.database.b_2.c0();

                    try {
                        // A blank key skips all work for this entry, but the finally block below
                        // still runs.
                        if (url != null && !url.trim().equals("")) {
                            try {
                                Log.i("FormSynchronizerTask", "downloadLookupFile url: " + url + ", value: " + url_t[0] + ", " + url_t[1] + ", " + url_t[2]);
                                // The URL object is discarded; building it only rejects malformed
                                // URLs, which the handler below logs before the next URL is tried.
                                new URL(url);
                                String fileCsvPath = AppPaths.StoragePaths.LOOKUP_PATH + url_t[0] + ".csv";

                                // URLs used in retrieve/modify are neither downloaded nor imported
                                // here.
                                if (url.contains("&retrieve=true")) {
                                    Log.i("FormSynchronizerTask", "downloadLookupFile: Used in Retreive/Modify: TRUE");
                                    continue;
                                }

                                // Facings-only lookups go to processFacings and skip the CSV
                                // import. URLs with facings=true are processed after a successful
                                // import instead.
                                if (url_t[2].equals("facings")) {
                                    LookupUtils.processFacings(context, url, url_t[0]);
                                    continue;
                                }

                                // manually provided lookup files are already on the device
                                if (!url_t[2].equals("manually")) {
                                    publishProgress(new Integer[]{0, 0, 0, 0, 0, 0});
                                    if (isCancelled() || cancelFlag) {
                                        Log.e("FormSynchronizerTask", "downloadLookupFile cancelled at downloading lookup file 1");
                                        break;
                                    }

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
                                lineNumReader.skip(Long.MAX_VALUE);
                                Log.i("FormSynchronizerTask", "downloadLookupFile line count: " + lineNumReader.getLineNumber());
                                int totalLines = lineNumReader.getLineNumber();
                                lineNumReader.close();
                                CsvReader fileCsvTmpReader = new CsvReader(new BufferedReader(
                                        new InputStreamReader(new FileInputStream(new File(fileCsvPath)))));

                                try {
                                    lookupdb.a();
                                    Date start = new Date();
                                    String[] headers1 = null;
                                    int expcount_t = 0;
                                    int insertcount = 0;

                                    while (true) {
                                        int rowNumber = expcount_t + 1;
                                        String[] lines;
                                        if (headers1 != null) {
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
                                                lines[keylen] = KeyStoreCrypto.getInstance().decryptHexString(lines[keylen]);
                                            }
                                        }

                                        // the first row holds the column names
                                        if (rowNumber == 1) {
                                            lookupdb.z("_lookuptemp", lines);
                                            // The password is replaced only when a non-empty key
                                            // is found; otherwise the one set earlier stays in
                                            // use.
                                            if (hasEncryptionKey(url_str)) {
                                                FormEncryption encryption = FormEncryption.instance;
                                                String encKey = FormEncryption.getEncryptionKey(context, AppUtils.getInstance().getKeyAlias(context));
                                                Log.i("FormSynchronizerTask", "downloadLookupFile init enc key loaded");
                                                if (encKey != null && !encKey.equals("")) {
                                                    encryption.password = encKey;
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
                                        if (lookupdb.y("_lookuptemp", newrows)) {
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
                                            lookupdb.d0("_lookuptemp");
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
                                    lookupdb.b();
                                    Date end1 = new Date();
                                    float difference1 = (float) (end1.getTime() - start.getTime());
                                    float seconds1 = difference1 / 1000.0F;
                                    Log.i("ElapseTime", "ELAPSED TIME: insert DB: " + seconds1 + " second(s)");
                                } finally {
                                    lookupdb.c();
                                }

                                if (!cancelFlag) {
                                    // drop the old lookup table and rename the imported temp table in its place
                                    if (!lookupdb.d0(url_t[0]) || !lookupdb.Z1(url_t[0])) {
                                        Log.e("FormSynchronizerTask", "downloadLookupFile failed dropTable & renameTable: " + url_str);
                                    } else {
                                        lookupCacheDBPref.putString(url_t[0], url_t[1]);
                                        lookupCacheDBPref.putLong(url_t[0] + "_last_modified", (new File(fileCsvPath)).lastModified());
                                        // The init files for each path from getInitSurveyPaths are
                                        // cleared only when AppConstants.isRelease is set.
                                        if (AppConstants.isRelease) {
                                            for (String initSurveyMobPath : (Vector<String>) AppUtils.getInstance().getInitSurveyPaths(context, url_t[0])) {
                                                Log.i("FormSynchronizerTask", "downloadLookupFile delete init xml file in path: " + initSurveyMobPath);
                                                if (!initSurveyMobPath.trim().equals("")) {
                                                    // For a path ending in "Survey.xml" this builds
                                                    // INIT_XML_PATH + "Survey.inixml"; j + 1 > 0 only
                                                    // means the path contains a dot.
                                                    int i = initSurveyMobPath.lastIndexOf("/") + 1;
                                                    int j = initSurveyMobPath.lastIndexOf(".");
                                                    if (j + 1 > 0) {
                                                        String initXml = AppPaths.StoragePaths.INIT_XML_PATH + initSurveyMobPath.substring(i, j) + ".inixml";
                                                        if (!org.raltalor.collect.android.utilities.a.l(initXml)) {
                                                            Log.i("FormSynchronizerTask", "downloadLookupFile deleteFile error: " + initXml);
                                                        }

                                                        AppUtils.getInstance().clearInitSurvey(context, initSurveyMobPath);
                                                    } else {
                                                        Log.e("FormSynchronizerTask", "downloadLookupFile incorrect path:" + initSurveyMobPath);
                                                    }
                                                }
                                            }
                                        }

                                        if (url.contains("facings=true")) {
                                            LookupUtils.processFacings(context, url, url_t[0]);
                                        }

                                        if (url.contains("podNum")) {
                                            String headers2 = LookupUtils.getPodColumnHeader(context, "__" + url_t[0]);
                                            String lookupName = url_t[0];
                                            Log.i("LookupUtils", "setPODColumnHeader:" + lookupName + "," + headers2);
                                            // This preference file is committed right away, unlike
                                            // the lookup cache editor.
                                            SharedPreferences.Editor podEditor = context.getSharedPreferences("POD_PREFS_COLUMN_HEADER", 0).edit();
                                            podEditor.putString(lookupName, headers2);
                                            podEditor.commit();
                                        }
                                    }
                                } else {
                                    Log.e("FormSynchronizerTask", "downloadLookupFile cancelled 1!");
                                }
                            } catch (SocketTimeoutException e) {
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
                            lookupdb.p();
                        } catch (Exception exp) {
                            // ignore it
                        }
                    }
                }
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
                ArrayList listFilePaths = org.raltalor.collect.android.utilities.a.s(AppPaths.StoragePaths.LOOKUP_PATH);
                if (listFilePaths != null) {
                    for (String compareFilePath : (ArrayList<String>) listFilePaths) {
                        if (!filesList.contains(compareFilePath)) {
                            File obsoletefile = new File(compareFilePath);
                            if (!obsoletefile.delete()) {
                                android.device.a.v("downloadLookupFile failed to delete obsolete file: ", compareFilePath,
                                        "FormSynchronizerTask");
                            } else {
                                android.device.a.v("downloadLookupFile delete obsolete file: ", compareFilePath,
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
}
