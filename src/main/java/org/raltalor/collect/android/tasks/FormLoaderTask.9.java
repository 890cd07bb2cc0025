package org.raltalor.collect.android.tasks;

import android.app.Activity;
import android.content.Context;
import android.database.Cursor;
import android.os.AsyncTask;
import android.util.Log;

import com.renvorio.doforms.android.tablet.activities.FormEntryTabletActivity;
import com.renvorio.doforms.android.utilities.AppUtils;
import com.renvorio.doforms.android.utilities.Config;
import com.renvorio.doforms.android.utilities.FormEncryption;
import com.renvorio.doforms.android.utilities.LookupUtils;
import com.renvorio.doforms.android.utilities.StringUtils;
import java.io.File;
import java.util.Date;
import java.util.Hashtable;
import java.util.Vector;

import app.upload.ResultCallback;
import org.elrovex.core.model.FormDef;
import org.elrovex.core.model.FormIndex;
import org.elrovex.core.model.data.DateData;
import org.elrovex.core.model.data.DateTimeData;
import org.elrovex.core.model.data.IAnswerData;
import org.elrovex.core.model.data.StringData;
import org.elrovex.core.model.instance.FormInstance;
import org.elrovex.core.model.instance.TreeElement;
import org.elrovex.core.model.instance.TreeReference;
import org.elrovex.form.api.FormEntryController;
import org.elrovex.form.api.FormEntryModel;
import org.elrovex.form.api.FormEntryPrompt;
import org.raltalor.collect.android.database.FileDbAdapter;
import paths.AppPaths;
import payload.SerializedPayload;
import serializer.FormSerializer;

/**
 * Background task for loading a form.
 */
public final class FormLoaderTask extends AsyncTask {

    private static final String t = "FormLoaderTask";

    /**
     * The caller sets these public fields before initialize runs. formPath determines the ini file
     * name.
     */
    public ResultCallback activity;
    public String formPath;
    public boolean fillLookups = false;
    public String deviceAddress = "";
    public String formTitle = "";

