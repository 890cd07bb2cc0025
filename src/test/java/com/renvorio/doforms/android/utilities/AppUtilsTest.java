package com.renvorio.doforms.android.utilities;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.app.Application;
import android.content.Context;
import android.database.Cursor;
import android.os.Environment;
import android.preference.PreferenceManager;
import com.sun.net.httpserver.HttpServer;
import java.io.File;
import java.io.FileOutputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.util.concurrent.atomic.AtomicReference;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import org.junit.Before;
import org.raltalor.collect.android.database.FileDbAdapter;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowEnvironment;
import paths.StoragePaths;

@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class)
public class AppUtilsTest {
    private Context context;

    @Before
    public void setUp() {
        context = RuntimeEnvironment.getApplication();
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        StoragePaths.init(context);
        AppUtils.setGlobalContext(context);
    }

    private static void write(File file, String text) throws Exception {
        file.getParentFile().mkdirs();
        try (FileOutputStream out = new FileOutputStream(file)) {
            out.write(text.getBytes(StandardCharsets.UTF_8));
        }
    }

    @Test
    public void fetchFormDownloadsTheFormListedForItsProject() throws Exception {
        HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/form/f1", exchange -> {
            byte[] body = "<h:html/>".getBytes(StandardCharsets.UTF_8);
            exchange.sendResponseHeaders(200, body.length);
            try (OutputStream out = exchange.getResponseBody()) {
                out.write(body);
            }
        });
        server.start();
        try {
            String url = "http://127.0.0.1:" + server.getAddress().getPort() + "/form/f1";
            write(new File(StoragePaths.formlistDir + "formsynclist.xml"),
                    "<forms><form projectName='P' formId='f1' url='" + url + "'/></forms>");

            assertTrue(AppUtils.instance.fetchForm("P", "f1", ""));
            assertEquals("<h:html/>", new String(Files.readAllBytes(new File(StoragePaths.formsDir + "f1.xml").toPath()),
                    StandardCharsets.UTF_8));
            // a form of another project, or one the list does not name, is not fetched
            assertFalse(AppUtils.instance.fetchForm("Q", "f1", ""));
            assertFalse(AppUtils.instance.fetchForm("P", "f2", ""));
        } finally {
            server.stop(0);
        }
    }

    @Test
    public void aSentRecordIsBackedUpWithItsFolder() throws Exception {
        File instance = new File(StoragePaths.instancesDir + "rec_2024-01-01_10-00-00/rec_2024-01-01_10-00-00.xml");
        write(instance, "<data/>");
        write(new File(instance.getParentFile(), "photo.jpg"), "jpg");

        String backup = AppUtils.getBackupPath(instance.getAbsolutePath(), StoragePaths.backupSuffix);

        File copy = new File(StoragePaths.backupInstancesDir + "rec_2024-01-01_10-00-00_backup/rec_2024-01-01_10-00-00.xml");
        assertEquals(copy.getAbsolutePath(), backup);
        assertTrue(new File(copy.getParentFile(), "photo.jpg").exists());
        assertNull(AppUtils.getBackupPath(StoragePaths.instancesDir + "missing/missing.xml", StoragePaths.backupSuffix));
    }

    @Test
    public void mediaLinksInADispatchedRecordTakeTheirDownloadedNames() {
        String link = "https://files.example/serve?blobName=abc123.jpg";
        assertTrue(AppUtils.isMediaFileToRename(link));
        assertEquals("abc123.jpg", AppUtils.getNewMediaFileName(link));
        assertFalse(AppUtils.isMediaFileToRename("abc123.jpg"));
    }
    @Test
    public void aDispatchTheServerFailedToUpdateIsDroppedToDownloadAgain() throws Exception {
        AtomicReference<String> asked = new AtomicReference<>();
        HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/updateDispatchsStatus", exchange -> {
            asked.set(exchange.getRequestURI().getQuery());
            byte[] body = "{\"K1\":\"NG\",\"K2\":\"OK\"}".getBytes(StandardCharsets.UTF_8);
            exchange.sendResponseHeaders(200, body.length);
            try (OutputStream out = exchange.getResponseBody()) {
                out.write(body);
            }
        });
        server.start();
        FileDbAdapter.tablesChecked = false;
        FileDbAdapter fda = new FileDbAdapter(context);
        fda.open();
        try {
            PreferenceManager.getDefaultSharedPreferences(context).edit()
                    .putString("data_center_url", "http://127.0.0.1:" + server.getAddress().getPort()).commit();
            for (String key : new String[] {"K1", "K2"}) {
                File record = new File(StoragePaths.dispatchDir + key + "/" + key + ".xml");
                write(record, "<data/>");
                fda.insertReceivedDispatch(record.getAbsolutePath(), "p", "P", "f", "F", "fk", key);
            }

            AppUtils.instance.getDispatchStatusResult("r1");

            assertEquals("fnID=getResult&reqID=r1", asked.get());
            Cursor failed = fda.queryFilesBySmsKey("K1");
            Cursor kept = fda.queryFilesBySmsKey("K2");
            assertEquals(0, failed.getCount());
            assertEquals(1, kept.getCount());
            failed.close();
            kept.close();
        } finally {
            fda.close2();
            server.stop(0);
        }
    }

    @Test
    @Config(application = com.renvorio.doforms.android.app.App.class)
    public void theAccountCheckAcceptsOnlyTheStoredMobileKeyAndKeepsTheServersSettings() throws Exception {
        AtomicReference<String> answer = new AtomicReference<>("{\"MobileKey\":\"MK1\",\"DemoPaidStatus\":\"1\"}");
        HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/clientMobileSetup", exchange -> {
            byte[] body = answer.get().getBytes(StandardCharsets.UTF_8);
            exchange.sendResponseHeaders(200, body.length);
            try (OutputStream out = exchange.getResponseBody()) {
                out.write(body);
            }
        });
        server.start();
        FileDbAdapter.tablesChecked = false;
        FileDbAdapter fda = new FileDbAdapter(context);
        fda.open();
        try {
            PreferenceManager.getDefaultSharedPreferences(context).edit()
                    .putString("data_center_url", "http://127.0.0.1:" + server.getAddress().getPort()).commit();
            fda.savePodMobileKey("5551234", "1234", "me", "MK1");

            assertEquals(200, AppUtils.instance.checkAccount(context, null));
            assertTrue(AppUtils.is30DaysAccount(context));

            answer.set("{\"MobileKey\":\"MK2\"}");
            assertEquals(900, AppUtils.instance.checkAccount(context, null));
        } finally {
            fda.close2();
            server.stop(0);
        }
    }
}
