/*
 * Moves the app's working folders from the app-specific external files directory into the internal
 * files directory, keeping a zipped backup and a stage marker so a failed run can be rolled back.
 * migrateToInternalStorage drives the run. It copies every top-level entry except the excluded
 * folders and checks each copy by size. It then zips those sources together with shared_prefs and
 * the database directory, and rewrites stored paths in database records and in every preferences
 * file. After committing, it deletes the sources and repoints the StoragePaths fields. If it fails
 * after the backup exists, the zip is unpacked over the live locations and StoragePaths is pointed
 * back at external storage.
 */
package com.renvorio.doforms.android.utilities;

import android.content.Context;
import android.content.ContextWrapper;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.os.Build;
import android.preference.PreferenceManager;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.FileWriter;
import java.io.IOException;
import java.nio.file.Files;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.Locale;
import java.util.Map;
import java.util.Vector;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;
import java.util.zip.ZipOutputStream;

import org.raltalor.collect.android.database.FileDbAdapter;
import paths.StoragePaths;
import org.raltalor.collect.android.utilities.FileUtils;

public class MigrateUtils
{
    private static final String TAG = MigrateUtils.class.getSimpleName();
    /**
     * backupRoot holds the timestamped backup zips and stage.txt. tempBackup is the scratch folder
     * where files are staged before zipping and unpacked before restoring.
     */
    private final File backupRoot, tempBackup;
    private final Context context;
    File externalDir, internalDir;
    private static final String KEY_STAGE = "_stage";

    /**
     * The stage name is stored as text in stage.txt. migrateToInternalStorage writes these values
     * in declaration order as it passes each step, so the last one written shows how far a run
     * got. NOT_ENOUGH_MEMORY and DELETE_DEST_FOLDERS are written only when a run stops early. NONE
     * is never written; getStage returns it when no readable stage exists.
     */
    public enum Stage {
        NONE,
        NOT_ENOUGH_MEMORY,
        COPY_TO_INTERNAL ,
        BACKUP ,
        UPDATE_RECORD_PATH,
        REPLACE_PREFS_WITH_NEW_PATH,
        COMMIT_PREFS ,
        COMMIT_DB ,
        DELETE_SRC_FOLDERS ,
        UPDATE_APP_PATH_AND_MIGRATED_FLAG,
        DELETE_DEST_FOLDERS ,
        DONE
    }

    /**
     * Log.init runs first so every later message also reaches the log file. backupRoot is created
     * here because setStage writes into it without creating it. tempBackup is created later, by
     * backupPrefsAndDB.
     */
    public MigrateUtils(Context ctx)
    {
        Log.init(ctx);
        this.context = ctx;
        // The empty type argument gives the root of the app's external files directory rather than
        // a named subfolder.
        externalDir = (new ContextWrapper(context)).getExternalFilesDir("");
        internalDir = context.getFilesDir();
        backupRoot = new File(context.getFilesDir(), "backup");
        tempBackup = new File(context.getFilesDir(), "backup_temp");
        if (!backupRoot.exists()) {
            backupRoot.mkdirs();
        }
    }

    /**
     * One entry is subtracted to leave out stage.txt, which shares the folder with the zips. For
     * example, five zips plus stage.txt give 6 - 1 = 5, which meets the limit, so the result is
     * true.
     */
    public boolean hasMaximumBackup(){
        final boolean b =  backupRoot.exists() && backupRoot.listFiles() != null &&
                backupRoot.listFiles().length - 1 >= 5;

        Log.i(TAG, "hasMaximumBackup backup size:"+(backupRoot.listFiles().length -1)+" > 5 backups");
        return b;
    }

