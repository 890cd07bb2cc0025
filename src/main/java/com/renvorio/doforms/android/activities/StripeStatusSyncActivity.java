/*
 * Applies stored Stripe checkout rows to the saved instance XML of their records. maybeStart
 * decides whether to launch this screen: it waits while an uploader runs, retries while the form
 * screen is busy, and hands rows for an open record to that form. It starts the screen only when
 * hasPending finds a row ready to apply. processNext queues eligible rows, loads each row's form
 * through FormLoaderTask, and gets the result back in onResult. ApplyTask then imports the row's
 * instance and writes it through writeInstance and applyRow, and the loop repeats until
 * collectRows finds nothing new. The static syncRunning and retryCount are shared across launches.
 */
package com.renvorio.doforms.android.activities;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.util.Log;
import android.view.Gravity;
import android.view.View;

import com.renvorio.doforms.android.utilities.UiActionRunnable;

import app.upload.ResultCallback;

import com.renvorio.doforms.android.tablet.activities.FormEntryHSActivity;
import com.renvorio.doforms.android.tablet.activities.FormEntryTabletActivity;
import com.renvorio.doforms.android.utilities.ActivityTracker;
import com.renvorio.doforms.android.utilities.AppUtils;
import com.renvorio.doforms.android.utilities.KeyStoreCrypto;
import com.renvorio.doforms.android.utilities.LookupUtils;
import com.renvorio.doforms.android.utilities.StripePaymentUtils;
import app.holder.ContextHolder;
import payload.SerializedPayload;
import serialization.FormSerializer;

import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.TimeZone;
import java.util.Vector;

import org.elrovex.core.model.FormDef;
import org.elrovex.core.model.QuestionDef;
import org.elrovex.core.model.data.IAnswerData;
import org.elrovex.core.model.data.StringData;
import org.elrovex.core.model.instance.TreeElement;
import org.elrovex.core.model.instance.TreeReference;
import org.elrovex.model.xform.XPathReference;
import org.json.JSONException;
import org.json.JSONObject;
import org.raltalor.collect.android.activities.InstanceUploaderActivity;
import org.raltalor.collect.android.database.FileDbAdapter;
import org.raltalor.collect.android.tasks.FormLoaderTask;
import org.raltalor.collect.android.utilities.FileUtils;

// Stripe status sync: applies the stored Stripe status rows to the saved
// instance XML of their records, one form load per group of rows.
public class StripeStatusSyncActivity extends Activity implements ResultCallback {

    private static final String TAG = "StripeStatusSync";

    /**
     * Set by maybeStart before launching and again in onCreate, and cleared in onDestroy;
     * maybeStart returns at once while it is set.
     */
    public static boolean syncRunning = false;

    /**
     * Both retryTask and refreshTask are posted to this main-looper handler, so they run on the UI
     * thread.
     */
    public static final android.os.Handler mainHandler = new android.os.Handler(android.os.Looper.getMainLooper());
    /**
     * Posted by maybeStart after 1500 ms while the form screen is busy, and posted at once by
     * onDestroy when rows remain untaken.
     */
    public static final UiActionRunnable retryTask =
            new UiActionRunnable(null, 1);
    /**
     * Counts busy retries in maybeStart, capped at 20, so retrying stops after about 30 seconds;
     * it is reset to zero when a pass starts.
     */
    public static int retryCount = 0;

    /**
     * Queue of String[] rows, where the head is the row being worked on. Index 0 matches the
     * Payment node's id attribute, 1 is the instance path, 2 is the group name, 3 is the form id,
     * 4 is the JSON payload and 5 is an optional fallback currency.
     */
    public final ArrayList pendingRows = new ArrayList();
    /**
     * Holds the "id|payload" keys taken during this activity's life. It is never cleared, so the
     * same key is queued at most once, and onDestroy treats these keys as handled.
     */
    public final java.util.HashSet queuedKeys = new java.util.HashSet();
    /**
     * Grown by each collectRows result in processNext; only logged, together with processedCount,
     * when the pass ends.
     */
    public int totalRows = 0;
    public int processedCount = 0;

