package org.raltalor.collect.android.activities;

import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;
import android.view.View;
import android.widget.Toast;

import androidx.core.app.ActivityCompat;

import com.obrovik.usdk.RFIDSDKManager;
import com.obrovik.usdk.rfid.aidl.IRfidCallback;
import com.renvorio.doforms.android.R;
import com.renvorio.doforms.android.activities.DoFormsBaseActivity;

import org.elrovex.core.model.FormDef;
import org.elrovex.core.model.FormIndex;
import org.elrovex.core.model.data.IAnswerData;
import org.elrovex.core.model.data.StringData;
import org.elrovex.core.model.instance.TreeElement;
import org.elrovex.form.api.FormEntryController;
import org.elrovex.form.api.FormEntryModel;
import org.elrovex.form.api.FormEntryPrompt;
import org.raltalor.collect.android.database.FileDbAdapter;
import org.raltalor.collect.android.tasks.FormLoaderTask;
import org.raltalor.collect.android.views.QuestionView;
import org.raltalor.collect.android.widgets.BarcodeWidget;
import org.raltalor.collect.android.widgets.ImageWidget;
import org.raltalor.collect.android.widgets.LookupWidget;
import org.raltalor.collect.android.widgets.NfcSettingFacade;
import org.raltalor.collect.android.widgets.PODWidget;
import org.raltalor.collect.android.widgets.RfidWidget;

import java.io.File;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.Hashtable;
import java.util.Locale;
import java.util.Vector;

import app.upload.ResultCallback;
import paths.StoragePaths;
import payload.SerializedPayload;
import serialization.FormSerializer;

/**
 * The form screen's base: opens the form named by the intent ("formpath", and "instancepath" for a
 * saved record) through FormLoaderTask, keeps the loaded form in the static controller that the
 * widgets reach, takes answers with their constraints, saves the instance XML and its row in the
 * files table, and hands scanner, RFID and permission results to the widget that asked for them.
 * FormEntryTabletActivity builds the screen itself on top of it.
 */
public abstract class FormEntryActivity extends DoFormsBaseActivity implements ResultCallback, NfcSettingFacade {

    private static final String TAG = "FormEntryActivity";

    /** How the next question view comes in. */
    public enum AnimationType {
        LEFT, RIGHT, FADE
    }

    /** savingComplete: the instance was written. */
    public static final int SAVED = 500;
    /** savingComplete: the instance could not be written. */
    public static final int SAVE_ERROR = 501;
    /** savingComplete: the instance was written and the screen closes. */
    public static final int SAVED_AND_EXIT = 502;
    /** savingComplete: the instance was written while paging through the questions. */
    public static final int SAVED_FOR_PAGINATION = 504;

    /** Dialog ids: loading the form, saving it. */
    public static final int PROGRESS_DIALOG = 1;
    public static final int SAVING_DIALOG = 2;

    /** Request code of a barcode scan (and of RFID tags handed on like one). */
    public static final int BARCODE_CAPTURE = 2;
    /** Request code of an NFC tag read (NFCActivity, its text in SCAN_NFC_RESULT). */
    public static final int NFC_CAPTURE = 9;
    /** Request code of the form's hierarchy (FormHierarchyActivity): it leaves the form at the question picked. */
    public static final int HIERARCHY_ACTIVITY = 16;

    /** The open form: one per process, read by the widgets, tasks and views. */
    public static FormEntryController mFormEntryController;
    /** The form and record of mFormEntryController. */
    public static String currentFormPath;
    public static String currentInstancePath;
    /** The context lookups run in while a form is open. */
    public static Context lookupContext;
    /** Moves the open form to an index. */
    public static final IndexHelper indexHelper = new IndexHelper();
    /** Answers remembered for the next record of the same form, by reference. */
    public static final Hashtable<String, IAnswerData> rememberedAnswers = new Hashtable<>();

    public FormEntryModel mFormEntryModel;
    public String formPath;
    public String instancePath;
    public String formName;
    public String formTitle;
    public String keyId;
    public String projectId;
    public String projectName;
    public String formId;
    public FormIndex mCurrentIndex;
    public View mCurrentView;
    public boolean mbSingleWidget;
    public boolean saved;
    public boolean isSaving;
    public boolean saveInBackup;
    public boolean silentSave;
    public boolean closingForm;
    public boolean markCompleted;
    /** The action that completes the form lets its required questions go unanswered. */
    public boolean ignoreRequiredForward;
    public Dialog currentDialog;
    public FormLoaderTask mFormLoaderTask;
    /** Runs once after the next save (e.g. the capture or the form load that waited for it). */
    public Runnable saveCallback;
    /** The next save is made before a capture or another form: no message, the screen stays. */
    public boolean saveBeforeCapture;
    /** The next save was started by the app itself, not the user. */
    public boolean autoSaving;
    /** A capture is under way (its save must not be queued twice). */
    public boolean captureInProgress;