    /**
     * srcFiles are the external entries that were just copied to internal storage. Returns the
     * zip's file name relative to backupRoot, or null when space is short or any step throws.
     */
    public String backupPrefsAndDB(Vector<File> srcFiles){
        String backedZipFileName = null;
        try{
            // Both the staged copy in tempBackup and the zip land on internal storage. For
            // example, a 300 MB estimate requires more than 600 MB free, because hasEnoughStorage
            // uses a strict comparison.
            final long requiredMMSize = estimateBackupSize() * 2;
            if (!hasEnoughStorage(requiredMMSize)){
                Log.i(TAG, "backupPrefsAndDB Not enough space to backup, required(*2):" + FileUtils.formatFileSize(requiredMMSize));
                return null;
            }

            FileUtils.ensureDirectory(tempBackup + "/files");
            for (File f : srcFiles) {
                Log.i(TAG, "backupPrefsAndDB "+ f);

                // Each entry is kept under files/<name>, so restorePrefsAndDB can copy the whole
                // files folder straight back into the external files directory.
                FileUtils.copyFileTree(f, new File(tempBackup, "files/" + f.getName()));
            }

            FileUtils.copyFileTree(new File(context.getApplicationInfo().dataDir, "shared_prefs"),
                    new File(tempBackup, "prefs"));
            Log.i(TAG, "backupPrefsAndDB "+ new File(context.getApplicationInfo().dataDir, "shared_prefs"));

            FileUtils.copyFileTree(context.getDatabasePath(FileDbAdapter.DATABASE_NAME).getParentFile(),
                    new File(tempBackup, "databases"));
            Log.i(TAG, "backupPrefsAndDB "+ context.getDatabasePath(FileDbAdapter.DATABASE_NAME).getParentFile());

            // Names have one-second resolution and sort by time, for example
            // backup_<date>_<hh-mm-ss>.zip.
            String timeStamp = (new SimpleDateFormat("yyyy-MM-dd_HH-mm-ss")).format(Calendar.getInstance().getTime());
            File zipFile = new File(backupRoot, "backup_" + timeStamp + ".zip");
            // The zip is written before tempBackup is emptied. clearDirectory keeps the tempBackup
            // folder itself for the next run.
            zipFolder(tempBackup, zipFile);
            backedZipFileName = zipFile .getName();

            clearDirectory(tempBackup);
            Log.i(TAG, "backupPrefsAndDB successfully ZIP: "+ zipFile +", size:"+ FileUtils.formatFileSize(zipFile.length()));

        }catch (Exception ex) {
            ex.printStackTrace();
            Log.i(TAG, "backupPrefsAndDB Failed backup: "+ ex.getMessage());
        }
        return backedZipFileName;
    }

    /**
     * Overwrites the external files directory, shared_prefs and the database directory from the
     * named zip. Returns true only if all three copies finish without throwing, and false when the
     * zip is missing.
     */
    public boolean restorePrefsAndDB(String backedZipFileName){
        boolean bSuccess = false;
        try {
            final File zipFile = new File(backupRoot, backedZipFileName);
            if (zipFile.exists() == false){
                Log.i(TAG, "restorePrefsAndDB Not found " + zipFile.getAbsolutePath());
                return bSuccess;
            }
            // Emptying the scratch folder first keeps leftovers from an earlier backup or restore
            // out of the restored tree.
            clearDirectory(tempBackup);
            unzip(zipFile, tempBackup);
            Log.i(TAG, "restorePrefsAndDB unzipped " + zipFile.getAbsolutePath());

            ContextWrapper wrapper = new ContextWrapper(context);
            wrapper.getExternalFilesDir("").getAbsolutePath();
            FileUtils.copyFileTree(new File(tempBackup, "files"), wrapper.getExternalFilesDir(""));
            Log.i(TAG, "restorePrefsAndDB copyFolder "+ new File(tempBackup, "files"));

            FileUtils.copyFileTree(new File(tempBackup, "prefs"), new File(context.getApplicationInfo().dataDir, "shared_prefs"));
            Log.i(TAG, "restorePrefsAndDB copyFolder "+ new File(tempBackup, "prefs"));

            FileUtils.copyFileTree(new File(tempBackup, "databases"), context.getDatabasePath(FileDbAdapter.DATABASE_NAME).getParentFile());
            Log.i(TAG, "restorePrefsAndDB copyFolder "+ new File(tempBackup, "databases"));
            bSuccess = true;
            Log.i(TAG, "restorePrefsAndDB successfully");
        }catch (Exception ex){
            ex.printStackTrace();
            Log.i(TAG, "restorePrefsAndDB Failed backup: "+ ex.getMessage());
        }
        return bSuccess;
    }