    /**
     * The controller from the last successful load; it is reused while consecutive rows share
     * currentFormId.
     */
    public org.elrovex.form.api.FormEntryController loadedForm;
    /**
     * A set, so a record written by several rows counts once in the final log.
     */
    public final java.util.HashSet appliedPaths = new java.util.HashSet();

    /**
     * currentFormId names the form held in loadedForm, and currentInstancePath names the instance
     * whose data is currently imported into it. ApplyTask compares against the path to skip a
     * reimport.
     */
    public String currentFormId = null;
    public String currentInstancePath = null;

    public android.widget.FrameLayout overlay;

    /**
     * Posted 500 ms after collectRows adds rows while the overlay is not visible; it is removed in
     * onDestroy and when processNext finishes.
     */
    public final UiActionRunnable refreshTask = new UiActionRunnable(this, 3);

    @Override
    public final void onCreate(Bundle bundle) {

        super.onCreate(bundle);
        syncRunning = true;

        // Types are registered before any FormLoaderTask runs in this process.
        new org.elrovex.model.xform.XFormModule().registerTypes();

        ContextHolder.shared = new ContextHolder(getApplicationContext(), 1);

        android.widget.FrameLayout frame = new android.widget.FrameLayout(this);
        frame.setBackgroundColor(android.graphics.Color.argb(0x33, 0, 0, 0));
        // Being clickable lets the dimmed frame take touches instead of passing them to views
        // behind it.
        frame.setClickable(true);
        android.widget.ProgressBar spinner = new android.widget.ProgressBar(this);
        spinner.setIndeterminate(true);
        android.widget.FrameLayout.LayoutParams spinnerParams =
                new android.widget.FrameLayout.LayoutParams(android.widget.FrameLayout.LayoutParams.WRAP_CONTENT, android.widget.FrameLayout.LayoutParams.WRAP_CONTENT, Gravity.CENTER);
        frame.addView(spinner, spinnerParams);
        // The overlay starts hidden.
        frame.setVisibility(View.GONE);
        overlay = frame;
        setContentView(frame);

        // This must come after overlay is assigned, because collectRows reads
        // overlay.getVisibility().
        totalRows = collectRows();
        Log.i(TAG, "onCreate rows: " + totalRows);

        // When no rows were found, processNext calls collectRows once more and then finishes with
        // RESULT_OK.
        processNext();
    }

    @Override
    public final void onDestroy() {
        // Stops a queued refresh from running after the activity is gone.
        mainHandler.removeCallbacks(refreshTask);
        syncRunning = false;
        // rows this pass did not take get another pass
        FileDbAdapter adapter = new FileDbAdapter(this);
        boolean untaken = false;
        try {
            adapter.openReadOnly();
            Iterator iter = adapter.getStripeCheckouts().iterator();
            while (iter.hasNext()) {
                String[] entry = (String[]) iter.next();
                // Only rows that this pass never queued are checked; queued rows count as handled
                // even when their load failed.
                if (!queuedKeys.contains(entry[0] + "|" + entry[4])) {
                    String status = rowStatus(adapter, entry);
                    // A null status is an eligible row that arrived after the last collectRows, so
                    // one is enough to ask for another pass.
                    if (status == null) {
                        untaken = true;
                        break;
                    }
                    // A row for the record open in the form screen counts unless that form skips
                    // its key. Rows in a sending state or with nothing to apply to never set
                    // untaken.
                    if (isOpenFormState(status)) {
                        ActivityTracker tracker = ActivityTracker.instance;
                        FormEntryTabletActivity form = tracker != null ? tracker.findFormEntryHSActivity() : null;
                        if (form != null && form.containsSkippedKey(entry)) {
                            continue;
                        }
                        untaken = true;
                        break;
                    }
                }
            }
        } catch (Exception e) {
            Log.e(TAG, "hasUntaken: " + e);
        } finally {
            adapter.release();
        }
        // The retry is posted without delay; syncRunning is already false, so maybeStart can
        // launch again.
        if (untaken) {
            Log.i(TAG, "onDestroy: pushes left, next pass");
            mainHandler.post(retryTask);
        }
        super.onDestroy();
    }

