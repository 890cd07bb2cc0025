package com.renvorio.doforms.android.services;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Application;
import android.content.Intent;
import android.os.Looper;
import com.google.firebase.FirebaseApp;
import com.google.firebase.FirebaseOptions;
import com.renvorio.doforms.android.TestSupport;
import com.renvorio.doforms.android.activities.NavBarStyleMainActivity;
import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowAlertDialog;

@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class)
public class PushNoticeTest {
    @Rule
    public TestSupport dataCenter = new TestSupport();

    @Test
    public void aPushWithAKindFetchesTheMessagesShowsThemAndReportsThemDelivered() throws Exception {
        dataCenter.write("settings/notifyApp-get.json", "[{\"key\":\"m1\",\"body\":\"Truck 7 is late\"}]");
        Application app = RuntimeEnvironment.getApplication();
        FirebaseApp.initializeApp(app, new FirebaseOptions.Builder().setApplicationId("1:12345:android:1")
                .setGcmSenderId("12345").build(), dataCenter.server.baseUrl());
        NavBarStyleMainActivity main = Robolectric.buildActivity(NavBarStyleMainActivity.class).setup().get();

        Robolectric.buildService(MyFirebaseMessageService.class,
                new Intent().putExtra("from", "12345").putExtra("kind", "notice")).create().startCommand(0, 1);

        File[] delivered = new File(dataCenter.getRoot(), "uploads/client/notifyApp").listFiles();
        assertEquals(1, delivered.length);
        String body = new String(Files.readAllBytes(new File(delivered[0], "body").toPath()), StandardCharsets.UTF_8);
        assertTrue(body, body.contains("\"delivered\"") && body.contains("m1"));
        boolean told = false;
        for (Intent sent : shadowOf(app).getBroadcastIntents()) {
            told |= MyFirebaseMessageService.BROADCAST_NOTIFICATION_MESSAGES.equals(sent.getAction());
        }
        assertTrue(told);

        shadowOf(Looper.getMainLooper()).idle();
        AlertDialog shown = (AlertDialog) ShadowAlertDialog.getLatestDialog();
        assertEquals("Truck 7 is late", shadowOf(shown).getMessage().toString());
        shown.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        main.sendBroadcast(new Intent(MyFirebaseMessageService.BROADCAST_NOTIFICATION_MESSAGES));
        shadowOf(Looper.getMainLooper()).idle();
        assertSame(shown, ShadowAlertDialog.getLatestDialog()); // dismissed: not shown again
    }
}