    /**
     * Depth-first: a folder's children are removed before the folder itself, because deleting a
     * non-empty directory fails. The root passed in is kept, and a failed deletion is logged, not
     * thrown.
     */
    private void clearDirectory(File droot){
        Log.i(TAG, "clearDirectory "+ droot.getAbsolutePath());
        if (!droot.exists()){
            return;
        }
        for (File f : droot.listFiles()) {
            if (f.isDirectory()) {
                clearDirectory(f);
            }
            if (!f.delete()){
                Log.i(TAG, "clearDirectory failed "+ f.getAbsolutePath());
            }else{
                Log.i(TAG, "clearDirectory success "+ f.getAbsolutePath());
            }

        }
    }

    /**
     * Closing the stream in try-with-resources finishes the archive. Without the close, the zip
     * would be incomplete.
     */
    private void zipFolder(File srcFolder, File destZipFile) throws IOException {
        try(ZipOutputStream zip = new ZipOutputStream(new FileOutputStream(destZipFile))) {
            zipFile(srcFolder, srcFolder, zip);
        }
    }

    /**
     * Entry names are relative to root. For example, tempBackup/prefs/a.xml becomes prefs/a.xml.
     * Folders produce no entries of their own, so empty folders are not stored. A hidden file or
     * folder is skipped with all its contents, so a folder such as .cache under files/ is left out
     * of the zip.
     */
    private void zipFile(File root, File fileOrFolder, ZipOutputStream zip) throws IOException {
        if (fileOrFolder.isHidden()) {
            return;
        }
        final String rootUri = root.toURI().relativize(fileOrFolder.toURI()).getPath();
        if (fileOrFolder.isDirectory()) {
            for (File file : fileOrFolder.listFiles()) {
                zipFile(root, file, zip);
            }
        } else {
            try (FileInputStream fi = new FileInputStream(fileOrFolder)) {
                ZipEntry ze = new ZipEntry(rootUri);
                zip.putNextEntry(ze);
                byte[] buffer = new byte[4096];
                int len;
                // read returns -1 only at end of stream, and the buffer is never empty, so the
                // loop ends exactly at end of file.
                while ((len = fi.read(buffer)) >= 0) {
                    zip.write(buffer, 0, len);
                }
            }
        }
    }

    /**
     * Rebuilds the tree under targetDirectory from the entry names. Parent folders are created for
     * each file, because zipFile writes no directory entries.
     */
    private void unzip(File zipFile, File targetDirectory) throws IOException {
        try(ZipInputStream zipInput = new ZipInputStream(new FileInputStream(zipFile))) {
            ZipEntry entry;
            while ((entry = zipInput.getNextEntry()) != null) {
                File destinationFile = new File(targetDirectory, entry.getName());
                if (entry.isDirectory()) {
                    destinationFile.mkdirs();
                } else {
                    destinationFile.getParentFile().mkdirs();
                    try(FileOutputStream fout = new FileOutputStream(destinationFile)) {
                        byte[] buffer = new byte[4096];
                        int length;
                        while ((length = zipInput.read(buffer)) > 0) {
                            fout.write(buffer, 0, length);
                        }
                    }
                }
                zipInput.closeEntry();
            }
        }
    }

    /**
     * Sums every top-level entry of the external directory, subtracts the excluded folders counted
     * in that sum, then adds shared_prefs and the length of the named database file. For example,
     * 500 MB external with 200 MB excluded, 1 MB of prefs and a 4 MB database gives 305 MB.
     */
    public long estimateBackupSize(){
        long ret = 0;
        for (File f : externalDir.listFiles()){
            ret += FileUtils.getFolderSize(f);
        }
        ret -= getExcludedSize();
        ret += FileUtils.getFolderSize(new File(context.getApplicationInfo().dataDir, "shared_prefs"));
        ret += context.getDatabasePath(FileDbAdapter.DATABASE_NAME).length();
        Log.i(TAG, "estimateBackupSize "+ FileUtils.formatFileSize(ret));
        return ret;
    }

    /**
     * Strictly greater, so free space exactly equal to the requirement fails.
     */
    private boolean hasEnoughStorage(long requiredMMSize){
        final long availableMMSize = FileUtils.getAvailableInternalStorage(context);
        return availableMMSize > requiredMMSize;
    }

    /**
     * These four external folders are never moved. initSubPaths keeps pointing them at external
     * storage, and every rewrite step skips paths that match them.
     */
    public String[] getExcludedPaths(){
        String EXTERNAL = externalDir.getAbsolutePath();
        return new String[]{
            EXTERNAL + "/instances",
            EXTERNAL + "/dispatch",
            EXTERNAL + "/backup_instances",
            EXTERNAL + "/logcat"
        };
    }

