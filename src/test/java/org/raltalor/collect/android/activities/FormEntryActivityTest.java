package org.raltalor.collect.android.activities;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.os.Environment;
import android.os.Looper;

import java.io.File;
import java.nio.file.Files;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.raltalor.collect.android.database.FileDbAdapter;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowToast;

import com.renvorio.doforms.android.R;
import com.renvorio.doforms.android.app.App;
import com.renvorio.doforms.android.tablet.activities.FormEntryTabletActivity;
import com.renvorio.doforms.android.utilities.KeyStoreCrypto;

import paths.StoragePaths;

/**
 * The record is saved through FormLoaderTask.saveToDisk, encrypted when keyFileFlag is set. Without
 * the key asset (cipher.cp) encryption yields nothing, and the save is reported as failed: no row
 * in the files table, the user told the data was not saved.
 */
@RunWith(RobolectricTestRunner.class)
@Config(application = App.class)
public class FormEntryActivityTest {
    private static final String FORM = "<h:html xmlns='http://www.w3.org/2002/xforms' xmlns:h='http://www.w3.org/1999/xhtml'>"
            + "<h:head><h:title>Note</h:title><model><instance><data id='note'><text/></data></instance>"
            + "<bind nodeset='/data/text' type='string'/></model></h:head>"
            + "<h:body><input ref='/data/text'><label>Text</label></input></h:body></h:html>";

    @Test
    public void anEncryptedSaveWithoutTheKeyAssetIsReportedAsFailed() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        KeyStoreCrypto.keyFileFlag = false;
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        StoragePaths.init(app);
        new File(StoragePaths.formlistDir).mkdirs();
        File form = new File(StoragePaths.formsDir, "note.xml");
        form.getParentFile().mkdirs();
        Files.write(form.toPath(), FORM.getBytes("UTF-8"));
        // a form another screen left open is not this one
        FormEntryActivity.mFormEntryController = null;
        final FormEntryTabletActivity screen = Robolectric.buildActivity(FormEntryTabletActivity.class,
                new Intent(app, FormEntryTabletActivity.class).putExtra("formpath", form.getAbsolutePath())).setup().get();
        for (int i = 0; i < 600 && FormEntryActivity.mFormEntryController == null; i++) {
            Thread.sleep(50);
            shadowOf(Looper.getMainLooper()).idle();
        }

        KeyStoreCrypto.keyFileFlag = true;
        KeyStoreCrypto.cachedInstance = null;
        try {
            screen.saveForm(false);
            for (int i = 0; i < 600 && screen.isSaving; i++) {
                Thread.sleep(50);
                shadowOf(Looper.getMainLooper()).idle();
            }
        } finally {
            KeyStoreCrypto.keyFileFlag = false;
        }
        assertFalse(screen.saved);
        assertEquals(app.getString(R.string.data_saved_error), ShadowToast.getTextOfLatestToast());
        FileDbAdapter fda = new FileDbAdapter(app);
        fda.open();
        assertFalse(fda.hasFileByPath(screen.instancePath));
        fda.close2();
    }
}
