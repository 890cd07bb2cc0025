package com.renvorio.doforms.android.activities;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.widget.TabHost;
import com.renvorio.doforms.android.TestSupport;
import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.time.Duration;
import org.json.JSONObject;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.Shadows;
import org.robolectric.annotation.Config;

/** My Info: a user variable the account's sync brought is changed on the device and synchronized to the data center. */
@RunWith(RobolectricTestRunner.class)
@Config(application = RegisteredDevice.PassedApp.class)
public class MyInfoActivityTest {
    @Rule
    public TestSupport dataCenter = new TestSupport();

    /** Signs the device in to the account acme holding these user variables: its answer brings them. */
    private File signInWithVariables(String variables) throws Exception {
        File account = dataCenter.write("accounts/acme.json", "{\"Account\":\"acme\",\"mobileNumber\":\"5551234567\",\"mobilePin\":\"1234\","
                + "\"MobileKey\":\"K-1\",\"userVariables\":[" + variables + "]}");
        TestAccountActivity signIn = Robolectric.buildActivity(TestAccountActivity.class, new Intent()
                .putExtra("phonenumber", "5551234567").putExtra("pin", "1234").putExtra("nickname", "me")).setup().get();
        SignInScreenTest.await(() -> signIn.results != null);
        return account;
    }

    @Test
    public void anEditedVariableIsSentToTheServer() throws Exception {
        File account = signInWithVariables("{\"Caption\":\"Truck\",\"Hint\":\"\",\"DataName\":\"truck\",\"Type\":\"text\",\"ID\":\"v1\","
                + "\"Ask\":\"false\",\"Edit\":\"true\",\"Sync\":\"true\",\"Value\":\"T-1\",\"ValueVersion\":1,\"Index\":0}");

        MyInfoActivity myInfo = (MyInfoActivity) RegisteredDevice.openTab(NavBarStyleMainActivity.TAB_MY_INFO);
        assertEquals(1, myInfo.items.size());
        assertEquals("T-1", myInfo.items.get(0).valueEditText.getText().toString());
        myInfo.items.get(0).valueEditText.setText("T-9");
        myInfo.saveButton.performClick();
        // saved, synchronized, and the main screen back on its home tab
        TabHost tabs = ((NavBarStyleMainActivity) myInfo.getParent()).getTabHost();
        SignInScreenTest.await(() -> {
            Shadows.shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
            return NavBarStyleMainActivity.TAB_FORM.equals(tabs.getCurrentTabTag());
        });
        JSONObject variable = new JSONObject(new String(Files.readAllBytes(account.toPath()), StandardCharsets.UTF_8))
                .getJSONArray("userVariables").getJSONObject(0);
        assertEquals("T-9", variable.getString("Value"));
        assertEquals(2, variable.getInt("ValueVersion"));
    }

    @Test
    public void theMainScreenOpenedFromTheSignInAsksTheBlankVariable() throws Exception {
        signInWithVariables("{\"Caption\":\"Truck\",\"Hint\":\"\",\"DataName\":\"truck\",\"Type\":\"text\",\"ID\":\"v1\","
                + "\"Ask\":\"false\",\"Edit\":\"true\",\"Sync\":\"true\",\"Value\":\"T-1\",\"ValueVersion\":1,\"Index\":0},"
                + "{\"Caption\":\"Badge\",\"Hint\":\"\",\"DataName\":\"badge\",\"Type\":\"text\",\"ID\":\"v2\","
                + "\"Ask\":\"true\",\"Edit\":\"true\",\"Sync\":\"true\",\"Value\":\"\",\"ValueVersion\":1,\"Index\":1}");

        // the sign-in opens the main screen so (DownloadTask): its My Info tab asks the blank variable alone
        NavBarStyleMainActivity main = Robolectric.buildActivity(NavBarStyleMainActivity.class,
                new Intent().putExtra("MyInfoSingleMode", true)).setup().get();
        assertEquals(NavBarStyleMainActivity.TAB_MY_INFO, main.getTabHost().getCurrentTabTag());
        Intent content = Shadows.shadowOf(Shadows.shadowOf(main.getTabHost()).getCurrentTabSpec()).getContentAsIntent();
        org.robolectric.android.controller.ActivityController<MyInfoActivity> tab = Robolectric.buildActivity(MyInfoActivity.class, content);
        Shadows.shadowOf(tab.get()).setParent(main);
        MyInfoActivity myInfo = tab.setup().get();
        assertTrue(myInfo.singleMode);
        assertEquals(View.GONE, myInfo.items.get(0).itemContainer.getVisibility());
        assertEquals(View.VISIBLE, myInfo.items.get(1).itemContainer.getVisibility());
    }

    @Test
    public void theTimePopupsShowTheTimeTheyHold() throws Exception {
        signInWithVariables("{\"Caption\":\"Start\",\"Hint\":\"\",\"DataName\":\"start\",\"Type\":\"time\",\"ID\":\"v1\","
                + "\"Ask\":\"false\",\"Edit\":\"true\",\"Sync\":\"true\",\"Value\":\"\",\"ValueVersion\":1,\"Index\":0}");

        MyInfoActivity myInfo = (MyInfoActivity) RegisteredDevice.openTab(NavBarStyleMainActivity.TAB_MY_INFO);
        // a time shows as a time, a date and time as both
        String time = myInfo.timePopup.dateTimeValue.getText().toString();
        assertTrue(time, time.matches("\\d\\d:\\d\\d.*"));
        String dateTime = myInfo.dateTimePopup.dateTimeValue.getText().toString();
        assertTrue(dateTime, dateTime.matches("\\d\\d/\\d\\d/\\d{4} \\d\\d:\\d\\d.*"));
    }
}