    /** The widget waiting for a permission answer, a photo, or RFID tags. */
    public ActivityCompat.OnRequestPermissionsResultCallback permissionResultCallback;
    public ActivityCompat.OnRequestPermissionsResultCallback permissionResultListener;
    public ImageWidget pendingImageWidget;
    public RfidWidget rfidWidget;
    public boolean isRfidRunning;
    /** The lookup question whose barcode or NFC button started a capture: the scan or tag goes to it. */
    public LookupWidget lookupWidget;

    /** A lookup question's NFC button: the tag NFCActivity reads goes to that question. */
    @Override
    public void onNFCClick(LookupWidget widget) {
        lookupWidget = widget;
        startActivityForResult(new Intent(this, com.renvorio.doforms.android.activities.NFCActivity.class), NFC_CAPTURE);
    }

    /** RFID tags arrive here and go to the RFID widget that started the read, as a scan would. */
    public final IRfidCallback rfidCallback = new IRfidCallback() {
        @Override
        public void onInventoryTag(final String epc, String data, int rssi) {
            Log.d(TAG, "onInventoryTag " + epc + " rssi " + rssi);
            runOnUiThread(new Runnable() {
                public void run() {
                    if (rfidWidget != null) {
                        rfidWidget.onValueChanged(epc, null);
                    }
                }
            });
        }

        @Override
        public void onInventoryTagEnd() {
            Log.d(TAG, "onInventoryTagEnd");
            isRfidRunning = false;
        }
    };

    /**
     * Runs a second after RfidInitTask registered rfidCallback: a module that still reports no
     * connection can't read tags, which the user is told.
     */
    public static class RfidReadyCheck implements Runnable {
        final FormEntryActivity activity;
        final com.obrovik.usdk.rfid.RfidManager rfidManager;

        public RfidReadyCheck(FormEntryActivity activity, com.obrovik.usdk.rfid.RfidManager rfidManager) {
            this.activity = activity;
            this.rfidManager = rfidManager;
        }

        @Override
        public void run() {
            boolean connected = rfidManager.isConnected();
            Log.d(TAG, "initRFID connected after a second: " + connected);
            if (!connected && !activity.isFinishing()) {
                activity.showMessage(activity.getString(R.string.rfid_initialization_failure));
            }
        }
    }

    /** Moves the open form's current index. */
    public static class IndexHelper {
        public void setCurrentIndex(FormIndex index) {
            if (mFormEntryController != null && index != null) {
                mFormEntryController.jumpToIndex(index);
            }
        }

        public FormIndex getCurrentIndex() {
            return mFormEntryController == null ? null : mFormEntryController.getModel().getCurrentIndex();
        }
    }

    /** Two answers are the same when both are empty or their display texts match (trimmed when asked). */
    public static boolean isValueEqual(IAnswerData a, IAnswerData b, boolean trim) {
        String sa = a == null || a.getValue() == null ? "" : a.getDisplayText();
        String sb = b == null || b.getValue() == null ? "" : b.getDisplayText();
        if (trim) {
            sa = sa.trim();
            sb = sb.trim();
        }
        return sa.equals(sb);
    }

    /** The record of the open form, by its instance path; "" when none is open. */
    public static String getCurrentInstanceId() {
        return currentInstancePath == null ? "" : currentInstancePath;
    }

    /** The record was sent or removed elsewhere: the open form lets go of it. */
    public static void resetFormEntry(String instanceId) {
        if (instanceId != null && instanceId.equals(currentInstancePath)) {
            Log.i(TAG, "resetFormEntry " + instanceId);
            mFormEntryController = null;
            currentInstancePath = null;
        }
    }

    /** Remembers the answer at the controller's current question for the next record (null forgets it). */
    public static void setRememberedAnswer(FormEntryController controller, IAnswerData data) {
        if (controller == null) {
            return;
        }
        String ref = controller.getModel().getCurrentIndex().getReference().toString();
        if (data == null) {
            rememberedAnswers.remove(ref);
        } else {
            rememberedAnswers.put(ref, data);
        }
    }

    /** The answers of the open form's questions, by reference. */
    public static Hashtable<String, IAnswerData> collectAnswers() {
        Hashtable<String, IAnswerData> answers = new Hashtable<>();
        if (mFormEntryController != null) {
            collect(mFormEntryController.getModel().getFormDef().getInstance().getRoot(), answers);
        }
        return answers;
    }

    private static void collect(TreeElement element, Hashtable<String, IAnswerData> answers) {
        if (element.isLeaf()) {
            if (element.getValue() != null) {
                answers.put(element.getRef().toString(), element.getValue());
            }
            return;
        }
        for (int i = 0; i < element.getNumChildren(); i++) {
            collect(element.getChildAt(i), answers);
        }
    }

    /** The answers a score card form has so far (the same table as collectAnswers). */
    public static Hashtable<String, IAnswerData> collectScoreData() {
        return collectAnswers();
    }

    /** The open form's definition from its cache file, when the process lost the controller. */
    public static FormDef restoreFormDef() {
        if (currentFormPath == null) {
            return null;
        }
        String formId = currentFormPath.substring(currentFormPath.lastIndexOf('/') + 1, currentFormPath.lastIndexOf('.'));
        return FormLoaderTask.deserializeFormDef(new File(StoragePaths.formsDir + formId + ".formdef"));
    }

