package paths;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Application;
import android.content.Context;
import android.preference.PreferenceManager;
import org.robolectric.RuntimeEnvironment;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class)
public class StoragePathsTest {

    @Test
    public void foldersFollowTheMigrationToInternalStorage() {
        Context context = RuntimeEnvironment.getApplication();
        String internal = context.getFilesDir().getAbsolutePath();

        StoragePaths.init(context);
        assertEquals(StoragePaths.externalRoot, StoragePaths.appPath);
        assertEquals(StoragePaths.appPath + "forms/", StoragePaths.formsDir);
        assertEquals(StoragePaths.formlistDir + "tmp.jpg", StoragePaths.tmpImagePath);

        // after the move only instances, dispatch, backups and logs stay on external storage
        PreferenceManager.getDefaultSharedPreferences(context).edit().putBoolean(internal, true).commit();
        StoragePaths.init(context);
        assertEquals(internal + "/", StoragePaths.appPath);
        assertEquals(internal + "/forms/", StoragePaths.formsDir);
        assertEquals(StoragePaths.externalRoot + "instances/", StoragePaths.instancesDir);
        assertEquals(StoragePaths.externalRoot + "logcat/", StoragePaths.logcatDir);
        assertTrue(StoragePaths.dispatchDir.startsWith(StoragePaths.externalRoot));
    }
}
