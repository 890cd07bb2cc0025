package org.raltalor.collect.android.tasks;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.content.Context;
import android.os.Environment;

import java.io.File;
import java.io.FileOutputStream;
import java.nio.file.Files;
import java.util.HashMap;
import java.util.Map;

import org.elrovex.core.model.FormIndex;
import org.elrovex.core.model.data.LongData;
import org.elrovex.core.model.data.StringData;
import org.elrovex.core.model.instance.TreeElement;
import org.elrovex.form.api.FormEntryController;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.raltalor.collect.android.database.FileDbAdapter;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowEnvironment;

import com.renvorio.doforms.android.app.App;
import com.renvorio.doforms.android.utilities.KeyStoreCrypto;

import paths.StoragePaths;
import app.upload.ResultCallback;
import serialization.FormSerializer;

/** A form opened through FormLoaderTask, answered, saved (instance XML + files row) and opened again. */
@RunWith(RobolectricTestRunner.class)
@Config(application = App.class)
public class FormLoaderTaskTest {
    private static final String FORM = "<h:html xmlns='http://www.w3.org/2002/xforms' xmlns:h='http://www.w3.org/1999/xhtml'>"
            + "<h:head><h:title>Visit</h:title><model><instance><data id='visit'><name/><age/></data></instance>"
            + "<bind nodeset='/data/name' type='string'/><bind nodeset='/data/age' type='int'/></model></h:head>"
            + "<h:body><input ref='/data/name'><label>Name</label></input>"
            + "<input ref='/data/age'><label>Age</label></input></h:body></h:html>";

    private static Map<String, FormIndex> questions(FormEntryController fc) {
        Map<String, FormIndex> idx = new HashMap<String, FormIndex>();
        fc.jumpToIndex(FormIndex.createBeginningOfFormIndex());
        int event;
        while ((event = fc.stepToNextEvent()) != FormEntryController.EVENT_END_OF_FORM) {
            if (event == FormEntryController.EVENT_QUESTION) {
                FormIndex i = fc.getModel().getCurrentIndex();
                idx.put(i.getReference().getNameLast(), i);
            }
        }
        return idx;
    }

    /** The form screen: the task's listener and the context it opens the database with. */
    public static class Screen extends Activity implements ResultCallback {
        Object result;

        public void onResult(Object result) {
            this.result = result;
        }
    }

    private static FormEntryController load(Screen screen, String formPath, String instancePath) {
        FormLoaderTask task = new FormLoaderTask();
        task.setFormLoaderListener(screen);
        Object result = task.loadForm(formPath, instancePath);
        if (result instanceof Throwable) {
            throw new AssertionError("load failed", (Throwable) result);
        }
        assertTrue("loader result: " + result, result instanceof FormEntryController);
        return (FormEntryController) result;
    }

    @Test
    public void formIsOpenedAnsweredSavedAndReopenedWithItsAnswers() throws Exception {
        Screen screen = Robolectric.buildActivity(Screen.class).setup().get();
        Context context = screen;
        // Robolectric has no Android key store: the form caches are written unencrypted
        KeyStoreCrypto.keyFileFlag = false;
        // a device whose storage is mounted (the form folders live there)
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        StoragePaths.init(context);
        File form = new File(StoragePaths.formsDir, "visit.xml");
        form.getParentFile().mkdirs();
        Files.write(form.toPath(), FORM.getBytes("UTF-8"));

        FormEntryController fc = load(screen, form.getAbsolutePath(), null);
        Map<String, FormIndex> idx = questions(fc);
        assertEquals(FormEntryController.ANSWER_OK, fc.answerQuestion(idx.get("name"), new StringData("Ann")));
        assertEquals(FormEntryController.ANSWER_OK, fc.answerQuestion(idx.get("age"), new LongData(30)));

        // save as the form screen does: the instance XML, then its files row
        File instance = new File(StoragePaths.instancesDir, "visit_1/visit_1.xml");
        instance.getParentFile().mkdirs();
        byte[] xml = new FormSerializer().createSerializedPayload(fc.getModel().getFormDef().getInstance()).data;
        FileOutputStream out = new FileOutputStream(instance);
        out.write(xml);
        out.close();
        FileDbAdapter fda = new FileDbAdapter(context);
        fda.open();
        fda.insertFile(instance.getAbsolutePath(), "instance", FileDbAdapter.statusSaved, "p1", "Project", "visit", "Visit", "k1", null);
        assertTrue(fda.hasFileByPath(instance.getAbsolutePath()));
        fda.close2();

        // the first reopen builds the form definition kept beside the instance, the second reads it
        for (int i = 0; i < 2; i++) {
            FormEntryController again = load(screen, form.getAbsolutePath(), instance.getAbsolutePath());
            TreeElement root = again.getModel().getFormDef().getInstance().getRoot();
            assertEquals("Ann", root.getChild("name", 0).getValue().getDisplayText());
            assertEquals("30", root.getChild("age", 0).getValue().getDisplayText());
        }
        assertTrue(new File(StoragePaths.instancesDir, "visit_1/visit_1.formdef").exists());
        assertTrue(new File(StoragePaths.formlistDir, "visit.formdef").exists());
    }
}