    /** Deletes a record's temporary copy (PATH.tmp beside it), if there is one. */
    public static void deleteTempForm(String path) {
        if (path != null) {
            File temp = new File(path + ".tmp");
            if (temp.exists() && !temp.delete()) {
                Log.w(TAG, "deleteTempForm could not delete " + temp);
            }
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.form_entry);
        lookupContext = this;

        Intent intent = getIntent();
        formPath = intent.getStringExtra("formpath");
        instancePath = intent.getStringExtra("instancepath");
        projectId = intent.getStringExtra("project_id");
        projectName = intent.getStringExtra("project_name");
        formId = intent.getStringExtra("form_id");
        formName = intent.getStringExtra("form_name");
        keyId = intent.getStringExtra("form_key");
        if (formName == null && formPath != null) {
            formName = formPath.substring(formPath.lastIndexOf('/') + 1, formPath.lastIndexOf('.'));
        }
        formTitle = formName; // the title bar and the form's name (the hierarchy's button) show it before the form has loaded
        if (savedInstanceState != null) {
            mbSingleWidget = savedInstanceState.getBoolean("single widget");
            if (instancePath == null) {
                instancePath = savedInstanceState.getString("instancepath");
            }
        }
        if (savedInstanceState != null && mFormEntryController != null && formPath != null && formPath.equals(currentFormPath)
                && (instancePath == null ? currentInstancePath == null : instancePath.equals(currentInstancePath))) {
            // the same form is still open (a restart of the screen, which has its saved state): no second load
            mFormEntryModel = mFormEntryController.getModel();
            return;
        }
        loadForm();
    }

    /** Loads formPath (with instancePath's answers) in the background; loadingComplete gets the result. */
    public void loadForm() {
        if (formPath == null) {
            Log.e(TAG, "loadForm: no form path");
            return;
        }
        showDialog(PROGRESS_DIALOG);
        // the form open before is no longer the open one; this one is, once loaded
        mFormEntryController = null;
        mFormLoaderTask = new FormLoaderTask();
        mFormLoaderTask.setFormLoaderListener(this);
        mFormLoaderTask.execute(formPath, instancePath);
    }

    @Override
    public void onResult(Object result) {
        loadingComplete(result);
    }

    /** The form is loaded: result is its FormEntryController, anything else an error. */
    public void loadingComplete(Object result) {
        removeDialog(PROGRESS_DIALOG);
        mFormLoaderTask = null;
        if (!(result instanceof FormEntryController)) {
            Log.e(TAG, "loadingComplete " + result);
            return;
        }
        mFormEntryController = (FormEntryController) result;
        mFormEntryModel = mFormEntryController.getModel();
        currentFormPath = formPath;
        if (instancePath == null) {
            // a new record: its path is known from the start, the media it captures go beside it
            instancePath = newInstancePath();
            new File(instancePath).getParentFile().mkdirs();
        }
        currentInstancePath = instancePath;
        formTitle = mFormEntryModel.getTitle();
        if (formTitle == null) {
            formTitle = formName;
        }
        setTitle(formTitle);
        mCurrentIndex = mFormEntryModel.getCurrentIndex();
        if (usesRfid(mFormEntryModel.getFormDef().getInstance().getRoot())) {
            initRFID();
        }
    }

    private static boolean usesRfid(TreeElement element) {
        if (element.isUseRFID()) {
            return true;
        }
        for (int i = 0; i < element.getNumChildren(); i++) {
            if (usesRfid(element.getChildAt(i))) {
                return true;
            }
        }
        return false;
    }

    /** Brings up the RFID module and registers rfidCallback with it (RfidInitTask). */
    public void initRFID() {
        final Handler handler = new Handler(Looper.getMainLooper());
        RFIDSDKManager.getInstance().init(this, new com.obrovik.usdk.listener.InitListener() {
            @Override
            public void onStatus(final boolean status) {
                handler.post(new RfidInitTask(FormEntryActivity.this, status, 0));
            }
        });
    }

    /** Ends a running continuous RFID read. */
    public void stopRfidScan() {
        isRfidRunning = false;
        if (RFIDSDKManager.getInstance().getRfidManager() != null) {
            RFIDSDKManager.getInstance().getRfidManager().stopInventory();
        }
    }

    /** Starts the Zebra scanner for the current question; with ignoreTime > 0 the scan stops after that many ms. */
    public void startZebraScan(long ignoreTime) {
        Intent intent = new Intent(this, com.renvorio.doforms.android.activities.ZebraActivity.class);
        intent.putExtra("timeout", ignoreTime);
        startActivityForResult(intent, BARCODE_CAPTURE);
    }

    /** The text at an instance path of the open form ("" when none). */
    public String getDescriptionText(String path) {
        if (mFormEntryModel == null || path == null) {
            return "";
        }
        TreeElement element = mFormEntryModel.getFormDef().getInstance().resolveReference(
                org.elrovex.model.xform.XPathReference.getPathExpr(path).getReference());
        return element == null || element.getValue() == null ? "" : element.getValue().getDisplayText();
    }

