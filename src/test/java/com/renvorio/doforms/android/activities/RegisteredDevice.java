package com.renvorio.doforms.android.activities;

import android.app.Activity;
import android.app.TabActivity;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Looper;
import android.widget.TabHost;
import com.google.android.play.core.integrity.IntegrityManagerFactory;
import com.renvorio.doforms.android.StartApp;
import com.renvorio.doforms.android.TestSupport;
import com.renvorio.doforms.android.app.App;
import com.renvorio.doforms.android.fragments.PinCheckerFragment;
import com.renvorio.doforms.android.utilities.AppUtils;
import com.renvorio.doforms.android.utilities.KeyStoreCrypto;
import java.io.File;
import org.raltalor.collect.android.database.FileDbAdapter;
import org.robolectric.Robolectric;
import org.robolectric.Shadows;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowNetworkInfo;

/**
 * For the tests of the signed-in jobs: a device signed in (as the sign-in leaves it) to account
 * "acme" of a data-center stand-in on 127.0.0.1 that serves the files of a temporary folder.
 */
public class RegisteredDevice extends TestSupport {
    /** The app on a device whose integrity answer keeps it open (the test's own answer). */
    public static class PassedApp extends App {
        @Override
        public void onCreate() {
            IntegrityManagerFactory.setAnswerForTest(null, -8);
            super.onCreate();
        }

        /** Robolectric ends each test's app here: the next test's app gets the device's own answer again. */
        @Override
        public void onTerminate() {
            IntegrityManagerFactory.setAnswerForTest(null, IntegrityManagerFactory.PLAY_SERVICES_NOT_FOUND);
            super.onTerminate();
        }
    }

    private boolean keyFileFlag;

    @Override
    protected void before() throws Throwable {
        super.before();
        StartApp.prepareDevice();
        // files plain, as the other form tests keep them
        keyFileFlag = KeyStoreCrypto.keyFileFlag;
        KeyStoreCrypto.keyFileFlag = false;
        // on Wi-Fi (Robolectric's default network is a slow mobile one, on which sending waits to be confirmed)
        ConnectivityManager network = context.getSystemService(ConnectivityManager.class);
        Shadows.shadowOf(network).setActiveNetworkInfo(ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED,
                ConnectivityManager.TYPE_WIFI, 0, true, NetworkInfo.State.CONNECTED));
        signIn();
        AppUtils.setMdtAccount(context, "acme");
    }

    @Override
    protected void after() {
        KeyStoreCrypto.keyFileFlag = keyFileFlag;
        // the next test is a new process: the start's and the PIN lock's process-wide flags start over
        StartUpSignUpActivity.launched = false;
        PinCheckerFragment.pinCheckInProgress = false;
        PinCheckerFragment.locked = false;
        IntegrityManagerFactory.setAnswerForTest(null, IntegrityManagerFactory.PLAY_SERVICES_NOT_FOUND);
        super.after();
    }

    /**
     * A record of form Inspections/safety ("Safety check") as the form screen saves it: its XML in a
     * folder of its name under the folder given, and its files row with the status (complete,
     * incomplete, or pending: complete, its send not gone through yet) and the record key.
     */
    public File saveRecord(String folder, String name, String status, String smsKey, String xml) throws Exception {
        File record = write(new File(folder), name + "/" + name + ".xml", xml);
        FileDbAdapter fda = new FileDbAdapter(context);
        fda.open();
        fda.insertFile(record.getPath(), "instance", "pending".equals(status) ? "complete" : status, "Inspections",
                "Inspections", "safety", "Safety check", "Inspections/safety", smsKey);
        if ("pending".equals(status)) {
            fda.updateFileType2(record.getPath(), "pending");
        }
        fda.close2();
        return record;
    }

    /**
     * Opens the main screen on the tab with this tag and starts that tab's screen from the tab's
     * intent, then the inner tab of a tab screen (Robolectric's TabHost keeps the tabs' intents but
     * starts no screen in them); tags name the tab at each level, the current one when missing.
     */
    public static Activity openTab(String... tags) throws Exception {
        Activity screen = Robolectric.buildActivity(NavBarStyleMainActivity.class).setup().get();
        for (int level = 0; screen instanceof TabActivity; level++) {
            TabHost host = ((TabActivity) screen).getTabHost();
            if (level < tags.length) host.setCurrentTabByTag(tags[level]);
            Intent content = Shadows.shadowOf(Shadows.shadowOf(host).getCurrentTabSpec()).getContentAsIntent();
            ActivityController<? extends Activity> tab = Robolectric.buildActivity(Class.forName(
                    content.getComponent().getClassName()).asSubclass(Activity.class), content);
            Shadows.shadowOf(tab.get()).setParent(screen); // hosted in the tab screen, as on a device
            screen = tab.setup().get();
            Shadows.shadowOf(Looper.getMainLooper()).idle();
        }
        return screen;
    }
}