    /**
     * Returns how many rows it newly queued. Rows with a null status are queued, sending and
     * open-form rows are kept for later, and the rest are cleared from the store. For example,
     * with one eligible row, one "sending complete sending" row and one "record gone" row, it
     * returns 1 and removes the third.
     */
    public final int collectRows() {
        int added = 0;
        FileDbAdapter adapter = new FileDbAdapter(this);
        try {
            adapter.open();
            Iterator iter = adapter.getStripeCheckouts().iterator();
            while (iter.hasNext()) {
                String[] entry = (String[]) iter.next();
                // Because the key joins the id and the payload, a new payload for the same id is a
                // distinct row.
                String key = entry[0] + "|" + entry[4];
                if (queuedKeys.contains(key)) {
                    continue;
                }
                String status = rowStatus(adapter, entry);
                // a send pass takes the open record's rows too
                if ("open form record".equals(status)
                        && getIntent().hasExtra("stripe_sync_send_paths")) {
                    status = null;
                }
                if (status == null) {
                    queuedKeys.add(key);
                    pendingRows.add(entry);
                    added++;
                } else if (status.startsWith("sending ") || isOpenFormState(status)) {
                    // left for a later pass
                    Log.i(TAG, "later " + entry[0] + ": " + status);
                } else {
                    // nothing to apply the row to: drop it
                    adapter.clearStripeCheckoutPending(entry[0], entry[4]);
                    Log.i(TAG, "skip " + entry[0] + ": " + status + " " + entry[1]);
                }
            }
        } catch (Exception e) {
            Log.e(TAG, "collectRows: " + e);
        } finally {
            adapter.close2();
        }
        // Callbacks are removed before posting so only one refresh is pending.
        if (added > 0 && overlay.getVisibility() != View.VISIBLE) {
            mainHandler.removeCallbacks(refreshTask);
            mainHandler.postDelayed(refreshTask, 500L);
        }
        return added;
    }

    // null means eligible
    public static String rowStatus(FileDbAdapter adapter, String[] entry) {
        // The checks run in a fixed order: missing fields, a missing file, the open form, and then
        // the files table row. For example, a file that exists, is not open and has status
        // "complete sending" yields "sending complete sending".
        String instancePath = entry[1];
        // Without a path, form id or payload, the row cannot be loaded or parsed.
        if (instancePath == null || instancePath.length() == 0 || entry[3] == null || entry[4] == null) {
            return "incomplete row";
        }
        // A missing file is "record gone" unless the form screen owns that path and has not saved
        // it yet.
        if (!android.device.StringHelpers.fileExists(instancePath)) {
            return !isOpenFormFor(instancePath) ? "record gone" : "open form not saved";
        }
        if (isOpenFormFor(instancePath)) {
            return "open form record";
        }
        android.database.Cursor cursor = adapter.queryFileDetails(instancePath, null);
        try {
            if (cursor != null && cursor.moveToFirst()) {
                // Only these two statuses hold a row back; any other status, including a null
                // column, makes it eligible.
                String status = cursor.getString(cursor.getColumnIndex("status"));
                if ("complete sending".equals(status)
                        || "submitted_non_media_sending".equals(status)) {
                    return "sending " + status;
                }
                return null;
            }
            // When the files table has no row, a record open in the form screen still counts as an
            // open-form state.
            return isOpenFormFor(instancePath) ? "open form not saved" : "no files row";
        } finally {
            if (cursor != null) {
                cursor.close();
            }
        }
    }

    /**
     * Returns false when there is no tracker, no form-entry activity, or that activity is
     * finishing; otherwise it compares the exact path string.
     */
    public static boolean isOpenFormFor(String instancePath) {
        ActivityTracker tracker = ActivityTracker.instance;
        FormEntryHSActivity form = tracker != null ? tracker.findFormEntryHSActivity() : null;
        return form != null && !form.isFinishing()
                && instancePath.equals(form.instancePath);
    }

    // the record is open in the form screen
    public static boolean isOpenFormState(String status) {
        return "open form not saved".equals(status) || "open form record".equals(status);
    }