    public long getExcludedSize(){
        long ret = 0;
        String[] excluedPaths = getExcludedPaths();
        for (String p : excluedPaths){
            long sz = FileUtils.getFolderSize(new File(p));
            ret += sz;
            Log.i(TAG, "getExcludedSize "+ FileUtils.formatFileSize(sz) +" of file:"+p);
        }
        Log.i(TAG, "getExcludedSize ret:"+ FileUtils.formatFileSize(ret));
        return ret;
    }

    /**
     * True when there is no mobile key, or when the default preferences contain a key equal to the
     * internal directory path. updatePathsAndFlag writes that key. Only the key's presence is
     * checked, not its boolean value. For example, an empty mobile key gives true whether or not a
     * migration ran. The log masks the key value.
     */
    public boolean isMigratedOrLoggedIn(){

        final String mobileKey  = AppUtils.getInstance().getMobileKey(context);
        final String internalDirStr = internalDir.getAbsolutePath();
        final boolean migrated = PreferenceManager.getDefaultSharedPreferences(context).contains(internalDirStr);

        final boolean ret = StringUtils.isNullOrEmpty(mobileKey) || migrated;
        Log.i(TAG, "isMigratedOrLoggedIn ret:"+ ret +
                ", migrated:"+ migrated +
                ", stage:" + getStage() +
                ", mobileKey:"+ (StringUtils.isNullOrEmpty(mobileKey) ? "" : "***") +
                ", internalDirStr:"+ internalDirStr);

        return ret;
    }

    /**
     * Matches by substring anywhere in the string. Files below an excluded folder, and preference
     * values that embed such a path, therefore count as excluded too.
     */
    public boolean isExcludedPath(String path)
    {
        for (String p : getExcludedPaths()){
            if (path.contains(p)){
                return true;
            }
        }
        return false;
    }

    /**
     * Overwrites the global static paths. App data goes under the internal directory. The four
     * folders listed in getExcludedPaths, plus the start log, stay external, matching what
     * migrateToInternalStorage leaves in place.
     */
    public void initSubPaths(){
        final String internalDirPath = internalDir.getAbsolutePath() +"/";
        final String externalDirPath = externalDir.getAbsolutePath() +"/";
        Log.d(TAG, "initSubPaths APP_PATH :"+ StoragePaths.appPath +
                ", internalDirPath: "+ internalDirPath +
                ", externalDirPath: "+ externalDirPath);

        StoragePaths.appPath = internalDirPath;

        StoragePaths.formsDir = internalDirPath + "forms/";
        StoragePaths.formlistDir = internalDirPath + ".cache/";
        StoragePaths.populateDir = internalDirPath + "populate/";
        StoragePaths.hintImageDir = internalDirPath + "hintimage/";
        StoragePaths.mediasDir = internalDirPath + "medias/";
        StoragePaths.formDefDir = internalDirPath + "formdef/";
        StoragePaths.trackingDir = internalDirPath + "tracking/";
        StoragePaths.geoDir = internalDirPath + "geo/";
        StoragePaths.thumbnailDir = internalDirPath + "thumbnail/";
        StoragePaths.brandingDir = internalDirPath + "branding/";
        StoragePaths.formIconDir = internalDirPath + "formicon/";
        StoragePaths.reportDir = internalDirPath + "report/";
        StoragePaths.pdfDir = internalDirPath + "pdf/";
        StoragePaths.filesDir = internalDirPath + "files/";
        StoragePaths.binDir = internalDirPath + "bin/";
        StoragePaths.geofenceDir = internalDirPath + "geofence/";
        StoragePaths.imageViewerDir = internalDirPath + "imageviewer/";
        // Built from formlistDir, so it must be assigned after formlistDir.
        StoragePaths.tmpImagePath = StoragePaths.formlistDir + "tmp.jpg";

        StoragePaths.instancesDir = externalDirPath + "instances/";
        StoragePaths.dispatchDir = externalDirPath + "dispatch/";
        StoragePaths.backupInstancesDir = externalDirPath + "backup_instances/";
        StoragePaths.logcatDir = externalDirPath + "logcat/";
        StoragePaths.startLogPath = externalDirPath + "/startlog.txt";

        Log.d(TAG, "initSubPaths new APP_PATH :"+ StoragePaths.appPath);
    }

