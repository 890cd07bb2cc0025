package org.raltalor.collect.android.tasks;

import android.app.Activity;
import android.content.Context;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.os.AsyncTask;
import android.util.Log;

import com.renvorio.doforms.android.tablet.activities.FormEntryTabletActivity;
import com.renvorio.doforms.android.utilities.AppConstants;
import com.renvorio.doforms.android.utilities.AppUtils;
import com.renvorio.doforms.android.utilities.ElapsedTimer;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.util.Date;
import java.util.Hashtable;
import java.util.Vector;

import app.upload.ResultCallback;
import org.elrovex.core.model.FormDef;
import org.elrovex.core.model.FormIndex;
import org.elrovex.core.model.condition.EvaluationContext;
import org.elrovex.core.model.data.DateData;
import org.elrovex.core.model.data.DateTimeData;
import org.elrovex.core.model.data.GeoPointData;
import org.elrovex.core.model.data.IAnswerData;
import org.elrovex.core.model.data.StringData;
import org.elrovex.core.model.data.TimeData;
import org.elrovex.core.model.instance.TreeElement;
import org.elrovex.core.model.instance.TreeReference;
import org.elrovex.core.model.utils.DateUtils;
import org.elrovex.form.api.FormEntryController;
import org.elrovex.form.api.FormEntryModel;
import org.elrovex.form.api.FormEntryPrompt;
import org.raltalor.collect.android.database.FileDbAdapter;
import org.raltalor.collect.android.utilities.FileUtils;
import payload.SerializedPayload;
import serialization.FormSerializer;
import xform.FormParser;

/**
 * Loads a form definition, blank or with a saved instance, and hands one object to the callback.
 * The result is a FormEntryController on success, the Exception or Error on failure, or null when
 * the task is cancelled or a cached definition cannot be rebuilt.
 */
public final class FormLoaderTask extends AsyncTask {
    public ResultCallback activity;
    public String formPath;
    public final ElapsedTimer logger = new ElapsedTimer("FormLoaderTask");
    public boolean fillLookups = false;
    public boolean clearAutoStamp = false;
    public Hashtable bluetoothRows = null;
    public final Hashtable bluetoothFieldMap = new Hashtable<>();
    public String formTitle = "";
    public TreeElement currentElement = null;
    public String externalFormID = "";
    public Cursor cursor = null;
    public final Hashtable fieldColumnMap = new Hashtable<>();
    public String lastError = "";
    public final Vector changedElements = new Vector<>();