    public final void initialize(FormEntryController fc) {
        Log.i(t, "initialize START");

        // Pre-loaded values for mobile ID, nickname and device ID
        FormDef formDef = fc.model.form;
        formDef.setMobileID(AppUtils.getMobileId((Context) this.activity));
        FormEntryModel formEntryModel = fc.model;
        formEntryModel.form.setMobileNickname(AppUtils.getMobileNickname((Context) this.activity));
        formEntryModel.form.setDeviceID(AppUtils.getDeviceId((Context) this.activity));
        formEntryModel.form.appContext = (Activity) this.activity;

        // This is the start time for the total elapsed time logged at the end of initialize.
        java.util.Date today2 = new java.util.Date();

        String iniFileName = AppPaths.localAppPath + formPath.substring(formPath.lastIndexOf("/") + 1, formPath.lastIndexOf(".")) + ".inixml";
        File iniFile = new File(iniFileName);
        boolean debugMode = Config.DBG;
        // The ini file is used only in debug mode. Otherwise the form is always fully initialized,
        // even if the file exists.
        if (iniFile.exists() && debugMode) {
            // Restore the instance from the previously exported ini file
            Date timeStart = new java.util.Date();
            FormDef fd = formEntryModel.form;
            if (this.activity instanceof FormEntryTabletActivity) {
                fd.formElmStateListener = ((FormEntryTabletActivity) this.activity).stateListener;
            }
            fd.formElmStateListener = null;

            // If the import fails, the ini file is deleted so the next debug load rebuilds it.
            // This load still carries on with initialization.
            try {
                importData(iniFile.getAbsolutePath(), fc);
            } catch (Exception e) {
                iniFile.delete();
                Log.e(t, "initialize delete ini file:" + iniFile.getAbsolutePath());
            }

            // e and c are raised only for the duration of fd.initialize(false) and are cleared
            // right after it.
            formEntryModel.e = true;
            formEntryModel.c = true;
            fd.initialize(false);
            formEntryModel.e = false;
            formEntryModel.c = false;
            fd.resetNeededFuntions(new String[]{"autoNumber", "NickName", "MobileID", "variable", "getWeekEndingDate",
                    "getMonthEndingDate", "DeviceID"});

            // A restored instance would keep the dates from when it was exported. The first
            // "start" and "today" nodes are therefore reset to the current time.
            Vector start = fd.getInstance().getRoot().getChildrenWithName("start");
            if (start != null && start.size() > 0) {
                TreeElement sde = (TreeElement) start.get(0);
                if (sde != null) {
                    sde.setValue(new DateTimeData((java.util.Date) new Date()));
                    Log.i(t, "initialize set start-date");
                }
            }
            Vector today = fd.getInstance().getRoot().getChildrenWithName("today");
            if (today != null && today.size() > 0) {
                TreeElement sde = (TreeElement) today.get(0);
                if (sde != null) {
                    sde.setValue(new DateData((java.util.Date) new Date()));
                    Log.i(t, "initialize set today-date");
                }
            }
            com.obvovan.ptouch.sdk.printdemo.a.l(com.obvovan.ptouch.sdk.printdemo.a.b() - timeStart.getTime(), 1000.0F,
                    android.device.a.q("ELAPSED TIME: ", "initialize importData", ": "), " second(s)", "ElapseTime");
        } else {
            FormDef fd = formEntryModel.form;
            fd.preloadInstance(fd.getInstance().getRoot());
            if (fd.getLocalizer() != null
                    && fd.getLocalizer().e == null) {
                fd.getLocalizer().i();
            }

            formEntryModel.c = true;

            Date today2taskStart = new java.util.Date();
            fd.initializeTriggerables(TreeReference.rootRef(), true, true);
            // The duration is logged in seconds. For example, 1500 ms is logged as 1.5.
            long tt = new java.util.Date().getTime() - today2taskStart.getTime();
            Log.i("ElapseTime", android.device.a.q("ELAPSED TIME: ", "initialize initializeTriggerables", ": ")
                    .append(tt / 1000.0F).append(" second(s)").toString());

            Date taskStartt = new java.util.Date();
            formEntryModel.d = true;
            // processForm sees the form file path as the instance path. The previous instance path
            // is put back right after it.
            String instancePath = fd.getInstancePath();
            fd.setInstancePath(formPath);
            processForm(fc, true);
            fd.setInstancePath(instancePath);
            com.obvovan.ptouch.sdk.printdemo.a.l(new Date().getTime() - taskStartt.getTime(), 1000.0F,
                    android.device.a.q("ELAPSED TIME: ", "initialize createRepeatSectionN", ": "), " second(s)",
                    "ElapseTime");

            if (fillLookups) {
                // Walk all questions and fill the destinations of their lookups
                Date today4taskStart1 = new java.util.Date();
                FormLoaderTask$13 condition = new FormLoaderTask$13(this);
                FormIndex index = formEntryModel.currentFormIndex;
                int filledCount = 0;
                // The index is advanced before any check, so the starting index itself is never
                // examined. The loop ends once the index leaves the form.
                do {
                    FormDef form = formEntryModel.form;
                    // In debug mode, the condition object controls how the index advances.
                    index = Config.DBG ? form.incrementIndexByCondition(index, condition) : form.incrementIndex(index);
                    if (formEntryModel.getEvent(index) == 4 && formEntryModel.p(index)) {
                        fc.jumpToIndex(index);
                        FormEntryPrompt prompt = formEntryModel.getQuestionPrompt(formEntryModel.currentFormIndex);
                        if (prompt.L0() && !prompt.Z0()) {
                            TreeElement promptElement = prompt.mTreeElement;
                            if (!promptElement.bNoFillDestination && !promptElement.isUseDispOnly()) {
                                IAnswerData answer = formEntryModel.getQuestionPrompt(formEntryModel.currentFormIndex).getAnswerValue();
                                // An empty-string answer is treated like no answer and falls
                                // through to the first-match branch.
                                if (answer != null && !"".equals(answer.getValue().toString())) {
                                    // With limit-to-list, an answer missing from the lookup list
                                    // is cleared to "" and its destinations are not filled.
                                    if (promptElement.isLimitToList()
                                            && !LookupUtils.isValueInList((Activity) this.activity, answer.getValue().toString(), prompt)) {
                                        Log.i(t, "fillLookupDestinations: LIMIT TO LIST AND VALUE NOT IN LIST");
                                        fc.i(formEntryModel.currentFormIndex, new StringData(""));
                                    } else {
                                        // A value missing from the list but allowed fires this
                                        // question's triggerables before its destinations are
                                        // filled.
                                        if (!LookupUtils.isValueInList((Activity) this.activity, answer.getValue().toString(), prompt)) {
                                            form.triggerTriggerablesLU(formEntryModel.currentFormIndex.getReference());
                                        }
                                        filledCount++;
                                        com.obvovan.ptouch.sdk.printdemo.a.n(filledCount, "fillLookupDestinations:", t);
                                        LookupUtils.fillDestinations((Activity) this.activity, fc, answer.getValue().toString(), false, false);
                                    }
                                } else if (promptElement.isDisplayFirtMatch()) {
                                    // Fill the first matching lookup record into every instance of the question
                                    Activity ownerActivity = (Activity) this.activity;
                                    TreeReference triggerRef = index.getReference();
                                    Log.i("LookupUtils", "fillFirstMatchRecord");
                                    AppUtils.instance.profiler.start("fillFirstMatchRecord");
                                    FileDbAdapter dbAdapter = new FileDbAdapter(ownerActivity);
                                    dbAdapter.open();
                                    try {
                                        FormInstance instance = formEntryModel.form.getInstance();
                                        TreeElement templatePath = instance.getTemplatePath(triggerRef);
                                        // Inside the do-while, continue goes straight to the
                                        // index.isInForm() test and moves on to the next question.
                                        if (!templatePath.isDisplayFirtMatch()) {
                                            Log.i("LookupUtils",
                                                    "fillFirstMatchRecord continue due to isDisplayFirtMatch=false triggerRef:"
                                                    + triggerRef);
                                            continue;
                                        }
                                        boolean lookupAvailable = templatePath.getLookup() != null
                                                && templatePath.getLookup().lookupField != null;
                                        if (!lookupAvailable) {
                                            Log.i("LookupUtils",
                                                    "fillFirstMatchRecord continue due to isLookupAvailable=false triggerRef:"
                                                    + triggerRef);
                                            continue;
                                        }
                                        Hashtable fieldMap = new Hashtable<>();
                                        String[] pairs;
                                        // The field list has the form "key=column,key=column". For
                                        // example, "city = CITY, zip=ZIP" maps city to CITY and
                                        // zip to ZIP. Entries without "=" are skipped, and a
                                        // repeated key keeps its last column.
                                        if (!StringUtils.isEmpty(templatePath.getLookup().getFieldList())
                                                && (pairs = templatePath.getLookup().getFieldList().split(",")).length > 0) {
                                            for (int p = 0; p < pairs.length; p++) {
                                                String[] pair = pairs[p].split("=");
                                                if (pair.length > 1) {
                                                    fieldMap.put(pair[0].trim(), pair[1].trim());
                                                    Log.i("LookupUtils", "fillFirstMatchRecord fieldList: "
                                                            + pair[0].trim() + ", " + pair[1].trim());
                                                }
                                            }
                                        }

                                        // expandReference yields every instance of the question
                                        // across repeats. One lookup record is fetched and then
                                        // written into each instance.
                                        Vector refs = instance.expandReference(triggerRef);
                                        Log.i("LookupUtils", "fillFirstMatchRecord triggerRef:" + triggerRef + " -> v: " + refs);
                                        Cursor cursor = null;
                                        Cursor dataCursor = null;
                                        int r = 0;
                                        StringData lookupValue = null;
                                        while (r < refs.size()) {
                                            TreeReference ref = (TreeReference) refs.elementAt(r);
                                            TreeElement element = instance.resolveReference(ref);
                                            // The query runs only for the first reference. Later
                                            // instances reuse lookupValue and dataCursor from that
                                            // first pass.
                                            if (cursor == null) {
                                                // keyField is the first comma-separated entry of
                                                // lookupField. It is "" only when split returns no
                                                // parts, for example for ",".
                                                String[] lookupFields = templatePath.getLookup().lookupField.split(",");
                                                String keyField;
                                                if (lookupFields != null && lookupFields.length > 0) {
                                                    keyField = lookupFields[0];
                                                } else {
                                                    keyField = "";
                                                }
                                                Hashtable filters = LookupUtils.getLookupFilters(formEntryModel, ref);
                                                cursor = dbAdapter.queryLookup(templatePath.getLookup().lookupTable,
                                                        filters, keyField, "1", templatePath.isSortLookupList(),
                                                        templatePath.getSortType(), null);
                                                // If the query returns no row, the loop ends and no
                                                // instance receives a value.
                                                if (cursor.getCount() <= 0) {
                                                    Log.i("LookupUtils", "fillFirstMatchRecord continue next due to cursor count=0");
                                                    break;
                                                }
                                                // If the key column holds null, lookupValue stays
                                                // null, and that null is what gets set on each
                                                // instance.
                                                String keyValue = cursor.getString(cursor.getColumnIndex(keyField));
                                                Log.i("LookupUtils", "fillFirstMatchRecord cursor count: " + cursor.getCount()
                                                        + ", lookupVal: " + keyValue);
                                                if (keyValue != null) {
                                                    lookupValue = new StringData(keyValue);
                                                }
                                                try {
                                                    String id = cursor.getString(cursor.getColumnIndex("_id"));
                                                    // The mapped column names are the only columns read
                                                    // from the lookup record.
                                                    String[] columns = new String[fieldMap.values().size()];
                                                    fieldMap.values().toArray(columns);
                                                    dataCursor = dbAdapter.queryLookupRecord(templatePath.getLookup().lookupTable,
                                                            id, columns);
                                                } catch (Exception e) {
                                                    e.printStackTrace();
                                                    if (dataCursor != null) {
                                                        dataCursor.close();
                                                    }
                                                    Log.e("LookupUtils", "fillFirstMatchRecord Column(s) not exist!");
                                                    break;
                                                }
                                            }
                                            Log.i("LookupUtils", "fillFirstMatchRecord setValue : " + lookupValue + " to ref:" + ref);
                                            formEntryModel.form.setValue(lookupValue, ref);
                                            Hashtable destinations = LookupUtils.getDestinationMap(fc, fieldMap, ref);
                                            if (dataCursor != null && dataCursor.getCount() > 0) {
                                                Log.i("LookupUtils", "fillFirstMatchRecord populateN destination size: "
                                                        + destinations.size());
                                                LookupUtils.populateDestinations(ownerActivity, dataCursor,
                                                        element.bIsSearchUndValue, fc, destinations, true);
                                            } else {
                                                Log.i("LookupUtils", "fillFirstMatchRecord not populate due to dataCursor empty");
                                            }
                                            r++;
                                        }
                                        // dataCursor is shared by all instances, so it is closed
                                        // only after the loop.
                                        if (dataCursor != null) {
                                            dataCursor.close();
                                        }
                                    } catch (Exception e) {
                                        e.printStackTrace();
                                    }
                                    dbAdapter.close();
                                    AppUtils.instance.profiler.end();
                                }
                            }
                        }
                    }
                } while (index.isInForm());
                // The walk moves the controller to each question. This leaves the form at its
                // beginning rather than at the last question visited.
                fc.jumpToIndex(FormIndex.createBeginningOfFormIndex());
                com.obvovan.ptouch.sdk.printdemo.a.l(new Date().getTime() - today4taskStart1.getTime(), 1000.0F,
                        android.device.a.q("ELAPSED TIME: ", "initialize fillLookupDestinations", ": "), " second(s)",
                        "ElapseTime");
            }

            Date today3taskStart = new java.util.Date();
            // Triggerables are initialized a second time. This run comes after processForm and the
            // lookup fill, so it sees the values they wrote.
            fd.initializeTriggerables(TreeReference.rootRef(), true, true);
            com.obvovan.ptouch.sdk.printdemo.a.l(new Date().getTime() - today3taskStart.getTime(), 1000.0F,
                    android.device.a.q("ELAPSED TIME: ", "initialize initializeTriggerables", ": "), " second(s)",
                    "ElapseTime");

            formEntryModel.d = false;
            formEntryModel.c = false;

            // Export runs only in debug mode. A failure is printed and otherwise ignored, so the
            // form still loads.
            if (debugMode) {
                // Export the initialized instance so that the next load can import it
                try {
                    FormInstance model = fd.getInstance();
                    FormSerializer formSerializer = new FormSerializer();
                    SerializedPayload payload = (SerializedPayload) formSerializer.createSerializedPayload(model);
                    String iniPathName = AppPaths.localAppPath + formPath.substring(formPath.lastIndexOf("/") + 1, formPath.lastIndexOf(".")) + ".inixml";
                    Date t2taskStart = new java.util.Date();
                    saveToDisk(payload, iniPathName);
                    Date t2today2taskEnd = new java.util.Date();
                    long t2tt = (t2today2taskEnd.getTime() - t2taskStart.getTime());
                    String t2strLog = "ELAPSED TIME: " + "initialize exportXmlFile"
                            + ": " + ((float) t2tt / (float) 1000) + " second(s)";
                    Log.i("ElapseTime", t2strLog);
                } catch (Exception e) {
                    e.printStackTrace();
                }

            }
            fd.clearTriggger(fd.getInstance().getRoot());

        }

        // This step runs after both the import and the full-initialization paths.
        createExtraRowForCheckList(fc);

        com.obvovan.ptouch.sdk.printdemo.a.l(new Date().getTime() - today2.getTime(), 1000.0F,
                android.device.a.q("ELAPSED TIME: ", "initialize", ": "), " second(s)", "ElapseTime");
    }