    /**
     * Stages edits in every preferences file but commits none. The caller commits the collected
     * editors only after later checks pass, so the preferences on disk stay unchanged if the run
     * stops first. Returns false on any exception; editors gathered up to that point stay in the
     * vector.
     */
    public boolean replaceNewAppPathRefs(String srcPath, String destPath, Vector<SharedPreferences.Editor> editors){
        boolean bSuccess = true;

        Log.d(TAG, "replaceNewAppPathRefs old:"+ srcPath + ", new:"+ destPath);
        try {
            File sharedPrefs = new File(context.getFilesDir().getParent()+"/shared_prefs");
            if (sharedPrefs.isDirectory()){
                String[] filenames = sharedPrefs.list();
                for (int i = 0; i < filenames.length; i++){
                    // Only files whose names contain .xml are treated as preferences. For example,
                    // settings.xml opens the preferences named settings.
                    if (filenames[i].contains(".xml")){
                        String prefName = filenames[i].replace(".xml","");
                        Log.d(TAG, "replaceNewAppPathRefs prefName:"+prefName);
                        SharedPreferences prefsRead = context.getSharedPreferences(prefName, Context.MODE_PRIVATE);
                        SharedPreferences.Editor prefsEdit = prefsRead.edit();
                        editors.add(prefsEdit);
                        Map<String,?> allEntries = prefsRead.getAll();
                        for (Map.Entry<String, ?> entry : allEntries.entrySet()) {
                            String key = entry.getKey();
                            Object val = entry.getValue();

                            boolean bLog = false;
                            String log = "old key:"+key+"="+val;

                            // String values that contain the source path and match no excluded
                            // folder get every occurrence replaced. For example,
                            // <external>/forms/a.xml becomes <internal>/forms/a.xml.
                            if (val instanceof String && false == isExcludedPath((String) val)) {
                                String sval = (String)val;
                                if (sval.contains(srcPath)) {
                                    val = ((String) val).replace(srcPath, destPath);
                                    prefsEdit.putString(key, (String) val);
                                    bLog = true;
                                    log += ", new val:"+val;
                                }
                            }
                            // Keys that contain the source path, such as path-named flags, are
                            // written again under the rewritten key. They carry the value as
                            // already rewritten above. Only String, Boolean, Integer and Float
                            // values are written under the new key.
                            if (key.contains(srcPath) && false == isExcludedPath(key)){
                                String srcKey = key;
                                key = key.replace(srcPath, destPath);
                                if (val instanceof String) {
                                    prefsEdit.putString(key, (String) val);
                                }else if (val instanceof Boolean){
                                    prefsEdit.putBoolean(key, (Boolean) val);
                                }else if (val instanceof Integer){
                                    prefsEdit.putInt(key, (Integer) val);

                                }else if (val instanceof Float){
                                    prefsEdit.putFloat(key, (Float) val);
                                }

                                if (prefsRead.contains(key)){
                                    prefsEdit.remove(srcKey);
                                }
                                bLog = true;
                                log += ", new key:"+key;
                            }
                            if (bLog){
                                Log.d(TAG, "replaceNewAppPathRefs "+log);
                            }
                        }
                    }
                }
            }
        } catch (Exception ex) {
            ex.printStackTrace();
            bSuccess = false;
        }
        Log.d(TAG, "replaceNewAppPathRefs END "+bSuccess);

        return bSuccess;
    }

    /**
     * Walks every record returned by getAllFiles and replaces the source prefix in each
     * non-excluded path. A failed row update is only logged. Only an exception makes the result
     * false. The cursor is closed in every case.
     */
    public boolean updateRecordPath(Context context, String srcPath, String destPath, FileDbAdapter fda){
        boolean bSuccess = true;
        Cursor cursor = null;
        try {
            final String KEY_ID = "_id";
            final String KEY_PATH = "path";
            cursor = fda.getAllFiles();
            Log.i(TAG, "updateRecordPath count:"+cursor.getCount());
            while (cursor.isAfterLast() == false) {
                String id = cursor.getString(cursor.getColumnIndex(KEY_ID));
                String path = cursor.getString(cursor.getColumnIndex(KEY_PATH));
                if (path.contains(srcPath) ) {
                    if (false == isExcludedPath(path)) {
                        String newPath = path.replace(srcPath, destPath);
                        if(fda.updatePathById(id, newPath)){
                            Log.i(TAG, "updateRecordPath newPath:"+newPath +" update successfully");
                        }else{
                            Log.e(TAG, "updateRecordPath newPath:" + newPath + " update failed");
                        }
                    }
                }
                cursor.moveToNext();
            }
        }catch (Exception ex){
            ex.printStackTrace();
            bSuccess=false;
        }finally {
            if (cursor != null && !cursor.isClosed()) {
                cursor.close();
            }
        }
        Log.i(TAG, "updateRecordPath ret:"+bSuccess);
        return bSuccess;
    }