    /**
     * values[0] is the form path and values[1] the instance path, which is null for a blank form.
     * An optional values[2] is the external form ID. Every failure is returned instead of thrown,
     * so the caller must check the type of the result.
     */
    public final Object loadForm(String... values) {

        String formPath = values[0];
        this.formPath = formPath;
        String instancePath = values[1];
        // Only with exactly three values; otherwise externalFormID keeps its previous value,
        // initially "". It is read only for external instances.
        if (values.length == 3)
            externalFormID = values[2];
        Date start = new Date();
        FormEntryController fc;
        FormDef formDef;

        try {
            try {
                GeoPointData dp = AppConstants.unsetGeoPoint;
            } catch (Exception e) {
                e.printStackTrace();
            }

            if (instancePath == null) {
                // no instance provided: load the blank form
                loadFormKeyByPath(formPath);

                fillLookups = true;

                // For "/sdcard/forms/Survey.xml", formStart points just past the last '/' and
                // formDotIndex at the last '.', so formID is "Survey". A path without a dot gives
                // -1, the substring throws, and the outer handler returns that exception.
                int formStart = formPath.lastIndexOf("/") + 1;
                int formDotIndex = formPath.lastIndexOf(".");
                String formID = formPath.substring(formStart, formDotIndex);

                // The cache is looked up in formsPath by formID, whatever directory the xml came
                // from.
                String formDefPath = AppPaths.StoragePaths.formsPath + formID + ".formdef";
                File formDefFile = new File(formDefPath);
                File formXmlFile = new File(formPath);
                if (formDefFile.exists()) {
                    formDef = deserializeFormDef(formDefFile);
                    // A null deserialization means the cache cannot be used as is. A second null
                    // from reInitFormDef ends the load with null, which the callback cannot tell
                    // apart from cancellation.
                    if (formDef == null)
                        formDef = reInitFormDef(formDefFile, instancePath);
                    if (formDef == null)
                        return null;

                    // The "_rmb" file is written only once, from a fresh read of the cached
                    // definition.
                    File fileRmb = new File(formDefFile.getAbsolutePath() + "_rmb");
                    if (!fileRmb.exists()) {
                        try {
                            // bNotCheckVerion is static and shared by every FormDef read while
                            // set. The finally block resets it even when the export throws, so
                            // later loads still check.
                            FormDef.bNotCheckVerion = true;
                            FormDef fd = deserializeFormDef(formDefFile);
                            exportRemember(formDefFile.getAbsolutePath() + "_rmb", fd, null);
                        } finally {
                            FormDef.bNotCheckVerion = false;
                        }
                    } else Log.i("FormLoaderTask", "rememberFile existed:" + fileRmb.getAbsolutePath());

                    // Remembered values are applied with false here and with true for instances.
                    importRemember(formID, formDef, false);
                } else {
                    formDef = null;
                    try {
                        // no serialized FormDef -- load and analyze xml
                        FileInputStream fis = new FileInputStream(formXmlFile);
                        formDef = FormParser.parse(fis);
                        if (formDef == null) {
                            // An unparsable xml yields an Exception with an empty message.
                            return new Exception("");
                        }
                        importRemember(formID, formDef, false);
                        formDef.setEvaluationContext(new EvaluationContext());
                        // The parsed definition is written to the cache and then read back. From
                        // here on the rest of the load works on a deserialized definition, as on
                        // the cached path.
                        writeFormDefCache(formDef, formPath);

                        formDefFile = new File(AppPaths.StoragePaths.formsPath + formID + ".formdef");
                        formDef = deserializeFormDef(formDefFile);

                    } catch (FileNotFoundException e) {
                        e.printStackTrace();
                    }
                }
                try {
                    FormEntryModel fem = new FormEntryModel(formDef);
                    fc = new FormEntryController(fem);
                    // Cancellation is checked after the controller exists but before the costly
                    // initialization.
                    if (isCancelled()) {
                        Log.i("FormLoaderTask", "doInBackground return due to cancelled!");
                        return null;
                    }
                    regenerateReceivedCalculates(formDef);
                    initialize(fc);
                } catch (Exception e) {
                    Log.e("FormLoaderTask", "Init form def error ! reload from xml");
                    // rebuild the cached form definition from the xml
                    try {
                        String inixmlPath = AppPaths.StoragePaths.formsPath + formPath.substring(formStart, formDotIndex) + ".inixml";

                        File inixmlFile = new File(inixmlPath);

                        if (inixmlFile.exists()) {
                            inixmlFile.delete();
                            Log.e("FormLoaderTask", "delete inixml file:" + inixmlFile.getAbsolutePath());

                        }

                        FileInputStream fis = new FileInputStream(formXmlFile);
                        formDef = FormParser.parse(fis);
                        if (formDef == null) {
                            return new Exception("");
                        }
                        importRemember(formID, formDef, false);
                        formDef.setEvaluationContext(new EvaluationContext());

                        // The .formdef is overwritten in place, so the next load reads the rebuilt
                        // cache.
                        writeFormDef(formDef, formDefFile);
                        formDef = deserializeFormDef(formDefFile);
                        FormEntryModel fem = new FormEntryModel(formDef);
                        fc = new FormEntryController(fem);
                        if (isCancelled()) {
                            Log.i("FormLoaderTask", "doInBackground return due to cancelled!");
                            return null;
                        }
                        regenerateReceivedCalculates(formDef);
                        initialize(fc);
                    } catch (Exception e2) {
                        e2.printStackTrace();
                        return e2;
                    }
                }
                // Triggerables are loaded only after initialization, and row changes are marked
                // last.
                loadFormTriggerables(formPath, fc);

                markRequiredRowChanges(formDef);

            } else // instance path != null
            {

                // The instance file is checked before anything reads it. The throw is caught by
                // the outer handler and returned.
                if (FileUtils.isTailCorrupt(new File(instancePath))) {
                    throw new Exception("tailLooksCorrupt instancePath:".concat(instancePath));
                }
                loadFormKeyByPath(instancePath);
                // clearAutoStamp decides whether shouldClearAutoStamp later blanks answers.
                clearAutoStamp = instancePath.contains(AppPaths.StoragePaths.autoStampPath);
                // This formID keeps the directory: "/i/a/x.xml" gives "/i/a/x.formdef", so the
                // cache sits beside the instance.
                String formID = instancePath.substring(0, instancePath.lastIndexOf("."));
                File newFormFile = new File(formID + ".formdef");
                if (newFormFile.exists()) {
                    formDef = deserializeFormDef(newFormFile);
                    if (formDef == null) {
                        formDef = reInitFormDef(newFormFile, instancePath);
                        if (formDef == null)
                            return null;
                    }
                } else {
                    // we need to create new form def !
                    if (new File(instancePath.toString() + "org").exists()) {
                        Log.e("FormLoaderTask", "Init dispatch form def :" + instancePath.toString() + "org");
                        File file = new File(instancePath.toString() + "org");
                        FileInputStream fis = new FileInputStream(file);
                        FormDef orgFormDef = FormParser.parse(fis);
                        if (orgFormDef == null)
                            return new Exception("");
                        orgFormDef.setEvaluationContext(new EvaluationContext());
                        writeFormDef(orgFormDef, newFormFile);
                        AppUtils.getInstance();

                        // The activity must be an Activity. commit() writes the flag synchronously
                        // before loading goes on.
                        SharedPreferences pref = ((Activity) activity).getSharedPreferences("LocalNeedToTrigger", Context.MODE_PRIVATE);
                        SharedPreferences.Editor edit = pref.edit();
                        edit.putBoolean(instancePath.toString(), true);
                        edit.commit();

                    }
                    formDef = deserializeFormDef(newFormFile);
                }

                try {
                    FormEntryModel fem = new FormEntryModel(formDef);
                    fc = new FormEntryController(fem);
                    // The remember key comes from values[0], not from the instance path.
                    int formStart = this.formPath.lastIndexOf("/") + 1;
                    int formDotIndex = this.formPath.lastIndexOf(".");
                    String formName = this.formPath.substring(formStart, formDotIndex);
                    importRemember(formName, formDef, true);

                    formDef.appContext = (Activity) activity;
                    formDef.initialize(false);
                    // The root is copied before importData, so currentElement holds the state from
                    // before the import.
                    currentElement = fc.d().f().getInstance().getRoot().deepCopy(true);
                    // Set before importData so the import sees it.
                    formDef.bResetTrg = isResetTriggerable(instancePath);

                    importData(instancePath, fc);
                } catch (Exception e) {
                    Log.e("FormLoaderTask", "Init instance form def error ! reload from xml");
                    // rebuild the cached form definition from the form xml or the saved copy next to the instance
                    try {
                        // The rebuild tries the form xml at formPath first, then the instance's
                        // "org" copy. With neither, the original exception is returned.
                        if ((formPath != null) && (new File(formPath).exists())) {
                            Log.e("FormLoaderTask", "Init instance form def error ! reload from xml :".concat(formPath));
                            File file = new File(formPath);
                            FileInputStream fis = new FileInputStream(file);
                            FormDef xmlFormDef = FormParser.parse(fis);
                            if (xmlFormDef == null)
                                return new Exception("");
                            xmlFormDef.setEvaluationContext(new EvaluationContext());
                            writeFormDef(xmlFormDef, newFormFile);
                            // A form that is not already an "xmlorg" file is copied beside the
                            // instance, so later loads can rebuild without formPath.
                            if (!formPath.substring(formPath.lastIndexOf(".") + 1, formPath.length()).equals("xmlorg"))
                                FileUtils.copyFile(new File(formPath), new File(instancePath.toString() + "org"));
                        } else if (new File(instancePath.toString() + "org").exists()) {
                            Log.e("FormLoaderTask", "Init instance form def error ! reload from xml :" + instancePath.toString() + "org");
                            File file = new File(instancePath.toString() + "org");
                            FileInputStream fis = new FileInputStream(file);
                            FormDef orgFormDef = FormParser.parse(fis);
                            if (orgFormDef == null)
                                return new Exception("");
                            orgFormDef.setEvaluationContext(new EvaluationContext());
                            writeFormDef(orgFormDef, newFormFile);

                        } else {
                            return e;
                        }

                        formDef = deserializeFormDef(newFormFile);
                        FormEntryModel fem = new FormEntryModel(formDef);
                        fc = new FormEntryController(fem);
                        formDef.appContext = (Activity) activity;
                        formDef.initialize(false);
                        currentElement = fc.d().f().getInstance().getRoot().deepCopy(true);
                        formDef.bResetTrg = isResetTriggerable(instancePath);

                        importData(instancePath, fc);
                    } catch (Exception e2) {
                        e2.printStackTrace();
                        return e2;
                    }
                }
                // Condition lookups are removed before either initialization path runs.
                formDef.removeConditionLookup();
                AppUtils appUtils = AppUtils.getInstance();
                Activity att = (Activity) activity;
                if (appUtils.needsFullInitialization(att, instancePath)) {
                    changeMediaNameAllQuestions(fc);
                    prepareInstanceData(instancePath, fc);
                    triggerRequiredCondition(fc);
                    sortTriggerables(fc);

                    // Starts the count with a fresh, empty vector.
                    formDef.countElementChanged(formDef.getInstance().getRoot(), new Vector<TreeElement>());

                    FormDef fdDef = fc.d().f();
                    AppUtils appUtils3 = AppUtils.getInstance();
                    Context ctx = (Context) activity;
                    fdDef.setMobileID(appUtils3.getMobileId(ctx));
                    FormDef fdNetwork = fc.d().f();
                    appUtils3 = AppUtils.getInstance();
                    ctx = (Context) activity;
                    fdNetwork.setMobileNickname(appUtils3.getMobileNickname(ctx));

                    formDef.initializeTriggerables(TreeReference.rootRef(), false, true,
                            new String[]{
                                    "if",
                                    "fillFirstMatch",
                                    "durationHour",
                                    "durationMinutes",
                                    "durationTotalHours",
                                    "durationTotalMinutes",
                                    "scheduleStartDate",
                                    "scheduleStartTime",
                                    "scheduleStartDateTime",
                            });

                    formDef.resetNeededFuntions(new String[]{"MobileID", "variable"});

                    // reload the instance from a temporary copy and reset the not relevant questions
                    AppUtils.getInstance().profiler.start("removeNotRelevantQuestion");
                    try {
                        FormSerializer serializer = new FormSerializer(7);
                        SerializedPayload payload = (SerializedPayload) serializer.createSerializedPayload(fc.d().f().getInstance());
                        String sPath = instancePath.concat("_tmp");
                        saveToDisk(payload, sPath);

                        formDef = deserializeFormDef(newFormFile);
                        FormEntryModel fem = new FormEntryModel(formDef);
                        fc = new FormEntryController(fem);
                        formDef.appContext = (Activity) activity;
                        formDef.initialize(false);
                        importData(sPath, fc);

                        formDef.removeConditionLookup();
                        formDef.resetConditions(new int[]{4});

                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                    AppUtils.getInstance().profiler.end();

                } else {
                    AppUtils appUtils2 = AppUtils.getInstance();
                    Activity att2 = (Activity) activity;
                    if (appUtils2.isExternalInstance(att2, instancePath)) {
                        formDef.setFormID(externalFormID);
                        formDef.setInstancePath(instancePath);
                        formDef.initializeTriggerables(TreeReference.rootRef(), false, false, new String[]{"fillFirstMatch"});
                    } else {
                        AppUtils appUtils3 = AppUtils.getInstance();
                        Activity att3 = (Activity) activity;
                        // && short-circuits, so hasPendingTriggers runs only for trigger
                        // instances.
                        if (appUtils3.isTriggerInstance(att3, instancePath) && hasPendingTriggers(instancePath, fc)) {
                            formDef.initializeTriggerables(false);
                        }
                    }

                }
                // The restore, update, settings and finish steps run in this order, all before
                // triggerables are loaded.
                formDef.resetNeededFuntions(new String[]{"fillLUDestination"});
                restoreInstanceState(instancePath, fc);
                updateInstanceFields(instancePath, fc);

                applyInstanceSettings(instancePath, fc);
                finishInstanceLoad(instancePath, fc);
                regenerateReceivedCalculates(formDef);

                loadFormTriggerables(instancePath, fc);

                markRequiredRowChanges(formDef);
            }

            Date startLoad = new Date();
            AppUtils appUtils = AppUtils.getInstance();
            Context ctx = (Context) activity;
            // For a blank form instancePath is null here.
            appUtils.markInstanceLoading(ctx, instancePath);

            FormEntryModel fem = fc.d();
            FormIndex idx = fem.g();
            // This conditioner never skips an index. It is used only when isRelease is set.
            XPathConditionalConditioner conditioner = new XPathConditionalConditioner() {
                @Override
                public boolean skipNeedingCalcs(TreeReference r) {
                    return false;
                }

                @Override
                public boolean canSkip(TreeReference r) {
                    return false;
                }
            };

            if (this.isCancelled()) {
                Log.i("FormLoaderTask", "doInBackground return due to cancelled!!!");
                return null;
            }

            loadLookupTables(fc);

            // The listener is attached only for the walk below and cleared after it.
            if (activity instanceof FormEntryTabletActivity) {
                formDef.formElmStateListener = ((FormEntryTabletActivity) activity).stateListener;
            }
            // walk all questions and normalize their date and time answers
            while (true) {
                if (AppConstants.isRelease)
                    idx = fem.f().incrementIndexByCondition(idx, conditioner);
                else
                    idx = fem.f().incrementIndex(idx);
                if (fem.e(idx) == 4) {
                    if (fem.p(idx)) {
                        FormEntryPrompt p = fem.getQuestionPrompt(idx);
                        int mt = p.N();
                        IAnswerData data = p.B();
                        // Seconds are zeroed on the answer's own Date before rounding.
                        if (data != null && data.getValue() instanceof Date && (mt == 5 || mt == 6) && !p.e.isShowSeconds()) {
                            Date value = (Date) data.getValue();
                            value.setSeconds(0);
                            appUtils = AppUtils.getInstance();
                            int minInterval = p.e.getMinuteInterval();
                            String rounding = p.e.getRounding();
                            Date wrap = appUtils.roundTime(minInterval, rounding, value);
                            value = (Date) data.getValue();

                            // A new answer is written only when rounding changed hours, minutes or
                            // seconds, so aligned answers are left untouched.
                            if ((value.getHours() != wrap.getHours()) || (value.getMinutes() != wrap.getMinutes()) || (value.getSeconds() != wrap.getSeconds())) {
                                if (mt == 5)
                                    fc.i(idx, new TimeData(wrap));
                                else
                                    fc.i(idx, new DateTimeData(wrap));
                            }

                        }

                        // The literal "today" is replaced with the current date or time, but only
                        // when it is stored as StringData.
                        if (data != null && data.getDisplayText().equals("today")) {
                            Date value = new Date();

                            if (mt == 4 && data instanceof StringData) {
                                fc.i(idx, new DateData(value));
                            } else if (mt == 6 && data instanceof StringData) {
                                appUtils = AppUtils.getInstance();
                                int minInterval = p.e.getMinuteInterval();
                                String rounding = p.e.getRounding();
                                Date wrap = appUtils.roundTime(minInterval, rounding, value);
                                fc.i(idx, new DateTimeData(wrap));
                            } else if (mt == 5 && data instanceof StringData) {
                                // The date part is pinned to January 1 of a fixed year, so time
                                // answers differ only in time of day.
                                value.setYear(1970 - DateUtils.YEARSHIFT);
                                value.setMonth(0);
                                value.setDate(1);

                                appUtils = AppUtils.getInstance();
                                int minInterval = p.e.getMinuteInterval();
                                String rounding = p.e.getRounding();
                                Date wrap = appUtils.roundTime(minInterval, rounding, value);
                                fc.i(idx, new TimeData(wrap));
                            }
                        }

                        if (mt == 5 && data != null && DateUtils.isMidnightText(data.getDisplayText())) {
                            Date value = new Date();

                            value.setYear(1970 - DateUtils.YEARSHIFT);
                            value.setMonth(0);
                            // Midnight uses January 2, one day after the base date of the other
                            // time answers. So 00:00 here sorts after 23:59 on January 1.
                            value.setDate(2);
                            value.setHours(0);
                            value.setMinutes(0);
                            value.setSeconds(0);
                            fc.i(idx, new TimeData(value));

                        } else if (mt == 5 && data != null && !DateUtils.isMidnightText(data.getDisplayText()) && !data.getDisplayText().equals("today")) {
                            Date value = (Date) data.getValue();
                            value.setYear(1970 - DateUtils.YEARSHIFT);
                            value.setMonth(0);
                            value.setDate(1);
                            appUtils = AppUtils.getInstance();
                            int minInterval = p.e.getMinuteInterval();
                            String rounding = p.e.getRounding();
                            Date wrap = appUtils.roundTime(minInterval, rounding, value);
                            value = (Date) data.getValue();
                            // When rounding keeps hours and minutes, the value is set on formDef
                            // directly instead of through fc.i.
                            if ((value.getHours() == wrap.getHours()) && (value.getMinutes() == wrap.getMinutes()))
                                formDef.setAnswer(new TimeData(wrap), idx.getReference());
                            else
                                fc.i(idx, new TimeData(wrap));
                        }

                        // This runs after the normalizations above, so clearing wins over them.
                        if (shouldClearAutoStamp(p))
                            fc.i(idx, null);

                        // Only for blank forms. State bit 1 is set and the question's triggerables
                        // fire, so dependants pick up the remembered value.
                        if ((instancePath == null) && p.t0().hasRememberValue()) {
                            Log.i("FormLoaderTask", "hasRememberValue " + p.M() + " triggerTriggerables");
                            p.t0().state |= 1;
                            fc.d().f().triggerTriggerables(p.t0().getRef());
                        }

                        // Applies only to instances under geofencePath. A database error is
                        // swallowed so the walk can go on.
                        if (instancePath != null && instancePath.contains(AppPaths.StoragePaths.geofencePath) && p.e.isHoldingUntilDepart()) {
                            Log.i("FormLoaderTask", "Geofence widget " + p.M());
                            Context ctx2 = (Context) activity;
                            String questionQN = p.M();
                            String instancePathAppUid = AppUtils.getInstance().getInstanceAppUid(instancePath);
                            try {
                                FileDbAdapter fdba = new FileDbAdapter(ctx2);
                                fdba.open();
                                fdba.saveGeofence(questionQN, instancePathAppUid, p.e.isHoldingUntilDepart(), p.c1());
                                fdba.close();
                            } catch (Exception e) {
                                e.toString();
                            }
                        }

                    }

                }
                if (idx.isInForm() == false)
                    break;
            }

            formDef.formElmStateListener = null;

            // After the walk, the controller is moved to the beginning of the form, and pages are
            // hidden from there.
            deleteAllCheckListSection(fc);
            FormIndex buff = FormIndex.createBeginningOfFormIndex();
            fc.e(buff);
            hidePages(fc);

            Date end = new Date();
            Log.i("ElapseTime", "ELAPSED TIME: FormLoaderTask 2: " + (end.getTime() - startLoad.getTime()) / 1000.0F + " second(s)");
        } catch (OutOfMemoryError e) {
            Log.i("FormLoaderTask", "doInBackground OutOfMemoryError");
            return e;
        } catch (StackOverflowError e) {
            e.printStackTrace();
            Log.i("FormLoaderTask", "doInBackground StackOverflowError");
            return e;
        } catch (Exception e) {
            e.printStackTrace();
            return e;
        }
        // Elapsed time is logged only on success.
        logger.logElapsed();
        return fc;
    }

    @Override
    public final void onPostExecute(Object ret) {
        // The callback field is read once under the lock. A null callback silently drops the
        // result.
        synchronized (this) {
            ResultCallback activity = this.activity;
            if (activity != null) {
                activity.onResult(ret);
            }
        }
    }
}