    /**
     * Returns true when any row names this path and the file exists, whatever its status. It opens
     * the store read-only and clears nothing, and errors give false.
     */
    public static boolean hasPendingFor(Context context, String path) {
        FileDbAdapter adapter = new FileDbAdapter(context);
        try {
            adapter.openReadOnly();
            Iterator iter = adapter.getStripeCheckouts().iterator();
            while (iter.hasNext()) {
                String[] entry = (String[]) iter.next();
                if (path.equals(entry[1]) && new File(path).exists()) {
                    return true;
                }
            }
            return false;
        } catch (Exception e) {
            Log.e(TAG, "hasPendingFor: " + e);
            return false;
        } finally {
            adapter.release();
        }
    }

    // true when some row is ready to apply; rows with nothing to apply to are dropped
    public static boolean hasPending(Context context, boolean sweeping) {
        // When sweeping is true, "open form record" rows also count as ready. Open-form and
        // sending rows are only logged, and the store is opened writable because other statuses
        // are cleared.
        FileDbAdapter adapter = new FileDbAdapter(context);
        boolean any = false;
        try {
            adapter.open();
            Iterator iter = adapter.getStripeCheckouts().iterator();
            while (iter.hasNext()) {
                String[] entry = (String[]) iter.next();
                String status = rowStatus(adapter, entry);
                if (status == null || sweeping && "open form record".equals(status)) {
                    any = true;
                } else if (isOpenFormState(status)) {
                    Log.i(TAG, "open form " + entry[0] + ": " + status + " " + entry[1]);
                } else if (status.startsWith("sending ")) {
                    Log.i(TAG, "later " + entry[0] + ": " + status);
                } else {
                    adapter.clearStripeCheckoutPending(entry[0], entry[4]);
                    Log.i(TAG, "skip " + entry[0] + ": " + status + " " + entry[1]);
                }
            }
        } catch (Exception e) {
            Log.e(TAG, "hasPending: " + e);
            // An error returns false even if a ready row was already seen.
            return false;
        } finally {
            adapter.close2();
        }
        return any;
    }

    /**
     * Clears the pending row by id and payload. Errors are only logged, so the row can come back
     * in a later scan.
     */
    public static void markApplied(Context context, String[] sent) {
        FileDbAdapter adapter = new FileDbAdapter(context);
        try {
            adapter.open();
            adapter.clearStripeCheckoutPending(sent[0], sent[4]);
        } catch (Exception e) {
            Log.e(TAG, "markApplied: " + e);
        } finally {
            adapter.close2();
        }
    }

    public static void maybeStart(Activity activity) {
        if (syncRunning || activity == null || activity.isFinishing()) {
            return;
        }
        // While an uploader screen exists, it returns without scheduling a retry.
        if (ActivityTracker.instance.findActivity(InstanceUploaderActivity.class) != null) {
            Log.i(TAG, "maybeStart later: sending");
            return;
        }
        FormEntryHSActivity formAct = ActivityTracker.instance.findFormEntryHSActivity();
        if (formAct != null) {
            // A busy form screen defers the start when any row exists at all, without checking
            // eligibility, and retries every 1.5 s.
            if (formAct.isBusy()) {
                FileDbAdapter adapter = new FileDbAdapter(activity);
                boolean any = false;
                try {
                    adapter.openReadOnly();
                    any = !adapter.getStripeCheckouts().isEmpty();
                } catch (Exception e) {
                    Log.e(TAG, "hasAnyRow: " + e);
                } finally {
                    adapter.release();
                }
                if (any) {
                    Log.i(TAG, "maybeStart later: form is saving or loading");
                    // On the 21st busy call it only logs; no further retry is posted from here
                    // until a pass starts and resets the count.
                    if (retryCount >= 20) {
                        Log.i(TAG, "retry given up");
                    } else {
                        retryCount++;
                        mainHandler.removeCallbacks(retryTask);
                        mainHandler.postDelayed(retryTask, 1500L);
                    }
                }
                return;
            }
            // It collects rows in an open-form state that the form does not skip and for which
            // applyStripePush returns false. These are cleared only after the read-only scan ends
            // and its adapter is released, each through markApplied's own adapter.
            ArrayList formApplied = new ArrayList();
            FileDbAdapter adapter = new FileDbAdapter(formAct);
            try {
                adapter.openReadOnly();
                Iterator iter = adapter.getStripeCheckouts().iterator();
                while (iter.hasNext()) {
                    String[] entry = (String[]) iter.next();
                    if (isOpenFormState(rowStatus(adapter, entry))
                            && !formAct.containsSkippedKey(entry)
                            && !formAct.applyStripePush(entry)) {
                        formApplied.add(entry);
                    }
                }
            } catch (Exception e) {
                Log.e(TAG, "applyToOpenForm: " + e);
            } finally {
                adapter.release();
            }
            Iterator iter = formApplied.iterator();
            while (iter.hasNext()) {
                markApplied(formAct, (String[]) iter.next());
            }
        }
        // hasPending drops dead rows, and open-form rows do not count as ready here.
        if (!hasPending(activity, false)) {
            return;
        }
        if (formAct != null) {
            Log.i(TAG, "maybeStart open form kept");
        }
        // The flag is set before startActivity so a second call before onCreate returns early. A
        // pending retry is also cancelled.
        syncRunning = true;
        retryCount = 0;
        mainHandler.removeCallbacks(retryTask);
        Intent intent = new Intent(activity, StripeStatusSyncActivity.class);
        activity.startActivity(intent);
    }

