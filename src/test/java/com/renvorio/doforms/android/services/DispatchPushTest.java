package com.renvorio.doforms.android.services;

import static org.junit.Assert.assertEquals;

import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.os.Environment;
import com.google.firebase.FirebaseApp;
import com.google.firebase.FirebaseOptions;
import com.renvorio.doforms.android.TestSupport;
import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.time.Duration;
import java.util.List;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.raltalor.collect.android.database.FileDbAdapter;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowStatFs;

/** With push in use (the default), a push without data makes the app download its new jobs at once. */
@RunWith(RobolectricTestRunner.class)
@Config(application = com.renvorio.doforms.android.app.App.class)
public class DispatchPushTest {
    @Rule
    public TestSupport dataCenter = new TestSupport();

    /** The type of the files row of that record key, or null. */
    private static String typeOf(Context context, String key) {
        FileDbAdapter fda = new FileDbAdapter(context);
        fda.openReadOnly();
        Cursor row = fda.queryFilesBySmsKey(key);
        try {
            return row.moveToFirst() ? row.getString(row.getColumnIndexOrThrow("type")) : null;
        } finally {
            row.close();
            fda.release();
        }
    }

    /** A signed-in device that holds the form the jobs are made with. */
    private void signInWithVisitForm() throws Exception {
        dataCenter.write("forms/Jobs/visit.xml", "<h:html><h:head><h:title>Site visit</h:title></h:head></h:html>");
        ShadowStatFs.registerStats(Environment.getExternalStorageDirectory(), 100000, 50000, 50000);
        dataCenter.signIn();
        dataCenter.syncForms();
    }

    /** The data center's push without data (a dispatch push) reaches the app. */
    private void pushWithoutData() {
        FirebaseApp.initializeApp(dataCenter.context, new FirebaseOptions.Builder().setApplicationId("1:12345:android:1")
                .setGcmSenderId("12345").build(), dataCenter.server.baseUrl());
        Robolectric.buildService(MyFirebaseMessageService.class, new Intent().putExtra("from", "12345")).create().startCommand(0, 1);
    }

    /** The data center holds job R-7 (Gate at South, site South) and pushes; the device has downloaded it. */
    private void pushGateJob() throws Exception {
        dataCenter.write("records/R-7.json", "{\"projectId\":\"Jobs\",\"projectName\":\"Jobs\",\"formId\":\"visit\","
                + "\"formName\":\"Site visit\",\"formKey\":\"Jobs/visit\",\"recordName\":\"Gate at South\"}");
        dataCenter.write("records/R-7.xml", "<data id=\"visit\"><site>South</site></data>");
        pushWithoutData();
        TestSupport.waitFor(Duration.ZERO, Duration.ofSeconds(60), () -> "dispatch".equals(typeOf(dataCenter.context, "R-7")));
    }

    @Test
    public void aPushedJobIsDownloadedAndReportedReceived() throws Exception {
        Context context = dataCenter.context;
        signInWithVisitForm();
        pushGateJob();

        assertEquals("dispatch", typeOf(context, "R-7"));
        List<String> statuses = Files.readAllLines(new File(dataCenter.getRoot(), "records/R-7.status").toPath());
        assertEquals("Received", statuses.get(statuses.size() - 1));
        FileDbAdapter fda2 = new FileDbAdapter(context);
        fda2.openReadOnly();
        Cursor job = fda2.queryFilesBySmsKey("R-7");
        assertEquals(1, job.getCount());
        assertEquals("<data id=\"visit\"><site>South</site></data>", new String(Files.readAllBytes(
                new File(job.getString(job.getColumnIndexOrThrow("path"))).toPath()), StandardCharsets.UTF_8));
        job.close();
        fda2.release();
    }

    @Test
    public void aJobTheDeviceCompletedIsNotDownloadedAgain() throws Exception {
        Context context = dataCenter.context;
        signInWithVisitForm();
        for (String id : new String[] {"R-7", "R-8"}) {
            dataCenter.write("records/" + id + ".json", "{\"projectId\":\"Jobs\",\"projectName\":\"Jobs\",\"formId\":\"visit\","
                    + "\"formName\":\"Site visit\",\"formKey\":\"Jobs/visit\",\"recordName\":\"" + id + "\"}");
            dataCenter.write("records/" + id + ".xml", "<data id=\"visit\"><site>South</site></data>");
        }
        dataCenter.write("records/R-7.status", "Received\nViewed\nCompleted\n");
        pushWithoutData();
        TestSupport.waitFor(Duration.ZERO, Duration.ofSeconds(60), () -> "dispatch".equals(typeOf(context, "R-8")));

        assertEquals(null, typeOf(context, "R-7"));
    }

    @Test
    public void aJobTheDataCentersBulkStatusFailedForIsDropped() throws Exception {
        Context context = dataCenter.context;
        signInWithVisitForm();
        pushGateJob();

        // the push of a bulk status request's results: R-7's failed
        dataCenter.write("settings/updateDispatchsStatus-getResult.json", "{\"R-7\":\"NG\"}");
        Robolectric.buildService(MyFirebaseMessageService.class, new Intent().putExtra("from", "12345").putExtra("reqID", "r1"))
                .create().startCommand(0, 1);
        TestSupport.waitFor(Duration.ZERO, Duration.ofSeconds(10), () -> typeOf(context, "R-7") == null);

        assertEquals(null, typeOf(context, "R-7"));
    }
}