    /** A form is being loaded or saved. */
    public boolean isBusy() {
        return isSaving || mFormLoaderTask != null;
    }

    /** Shows a short message, on the screen's thread (a widget's work may run on another). */
    public void showMessage(String message) {
        runOnUiThread(() -> Toast.makeText(this, message, Toast.LENGTH_SHORT).show());
    }

    /** Takes the current view's answer into the form; false when a constraint refuses it. */
    public boolean saveCurrentAnswer(boolean evaluateConstraints) {
        if (mFormEntryController == null || !(mCurrentView instanceof QuestionView)) {
            return true;
        }
        QuestionView view = (QuestionView) mCurrentView;
        FormIndex index = view.getFormIndex();
        IAnswerData answer = view.getAnswer();
        if (evaluateConstraints) {
            int status = mFormEntryController.answerQuestion(index, answer);
            if (status != FormEntryController.ANSWER_OK) {
                FormEntryPrompt prompt = mFormEntryModel.getQuestionPrompt(index);
                showConstraintError(status, prompt.getConstraintText(), prompt.getLongText());
                return false;
            }
        } else {
            mFormEntryModel.getFormDef().setValue(answer, index.getReference());
        }
        return true;
    }

    /** Tells why an answer was refused: a required question left empty, or its constraint. */
    public void showConstraintError(int status, String constraintText, String questionText) {
        String message;
        if (status == FormEntryController.ANSWER_REQUIRED_BUT_EMPTY) {
            message = getString(R.string.required_answer_error);
        } else if (constraintText != null && constraintText.length() > 0) {
            message = constraintText;
        } else {
            message = getString(R.string.invalid_answer_error);
        }
        Log.i(TAG, "showConstraintError " + status + " " + questionText + ": " + message);
        showMessage(message);
    }

    /** Saves the form as it stands; markCompleted files it as complete (else incomplete). */
    public void saveForm(boolean markCompleted) {
        this.markCompleted = markCompleted;
        if (!saveCurrentAnswer(markCompleted)) {
            closingForm = false;
            return;
        }
        if (markCompleted && !validateAnswers()) {
            closingForm = false;
            return;
        }
        saveDataToDisk(markCompleted);
    }

    /**
     * Whether the form may be filed complete: each relevant required question answered (unless
     * ignoreRequiredForward) and each answer within its constraint; else the first question that
     * is not is shown and the user is told why.
     */
    public boolean validateAnswers() {
        FormDef formDef = mFormEntryModel.getFormDef();
        for (FormIndex index = formDef.incrementIndex(FormIndex.createBeginningOfFormIndex());
                index != null && !index.isEndOfFormIndex(); index = formDef.incrementIndex(index)) {
            if (mFormEntryModel.getElementType(index) != FormEntryController.EVENT_QUESTION
                    || !mFormEntryModel.isIndexRelevant(index)) {
                continue;
            }
            FormEntryPrompt prompt = mFormEntryModel.getQuestionPrompt(index);
            IAnswerData answer = prompt.getAnswerValue();
            int status = FormEntryController.ANSWER_OK;
            if (answer == null && prompt.isRequired() && !ignoreRequiredForward) {
                status = FormEntryController.ANSWER_REQUIRED_BUT_EMPTY;
            } else if (answer != null && !formDef.evaluateConstraint(index.getReference(), answer)) {
                status = FormEntryController.ANSWER_CONSTRAINT_VIOLATED;
            }
            if (status != FormEntryController.ANSWER_OK) {
                jumpToIndexWithFlag(index, 100, true);
                showConstraintError(status, prompt.getConstraintText(), prompt.getLongText());
                return false;
            }
        }
        return true;
    }

    /** Writes the instance XML and its row in the files table in the background, then calls savingComplete. */
    public void saveDataToDisk(final boolean complete) {
        if (mFormEntryController == null || isSaving) {
            return;
        }
        isSaving = true;
        if (!silentSave) {
            showDialog(SAVING_DIALOG);
        }
        new AsyncTask<Void, Void, Integer>() {
            @Override
            protected Integer doInBackground(Void... voids) {
                return writeInstance(complete);
            }

            @Override
            protected void onPostExecute(Integer status) {
                savingComplete(status);
            }
        }.execute();
    }

    /** Where a new record of the form goes: FORM_TIME/FORM_TIME.xml in the instances folder. */
    public String newInstancePath() {
        String time = new SimpleDateFormat("yyyy-MM-dd_HH-mm-ss", Locale.US).format(new Date());
        String name = formName + "_" + time;
        return StoragePaths.instancesDir + name + "/" + name + ".xml";
    }

