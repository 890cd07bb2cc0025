package org.raltalor.collect.android.widgets;

import static com.renvorio.doforms.android.TestSupport.find;
import static com.renvorio.doforms.android.TestSupport.settle;
import static com.renvorio.doforms.android.TestSupport.waitFor;
import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.content.ComponentName;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Environment;
import android.provider.MediaStore;
import com.renvorio.doforms.android.R;
import com.renvorio.doforms.android.TestSupport;
import com.renvorio.doforms.android.activities.RegisteredDevice;
import com.renvorio.doforms.android.tablet.activities.FormEntryTabletActivity;
import com.renvorio.doforms.android.utilities.KeyStoreCrypto;
import java.io.File;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.raltalor.collect.android.activities.FormEntryActivity;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowEnvironment;
import paths.StoragePaths;

/**
 * A photo question that names a camera app (cameraApp, by the app's name as ExternalAppLauncher
 * knows it): the capture goes to that app when the device has it.
 */
@RunWith(RobolectricTestRunner.class)
@Config(application = RegisteredDevice.PassedApp.class)
public class CameraAppTest {
    private static final String FORM = "<h:html xmlns='http://www.w3.org/2002/xforms' xmlns:h='http://www.w3.org/1999/xhtml'>"
            + "<h:head><h:title>Site</h:title><model><instance><data id='site'><photo/></data></instance>"
            + "<bind nodeset='/data/photo' type='binary'/></model></h:head>"
            + "<h:body><upload ref='/data/photo' mediatype='image/*' cameraApp='Open Camera'><label>Photo</label></upload></h:body></h:html>";

    @Test
    public void thePhotoIsTakenWithTheCameraAppTheQuestionNames() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        // the device has that camera app
        ComponentName camera = new ComponentName("net.sourceforge.opencamera", "net.sourceforge.opencamera.MainActivity");
        shadowOf(app.getPackageManager()).installPackage(new android.content.pm.PackageInfo() {{ packageName = camera.getPackageName(); }});
        shadowOf(app.getPackageManager()).addActivityIfNotPresent(camera);
        IntentFilter capture = new IntentFilter(MediaStore.ACTION_IMAGE_CAPTURE);
        capture.addCategory(Intent.CATEGORY_DEFAULT);
        shadowOf(app.getPackageManager()).addIntentFilterForActivity(camera, capture);
        shadowOf(app).grantPermissions(Manifest.permission.CAMERA, Manifest.permission.WRITE_EXTERNAL_STORAGE);
        KeyStoreCrypto.keyFileFlag = false;
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        StoragePaths.init(app);
        new File(StoragePaths.formlistDir).mkdirs();
        File form = TestSupport.write(new File(StoragePaths.formsDir), "site.xml", FORM);
        FormEntryActivity.mFormEntryController = null;
        FormEntryTabletActivity screen = Robolectric.buildActivity(FormEntryTabletActivity.class, new Intent(app, FormEntryTabletActivity.class)
                .putExtra("formpath", form.getAbsolutePath()).putExtra("form_name", "site")).setup().get();
        waitFor(() -> FormEntryActivity.mFormEntryController != null && find(screen.getWindow().getDecorView(), v -> v.getId() == R.id.capture) != null);

        find(screen.getWindow().getDecorView(), v -> v.getId() == R.id.capture).performClick();
        settle(screen);
        ShadowActivity.IntentForResult started = shadowOf(screen).getNextStartedActivityForResult();
        assertEquals(MediaStore.ACTION_IMAGE_CAPTURE, started.intent.getAction());
        assertEquals(camera.getPackageName(), started.intent.getPackage());
    }
}
