package paths;

import android.content.Context;
import android.preference.PreferenceManager;

import java.io.File;

/**
 * The app's storage folders, one field per folder. appPath is the root; initSubPaths() derives
 * every sub folder from it. After the move to internal storage (InternalStorageMigrator
 * updatePathsAndFlag, MigrateUtils initSubPaths) the root is the internal files dir, and the
 * instances, dispatch, backup_instances and logcat folders stay on external storage.
 */
public final class StoragePaths {

    /** Internal files dir and external files dir, each with a trailing slash. */
    public static String internalRoot;
    public static String externalRoot;

    public static String appPath;
    public static String formsDir;
    /** The form list and each form's caches: "<form>.formdef", its remembered answers ("_rmb", per-form folder) and ".inixml". */
    public static String formlistDir;
    public static String populateDir;
    public static String hintImageDir;
    public static String mediasDir;
    public static String formDefDir;
    public static String trackingDir;
    public static String geoDir;
    public static String thumbnailDir;
    public static String brandingDir;
    public static String formIconDir;
    public static String reportDir;
    public static String pdfDir;
    public static String filesDir;
    public static String binDir;
    public static String geofenceDir;
    public static String imageViewerDir;
    public static String tmpImagePath;
    public static String instancesDir;
    public static String dispatchDir;
    public static String backupInstancesDir;
    public static String logcatDir;
    public static String startLogPath;

    public static String lookupDir;
    public static String tempDir;
    public static String exportDirectory;
    public static String retrievedFolder;
    public static String printImageFolder;
    public static String autoStampPath;
    public static String actionFilesPath;
    public static String SMS_PATH;
    public static String SIGNATURE_PATH;
    public static String DRAFT_PATH;

    /** Name endings: the logcat files and the backup copy of an instance folder. */
    public static final String logFileSuffix = "_logcat.log";
    public static final String backupSuffix = "_backup";

    /** Extra classes the form loader registers for serialised form definitions (none). */
    public static String[] prototypeClassNames = new String[0];

    private StoragePaths() {
    }

    /**
     * Sets the roots from the context: the internal files dir once the data has moved there (the
     * preference keyed by that path, written by updatePathsAndFlag), else the external files dir.
     */
    public static void init(Context context) {
        File internal = context.getFilesDir();
        File external = context.getExternalFilesDir("");
        if (external == null) {
            external = internal;
        }
        internalRoot = internal.getAbsolutePath() + "/";
        externalRoot = external.getAbsolutePath() + "/";
        boolean migrated = PreferenceManager.getDefaultSharedPreferences(context)
                .contains(internal.getAbsolutePath());
        if (migrated) {
            appPath = internalRoot;
            initSubPaths();
            instancesDir = externalRoot + "instances/";
            retrievedFolder = instancesDir + "retrieved/";
            autoStampPath = instancesDir + "autostamp/";
            DRAFT_PATH = instancesDir + "draft/";
            dispatchDir = externalRoot + "dispatch/";
            backupInstancesDir = externalRoot + "backup_instances/";
            logcatDir = externalRoot + "logcat/";
            startLogPath = externalRoot + "/startlog.txt";
        } else {
            appPath = externalRoot;
            initSubPaths();
        }
    }

    /** Derives every folder from appPath. */
    public static void initSubPaths() {
        formsDir = appPath + "forms/";
        formlistDir = appPath + ".cache/";
        populateDir = appPath + "populate/";
        hintImageDir = appPath + "hintimage/";
        mediasDir = appPath + "medias/";
        formDefDir = appPath + "formdef/";
        trackingDir = appPath + "tracking/";
        geoDir = appPath + "geo/";
        thumbnailDir = appPath + "thumbnail/";
        brandingDir = appPath + "branding/";
        formIconDir = appPath + "formicon/";
        reportDir = appPath + "report/";
        pdfDir = appPath + "pdf/";
        filesDir = appPath + "files/";
        binDir = appPath + "bin/";
        geofenceDir = appPath + "geofence/";
        imageViewerDir = appPath + "imageviewer/";
        tmpImagePath = formlistDir + "tmp.jpg";
        instancesDir = appPath + "instances/";
        dispatchDir = appPath + "dispatch/";
        backupInstancesDir = appPath + "backup_instances/";
        logcatDir = appPath + "logcat/";
        startLogPath = appPath + "/startlog.txt";

        lookupDir = appPath + "lookup/";
        tempDir = appPath + "temp/";
        exportDirectory = appPath + "export/";
        retrievedFolder = instancesDir + "retrieved/";
        printImageFolder = appPath + "printimage/";
        autoStampPath = instancesDir + "autostamp/";
        actionFilesPath = appPath + "actionfiles/";
        SMS_PATH = appPath + "sms/";
        SIGNATURE_PATH = mediasDir + "signature/";
        DRAFT_PATH = instancesDir + "draft/";
    }
}