    /** Writes the record; the status savingComplete gets. */
    public int writeInstance(boolean complete) {
        try {
            if (instancePath == null) {
                instancePath = newInstancePath();
            }
            File file = new File(instancePath);
            file.getParentFile().mkdirs();
            SerializedPayload payload = new FormSerializer().createSerializedPayload(
                    mFormEntryModel.getFormDef().getInstance());
            // written as the loader and the uploader read it back (encrypted when keyFileFlag is set)
            FormLoaderTask.saveToDisk(payload, instancePath);
            if (file.length() == 0) {
                // saveToDisk only logs its failures; without the key, encryption gives no text
                Log.e(TAG, "writeInstance nothing written to " + instancePath);
                return SAVE_ERROR;
            }
            String status = complete ? "complete" : "incomplete";
            FileDbAdapter fda = new FileDbAdapter(this);
            fda.open();
            try {
                if (fda.hasFileByPath(instancePath)) {
                    fda.updateFileStatus(instancePath, status, null);
                    if (complete && instancePath.contains(StoragePaths.dispatchDir)) {
                        // a completed job goes to the send list (type instance), which sends it as a job (by its folder)
                        fda.markFileAsInstance(instancePath);
                    }
                } else {
                    fda.insertFile(instancePath, "instance", status, projectId, projectName, formId, formName, keyId, ""); // no server key yet: sent as a new record
                }
            } finally {
                fda.close2();
            }
            currentInstancePath = instancePath;
            return SAVED;
        } catch (RuntimeException e) {
            Log.e(TAG, "writeInstance " + instancePath, e);
            return SAVE_ERROR;
        }
    }

    /** The save ended with saveStatus (SAVED, SAVE_ERROR ...). */
    public void savingComplete(int saveStatus) {
        isSaving = false;
        removeDialog(SAVING_DIALOG);
        saved = saveStatus == SAVED || saveStatus == SAVED_AND_EXIT || saveStatus == SAVED_FOR_PAGINATION;
        if (!saved) {
            closingForm = false;
            showMessage(getString(R.string.data_saved_error));
            return;
        }
        boolean quiet = silentSave || autoSaving || saveBeforeCapture;
        autoSaving = false;
        saveBeforeCapture = false;
        if (!quiet) {
            showMessage(getString(R.string.data_saved_ok));
        }
        if (saveCallback != null) {
            Runnable callback = saveCallback;
            saveCallback = null;
            callback.run();
        }
        if (closingForm || saveStatus == SAVED_AND_EXIT) {
            setResult(RESULT_OK);
            finish();
        }
    }

    /** Saves and closes the screen. */
    public void saveAndFinish() {
        closingForm = true;
        saveForm(true);
    }

    /** Goes to the first instance of the repeat group whose label is label. */
    public void jumpToGroupAfterSave(String label) {
        if (mFormEntryController == null || label == null) {
            return;
        }
        FormIndex index = FormIndex.createBeginningOfFormIndex();
        mFormEntryController.jumpToIndex(index);
        while (mFormEntryController.stepToNextEvent() != FormEntryController.EVENT_END_OF_FORM) {
            FormIndex current = mFormEntryModel.getCurrentIndex();
            if (mFormEntryModel.getElement(current) != null
                    && label.equals(mFormEntryModel.getElement(current).getLongText())) {
                mCurrentIndex = current;
                return;
            }
        }
        mFormEntryController.jumpToIndex(mCurrentIndex);
    }

    /**
     * A shipment question was tapped: without a shipping account authorization it is asked for
     * (the answer comes back under request 23); with one the shipment is quoted and its rates are
     * the question's answer, which shows them. The shipment is the groups beside the question that
     * are named as Shippo's fields: address_from, address_to and parcel.
     */
    public void processShipping(final FormEntryPrompt prompt) {
        mCurrentIndex = prompt.getIndex();
        String code = com.renvorio.doforms.android.shippo.ShippoUtils.getAuthorizationCode(this);
        if (code == null || code.length() == 0) {
            com.renvorio.doforms.android.shippo.ShippoUtils.requestAuthCode(this);
        } else {
            final TreeElement shipment = prompt.mTreeElement.getParent();
            final com.google.gson.Gson gson = new com.google.gson.Gson();
            new AsyncTask<Void, Void, Object>() {
                @Override
                protected Object doInBackground(Void... voids) {
                    useShippoAccount();
                    return com.renvorio.doforms.android.shippo.ShippoUtils.getRates(FormEntryActivity.this,
                            gson.fromJson(gson.toJsonTree(shipmentPart(shipment, "address_from")), com.shippo.model.Address.class),
                            gson.fromJson(gson.toJsonTree(shipmentPart(shipment, "address_to")), com.shippo.model.Address.class),
                            gson.fromJson(gson.toJsonTree(shipmentPart(shipment, "parcel")), com.shippo.model.Parcel.class));
                }

                @Override
                protected void onPostExecute(Object result) {
                    if (result instanceof java.util.List) {
                        mFormEntryController.answerQuestion(prompt.getIndex(), new StringData(gson.toJson(result)));
                        showQuestionsInFullWidget();
                    } else {
                        showMessage(String.valueOf(result));
                    }
                }
            }.execute();
        }
    }

