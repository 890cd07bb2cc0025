/*
 * Loads a form for entry on an Android worker thread and hands the outcome to a ResultCallback:
 * doInBackground passes the form path, an optional instance path and an optional external form ID
 * to loadForm, whose result is a FormEntryController, a Throwable, or null. loadForm reads a
 * cached serialized FormDef, decrypted through KeyStoreCrypto when keyFileFlag is set, or parses
 * the XForm and caches it. It then overlays remembered and saved answers and runs passes over the
 * form index. Most passes restore the controller's index when done. fillCheckListData leaves its
 * lookup cursor, field maps and filled elements in fields that createRepeatSection and
 * triggerFillCheckListQuestions read next.
 */
package org.raltalor.collect.android.tasks;

import java.util.ArrayList;
import org.elrovex.core.model.GroupDef;
import android.database.sqlite.SQLiteDatabase;
import android.content.ContentValues;
import android.app.Activity;
import android.content.Context;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.os.AsyncTask;
import android.preference.PreferenceManager;
import android.util.Log;
import com.renvorio.doforms.android.utilities.AppConstants;
import com.renvorio.doforms.android.utilities.AppUtils;
import com.renvorio.doforms.android.utilities.ElapsedTimer;
import com.renvorio.doforms.android.utilities.FormEncryption;
import com.renvorio.doforms.android.utilities.KeyStoreCrypto;
import app.context.MiscUtils;
import org.raltalor.collect.android.database.FileDbAdapter;
import org.raltalor.collect.android.utilities.FileUtils;
import paths.StoragePaths;
import payload.SerializedPayload;
import externalizable.DeserializationException;
import serialization.FormSerializer;
import app.upload.ResultCallback;
import java.io.BufferedWriter;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.EOFException;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.FileWriter;
import java.io.IOException;
import java.io.InputStream;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.LinkedHashSet;
import java.util.Vector;
import javax.crypto.CipherInputStream;
import javax.crypto.CipherOutputStream;
import org.elrovex.core.model.FormDef;
import org.elrovex.core.model.FormIndex;
import org.elrovex.core.model.condition.EvaluationContext;
import org.elrovex.core.model.condition.Recalculate;
import org.elrovex.core.model.condition.Triggerable;
import org.elrovex.core.model.data.StringData;
import org.elrovex.core.model.instance.TreeElement;
import org.elrovex.core.model.instance.TreeReference;
import java.util.Set;
import org.elrovex.xpath.XPathConditional;
import org.elrovex.xpath.expr.XPathExpression;
import org.raltalor.collect.android.preferences.ServerPreferences;
import com.renvorio.doforms.android.tablet.activities.FormEntryTabletActivity;
import java.util.Date;
import java.util.Enumeration;
import org.elrovex.core.model.condition.Condition;
import externalizable.ExtWrapBase;
import externalizable.ExternalizationContext;
import com.renvorio.doforms.android.utilities.StringUtils;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.TimeZone;
import org.elrovex.core.model.data.DateTimeData;
import org.elrovex.core.model.data.TimeData;
import org.elrovex.core.model.utils.DateUtils;
import org.elrovex.form.api.FormEntryController;
import org.elrovex.form.api.FormEntryModel;
import org.elrovex.form.api.FormEntryPrompt;
import org.elrovex.form.api.FormEntryCaption;
import com.renvorio.doforms.android.utilities.LookupUtils;
import org.elrovex.core.model.data.DateData;
import org.elrovex.core.model.data.GeoPointData;
import org.elrovex.core.model.data.IAnswerData;
import org.elrovex.xform.parse.XFormParser;
import android.text.Html;
import java.util.Arrays;
import java.util.List;
import org.elrovex.core.model.QuestionDef;
import org.elrovex.core.model.condition.Constraint;
import org.elrovex.core.model.data.LongData;
import org.elrovex.xpath.expr.XPathFuncExpr;
import org.raltalor.collect.android.widgets.ImageWidget;
import org.elrovex.core.model.instance.FormInstance;

public final class FormLoaderTask extends AsyncTask<String, Void, Object> {

    /**
     * Created with the task; loadForm calls logElapsed only on its successful path, after all
     * passes, so a load that returns early or fails logs nothing from this timer.
     */
    public final ElapsedTimer logger = new ElapsedTimer("FormLoaderTask");
    /** Path to the form being loaded. */
    public String formPath;
    /**
     * Receives the load result in onPostExecute and also serves as the Android context: loadForm
     * and the helpers cast it to Activity or Context for database adapters, shared preferences and
     * lookups, so it must be an Activity that implements ResultCallback. setFormLoaderListener and
     * onPostExecute both touch it while synchronized on the task, so the callback cannot be
     * swapped halfway through delivery.
     */
    public ResultCallback activity;
    /**
     * Set to true by loadForm only when no instance path is given; initialize reads it to decide
     * whether to walk all questions and fill the destinations of their lookups. The instance
     * branch of loadForm does not set it.
     */
    public boolean fillLookups = false;
    /**
     * Set by loadForm to whether the instance path contains StoragePaths.autoStampPath; it is one
     * of the three conditions shouldClearAutoStamp requires before an auto-stamped answer is
     * blanked.
     */
    public boolean clearAutoStamp = false;
    /**
     * Rows keyed by the value found in the formTitle column of the check-list cursor.
     * fillCheckListData looks a row up here only for children listed in bluetoothFieldMap, and
     * uses the row only if Hashtable.contains finds that same key among the row's values, since
     * contains tests values, not keys.
     */
    public Hashtable bluetoothRows = null;
    /**
     * Maps a question reference, in the form TreeReference.toString(false) gives, to a column of a
     * Bluetooth row. fillCheckListData clears and refills it from the lookup's Bluetooth field
     * list (entries written ref=column) each time it opens a new check-list cursor, and works on
     * it under the local name old_mFields.
     */
    public final Hashtable bluetoothFieldMap = new Hashtable<>();
    /**
     * Passed to LookupUtils.injectBluetoothKeys to narrow the check-list query when the lookup
     * element is marked for LE Bluetooth; it is empty unless the caller sets it.
     */
    public String deviceAddress = "";
    /**
     * fillCheckListData sets it to the check-list lookup element's lookup key and then reads the
     * cursor column of that name to get the key into bluetoothRows.
     */
    public String formTitle = "";
    /**
     * Deep copy of the instance root taken after formDef.initialize(false) and before importData,
     * so it holds the form's own values rather than the record's; the getClearAnswer documentation
     * names this copy as the root it reads from.
     */
    public TreeElement currentElement = null;
    /**
     * Passed as the name argument to AppUtils.getNewMediaFilePathForRecord when getDefaultImage
     * copies a question's default image next to the instance; empty unless the caller sets it.
     */
    public String defaultImageName = "";
    /**
     * Lookup cursor shared across the calls of fillCheckListData for one table: the call at
     * multiplicity 0 closes any previous cursor and opens a new one, each later call reads the row
     * at its own multiplicity, and the call for the last row closes it and sets it to null.
     * createRepeatSection also closes it after its walk.
     */
    public Cursor cursor = null;
    /**
     * Maps a repeat child's name to the lookup column that fills it. fillCheckListData clears and
     * rebuilds it whenever it opens a new cursor, and keeps it for the following rows of the same
     * table under the local name mFields.
     */
    public final Hashtable fieldColumnMap = new Hashtable<>();
    /**
     * fillCheckListData stores the check-list lookup element's name here; the aisle cursor wrapper
     * receives it, and the second child (k == 1) of an aisle check list reads its value from the
     * column of that name.
     */
    public String lastError = "";
    /**
     * Elements that fillCheckListData gave a value to, each kept once. createRepeatSection clears
     * it before its walk, and triggerFillCheckListQuestions fires the triggerables of the
     * questions bound to these elements after the fill.
     */
    public final Vector changedElements = new Vector<>();
    /**
     * A plain flag that hidePages resets to false; it is separate from the AsyncTask isCancelled()
     * method, which is what loadForm checks to stop early after cancel(true).
     */
    public boolean isCancelled = false;

    /**
     * Logs a set of reference strings in pieces of at most 3000 characters, each line tagged with
     * the label, the set's size and a running chunk number starting at 1. Every element must be a
     * String, or the cast throws ClassCastException; an empty set logs nothing because the joined
     * text is empty.
     */
    public static void logChunked(String label, LinkedHashSet references) {
        StringBuilder sb = new StringBuilder();
        Iterator clIt = references.iterator();
        while (clIt.hasNext()) {
            sb.append((String) clIt.next());
            sb.append(',');
        }
        // Log the list in chunks of at most 3000 characters, split after a comma where possible
        int pos = 0;
        int chunk = 1;
        while (pos < sb.length()) {
            // Example: 7000 joined characters start with the window 0..3000; if the last comma
            // before position 3000 sits at 2990, the first chunk ends at 2991 and the next window
            // starts there.
            int end = Math.min(sb.length(), pos + 3000);
            if (end < sb.length()) {
                int lastComma = sb.lastIndexOf(",", end - 1);
                // A comma is accepted only at or after pos, so a chunk is never empty; with no
                // comma in the window, as for a single string longer than 3000 characters, the cut
                // falls at exactly 3000 characters.
                if (lastComma >= pos) {
                    // Ending one past the comma keeps the comma with the chunk it closes, so the
                    // next chunk starts at the following reference.
                    end = lastComma + 1;
                }
            }
            Log.i("FormLoaderTask", android.device.StringHelpers.newBuilder("checkReadonlyRequiredHideForward ", label, " (").append(references.size()).append(") [").append(chunk).append("] ").append(sb.substring(pos, end)).toString());
            pos = end;
            chunk++;
        }
    }

    /**
     * For each Recalculate whose triggers include elements whose template reports
     * isReceivedTypePrefix(), adds a second Recalculate that wraps the calculate expression in
     * receivedText(...), with each such path guarded by an if(isEmpty(...)) call. Only a first
     * target whose template element has calc type 3 is rewritten; the original triggerable stays
     * registered.
     */
    public static void regenerateReceivedCalculates(FormDef fd) {
        Vector triggers = fd.triggerables;
        for (int i = 0; i < triggers.size(); i++) {
            Triggerable triggerable = (Triggerable) triggers.elementAt(i);
            if (triggerable instanceof Recalculate) {
                Vector receivedPaths = new Vector();
                Iterator it = triggerable.getTriggers().iterator();
                while (it.hasNext()) {
                    TreeReference trigRef = (TreeReference) it.next();
                    if (fd.getInstance().getTemplatePath(trigRef).isReceivedTypePrefix()) {
                        // The same path can appear in several trigger references of one
                        // triggerable; comparing string forms keeps each path once, so it is
                        // wrapped once.
                        if (!receivedPaths.contains(trigRef.toString())) {
                            receivedPaths.add(trigRef.toString());
                        }
                    }
                }
                // Triggerables without any received trigger are left as they are.
                if (receivedPaths.size() > 0) {
                    // Only the first target is examined and rewritten, and the new Recalculate
                    // gets this one target.
                    TreeReference tr = (TreeReference) triggerable.getTargets().elementAt(0);
                    TreeElement targetElement = fd.getInstance().getTemplatePath(tr);
                    if (targetElement.getCalcType() == 3) {
                        String expr = targetElement.getCalculatePath();
                        String placeholder = "";
                        Iterator propIt = receivedPaths.iterator();
                        while (propIt.hasNext()) {
                            String rpath = (String) propIt.next();
                            // Example: for path /data/r and expression /data/r * 2 the result is
                            // if(isEmpty(/data/r), '{/data/r}', /data/r, 'reset') * 2;
                            // String.replace rewrites every occurrence of the path text.
                            expr = expr.replace(rpath, String.format("if(isEmpty(%1$s), '{%1$s}', %1$s, 'reset')", rpath));
                            // Collects the paths into one string with "|" as separator; it becomes
                            // placeHolderName of the new Recalculate.
                            placeholder = android.device.StringHelpers.joined(placeholder, rpath, "|");
                        }
                        XPathConditional js = null;
                        try {
                            String s2 = "receivedText(" + expr + ")";
                            Log.i("FormLoaderTask", "reGenerateCalculateForReceived " + s2);
                            // A syntax error in the rewritten expression is printed and leaves js
                            // null, so no triggerable is added for this target.
                            js = new XPathConditional(s2);
                        } catch (org.elrovex.xpath.parser.XPathSyntaxException e) {
                            e.printStackTrace();
                        }
                        if (js != null) {
                            // The new Recalculate keeps the original's context reference; the
                            // target is added to whatever addTriggerable returns, which can be a
                            // different object than r2, as loadFormTriggerables also allows.
                            Recalculate r2 = new Recalculate(js, triggerable.contextRef);
                            r2.placeHolderName = placeholder;
                            ((Recalculate) fd.addTriggerable(r2)).addTarget(tr);
                        }
                    }
                }
            }
        }
    }

    /**
     * Serializes a freshly parsed definition into the cache folder as <form name>.formdef, taking
     * the name between the last '/' and the last '.' of the form path, e.g.
     * /sdcard/forms/Audit.xml gives Audit.formdef; the path needs a '.' after its last '/'. If the
     * cache folder cannot be ensured nothing is written.
     */
    public static void writeFormDefCache(FormDef formdef, String formPath2) {
        if (FileUtils.ensureDirectory(StoragePaths.formlistDir)) {
            String formId = formPath2.substring(formPath2.lastIndexOf("/") + 1, formPath2.lastIndexOf("."));
            File fdCache = new File(android.device.StringHelpers.appendToString(new StringBuilder(), StoragePaths.formlistDir, formId, ".formdef"));
            // An existing cache file is kept as it is; replacing it takes writeFormDef, which
            // loadForm uses in its rebuild fallback.
            if (!fdCache.exists()) {
                try {
                    FileOutputStream fos = new FileOutputStream(fdCache);
                    DataOutputStream dos = null;
                    // The encryption choice must match the one deserializeFormDef makes when
                    // reading; both test KeyStoreCrypto.keyFileFlag.
                    if (KeyStoreCrypto.keyFileFlag) {
                        CipherOutputStream cos = KeyStoreCrypto.getInstance().openEncryptStream(fos);
                        dos = new DataOutputStream(cos);
                    } else {
                        dos = new DataOutputStream(fos);
                    }
                    formdef.writeExternal(dos);
                    dos.flush();
                    dos.close();
                } catch (FileNotFoundException e) {
                    e.printStackTrace();
                } catch (IOException e2) {
                    e2.printStackTrace();
                }
            }
        }
    }

    /**
     * Replaces dest with the externalized form definition, encrypted through KeyStoreCrypto when
     * keyFileFlag is set, in the layout deserializeFormDef reads. Unlike writeFormDefCache it
     * always rewrites: deserializeFormDef uses it to persist a reconciled definition, and
     * reInitFormDef and loadForm use it to rebuild a cached or per-instance definition from XML.
     */
    public static void writeFormDef(FormDef _fd, File dest) {
        // Deleting first means that if the stream cannot be opened, no file is left rather than
        // the previous content.
        if (dest.exists()) dest.delete();
        try {
            FileOutputStream fos = new FileOutputStream(dest);
            DataOutputStream dos = null;
            if (KeyStoreCrypto.keyFileFlag) {
                CipherOutputStream cos = KeyStoreCrypto.getInstance().openEncryptStream(fos);
                dos = new DataOutputStream(cos);
            } else {
                dos = new DataOutputStream(fos);
            }
            _fd.writeExternal(dos);
            dos.flush();
            // Closing the DataOutputStream also closes the cipher stream beneath it, which is
            // where a block cipher writes its final block; output that is never closed would lack
            // that block.
            dos.close();
        } catch (FileNotFoundException e) {
            e.printStackTrace();
        } catch (IOException e2) {
            e2.printStackTrace();
        }
    }

    /**
     * Prepares the triggerables whose expression calls isRowNotEmpty: for every instance of each
     * trigger element it sets the changed flag from a comparison with the template's value and
     * then evaluates the triggerable at that instance. Nodes already flagged as changed keep the
     * flag. Both loadForm branches call it last, after loadFormTriggerables has added the stored
     * triggerables.
     */
    public static void markRequiredRowChanges(FormDef fd) {
        Log.i("FormLoaderTask", "setChangedForRequiredRowCondition START isRowNotEmpty");
        for (int i = 0; i < fd.triggerables.size(); i++) {
            Triggerable triggerable = (Triggerable) fd.triggerables.elementAt(i);
            if (triggerable.expr instanceof XPathConditional) {
                XPathConditional expr = (XPathConditional) triggerable.expr;
                if (XPathExpression.findFunction(expr.getExpr(), new String[]{"isRowNotEmpty"})) {
                    Log.i("FormLoaderTask", "setChangedForRequiredRowCondition " + expr.getExpr());
                    Iterator it = triggerable.getTriggers().iterator();
                    while (it.hasNext()) {
                        TreeReference triggerRef = (TreeReference) it.next();
                        TreeElement qde = fd.getInstance().getTemplatePath(triggerRef);
                        // expandReference turns the generic trigger reference into one reference
                        // per existing instance, e.g. three rows of a repeat give three
                        // references, each handled in the loop below.
                        Vector v = fd.getInstance().expandReference(triggerRef);
                        Log.i("FormLoaderTask", com.obvovan.ptouch.sdk.printdemo.SharedHelpers.newBuilderAround("setChangedForRequiredRowCondition triggerRef:", " -> v.size: ", triggerRef).append(v.size()).toString());
                        for (int ii = 0; ii < v.size(); ii++) {
                            TreeReference ref = (TreeReference) v.elementAt(ii);
                            TreeElement node = fd.getInstance().resolveReference(ref);
                            // For a node not yet changed, a true result from
                            // compareAnswerData(template value, node value, false) marks it
                            // unchanged and a false result marks it changed.
                            if (!node.hasChanged()) {
                                if (triggerable.compareAnswerData(qde.getValue(), node.getValue(), false)) {
                                    node.setChanged(false);
                                } else {
                                    node.setChanged(true);
                                }
                            }
                            // Evaluation runs for every instance, whether its flag was just set or
                            // was already raised.
                            fd.evaluateTriggerable(triggerable, ref);
                        }
                    }
                }
            }
        }
        Log.i("FormLoaderTask", "setChangedForRequiredRowCondition END");
    }

    /**
     * Renames the media file names stored in answers: each question with control type 10, 12, 13,
     * 14, 15 or 17 whose answer text AppUtils.isMediaFileToRename accepts gets the name from
     * AppUtils.getNewMediaFileName as its new string answer. loadForm runs it only when
     * AppUtils.needsFullInitialization holds for the instance.
     */
    public static void changeMediaNameAllQuestions(org.elrovex.form.api.FormEntryController fc) {
        Log.i("FormLoaderTask", "changeMediaNameAllQuestions");
        org.elrovex.form.api.FormEntryModel fem = fc.model;
        FormIndex origIndex = fem.currentIndex;
        try {
            fc.jumpToIndex(FormIndex.createBeginningOfFormIndex());
            FormIndex next = fem.currentIndex;
            // The do-while advances before testing, so the beginning-of-form index itself is
            // skipped, and the loop ends after handling the first index outside the form.
            do {
                next = fem.formDef.incrementIndex(next);
                if (fem.getElementType(next) == FormEntryController.EVENT_QUESTION) {
                    org.elrovex.form.api.FormEntryPrompt prompt = fem.getQuestionPrompt(next);
                    int cType = prompt.getControlType();
                    boolean mediaFlag = cType == 10 || cType == 14 || cType == 15 || cType == 12 || cType == 13 || cType == 17;
                    if (prompt.getAnswerValue() != null && mediaFlag) {
                        String displayText = prompt.getAnswerValue().getDisplayText();
                        if (displayText != null && AppUtils.isMediaFileToRename(displayText)) {
                            String fName = AppUtils.getNewMediaFileName(displayText);
                            fc.answerQuestion(next, new StringData(fName));
                            Log.i("FormLoaderTask", "changeMediaNameAllQuestions filename:" + fName);
                        }
                    }
                }
            } while (next.isInForm());
        } catch (OutOfMemoryError e) {
            // Memory and stack errors end the walk with the answers renamed so far; after any of
            // the caught failures the original index is restored below.
            Log.i("FormLoaderTask", "changeMediaNameAllQuestions OutOfMemoryError");
        } catch (StackOverflowError e2) {
            e2.printStackTrace();
            Log.i("FormLoaderTask", "changeMediaNameAllQuestions StackOverflowError");
        } catch (Exception e3) {
            e3.printStackTrace();
        }
        fc.jumpToIndex(origIndex);
    }

    /**
     * Reads a definition written by writeFormDef or writeFormDefCache, decrypting when
     * KeyStoreCrypto.keyFileFlag is set. Failures return different things: an EOFException or
     * other IOException returns null, which makes loadForm fall back to reInitFormDef; a
     * FileNotFoundException or DeserializationException returns the FormDef created here, which is
     * not null and may be empty or partly read.
     */
    public static FormDef deserializeFormDef(File file) {
        FormDef fd = null;
        // Registers the prototype class names from StoragePaths before readExternal, which
        // recreates the stored objects from those classes.
        MiscUtils.registerClassNames(StoragePaths.prototypeClassNames);
        FormDef fd2 = new FormDef();
        try {
            try {
                FileInputStream fis = new FileInputStream(file);
                DataInputStream dis = null;
                if (KeyStoreCrypto.keyFileFlag) {
                    CipherInputStream cis = KeyStoreCrypto.getInstance().openDecryptStream(fis);
                    dis = new DataInputStream(cis);
                } else {
                    dis = new DataInputStream(fis);
                }
                fd2.readExternal(dis, externalizable.ExtUtil.defaultContext());
                dis.close();
                try {
                    // When reconcileFormDef reports a change, the reconciled definition is written
                    // back over the same file, so the next load reads it as it is; a failure here
                    // is printed and the definition already read is still returned.
                    if (fd2.reconcileFormDef()) {
                        writeFormDef(fd2, file);
                        Log.i("FormLoaderTask", "deserializeFormDef re-serialized after reconcileFormDef: " + file.getName());
                    }
                } catch (Exception e2) {
                    e2.printStackTrace();
                }
                return fd2;
            } catch (FileNotFoundException e3) {
                fd = fd2;
                e3.printStackTrace();
                return fd;
            } catch (EOFException e5) {
                e5.printStackTrace();
                return fd;
            } catch (IOException e7) {
                e7.printStackTrace();
                return fd;
            }
        } catch (DeserializationException e8) {
            fd = fd2;
            e8.printStackTrace();
            return fd;
        }
    }

