package com.renvorio.doforms.android.activities;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.content.Intent;
import com.renvorio.doforms.android.R;
import com.renvorio.doforms.android.TestSupport;
import com.renvorio.doforms.android.utilities.KeyStoreCrypto;
import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.raltalor.collect.android.activities.InstanceUploaderActivity;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.Shadows;
import org.robolectric.annotation.Config;
import paths.StoragePaths;

/**
 * A record with a photo sent from the send list: the photo goes to the storage URL the data center
 * hands out (/dataview/imageLabel, then a PUT), and the record's XML arrives carrying its blob key.
 * When the data center can't be reached, the record stays waiting in the send list. Records are kept encrypted, as by default.
 */
@RunWith(RobolectricTestRunner.class)
@Config(application = RegisteredDevice.PassedApp.class)
public class SendRecordWithMediaTest {
    @Rule
    public RegisteredDevice device = new RegisteredDevice();

    private final byte[] photo = {(byte) 0xFF, (byte) 0xD8, (byte) 0xFF, (byte) 0xE0, 1, 2, 3, 4, 5, 6, 7, 8};
    private File record;

    private void sendFromTheSendList() throws Exception {
        KeyStoreCrypto.keyFileFlag = true; // records kept encrypted, as by default
        record = device.saveRecord(StoragePaths.instancesDir, "safety_2024-01-01_10-00-00", "pending", "",
                "<data id=\"safety\" encrypt=\"\"><mobilekey>K-1</mobilekey><photo>photo1.jpg</photo></data>");
        KeyStoreCrypto.getInstance().writeHexFile(Files.readAllBytes(record.toPath()), record.getPath());
        Files.write(new File(record.getParentFile(), "photo1.jpg").toPath(), photo);

        Activity send = RegisteredDevice.openTab(NavBarStyleMainActivity.TAB_SEND, "pending");
        send.findViewById(R.id.select_all_button).performClick();
        send.findViewById(R.id.send_now_button).performClick();
        Intent upload = Shadows.shadowOf(send).getNextStartedActivity();
        InstanceUploaderActivity uploader = Robolectric.buildActivity(InstanceUploaderActivity.class, upload).setup().get();
        android.os.AsyncTask<?, ?, ?> task = (android.os.AsyncTask<?, ?, ?>) uploader.onRetainNonConfigurationInstance();
        TestSupport.waitFor(() -> task.getStatus() == android.os.AsyncTask.Status.FINISHED);
    }

    @Test
    public void thePhotoGoesToStorageAndTheRecordCarriesItsKey() throws Exception {
        sendFromTheSendList();
        TestSupport.waitFor(() -> SendPendingRecordTest.pendingCount(device) == 0);

        File[] blobs = new File(device.getRoot(), "uploads/blobs").listFiles();
        assertEquals(1, blobs.length);
        assertArrayEquals(photo, Files.readAllBytes(new File(blobs[0], "photo1.jpg").toPath()));
        boolean carriesKey = false;
        File submissions = new File(device.getRoot(), "uploads/submission");
        for (String part : submissions.list()) {
            File xml = new File(submissions, part + "/" + record.getName());
            carriesKey |= xml.exists() && new String(KeyStoreCrypto.getInstance().decryptXmlFileBytes(xml.getPath()), StandardCharsets.UTF_8)
                    .matches(".*<photo blobKey=\"" + blobs[0].getName() + "\"\\s*>photo1.jpg</photo>.*");
        }
        assertTrue(carriesKey);
        assertTrue(!record.exists());
    }

    @Test
    public void aRecordTheDataCenterDoesNotTakeStaysInTheSendList() throws Exception {
        // the data center's address answers nothing
        java.net.ServerSocket closed = new java.net.ServerSocket(0);
        closed.close();
        android.preference.PreferenceManager.getDefaultSharedPreferences(device.context).edit()
                .putString("data_center_url", "http://127.0.0.1:" + closed.getLocalPort()).commit();
        sendFromTheSendList();

        assertEquals(1, SendPendingRecordTest.pendingCount(device));
        assertTrue(record.exists());
    }
}
