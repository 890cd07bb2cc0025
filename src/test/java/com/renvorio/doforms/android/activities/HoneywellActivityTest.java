package com.renvorio.doforms.android.activities;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import java.io.File;
import java.nio.file.Files;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowLooper;

@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class)
public class HoneywellActivityTest {
    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    @Test
    public void theScannersReadIsReturnedToTheCaller() throws Exception {
        File scans = tmp.newFile("scans.txt");
        Files.write(scans.toPath(), "0012345678905\n".getBytes());
        System.setProperty("honeywell.scan.file", scans.getPath());
        org.robolectric.shadows.ShadowBuild.setManufacturer("Honeywell");
        try {
            HoneywellActivity activity = Robolectric.buildActivity(HoneywellActivity.class).setup().get();
            ShadowLooper.idleMainLooper();

            assertTrue(activity.isFinishing());
            assertEquals(Activity.RESULT_OK, shadowOf(activity).getResultCode());
            assertEquals("0012345678905", shadowOf(activity).getResultIntent().getStringExtra("SCAN_RESULT"));
        } finally {
            System.clearProperty("honeywell.scan.file");
        }
    }

    /** The user cancels before the scanner service has answered: no reader is created and claimed after the screen has gone. */
    @Test
    public void aScreenCancelledBeforeTheScannerAnswersClaimsNoReader() throws Exception {
        org.robolectric.shadows.ShadowBuild.setManufacturer("Honeywell");
        org.robolectric.android.controller.ActivityController<HoneywellActivity> screen =
                Robolectric.buildActivity(HoneywellActivity.class).create().start().resume();
        HoneywellActivity activity = screen.get();
        activity.finish();
        screen.pause().stop().destroy();
        ShadowLooper.idleMainLooper();

        org.junit.Assert.assertNull(activity.barcodeReader);
        org.junit.Assert.assertNull(activity.aidcManager);
    }
}