    /** The answers of the group name under parent by question name: an address or the parcel of a shipment. */
    private static java.util.Map<String, String> shipmentPart(TreeElement parent, String name) {
        java.util.Map<String, String> part = new java.util.HashMap<>();
        TreeElement group = parent == null ? null : parent.getChild(name, 0);
        for (int i = 0; group != null && i < group.getNumChildren(); i++) {
            IAnswerData value = group.getChildAt(i).getValue();
            if (value != null) {
                part.put(group.getChildAt(i).getName(), value.getDisplayText());
            }
        }
        return part;
    }

    /** Shippo's client calls with the session's shipping account code (ShippoUtils.cacheAuthorizationCode). */
    private void useShippoAccount() {
        com.renvorio.doforms.android.shippo.ShippoUtils.cacheAuthorizationCode(this);
        com.shippo.Shippo.setApiKey(session.ShippoSession.authorizationCode);
    }

    /**
     * Buys the label for the chosen rate in the background; the shipment question's answer becomes
     * the label's transaction, or the service's message is shown.
     */
    public void purchaseRate(final com.shippo.model.Rate rate, final FormEntryPrompt prompt) {
        mCurrentIndex = prompt.getIndex();
        new AsyncTask<Void, Void, Object>() {
            @Override
            protected Object doInBackground(Void... voids) {
                useShippoAccount();
                return com.renvorio.doforms.android.shippo.ShippoUtils.createLabelFromRate(rate, "PDF_4x6");
            }

            @Override
            protected void onPostExecute(Object result) {
                if (result instanceof com.shippo.model.Transaction) {
                    // the answer stays a list of rates that the question can show: the rate bought, with its label
                    com.google.gson.Gson gson = new com.google.gson.Gson();
                    com.google.gson.JsonObject label = gson.toJsonTree(rate).getAsJsonObject();
                    com.google.gson.JsonObject transaction = gson.toJsonTree(result).getAsJsonObject();
                    for (String key : new String[] {"label_url", "tracking_number", "tracking_url_provider"}) {
                        label.add(key, transaction.get(key));
                    }
                    mFormEntryController.answerQuestion(prompt.getIndex(), new StringData("[" + label + "]"));
                    showQuestionsInFullWidget();
                } else {
                    showMessage(String.valueOf(result));
                }
            }
        }.execute();
    }

    /** A lookup the question at index needed has been downloaded (FormCheckTask): the view is refreshed. */
    public void onLookupDownloaded(ArrayList<String> result, FormIndex index) {
        Log.i(TAG, "onLookupDownloaded " + result + " " + index);
        if (result != null && result.contains("Success") && index != null) {
            indexHelper.setCurrentIndex(index);
            refreshCurrentView();
        }
    }

    /**
     * Data retrieved for the question at index (RetrieveWidgetDataTask): the records go into the
     * question's lookup table, and the first one's key becomes its answer, which fills its destinations.
     */
    public void onRetrieveDataComplete(ArrayList<String> result, FormIndex index, Object task) {
        Log.i(TAG, "onRetrieveDataComplete " + result + " " + index);
        if (index != null) {
            if (result != null && result.size() > 1 && "Success".equals(result.get(0))) {
                TreeElement element = mFormEntryController.getModel().getFormDef().getInstance().resolveReference(index.getReference());
                FileDbAdapter fda = new FileDbAdapter(this);
                fda.open();
                try {
                    ArrayList keys = fda.parseLookupValues(element.getLookup().lookupTable, new org.json.JSONObject(result.get(1)));
                    if (!keys.isEmpty()) {
                        mFormEntryController.answerQuestion(index, new StringData((String) keys.get(0)));
                        showQuestionsInFullWidget();
                    }
                } catch (org.json.JSONException e) {
                    Log.e(TAG, "onRetrieveDataComplete " + result, e);
                } finally {
                    fda.close2();
                }
            }
            indexHelper.setCurrentIndex(index);
            refreshCurrentView();
        }
    }

    /** Starts tracking the form's state changes around an answer (the screen records what changed). */
    public abstract void handleFormElementState();

    /** Stops tracking the form's state changes (handleFormElementState). */
    public abstract void unhandleFormElementState();

    /** Rebuilds the page of questions. */
    public abstract void showQuestionsInFullWidget();

    /**
     * Empties the repeat tables among the (generic) references, so that the form loader can fill
     * them again; the number of repeats removed.
     */
    public int deleteRepeatTables(Vector references, boolean checkRelevant, boolean refresh) {
        return new FormLoaderTask().deleteRepeatTables(mFormEntryController, references);
    }

    /** Shows the saved answer of the question at index on its widget again. */
    public void refreshAnswer(FormIndex index) {
    }

    /** Shows the question at the current index again. */
    public void refreshCurrentView() {
        if (mFormEntryModel != null) {
            mCurrentIndex = mFormEntryModel.getCurrentIndex();
        }
    }

    /** Clears the screen's state before a form is shown from its beginning. */
    public void reNewForm() {
        if (mFormEntryController != null) {
            mFormEntryController.jumpToIndex(FormIndex.createBeginningOfFormIndex());
        }
        mCurrentIndex = null;
        mCurrentView = null;
    }