    /**
     * Serializes the current instance of fd through FormSerializer and writes it to filePath, as
     * an encrypted object through KeyStoreCrypto.writeEncryptedObject or as UTF-8 text. loadForm
     * uses it to create the <formID>.formdef_rmb file that importRemember reads back with
     * readEncryptedObject, so those two calls must stay paired. Failures are logged, and the
     * result flag only goes to the log.
     */
    public static void exportRemember(String filePath, FormDef fd, TreeElement templateRoot) {
        boolean ret = false;
        try {
            AppUtils.instance.elapsedTimer.start("exportRemember");
            Log.i("FormLoaderTask", "exportRemember START path:" + filePath);
            SerializedPayload sp = new FormSerializer().serialize(fd.getInstance(), templateRoot);
            InputStream is = sp.getPayloadStream();
            byte[] buffer = new byte[sp.data.length];
            // The whole payload is read into one buffer sized from sp.data; a read returning 0 or
            // -1, as for an empty payload, writes no file.
            if (is.read(buffer, 0, buffer.length) > 0) {
                try {
                    if (KeyStoreCrypto.keyFileFlag) {
                        KeyStoreCrypto.getInstance().writeEncryptedObject(buffer, filePath);
                    } else {
                        BufferedWriter bw = new BufferedWriter(new FileWriter(filePath));
                        bw.write(new String(buffer, "UTF-8"));
                        bw.flush();
                        bw.close();
                    }
                    ret = true;
                } catch (IOException ex) {
                    Log.e("FormLoaderTask", "exportRemember Error writing XML file");
                    ex.printStackTrace();
                }
            }
        } catch (Exception e) {
            Log.e("FormLoaderTask", "exportRemember Error reading from payload data stream");
            e.printStackTrace();
        }
        // Ends the timer started at the top, also after a caught exception.
        AppUtils.instance.elapsedTimer.end();
        Log.i("FormLoaderTask", "exportRemember END ret:" + ret);
    }

    /**
     * Writes a serialized payload to filename, as a hex file through KeyStoreCrypto.writeHexFile
     * when keyFileFlag is set, or as UTF-8 text. Files written here are read back by importData
     * (the _tmp copy in loadForm and the .inixml file in initialize), which decrypts with
     * decryptXmlFileBytes, so this writer and that reader must stay paired; exportRemember uses a
     * different encrypted format.
     */
    public static void saveToDisk(SerializedPayload payload, String filename) {
        InputStream is = payload.getPayloadStream();
        byte[] buffer = new byte[payload.data.length];
        try {
            // An empty payload, with a read returning 0 or -1, leaves filename untouched, so an
            // older file of that name stays in place.
            if (is.read(buffer, 0, buffer.length) > 0) {
                try {
                    if (KeyStoreCrypto.keyFileFlag) {
                        KeyStoreCrypto.getInstance().writeHexFile(buffer, filename);
                    } else {
                        BufferedWriter bw = new BufferedWriter(new FileWriter(filename));
                        bw.write(new String(buffer, "UTF-8"));
                        bw.flush();
                        bw.close();
                    }
                } catch (IOException ex) {
                    Log.e("savetodisk", "Error writing XML file");
                    ex.printStackTrace();
                }
            }
        } catch (IOException ex2) {
            Log.e("savetodisk", "Error reading from payload data stream");
            ex2.printStackTrace();
        }
    }

    /**
     * Loads saved answers from an instance file into the controller's form: the saved tree is
     * merged into a deep copy of the current root, and the copy replaces the root. Returns false
     * without changing the form when the bytes are null or the saved root differs in name or has a
     * non-zero multiplicity; parse errors from XFormParser.restoreDataModel are not caught here
     * and reach the caller.
     */
    public static boolean importData(String filePath, org.elrovex.form.api.FormEntryController fc) {
        byte[] fileBytes;
        if (KeyStoreCrypto.keyFileFlag) {
            fileBytes = KeyStoreCrypto.getInstance().decryptXmlFileBytes(filePath);
        } else {
            fileBytes = FileUtils.readFileBytes(new File(filePath));
        }
        // A null result aborts with false before anything is parsed.
        if (fileBytes == null) {
            Log.e("FormLoaderTask", "importData exit due to fileBytes null");
            return false;
        }
        TreeElement savedRoot = XFormParser.restoreDataModel(fileBytes, null).getRoot();
        org.elrovex.form.api.FormEntryModel fem = fc.model;
        // The template is a deep copy, so if populate fails midway the live instance root is still
        // the original one.
        TreeElement templateRoot = fem.formDef.getInstance().getRoot().deepCopy(true);
        // Example: a saved root named inspection matches a form whose root is inspection; a saved
        // root named data, or an inspection root with multiplicity 1, is rejected.
        if (savedRoot.getName().equals(templateRoot.getName()) && savedRoot.getMult() == 0) {
            TreeReference rootRef = TreeReference.rootRef();
            rootRef.add(templateRoot.getName(), -1);
            // Release builds use the populate variant with the extra true argument and also copy
            // every attribute of the saved root onto the new root; other builds call the
            // two-argument populate and keep the template's root attributes.
            if (AppConstants.isRelease) {
                templateRoot.populate(savedRoot, fem.formDef, true);
                for (int i = 0; i < savedRoot.getAttributeCount(); i++) {
                    templateRoot.setAttribute(savedRoot.getAttributeNamespace(i), savedRoot.getAttributeName(i), savedRoot.getAttributeValue(i));
                }
            } else {
                templateRoot.populate(savedRoot, fem.formDef);
            }
            fem.formDef.getInstance().setRoot(templateRoot);
            FormDef formDef = fem.formDef;
            String[] locales = null;
            if (formDef.getLocalizer() != null) {
                locales = formDef.getLocalizer().getAvailableLocales();
            }
            // Forms without a localizer, or whose localizer returns no locale list, skip the
            // locale refresh after the root swap.
            if (locales != null) {
                fem.formDef.localeChanged(fem.formDef.getLocalizer().currentLocale, fem.formDef.getLocalizer());
            }
            // Links the new root back to the model that now owns it.
            templateRoot.model = fem;
            return true;
        }
        Log.e("asdf", "Saved form instance does not match template form definition");
        return false;
    }

    /**
     * Overlays remembered values onto fd from the formlistDir/<formId>.formdef_rmb file that
     * exportRemember writes, decrypting with readEncryptedObject when keyFileFlag is set. It does
     * nothing when fd has no instance, the file is missing or yields null, or the saved root does
     * not match. isRecursive goes to TreeElement.populateRemember; loadForm passes false for blank
     * forms and true when opening an instance.
     */
    public static void importRemember(String formId, FormDef fd, boolean isRecursive) {
        android.device.StringHelpers.logDebug("importRemember filename:", formId, "FormLoaderTask");
        AppUtils.instance.elapsedTimer.start("importRemember");
        try {
            if (fd.getInstance() == null) {
                Log.e("FormLoaderTask", "importRemember exit due to fd.getInstance():" + fd.getInstance());
                return;
            }
            File rmbFile = new File(StoragePaths.formlistDir + formId + ".formdef_rmb");
            if (rmbFile.exists()) {
                if (fd.getLocalizer() != null) {
                    // A localizer with no current locale is set to its default before the model is
                    // built and values are populated.
                    if (fd.getLocalizer().currentLocale == null) {
                        fd.getLocalizer().setToDefault();
                    }
                }
                new org.elrovex.form.api.FormEntryModel(fd);
                String rmbPath = StoragePaths.formlistDir + formId + ".formdef_rmb";
                byte[] fileBytes;
                if (KeyStoreCrypto.keyFileFlag) {
                    fileBytes = (byte[]) KeyStoreCrypto.getInstance().readEncryptedObject(rmbPath);
                } else {
                    fileBytes = FileUtils.readFileBytes(new File(rmbPath));
                }
                if (fileBytes == null) {
                    Log.e("FormLoaderTask", "importRemember exit due to fileBytes null");
                    return;
                }
                TreeElement savedRoot = XFormParser.restoreDataModel(fileBytes, null).getRoot();
                TreeElement templateRoot = fd.getInstance().getRoot();
                // Same root check as importData: equal root names and a saved root multiplicity of
                // 0.
                if (savedRoot.getName().equals(templateRoot.getName()) && savedRoot.getMult() == 0) {
                    templateRoot.populateRemember(savedRoot, fd, isRecursive);
                } else {
                    Log.e("FormLoaderTask", "importRemember Saved form instance does not match template form definition");
                }
            } else {
                Log.e("FormLoaderTask", "importRemember file not exist: " + rmbFile.getAbsolutePath());
            }
        } catch (Error e2) {
            e2.printStackTrace();
        } catch (Exception e3) {
            // Any other exception logs the file's content and deletes the file, so the next
            // blank-form load finds no remember file and exportRemember writes a new one.
            e3.printStackTrace();
            File rmbFile2 = new File(android.device.StringHelpers.appendToString(new StringBuilder(), StoragePaths.formlistDir, formId, ".formdef_rmb"));
            if (rmbFile2.exists()) {
                Log.e("FormLoaderTask", "importRemember :" + new String(FileUtils.readFileBytes(new File(rmbFile2.getAbsolutePath()))));
                rmbFile2.delete();
                Log.e("FormLoaderTask", "importRemember delete file:" + rmbFile2.getAbsolutePath());
            }
        }
        AppUtils.instance.elapsedTimer.end();
    }

    /**
     * Returns true when the instance has no stored triggerables file, <instance path without
     * extension>_triggerables.formdef; e.g. /sdcard/instances/Audit_1.xml checks
     * /sdcard/instances/Audit_1_triggerables.formdef, the same file loadFormTriggerables reads. A
     * path without a '.' makes substring throw.
     */
    public static boolean isResetTriggerable(String mInstancePath) {
        String instancePath = mInstancePath.substring(0, mInstancePath.lastIndexOf("."));
        File f2 = new File(android.device.StringHelpers.suffixed(instancePath, "_triggerables.formdef"));
        boolean ret = !f2.exists();
        android.device.StringHelpers.logInfoValueLast("isResetTriggerable ", "FormLoaderTask", ret);
        return ret;
    }

