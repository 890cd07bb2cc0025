package com.renvorio.doforms.android.services;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.os.Looper;
import com.google.firebase.FirebaseApp;
import com.google.firebase.FirebaseOptions;
import com.renvorio.doforms.android.TestSupport;
import com.renvorio.doforms.android.activities.StripeStatusSyncActivity;
import com.renvorio.doforms.android.activities.RegisteredDevice;
import com.renvorio.doforms.android.utilities.ActivityTracker;
import com.renvorio.doforms.android.utilities.AppUtils;
import com.renvorio.doforms.android.utilities.KeyStoreCrypto;
import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.time.Duration;
import java.util.LinkedHashMap;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.raltalor.collect.android.database.FileDbAdapter;
import org.raltalor.collect.android.tasks.InstanceUploaderTask;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import paths.StoragePaths;

/**
 * A checkout's payment status pushed by the payment service is kept, the sync screen writes it into the
 * saved record through its form (the Payment node and the fields its configuration names), and the record
 * sent afterwards carries it.
 */
@RunWith(RobolectricTestRunner.class)
@Config(application = RegisteredDevice.PassedApp.class)
public class StripeCheckoutPushTest {
    private static final String FORM = "<h:html xmlns='http://www.w3.org/2002/xforms' xmlns:h='http://www.w3.org/1999/xhtml'>"
            + "<h:head><h:title>Order</h:title><model><instance><data id='order'><mobilekey/><pay/><paid_total/></data></instance>"
            + "<bind nodeset='/data/pay' type='string'/><bind nodeset='/data/paid_total' type='decimal'/></model></h:head>"
            + "<h:body><input ref='/data/pay' actionParamText='{&quot;returnedFromStripe&quot;:{&quot;total&quot;:&quot;../paid_total&quot;}}'>"
            + "<label>Pay</label></input><input ref='/data/paid_total'><label>Paid</label></input></h:body></h:html>";

    @Rule
    public TestSupport dataCenter = new TestSupport();

    @Test
    public void aPaidPushReachesTheSentRecord() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        // the screen tracker is this test's application's (a new process per start)
        ActivityTracker.instance = null;
        ActivityTracker.register(app);
        FirebaseApp.initializeApp(app, new FirebaseOptions.Builder().setApplicationId("1:12345:android:1")
                .setGcmSenderId("12345").build(), dataCenter.server.baseUrl());
        KeyStoreCrypto.keyFileFlag = false;
        new File(StoragePaths.formlistDir).mkdirs();
        File form = TestSupport.write(new File(StoragePaths.formsDir), "order.xml", FORM);
        File record = TestSupport.write(new File(StoragePaths.instancesDir), "order_2026-03-01_10-00-00/order_2026-03-01_10-00-00.xml",
                "<data id=\"order\"><mobilekey>K-1</mobilekey><pay id=\"cs_test_1\">open</pay><paid_total/></data>");
        // the checkout session the record started, unpaid
        dataCenter.signIn();
        FileDbAdapter fda = new FileDbAdapter(app);
        fda.open();
        fda.createStripeCheckoutTable();
        LinkedHashMap<String, Object> checkout = new LinkedHashMap<>();
        checkout.put("session_id", "cs_test_1");
        checkout.put("form_key", "F-1");
        checkout.put("data_name", "pay");
        checkout.put("instance_path", record.getAbsolutePath());
        checkout.put("currency", "usd");
        checkout.put("status", "open");
        checkout.put("payment_status", "unpaid");
        fda.insertStripeCheckout(checkout);
        fda.insertFile2(form.getAbsolutePath(), "form", "", "P-1", "Sales", "order", "Order", "F-1", "");
        fda.insertFile2(record.getAbsolutePath(), "instance", "complete", "P-1", "Sales", "order", "Order", "F-1", "");
        fda.close2();

        // the user is in the app when the push comes
        Robolectric.buildActivity(Activity.class).setup();
        Robolectric.buildService(MyFirebaseMessageService.class, new Intent().putExtra("from", "12345")
                .putExtra("type", "stripe.checkout.updated").putExtra("sessionId", "cs_test_1")
                .putExtra("checkoutStatus", "complete").putExtra("paymentStatus", "paid")
                .putExtra("total", "1250").putExtra("currency", "usd")).create().startCommand(0, 1);

        shadowOf(Looper.getMainLooper()).idle();
        Intent sync = shadowOf(app).getNextStartedActivity();
        assertEquals(StripeStatusSyncActivity.class.getName(), sync.getComponent().getClassName());
        StripeStatusSyncActivity screen = Robolectric.buildActivity(StripeStatusSyncActivity.class, sync).setup().get();
        TestSupport.waitFor(Duration.ZERO, screen::isFinishing);
        assertTrue(screen.appliedPaths.contains(record.getAbsolutePath()));
        fda = new FileDbAdapter(app);
        fda.open();
        assertEquals(0, fda.getStripeCheckouts().size());
        fda.close2();

        InstanceUploaderTask uploader = new InstanceUploaderTask();
        uploader.context = app;
        uploader.sUrl = AppUtils.getDataCenterUrl(app) + "/submission";
        String key = ((String[]) uploader.uploadInstances(record.getAbsolutePath()).get(0))[2];
        String sent = new String(Files.readAllBytes(new File(dataCenter.getRoot(), "uploads/submission/" + key + "/"
                + record.getName()).toPath()), StandardCharsets.UTF_8);
        assertTrue(sent, sent.contains("<pay id=\"cs_test_1\">paid</pay>") && sent.contains("<paid_total>12.5</paid_total>"));
    }
}
