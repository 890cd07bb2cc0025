package org.raltalor.collect.android.tasks;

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
import parser.FormDefParser;
import paths.StoragePaths;
import payload.SerializedPayload;
import serialization.DeserializationException;
import serializer.FormSerializer;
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
import org.elrovex.xpath.XPathConditional;
import org.elrovex.xpath.expr.XPathExpression;
import org.raltalor.collect.android.preferences.ServerPreferences;

public final class FormLoaderTask extends AsyncTask {

    public final ElapsedTimer logger = new ElapsedTimer("FormLoaderTask");
    /** Path to the form being loaded. */
    public String formPath;
    public ResultCallback activity;
    public boolean fillLookups = false;
    public boolean clearAutoStamp = false;
    public Hashtable bluetoothRows = null;
    public final Hashtable bluetoothFieldMap = new Hashtable<>();
    public String deviceAddress = "";
    public String formTitle = "";
    public TreeElement currentElement = null;
    public String defaultImageName = "";
    public Cursor cursor = null;
    public final Hashtable fieldColumnMap = new Hashtable<>();
    public String lastError = "";
    public final Vector changedElements = new Vector<>();
    public boolean isCancelled = false;

    /**
     * Every reference, including the last, is followed by a comma. An empty set logs nothing.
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
            int end = Math.min(sb.length(), pos + 3000);
            if (end < sb.length()) {
                // For a 4500-character list with its last comma before the limit at index 2990,
                // the chunks are 0..2991 and 2991..4500. A single reference longer than 3000
                // characters has no comma in range and is cut at the limit.
                int lastComma = sb.lastIndexOf(",", end - 1);
                if (lastComma >= pos) {
                    end = lastComma + 1;
                }
            }
            Log.i("FormLoaderTask", android.device.a.q("checkReadonlyRequiredHideForward ", label, " (").append(references.size()).append(") [").append(chunk).append("] ").append(sb.substring(pos, end)).toString());
            pos = end;
            chunk++;
        }
    }

    /**
     * For each calculate that is triggered by a received-type field and whose target has calc type
     * 3, adds a second Recalculate on the same target. Its expression is the original wrapped in
     * receivedText(...), with each received path p replaced by if(isEmpty(p), '{p}', p, 'reset').
     * The original Recalculate stays in place.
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
                        // Each path is kept once by its string form. replace() already rewrites
                        // every occurrence, so a second pass would wrap the wrapper again.
                        if (!receivedPaths.contains(trigRef.toString())) {
                            receivedPaths.add(trigRef.toString());
                        }
                    }
                }
                if (receivedPaths.size() > 0) {
                    // Only the first target of the calculate is rewritten.
                    TreeReference tr = (TreeReference) triggerable.getTargets().elementAt(0);
                    TreeElement targetElement = fd.getInstance().getTemplatePath(tr);
                    if (targetElement.getCalcType() == 3) {
                        String expr = targetElement.getCalculatePath();
                        String placeholder = "";
                        Iterator propIt = receivedPaths.iterator();
                        while (propIt.hasNext()) {
                            String rpath = (String) propIt.next();
                            expr = expr.replace(rpath, String.format("if(isEmpty(%1$s), '{%1$s}', %1$s, 'reset')", rpath));
                            placeholder = android.device.a.B(placeholder, rpath, "|");
                        }
                        XPathConditional js = null;
                        try {
                            String s2 = "receivedText(" + expr + ")";
                            Log.i("FormLoaderTask", "reGenerateCalculateForReceived " + s2);
                            js = new XPathConditional(s2);
                        } catch (org.elrovex.xpath.parser.c_2 e) {
                            // If the rewritten expression does not parse, no triggerable is added
                            // for this target.
                            e.printStackTrace();
                        }
                        if (js != null) {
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
     * Writes only when no cache file exists, so an existing cache is never overwritten here,
     * unlike in writeFormDef. The id is the name between the last '/' and the last '.', so
     * "/forms/survey.xml" gives "survey". A path with no '.' throws
     * StringIndexOutOfBoundsException, which is not caught.
     */
    public static void writeFormDefCache(FormDef formdef, String formPath2) {
        if (FileUtils.ensureDirectory(StoragePaths.formDefCachePath)) {
            String formId = formPath2.substring(formPath2.lastIndexOf("/") + 1, formPath2.lastIndexOf("."));
            File fdCache = new File(android.device.a.l(new StringBuilder(), StoragePaths.formDefCachePath, formId, ".formdef"));
            if (!fdCache.exists()) {
                try {
                    FileOutputStream fos = new FileOutputStream(fdCache);
                    DataOutputStream dos = null;
                    // Encryption follows keyFileFlag so that deserializeFormDef reads the file
                    // back under the same flag.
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
     * Replaces dest unconditionally. I/O errors are only printed, so the caller cannot tell
     * whether the write succeeded.
     */
    public static void writeFormDef(FormDef _fd, File dest) {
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
            dos.close();
        } catch (FileNotFoundException e) {
            e.printStackTrace();
        } catch (IOException e2) {
            e2.printStackTrace();
        }
    }

    /**
     * For each triggerable whose condition calls isRowNotEmpty, every instance node matched by its
     * triggers gets its changed flag before the condition is evaluated for that node, so the
     * evaluation sees the flag. Nodes already marked changed keep it. The others are flagged only
     * when compareAnswerData does not match their value against the template node's value.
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
                        Vector v = fd.getInstance().expandReference(triggerRef);
                        Log.i("FormLoaderTask", com.obvovan.ptouch.sdk.printdemo.a.k("setChangedForRequiredRowCondition triggerRef:", " -> v.size: ", triggerRef).append(v.size()).toString());
                        for (int ii = 0; ii < v.size(); ii++) {
                            TreeReference ref = (TreeReference) v.elementAt(ii);
                            TreeElement node = fd.getInstance().resolveReference(ref);
                            if (!node.hasChanged()) {
                                if (triggerable.compareAnswerData(qde.getValue(), node.getValue(), false)) {
                                    node.setChanged(false);
                                } else {
                                    node.setChanged(true);
                                }
                            }
                            // Evaluated for every expanded node, including ones whose flag was
                            // left alone.
                            fd.evaluateTriggerable(triggerable, ref);
                        }
                    }
                }
            }
        }
        Log.i("FormLoaderTask", "setChangedForRequiredRowCondition END");
    }

    /**
     * Visits every index from the start of the form. For questions of the listed media control
     * types whose answer text AppUtils marks for renaming, it stores the new file name as the
     * answer.
     */
    public static void changeMediaNameAllQuestions(org.elrovex.form.api.b_2 fc) {
        Log.i("FormLoaderTask", "changeMediaNameAllQuestions");
        org.elrovex.form.api.c_2 fem = fc.a;
        FormIndex origIndex = fem.b;
        try {
            fc.e(FormIndex.createBeginningOfFormIndex());
            FormIndex next = fem.b;
            do {
                // The index is advanced before it is checked, so the beginning-of-form index
                // itself is never inspected. The loop stops after the first index outside the
                // form.
                next = fem.a.incrementIndex(next);
                if (fem.e(next) == 4) {
                    org.elrovex.form.api.d_2 prompt = fem.l(next);
                    int cType = prompt.F();
                    boolean mediaFlag = cType == 10 || cType == 14 || cType == 15 || cType == 12 || cType == 13 || cType == 17;
                    if (prompt.B() != null && mediaFlag) {
                        String displayText = prompt.B().getDisplayText();
                        if (displayText != null && AppUtils.isMediaFileToRename(displayText)) {
                            String fName = AppUtils.getNewMediaFileName(displayText);
                            fc.i(next, new StringData(fName));
                            Log.i("FormLoaderTask", "changeMediaNameAllQuestions filename:" + fName);
                        }
                    }
                }
            } while (next.isInForm());
        } catch (OutOfMemoryError e) {
            // An OutOfMemoryError or StackOverflowError stops the walk, and questions not yet
            // reached keep their names.
            Log.i("FormLoaderTask", "changeMediaNameAllQuestions OutOfMemoryError");
        } catch (StackOverflowError e2) {
            e2.printStackTrace();
            Log.i("FormLoaderTask", "changeMediaNameAllQuestions StackOverflowError");
        } catch (Exception e3) {
            e3.printStackTrace();
        }
        // Runs after every caught error too, returning the controller to the index held before the
        // walk.
        fc.e(origIndex);
    }

    /**
     * Returns null only on EOFException or another IOException. A missing file or a
     * DeserializationException returns the new FormDef unfilled or partly read, so a non-null
     * result does not prove the file was read. Decryption follows KeyStoreCrypto.keyFileFlag,
     * which must match the flag in effect when the file was written.
     */
    public static FormDef deserializeFormDef(File file) {
        FormDef fd = null;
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
                fd2.readExternal(dis, com.google.firebase.b_2.k());
                dis.close();
                try {
                    // When reconcileFormDef reports a change, the reconciled definition is written
                    // back over the same file so later loads read it directly. A failure here is
                    // only printed, and fd2 is still returned.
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
     * Serializes the instance against templateRoot and writes it to filePath. When keyFileFlag is
     * set it uses writeEncryptedObject, which importRemember reads back with readEncryptedObject.
     * Nothing is written when the payload read yields no bytes. All failures are logged, and the
     * timer is always ended.
     */
    public static void exportRemember(String filePath, FormDef fd, TreeElement templateRoot) {
        boolean ret = false;
        try {
            AppUtils.instance.timer.start("exportRemember");
            Log.i("FormLoaderTask", "exportRemember START path:" + filePath);
            SerializedPayload sp = (SerializedPayload) new FormSerializer().serialize(fd.getInstance(), templateRoot);
            InputStream is = sp.getPayloadStream();
            byte[] buffer = new byte[((int) sp.data.length)];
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
        AppUtils.instance.timer.end();
        Log.i("FormLoaderTask", "exportRemember END ret:" + ret);
    }

    /**
     * Encrypted output goes through writeHexFile, a different routine from the
     * writeEncryptedObject used by exportRemember.
     */
    public static void saveToDisk(SerializedPayload payload, String filename) {
        InputStream is = payload.getPayloadStream();
        byte[] buffer = new byte[((int) payload.data.length)];
        try {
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
     * Replaces the form's instance root with a copy of the template filled from the file. Returns
     * false, leaving the instance as it was, when the file cannot be read, its root name differs
     * or its multiplicity is not 0. Parser exceptions are not caught here.
     */
    public static boolean importData(String filePath, org.elrovex.form.api.b_2 fc) {
        byte[] fileBytes;
        if (KeyStoreCrypto.keyFileFlag) {
            fileBytes = KeyStoreCrypto.getInstance().decryptXmlFileBytes(filePath);
        } else {
            fileBytes = FileUtils.readFileBytes(new File(filePath));
        }
        if (fileBytes == null) {
            Log.e("FormLoaderTask", "importData exit due to fileBytes null");
            return false;
        }
        TreeElement savedRoot = org.elrovex.xform.parse.b_2.K(fileBytes, null).getRoot();
        org.elrovex.form.api.c_2 fem = fc.a;
        TreeElement templateRoot = fem.a.getInstance().getRoot().deepCopy(true);
        if (savedRoot.getName().equals(templateRoot.getName()) && savedRoot.getMult() == 0) {
            TreeReference rootRef = TreeReference.rootRef();
            rootRef.add(templateRoot.getName(), -1);
            // Release builds also use the three-argument populate and copy the saved root's
            // attributes onto the new root.
            if (AppConstants.isRelease) {
                templateRoot.populate(savedRoot, fem.a, true);
                for (int i = 0; i < savedRoot.getAttributeCount(); i++) {
                    templateRoot.setAttribute(savedRoot.getAttributeNamespace(i), savedRoot.getAttributeName(i), savedRoot.getAttributeValue(i));
                }
            } else {
                templateRoot.populate(savedRoot, fem.a);
            }
            fem.a.getInstance().setRoot(templateRoot);
            FormDef formDef = fem.a;
            String[] locales = null;
            if (formDef.getLocalizer() != null) {
                locales = formDef.getLocalizer().b();
            }
            // After the swap, localeChanged is called again when the localizer has locales.
            if (locales != null) {
                fem.a.localeChanged(fem.a.getLocalizer().e, fem.a.getLocalizer());
            }
            templateRoot.model = fem;
            return true;
        }
        Log.e("asdf", "Saved form instance does not match template form definition");
        return false;
    }

    /**
     * Fills the live instance root from the cached "<formId>.formdef_rmb" file; unlike importData,
     * it does not work on a copy. A missing instance, missing file, unreadable bytes or mismatched
     * root only log. An Exception logs the file's contents and deletes it, so the next load starts
     * without it. An Error leaves the file in place.
     */
    public static void importRemember(String formId, FormDef fd, boolean isRecursive) {
        android.device.a.v("importRemember filename:", formId, "FormLoaderTask");
        AppUtils.instance.timer.start("importRemember");
        try {
            if (fd.getInstance() == null) {
                Log.e("FormLoaderTask", "importRemember exit due to fd.getInstance():" + fd.getInstance());
                return;
            }
            File rmbFile = new File(StoragePaths.formDefCachePath + formId + ".formdef_rmb");
            if (rmbFile.exists()) {
                if (fd.getLocalizer() != null) {
                    if (fd.getLocalizer().e == null) {
                        fd.getLocalizer().i();
                    }
                }
                new org.elrovex.form.api.c_2(fd);
                String rmbPath = StoragePaths.formDefCachePath + formId + ".formdef_rmb";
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
                TreeElement savedRoot = org.elrovex.xform.parse.b_2.K(fileBytes, null).getRoot();
                TreeElement templateRoot = fd.getInstance().getRoot();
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
            e3.printStackTrace();
            File rmbFile2 = new File(android.device.a.l(new StringBuilder(), StoragePaths.formDefCachePath, formId, ".formdef_rmb"));
            if (rmbFile2.exists()) {
                Log.e("FormLoaderTask", "importRemember :" + new String(FileUtils.readFileBytes(new File(rmbFile2.getAbsolutePath()))));
                rmbFile2.delete();
                Log.e("FormLoaderTask", "importRemember delete file:" + rmbFile2.getAbsolutePath());
            }
        }
        AppUtils.instance.timer.end();
    }

    /**
     * Returns true when the "_triggerables.formdef" file derived from the instance path, with its
     * extension removed, does not exist. A path with no '.' throws.
     */
    public static boolean isResetTriggerable(String mInstancePath) {
        String instancePath = mInstancePath.substring(0, mInstancePath.lastIndexOf("."));
        File f2 = new File(android.device.a.f(instancePath, "_triggerables.formdef"));
        boolean ret = !f2.exists();
        android.device.a.x("isResetTriggerable ", "FormLoaderTask", ret);
        return ret;
    }

    /**
     * Loads the symmetric key for the row's form_key and stores it only when it is non-empty, so
     * an empty result keeps the previous key. The cursor and adapter are released on every path. A
     * Throwable other than Exception is rethrown after release. activity must be an Activity.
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
        if (cursor2 != null && !cursor2.isClosed()) {
            cursor2.close();
        }
        fda.release();
        android.device.a.w("loadSymmetricKeyByPath ", formPath2, ", ret:", ret, "FormLoaderTask");
    }

    /**
     * True only when the task flag, the "clear_auto_stamp" preference (default false) and the
     * prompt's autoStamp are all set.
     */
    public final boolean shouldClearAutoStamp(org.elrovex.form.api.d_2 prompt) {
        SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences((Context) this.activity);
        int zeroValue = ServerPreferences.ZERO_VALUE;
        boolean clearAutoStampPref = preferences.getBoolean("clear_auto_stamp", false);
        return this.clearAutoStamp && clearAutoStampPref && prompt.e.autoStamp;
    }

    /**
     * Rebuilds the serialized definition at formDef and then always reads it back through
     * deserializeFormDef. The cached .formdef for formPath is used first. If it is missing, the
     * XML at the instance path plus "org" is used ("a/b.xml" gives "a/b.xmlorg"). If neither
     * exists, formDef is read as it already is. Returns null when parsing yields no definition.
     */
    public final FormDef reInitFormDef(File formDef, String mInstancePath) {
        FormDef fd;
        try {
            Log.i("FormLoaderTask", "reInitFormDef instancePath:" + mInstancePath + ", mFormPath: " + this.formPath);
            File fdCache = null;
            if (!(this.formPath == null || "".equals(this.formPath))) {
                int startIndex = this.formPath.lastIndexOf("/") + 1;
                int endIndex = this.formPath.lastIndexOf(".");
                String formPathWithoutExt = this.formPath.substring(startIndex, endIndex);
                fdCache = new File(StoragePaths.formDefCachePath + formPathWithoutExt + ".formdef");
            }
            if (fdCache == null || !fdCache.exists()) {
                if (mInstancePath != null && new File(mInstancePath.concat("org")).exists()) {
                    File chkFormDefFile = new File(mInstancePath.concat("org"));
                    FormDef fd2 = FormDefParser.parseFormDef(new FileInputStream(chkFormDefFile));
                    if (fd2 == null) {
                        return null;
                    }
                    fd2.setEvaluationContext(new EvaluationContext());
                    writeFormDef(fd2, formDef);
                }
            } else {
                try {
                    // A null result is turned into an exception so an unreadable cache falls back
                    // to reparsing the XML at formPath instead of being copied.
                    if (deserializeFormDef(fdCache) == null) throw new NullPointerException();
                    FileUtils.copyFile(fdCache, formDef);
                } catch (Exception ex) {
                    ex.printStackTrace();
                    Log.i("FormLoaderTask", "reInitFormDef from formpath:" + this.formPath);
                    File chkFormDefFile2 = new File(this.formPath);
                    FormDef fd3 = FormDefParser.parseFormDef(new FileInputStream(chkFormDefFile2));
                    if (fd3 == null) {
                        return null;
                    }
                    fd3.setEvaluationContext(new EvaluationContext());
                    writeFormDef(fd3, formDef);
                }
            }
        } catch (Exception e) {
            // A failure while rebuilding is only printed; the file at formDef is still read and
            // returned below.
            e.printStackTrace();
        }
        fd = deserializeFormDef(formDef);
        Log.i("FormLoaderTask", "reInitFormDef form def :" + mInstancePath + ", ret: " + fd);
        return fd;
    }
}