    /**
     * Reads the form_key column of the file-details row for the path and, when
     * FormEncryption.loadSymmetricKey returns a non-empty key for it, stores that key as
     * FormEncryption.instance.cryptoKey; with no row or an empty key the previous key stays in
     * place. loadForm calls it with the form path for blank forms and with the instance path
     * otherwise.
     */
    public final void loadFormKeyByPath(String formPath2) {
        String ret = "";
        Cursor cursor2 = null;
        FileDbAdapter fda = new FileDbAdapter((Activity) this.activity);
        fda.openReadOnly();
        try {
            cursor2 = fda.queryFileDetails(formPath2, null);
            if (cursor2.getCount() > 0) {
                String bc = cursor2.getString(cursor2.getColumnIndex("form_key"));
                FormEncryption formEncryption = FormEncryption.instance;
                ret = FormEncryption.loadSymmetricKey((Activity) this.activity, bc);
                if (ret != null && !ret.equals("")) {
                    formEncryption.cryptoKey = ret;
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        } catch (Throwable th) {
            if (cursor2 != null && !cursor2.isClosed()) {
                cursor2.close();
            }
            fda.release();
            throw th;
        }
        // Normal path: the cursor is closed and the adapter released after the lookup.
        if (cursor2 != null && !cursor2.isClosed()) {
            cursor2.close();
        }
        fda.release();
        android.device.StringHelpers.logInfo("loadSymmetricKeyByPath ", formPath2, ", ret:", ret, "FormLoaderTask");
    }

    /**
     * True only when all three hold: the instance path lies under the auto-stamp folder
     * (clearAutoStamp), the clear_auto_stamp preference is on (default false), and the prompt's
     * element is auto-stamped. loadForm then answers that question with null during its final
     * walk.
     */
    public final boolean shouldClearAutoStamp(org.elrovex.form.api.FormEntryPrompt prompt) {
        SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences((Context) this.activity);
        int zeroValue = ServerPreferences.ZERO_VALUE;
        boolean clearAutoStampPref = preferences.getBoolean("clear_auto_stamp", false);
        return this.clearAutoStamp && clearAutoStampPref && prompt.mTreeElement.autoStamp;
    }

    /**
     * Rebuilds the definition file formDef and returns what deserializeFormDef reads from it,
     * which may be null. A cache for this.formPath that deserializes is copied over formDef; a
     * cache that fails leads to parsing this.formPath's XML; with no cache, the instance's org
     * copy is parsed when present. Example: /sdcard/forms/Audit.xml uses
     * formlistDir/Audit.formdef, and instance /sdcard/instances/Audit_1.xml uses Audit_1.xmlorg
     * beside it.
     */
    public final FormDef reInitFormDef(File formDef, String mInstancePath) {
        FormDef fd;
        try {
            Log.i("FormLoaderTask", "reInitFormDef instancePath:" + mInstancePath + ", mFormPath: " + this.formPath);
            File fdCache = null;
            // With no form path there is no cache file to try, and the instance's org copy is the
            // only source.
            if (!(this.formPath == null || "".equals(this.formPath))) {
                int startIndex = this.formPath.lastIndexOf("/") + 1;
                int endIndex = this.formPath.lastIndexOf(".");
                String formPathWithoutExt = this.formPath.substring(startIndex, endIndex);
                fdCache = new File(StoragePaths.formlistDir + formPathWithoutExt + ".formdef");
            }
            if (fdCache == null || !fdCache.exists()) {
                // With neither cache nor org copy nothing is written, and the final read gets
                // whatever formDef already holds.
                if (mInstancePath != null && new File(mInstancePath.concat("org")).exists()) {
                    File chkFormDefFile = new File(mInstancePath.concat("org"));
                    FormDef fd2 = XFormParser.parse(new FileInputStream(chkFormDefFile));
                    // A null parse returns null at once, and loadForm then returns null from the
                    // load.
                    if (fd2 == null) {
                        return null;
                    }
                    fd2.setEvaluationContext(new EvaluationContext());
                    writeFormDef(fd2, formDef);
                }
            } else {
                try {
                    // A null read of the cache is turned into an exception so it takes the same
                    // fallback as a failed copy: parsing this.formPath's XML.
                    if (deserializeFormDef(fdCache) == null) throw new NullPointerException();
                    FileUtils.copyFile(fdCache, formDef);
                } catch (Exception ex) {
                    ex.printStackTrace();
                    Log.i("FormLoaderTask", "reInitFormDef from formpath:" + this.formPath);
                    File chkFormDefFile2 = new File(this.formPath);
                    FormDef fd3 = XFormParser.parse(new FileInputStream(chkFormDefFile2));
                    if (fd3 == null) {
                        return null;
                    }
                    fd3.setEvaluationContext(new EvaluationContext());
                    writeFormDef(fd3, formDef);
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        fd = deserializeFormDef(formDef);
        Log.i("FormLoaderTask", "reInitFormDef form def :" + mInstancePath + ", ret: " + fd);
        return fd;
    }


    /**
     * Deletes the rows of check-list tables tied to changed answers and rebuilds them: the changed
     * elements under the root are collected, formDef.getChecklistTableTriggerByRef adds the
     * generic references of the check-list tables they trigger, every row of those tables is
     * deleted, and processForm runs when anything was deleted or counted. loadForm calls it after
     * its final walk over the questions.
     */
    public final void deleteAllCheckListSection(org.elrovex.form.api.FormEntryController formController) {
        Vector checklistRefs = new Vector();
        org.elrovex.form.api.FormEntryModel formModel = formController.model;

        Log.i("FormLoaderTask", "getNeededRefreshChecklist START size: "+checklistRefs.size());

        Vector elementsChangedFrom = new Vector();

        //전체 체크해야되는 사항은 하나라도 변경이 된 사항이 있으니 Root에서 부터 조사
        TreeElement rootElement = formModel.formDef.getInstance().getRoot();
        formModel.formDef.countElementChanged(rootElement, elementsChangedFrom, false);

        //refresh 같은 것을 사용하는 체크리스트 부분 구간을 구하기 위해 해당 구간을 벡터로 가져옴
        for(Iterator it = elementsChangedFrom.iterator(); it.hasNext();){
            TreeElement te = (TreeElement)it.next();
            TreeReference ref = te.getRef();

            // Each changed element's reference is passed on; the call adds to checklistRefs, which
            // the walk below compares with generic references.
            formModel.formDef.getChecklistTableTriggerByRef(ref, checklistRefs);
        }

        Log.i("FormLoaderTask", "getNeededRefreshChecklist END size: "+checklistRefs.size());

        Log.i("FormLoaderTask", "refreshCheckList size:"+checklistRefs.size());

        //체크리스트만 여기서 처리
        if(checklistRefs.size() > 0){
            Log.i("FormLoaderTask", "deleteAllCheckListSection checklistList:"+checklistRefs + ", bCheckRelevant:"+false);

            int count = 0;
            if (checklistRefs.size() == 0) {
                count = 0;
            } else {
                Date s = new Date();

                formModel = formController.model;
                FormIndex index = FormIndex.createBeginningOfFormIndex();
                try {
                    // The filter returns true for every index it is asked about.
                    IFilterIndex filter = new IFilterIndex() {
                        @Override
                        public boolean isTarget(FormIndex index) {
                            return true;
                        }
                    };
                    count = 0;
                    // The loop test also accepts the beginning-of-form index, which lies outside
                    // the form, so a step back to it after a deletion does not end the walk.
                    do {
                        //받은 인덱스를 기준으로 첫번째의 의미를 가지는 즉 처음 인덱스를 찾는 함수
                        index = formModel.formDef.incrementIndexByCondition(index, filter);

                        org.elrovex.form.api.FormEntryCaption fec = formModel.getElement(index);

                        if (formModel.getElementType(index) == FormEntryController.EVENT_REPEAT) {

                            // Rows are matched by generic reference, so every row of a listed
                            // table is deleted, whatever its parent instance.
                            if ((checklistRefs.contains(index.getReference().genericize()))) {
                                //체크리스트라면
                                FormIndex temp = formController.deleteRepeat(index);
                                // The walk continues from one step before the index deleteRepeat
                                // returns, as deleteRepeatTables also does.
                                index = formModel.formDef.decrementIndex(temp);

                                count++;
                            }
                        } else if (formModel.getElementType(index) == FormEntryController.EVENT_PROMPT_NEW_REPEAT) {
                            if (checklistRefs.contains(index.getReference().genericize())) {
                                // A listed table with no rows has only its new-repeat prompt;
                                // counting it makes processForm run even though no row was
                                // deleted.
                                if (fec.index.getElementMultiplicity() == 0) {
                                    count++;
                                }
                            }
                        }

                    } while (index.isInForm() || FormIndex.createBeginningOfFormIndex().equals(index));

                } catch (OutOfMemoryError e) {
                    Log.i("FormLoaderTask", "deleteAllCheckListSection OutOfMemoryError");
                } catch (StackOverflowError error) {
                    error.printStackTrace();
                    Log.i("FormLoaderTask", "deleteAllCheckListSection StackOverflowError");
                } catch (Exception e) {
                    e.printStackTrace();
                }

                Log.i("FormLoaderTask", "deleteAllCheckListSection count: " + count);

                Date e = new Date();
                long diff = e.getTime() - s.getTime();
                com.obvovan.ptouch.sdk.printdemo.SharedHelpers.logInfoDivided(diff, 1000.0F,
                        android.device.StringHelpers.newBuilder("ELAPSED TIME: ", "deleteAllCheckListSection", ": "), " second(s)",
                        "ElapseTime");
            }

            // processForm(false) calls createRepeatSection with bNew false, which fills the
            // check-list tables again from their lookups.
            if (count > 0) {
                processForm(formController,false);
            }
        }
    }


    /**
     * Adds the triggerables stored as <path without extension>_triggerables.formdef: a count
     * followed by that many Condition objects, each added and evaluated at its context reference,
     * then a count followed by Recalculate objects, which are only added. When the file is missing
     * or reading fails, ret stays false and the fallback below runs, even if some conditions were
     * already added.
     */
    public final void loadFormTriggerables(String formPath, org.elrovex.form.api.FormEntryController controller) {
        FormDef f = controller.model.formDef;
        String xformsPath = formPath.substring(0, formPath.lastIndexOf("."));
        String filepath = android.device.StringHelpers.suffixed(xformsPath, "_triggerables.formdef");
        File file = new File(filepath);

        boolean ret = false;
        try {
            if (file.exists()) {
                FileInputStream is = new FileInputStream(file);
                DataInputStream dis;
                // The stream is decrypted under the same keyFileFlag rule as the definition files.
                if (KeyStoreCrypto.keyFileFlag == true) {
                    dis = new DataInputStream(KeyStoreCrypto.getInstance().openDecryptStream(is));
                }
                else {
                    dis = new DataInputStream(is);
                }

                Vector conditions = new Vector();
                if (ExtWrapBase.class.isAssignableFrom(Condition.class))
                    throw new IllegalArgumentException("ExtWrapBase can only contain base types");
                ExternalizationContext ec = externalizable.ExtUtil.defaultContext();
                // Each list is preceded by its count; the two lists must be read in this order,
                // conditions first.
                long size = externalizable.ExtUtil.readNumeric(dis);
                for (int i = 0; i < size; i++) {
                    conditions.addElement(externalizable.ExtUtil.read(dis, Condition.class, ec));
                }

                for (Enumeration en = conditions.elements(); en.hasMoreElements(); ) {
                    Triggerable cal = (Condition) en.nextElement();
                    f.addTriggerable(cal);
                    Log.i("FormLoaderTask", "importTriggerables evaluateTriggerable " + cal.getTargets() + ", " + ((XPathConditional) cal.expr).getExpr());
                    // Each condition is evaluated at once at its own context reference, so its
                    // targets match the data already loaded.
                    f.evaluateTriggerable(cal, cal.contextRef);
                }

                Vector duplicateChecks = new Vector();
                if (ExtWrapBase.class.isAssignableFrom(Recalculate.class))
                    throw new IllegalArgumentException("ExtWrapBase can only contain base types");
                ec = externalizable.ExtUtil.defaultContext();
                size = externalizable.ExtUtil.readNumeric(dis);
                for (int i = 0; i < size; i++) {
                    duplicateChecks.addElement(externalizable.ExtUtil.read(dis, Recalculate.class, ec));
                }

                for (Enumeration en = duplicateChecks.elements(); en.hasMoreElements(); ) {
                    Triggerable cal = (Recalculate) en.nextElement();
                    // addTriggerable may return an already registered triggerable instead of the
                    // one passed in; the registered one then takes the loaded target list.
                    Triggerable cal2 = (Recalculate) f.addTriggerable(cal);
                    Log.i("FormLoaderTask", "importTriggerables cal " + cal + ", cal2:" + cal2);

                    if (cal != cal2) {
                        cal2.targets = cal.targets;
                    }
                }

                dis.close();
                ret = true;
            }

            Log.i("FormLoaderTask", "importTriggerables filename:" + xformsPath + ", ret " + ret);
        } catch (FileNotFoundException e) {
            e.printStackTrace();
        } catch (EOFException e) {
            e.printStackTrace();
        } catch (IOException e) {
            e.printStackTrace();
        } catch (DeserializationException e) {
            e.printStackTrace();
        }

        // Fallback when nothing was read: the controller jumps to the beginning of the form, the
        // form key is set from getFormKey, one filtered walk runs, auto-number calculates in
        // etlist are rewritten and triggerables fire for the references in xplist, and the finally
        // block restores the index.
        if (ret == false) {
            org.elrovex.form.api.FormEntryModel model = controller.model;
            FormIndex currentIndex = model.currentIndex;
            FormDef def = model.formDef;

            try {
                Vector xplist = new Vector();
                Vector etlist = new Vector();

                Log.i("FormLoaderTask", "requestAutoNumberOnDevice " + model.formDef.autoNumOnDeviceJson);
                controller.jumpToIndex(FormIndex.createBeginningOfFormIndex());
                IFilterIndex filter = new IFilterIndex() {
                    @Override
                    public boolean isTarget(FormIndex index) {
                        return true;
                    }
                };

                FormIndex ix = model.currentIndex;

                // The key is the form_key column of the file-details row for this path, or empty.
                def.setFormKey(getFormKey(formPath));

                def.incrementIndexByCondition(ix, filter);

                for (Iterator it = etlist.iterator(); it.hasNext(); ) {
                    Triggerable triggerable = (Triggerable)it.next();
                    // Only calculates calling autoNumOnDevice or autoNumOnDeviceSaveComplete are
                    // rewritten.
                    if (triggerable.expr instanceof XPathConditional &&
                            XPathExpression.findFunction(((XPathConditional)triggerable.expr).getExpr()
                                    , new String[]{"autoNumOnDevice", "autoNumOnDeviceSaveComplete"})) {
                        Iterator nit = triggerable.getTargets().iterator();
                        String dataNames = "";
                        String autoCollects = "";
                        while (nit.hasNext()) {
                            TreeReference ref = (TreeReference)nit.next();
                            dataNames = dataNames + (dataNames.equals("") ? "" : ",") + ref.getNameLast();
                            TreeElement tempElement = def.getInstance().getTemplatePath(ref);
                            autoCollects = autoCollects + (autoCollects.equals("") ? "" : ",") + tempElement.isEnableAsCollect();
                        }
                        // Example: targets /data/a and /data/b with isEnableAsCollect true and
                        // false turn DATANAMES into a,b and AUTOCOLLECTS into true,false in the
                        // expression text, which is then compiled into a new XPathConditional.
                        String expr = ((XPathConditional)triggerable.expr).xpath.replace("DATANAMES", dataNames);
                        expr = expr.replace("AUTOCOLLECTS", autoCollects);
                        triggerable.expr = new XPathConditional(expr);
                        Log.i("FormLoaderTask", "requestAutoNumberOnDevice COMBINED calculate " + expr + ", " + triggerable);
                    }
                }

                // The tablet activity's state listener is attached only while the triggerables
                // fire and is cleared afterwards.
                if ( activity instanceof  FormEntryTabletActivity) {
                    def.formElmStateListener = ((FormEntryTabletActivity) activity).stateListener;
                }

                for (Iterator it = xplist.iterator(); it.hasNext(); ) {
                    TreeReference targetRef = (TreeReference)it.next();
                    Log.i("FormLoaderTask", "requestAutoNumberOnDevice FORM_OPEN triggerTriggerables ref:" + targetRef);
                    def.triggerTriggerables(targetRef);
                }
                def.formElmStateListener = null;
            } catch (Exception e) {
                e.printStackTrace();
            }
            finally {
                controller.jumpToIndex(currentIndex);
            }
        }

        Log.d("FormLoaderTask", "requestAutoNumberOnDevice END");
    }

    /**
     * Set the listener for waiting on the data load; a null listener cancels the task.
     */
    public final void setFormLoaderListener(ResultCallback activity) {
        // Synchronized with onPostExecute, so a result goes either to the old listener or to the
        // new one. A null listener also calls cancel(true), which interrupts the worker; loadForm
        // checks isCancelled() at several points and returns null, and AsyncTask then calls
        // onCancelled instead of onPostExecute.
        synchronized (this) {
            this.activity = activity;
            if (activity == null) {
                Log.i("FormLoaderTask", "setFormLoaderListener cancel");
                // formLoaderListener에 NULL이 설정될 때 FormLoaderTask는 실행 종료
                AppUtils.logStackTrace("setFormLoaderListener");
                cancel(true);
            }
        }
    }

    /**
     * Rebuilds the order in which triggerables run: clearTriggerableSorts drops the old order, a
     * walk over the whole form with an accept-all filter follows, and setTriggerableSorts is
     * called only if the walk finishes without an exception. The current index is restored
     * afterwards. loadForm runs it only when AppUtils.needsFullInitialization holds.
     */
    public final void sortTriggerables(org.elrovex.form.api.FormEntryController formController) {
        Log.i("FormLoaderTask", "sortTriggerable");

        org.elrovex.form.api.FormEntryModel formModel = formController.model;
        FormIndex currentIndex = formModel.currentIndex;
        formController.jumpToIndex(FormIndex.createBeginningOfFormIndex());
        IFilterIndex filter = new IFilterIndex() {
            @Override
            public boolean isTarget(FormIndex index) {
                return true;
            }
        };

        FormDef formDef = formModel.formDef;
        formDef.clearTriggerableSorts();
        FormIndex index = formModel.currentIndex;

        try {
            do {
                index = formDef.incrementIndexByCondition(index, filter);
            } while (index.isInForm());
            formDef.setTriggerableSorts();
        } catch (OutOfMemoryError e) {
            Log.i("FormLoaderTask", "sortTriggerable OutOfMemoryError");
        } catch (StackOverflowError error) {
            error.printStackTrace();
            Log.i("FormLoaderTask", "sortTriggerable StackOverflowError");
        } catch (Exception e) {
            e.printStackTrace();
        }
        formController.jumpToIndex(currentIndex);
    }

    /**
     * Walks the whole form from the beginning with an accept-all filter and restores the current
     * index; its effect lies in what incrementIndexByCondition does at each step, as nothing is
     * read from the visited indexes here. loadForm calls it after the time-zone pass and before
     * sortTriggerables.
     */
    public final void triggerRequiredCondition(org.elrovex.form.api.FormEntryController formController) {
        Log.i("FormLoaderTask", "triggerRequiredCondition");

        org.elrovex.form.api.FormEntryModel formModel = formController.model;
        FormIndex currentIndex = formModel.currentIndex;
        formController.jumpToIndex(FormIndex.createBeginningOfFormIndex());
        IFilterIndex filter = new IFilterIndex() {
            @Override
            public boolean isTarget(FormIndex index) {
                return true;
            }
        };

        FormIndex index = formModel.currentIndex;

        try {
            do {
                index = formModel.formDef.incrementIndexByCondition(index, filter);
            } while (index.isInForm());
        } catch (OutOfMemoryError e) {
            Log.i("FormLoaderTask", "triggerRequiredCondition OutOfMemoryError");
        } catch (StackOverflowError error) {
            error.printStackTrace();
            Log.i("FormLoaderTask", "triggerRequiredCondition StackOverflowError");
        } catch (Exception e) {
            e.printStackTrace();
        }

        formController.jumpToIndex(currentIndex);
    }

    /**
     * Fires the triggerables of questions that fillCheckListData gave values to (changedElements),
     * so conditions and calculates that depend on the filled elements are evaluated.
     * createRepeatSection calls it, after createExtraRowForCheckList, when a fill happened on a
     * form that is not new.
     */
    public final void triggerFillCheckListQuestions(org.elrovex.form.api.FormEntryController formController) {
        ElapsedTimer elapsedTimer = new ElapsedTimer("triggerFillCheckListQuestions");
        Vector populateTreeElement = this.changedElements;
        Log.i("FormLoaderTask", "triggerFillCheckListQuestions populateTreeElement.size(); " + populateTreeElement.size());

        org.elrovex.form.api.FormEntryModel formModel = formController.model;
        FormIndex currentIndex = formModel.currentIndex;

        try {
            // Release builds pass a filter that answers true for indexes whose element is in
            // changedElements and leave the rest to one incrementIndexByCondition call from the
            // current index; other builds step through every event from the beginning and call
            // triggerTriggerables for each matching element.
            if (AppConstants.isRelease) {
                IFilterIndex filter = new IFilterIndex() {
                    @Override
                    public boolean isTarget(FormIndex index) {
                        TreeReference reference = formModel.formDef.getChildInstanceRef(index);
                        if(reference != null) {
                            TreeElement template = formModel.formDef.getInstance().resolveReference(reference);
                            // Vector.contains compares with equals, so the element resolved from
                            // the index must equal one of the filled TreeElements.
                            if (populateTreeElement.contains(template)) {
                                Log.i("FormLoaderTask", "triggerFillCheckListQuestions triggerTriggerables ref:" + reference.toString());
                                return true;
                            }
                        }
                        return false;
                    }
                };
                formModel.formDef.incrementIndexByCondition(currentIndex, filter);
            }
            else {
                FormDef def = formModel.formDef;

                formController.jumpToIndex(FormIndex.createBeginningOfFormIndex());
                formController.stepToNextEvent();

                // The loop ends at the end-of-form event; each step goes through the controller
                // and moves its current index until the restore below.
                while (formModel.getElementType(formModel.currentIndex) != FormEntryController.EVENT_END_OF_FORM) {
                    FormIndex currentIndex2 = formModel.currentIndex;
                    TreeReference reference = def.getChildInstanceRef(currentIndex2);
                    TreeElement template = def.getInstance().resolveReference(reference);

                    if ( populateTreeElement.contains(template) ) {
                        Log.i("FormLoaderTask", "triggerFillCheckListQuestions triggerTriggerables name: " + template.getName());

                        def.triggerTriggerables(reference);
                    }

                    formController.stepToNextEvent();
                }
            }


        } catch (OutOfMemoryError e) {

            Log.i("FormLoaderTask", "triggerFillCheckListQuestions OutOfMemoryError");
        } catch (StackOverflowError error) {
            error.printStackTrace();
            Log.i("FormLoaderTask", "triggerFillCheckListQuestions StackOverflowError");
        } catch (Exception e) {
            e.printStackTrace();
        }

        formController.jumpToIndex(currentIndex);
        elapsedTimer.logElapsed();
    }



    /**
     * Shifts stored date-time and time answers by a time-zone offset: the device's zone offset
     * plus its daylight-saving offset in milliseconds, unless AppUtils.getTimeZoneForKey returns a
     * non-empty value for the record, read as minutes. Date-time questions (data type 6),
     * calculated elements of calc type 2 and time questions (type 5) are rewritten, and the index
     * is restored. loadForm runs it only when AppUtils.needsFullInitialization holds.
     */
    public final void changeTimeZoneAllQuestions(String formPath, FormEntryController fc) {
        Log.i("FormLoaderTask", "changeTimeZoneAllQuestions");
        FormEntryModel fem = fc.getModel();
        FormIndex savedIndex = fem.getCurrentIndex();
        try {
            fc.jumpToIndex(FormIndex.createBeginningOfFormIndex());
            FormIndex idx = fem.getCurrentIndex();

            do {
                idx = fem.getFormDef().incrementIndex(idx);

                if (fem.getElementType(idx) == FormEntryController.EVENT_QUESTION) {
                    FormEntryPrompt prompt = fem.getQuestionPrompt(idx);

                    String timezone = null;

                    String name = TimeZone.getDefault().getID();

                    int chinese_zone = Calendar.getInstance().get(Calendar.ZONE_OFFSET);
                    int daylight = Calendar.getInstance().get(Calendar.DST_OFFSET);
                    Log.i("FormLoaderTask", "changeTimeZoneAllQuestions, name:"+name+", ZONE_OFFSET:"+chinese_zone/(60*1000)+", DST:"+daylight/(60*1000));

                    // Example: a device zone 9 hours ahead of UTC without daylight saving gives 9
                    // * 3,600,000 = 32,400,000 ms.
                    long diff = (Calendar.getInstance().get(Calendar.ZONE_OFFSET) + Calendar.getInstance().get(Calendar.DST_OFFSET));

                    timezone = AppUtils.getInstance().getTimeZoneForKey((Activity) activity, formPath);
                    Log.i("FormLoaderTask", "changeTimeZoneAllQuestions record timezone:"+timezone);

                    Log.i("FormLoaderTask", "changeTimeZoneAllQuestions :"+prompt.getDataName()+" Value: "+prompt.getAnswerText());

                    // the record's own offset, in minutes, replaces the device offset
                    if (!timezone.equals("")) {
                        // Example: a stored time zone of -300 gives -300 * 60 * 1000 = -18,000,000
                        // ms, five hours back. A value that is not a number throws
                        // NumberFormatException, which ends the whole walk in the catch below.
                        diff = Long.valueOf(timezone) * 60 * 1000;
                    }

                    prompt.getAnswerValue();
                    // 6: date and time
                    if (prompt.getDataType() == 6) {
                        if (prompt.getAnswerValue() instanceof DateTimeData) {
                            DateTimeData dateTimeData = (DateTimeData) prompt.getAnswerValue();
                            SimpleDateFormat sdf = new SimpleDateFormat("MM/dd/yyyy HH:mm:ss z");
                            String currentDateTime = sdf.format(((java.util.Date)dateTimeData.getValue()).getTime());
                            Log.i("FormLoaderTask", "changeTimeZoneAllQuestions date:"+currentDateTime);
                            // The answer becomes the old instant plus diff, wrapped in a new
                            // DateTimeData.
                            long newDateTime = ((java.util.Date)dateTimeData.getValue()).getTime() + diff;

                            DateTimeData newDate = new DateTimeData(new Date(newDateTime));
                            fc.answerQuestion(idx, newDate);
                            currentDateTime = sdf.format(new Date(newDateTime));
                            Log.i("FormLoaderTask", "changeTimeZoneAllQuestions new date:"+currentDateTime);
                        }
                    } else if (prompt.mTreeElement.bCalculate && prompt.mTreeElement.getCalcType() == 2) {
                        String answer = prompt.getAnswerText();
                        Log.i("FormLoaderTask", "changeTimeZoneAllQuestions Date Time Calc :"+prompt.getDataName()+" = "+answer);
                        if (StringUtils.isNullOrEmpty(answer)) {
                            Log.i("FormLoaderTask", "changeTimeZoneAllQuestions Date Time Calc DO NOTHING due to value is null:");
                        } else if (DateUtils.split(answer, ":", false).size() == 2) {
                            //DO NOTHING due to time format
                        } else {
                            java.util.Date time = DateUtils.parseTime(answer);
                            if (time == null) {
                                time = DateUtils.parseDateTime(answer);
                                if (time != null) {
                                    SimpleDateFormat sdf = new SimpleDateFormat("MM/dd/yyyy HH:mm:ss z");
                                    String currentDateTime = sdf.format(time.getTime());
                                    Log.i("FormLoaderTask", "changeTimeZoneAllQuestions date:"+currentDateTime);
                                    long newDateTime = time.getTime() + diff;
                                    DateTimeData newDate = new DateTimeData(new java.util.Date(newDateTime));
                                    fc.answerQuestion(idx, newDate);
                                    currentDateTime = sdf.format(new Date(newDateTime));
                                    Log.i("FormLoaderTask", "changeTimeZoneAllQuestions new date:"+currentDateTime);
                                }
                            } else {
                                // Keeps only the time of day by moving the parsed value onto
                                // 1970-01-01 in the default time zone before diff is added.
                                Calendar when = Calendar.getInstance();
                                when.setTime(time);
                                when.set(Calendar.YEAR, 1970);
                                when.set(Calendar.MONTH, 0);//JANUARY
                                when.set(Calendar.DAY_OF_MONTH, 1);
                                SimpleDateFormat sdf = new SimpleDateFormat("MM/dd/yyyy HH:mm:ss z");
                                String currentDateTime = sdf.format(time.getTime());
                                Log.i("FormLoaderTask", "changeTimeZoneAllQuestions date:"+currentDateTime);
                                long newDateTime = when.getTime().getTime() + diff;
                                TimeData newtime = new TimeData(new java.util.Date(newDateTime));
                                fc.answerQuestion(idx, newtime);
                                currentDateTime = sdf.format(new java.util.Date(newDateTime));
                                Log.i("FormLoaderTask", "changeTimeZoneAllQuestions new date:"+currentDateTime);
                            }
                        }
                    }

                    // 5: time
                    if (prompt.getDataType() == 5) {
                        if (prompt.getAnswerValue() instanceof TimeData) {
                            TimeData timeData = (TimeData) prompt.getAnswerValue();
                            // Shifting a time can cross a day boundary, e.g. 23:00 plus 2 hours
                            // gives 01:00 on the next day; the date reset below moves it back.
                            long newDateTime = ((java.util.Date)timeData.getValue()).getTime() + diff;

                            Date newDate = new Date(newDateTime);
                            // keep the time of day on 1970-01-01
                            if (!DateUtils.isMidnight(newDate)) {
                                newDate.setYear(1970 - DateUtils.YEARSHIFT);
                                newDate.setMonth(0);
                                newDate.setDate(1);
                            }
                            TimeData newTime = new TimeData(newDate);
                            fc.answerQuestion(idx, newTime);
                            SimpleDateFormat sdf = new SimpleDateFormat("MM/dd/yyyy HH:mm:ss z");
                            String currentDateTime = sdf.format(new Date(newDateTime));
                            Log.i("FormLoaderTask", "changeTimeZoneAllQuestions new date:"+currentDateTime);
                        } else {
                            // Time questions whose answer is not TimeData go through the same text
                            // steps as the calculated elements above.
                            String answer = prompt.getAnswerText();
                            if (StringUtils.isNullOrEmpty(answer)) {
                                Log.i("FormLoaderTask", "changeTimeZoneAllQuestions TIME DO NOTHING due to value is null:");
                            } else if (DateUtils.split(answer, ":", false).size() == 2) {
                                //DO NOTHING due to time format
                            } else {
                                java.util.Date time = DateUtils.parseTime(answer);
                                if (time == null) {
                                    time = DateUtils.parseDateTime(answer);
                                    if (time != null) {
                                        SimpleDateFormat sdf = new SimpleDateFormat("MM/dd/yyyy HH:mm:ss z");
                                        String currentDateTime = sdf.format(time.getTime());
                                        Log.i("FormLoaderTask", "changeTimeZoneAllQuestions date:"+currentDateTime);
                                        long newDateTime = time.getTime() + diff;
                                        DateTimeData newDate = new DateTimeData(new java.util.Date(newDateTime));
                                        fc.answerQuestion(idx, newDate);
                                        currentDateTime = sdf.format(new Date(newDateTime));
                                        Log.i("FormLoaderTask", "changeTimeZoneAllQuestions new date:"+currentDateTime);
                                    }
                                } else {
                                    Calendar when = Calendar.getInstance();
                                    when.setTime(time);
                                    when.set(Calendar.YEAR, 1970);
                                    when.set(Calendar.MONTH, 0);//JANUARY
                                    when.set(Calendar.DAY_OF_MONTH, 1);
                                    SimpleDateFormat sdf = new SimpleDateFormat("MM/dd/yyyy HH:mm:ss z");
                                    String currentDateTime = sdf.format(time.getTime());
                                    Log.i("FormLoaderTask", "changeTimeZoneAllQuestions date:"+currentDateTime);
                                    long newDateTime = when.getTime().getTime() + diff;
                                    TimeData newtime = new TimeData(new java.util.Date(newDateTime));
                                    fc.answerQuestion(idx, newtime);
                                    currentDateTime = sdf.format(new java.util.Date(newDateTime));
                                    Log.i("FormLoaderTask", "changeTimeZoneAllQuestions new date:"+currentDateTime);
                                }
                            }
                        }
                    }
                }
            } while (idx.isInForm());
        } catch (OutOfMemoryError e) {
            Log.i("FormLoaderTask", "triggerAllQuestions OutOfMemoryError");
        } catch (StackOverflowError e) {
            e.printStackTrace();
            Log.i("FormLoaderTask", "triggerAllQuestions StackOverflowError");
        } catch (Exception e) {
            e.printStackTrace();
        }
        fc.jumpToIndex(savedIndex);
    }

    /**
     * For records being edited, removes table rows chosen by ClearOnEditCondition and rebuilds the
     * tables. A record counts as edited when its file-details status is incomplete or complete,
     * except an SMS record (non-empty sms_key, path under SMS_PATH) whose AppUtils record status
     * is empty. The condition is handed clearVectorBeforeSave during the walk; deleteRepeatTables
     * then deletes rows whose generic reference is listed, and processForm runs when anything was
     * counted.
     */
    public final void checkClearOnEdit(String formPath, FormEntryController fc) {
        Log.i("FormLoaderTask", "checkClearOnEdit ".concat(formPath));

        final FormEntryModel fem = fc.model;

        final Vector clearVectorBeforeSave = new Vector();

        FileDbAdapter dbAdapter = new FileDbAdapter((Context) activity);
        // Opened with open() and closed with close2() in nested finally blocks, so the adapter is
        // closed even if closing the cursor throws.
        dbAdapter.open();
        Cursor cursor = null;
        boolean isEditRecord = false;

        try {
            cursor = dbAdapter.queryFileDetails(formPath, null);
            if (cursor.getCount() > 0) {
                String status = cursor.getString(cursor.getColumnIndex("status"));
                String smskey = cursor.getString(cursor.getColumnIndex("sms_key"));

                if ("incomplete".equals(status)
                        || "complete".equals(status)) {
                    isEditRecord = true;

                    //check status
                    String statusOfRecord = AppUtils.instance.getStatusOfRecord((Context)activity, formPath);
                    Log.i("FormLoaderTask","isEditRecord smskey: "+smskey+", statusOfRecord: "+statusOfRecord);
                    if (smskey != null && !smskey.equals("")) {
                        if (formPath.contains(StoragePaths.SMS_PATH)) {
                            if (StringUtils.isNullOrEmpty(statusOfRecord)) {
                                isEditRecord = false;
                            }
                        }
                    }
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            try {
                if (cursor != null && !cursor.isClosed()) { cursor.close(); }
            } finally {
                dbAdapter.close2();
            }
        }

        //only edit record
        Log.i("FormLoaderTask", "isEditRecord " + formPath + ", ret:" + isEditRecord);
        if (isEditRecord) {
            FormIndex savedIndex = fem.currentIndex;
            fc.jumpToIndex(FormIndex.createBeginningOfFormIndex());
            ClearOnEditCondition condition = new ClearOnEditCondition(this, clearVectorBeforeSave, fc, formPath, fem);
            try {
                FormIndex idx = fem.currentIndex;
                // Same loop test as deleteRepeatTables: an index at the beginning of the form does
                // not end the walk.
                do {
                    idx = fem.formDef.incrementIndexByCondition(idx, condition);
                } while (idx.isInForm() || FormIndex.createBeginningOfFormIndex().equals(idx));
                if (!clearVectorBeforeSave.isEmpty()) {
                    try {
                        // deleteRepeatTables leaves the controller at the beginning of the form;
                        // the index saved above is restored after the catch blocks.
                        int changeCnt = deleteRepeatTables(fc, clearVectorBeforeSave);
                        if (changeCnt > 0) {
                            processForm(fc, false);
                        }
                    } catch (Exception e) {
                        // a failed clear leaves the form as loaded
                    }
                }
            } catch (OutOfMemoryError e) {
                Log.i("FormLoaderTask", "checkClearOnEdit OutOfMemoryError");
            } catch (StackOverflowError e) {
                e.printStackTrace();
                Log.i("FormLoaderTask", "checkClearOnEdit StackOverflowError");
            } catch (Exception e) {
                e.printStackTrace();
            }
            fc.jumpToIndex(savedIndex);
        }
    }

    /**
     * For retrieved records only (AppUtils.isRetrieveRecord), resets the question-event
     * conditions, walks the form with ClearOnRetrieveCondition, which receives the record status
     * and clearVectorBeforeSave, and then deletes and rebuilds the listed tables as
     * checkClearOnEdit does. The current index is restored afterwards.
     */
    public final void checkReadonlyRequiredHideClearOnRetrieve(String formPath, FormEntryController fc) {
        Log.i("FormLoaderTask", "checkReadonlyRequiredHideClearOnRetrieve ".concat(formPath));

        FormEntryModel fem = fc.model;

        String strStatus = AppUtils.instance.getStatusOfRecord((Context)activity, formPath);
        final Vector clearVectorBeforeSave = new Vector();
        if (AppUtils.instance.isRetrieveRecord(formPath)) {
            // 4: question event
            fem.formDef.resetConditions(new int[]{4});

            FormIndex savedIndex = fem.currentIndex;
            fc.jumpToIndex(FormIndex.createBeginningOfFormIndex());
            ClearOnRetrieveCondition condition = new ClearOnRetrieveCondition(this, strStatus, clearVectorBeforeSave, fc, formPath, fem);
            try {
                FormIndex idx = fem.currentIndex;
                do {
                    idx = fem.formDef.incrementIndexByCondition(idx, condition);
                } while (idx.isInForm() || FormIndex.createBeginningOfFormIndex().equals(idx));
                if (clearVectorBeforeSave.size() > 0) {
                    try {
                        int changeCnt = deleteRepeatTables(fc, clearVectorBeforeSave);
                        if (changeCnt > 0) {
                            processForm(fc, false);
                        }
                    } catch (Exception e) {
                        // a failed clear leaves the form as loaded
                    }
                }
            } catch (OutOfMemoryError e) {
                Log.i("FormLoaderTask", "checkReadonlyRequiredHideClearOnRetrieve OutOfMemoryError");
            } catch (StackOverflowError e) {
                e.printStackTrace();
                Log.i("FormLoaderTask", "checkReadonlyRequiredHideClearOnRetrieve StackOverflowError");
            } catch (Exception e) {
                e.printStackTrace();
            }
            fc.jumpToIndex(savedIndex);
        }
    }

    /**
     * Runs on the worker thread. loadForm catches its own exceptions and memory errors and returns
     * them, so the value passed on to onPostExecute is a FormEntryController, a Throwable, or null
     * when the load was cancelled or no definition could be built.
     */
    @Override
    public final Object doInBackground(String... params) {
        // execute(formPath, instancePath[, externalFormID]) hands the paths as a String[]
        return loadForm(params);
    }

    /**
     * For records whose status is Forwarded, lets ForwardCondition fill three sets during one
     * filtered walk and then clears the matching flag on each element: read-only ones are enabled,
     * required ones made optional, hidden ones made relevant. LinkedHashSet keeps each element
     * once, in the order found. The sets are applied in the finally block, so elements found
     * before a failure are still changed.
     */
    public final void checkReadonlyRequiredHideForward(String formPath, FormEntryController fc) {
        Log.i("FormLoaderTask", "checkReadonlyRequiredHideForward ".concat(formPath));

        FormEntryModel fem = fc.model;

        String strStatus = AppUtils.instance.getStatusOfRecord((Context)activity, formPath);
        boolean isForwarded = "Forwarded".equals(strStatus);
        Log.i("FormLoaderTask", "checkReadonlyRequiredHideForward status:" + strStatus);
        if (isForwarded) {
            FormIndex savedIndex = fem.currentIndex;
            fc.jumpToIndex(FormIndex.createBeginningOfFormIndex());
            LinkedHashSet readonlySet = new LinkedHashSet();
            LinkedHashSet requiredSet = new LinkedHashSet();
            LinkedHashSet hideSet = new LinkedHashSet();
            ForwardCondition condition = new ForwardCondition(this, hideSet, readonlySet, requiredSet);
            try {
                FormIndex idx = fem.currentIndex;
                fem.formDef.incrementIndexByCondition(idx, condition);
            } catch (OutOfMemoryError e) {
                Log.i("FormLoaderTask", "checkReadonlyRequiredHideForward OutOfMemoryError");
            } catch (StackOverflowError e) {
                e.printStackTrace();
                Log.i("FormLoaderTask", "checkReadonlyRequiredHideForward StackOverflowError");
            } catch (Exception e) {
                e.printStackTrace();
            } finally {
                applyElementSet("set READONY: FALSE", readonlySet);
                applyElementSet("set REQUIRED: FALSE", requiredSet);
                applyElementSet("set HIDE: FALSE", hideSet);
            }
            fc.jumpToIndex(savedIndex);
        }
    }

    /**
     * For dispatched records only (path under dispatchDir), answers the questions
     * ReplyToSenderCondition stops at with the sender's phone number and disables them. The reply
     * flag comes from the record's __reply_flag element or, on later loads, from the ReplyToSender
     * preferences, where the first load stores it under the instance path.
     */
    public final void checkReplytoSenderIsRefreshOnDispatch(String formPath, FormEntryController fc) {
        Log.i("FormLoaderTask", "checkReplytoSenderIsRefreshOnDispatch ".concat(formPath));
        if (formPath.contains(StoragePaths.dispatchDir)) {
            FormEntryModel fem = fc.model;
            FormDef form = fem.formDef;
            TreeElement root = form.getInstance().getRoot();
            Context context = (Context) activity;
            String replyFlag;
            // A key stored by an earlier load makes the flag "true" even after the element has
            // been cleared.
            if (context.getSharedPreferences("ReplyToSender", Context.MODE_PRIVATE).contains(formPath)) {
                replyFlag = "true";
            } else {
                replyFlag = "";
            }

            Vector phoneElements = root.getChildrenWithName("phonenumber");
            TreeElement phoneElement;
            String phoneNumber;
            if (phoneElements != null && phoneElements.size() > 0
                    && (phoneElement = (TreeElement) phoneElements.get(0)) != null && phoneElement.getValue() != null) {
                phoneNumber = phoneElement.getValue().getDisplayText();
            } else {
                phoneNumber = "";
            }

            Vector replyFlagElements = root.getChildrenWithName("__reply_flag");
            if (replyFlagElements != null && replyFlagElements.size() > 0) {
                TreeElement replyFlagElement = (TreeElement) replyFlagElements.get(0);
                // Example: on first load __reply_flag holds true, so replyFlag becomes "true" and
                // the path is stored in preferences; the element is then cleared, and a second
                // load finds it empty and takes "true" from the stored key.
                if (replyFlagElement != null && replyFlagElement.getValue() != null) {
                    replyFlag = replyFlagElement.getValue().getDisplayText();
                    SharedPreferences.Editor editor = ((Context) activity).getSharedPreferences("ReplyToSender", Context.MODE_PRIVATE)
                            .edit();
                    editor.putBoolean(formPath, true);
                    editor.commit();
                }
                // The element is emptied whenever it exists, so its flag is taken from the
                // instance once.
                replyFlagElement.setValue(null);
            }
            Log.i("FormLoaderTask", "checkReplytoSenderIsRefreshOnDispatch phoneNumber:" + phoneNumber
                    + ", replyFlag:" + replyFlag);

            FormIndex savedIndex = fem.currentIndex;
            fc.jumpToIndex(FormIndex.createBeginningOfFormIndex());
            ReplyToSenderCondition condition = new ReplyToSenderCondition(this, replyFlag, fem);
            FormIndex idx = fem.currentIndex;
            try {
                do {
                    idx = form.incrementIndexByCondition(idx, condition);
                    // the matched question takes the sender's number and is locked
                    if (fem.getElementType(idx) == FormEntryController.EVENT_QUESTION && !phoneNumber.equals("")) {
                        fc.answerQuestion(idx, new StringData(phoneNumber));
                        Log.i("FormLoaderTask", "checkReplytoSender set phonenumber to " + idx.getReference());
                        form.getInstance().resolveReference(idx.getReference()).setEnabled(false);
                    }
                } while (idx.isInForm());
            } catch (OutOfMemoryError e) {
                Log.i("FormLoaderTask", "checkReplytoSender OutOfMemoryError");
            } catch (StackOverflowError e) {
                e.printStackTrace();
                Log.i("FormLoaderTask", "checkReplytoSender StackOverflowError");
            } catch (Exception e) {
                e.printStackTrace();
            }
            fc.jumpToIndex(savedIndex);
        }
    }
    public final Vector<String> savedElements = new Vector();

    // Clears every answer whose file name carries the signature marker and restores the current index.
    public final boolean clearSignatureAllQuestions(String mediaFolderPath, FormEntryController fc) {
        // Returns true when at least one answer was cleared. QuestionStepCondition stops the walk
        // at each question, and only control type 15 answers whose display text contains $$S$$ are
        // answered with null.
        Log.i("FormLoaderTask", "clearSignatureAllQuestions");
        FormEntryModel fem = fc.model;
        FormIndex globalStartIndex = fem.currentIndex;
        fc.jumpToIndex(FormIndex.createBeginningOfFormIndex());
        QuestionStepCondition condition = new QuestionStepCondition();
        FormIndex memoryIndex = fem.currentIndex;
        boolean mSignatureClear = false;

        try {
            do {
                memoryIndex = fem.formDef.incrementIndexByCondition(memoryIndex, condition);
                if(fem.getElementType(memoryIndex) == FormEntryController.EVENT_QUESTION) {
                    FormEntryPrompt prompt = fem.getQuestionPrompt(memoryIndex);
                    int questionType = prompt.getControlType();
                    if(prompt.getAnswerValue() != null && questionType == 15) {
                        String mediaFileName = prompt.getAnswerValue().getDisplayText();
                        File signatureFile = new File(mediaFolderPath + mediaFileName);
                        if(mediaFileName.contains("$$S$$")) {
                            mSignatureClear = true;
                            fc.answerQuestion(memoryIndex, null);
                            Log.i("FormLoaderTask", "clearSignatureAllQuestions filename:" + mediaFileName);
                        }
                    }
                }
            } while(memoryIndex.isInForm());
        } catch (OutOfMemoryError outOfMemoryError) {
            Log.i("FormLoaderTask", "clearSignatureAllQuestions OutOfMemoryError");
        } catch (StackOverflowError stackOverflowError) {
            stackOverflowError.printStackTrace();
            Log.i("FormLoaderTask", "clearSignatureAllQuestions StackOverflowError");
        } catch (Exception exception) {
            exception.printStackTrace();
        }

        fc.jumpToIndex(globalStartIndex);
        return mSignatureClear;
    }

    // Adds a new row to each check-list repeat that auto-adds rows and has not reached its maximum.
    public final void createExtraRowForCheckList(FormEntryController fc) {
        // Walks from the beginning with RepeatStepCondition and handles each repeat once, keyed by
        // its generic reference, at the first new-repeat prompt found for it. Example: a maximum
        // of 5 with 3 rows adds a fourth row, 5 rows add none, and a maximum of 0 or less means no
        // limit. The controller's index is not restored, and errors are printed to standard
        // output.
        try {
            RepeatStepCondition condition = new RepeatStepCondition();
            Vector reference = new Vector();
            FormIndex index = FormIndex.createBeginningOfFormIndex();
            while(true) {
                FormEntryModel model = fc.model;
                index = model.formDef.incrementIndexByCondition(index, condition);
                // A repeat nested in a parent with several instances is considered only at its
                // first prompt, since later prompts share the recorded generic reference.
                if(model.getElementType(index) == FormEntryController.EVENT_PROMPT_NEW_REPEAT && !reference.contains(index.getReference().genericize())) {
                    FormEntryCaption caption = model.getElement(index);
                    TreeElement node = model.formDef.getInstance().getTemplatePath(index.getReference());
                    if(node.bUseCheckList && node.isAutoAddNewRow()) {
                        int curRowCount = caption.index.getElementMultiplicity();
                        int maxRowNumber = node.getMaxRowNumber();
                        Log.i("FormLoaderTask", "createExtraRowForCheckList curRowCount:" + curRowCount + ", maxRowNumber:" + node.getMaxRowNumber());
                        if(maxRowNumber <= 0 || maxRowNumber > curRowCount) {
                            Log.i("FormLoaderTask", "createExtraRowForCheckList newRepeatN " + index.getReference());
                            fc.newRepeatN(index);
                        }
                    }
                    reference.add(index.getReference().genericize());
                }

                if(!index.isInForm()) {
                    return;
                }
            }
        } catch (OutOfMemoryError outOfMemoryError) {
            System.out.println("createExtraRowForCheckList OutOfMemoryError");
        } catch (StackOverflowError stackOverflowError) {
            stackOverflowError.printStackTrace();
            System.out.println("createExtraRowForCheckList StackOverflowError");
        } catch (Exception exception) {
            exception.printStackTrace();
        }
    }

    /**
     * Repeat creation with appearanceMode as createRepeatSection's bNew, no variable-count refresh
     * and no table list; initialize passes true for a new form, while the clear and check-list
     * passes pass false so tables are refilled from their lookups.
     */
    public final void processForm(FormEntryController fc, boolean appearanceMode) {
        createRepeatSection(fc, appearanceMode, false, null);
    }




    public String extraText = "";



    /**
     * Walks from the controller's current index and, at each new-repeat prompt, creates rows or
     * fills them from lookups: check-list and POD tables through fillCheckListData, variable-count
     * tables with auto numbering, and other tables and repeats with a first row and default lookup
     * values. Afterwards the shared cursor is closed and the index restored; if a fill happened
     * while bNew is false, extra check-list rows are added and the filled questions' triggerables
     * fired.
     */
    public final void createRepeatSection(FormEntryController formController,
            boolean bNew, boolean bVariableCountRefresh,
            Vector variableRepeatCountTableList) {

        com.obvovan.ptouch.sdk.printdemo.SharedHelpers.logDebugAppended(new StringBuilder(
                "createRepeatSectionN [not check relevant] bNew:")
                .append(bNew)
                .append(", variableRepeatCountTableList:")
                .append(variableRepeatCountTableList)
                .append(", bVariableCountRefresh:"), bVariableCountRefresh,
                "FormLoaderTask");
        // changedElements must start empty so that triggerFillCheckListQuestions at the end fires
        // only for elements filled in this pass.
        this.changedElements.clear();

        boolean tmpCheck = false;

        FormEntryModel formEntryController = formController.getModel();
        FormIndex cacheIndex = formEntryController.getCurrentIndex();
        // generic references of the repeats already chosen for creation
        Vector maxRecordChecklistWithMultiple = new Vector();
        try {
            ConditionHandler condition = new ConditionHandler();
            FormIndex index = formEntryController.getCurrentIndex();
            do {
                // With useIncrementCondition the walk goes through ConditionHandler; otherwise
                // incrementIndex visits each index in turn.
                if (AppConstants.useIncrementCondition) {
                    index = formEntryController.getFormDef().incrementIndexByCondition(
                            index, condition);
                } else {
                    index = formEntryController.getFormDef().incrementIndex(index);
                }
                FormEntryCaption caption = formEntryController.getElement(index);

                if (formEntryController.getElementType(index) == FormEntryController.EVENT_PROMPT_NEW_REPEAT) {
                    if (AppConstants.isOffline) {
                        Log.i("FormLoaderTask", "createRepeatSectionN: "
                                + caption.getLongText() + ", ref: "
                                + index.getReference());
                    }

                    if (AppUtils.getInstance().isTableGroup(index,
                            formEntryController)) {
                        if (AppConstants.isOffline) {
                            Log.i("FormLoaderTask",
                                    "createRepeatSectionN: isTableGroup");
                        }
                        if (AppUtils.getInstance().isCheckListTableGroup(index,
                                formEntryController)) {
                            Log.i("FormLoaderTask", "createRepeatSectionN 2: "
                                    + caption.getLongText());
                            // On a new form (bNew true) check-list table groups are left unfilled
                            // here.
                            if (!bNew) {
                                tmpCheck = fillCheckListData(formController, index);
                            }
                        } else if (AppUtils.getInstance().usesCheckListLookup(index,
                                formEntryController)
                                || AppUtils.getInstance().isPodAtIndex(index,
                                        formEntryController)) {
                            Log.i("FormLoaderTask",
                                    "createRepeatSectionN: isUseCheckList || isPOD");

                            // Check-list lookup and POD tables are filled only while relevant;
                            // tmpCheck is raised only on a form that is not new and only when a
                            // row was filled.
                            if (formController.getModel().isIndexRelevant(index)) {
                                Log.i("FormLoaderTask",
                                        "createRepeatSectionN 1: " + caption.getLongText());

                                boolean filled = fillCheckListData(
                                        formController, index);

                                Log.i("FormLoaderTask",
                                        "createRepeatSectionN 1: tmpCheck 2: "
                                                + filled);
                                if (!bNew && filled) {
                                    tmpCheck = true;
                                }
                            } else {
                                Log.i("FormLoaderTask",
                                        "createRepeatSectionN 1: not create due to relevant FALSE");
                            }
                        } else {
                            if (AppConstants.isOffline) {
                                Log.i("FormLoaderTask",
                                        "createRepeatSectionN: NOT isUseCheckList ref:"
                                                + index.getReference() + ", multi:"
                                                + caption.getMultiplicity());
                            }

                            String key = index.getReference().genericize()
                                    .toString();

                            // A table is recorded the first time its prompt is seen with no rows,
                            // or at any prompt while variable counts are refreshed; an unrecorded
                            // table gets no rows in this pass. Once recorded, later prompts of the
                            // same table create rows while the index is relevant and
                            // canCreateModel allows.
                            if (!maxRecordChecklistWithMultiple.contains(key)
                                    && (caption.getMultiplicity() == 0 || bVariableCountRefresh)) {
                                maxRecordChecklistWithMultiple.add(key);
                            }

                            if (formController.getModel().isIndexRelevant(index)
                                    && formEntryController.canCreateModel(index)
                                    && maxRecordChecklistWithMultiple.contains(key)) {

                                TreeElement tempNewRepeat;
                                // Variable-count tables being refreshed use
                                // newRepeatWithAutoNumber; every other creation here uses
                                // newRepeatN.
                                if (bVariableCountRefresh
                                        && (AppUtils.getInstance()
                                                .isVariableCountRepeat(
                                                        formEntryController,
                                                        index.getReference()
                                                                .getParentRef())
                                                || AppUtils.getInstance()
                                                        .isVariableCountRepeatAt(
                                                                index,
                                                                formEntryController))) {
                                    tempNewRepeat = formController.newRepeatWithAutoNumber(index);
                                } else {
                                    tempNewRepeat = formController.newRepeatN(index);
                                }
                                formController.getModel().getFormDef()
                                        .triggerAllChildInNew(tempNewRepeat);

                                Log.i("FormLoaderTask",
                                        "createRepeatSectionN 3:  newRepeat "
                                                + index.getReference());

                                // isSaving is forced to true around fillDefaultLookup and then set
                                // back to its previous value, so the flag is unchanged for the
                                // rest of the walk.
                                boolean isSaving = formController.getModel().isSaving;
                                formController.getModel().isSaving = true;
                                if (!bNew) {
                                    LookupUtils.fillDefaultLookup(
                                            (Activity) this.activity,
                                            formController, index, true, true);
                                } else {
                                    LookupUtils.fillDefaultLookup(
                                            (Activity) this.activity,
                                            formController, index, false, false);
                                }
                                formController.getModel().isSaving = isSaving;
                            }
                        }
                    } else if (formController.getModel().isIndexRelevant(index)) {
                        // Plain repeats take, in this order of preference, a variable-count
                        // refresh, a check-list lookup fill, or one first row.
                        if (bVariableCountRefresh
                                && AppUtils.getInstance().isVariableCountRepeatAt(
                                        index, formEntryController)) {
                            // a repeat is related when it matches, or lies
                            // under, one of the listed table references
                            boolean isRelated = true;
                            // With no table list every variable-count repeat counts as related;
                            // with a list, only those matching an entry.
                            if (variableRepeatCountTableList != null) {
                                Log.i("FormLoaderTask",
                                        "createRepeatSectionN 5: fi.getReference():"
                                                + index.getReference());
                                isRelated = false;
                                Iterator iterator = variableRepeatCountTableList
                                        .iterator();
                                while (iterator.hasNext()) {
                                    TreeReference reference = (TreeReference) iterator
                                            .next();
                                    Log.i("FormLoaderTask",
                                            "createRepeatSectionN 5: ref:"
                                                    + reference
                                                    + ", ref.isParentOf(fi.getReference():"
                                                    + reference.isParentOf(
                                                            index.getReference(),
                                                            true));
                                    // Example: entry /data/a[2]/rows matches index
                                    // /data/a[2]/rows[3] by equal generic form and equal parent;
                                    // an entry that is a parent of the index, or an entry already
                                    // equal to its generic form, also matches.
                                    if ((reference.genericize().equals(
                                            index.getReference().genericize())
                                            && reference.getParentRef().equals(
                                                    index.getReference()
                                                            .getParentRef()))
                                            || reference.isParentOf(
                                                    index.getReference(), true)
                                            || reference.genericize().equals(
                                                    reference)) {
                                        isRelated = true;
                                        break;
                                    }
                                }
                            }

                            Log.i("FormLoaderTask",
                                    "createRepeatSectionN 5: isRelated: "
                                            + isRelated);
                            if (isRelated && formEntryController.canCreateModel(index)) {

                                TreeElement tempNewRepeat = formController
                                        .newRepeatWithAutoNumber(index);
                                if (variableRepeatCountTableList != null) {
                                    // The created row's reference is added to the caller's list,
                                    // so later prompts lying under it count as related too.
                                    variableRepeatCountTableList.add(index
                                            .getReference());
                                }
                                formController.getModel().getFormDef()
                                        .triggerAllChildInNew(tempNewRepeat);
                                Log.i("FormLoaderTask",
                                        "createRepeatSectionN 5:  newRepeat "
                                                + caption.getLongText());
                                if (!bNew) {
                                    LookupUtils.fillDefaultLookup(
                                            (Activity) this.activity,
                                            formController, index, true, true);
                                } else {
                                    LookupUtils.fillDefaultLookup(
                                            (Activity) this.activity,
                                            formController, index, false, false);
                                }
                            }
                        } else if (AppUtils.getInstance().usesCheckListLookup(index,
                                formEntryController)) {

                            Log.i("FormLoaderTask",
                                    "createRepeatSectionN for repeatable: "
                                            + index);
                            boolean filled = fillCheckListData(formController,
                                    index);
                            Log.i("FormLoaderTask",
                                    "createRepeatSectionN for repeatable: tmpCheck 2: "
                                            + filled);
                            if (!bNew && filled) {
                                tmpCheck = true;
                            }

                        } else if (formEntryController.canCreateModel(index)
                                && caption.getMultiplicity() == 0) {

                            // Variable-count repeats get no first row here; they are created only
                            // through the refresh branch above.
                            if (!AppUtils.getInstance().isVariableCountRepeatAt(
                                    index, formEntryController)) {
                                TreeElement tempNewRepeat = formController
                                        .newRepeatN(index);
                                formController.getModel().getFormDef()
                                        .triggerAllChildInNew(tempNewRepeat);
                                LookupUtils.fillDefaultLookup(
                                        (Activity) this.activity,
                                        formController, index, false, false);
                                Log.i("FormLoaderTask",
                                        "createRepeatSectionN 4:  newRepeat "
                                                + caption.getLongText());
                            }
                        }
                    } else {
                        if (AppConstants.isOffline) {
                            Log.i("FormLoaderTask",
                                    "createRepeatSectionN 4: not create due to relevant FALSE");
                        }
                    }
                }
            } while (index.isInForm());
        } catch (OutOfMemoryError e) {
            Log.i("FormLoaderTask", "triggerAllQuestions OutOfMemoryError");
        } catch (StackOverflowError e) {
            e.printStackTrace();
            Log.i("FormLoaderTask", "triggerAllQuestions StackOverflowError");
        } catch (Exception e) {
            e.printStackTrace();
        }

        // Closes the shared lookup cursor once the walk is over.
        if (this.cursor != null) {
            this.cursor.close();
        }
        formController.jumpToIndex(cacheIndex);
        // tmpCheck is set only by fills on a form that is not new, so initialize's
        // processForm(true) skips this step.
        if (tmpCheck) {
            createExtraRowForCheckList(formController);

            triggerFillCheckListQuestions(formController);
        }

        Log.i("FormLoaderTask", "createRepeatSectionN END");

    }

    /**
     * Deletes every row of the repeats whose generic reference is in the list, walking from the
     * beginning of the form, and returns the rows deleted plus the listed tables found with no
     * rows. The controller is left at the beginning-of-form position it jumped to;
     * checkClearOnEdit and checkReadonlyRequiredHideClearOnRetrieve restore their own saved index
     * and call processForm when the count is above 0.
     */
    public final int deleteRepeatTables(FormEntryController formController,
            Vector variableRepeatCountTableList) {

        Log.i("FormLoaderTask", "deleteAllTables bCheckRelevant:false");
        Date startTime = new Date();
        FormEntryModel formEntryModel = formController.model;
        formController.jumpToIndex(FormIndex.createBeginningOfFormIndex());
        FormIndex index = formEntryModel.currentIndex;
        int count = 0;
        try {
            ConditionHandler condition = new ConditionHandler();
            do {
                FormDef formDef = formEntryModel.formDef;
                if (AppConstants.useIncrementCondition) {
                    index = formDef.incrementIndexByCondition(index, condition);
                } else {
                    index = formDef.incrementIndex(index);
                }
                FormEntryCaption caption = formEntryModel.getElement(index);

                if (formEntryModel.getElementType(index) == FormEntryController.EVENT_REPEAT) {
                    if (AppConstants.isOffline) {
                        Log.i("FormLoaderTask", "deleteAllTables "
                                + caption.getLongText() + ", isIndexRelevant:"
                                + formEntryModel.isIndexRelevant(index));
                    }
                    // List entries are compared with generic references, so callers must put
                    // generic references in the list for a match.
                    if (variableRepeatCountTableList.contains(index
                            .getReference().genericize())) {
                        if (AppConstants.isOffline) {
                            Log.i("FormLoaderTask",
                                    "deleteAllTables deleteRepeat "
                                            + caption.getLongText());
                        }
                        // The walk continues from one step before the index deleteRepeat returns,
                        // as in deleteAllCheckListSection.
                        index = formDef.decrementIndex(formController.deleteRepeat(index));
                        count++;
                    }
                } else if (formEntryModel.getElementType(index) == FormEntryController.EVENT_PROMPT_NEW_REPEAT
                        && variableRepeatCountTableList.contains(index
                                .getReference().genericize())
                        && caption.index.getElementMultiplicity() == 0) {
                    if (AppConstants.isOffline) {
                        Log.i("FormLoaderTask",
                                "deleteAllTables EVENT_PROMPT_NEW_REPEAT: "
                                        + caption.getLongText());
                    }
                    // A listed table with no rows counts too, so a non-zero result does not prove
                    // that a row was deleted.
                    count++;
                }
            } while (index.isInForm()
                    || FormIndex.createBeginningOfFormIndex().equals(index));
        } catch (OutOfMemoryError e) {
            Log.i("FormLoaderTask", "deleteAllTables OutOfMemoryError");
        } catch (StackOverflowError e) {
            e.printStackTrace();
            Log.i("FormLoaderTask", "deleteAllTables StackOverflowError");
        } catch (Exception e) {
            e.printStackTrace();
        }

        Log.i("FormLoaderTask", "deleteAllTables count: " + count);
        com.obvovan.ptouch.sdk.printdemo.SharedHelpers.logInfoDivided(
                new Date().getTime() - startTime.getTime(), 1000.0F,
                android.device.StringHelpers.newBuilder("ELAPSED TIME: ", "deleteAllTables", ": "),
                " second(s)", "ElapseTime");

        return count;
    }

    /**
     * Third execute argument, when given; loadForm sets it as the form ID of an instance that
     * AppUtils reports as external.
     */
    public String externalFormID = "";

    /**
     * Builds the controller for a blank form (values[1] null) or a saved instance (values[1] its
     * path), then runs the shared final steps: lookup-table decryption, a walk normalizing date
     * and time answers, check-list cleanup, positioning at the beginning and hidePages. Throwables
     * are returned instead of thrown, null means cancelled or no definition, and new Exception("")
     * means the XML parsed to null.
     */
    public final Object loadForm(String... values) {

        String formPath = values[0];
        // this.formPath is read later by reInitFormDef, initialize and the instance branch, so it
        // is set before any of them runs.
        this.formPath = formPath;
        String instancePath = values[1];
        // Exactly three arguments carry the external form ID; with two it keeps its empty default.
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

                // Lets initialize fill lookup destinations for the blank form.
                fillLookups = true;

                int formStart = formPath.lastIndexOf("/") + 1;
                int formDotIndex = formPath.lastIndexOf(".");
                // Example: /sdcard/forms/Audit.xml gives Audit.
                String formID = formPath.substring(formStart, formDotIndex);

                // The cache is looked up by formID in the form-definition cache folder, the one
                // writeFormDefCache writes and importRemember, FormSynchronizerTask and FileDbAdapter
                // read (the forms folder keeps only forms: FileDbAdapter deletes unknown files there),
                // whatever directory the xml came from.
                String formDefPath = StoragePaths.formlistDir + formID + ".formdef";
                File formDefFile = new File(formDefPath);
                File formXmlFile = new File(formPath);
                if (formDefFile.exists()) {
                    formDef = deserializeFormDef(formDefFile);
                    // A null read goes to reInitFormDef, and a second null ends the load with
                    // null.
                    if (formDef == null)
                        formDef = reInitFormDef(formDefFile, instancePath);
                    if (formDef == null)
                        return null;

                    File fileRmb = new File(formDefFile.getAbsolutePath() + "_rmb");
                    // The remember file is created once per cached form: a fresh definition is
                    // read with FormDef.bNotCheckVerion set, which the finally resets even if
                    // reading fails, and its instance is exported to <formDef path>_rmb, e.g.
                    // formlistDir/Audit.formdef_rmb.
                    if (!fileRmb.exists()) {
                        try {
                            FormDef.bNotCheckVerion = true;
                            FormDef fd = deserializeFormDef(formDefFile);
                            exportRemember(formDefFile.getAbsolutePath() + "_rmb", fd, null);
                        } finally {
                            FormDef.bNotCheckVerion = false;
                        }
                    } else Log.i("FormLoaderTask", "rememberFile existed:" + fileRmb.getAbsolutePath());

                    // importRemember reads that same <formID>.formdef_rmb name from formlistDir,
                    // non-recursively for a blank form.
                    importRemember(formID, formDef, false);
                } else {
                    formDef = null;
                    try {
                        // no serialized FormDef -- load and analyze xml
                        FileInputStream fis = new FileInputStream(formXmlFile);
                        formDef = XFormParser.parse(fis);
                        // A null parse ends the load with an Exception carrying an empty message.
                        if (formDef == null) {
                            return new Exception("");
                        }
                        importRemember(formID, formDef, false);
                        formDef.setEvaluationContext(new EvaluationContext());
                        // The definition used from here on is read back from the cache just
                        // written, so the model is built from a deserialized definition in both
                        // the cached and the parsed case.
                        writeFormDefCache(formDef, formPath);

                        formDefFile = new File(StoragePaths.formlistDir + formID + ".formdef");
                        formDef = deserializeFormDef(formDefFile);

                    } catch (FileNotFoundException e) {
                        e.printStackTrace();
                    }
                }
                try {
                    FormEntryModel fem = new FormEntryModel(formDef);
                    fc = new FormEntryController(fem);
                    // Cancellation is checked once the controller exists and before the received
                    // calculates and initialize run.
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
                        String inixmlPath = StoragePaths.formlistDir + formPath.substring(formStart, formDotIndex) + ".inixml";

                        File inixmlFile = new File(inixmlPath);

                        if (inixmlFile.exists()) {
                            inixmlFile.delete();
                            Log.e("FormLoaderTask", "delete inixml file:" + inixmlFile.getAbsolutePath());

                        }

                        FileInputStream fis = new FileInputStream(formXmlFile);
                        formDef = XFormParser.parse(fis);
                        if (formDef == null) {
                            return new Exception("");
                        }
                        importRemember(formID, formDef, false);
                        formDef.setEvaluationContext(new EvaluationContext());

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
                // Stored triggerables for a blank form are looked up beside the form file, as
                // <form path without extension>_triggerables.formdef.
                loadFormTriggerables(formPath, fc);

                markRequiredRowChanges(formDef);

            } else // instance path != null
            {

                // A corrupt instance file is rejected before anything is read from it; the
                // exception reaches the outer catch and is returned.
                if (FileUtils.tailLooksCorrupt(new File(instancePath))) {
                    throw new Exception("tailLooksCorrupt instancePath:".concat(instancePath));
                }
                loadFormKeyByPath(instancePath);
                // Sets the first of shouldClearAutoStamp's conditions for this load.
                clearAutoStamp = instancePath.contains(StoragePaths.autoStampPath);
                String formID = instancePath.substring(0, instancePath.lastIndexOf("."));
                // Each instance has its own definition beside it, e.g.
                // /sdcard/instances/Audit_1.xml uses /sdcard/instances/Audit_1.formdef.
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
                        // The org copy is the XForm kept beside the instance; building the
                        // definition from it sets a LocalNeedToTrigger preference for the path,
                        // which hasPendingTriggers later reads and removes so the triggerables are
                        // initialized once.
                        Log.e("FormLoaderTask", "Init dispatch form def :" + instancePath.toString() + "org");
                        File file = new File(instancePath.toString() + "org");
                        FileInputStream fis = new FileInputStream(file);
                        FormDef orgFormDef = XFormParser.parse(fis);
                        if (orgFormDef == null)
                            return new Exception("");
                        orgFormDef.setEvaluationContext(new EvaluationContext());
                        writeFormDef(orgFormDef, newFormFile);
                        AppUtils.getInstance();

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
                    int formStart = this.formPath.lastIndexOf("/") + 1;
                    int formDotIndex = this.formPath.lastIndexOf(".");
                    String formName = this.formPath.substring(formStart, formDotIndex);
                    // Remembered values use the form's name from this.formPath, not the instance
                    // name, and are applied recursively before the instance data.
                    importRemember(formName, formDef, true);

                    formDef.appContext = (Activity) activity;
                    formDef.initialize(false);
                    // Snapshot of the form's own values, taken before importData replaces the
                    // root.
                    currentElement = fc.getModel().getFormDef().getInstance().getRoot().deepCopy(true);
                    // bResetTrg is true when the instance has no stored triggerables file.
                    formDef.bResetTrg = isResetTriggerable(instancePath);

                    // On a false result from importData the form keeps the values set by
                    // initialize.
                    importData(instancePath, fc);
                } catch (Exception e) {
                    Log.e("FormLoaderTask", "Init instance form def error ! reload from xml");
                    // rebuild the cached form definition from the form xml or the saved copy next to the instance
                    try {
                        if ((formPath != null) && (new File(formPath).exists())) {
                            Log.e("FormLoaderTask", "Init instance form def error ! reload from xml :".concat(formPath));
                            File file = new File(formPath);
                            FileInputStream fis = new FileInputStream(file);
                            FormDef xmlFormDef = XFormParser.parse(fis);
                            if (xmlFormDef == null)
                                return new Exception("");
                            xmlFormDef.setEvaluationContext(new EvaluationContext());
                            writeFormDef(xmlFormDef, newFormFile);
                            // The XForm is copied beside the instance as <instance path>org unless
                            // formPath already is such a copy, with extension xmlorg.
                            if (!formPath.substring(formPath.lastIndexOf(".") + 1, formPath.length()).equals("xmlorg"))
                                FileUtils.copyFile(new File(formPath), new File(instancePath.toString() + "org"));
                        } else if (new File(instancePath.toString() + "org").exists()) {
                            Log.e("FormLoaderTask", "Init instance form def error ! reload from xml :" + instancePath.toString() + "org");
                            File file = new File(instancePath.toString() + "org");
                            FileInputStream fis = new FileInputStream(file);
                            FormDef orgFormDef = XFormParser.parse(fis);
                            if (orgFormDef == null)
                                return new Exception("");
                            orgFormDef.setEvaluationContext(new EvaluationContext());
                            writeFormDef(orgFormDef, newFormFile);

                        } else {
                            // With neither source available, the original failure is returned.
                            return e;
                        }

                        formDef = deserializeFormDef(newFormFile);
                        FormEntryModel fem = new FormEntryModel(formDef);
                        fc = new FormEntryController(fem);
                        formDef.appContext = (Activity) activity;
                        formDef.initialize(false);
                        currentElement = fc.getModel().getFormDef().getInstance().getRoot().deepCopy(true);
                        formDef.bResetTrg = isResetTriggerable(instancePath);

                        importData(instancePath, fc);
                    } catch (Exception e2) {
                        e2.printStackTrace();
                        return e2;
                    }
                }
                formDef.removeConditionLookup();
                AppUtils appUtils = AppUtils.getInstance();
                Activity att = (Activity) activity;
                // For instances AppUtils flags for full initialization: the rewrite passes run,
                // changed elements are recounted, mobile ID and nickname set,
                // initializeTriggerables gets a list of function names, and the instance is then
                // round-tripped through a temporary file into a fresh definition and controller,
                // so formDef and fc refer to the new ones after this block.
                if (appUtils.needsFullInitialization(att, instancePath)) {
                    changeMediaNameAllQuestions(fc);
                    changeTimeZoneAllQuestions(instancePath, fc);
                    triggerRequiredCondition(fc);
                    sortTriggerables(fc);

                    formDef.countElementChanged(formDef.getInstance().getRoot(), new Vector<TreeElement>());

                    FormDef fdDef = fc.getModel().getFormDef();
                    AppUtils appUtils3 = AppUtils.getInstance();
                    Context ctx = (Context) activity;
                    fdDef.setMobileID(appUtils3.getMobileKey(ctx));
                    FormDef fdNetwork = fc.getModel().getFormDef();
                    appUtils3 = AppUtils.getInstance();
                    ctx = (Context) activity;
                    fdNetwork.setMobileNickname(appUtils3.getNickname(ctx));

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
                    AppUtils.getInstance().elapsedTimer.start("removeNotRelevantQuestion");
                    try {
                        // The instance goes to <instance path>_tmp through saveToDisk and comes
                        // back through importData, the reader matching that format; the definition
                        // is read again from the per-instance .formdef file.
                        FormSerializer serializer = new FormSerializer(7);
                        SerializedPayload payload = serializer.createSerializedPayload(fc.getModel().getFormDef().getInstance());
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
                    AppUtils.getInstance().elapsedTimer.end();

                } else {
                    AppUtils appUtils2 = AppUtils.getInstance();
                    Activity att2 = (Activity) activity;
                    // External instances get the ID passed as the third execute argument, and
                    // initializeTriggerables is given only fillFirstMatch.
                    if (appUtils2.isExternalInstance(att2, instancePath)) {
                        formDef.setFormID(externalFormID);
                        formDef.setInstancePath(instancePath);
                        formDef.initializeTriggerables(TreeReference.rootRef(), false, false, new String[]{"fillFirstMatch"});
                    } else {
                        AppUtils appUtils3 = AppUtils.getInstance();
                        Activity att3 = (Activity) activity;
                        // The && keeps hasPendingTriggers from running, and from removing its
                        // preference, unless AppUtils reports a pending trigger.
                        if (appUtils3.isTriggerPending(att3, instancePath) && hasPendingTriggers(instancePath, fc)) {
                            formDef.initializeTriggerables(false);
                        }
                    }

                }
                formDef.resetNeededFuntions(new String[]{"fillLUDestination"});
                // Order of the record passes: clear-on-edit, clear-on-retrieve, forwarded
                // unlocking, reply-to-sender, received calculates, stored triggerables for the
                // instance path, and row-change marking last.
                checkClearOnEdit(instancePath, fc);
                checkReadonlyRequiredHideClearOnRetrieve(instancePath, fc);

                checkReadonlyRequiredHideForward(instancePath, fc);
                checkReplytoSenderIsRefreshOnDispatch(instancePath, fc);
                regenerateReceivedCalculates(formDef);

                loadFormTriggerables(instancePath, fc);

                markRequiredRowChanges(formDef);
            }

            Date startLoad = new Date();
            AppUtils appUtils = AppUtils.getInstance();
            Context ctx = (Context) activity;
            // instancePath is null here for a blank form.
            appUtils.markInstanceLoading(ctx, instancePath);

            FormEntryModel fem = fc.getModel();
            FormIndex idx = fem.getCurrentIndex();
            // A conditioner that never skips, used by release builds for the walk below.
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

            // Loaded before the walk and the check-list rebuild below, whose lookups then read the
            // decrypted copies.
            loadEncryptedOrDecryptedLookupTables(fc);

            if (activity instanceof FormEntryTabletActivity) {
                formDef.formElmStateListener = ((FormEntryTabletActivity) activity).stateListener;
            }
            // walk all questions and normalize their date and time answers
            while (true) {
                if (AppConstants.isRelease)
                    idx = fem.getFormDef().incrementIndexByCondition(idx, conditioner);
                else
                    idx = fem.getFormDef().incrementIndex(idx);
                if (fem.getElementType(idx) == FormEntryController.EVENT_QUESTION) {
                    if (fem.isIndexRelevant(idx)) {
                        FormEntryPrompt p = fem.getQuestionPrompt(idx);
                        int mt = p.getDataType();
                        IAnswerData data = p.getAnswerValue();
                        // Date and time answers whose element hides seconds: the seconds of the
                        // Date from getValue are set to 0, and a new answer is written only when
                        // rounding to the element's minute interval changes the hour, minute or
                        // second.
                        if (data != null && data.getValue() instanceof Date && (mt == 5 || mt == 6) && !p.mTreeElement.isShowSeconds()) {
                            Date value = (Date) data.getValue();
                            value.setSeconds(0);
                            appUtils = AppUtils.getInstance();
                            int minInterval = p.mTreeElement.getMinuteInterval();
                            String rounding = p.mTreeElement.getRounding();
                            Date wrap = appUtils.roundDate(minInterval, rounding, value);
                            value = (Date) data.getValue();

                            if ((value.getHours() != wrap.getHours()) || (value.getMinutes() != wrap.getMinutes()) || (value.getSeconds() != wrap.getSeconds())) {
                                if (mt == 5)
                                    fc.answerQuestion(idx, new TimeData(wrap));
                                else
                                    fc.answerQuestion(idx, new DateTimeData(wrap));
                            }

                        }

                        // A stored text "today" becomes today's date (type 4), the current rounded
                        // date-time (type 6), or the current time on 1970-01-01, rounded (type 5);
                        // it is converted only when stored as StringData.
                        if (data != null && data.getDisplayText().equals("today")) {
                            Date value = new Date();

                            if (mt == 4 && data instanceof StringData) {
                                fc.answerQuestion(idx, new DateData(value));
                            } else if (mt == 6 && data instanceof StringData) {
                                appUtils = AppUtils.getInstance();
                                int minInterval = p.mTreeElement.getMinuteInterval();
                                String rounding = p.mTreeElement.getRounding();
                                Date wrap = appUtils.roundDate(minInterval, rounding, value);
                                fc.answerQuestion(idx, new DateTimeData(wrap));
                            } else if (mt == 5 && data instanceof StringData) {
                                value.setYear(1970 - DateUtils.YEARSHIFT);
                                value.setMonth(0);
                                value.setDate(1);

                                appUtils = AppUtils.getInstance();
                                int minInterval = p.mTreeElement.getMinuteInterval();
                                String rounding = p.mTreeElement.getRounding();
                                Date wrap = appUtils.roundDate(minInterval, rounding, value);
                                fc.answerQuestion(idx, new TimeData(wrap));
                            }
                        }

                        // A time text that DateUtils.isMidnightText accepts is stored as 00:00:00
                        // on day 2 of 1970 rather than day 1.
                        if (mt == 5 && data != null && DateUtils.isMidnightText(data.getDisplayText())) {
                            Date value = new Date();

                            value.setYear(1970 - DateUtils.YEARSHIFT);
                            value.setMonth(0);
                            value.setDate(2);
                            value.setHours(0);
                            value.setMinutes(0);
                            value.setSeconds(0);
                            fc.answerQuestion(idx, new TimeData(value));

                        } else if (mt == 5 && data != null && !DateUtils.isMidnightText(data.getDisplayText()) && !data.getDisplayText().equals("today")) {
                            // Other time answers are moved onto 1970-01-01 and rounded; when
                            // rounding leaves hour and minute as they were, the value goes
                            // straight into the definition through setAnswer, otherwise through
                            // the controller's answerQuestion.
                            Date value = (Date) data.getValue();
                            value.setYear(1970 - DateUtils.YEARSHIFT);
                            value.setMonth(0);
                            value.setDate(1);
                            appUtils = AppUtils.getInstance();
                            int minInterval = p.mTreeElement.getMinuteInterval();
                            String rounding = p.mTreeElement.getRounding();
                            Date wrap = appUtils.roundDate(minInterval, rounding, value);
                            value = (Date) data.getValue();
                            if ((value.getHours() == wrap.getHours()) && (value.getMinutes() == wrap.getMinutes()))
                                formDef.setAnswer(new TimeData(wrap), idx.getReference());
                            else
                                fc.answerQuestion(idx, new TimeData(wrap));
                        }

                        if (shouldClearAutoStamp(p))
                            fc.answerQuestion(idx, null);

                        // Blank forms only: a question with a remember value has 1 ORed into its
                        // state and its triggerables fired with that value in place.
                        if ((instancePath == null) && p.getTreeElement().hasRememberValue()) {
                            Log.i("FormLoaderTask", "hasRememberValue " + p.getDataName() + " triggerTriggerables");
                            p.getTreeElement().state |= 1;
                            fc.getModel().getFormDef().triggerTriggerables(p.getTreeElement().getRef());
                        }

                        // Geofence instances with a hold-until-depart question update the
                        // dispatched geofence row for the question's data name and the instance's
                        // app UID; database errors are ignored.
                        if (instancePath != null && instancePath.contains(StoragePaths.geofenceDir) && p.mTreeElement.isHoldingUntilDepart()) {
                            Log.i("FormLoaderTask", "Geofence widget " + p.getDataName());
                            Context ctx2 = (Context) activity;
                            String questionQN = p.getDataName();
                            String instancePathAppUid = AppUtils.getInstance().getInstanceAppUid(instancePath);
                            try {
                                FileDbAdapter fdba = new FileDbAdapter(ctx2);
                                fdba.open();
                                fdba.updateDispatchedGeofence(questionQN, instancePathAppUid, p.mTreeElement.isHoldingUntilDepart(), p.sendDispatchAfter());
                                fdba.close2();
                            } catch (Exception e) {
                                e.toString();
                            }
                        }

                    }

                }
                if (idx.isInForm() == false)
                    break;
            }

            // The state listener attached before the walk is detached here; a failure during the
            // walk skips this line.
            formDef.formElmStateListener = null;

            // Check-list tables tied to changed answers are rebuilt after the walk, then the
            // controller is put at the beginning of the form; hidePages saves and restores that
            // position, so the returned controller starts there.
            deleteAllCheckListSection(fc);
            FormIndex buff = FormIndex.createBeginningOfFormIndex();
            fc.jumpToIndex(buff);
            hidePages(fc);

            Date end = new Date();
            Log.i("ElapseTime", "ELAPSED TIME: FormLoaderTask 2: " + (end.getTime() - startLoad.getTime()) / 1000.0F + " second(s)");
        } catch (OutOfMemoryError e) {
            // Memory and stack errors are returned as the result rather than thrown.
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
        logger.logElapsed();
        // Reached only when every step above completed; the controller is positioned at the
        // beginning of the form.
        return fc;
    }

    /**
     * The value an answer goes back to when clear-on-edit clears it: the element's value in the
     * form as it was before the record's data was imported (root, the copy in currentElement),
     * or no answer when the form gives none.
     */
    public final IAnswerData getClearAnswer(FormEntryController fc, String formPath, TreeElement root, TreeElement element) {
        // Without a saved root there is nothing to restore, and the answer is cleared to null.
        if (root == null) {
            return null;
        }
        TreeReference ref = element.getRef();
        TreeElement node = root;
        // Position 0 of the reference is the root itself, so the walk starts at 1. Example:
        // /data/tbl[2]/q descends from the root to tbl child 2, then to q child 0; a negative
        // multiplicity, as in a generic reference, is read as 0. A missing step ends the walk and
        // returns null.
        for (int i = 1; i < ref.size() && node != null; i++) {
            int mult = ref.getMultiplicity(i);
            node = node.getChild(ref.getName(i), mult < 0 ? 0 : mult);
        }
        return node == null ? null : node.getValue();
    }

    /**
     * Sets the flag the label names back to false (READONY: editable again, REQUIRED: not
     * required, HIDE: shown) on every element of the set.
     */
    private void applyElementSet(String label, Set elements) {
        // The label chooses the action by substring: one containing READONY enables, one
        // containing REQUIRED clears the required flag, and any other label makes the element
        // relevant, so label texts must keep these spellings. Each item must be a TreeElement.
        for (Object item : elements) {
            TreeElement element = (TreeElement) item;
            Log.i("FormLoaderTask", label + " " + element.getName());
            if (label.contains("READONY")) {
                element.setEnabled(true);
            } else if (label.contains("REQUIRED")) {
                element.setRequired(false);
            } else {
                element.setRelevant(true);
            }
        }
    }

    /**
     * The index where the next row of the JLL grid inside the row at rowIndex is created: the
     * first new-repeat prompt below that row.
     */
    public final FormIndex getGridRowIndex(FormIndex rowIndex, FormEntryModel model) {
        TreeReference rowRef = rowIndex.getReference();
        // Example: for row /data/tbl[1] the walk returns the first new-repeat prompt whose
        // reference lies under that row. If there is none, the result is the first index outside
        // the row, or an out-of-form index, which is not a new-repeat prompt.
        FormIndex index = rowIndex;
        do {
            index = model.getFormDef().incrementIndex(index);
            if (!index.isInForm()) {
                break;
            }
            if (model.getElementType(index) == FormEntryController.EVENT_PROMPT_NEW_REPEAT
                    && rowRef.isParentOf(index.getReference(), true)) {
                return index;
            }
        } while (rowRef.isParentOf(index.getReference(), true));
        return index;
    }

    /**
     * True when loadForm rebuilt this instance's form definition from its "org" copy and left the
     * LocalNeedToTrigger flag for it; the flag is taken off so the triggers run once.
     */
    public final boolean hasPendingTriggers(String instancePath, FormEntryController fc) {
        // Reads and removes the flag in one call, so only the first load after loadForm set it
        // sees true; commit() writes synchronously.
        SharedPreferences pref = ((Activity) activity).getSharedPreferences("LocalNeedToTrigger", Context.MODE_PRIVATE);
        if (!pref.getBoolean(instancePath, false)) {
            return false;
        }
        pref.edit().remove(instancePath).commit();
        return true;
    }

    @Override
    public final void onPostExecute(Object ret) {
        // Runs on the main thread. The listener is read under the task's lock, so
        // setFormLoaderListener cannot swap it during delivery; with no listener the result is
        // dropped.
        synchronized (this) {
            ResultCallback activity = this.activity;
            if (activity != null) {
                activity.onResult(ret);
            }
        }
    }

    /**
     * Injects lookup table data into the repeat at the given FormIndex.
     *
     * @param fc        the form controller
     * @param formIndex the FormIndex to be filled with lookup data
     * @return whether triggers should be applied for this formIndex after the fill
     *         (restricted lists, conditions for sub questions, etc.)
     */
    public final boolean fillCheckListData(FormEntryController fc, FormIndex formIndex) {

        // Filled rows and the empty first row set this to true; every other outcome, caught
        // failures included, leaves false.
        boolean bNeedToTrigger = false;
        try {
            FormEntryModel formModel = fc.getModel();
            FormEntryCaption fc_child = formModel.getElement(formIndex);
            TreeReference treeRef = formModel.getFormDef().getChildInstanceRef(formIndex);
            // Template element of the repeat at formIndex; its flags decide between the POD path
            // and the lookup path and give sort type and duplicate handling.
            TreeElement ele_Parent = formModel.getFormDef().getInstance().getTemplatePath(treeRef);

            boolean pod = ele_Parent.isPOD();
            String sortType = ele_Parent.getSortType();
            boolean showDuplicate = ele_Parent.isShowDuplicateValue();

            Hashtable<String, String> old_mFields = bluetoothFieldMap;
            Hashtable<String, String> mFields = fieldColumnMap;
            {
                if (!pod) {
                    if (ele_Parent.getCheckListLookup() != null) {
                        TreeElement ele_CheckListLookup = ele_Parent.getCheckListLookup();
                        boolean islobluetooth = ele_CheckListLookup.isLEBluetooth();
                        boolean bSortLookupList = ele_CheckListLookup.isSortLookupList();
                        if (ele_CheckListLookup.getLookup() != null
                                && ele_CheckListLookup.getLookup().lookupField != null
                                && fc_child.getMultiplicity() == 0) {
                            // The first lookup field is the display column, e.g. ItemName from
                            // "ItemName,ItemCode".
                            String sLookupField = ele_CheckListLookup.getLookup().lookupField.split(",")[0];
                            String sLookupTable = ele_CheckListLookup.getLookup().lookupTable;
                            if (AppConstants.isRelease && activity instanceof Context) {
                                AppUtils.getInstance().addFormPathByLookupTable((Context) activity, sLookupTable, formPath);
                            }
                            mFields.clear();
                            // Field list entries path=column map the path's last segment to the
                            // column: "/data/tbl/qty=Quantity,/data/tbl/price=Price" gives qty to
                            // Quantity and price to Price; entries without '=' are skipped.
                            if(!StringUtils.isNullOrEmpty(ele_CheckListLookup.getLookup().getFieldList())){
                                String[] sSplits_column = ele_CheckListLookup.getLookup().getFieldList().split(",");
                                if(sSplits_column.length>0){
                                    for (int i = 0; i < sSplits_column.length; i++) {
                                        String[] sSplits = sSplits_column[i].split("=");
                                        if (sSplits.length > 1) {
                                            int id = sSplits[0].lastIndexOf("/");
                                            // add mField
                                            mFields.put(sSplits[0].substring(id + 1).trim(), sSplits[1].trim());
                                            Log.i("FormLoaderTask", "fillCheckListData fieldList: " + sSplits[0].substring(id + 1).trim() + ", " + sSplits[1].trim());
                                        }
                                    }
                                }
                            }
                            else{
                                Log.i("FormLoaderTask", "fillCheckListData fieldList null ");
                            }

                            formTitle = ele_CheckListLookup.getLookupKey();
                            old_mFields.clear();
                            String[] bluetoothFieldList = ele_CheckListLookup.getLookup().getBluetoothFieldList();
                            if (bluetoothFieldList != null) {
                                for (String field : bluetoothFieldList) {
                                    String[] fieldData = field.split("=");
                                    if (fieldData.length > 1) {
                                        old_mFields.put(fieldData[0].trim(), fieldData[1].trim());// bluetoothFieldMap
                                    }
                                }
                            }
                            String strDispCol = sLookupField;
                            // The lookup element itself is filled from the display column.
                            mFields.put(ele_CheckListLookup.getName(), strDispCol);// fieldColumnMap
                            lastError = ele_CheckListLookup.getName();

                            if (mFields.size() > 0) {
                                String[] fields = new String[mFields.values().size()];
                                mFields.values().toArray(fields);

                                if (cursor != null) {
                                    cursor.close();
                                }

                                FileDbAdapter fileAdapter = new FileDbAdapter((Activity) activity);
                                fileAdapter.openReadOnly();

                                try {
                                    // Aisle check lists read the store's lookup data through
                                    // AisleCursorWrapper, which also receives the aisle column and
                                    // value, the hide-row settings and the lookup element's name.
                                    if (AppUtils.getInstance().isAisleCheckList(formIndex, formModel)) {
                                        String sStoreId = AppUtils.getInstance().getStoreIdValue(fc);
                                        // The aisle value is HTML-decoded, and doubled single
                                        // quotes are turned back into single ones.
                                        String sAisleValue = Html.fromHtml(ele_CheckListLookup.getLookup().aisleValue).toString().replace("\'\'", "\'");
                                        Log.i("FormLoaderTask",
                                                "fillCheckListData storeId: " + sStoreId + ", aisleValue: " + sAisleValue);
                                        String aisleColumn = ele_CheckListLookup.getLookup().aisleColumn;
                                        Cursor cursor_aisle = fileAdapter.getLookupData(sLookupTable,
                                                strDispCol, sStoreId, bSortLookupList, sortType);

                                        cursor = new AisleCursorWrapper(cursor_aisle, sLookupTable, strDispCol, aisleColumn, sAisleValue, ele_Parent.isHideRow(), ele_Parent.getHideRowValue(), lastError);
                                    } else if (!ele_CheckListLookup.isUseDispOnly()) {
                                        Hashtable mDatasourceFilters;
                                        Constraint expr = ele_CheckListLookup.getLookup().lookupCond;
                                        if (expr != null) {
                                            // The lookup condition is evaluated raw as a
                                            // constraint with an empty candidate value; the result
                                            // is a table of data-source filters, from which the
                                            // retrieved-condition entry is removed.
                                            EvaluationContext ec = new EvaluationContext(formModel.getFormDef().exprEvalContext,
                                                    ele_CheckListLookup.getRef());
                                            ec.isConstraint = true;
                                            ec.candidateValue = new StringData("");
                                            mDatasourceFilters = (Hashtable) expr.constraint.evalRaw(formModel.getFormDef().getInstance(), ec);
                                            mDatasourceFilters.remove(XPathFuncExpr.RETRIEVED_CONDITION);// remove "search" data
                                        } else {
                                            mDatasourceFilters = new Hashtable();
                                        }

                                        // update for BLE
                                        if (islobluetooth) {
                                            mDatasourceFilters = LookupUtils.injectBluetoothKeys(mDatasourceFilters, deviceAddress, ele_CheckListLookup.getLookup().lookupField);
                                        }

                                        Log.i("FormLoaderTask",
                                                "fillCheckListData: mDatasourceFilters: " + mDatasourceFilters);

                                        if (ele_CheckListLookup.isUseDispOnly()) {
                                            Log.i("FormLoaderTask", "fillCheckListData: no fill data due to: isUseDispOnly: "
                                                    + ele_CheckListLookup.isUseDispOnly());
                                        } else {
                                            // Rows are capped at 200 unless the repeat_count child
                                            // asks for more: a count of 350 gives "350", a count
                                            // of 120 keeps "200".
                                            String rowCount = "200";
                                            TreeElement te_repeatCount = ele_Parent.getChildrenWithName("repeat_count").get(0);
                                            IAnswerData numRow = te_repeatCount.getValue();
                                            if (numRow != null) {
                                                int numRowInt = ((Long) numRow.getValue()).intValue();
                                                Log.i("FormLoaderTask", "fillCheckListData: numRow: " + numRowInt);
                                                if (Integer.valueOf(rowCount) < numRowInt) {
                                                    rowCount = String.valueOf(numRowInt);
                                                }
                                            }
                                            Log.i("FormLoaderTask", "fillCheckListData: maxRow: " + rowCount);
                                            cursor = fileAdapter.getTableCheckListCursor(sLookupTable, mDatasourceFilters, strDispCol,
                                                    rowCount, bSortLookupList, sortType, showDuplicate);
                                        }
                                    }
                                } catch (Exception e) {
                                    e.printStackTrace();
                                }
                                fileAdapter.release();
                            }
                        }
                    }
                } else {// pod
                    // POD tables are also opened only on the first prompt.
                    if (fc_child.getMultiplicity() == 0) {
                        Context context = (Context) activity;
                        String mValue = "";
                        // The root's mobilekey element gives the key that
                        // LookupUtils.getMobileNoByKey turns into the number used to name the
                        // manifest table.
                        Vector v = formModel.getFormDef().getInstance().getRoot().getChildrenWithName("mobilekey");
                        if (v != null && v.size() > 0) {
                            TreeElement tempElement = ((TreeElement) v.get(0));
                            if (tempElement != null) {
                                if (tempElement.getValue() != null) {
                                    mValue = tempElement.getValue().toString();
                                    Log.i("FormLoaderTask", "fillCheckListData 2 mobileKey: " + mValue);
                                }
                            }
                        }
                        String mobileKey = LookupUtils.getMobileNoByKey(context, mValue);
                        Log.i("FormLoaderTask", "fillCheckListData mobileNo: " + mobileKey);

                        FileDbAdapter fileAdapter = new FileDbAdapter((Activity) activity);
                        fileAdapter.openReadOnly();

                        String sLookupTable = LookupUtils.getManifestTableName(mobileKey, formModel.getFormDef(), ele_Parent.getRef());
                        Log.i("FormLoaderTask", "fillCheckListData POD lookupTable: " + sLookupTable);

                        String sLookupField;
                        // The key column is ID when the table has one, _id otherwise.
                        if (fileAdapter.columnsExist(sLookupTable, new String[]{"ID"})) {
                            sLookupField = "ID";
                        } else {
                            Log.e("FormLoaderTask", "fillCheckListData POD column ID not existed, use _id instead");
                            sLookupField = "_id";// default if there is no "ID" field
                        }

                        String maxRow = "5000";
                        try {
                            Log.i("FormLoaderTask", "fillCheckListData: maxRow: " + maxRow);
                            if (!fileAdapter.isTableExists(sLookupTable)) {
                                Log.e("FormLoaderTask", "fillCheckListData: table not exist: " + sLookupTable);
                            } else {
                                cursor = fileAdapter.getTableCheckListCursor(sLookupTable, null, sLookupField,
                                        maxRow, true, sortType, showDuplicate);
                                mFields.clear();
                                // map the repeat's children to the table columns

                                List<String> arrDBColName = Arrays.asList(cursor.getColumnNames());
                                String availableColumns = LookupUtils.getPODColumnHeader((Activity) activity, sLookupTable);
                                // POD columns are matched by position: the header list from
                                // getPODColumnHeader is searched in upper case and the cursor
                                // column at the same index is used, so both lists must share one
                                // order. Example: header ID,NAME,QTY and child Name map Name to
                                // the cursor's second column.
                                List<String> arrPODColName = Arrays.asList(availableColumns.toUpperCase().split(","));
                                Log.i("FormLoaderTask", "fillCheckListData: arrDBColName.size: "
                                        + arrDBColName.size() + ", arrPODColName.size: " + arrPODColName.size());
                                for (int j = 0; j < ele_Parent.getNumChildren(); j++) {
                                    TreeElement te_child = ele_Parent.getChildAt(j);
                                    QuestionDef questDef = FormDef.findQuestionByRef(te_child.getRef().genericize(), formModel.getFormDef());
                                    String qcaption = "";
                                    if (questDef != null) {
                                        qcaption = formModel.getFormDef().getLocalizer().getLocalizedText(questDef.getTextID());
                                    }

                                    Log.i("FormLoaderTask", "fillCheckListData: child: "
                                            + te_child.getName() + ", captionText:" + qcaption);
                                    String mCaption = te_child.getName().toUpperCase();
                                    String dispCaption = qcaption.toUpperCase();

                                    // Matching order per child: its data name, then its caption,
                                    // then the __ID, __QTY and __AUTOID name patterns in upper
                                    // case, with __AUTOID mapped to _id.
                                    if (arrPODColName.contains(mCaption)) {
                                        mFields.put(te_child.getName(), arrDBColName.get(arrPODColName.indexOf(mCaption)));
                                        Log.d("FormLoaderTask", "fillCheckListData: add child (dataname): " + te_child.getName());
                                    } else if (arrPODColName.contains(dispCaption)) {
                                        mFields.put(te_child.getName(), arrDBColName.get(arrPODColName.indexOf(dispCaption)));
                                        Log.d("FormLoaderTask", "fillCheckListData: add child (caption): " + te_child.getName());
                                    } else if (mCaption.contains("__ID".toUpperCase())
                                            && arrPODColName.contains("ID".toUpperCase())) {
                                        mFields.put(te_child.getName(), arrDBColName.get(arrPODColName.indexOf("ID".toUpperCase())));
                                        Log.d("FormLoaderTask", "fillCheckListData: add child (ID): " + te_child.getName());
                                    } else if (mCaption.contains("__Qty".toUpperCase())
                                            && arrPODColName.contains("QTY".toUpperCase())) {
                                        mFields.put(te_child.getName(), arrDBColName.get(arrPODColName.indexOf("QTY".toUpperCase())));
                                        Log.d("FormLoaderTask", "fillCheckListData: add child (POD_QTY): " + te_child.getName());
                                    } else if (mCaption.contains("__AutoID".toUpperCase())
                                            && arrDBColName.contains("_id")) {
                                        mFields.put(te_child.getName(), "_id");
                                        Log.d("FormLoaderTask", "fillCheckListData: add child (KEY_ID): " + te_child.getName());
                                    }
                                }
                                String sortColumn = ele_Parent.getSortColumn();
                                // A sort column that maps to a field replaces the cursor with
                                // getLookupAllCursor in ascending order.
                                if (sortColumn != null && !sortColumn.equals("")) {
                                    String sSortField = mFields.get(sortColumn);
                                    if (sSortField != null) {
                                        if (cursor != null && !cursor.isClosed()) {
                                            cursor.close();
                                        }
                                        cursor = fileAdapter.getLookupAllCursor(sLookupTable, null, sLookupField,
                                                maxRow, true, "ASC", null);
                                    }
                                    Log.d("FormLoaderTask", "fillCheckListData: sortField: " + sSortField + ", sortColumn:" + sortColumn);
                                }
                                if (activity instanceof Context) {
                                    AppUtils.getInstance().addFormPathByLookupTable((Context) activity, sLookupTable, formPath);
                                }
                            }
                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                        fileAdapter.release();
                    }
                }


                if (AppConstants.isOffline) {
                    Log.i("FormLoaderTask",
                            "fillCheckListData " + formIndex + " fc.getMultiplicity() : " + fc_child.getMultiplicity());
                }
                int checkPosition = fc_child.getMultiplicity();
                // A row is filled only if the cursor has a row at this prompt's multiplicity; e.g.
                // with 3 rows, prompts with multiplicity 0, 1 and 2 fill rows and a fourth prompt
                // does not.
                if (cursor != null && (cursor.getCount() > 0 && checkPosition < cursor.getCount())) {
                    TreeElement ele_Repeat;
                    boolean fillOneField;
                    // POD creates the row first and writes each mapped field into it; the lookup
                    // path works on the template and creates the row at its first mapped field.
                    if (pod) {
                        ele_Repeat = fc.newRepeatN(formIndex);
                        fillOneField = true;
                    } else {
                        ele_Repeat = ele_Parent;
                        fillOneField = false;
                    }
                    bNeedToTrigger = true;
                    cursor.moveToPosition(checkPosition);

                    // When the second child is a JLL grid table, the children of that grid are
                    // filled instead.
                    boolean isJLLGrid = ele_Repeat.getChildAt(1).isJLLGridTable();
                    if (isJLLGrid) {
                        ele_Repeat = ele_Repeat.getChildAt(1);
                    }

                    for (int k = 0; k < ele_Repeat.getNumChildren(); k++) {
                        TreeElement te_child = ele_Repeat.getChildAt(k);
                        // A second child marked bNoFillDestination stops the loop after it, so
                        // only the first two children can get values.
                        if (k > 1 && ele_Repeat.getChildAt(1).bNoFillDestination) {
                            Log.i("FormLoaderTask",
                                    "fillCheckListData: no fill destination due to: child.bNoFillDestination: "
                                            + ele_Repeat.getChildAt(1).bNoFillDestination);
                            break;
                        }
                        // POD status children, except __AutoID ones, get 256 when the data source
                        // is inter form and 1 otherwise.
                        if (!pod || !te_child.getName().contains("__AutoID")) {
                            if (pod && (te_child.getName().contains("__Status")
                                    && ele_Parent.getPODDataSource().equals("inter form"))) {
                                te_child.setValue(new LongData(256L));
                            } else if (pod && te_child.getName().contains("__Status")) {
                                te_child.setValue(new LongData(1L));
                            }
                        }

                        String colName = mFields.get(te_child.getName());
                        if (colName != null) {
                            IAnswerData answer = null;
                            String value;
                            if (!AppUtils.getInstance().isAisleCheckList(formIndex, formModel)) {
                                value = cursor.getString(cursor.getColumnIndex(colName));
                            } else {
                                // The aisle cursor exposes the display value under the lookup
                                // element's name kept in lastError, so the second child reads that
                                // column.
                                if (k == 1) {// the aisle cursor exposes the display column
                                    value = cursor.getString(cursor.getColumnIndex(lastError));
                                } else {
                                    value = cursor.getString(cursor.getColumnIndex(colName));
                                }

                            }
                            if (AppConstants.isOffline) {
                                Log.i("FormLoaderTask", "fillCheckListData: colName: "
                                        + colName + " = " + value);
                            }

                            // Empty or null column values leave answer null, so the field gets no
                            // answer.
                            if (value != null && !value.equals("")) {
                                answer = LookupUtils.getPopulateValue((Activity) activity,
                                        value, te_child, ele_Repeat.bIsSearchUndValue, fc, ele_Repeat.isRetrieve());
                            } else {
                                if (AppConstants.isOffline)
                                    Log.i("FormLoaderTask", "fillCheckListData SET null due to null/empty");
                            }

                            // First mapped child on the lookup path: the template holds the value
                            // only while newRepeatN creates the row and its children are
                            // triggered, and then gets its earlier value back.
                            if (!fillOneField) {
                                // get the old data
                                IAnswerData previousValue = te_child.getValue();
                                te_child.setValue(answer);
                                ele_Repeat = fc.newRepeatN(formIndex);
                                TreeElement newChild = ele_Repeat.getChildAt(k);

                                Log.i("FormLoaderTask", "fillCheckListData newRepeatN newChild:  "
                                        + newChild.getRef() + "=" + (newChild.getValue() != null ? newChild.getValue().getDisplayText() : ""));

                                if (answer != null && !changedElements.contains(te_child)) {
                                    changedElements.add(te_child);
                                }
                                // trigger the new repeat instead of filling data
                                Log.i("FormLoaderTask", "fillCheckListData triggerAllChildInNew newChild: " + ele_Repeat.getRef());
                                fc.getModel().getFormDef().triggerAllChildInNew(ele_Repeat);

                                // reset the old value, it will be saved later
                                te_child.setValue(previousValue);

                                // The second child of the new row, or of a new grid row found
                                // through getGridRowIndex, receives the value directly.
                                if (k == 1) {
                                    te_child = ele_Repeat.getChildAt(k);
                                    if (isJLLGrid) {
                                        ele_Repeat = fc.newRepeatN(getGridRowIndex(formIndex, formModel));

                                        te_child = ele_Repeat.getChildAt(k);
                                    }
                                    te_child.setValue(answer);

                                    Log.i("FormLoaderTask", "fillCheckListData setvalue for new child:  "
                                            + te_child.getName() + "=" + value);
                                }
                                // From here on the remaining mapped children are written into the
                                // new row.
                                fillOneField = true;
                            } else {
                                te_child.setValue(answer);
                                // mark this value, it may need to be reverted
                                if (!changedElements.contains(te_child)) {
                                    changedElements.add(te_child);
                                }

                                Log.i("FormLoaderTask", "fillCheckListData setvalue:  "
                                        + te_child.getName() + "=" + value);
                            }
                        }

                        String sField = te_child.getRef().toString(false);
                        // Bluetooth destination: the row for the cursor's key (the formTitle
                        // column) is used only when Hashtable.contains finds that key among its
                        // values, and date and time results are rounded to the child's minute
                        // interval.
                        if (old_mFields.size() > 0 && old_mFields.containsKey(sField)) {
                            String column = old_mFields.get(sField);
                            Log.d("FormLoaderTask", "Destination question: {0} ; Bluetooth field: {1}");
                            if (!StringUtils.isNullOrEmpty(column)) {
                                String cursor_mac = cursor.getString(cursor.getColumnIndex(formTitle));

                                Hashtable currentRow = (Hashtable) bluetoothRows.get(cursor_mac);
                                IAnswerData answer = null;
                                if (currentRow != null && currentRow.contains(cursor_mac)) {
                                    String value = (String) currentRow.get(column);
                                    // look up destination columns
                                    answer = LookupUtils.getPopulateValue((Activity) activity,
                                            value, te_child, ele_Repeat.getChildAt(1).bIsSearchUndValue, fc, false);
                                }
                                if (answer != null && answer.getValue() != null && (5 == te_child.dataType
                                        || 6 == te_child.dataType)) {
                                    answer.setValue(AppUtils.getInstance().roundDate(te_child.getMinuteInterval(), te_child.getRounding(),
                                            (Date) answer.getValue()));
                                }
                                te_child.setValue(answer);
                            }

                        }

                        // Release builds check limit-to-list only for lookup children that are not
                        // the second child of a check-list parent of data type 18, not marked
                        // bNoFillDestination and not display-only; an answer missing from its list
                        // is cleared. Other builds decide the same from the child's prompt, found
                        // through getFormEntryPrompt.
                        if (AppConstants.isRelease) {
                            if (te_child.getLookup() != null && te_child.getLookup().lookupField != null
                                    && (te_child.getParent() == null || ((te_child.getParent().getChildAt(1) != te_child
                                    || te_child.getParent().dataType != 18
                                    || !te_child.getParent().bUseCheckList)))
                                    && (!te_child.bNoFillDestination)
                                    && (!te_child.isUseDispOnly())) {
                                FormEntryPrompt child = getFormEntryPrompt(fc, te_child);
                                IAnswerData data = child.getAnswerValue();
                                boolean needClearAnser = false;
                                if (data != null && data.getValue().toString() != "") {
                                    if (te_child.isLimitToList()) {
                                        if (!LookupUtils.isSelectedOnList((Activity) activity, data.getValue().toString(), child)) {
                                            needClearAnser = true;
                                        }
                                    }
                                }
                                if (needClearAnser) {
                                    te_child.setValue(null);
                                }
                            }
                        }
                        else {
                            FormEntryPrompt child = getFormEntryPrompt(fc, te_child);
                            if (child != null && (child.isLookupAvailable() && !child.isUseDispOnly())) {
                                if (!child.mTreeElement.bNoFillDestination && !child.mTreeElement.isUseDispOnly()) {
                                    IAnswerData data = child.getAnswerValue();
                                    boolean needClearAnser = false;
                                    if (data != null && data.getValue().toString() != "") {
                                        if (child.mTreeElement.isLimitToList()) {
                                            if (!LookupUtils.isSelectedOnList((Activity) activity, data.getValue().toString(), child)) {
                                                needClearAnser = true;
                                            }
                                        }
                                    }
                                    if (needClearAnser) {
                                        te_child.setValue(null);
                                    }
                                }
                            }
                        }

                        // A filled "today" becomes the current date, date-time or time for data
                        // types 4, 6 and 5; for other types continue skips the bookkeeping below.
                        if (te_child.getValue() != null
                                && te_child.getValue().getDisplayText().equals("today")) {
                            if (te_child.dataType == 4) {
                                Date date = new Date();
                                te_child.setAnswer(new DateData(date));
                                Log.i("FormLoaderTask",
                                        "fillCheckListData " + te_child.getName()
                                                + " today-->" + te_child.getValue().getDisplayText().toString());
                            } else if (te_child.dataType == 6) {
                                Date date = new Date();
                                te_child.setAnswer(new DateTimeData(date));
                                Log.i("FormLoaderTask",
                                        "fillCheckListData " + te_child.getName()
                                                + " today-->" + te_child.getValue().getDisplayText().toString());
                            } else if (te_child.dataType == 5) {
                                Date date = new Date();
                                te_child.setAnswer(new TimeData(date));
                                Log.i("FormLoaderTask",
                                        "fillCheckListData " + te_child.getName()
                                                + " today-->" + te_child.getValue().getDisplayText().toString());
                            } else {
                                continue;
                            }
                            if (!changedElements.contains(te_child)) {
                                changedElements.add(te_child);
                            }
                        }
                    }

                    // close the cursor after the last row
                    if (fc_child.getMultiplicity() == cursor.getCount() - 1) {
                        cursor.close();
                        cursor = null;
                        Log.i("FormLoaderTask", "fillCheckListData close cursor: " + formIndex.getReference());
                    }
                } else if ((fc_child.getMultiplicity() == 0 && ((cursor != null && cursor.getCount() == 0) || cursor == null))) {
                    Log.e("FormLoaderTask",
                            "fillCheckListData create one repeat due to no cursor");
                    TreeElement repParent = fc.newRepeatN(formIndex);
                    bNeedToTrigger = true;
                    for (int n = 0; n < repParent.getNumChildren(); n++) {
                        TreeElement te_child = repParent.getChildAt(n);
                        te_child.setAttribute(null, "TableRowCount", String.valueOf(0));

                        FormEntryPrompt child = getFormEntryPrompt(fc, te_child);
                        if (child != null) {
                            if (child.isLookupAvailable() && !child.isUseDispOnly()) {
                                if (!child.mTreeElement.bNoFillDestination) {
                                    if (!child.mTreeElement.isUseDispOnly()) {
                                        IAnswerData data = child.getAnswerValue();
                                        boolean needClearAnser = false;
                                        if (data != null && data.getValue().toString() != "") {
                                            if (child.mTreeElement.isLimitToList()) {
                                                if (!LookupUtils.isSelectedOnList((Activity) activity, data.getValue().toString(), child)) {
                                                    needClearAnser = true;
                                                }
                                            }
                                        }
                                        if (needClearAnser) {
                                            te_child.setValue(null);
                                        }
                                    }
                                }
                            }
                        }

                        if (pod) {
                            if (te_child.getName().contains("__Status")
                                    && ele_Parent.getPODDataSource().equals("inter form")) {
                                te_child.setValue(new LongData(512L));
                            }
                        }

                        // status for the button method
                        if (pod) {
                            if (te_child.getName().contains("__Status")
                                    && (ele_Parent.getPODDataSource().equals("none") && ele_Parent.getMethod().equals("button"))) {
                                te_child.setValue(new LongData(1024L));
                            }
                        }
                    }
                }
            }
        } catch (OutOfMemoryError e) {
            Log.i("FormLoaderTask", "fillCheckListData OutOfMemoryError");
        } catch (StackOverflowError e) {
            e.printStackTrace();
            Log.i("FormLoaderTask", "fillCheckListData StackOverflowError");
        } catch (Exception e) {
            e.printStackTrace();
        }

        if (AppConstants.isOffline)
            Log.i("FormLoaderTask", "fillCheckListData bNeedToTrigger: " + bNeedToTrigger);
        return bNeedToTrigger;
    }






	/**
	 * Walks the form from the given index (a repeat's section) and returns the first index that
	 * prompts for a new section of that repeat, not of one nested in it, or null if there is none.
	 */
	public final FormIndex getAddNewFormIndex(FormIndex index, FormEntryModel model) {
		FormIndex ret = null;
		try {
			// The condition passes element type 2 with this generic reference, so prompts of the
			// same repeat under any parent instance match while nested repeats do not. A walk that
			// leaves the form, or fails, without reaching such a prompt returns null.
			final TreeReference repeat = index.getReference().genericize();
			ConditionCheck condition = new ConditionCheck() {

				@Override
				public boolean isValid(int elementType, FormIndex f) {
					return elementType == 2 && f.getReference().genericize().equals(repeat);
				}
			};
			do {
				index = model.formDef.incrementIndexByCondition(index, condition);
				if (model.getElementType(index) == FormEntryController.EVENT_PROMPT_NEW_REPEAT) {
					ret = index;
					break;
				}
			} while (index.isInForm());
		} catch (OutOfMemoryError ee) {
			Log.i("FormLoaderTask", "getAddNewFormIndex OutOfMemoryError");
		} catch (StackOverflowError err) {
			err.printStackTrace();
			Log.i("FormLoaderTask", "getAddNewFormIndex StackOverflowError");
		} catch (Exception e) {
			e.printStackTrace();
		}
		Log.i("FormLoaderTask", "getAddNewFormIndex ret: " + ret);
		return ret;
	}

	/**
	 * Returns the saved answer of the element, or, for an empty image
	 * question, copies the question's default image next to the instance and
	 * returns its file name as the answer.
	 */
	public final IAnswerData getDefaultImage(FormEntryController fc, String instancePath,
			TreeElement savedRoot, TreeElement elem) {
		IAnswerData data = null;
		// A null savedRoot returns null.
		if (savedRoot != null) {
			Vector children = savedRoot.getChildrenWithName(elem.getName());
			if (children != null && children.size() > 0) {
				TreeElement savedElem = (TreeElement) children.get(0);
				IAnswerData value;
				if (savedElem != null && savedElem.getValue() != null) {
					value = savedElem.getValue();
				} else {
					value = null;
				}
				// Only an empty saved answer of a control type 14 question with a non-empty
				// default image leads to a copy; other empty answers return null.
				if (value == null) {
					FormEntryPrompt prompt = AppUtils.instance.getFormEntryPromptByTreeElement(fc, elem);
					if (prompt != null && prompt.getControlType() == 14) {
						int controlType = prompt.getControlType();
						TreeElement promptElem = prompt.mTreeElement;
						if (controlType == 14) {
							try {
								Context context = (Context) this.activity;
								if (promptElem.getDefaultImage().equals("")) {
									return data;
								}
								String dir = instancePath.substring(0, instancePath.lastIndexOf("/") + 1);
								// The new path is in the instance's folder, built by
								// getNewMediaFilePathForRecord with the prefix argument "D" and
								// defaultImageName.
								String imagePath = AppUtils.getNewMediaFilePathForRecord(context, "D", dir,
										dir + "/no_name.jpg", defaultImageName, false);
								File dest = new File(imagePath);
								File src = new File(StringUtils.getFormMediaPath(context,
										promptElem.getDefaultImage()));
								// A failed copy returns null, so the question stays unanswered.
								if (!FileUtils.copyFile(src, dest)) {
									Log.e("FormLoaderTask",
											"getDefaultImage failed to copy " + src.getAbsolutePath() + " --> "
											+ dest.getAbsolutePath());
									return data;
								}
								Log.i("FormLoaderTask",
										"getDefaultImage " + src.getAbsolutePath() + " --> "
										+ dest.getAbsolutePath());
								data = new StringData(dest.getName());
								// The backup image is made only after the copy succeeded.
								ImageWidget.createBackupImage(imagePath);
								return data;
							} catch (Exception e) {
								e.printStackTrace();
							}
						}
						return data;
					}
				}
				data = value;
			} else if (elem.getParent() != null && elem.getParent().dataType == 18) {
				TreeElement child = savedRoot.getChild(elem.getParent().getName(), -2);
				if (child != null) {
					return getDefaultImage(fc, instancePath, child, elem);
				}
			}
		}
		return data;
	}

	/**
	 * Finds the question prompt bound to the given element. The current form
	 * index is restored afterwards.
	 */
	public final FormEntryPrompt getFormEntryPrompt(FormEntryController fc, final TreeElement elem) {
		FormEntryModel femod = fc.model;
		FormIndex index_saved = femod.currentIndex;
		FormEntryPrompt prompt = null;
		try {
			// With useIncrementCondition the search starts at the current index and stops at the
			// first index whose reference equals the element's; otherwise it walks from the
			// beginning and compares resolved elements by identity. A found index without a
			// reference, or no match, leaves the result null.
			boolean useCondition = AppConstants.useIncrementCondition;
			FormDef formDef = femod.formDef;
			if (useCondition) {
				FormIndex index = formDef.incrementIndexByCondition(index_saved,
						new ConditionCheck() {

							@Override
							public boolean isValid(int elementType, FormIndex f) {
								return f.getReference() != null
										&& f.getReference().equals(elem.getRef());
							}
						});
				if (index.getReference() != null) {
					prompt = femod.getQuestionPrompt(index);
				}
			} else {
				fc.jumpToIndex(FormIndex.createBeginningOfFormIndex());
				FormIndex index = femod.currentIndex;
				do {
					index = formDef.incrementIndex(index);
					if (femod.getElementType(index) == FormEntryController.EVENT_QUESTION
							&& formDef.getInstance().resolveReference(index.getReference()) == elem) {
						prompt = femod.getQuestionPrompt(index);
						break;
					}
				} while (index.isInForm());
			}
		} catch (OutOfMemoryError ee) {
			Log.i("FormLoaderTask", "getFormEntryPrompt OutOfMemoryError");
		} catch (StackOverflowError err) {
			Log.i("FormLoaderTask", "getFormEntryPrompt StackOverflowError");
		} catch (Exception e) {
			e.printStackTrace();
		}
		// The saved index is restored after the caught failures too.
		fc.jumpToIndex(index_saved);
		return prompt;
	}

	/**
	 * Returns the form_key column of the file-details row for path, or an empty string when there
	 * is no row or the query fails; the nested finally releases the adapter even if closing the
	 * cursor throws. loadFormTriggerables passes the result to setFormKey.
	 */
	public final String getFormKey(String path) {
		String ret = "";
		FileDbAdapter fda = new FileDbAdapter((Activity) this.activity);
		fda.openReadOnly();

		Cursor cur = null;

		try {
			cur = fda.queryFileDetails(path, null);

			if (cur.getCount() > 0) {
				ret = cur.getString(cur
						.getColumnIndex("form_key"));
			}

		} catch (Exception ex) {
			ex.printStackTrace();
		} finally {
			try {
				if (cur != null && !cur.isClosed()) {
					cur.close();
				}
			} finally {
				fda.release();
			}
		}

		Log.i("FormLoaderTask", "getFormKey " + path + ", ret:" + ret);

		return ret;
	}

	/**
	 * Resets the isCancelled field, runs one walk from the beginning with a condition that passes
	 * nothing, so the work lies in incrementIndexByCondition itself, and restores the index.
	 * loadForm calls it last, with the controller at the beginning of the form.
	 */
	public final void hidePages(FormEntryController fc) {
		Log.i("FormLoaderTask", "hidePages");

		FormEntryModel femod = fc.model;
		this.isCancelled = false;

		// get current index
		FormIndex index_saved = femod.currentIndex;

		fc.jumpToIndex(FormIndex.createBeginningOfFormIndex());

		ConditionCheck condition = new ConditionCheck() {

			@Override
			public boolean isValid(int elementType, FormIndex f) {
				return false;
			}
		};
		try {
			FormIndex f_index = femod.currentIndex;
			femod.formDef.incrementIndexByCondition(f_index, condition);
		} catch (OutOfMemoryError ee) {
			Log.i("FormLoaderTask", "hidePages OutOfMemoryError");
		} catch (StackOverflowError err) {
			err.printStackTrace();

			Log.i("FormLoaderTask", "hidePages StackOverflowError");
		} catch (Exception e) {
			e.printStackTrace();
		}
		// reset form index
		fc.jumpToIndex(index_saved);
	}

    /**
     * Log tag for initialize and the lookup-table loading; same text as the literal tag used
     * elsewhere.
     */
    private static final String t = "FormLoaderTask";


    /**
     * Prepares a freshly built blank-form controller: sets mobile ID, nickname, device ID and
     * context, then either imports a debug-mode .inixml snapshot or runs full initialization
     * (preload, triggerables, repeat creation through processForm(true), lookup destination fills,
     * triggerables again), and in both cases ends by adding extra check-list rows. loadForm calls
     * it only for blank forms.
     */
    public final void initialize(FormEntryController fc) {
        Log.i(t, "initialize START");

        // Pre-loaded values for mobile ID, nickname and device ID
        FormDef formDef = fc.model.formDef;
        formDef.setMobileID(AppUtils.getMobileKey((Context) this.activity));
        FormEntryModel formEntryModel = fc.model;
        formEntryModel.formDef.setMobileNickname(AppUtils.getNickname((Context) this.activity));
        formEntryModel.formDef.setDeviceID(AppUtils.getDeviceID((Context) this.activity));
        formEntryModel.formDef.appContext = (Activity) this.activity;

        java.util.Date today2 = new java.util.Date();

        // The snapshot lives in StoragePaths.appPath as <form name>.inixml, e.g. Audit.inixml.
        String iniFileName = StoragePaths.appPath + formPath.substring(formPath.lastIndexOf("/") + 1, formPath.lastIndexOf(".")) + ".inixml";
        File iniFile = new File(iniFileName);
        boolean debugMode = AppConstants.debugMode;
        // The snapshot is used only in debug mode, and only when it exists.
        if (iniFile.exists() && debugMode) {
            // Restore the instance from the previously exported ini file
            Date timeStart = new java.util.Date();
            FormDef fd = formEntryModel.formDef;
            if (this.activity instanceof FormEntryTabletActivity) {
                fd.formElmStateListener = ((FormEntryTabletActivity) this.activity).stateListener;
            }
            fd.formElmStateListener = null;

            try {
                importData(iniFile.getAbsolutePath(), fc);
            } catch (Exception e) {
                iniFile.delete();
                Log.e(t, "initialize delete ini file:" + iniFile.getAbsolutePath());
            }

            // isFinished and isSaving are true only while initialize(false) runs, and are reset
            // right after.
            formEntryModel.isFinished = true;
            formEntryModel.isSaving = true;
            fd.initialize(false);
            formEntryModel.isFinished = false;
            formEntryModel.isSaving = false;
            fd.resetNeededFuntions(new String[]{"autoNumber", "NickName", "MobileID", "variable", "getWeekEndingDate",
                    "getMonthEndingDate", "DeviceID"});

            // The start element gets the current date-time and the today element the current date,
            // replacing the values imported from the snapshot.
            Vector start = fd.getInstance().getRoot().getChildrenWithName("start");
            if (start != null && start.size() > 0) {
                TreeElement sde = (TreeElement) start.get(0);
                if (sde != null) {
                    sde.setValue(new DateTimeData(new Date()));
                    Log.i(t, "initialize set start-date");
                }
            }
            Vector today = fd.getInstance().getRoot().getChildrenWithName("today");
            if (today != null && today.size() > 0) {
                TreeElement sde = (TreeElement) today.get(0);
                if (sde != null) {
                    sde.setValue(new DateData(new Date()));
                    Log.i(t, "initialize set today-date");
                }
            }
            com.obvovan.ptouch.sdk.printdemo.SharedHelpers.logInfoDivided(com.obvovan.ptouch.sdk.printdemo.SharedHelpers.currentTimeMillis() - timeStart.getTime(), 1000.0F,
                    android.device.StringHelpers.newBuilder("ELAPSED TIME: ", "initialize importData", ": "), " second(s)", "ElapseTime");
        } else {
            FormDef fd = formEntryModel.formDef;
            fd.preloadInstance(fd.getInstance().getRoot());
            if (fd.getLocalizer() != null
                    && fd.getLocalizer().currentLocale == null) {
                fd.getLocalizer().setToDefault();
            }

            // isSaving stays true through triggerables, repeat creation and lookup fills, and is
            // reset together with isHidden near the end.
            formEntryModel.isSaving = true;

            Date today2taskStart = new java.util.Date();
            fd.initializeTriggerables(TreeReference.rootRef(), true, true);
            long tt = new java.util.Date().getTime() - today2taskStart.getTime();
            Log.i("ElapseTime", android.device.StringHelpers.newBuilder("ELAPSED TIME: ", "initialize initializeTriggerables", ": ")
                    .append(tt / 1000.0F).append(" second(s)").toString());

            Date taskStartt = new java.util.Date();
            formEntryModel.isHidden = true;
            String instancePath = fd.getInstancePath();
            // processForm runs with the form path as instance path; the previous instance path is
            // put back right after.
            fd.setInstancePath(formPath);
            processForm(fc, true);
            fd.setInstancePath(instancePath);
            com.obvovan.ptouch.sdk.printdemo.SharedHelpers.logInfoDivided(new Date().getTime() - taskStartt.getTime(), 1000.0F,
                    android.device.StringHelpers.newBuilder("ELAPSED TIME: ", "initialize createRepeatSectionN", ": "), " second(s)",
                    "ElapseTime");

            if (fillLookups) {
                // Walk all questions and fill the destinations of their lookups
                Date today4taskStart1 = new java.util.Date();
                QuestionStepCondition condition = new QuestionStepCondition();
                FormIndex index = formEntryModel.currentIndex;
                int filledCount = 0;
                do {
                    FormDef form = formEntryModel.formDef;
                    // Debug builds walk with QuestionStepCondition, others with incrementIndex.
                    index = AppConstants.debugMode ? form.incrementIndexByCondition(index, condition) : form.incrementIndex(index);
                    if (formEntryModel.getElementType(index) == FormEntryController.EVENT_QUESTION && formEntryModel.isIndexRelevant(index)) {
                        fc.jumpToIndex(index);
                        FormEntryPrompt prompt = formEntryModel.getQuestionPrompt(formEntryModel.currentIndex);
                        // Only relevant questions with an available lookup that fills destinations
                        // and is not display-only are handled.
                        if (prompt.isLookupAvailable() && !prompt.isUseDispOnly()) {
                            TreeElement promptElement = prompt.mTreeElement;
                            if (!promptElement.bNoFillDestination && !promptElement.isUseDispOnly()) {
                                IAnswerData answer = formEntryModel.getQuestionPrompt(formEntryModel.currentIndex).getAnswerValue();
                                if (answer != null && !"".equals(answer.getValue().toString())) {
                                    // A non-empty answer missing from a limit-to-list lookup is
                                    // reset to empty text; any other non-empty answer fills its
                                    // destinations through setPopulateData, after the lookup
                                    // triggerables fire when the value is not on the list.
                                    if (promptElement.isLimitToList()
                                            && !LookupUtils.isSelectedOnList((Activity) this.activity, answer.getValue().toString(), prompt)) {
                                        Log.i(t, "fillLookupDestinations: LIMIT TO LIST AND VALUE NOT IN LIST");
                                        fc.answerQuestion(formEntryModel.currentIndex, new StringData(""));
                                    } else {
                                        if (!LookupUtils.isSelectedOnList((Activity) this.activity, answer.getValue().toString(), prompt)) {
                                            form.triggerTriggerablesLU(formEntryModel.currentIndex.getReference());
                                        }
                                        filledCount++;
                                        com.obvovan.ptouch.sdk.printdemo.SharedHelpers.logInfoValueFirst(filledCount, "fillLookupDestinations:", t);
                                        LookupUtils.setPopulateData((Activity) this.activity, fc, answer.getValue().toString(), false, false);
                                    }
                                } else if (promptElement.isDisplayFirtMatch()) {
                                    // Fill the first matching lookup record into every instance of the question
                                    Activity ownerActivity = (Activity) this.activity;
                                    TreeReference triggerRef = index.getReference();
                                    Log.i("LookupUtils", "fillFirstMatchRecord");
                                    AppUtils.instance.elapsedTimer.start("fillFirstMatchRecord");
                                    FileDbAdapter dbAdapter = new FileDbAdapter(ownerActivity);
                                    dbAdapter.open();
                                    try {
                                        FormInstance instance = formEntryModel.formDef.getInstance();
                                        TreeElement templatePath = instance.getTemplatePath(triggerRef);
                                        if (!templatePath.isDisplayFirtMatch()) {
                                            Log.i("LookupUtils",
                                                    "fillFirstMatchRecord continue due to isDisplayFirtMatch=false triggerRef:"
                                                    + triggerRef);
                                            // continue inside this do-while jumps to the loop test
                                            // and moves on to the next index.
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
                                        if (!StringUtils.isNullOrEmpty(templatePath.getLookup().getFieldList())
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

                                        // One query serves every instance: it runs once, with
                                        // filters built for the first instance and a row limit of
                                        // "1", and each instance then gets the same key value and
                                        // destinations. Example: three rows of a repeat give one
                                        // query and three setValue calls.
                                        Vector refs = instance.expandReference(triggerRef);
                                        Log.i("LookupUtils", "fillFirstMatchRecord triggerRef:" + triggerRef + " -> v: " + refs);
                                        Cursor cursor = null;
                                        Cursor dataCursor = null;
                                        int r = 0;
                                        StringData lookupValue = null;
                                        while (r < refs.size()) {
                                            TreeReference ref = (TreeReference) refs.elementAt(r);
                                            TreeElement element = instance.resolveReference(ref);
                                            if (cursor == null) {
                                                String[] lookupFields = templatePath.getLookup().lookupField.split(",");
                                                String keyField;
                                                if (lookupFields != null && lookupFields.length > 0) {
                                                    keyField = lookupFields[0];
                                                } else {
                                                    keyField = "";
                                                }
                                                Hashtable filters = LookupUtils.getDatasourceFilters(formEntryModel, ref);
                                                cursor = dbAdapter.getLookupAllCursor(templatePath.getLookup().lookupTable,
                                                        filters, keyField, "1", templatePath.isSortLookupList(),
                                                        templatePath.getSortType(), null);
                                                // No matching record means no instance is filled.
                                                if (cursor.getCount() <= 0) {
                                                    Log.i("LookupUtils", "fillFirstMatchRecord continue next due to cursor count=0");
                                                    break;
                                                }
                                                String keyValue = cursor.getString(cursor.getColumnIndex(keyField));
                                                Log.i("LookupUtils", "fillFirstMatchRecord cursor count: " + cursor.getCount()
                                                        + ", lookupVal: " + keyValue);
                                                if (keyValue != null) {
                                                    lookupValue = new StringData(keyValue);
                                                }
                                                try {
                                                    // The full record is fetched by its _id with the
                                                    // columns from the field list; a failure here stops
                                                    // the fill for all instances.
                                                    String id = cursor.getString(cursor.getColumnIndex("_id"));
                                                    String[] columns = new String[fieldMap.values().size()];
                                                    fieldMap.values().toArray(columns);
                                                    dataCursor = dbAdapter.getTableRecord(templatePath.getLookup().lookupTable,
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
                                            formEntryModel.formDef.setValue(lookupValue, ref);
                                            Hashtable destinations = LookupUtils.getPopulateTreeElementsNew(fc, fieldMap, ref);
                                            if (dataCursor != null && dataCursor.getCount() > 0) {
                                                Log.i("LookupUtils", "fillFirstMatchRecord populateN destination size: "
                                                        + destinations.size());
                                                LookupUtils.populateN(ownerActivity, dataCursor,
                                                        element.bIsSearchUndValue, fc, destinations, true);
                                            } else {
                                                Log.i("LookupUtils", "fillFirstMatchRecord not populate due to dataCursor empty");
                                            }
                                            r++;
                                        }
                                        if (dataCursor != null) {
                                            dataCursor.close();
                                        }
                                    } catch (Exception e) {
                                        e.printStackTrace();
                                    }
                                    dbAdapter.close2();
                                    AppUtils.instance.elapsedTimer.end();
                                }
                            }
                        }
                    }
                } while (index.isInForm());
                fc.jumpToIndex(FormIndex.createBeginningOfFormIndex());
                com.obvovan.ptouch.sdk.printdemo.SharedHelpers.logInfoDivided(new Date().getTime() - today4taskStart1.getTime(), 1000.0F,
                        android.device.StringHelpers.newBuilder("ELAPSED TIME: ", "initialize fillLookupDestinations", ": "), " second(s)",
                        "ElapseTime");
            }

            Date today3taskStart = new java.util.Date();
            // Triggerables are initialized again after the lookup fills, with the filled
            // destinations in place.
            fd.initializeTriggerables(TreeReference.rootRef(), true, true);
            com.obvovan.ptouch.sdk.printdemo.SharedHelpers.logInfoDivided(new Date().getTime() - today3taskStart.getTime(), 1000.0F,
                    android.device.StringHelpers.newBuilder("ELAPSED TIME: ", "initialize initializeTriggerables", ": "), " second(s)",
                    "ElapseTime");

            formEntryModel.isHidden = false;
            formEntryModel.isSaving = false;

            // Debug mode exports the initialized instance with saveToDisk, the format importData
            // reads from the snapshot at the next load.
            if (debugMode) {
                // Export the initialized instance so that the next load can import it
                try {
                    FormInstance model = fd.getInstance();
                    FormSerializer formSerializer = new FormSerializer();
                    SerializedPayload payload = formSerializer.createSerializedPayload(model);
                    String iniPathName = StoragePaths.appPath + formPath.substring(formPath.lastIndexOf("/") + 1, formPath.lastIndexOf(".")) + ".inixml";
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

        // Runs after either branch, also after a snapshot import.
        createExtraRowForCheckList(fc);

        com.obvovan.ptouch.sdk.printdemo.SharedHelpers.logInfoDivided(new Date().getTime() - today2.getTime(), 1000.0F,
                android.device.StringHelpers.newBuilder("ELAPSED TIME: ", "initialize", ": "), " second(s)", "ElapseTime");
    }

    public final void loadEncryptedOrDecryptedLookupTables(FormEntryController fc) {
        // Opens the file database, asks FormEncryption whether the account may view encrypted
        // fields, and walks the whole form once with LookupTableCondition, which prepares or drops
        // an in-memory copy of each lookup table. The index is restored and the adapter closed
        // afterwards; a failure stops the walk with the tables handled so far.
        Log.i(t, "loadEncryptedOrDecryptedLookupTables");
        FormEntryModel formEntryModel = fc.model;
        FormIndex currentIndex = formEntryModel.currentIndex;
        fc.jumpToIndex(FormIndex.createBeginningOfFormIndex());
        Activity ownerActivity = (Activity) this.activity;
        FileDbAdapter dbAdapter = new FileDbAdapter(ownerActivity);
        dbAdapter.open();
        boolean viewEncrypted = FormEncryption.isViewEncryptedFields(ownerActivity, AppUtils.getAccountName(ownerActivity));
        Log.i(t, "loadEncryptedOrDecryptedLookupTables load encrypted: bViewEncrypted = " + viewEncrypted);
        Vector vector = new Vector<>();
        LookupTableCondition condition = new LookupTableCondition(vector, viewEncrypted, ownerActivity, dbAdapter);
        FormIndex index = formEntryModel.currentIndex;
        try {
            do {
                index = formEntryModel.formDef.incrementIndexByCondition(index, condition);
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
        dbAdapter.close2();
    }

    /** Stops the walk at every question. */
    static final class QuestionStepCondition implements FormDef.IncrementCondition {
        /**
         * The elements vector holds the form elements on the path to the index; the last one
         * decides, and an empty path never passes.
         */
        @Override
        public boolean passed(Vector indexes, Vector multiplicities, Vector elements, FormDef form) {
            int last = elements.size() - 1;
            return last >= 0 && elements.elementAt(last) instanceof QuestionDef;
        }
    }

    /** Stops the walk at every repeat group, where the new-repeat prompts are. */
    static final class RepeatStepCondition implements FormDef.IncrementCondition {
        @Override
        public boolean passed(Vector indexes, Vector multiplicities, Vector elements, FormDef form) {
            int last = elements.size() - 1;
            return last >= 0 && elements.elementAt(last) instanceof GroupDef
                    && ((GroupDef) elements.elementAt(last)).getRepeat();
        }
    }

    /**
     * Walks the whole form once (it never stops the walk). For each lookup table a question
     * uses, once: when encrypted fields may be viewed, the table is copied into the in-memory
     * database with its encrypted columns decrypted, where the lookups then read it
     * (FileDbAdapter.useMemoryDatabase); otherwise any earlier decrypted copy is dropped.
     */
    static final class LookupTableCondition implements FormDef.IncrementCondition {
        /**
         * Table names already handled in this walk; the vector is the caller's.
         */
        final Vector loadedTables;
        final boolean viewEncrypted;
        final Activity activity;
        final FileDbAdapter dbAdapter;

        LookupTableCondition(Vector loadedTables, boolean viewEncrypted, Activity activity, FileDbAdapter dbAdapter) {
            this.loadedTables = loadedTables;
            this.viewEncrypted = viewEncrypted;
            this.activity = activity;
            this.dbAdapter = dbAdapter;
        }

        @Override
        public boolean passed(Vector indexes, Vector multiplicities, Vector elements, FormDef form) {
            int last = elements.size() - 1;
            if (last < 0 || !(elements.elementAt(last) instanceof QuestionDef)) {
                return false;
            }
            TreeElement element = form.getInstance().resolveReference(form.getChildInstanceRef(elements, multiplicities));
            if (element == null || element.getLookup() == null) {
                return false;
            }
            String table = element.getLookup().lookupTable;
            // Each table is handled once: it is recorded before the database check, so a missing
            // in-memory database is not retried for that table.
            if (table == null || table.length() == 0 || loadedTables.contains(table)) {
                return false;
            }
            loadedTables.add(table);
            SQLiteDatabase memory = FileDbAdapter.database;
            if (memory == null) {
                return false;
            }
            // Once a database exists, the old in-memory copy is dropped in every case, so a table
            // the account may not view keeps no decrypted copy from an earlier load. Single quotes
            // are doubled, e.g. stock's becomes 'stock''s'.
            memory.execSQL("DROP TABLE IF EXISTS '" + table.replace("'", "''") + "'");
            ArrayList encrypted = AppUtils.getEncryptedColumns(activity, table);
            // A copy is made only when viewing is allowed, the table has encrypted columns, and it
            // exists in the file database.
            if (viewEncrypted && encrypted.size() > 0 && dbAdapter.isTableExists(table)) {
                copyDecrypted(memory, table, encrypted);
            }
            return false;
        }

        private void copyDecrypted(SQLiteDatabase memory, String table, ArrayList encrypted) {
            // Reads every row of the table from the file database and recreates it in memory: all
            // columns as text except _id, which becomes the integer primary key, with encrypted
            // columns decrypted row by row and null values kept null. A failure propagates out of
            // passed and ends the walk in loadEncryptedOrDecryptedLookupTables; the cursor is
            // closed either way.
            Cursor cursor = dbAdapter.baseAdapter.queryDb(false, "'" + table.replace("'", "''") + "'", null, null, null, null, null, null);
            if (cursor == null) {
                return;
            }
            try {
                String[] columns = cursor.getColumnNames();
                StringBuilder create = new StringBuilder("create table '").append(table.replace("'", "''")).append("' (");
                for (int i = 0; i < columns.length; i++) {
                    create.append(i > 0 ? ", " : "").append('\'').append(columns[i]).append("' ")
                            .append("_id".equals(columns[i]) ? "integer primary key" : "text");
                }
                memory.execSQL(create.append(")").toString());
                while (cursor.moveToNext()) {
                    ContentValues values = new ContentValues();
                    for (int i = 0; i < columns.length; i++) {
                        String value = cursor.getString(i);
                        if (value != null && encrypted.contains(columns[i])) {
                            value = FormEncryption.instance.decrypt(value);
                        }
                        // Keys are quoted column names, matching the quoted names in the create
                        // statement.
                        values.put("'" + columns[i] + "'", value);
                    }
                    memory.insert("'" + table.replace("'", "''") + "'", null, values);
                }
                Log.i("FormLoaderTask", "loadEncryptedOrDecryptedLookupTables decrypted " + table + ": " + cursor.getCount());
            } finally {
                cursor.close();
            }
        }
    }
}