    /** Shows the form again after its structure changed (a repeat added or removed). */
    public void refreshForm() {
        refreshCurrentView();
    }

    /** Lays the page out again. */
    public void refreshLayout() {
        showQuestionsInFullWidget();
    }

    /** Shows the form at its current index. */
    public void viewForm() {
        refreshCurrentView();
    }

    /** Shows the form at its current index; refresh rebuilds the page first. */
    public void viewForm(boolean refresh) {
        if (refresh) {
            refreshForm();
        }
        viewForm();
    }

    /** Makes index the current question and shows it; elapse is the delay in ms the screen may take. */
    public void jumpToIndexWithFlag(FormIndex index, int elapse, boolean showKeyboard) {
        if (mFormEntryController != null && index != null) {
            mFormEntryController.jumpToIndex(index);
            mCurrentIndex = index;
            refreshCurrentView();
        }
    }

    public void jumpToIndexWithFlag(FormIndex index, int elapse) {
        jumpToIndexWithFlag(index, elapse, true);
    }

    /** Selects the current index's question again without changing its answer. */
    public void setSelectedIntactByFormIndex() {
        if (mFormEntryModel != null) {
            jumpToIndexWithFlag(mFormEntryModel.getCurrentIndex(), 1000, true);
        }
    }

    /** Goes on from the question at formIndex to the next one. */
    public void performNextAction(FormIndex formIndex) {
        if (mFormEntryController == null) {
            return;
        }
        mFormEntryController.jumpToIndex(formIndex);
        mFormEntryController.stepToNextEvent();
        refreshCurrentView();
    }

    /** Fills the auto-stamp questions (time, place) once the question that triggers them is answered. */
    public abstract void triggerAutoStampWhenSpecifiedQuestionAnswered();

    /** Saves the record as complete and sends it. */
    public abstract void saveAndSend();

    /** Asks, then removes the open record from the device. */
    public abstract void createDeleteFileDialog();

    /** Builds the dialog that leaves the form without saving. */
    public void createExitDialog() {
        showExitDialog();
    }

    /** Scrolls the page so that the question view is on screen. */
    public void scrollToQuestion(QuestionView view) {
        if (view != null) {
            view.requestFocus();
        }
    }

    /** Back leaves the form as the exit button does (ExitBackListener): the exit dialog asks first. */
    @Override
    public void onBackPressed() {
        if (mFormEntryController != null) {
            showExitDialog();
            return;
        }
        super.onBackPressed();
    }