    /**
     * Writes the flag that isMigratedOrLoggedIn looks for, keyed by the internal directory path.
     * commit writes synchronously, so the flag is on disk before initSubPaths switches the global
     * paths.
     */
    public void updatePathsAndFlag(){
        Log.i(TAG, "updatePathsAndFlag");
        SharedPreferences.Editor ed = PreferenceManager.getDefaultSharedPreferences(context).edit();
        ed.putBoolean(internalDir.getAbsolutePath(), true);
        ed.commit();
        initSubPaths();
    }

    /**
     * Overwrites stage.txt with the enum name. Write errors are swallowed, so a failed write
     * leaves the previous stage in place.
     */
    void setStage(Stage stage)  {
        try {
            File stageFile = new File(backupRoot, "stage.txt");
            try(FileOutputStream fos = new FileOutputStream(stageFile)) {
                fos.write(stage.name().getBytes());
            }
        }catch (IOException e) {
            e.printStackTrace();
        }
    }

    /**
     * Returns NONE when the file is missing or its text is not an enum name. trim removes
     * surrounding whitespace before parsing.
     */
    Stage getStage()  {
        File stageFile = new File(backupRoot, "stage.txt");
        if (stageFile.exists() == false) {
            return Stage.NONE;
        }
        Stage ret;
        try {
            byte[] bytes = Files.readAllBytes(stageFile.toPath());
            ret = Stage.valueOf(new String(bytes).trim());
        }catch (Exception ex){
            ex.printStackTrace();
            ret = Stage.NONE;
        }
        return ret;
    }

    /**
     * Apps targeting Android 10 (Q) or lower hand off to StoragePaths.init. Newer targets switch
     * to internal paths only when isMigratedOrLoggedIn is true. Otherwise StoragePaths is left
     * unchanged here.
     */
    public void updateInternalStorage(){
        final int SDKVer = context.getApplicationInfo().targetSdkVersion;
        if (SDKVer <= Build.VERSION_CODES.Q) {
            Log.i("App", "updateInternalStorage targetSDKVer: "+SDKVer);
            StoragePaths.init(context);
        } else {
            Log.i("App", "updateInternalStorage");
            if (isMigratedOrLoggedIn()) {
                updatePathsAndFlag();
            }
        }
    }