    /**
     * The per-question work is done by the condition passed to incrementIndexByCondition. This
     * method only drives the walk over the whole form.
     */
    public final void loadEncryptedOrDecryptedLookupTables(FormEntryController fc) {
        Log.i(t, "loadEncryptedOrDecryptedLookupTables");
        FormEntryModel formEntryModel = fc.model;
        FormIndex currentIndex = formEntryModel.currentFormIndex;
        fc.jumpToIndex(FormIndex.createBeginningOfFormIndex());
        Activity ownerActivity = (Activity) this.activity;
        FileDbAdapter dbAdapter = new FileDbAdapter(ownerActivity);
        dbAdapter.open();
        boolean viewEncrypted = FormEncryption.isViewEncrypted(ownerActivity, AppUtils.getAccountId(ownerActivity));
        Log.i(t, "loadEncryptedOrDecryptedLookupTables load encrypted: bViewEncrypted = " + viewEncrypted);
        Vector vector = new Vector<>();
        FormLoaderTask$7 condition = new FormLoaderTask$7(this, vector, viewEncrypted, ownerActivity, dbAdapter);
        FormIndex index = formEntryModel.currentFormIndex;
        // OutOfMemoryError and StackOverflowError are caught so the walk ends early. The position
        // is still restored and the adapter closed.
        try {
            do {
                index = formEntryModel.form.incrementIndexByCondition(index, condition);
            } while (index.isInForm());
        } catch (OutOfMemoryError e) {
            Log.e(t, "loadEncryptedOrDecryptedLookupTables OutOfMemoryError");
        } catch (StackOverflowError e) {
            e.printStackTrace();
            Log.e(t, "loadEncryptedOrDecryptedLookupTables StackOverflowError");
        } catch (Exception e) {
            e.printStackTrace();
        }
        fc.jumpToIndex(currentIndex);
        dbAdapter.close();
    }
}