    /** Asks whether to leave the form: save and exit, or exit without saving. */
    public void showExitDialog() {
        AlertDialog dialog = new AlertDialog.Builder(this).create();
        dialog.setTitle(getString(R.string.exit_form_title));
        dialog.setMessage(getString(R.string.exit_form_confirm_save));
        DialogInterface.OnClickListener listener = new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface d, int which) {
                if (which == DialogInterface.BUTTON_POSITIVE) {
                    saveAndFinish();
                } else if (which == DialogInterface.BUTTON_NEGATIVE) {
                    setResult(RESULT_CANCELED);
                    finish();
                }
            }
        };
        dialog.setButton(DialogInterface.BUTTON_POSITIVE, getString(R.string.save_and_exit), listener);
        dialog.setButton(DialogInterface.BUTTON_NEGATIVE, getString(R.string.exit_without_saving), listener);
        dialog.setButton(DialogInterface.BUTTON_NEUTRAL, getString(R.string.cancel), listener);
        currentDialog = dialog;
        dialog.show();
    }

    /** Lets go of what the screen holds before the app finishes it. */
    public void cleanUp() {
        if (mFormLoaderTask != null) {
            mFormLoaderTask.setFormLoaderListener(null);
            mFormLoaderTask = null;
        }
        if (isRfidRunning) {
            stopRfidScan();
        }
    }

    /** Opens the form's hierarchy: its questions with their answers, page by page; a question picked there is shown. */
    public void openNavigation() {
        Intent i = new Intent(this, FormHierarchyActivity.class);
        i.putExtra("form_name", formTitle);
        i.putExtra("NewForm", instancePath == null);
        startActivityForResult(i, HIERARCHY_ACTIVITY);
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent intent) {
        super.onActivityResult(requestCode, resultCode, intent);
        if (requestCode == HIERARCHY_ACTIVITY) {
            // the hierarchy moved the open form to the question picked (or kept it where it was);
            // an item chosen in its menu is done here, as the same item of this screen's menu
            if (mFormEntryController != null) {
                FormIndex index = mFormEntryController.getModel().getCurrentIndex();
                switch (intent == null ? 0 : intent.getIntExtra("MenuItem", 0)) {
                    case 8: // save and continue
                        saveForm(false);
                        break;
                    case 2: // save for later
                        closingForm = true;
                        saveForm(false);
                        break;
                    case 3: // finalize for send
                        saveAndFinish();
                        break;
                    case 7: // save and send
                        saveAndSend();
                        break;
                    case 4: // exit without saving
                        setResult(RESULT_CANCELED);
                        finish();
                        return;
                    case 5: // delete from device
                        createDeleteFileDialog();
                        break;
                    case 9: // another section of the repeat its dialog was answered yes for
                        mFormEntryController.newRepeat(index);
                        break;
                }
                jumpToIndexWithFlag(index, 0);
            }
            return;
        }
        // the barcode question whose scan button started this capture (captureStarted)
        BarcodeWidget capturing = requestCode == BARCODE_CAPTURE
                ? BarcodeWidget.takeCapturing(getWindow().getDecorView()) : null;
        LookupWidget lookup = lookupWidget;
        lookupWidget = null;
        if (resultCode != RESULT_OK || intent == null) {
            if (resultCode == RESULT_OK && mFormEntryController != null && mCurrentView instanceof QuestionView
                    && new File(StoragePaths.tmpImagePath).exists()) {
                // the camera wrote the photo where the question asked (MediaStore.EXTRA_OUTPUT)
                takeCapture((QuestionView) mCurrentView, takePhoto());
            }
            return;
        }
        if ((requestCode == BARCODE_CAPTURE || requestCode == NFC_CAPTURE) && mFormEntryController != null) {
            String value = intent.getStringExtra(requestCode == NFC_CAPTURE ? "SCAN_NFC_RESULT" : "SCAN_RESULT");
            if (capturing == null && lookup == null && mCurrentView instanceof PODWidget) {
                // a delivery's scan or read: the package it names is looked up in its manifest
                ((PODWidget) mCurrentView).processScanned(value);
                return;
            }
            FormIndex index = capturing != null ? capturing.questionView.getFormIndex()
                    : lookup != null ? lookup.questionView.getFormIndex()
                    : mCurrentView instanceof QuestionView
                    ? ((QuestionView) mCurrentView).getFormIndex() : mFormEntryModel.getCurrentIndex();
            if (value != null && index != null) {
                if (capturing != null) {
                    capturing.onValueChanged(value, null);
                } else if (lookup != null) {
                    lookup.onValueChanged(value, null);
                } else if (mCurrentView instanceof QuestionView) {
                    ((QuestionView) mCurrentView).setBinaryData2(value, null);
                }
                mFormEntryController.answerQuestion(index, new StringData(value));
            }
        } else if (mFormEntryController != null && mCurrentView instanceof QuestionView) {
            // a capture the question asked for (sketch or signature, recording, photo or video
            // picked) comes back as its file; the question's widget takes it as its answer
            Object value = intent.getStringExtra("sketching_result");
            if (value == null && intent.getStringExtra("file") != null) {
                value = android.net.Uri.fromFile(new File(intent.getStringExtra("file")));
            }
            if (value == null) {
                value = intent.getData();
            }
            if (value == null && new File(StoragePaths.tmpImagePath).exists()) {
                value = takePhoto();
            }
            if (value != null) {
                takeCapture((QuestionView) mCurrentView, value);
            }
        }
    }

    /** Moves the camera's photo into the record's folder under a new media name; its path there. */
    private String takePhoto() {
        String path = com.renvorio.doforms.android.utilities.AppUtils.getNewMediaFilePathForRecord(this, "P",
                instancePath, "tmp.jpg", formId != null ? formId : formName, false);
        if (!new File(StoragePaths.tmpImagePath).renameTo(new File(path))) {
            Log.e(TAG, "takePhoto could not move the photo to " + path);
        }
        return path;
    }

    /** The captured file becomes the answer of the question view that asked for it. */
    private void takeCapture(QuestionView view, Object value) {
        if (view.getFormIndex() != null) {
            // the media file is renamed into the record's folder under the form's id
            view.setBinaryData2(value, formId != null ? formId : formName);
            mFormEntryController.answerQuestion(view.getFormIndex(), view.getAnswer());
            // the question shows what it took (the picture, the recording's play button)
            refreshAnswer(view.getFormIndex());
        }
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        if (permissionResultCallback != null) {
            permissionResultCallback.onRequestPermissionsResult(requestCode, permissions, grantResults);
            permissionResultCallback = null;
        }
        if (permissionResultListener != null) {
            permissionResultListener.onRequestPermissionsResult(requestCode, permissions, grantResults);
            permissionResultListener = null;
        }
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        outState.putBoolean("single widget", mbSingleWidget);
        outState.putString("instancepath", instancePath);
    }

    @Override
    public Dialog onCreateDialog(int id) {
        if (id == PROGRESS_DIALOG || id == SAVING_DIALOG) {
            ProgressDialog dialog = new ProgressDialog(this);
            dialog.setMessage(getString(id == PROGRESS_DIALOG ? R.string.loading_form : R.string.saving_form));
            dialog.setIndeterminate(true);
            dialog.setCancelable(false);
            return dialog;
        }
        return super.onCreateDialog(id);
    }

    @Override
    public void onDestroy() {
        cleanUp();
        if (lookupContext == this) {
            lookupContext = null;
        }
        super.onDestroy();
    }
}