    @Override
    public final void onResult(final Object result) {
        if (result instanceof org.elrovex.form.api.FormEntryController) {
            loadedForm = (org.elrovex.form.api.FormEntryController) result;
            processNext();
            return;
        }
        // load failed: drop the remaining rows of the same form
        Log.e(TAG, "loadingComplete: " + result);
        // On a failed load, the matching rows are marked applied only in a send pass. Otherwise
        // they stay in the store while their keys stay in queuedKeys, so this activity does not
        // take them again.
        boolean whole = getIntent().hasExtra("stripe_sync_send_paths");
        // Only the leading run of rows with this form id is dropped; a later row for the same form
        // triggers a new load.
        while (!pendingRows.isEmpty()
                && ((String[]) pendingRows.get(0))[3].equals(currentFormId)) {
            if (whole) {
                markApplied(this, (String[]) pendingRows.get(0));
            }
            pendingRows.remove(0);
        }
        // Clearing the id makes the next row load its form afresh, even when the id is the same.
        currentFormId = null;
        processNext();
    }

    public final void processNext() {
        // Rows are collected again only when the queue is empty. When nothing new arrives, the
        // activity finishes with RESULT_OK.
        if (this.pendingRows.isEmpty()) {
            int rows = this.collectRows();
            if (rows == 0) {
                mainHandler.removeCallbacks(this.refreshTask);
                Log.i(TAG, "done " + this.processedCount + "/" + this.totalRows + ", applied " + this.appliedPaths.size());
                this.setResult(Activity.RESULT_OK);
                this.finish();
                return;
            }
            this.totalRows += rows;
            com.obvovan.ptouch.sdk.printdemo.SharedHelpers.logInfoValueFirst(rows, "new rows: ", TAG);
        }
        String[] row = (String[]) this.pendingRows.get(0);
        String xformId = row[3];
        // A row for the form already loaded skips the reload and goes straight to ApplyTask.
        if (this.loadedForm != null && xformId.equals(this.currentFormId)) {
            new ApplyTask().execute(new String[][]{row});
            return;
        }
        String formPath = this.resolveFormPath(xformId);
        // When a form cannot be found, the row is marked applied and removed, so it is not
        // retried.
        if (formPath == null) {
            Log.e(TAG, "form gone: " + xformId);
            markApplied(this, row);
            this.pendingRows.remove(0);
            this.processNext();
            return;
        }
        // release the previous form before allocating the next
        this.loadedForm = null;
        this.currentFormId = xformId;
        // The loader gets row[1] with the form, and recording it here makes ApplyTask skip
        // importData for this first row.
        this.currentInstancePath = row[1];
        Log.i(TAG, android.device.StringHelpers.newBuilder("load ", formPath, " with ").append(row[1]).toString());
        FormLoaderTask task = new FormLoaderTask();
        // The result comes back through onResult on this activity.
        task.setFormLoaderListener(this);
        task.execute(new String[]{formPath, row[1]});
    }