    /**
     * Returns true only when every step through updatePathsAndFlag completes. The database adapter
     * is opened inside the try and always closed in the finally block.
     */
    public boolean migrateToInternalStorage(){
        ElapseTime et = new ElapseTime("migrateToInternalStorage");
        boolean bSuccess = false;
        final FileDbAdapter fda = new FileDbAdapter(context);

        String bakZipFile = null;
        try{
            fda.open();

            Log.i(TAG, "migrateToInternalStorage APP_PATH:"+StoragePaths.appPath);
            // Neither path ends in a slash, so the later replacements swap only the directory
            // prefix. For example, <external>/forms/x becomes <internal>/forms/x.
            final String srcPath = externalDir.getAbsolutePath();
            final String destPath = internalDir.getAbsolutePath();

            final long backupSize = estimateBackupSize();
            Log.i(TAG, "migrateToInternalStorage required mem:" + FileUtils.formatFileSize(backupSize));

            // twice the backup size is needed to be able to restore it
            if (!hasEnoughStorage(2 * backupSize)){
                Log.e(TAG, "migrateToInternalStorage not enough memory required:" + FileUtils.formatFileSize(backupSize));
                // Nothing has been copied or backed up at this point, so bakZipFile stays null and
                // no restore happens.
                setStage(Stage.NOT_ENOUGH_MEMORY);

            } else {
                final boolean srcFolderReadable = FileUtils.isReadable(srcPath);
                // No stage is written on this branch, and the method returns false.
                if (!(new File(srcPath).exists()) || !srcFolderReadable) {
                    Log.i(TAG, "migrateToInternalStorage isReadable:" + srcFolderReadable + ", exists:" + (new File(srcPath).exists()));

                } else {
                    File[] srcFiles = new File(srcPath).listFiles();
                    Log.i(TAG, "migrateToInternalStorage copy folders size:" + srcFiles.length);
                    Vector<File> vcSrcFolders = new Vector<>(), vcDestFolders = new Vector<>();
                    boolean copyResult = true;
                    // Each non-excluded entry is copied after any leftover internal copy from an
                    // earlier run is deleted. Equal folder sizes count as a good copy. For
                    // example, a 12 MB source against an 11 MB copy sets copyResult to false and
                    // stops the loop. Earlier successful copies stay listed for cleanup.
                    for (int i = 0; i < srcFiles.length; i++) {
                        File file = new File(srcFiles[i].getPath());
                        if (isExcludedPath(file.getAbsolutePath())) {
                            continue;
                        }
                        File destFile = new File(destPath, srcFiles[i].getName());
                        FileUtils.deleteRecursively(destFile);
                        FileUtils.copyFileTree(file, destFile);

                        long sz1 = FileUtils.getFolderSize(file);
                        long sz2 = FileUtils.getFolderSize(destFile);
                        if (sz1 == sz2) {
                            vcSrcFolders.add(file);
                            vcDestFolders.add(destFile);
                        } else {
                            Log.e(TAG, "migrateToInternalStorage src:" + file + " break due to srcSize:" + FileUtils.formatFileSize(sz1) + " vs destSize:" + FileUtils.formatFileSize(sz2));
                            copyResult = false;
                            break;
                        }
                    }
                    // Written whether or not every copy succeeded.
                    setStage(Stage.COPY_TO_INTERNAL);

                    Log.i(TAG, "migrateToInternalStorage copyRes:"+copyResult + ", src:"+vcSrcFolders.size()+", dest:"+vcDestFolders.size());
                    if (copyResult) {
                        // The backup holds the external originals, not the internal copies, so a
                        // restore puts the source side back.
                        bakZipFile = backupPrefsAndDB(vcSrcFolders);
                        copyResult = bakZipFile != null;
                    }
                    if (copyResult) {
                        setStage(Stage.BACKUP);
                        Log.i(TAG, "migrateToInternalStorage bakZipFile:" + bakZipFile);
                        Log.i(TAG, "migrateToInternalStorage updateRecordPath");
                        // The record updates stay uncommitted unless the commitTransaction call
                        // further down is reached.
                        fda.beginTransaction2();
                        if (updateRecordPath(context, srcPath, destPath, fda)) {
                            setStage(Stage.UPDATE_RECORD_PATH);

                            Vector<SharedPreferences.Editor> vcEditors = new Vector<>();
                            Log.i(TAG, "migrateToInternalStorage replaceNewAppPathRefs");
                            if (replaceNewAppPathRefs(srcPath, destPath, vcEditors)) {
                                setStage(Stage.REPLACE_PREFS_WITH_NEW_PATH);

                                // This second check uses the single estimate, not double. If it
                                // fails, neither preferences nor database are committed and the
                                // stage becomes NOT_ENOUGH_MEMORY.
                                if (FileUtils.getAvailableInternalStorage(context) >= backupSize){
                                    Log.i(TAG, "migrateToInternalStorage commit editors:" + vcEditors.size());
                                    for (SharedPreferences.Editor ed : vcEditors) {
                                        // Preferences are committed first, then the database, then
                                        // the sources are deleted. Until both commits are done,
                                        // the external originals remain in place. Commit results
                                        // are not checked.
                                        ed.commit();
                                    }
                                    setStage(Stage.COMMIT_PREFS);

                                    Log.i(TAG, "migrateToInternalStorage commit database");
                                    fda.commitTransaction();
                                    setStage(Stage.COMMIT_DB);

                                    Log.i(TAG, "migrateToInternalStorage delete source folders");
                                    // delete files, stopping at the first failure
                                    for (File f : vcSrcFolders) {
                                        // A failed deletion stops the loop but does not make the
                                        // run fail.
                                        boolean bDeleted = FileUtils.deleteRecursively(f);
                                        Log.i(TAG, "migrateToInternalStorage delete src " + (f.isDirectory() ? "folder:" : "file:") + f + ":" + bDeleted);
                                        if (!bDeleted) {
                                            break;
                                        }
                                    }
                                    setStage(Stage.DELETE_SRC_FOLDERS);
                                    Log.i(TAG, "migrateToInternalStorage updatePathsAndFlag");

                                    updatePathsAndFlag();
                                    setStage(Stage.UPDATE_APP_PATH_AND_MIGRATED_FLAG);

                                    bSuccess = true;
                                    Log.i(TAG, "migrateToInternalStorage successfully");
                                } else{
                                    Log.e(TAG, "migrateToInternalStorage not enough memory required:" + FileUtils.formatFileSize(backupSize));
                                    setStage(Stage.NOT_ENOUGH_MEMORY);
                                }
                            }
                        }
                    } else {
                        // Reached when a copy or the backup failed. Internal copies are removed in
                        // copy order, stopping at the first one that cannot be deleted.
                        Log.i(TAG, "migrateToInternalStorage delete dest folders");
                        for (File f : vcDestFolders) {
                            boolean bDeleteDestSuccess = FileUtils.deleteRecursively(f);
                            Log.i(TAG, "migrateToInternalStorage delete dest folder:" + f + ":" + bDeleteDestSuccess);
                            if (!bDeleteDestSuccess) {
                                break;
                            }
                        }
                        setStage(Stage.DELETE_DEST_FOLDERS);
                    }
                }
            }

        }catch (Exception ex){
            ex.printStackTrace();

        }finally {
            // clearCache runs only when the adapter's static backupChecked flag is set. close2
            // always runs.
            if (FileDbAdapter.backupChecked)
            {
                fda.clearCache();
            }
            fda.close2();
        }

        if (!bSuccess){
            // A restore happens only if a backup zip was made. Earlier failures have nothing to
            // roll back. The restore result is not checked.
            if (bakZipFile != null) {
                Log.e(TAG, "migrateToInternalStorage failed:"+ getStage()+ ", restorePrefsAndDB:" + bakZipFile);
                restorePrefsAndDB(bakZipFile);
                // The zip from this failed run is deleted only when the folder already holds at
                // least five backups. Otherwise it is kept.
                if (hasMaximumBackup()) {
                    final boolean del = FileUtils.deleteFile((new File(backupRoot, bakZipFile)).getAbsolutePath());
                    Log.e(TAG, "migrateToInternalStorage delete:"+del +" of "+ bakZipFile);
                }
                // re-initialize APP_PATH
                StoragePaths.appPath = externalDir.getAbsolutePath() + "/";
                StoragePaths.init(context);
            }
        } else {
            // DONE is written only on success. On failure, the last stage written stays in
            // stage.txt.
            setStage(Stage.DONE);
        }
        Log.i(TAG, "migrateToInternalStorage END bSuccess:" + bSuccess);
        et.end();
        return bSuccess;
    }
    /**
     * Mirrors each message to logcat and appends it to migrate_log.txt in the internal files
     * directory. The stored context is the application context, not the one passed in. Before init
     * runs, messages go to logcat only.
     */
    public static class Log {
        private static Context ctx;
        public static void init(Context ctx) {
            Log.ctx = ctx.getApplicationContext();
        }
        public static void d( String tag, String msg) {
            android.util.Log.d(tag, msg);
            writeLogFile(tag, msg);
        }
        public static void e( String tag, String msg) {
            android.util.Log.e(tag, msg);
            writeLogFile(tag, msg);
        }
        public static void i( String tag, String msg) {
            android.util.Log.i(tag, msg);
            writeLogFile(tag, msg);
        }
        /**
         * Reopens the file in append mode for each message. Each line holds month/day and time
         * with milliseconds, the tag, the process id in parentheses, and the message. Write errors
         * are ignored, so logging never interrupts a migration.
         */
        private static void writeLogFile(String tag, String msg){
            if (ctx == null) return;
            try(FileWriter fw = new FileWriter(new File(ctx.getFilesDir(), "migrate_log.txt"), true) ) {
                fw.write(String.format("%s %s(%s) %s", (new SimpleDateFormat("MM/dd HH:mm:ss.SSS", Locale.getDefault()))
                            .format(new Date()),
                        tag, android.os.Process.myPid(), msg) + "\n");
            } catch (IOException e) {
            }
        }
    }
}
