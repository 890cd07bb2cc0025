package org.raltalor.collect.android.database;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.Application;
import android.content.Context;
import android.database.Cursor;

import java.io.File;
import java.nio.file.Files;

import org.robolectric.RuntimeEnvironment;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

/** The app database: schema made on open, file rows checked without being removed. */
@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class)
public class FileDbAdapterTest {
    private FileDbAdapter fda;

    @Before
    public void open() {
        Context context = RuntimeEnvironment.getApplication();
        FileDbAdapter.tablesChecked = false;
        fda = new FileDbAdapter(context);
        fda.open();
    }

    @After
    public void close() {
        fda.close2();
    }

    @Test
    public void openCreatesEveryTableWithTheColumnsTheCodeWrites() {
        for (String table : new String[] {"files", "mobile", "notices", "send_log", "status_to_gps", "dispatch_status",
                "enter_geofence", "exited_geofence", "geofence_pending_record", "stripe_checkout", "modify_data"}) {
            assertTrue(table, fda.isTableExists(table));
        }
        assertTrue(fda.columnsExist("dispatch_status", new String[] {"file_id", "form_name", "arg_value"}));
        long id = fda.insertDispatchStatus("/i/a.xml", "a", "rk1", "s", "f", "m", "ss", "cs", "form", "arg");
        fda.updateDispatchStatusFileId(id, 7L);
        Cursor c = fda.getDispatchStatusDataList(7L);
        assertEquals(1, c.getCount());
        assertEquals("rk1", c.getString(c.getColumnIndex("record_key")));
        c.close();
        fda.deleteDispatchStatusDataByFileId(7L);
        c = fda.getDispatchStatusDataList(7L);
        assertEquals(0, c.getCount());
        c.close();
    }

    @Test
    public void hasFileChecksWithoutDeletingAndDeleteRemoves() throws Exception {
        File xml = new File(RuntimeEnvironment.getApplication().getFilesDir(), "b.xml");
        Files.write(xml.toPath(), "<data/>".getBytes());
        String path = xml.getAbsolutePath();
        long id = fda.insertFile(path, "instance", FileDbAdapter.statusSaved, "p", "P", "f", "F", "k", null);
        assertTrue(id > 0);
        assertTrue(fda.hasFileByPath(path));
        assertTrue(fda.hasFileByPath(path));
        assertTrue(fda.hasFileById(id));
        assertTrue(fda.hasFileById(id));
        assertTrue(fda.deleteFile(id));
        assertFalse(fda.hasFileById(id));
        assertFalse(fda.hasFileByPath(path));
    }
    @Test
    public void savedInstanceRowIsFoundByPathAndTakesANewStatus() throws Exception {
        File xml = new File(RuntimeEnvironment.getApplication().getFilesDir(), "c.xml");
        Files.write(xml.toPath(), "<data><q>1</q></data>".getBytes());
        String path = xml.getAbsolutePath();
        // the form screen's save: a new instance gets a row, a known one a new status
        assertFalse(fda.hasFileByPath(path));
        fda.insertFile(path, "instance", FileDbAdapter.statusSaved, "p", "P", "f", "F", "k", null);
        assertTrue(fda.hasFileByPath(path));
        assertTrue(fda.updateFileStatus(path, "complete", "K1"));
        Cursor c = fda.queryFileDetails(path, null);
        assertEquals(1, c.getCount());
        assertEquals("complete", c.getString(c.getColumnIndex("status")));
        assertEquals("K1", c.getString(c.getColumnIndex("sms_key")));
        assertEquals("instance", c.getString(c.getColumnIndex("type")));
        c.close();
    }
}