    // path of the form with this id, null when it is gone
    private String resolveFormPath(String xformId) {
        String path = null;
        FileDbAdapter adapter = new FileDbAdapter(this);
        android.database.Cursor cursor = null;
        try {
            adapter.openReadOnly();
            cursor = adapter.getFormsByKey(xformId);
            // Errors are logged and give null, which processNext handles as a missing form.
            if (cursor != null && cursor.getCount() > 0) {
                path = cursor.getString(cursor.getColumnIndex("path"));
            }
        } catch (Exception e) {
            Log.e(TAG, "formPath: " + e);
        } finally {
            if (cursor != null) {
                cursor.close();
            }
            adapter.release();
        }
        return path;
    }

    /**
     * Applies one row. doInBackground runs off the UI thread, and onPostExecute runs on it and
     * continues the queue. Only one task runs at a time, because processNext starts the next one
     * only from onPostExecute.
     */
    public class ApplyTask extends AsyncTask<String[], Void, Boolean> {
        private String[] mRow;

        private ApplyTask() {}

        @Override
        public Boolean doInBackground(String[]... args) {
            this.mRow = args[0];
            try {
                // The instance is imported only when a different record than the one loaded is
                // needed.
                if (!this.mRow[1].equals(StripeStatusSyncActivity.this.currentInstancePath)) {
                    if (!FormLoaderTask.importData(this.mRow[1], StripeStatusSyncActivity.this.loadedForm)) {
                        Log.e(TAG, "importData failed " + this.mRow[1]);
                        // Clearing the path makes the next row import its own XML instead of
                        // reusing this failed state.
                        StripeStatusSyncActivity.this.currentInstancePath = null;
                        return Boolean.FALSE;
                    }
                    // set only on success, a failed import must not
                    // let the next row skip re-importing its own XML
                    StripeStatusSyncActivity.this.currentInstancePath = this.mRow[1];
                }
                return writeInstance(StripeStatusSyncActivity.this, this.mRow);
            }
            catch (Exception | OutOfMemoryError e) {
                Log.e(TAG, "apply " + this.mRow[0] + ": " + e);
                return Boolean.FALSE;
            }
        }

        @Override
        public void onPostExecute(Boolean success) {
            // The row is marked applied even on failure, so a failed row is not retried.
            StripeStatusSyncActivity.markApplied(StripeStatusSyncActivity.this, this.mRow);
            Log.i(TAG, "applied " + this.mRow[0] + ": " + success);
            // Removing index 0 relies on the head still being mRow, since only this task advances
            // the queue.
            StripeStatusSyncActivity.this.pendingRows.remove(0);
            StripeStatusSyncActivity.this.processedCount++;
            // only records actually written count as applied
            if (Boolean.TRUE.equals(success)) {
                StripeStatusSyncActivity.this.appliedPaths.add(this.mRow[1]);
            }
            StripeStatusSyncActivity.this.processNext();
        }
    }

    /**
     * Returns false when applyRow finds nothing to change. Otherwise it serializes the whole
     * instance and writes it, and returns true only after the write completes. Exceptions thrown
     * by applyRow propagate to ApplyTask.
     */
    public static boolean writeInstance(StripeStatusSyncActivity activity, String[] row)
            throws StripePaymentUtils.InputException, JSONException {
        org.elrovex.form.api.FormEntryController fc = activity.loadedForm;
        FormDef formDef = fc.getModel().getFormDef();
        if (!applyRow(activity, formDef, fc, row)) {
            return false;
        }
        boolean success = false;
        File instFile = new File(row[1]);
        try {
            FormSerializer serializer = new FormSerializer();
            SerializedPayload payload = serializer.createSerializedPayload(formDef.getInstance());
            InputStream stream = payload.getPayloadStream();
            // The buffer is sized from payload.data and filled with a single read; a read of zero
            // or less returns false.
            int len = payload.data.length;
            byte[] bytes = new byte[len];
            int read = stream.read(bytes, 0, len);
            if (read <= 0) {
                return false;
            }
            // In key-file mode the bytes go straight to writeHexFile, without a temp file.
            if (KeyStoreCrypto.keyFileFlag) {
                KeyStoreCrypto.getInstance().writeHexFile(bytes, instFile.getAbsolutePath());
            } else {
                File tmp = new File(instFile.getAbsolutePath() + ".tmp");
                FileOutputStream fos = new FileOutputStream(tmp);
                try {
                    fos.write(bytes);
                    fos.flush();
                    // The stream is synced before closing, so the tail check and rename see the
                    // data on disk.
                    FileUtils.syncStream(fos, "writeInstanceXml " + instFile.getName());
                } finally {
                    fos.close();
                }
                // a corrupt temp file leaves the xml untouched
                if (FileUtils.tailLooksCorrupt(tmp)) {
                    Log.e("StripePaymentUtils", "writeInstanceXml tmp corrupt, xml untouched: " + instFile.getName());
                    tmp.delete();
                    return false;
                }
                // rename, else copy
                if (!tmp.renameTo(instFile)) {
                    // The temp file is deleted only in the copy branch, because a successful
                    // rename already moves it.
                    FileUtils.copyFile(tmp, instFile);
                    tmp.delete();
                }
            }
            success = true;
        } catch (Exception | OutOfMemoryError t) {
            Log.e("StripePaymentUtils", "writeInstanceXml: " + t);
        }
        return success;
    }

    /**
     * Finds the Payment node for row[0], turns the payload into field values, writes each value to
     * the path configured for it, and sets a combined status on the node. Returns false only when
     * no node or question is found; failed fields still lead to true.
     */
    public static boolean applyRow(Context context, FormDef formDef, org.elrovex.form.api.FormEntryController fc, String[] row)
            throws StripePaymentUtils.InputException, JSONException {
        // Expanding the group reference yields every repeat instance, and these are searched for
        // the row's id.
        TreeReference groupRef = formDef.getTreeReferenceByName(row[2]);
        Vector groupElms =
                groupRef == null ? null : formDef.getInstance().expandReference(groupRef);
        TreeReference paymentRef = null;
        TreeElement paymentNode = null;
        if (groupElms != null) {
            for (int i = 0; i < groupElms.size(); i++) {
                TreeReference ref = (TreeReference) groupElms.get(i);
                TreeElement node = formDef.getInstance().resolveReference(ref);
                // the Payment node carries the row's id attribute
                if (node != null && row[0].equals(node.getAttributeValue(null, "id"))) {
                    paymentRef = ref;
                    paymentNode = node;
                    break;
                }
            }
        }
        if (paymentNode == null) {
            com.obvovan.ptouch.sdk.printdemo.SharedHelpers.logInfoAppendedValueFirst(groupElms == null ? 0 : groupElms.size(), TAG, new StringBuilder("skip, no Payment node holds ").append(row[0]).append(": ").append(row[2]).append(" x"));
            return false;
        }
        // The question is looked up by the group reference rather than by the matched instance's
        // reference.
        QuestionDef paymentQ = FormDef.findQuestionByRef(groupRef, formDef);
        if (paymentQ == null) {
            com.obvovan.ptouch.sdk.printdemo.SharedHelpers.logDebugValueLast("skip, no question for ", TAG, groupRef);
            return false;
        }
        String actionParam = null;
        try {
            // Localized text is used when both a text id and a localizer exist; otherwise, or when
            // localizing throws, the plain action text is used.
            if (paymentQ.getActionParamTextID() == null || formDef.getLocalizer() == null) {
                actionParam = paymentQ.getActionParamText();
            } else if (paymentQ.getActionParamTextID() != null && formDef.getLocalizer() != null) {
                actionParam = formDef.getLocalizer().getLocalizedText(paymentQ.getActionParamTextID());
            }
        } catch (Exception e) {
            Log.e(TAG, "actionParam: " + e);
            actionParam = paymentQ.getActionParamText();
        }
        StripePaymentUtils.Config config = StripePaymentUtils.parseConfig(actionParam);
        String tzName = formDef.getInstance().getRoot().getAttributeValue(null, "timezonename");
        // Java's TimeZone.getTimeZone returns GMT for an id it cannot parse.
        TimeZone tz = tzName != null ? TimeZone.getTimeZone(tzName) : TimeZone.getDefault();
        JSONObject payload = new JSONObject(row[4]);
        String fallbackCode = row.length > 5 ? row[5] : null;
        Map values = new LinkedHashMap();
        // The payload currency is used when getAmountScale knows it, then the row's fallback code;
        // with neither, every amount is skipped.
        String code = StripePaymentUtils.optNonEmptyString("currency", payload);
        if (StripePaymentUtils.getAmountScale(code) != null) {
            code = code.trim();
        } else if (StripePaymentUtils.getAmountScale(fallbackCode) != null) {
            code = fallbackCode.trim();
        } else {
            code = null;
        }
        Integer divisor = StripePaymentUtils.getAmountScale(code);
        // Amounts are divided by the currency's scale. For example, with divisor 100, "1250"
        // becomes 12.5 and "1000" becomes "10" after the trailing zeros are stripped. A
        // non-numeric amount throws out of applyRow, and ApplyTask treats that as a failure.
        for (String key : new String[]{"subtotal", "discount", "tax", "total"}) {
            String raw = StripePaymentUtils.optNonEmptyString(key, payload);
            if (raw == null || divisor == null) continue;
            java.math.BigDecimal major = new java.math.BigDecimal(raw).divide(java.math.BigDecimal.valueOf(divisor.intValue()));
            // A zero amount is always written as a plain "0".
            if (major.signum() == 0) {
                major = new java.math.BigDecimal(java.math.BigInteger.ZERO, 0);
            } else {
                major = major.stripTrailingZeros();
            }
            values.put(key, major.toPlainString());
        }
        for (String key : new String[]{"checkoutStatus", "paymentStatus", "paymentIntentId"}) {
            String raw = StripePaymentUtils.optNonEmptyString(key, payload);
            if (raw == null) continue;
            values.put(key, raw);
        }
        // Epoch values are read as milliseconds and formatted in the form's zone; for example, 0
        // in GMT gives "01/01/1970 00:00:00".
        SimpleDateFormat stamp = new SimpleDateFormat("MM/dd/yyyy HH:mm:ss", Locale.US);
        stamp.setTimeZone(tz);
        for (String key : new String[]{"checkoutStatusDate", "paymentStatusDate"}) {
            String epoch = StripePaymentUtils.optNonEmptyString(key, payload);
            if (epoch == null) continue;
            values.put(key, stamp.format(new Date(Long.parseLong(epoch))));
        }
        Log.i(TAG, "applyRow " + row[0] + " values=" + values);
        // Values are visited in insertion order: amounts, then statuses, then dates. Each goes to
        // the path from config.returnPath, made relative to the matched Payment instance.
        for (Map.Entry binding : (Set<Map.Entry>) values.entrySet()) {
            String targetPath = config.returnPath((String) binding.getKey());
            String value = (String) binding.getValue();
            if (targetPath == null || targetPath.length() == 0 || value == null) continue;
            try {
                TreeReference targetRef = XPathReference.getPathExpr(targetPath).getReference().contextualize(paymentRef);
                TreeElement node = formDef.getInstance().resolveReference(targetRef);
                if (node == null) {
                    Log.i(TAG, "setAnswer no node ".concat(targetPath));
                    continue;
                }
                // The string is converted to the node's answer type. For data types 5 and 6 the
                // value is cast to Date and rounded using the node's minute interval and rounding.
                IAnswerData answer = LookupUtils.getPopulateValue(context, value, node, node.bIsSearchUndValue, fc, false);
                if (answer != null && answer.getValue() != null && (5 == node.dataType || 6 == node.dataType)) {
                    Date datetime = (Date) answer.getValue();
                    answer.setValue(AppUtils.roundDate(node.getMinuteInterval(), node.getRounding(), datetime));
                }
                formDef.setAnswer(answer, node);
            }
            catch (Exception e) {
                Log.e(TAG, "setAnswer " + targetPath + ": " + e);
            }
        }
        // combined status goes on the Payment node itself
        String composite = StripePaymentUtils.choosePaymentStatus((String) values.get("checkoutStatus"), (String) values.get("paymentStatus"));
        // When choosePaymentStatus gives null, the node keeps its current answer.
        if (composite != null) {
            paymentNode.setAnswer(new StringData(composite));
        }
        // Returns true even if every setAnswer failed, so writeInstance still writes the record.
        return true;
    }
}
