/*
 * Moves the app's top-level folders from the external files directory into the internal files
 * directory, then repoints the file table and shared preferences at the new location, with a zip
 * backup for rolling back. migrateToInternalStorage runs the steps in order: a free-space check, a
 * copy checked by size, a backup zip of the source folders plus prefs and databases, path rewrites
 * in the database and in preference editors, commits, deletion of the sources, and finally
 * switching StoragePaths to internal storage. After each step it writes the Stage name to
 * backup/stage.txt, which getStage reads back. The instances, dispatch, backup_instances and
 * logcat folders are excluded from every step and stay on external storage.
 */
package com.renvorio.doforms.android.utilities;

import android.content.Context;
import android.content.ContextWrapper;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.preference.PreferenceManager;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.nio.file.Files;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.Map;
import java.util.Vector;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;
import java.util.zip.ZipOutputStream;

import org.raltalor.collect.android.database.FileDbAdapter;
import org.raltalor.collect.android.utilities.FileUtils;

import paths.StoragePaths;

/**
 * Handling migration of files from external storage to internal storage
 */
public final class InternalStorageMigrator {
    /**
     * Static and volatile, so a write from one thread is seen by other threads without locking.
     */
    public static volatile boolean inProgress;

    public final Context context;

    /**
     * Holds the timestamped backup zips and stage.txt; it lives under internal files, so it
     * survives the deletion of the external sources.
     */
    public final File backupDir;
    public final File externalDir;
    public final File internalDir;
    /**
     * Staging area where files are gathered before zipping and where a zip is unpacked during
     * restore; it is emptied after a successful backup.
     */
    public final File tempDir;

    /**
     * Initializes the migration log first, so every later Log call in this class has its context.
     * Only backupDir is created eagerly, because writeStage and the zip output need it to exist;
     * tempDir is created on demand by backupPrefsAndDatabase.
     */
    public InternalStorageMigrator(Context context) {
        MigrateUtils.Log.init(context);
        this.context = context;

        ContextWrapper cw = new ContextWrapper(context);
        // getExternalFilesDir returns null when external storage is not available.
        externalDir = cw.getExternalFilesDir("");
        internalDir = context.getFilesDir();

        backupDir = new File(context.getFilesDir(), "backup");
        tempDir = new File(context.getFilesDir(), "backup_temp");

        if (!backupDir.exists()) {
            backupDir.mkdirs();
        }
    }

    /**
     * Empties a directory depth first but keeps the directory itself. Recursion runs before delete
     * because File.delete fails on a non-empty directory. A missing directory returns at once, and
     * failed deletes are only logged, so the loop goes on with the rest.
     */
    public static void clearDirectory(File directory) {
        MigrateUtils.Log.i("C", "clearDirectory " + directory.getAbsolutePath());
        if (!directory.exists()) {
            return;
        }

        File[] files = directory.listFiles();
        for (File file : files) {
            if (file.isDirectory()) {
                clearDirectory(file); // Recursively clear directories
            }
            if (!file.delete()) {
                MigrateUtils.Log.i("C", "clearDirectory failed " + file.getAbsolutePath());
            } else {
                MigrateUtils.Log.i("C", "clearDirectory success " + file.getAbsolutePath());
            }
        }
    }

    /**
     * Extracts every file entry of a zip under targetDirectory and creates parent folders as
     * needed, because addToZip writes file entries only and no directory entries.
     */
    public static void unzip(File zipFile, File targetDirectory) throws IOException {
        // The trailing separator keeps a sibling such as backup_temp2 from passing the prefix
        // test. For example, with target .../backup_temp an entry named ../prefs/a.xml resolves to
        // .../prefs/a.xml and is skipped.
        String targetPath = targetDirectory.getCanonicalPath() + File.separator;
        try (ZipInputStream zipIn = new ZipInputStream(new FileInputStream(zipFile))) {
            ZipEntry entry;
            while ((entry = zipIn.getNextEntry()) != null) {
                File outFile = new File(targetDirectory, entry.getName());
                // Skip entries that would be written outside the target directory
                if (!outFile.getCanonicalPath().startsWith(targetPath)) {
                    zipIn.closeEntry();
                    continue;
                }
                if (entry.isDirectory()) {
                    outFile.mkdirs();
                } else {
                    outFile.getParentFile().mkdirs();
                    try (FileOutputStream fos = new FileOutputStream(outFile)) {
                        byte[] buffer = new byte[4096];
                        int len;
                        // read returns -1 at the end of the current entry, which ends this copy
                        // loop.
                        while ((len = zipIn.read(buffer)) > 0) {
                            fos.write(buffer, 0, len);
                        }
                    }
                }
                zipIn.closeEntry();
            }
        }
    }

    /**
     * Adds a file or a whole tree to the stream, with entry names relative to rootFolder; for root
     * tempDir, the file tempDir/prefs/a.xml becomes the entry prefs/a.xml. Hidden entries (on
     * Android, names starting with a dot) are skipped along with their contents, and directories
     * produce no entries of their own.
     */
    public static void addToZip(File rootFolder, File fileToZip, ZipOutputStream zos) throws IOException {
        if (fileToZip.isHidden()) {
            return;
        }

        // When called on rootFolder itself this yields an empty path, but it is never used,
        // because directories only recurse.
        String relPath = rootFolder.toURI().relativize(fileToZip.toURI()).getPath();
        if (fileToZip.isDirectory()) {
            File[] children = fileToZip.listFiles();
            for (File childFile : children) {
                addToZip(rootFolder, childFile, zos);
            }

        } else {
            try (FileInputStream fis = new FileInputStream(fileToZip)) {
                ZipEntry zipEntry = new ZipEntry(relPath);
                zos.putNextEntry(zipEntry);
                byte[] buffer = new byte[4096];
                int len;
                while ((len = fis.read(buffer)) >= 0) {
                    zos.write(buffer, 0, len);
                }
            }
        }
    }

    // Backup copied folders, preferences and database into a zip file if enough memory is available
    public final String backupPrefsAndDatabase(Vector<File> vecPaths) {
        // Stays null unless the zip was fully written, and the caller treats null as a failed
        // backup.
        String bakZipName = null;
        try {
            // Doubled because the staged copies in tempDir and the finished zip exist at the same
            // time. For example, a 300 MB estimate needs more than 600 MB free.
            long estimateSize = 2 * estimateBackupSize();
            if (estimateSize >= FileUtils.getAvailableInternalStorage(context)) {
                MigrateUtils.Log.i("C", "backupPrefsAndDB Not enough space to backup, required(*2):" + FileUtils.formatFileSize(estimateSize));
                return null;
            }

            FileUtils.ensureDirectory(tempDir + "/files");
            for (File file : vecPaths) {
                MigrateUtils.Log.i("C", "backupPrefsAndDB " + file);
                // Each copied folder is staged as tempDir/files/<name>; restoreBackup copies that
                // folder back into the external directory.
                File dest = new File(tempDir, "files/" + file.getName());
                FileUtils.copyFileTree(file, dest);
            }

            File sharedPrefsDir = new File(context.getApplicationInfo().dataDir, "shared_prefs");
            File tempPrefsDir = new File(tempDir, "prefs");
            FileUtils.copyFileTree(sharedPrefsDir, tempPrefsDir);
            MigrateUtils.Log.i("C", "backupPrefsAndDB " + sharedPrefsDir);

            // The parent of the database file named data, so the whole databases folder is backed
            // up, not only that one file.
            File databasesDir = context.getDatabasePath("data").getParentFile();
            File tempDbDir = new File(tempDir, "databases");
            FileUtils.copyFileTree(databasesDir, tempDbDir);
            MigrateUtils.Log.i("C", "backupPrefsAndDB " + databasesDir);

            // Create a ZIP file of the temporary directory
            String timestamp = new SimpleDateFormat("yyyy-MM-dd_HH-mm-ss").format(Calendar.getInstance().getTime());
            File backupZip = new File(backupDir, "backup_" + timestamp + ".zip");
            try (ZipOutputStream zos = new ZipOutputStream(new FileOutputStream(backupZip))) {
                addToZip(tempDir, tempDir, zos);
            }
            bakZipName = backupZip.getName();
            // Runs only after the zip stream is closed. If an exception occurs first, tempDir
            // keeps its contents until restoreBackup clears it before unzipping.
            clearDirectory(tempDir);

            MigrateUtils.Log.i("C", "backupPrefsAndDB successfully ZIP: " + backupZip + ", size:" + FileUtils.formatFileSize(backupZip.length()));
        } catch (Exception e) {
            e.printStackTrace();
            MigrateUtils.Log.i("C", "backupPrefsAndDB Failed backup: " + e.getMessage());
        }
        return bakZipName;
    }

    /**
     * Sums the sizes of every top-level entry in externalDir, subtracts the excluded folders, and
     * adds the data database file and the shared_prefs folder. For example, 500 MB external with a
     * 200 MB instances folder, a 10 MB database and 1 MB of prefs gives 311 MB.
     */
    public final long estimateBackupSize() {
        long sumExternal = 0;
        for (File file : externalDir.listFiles()) {
            sumExternal += FileUtils.getFolderSize(file);
        }

        long excludedSize = 0;
        String[] excludedArr = getExcludedPaths();
        for (String excluded : excludedArr) {
            File excludeFile = new File(excluded);
            long folderSize = FileUtils.getFolderSize(excludeFile);
            excludedSize += folderSize;
            MigrateUtils.Log.i("C", "getExcludedSize " + FileUtils.formatFileSize(folderSize) + " of file:" + excluded);
        }
        MigrateUtils.Log.i("C", "getExcludedSize ret:" + FileUtils.formatFileSize(excludedSize));

        // Database size
        long sumData = context.getDatabasePath("data").length();

        // Total size
        long out = (sumExternal - excludedSize) + sumData + FileUtils.getFolderSize(new File(context.getApplicationInfo().dataDir, "shared_prefs"));
        MigrateUtils.Log.i("C", "estimateBackupSize " + FileUtils.formatFileSize(out));

        return out;
    }

    /**
     * Lists the folders that stay on external storage. They are used both to skip folders during
     * the copy and to leave paths pointing into them unchanged in the database and preferences.
     */
    public final String[] getExcludedPaths() {
        return new String[]{
                android.device.StringHelpers.suffixed(externalDir.getAbsolutePath(), "/instances"),
                android.device.StringHelpers.suffixed(externalDir.getAbsolutePath(), "/dispatch"),
                android.device.StringHelpers.suffixed(externalDir.getAbsolutePath(), "/backup_instances"),
                android.device.StringHelpers.suffixed(externalDir.getAbsolutePath(), "/logcat")
        };
    }

    /**
     * Reads the last stage written by writeStage. A missing file, or content that is not an enum
     * name (valueOf throws), gives NONE.
     */
    public final MigrateUtils.Stage getStage() {
        MigrateUtils.Stage stage;
        File stageFile = new File(backupDir, "stage.txt");
        if (!stageFile.exists()) {
            stage = MigrateUtils.Stage.NONE;
        } else {
            try {
                // trim drops surrounding whitespace; writeStage writes only the bare enum name.
                String stageStr = new String(Files.readAllBytes(stageFile.toPath()));
                stage = MigrateUtils.Stage.valueOf(stageStr.trim());
            } catch (Exception e) {
                e.printStackTrace();
                stage = MigrateUtils.Stage.NONE;
            }
        }
        return stage;
    }

    /**
     * Matches by substring, so any path that contains an excluded folder path anywhere counts,
     * including .../instances_old/x, because it contains .../instances.
     */
    public final boolean isExcludedPath(String path) {
        String[] excludedArr = getExcludedPaths();
        for (String excluded : excludedArr) {
            if (path.contains(excluded)) {
                return true;
            }
        }
        return false;
    }

    /**
     * True when a mobile key is stored, or when the default preferences contain the key equal to
     * the internal dir path, which updatePathsAndFlag sets. Only the presence of that key is
     * checked, not its boolean value.
     */
    public final boolean isMigratedOrLoggedIn() {
        String mobileKey = AppUtils.getMobileKey(context);
        String internalDirStr = internalDir.getAbsolutePath();
        boolean isContainKey = PreferenceManager.getDefaultSharedPreferences(context).contains(internalDirStr);
        boolean isRet = (!StringUtils.isNullOrEmpty(mobileKey) || isContainKey);
        // The mobile key is masked as *** in the log unless it is null or empty.
        MigrateUtils.Log.i("C", "isMigratedOrLoggedIn ret:" + isRet + ", migrated:" + isContainKey + ", stage:" + getStage() + ", mobileKey:" + (mobileKey == null || mobileKey.isEmpty() ? mobileKey : "***") + ", internalDirStr:" + internalDirStr);
        return isRet;
    }

    public final boolean migrateToInternalStorage() {
        Date dateStart = new Date();
        boolean bSuccess = false;
        String bakZipFile = null;
        Context context = this.context;
        // Opened inside the try and closed in the finally, so the adapter is released on every
        // outcome.
        FileDbAdapter fileDbAdapter = new FileDbAdapter(context);

        // A failed step breaks out of this block so that the restore and logging below still run
        migration:
        try {
            fileDbAdapter.open();
            MigrateUtils.Log.i("C", "migrateToInternalStorage APP_PATH:" + StoragePaths.appPath);
            String source = externalDir.getAbsolutePath();
            String destination = internalDir.getAbsolutePath();

            // Ensure available memory
            long estimateSize = estimateBackupSize();
            MigrateUtils.Log.i("C", "migrateToInternalStorage required mem:" + FileUtils.formatFileSize(estimateSize));
            // The same doubled-space rule as backupPrefsAndDatabase, checked before anything is
            // copied, so a shortage here leaves both storages untouched.
            if (estimateSize * 2 >= FileUtils.getAvailableInternalStorage(context)) {
                MigrateUtils.Log.e("C", "migrateToInternalStorage not enough memory required:" + FileUtils.formatFileSize(estimateSize));
                writeStage(MigrateUtils.Stage.NOT_ENOUGH_MEMORY);
                break migration;
            }

            // Ensure source can read
            boolean srcReadable = FileUtils.isReadable(source);
            // A missing or unreadable source ends the migration without writing a stage.
            if (!new File(source).exists() || !srcReadable) {
                MigrateUtils.Log.i("C", "migrateToInternalStorage isReadable:" + srcReadable + ", exists:" + new File(source).exists());
                break migration;
            }

            // Step 1: Copy disk folders and keep track of old and new folders
            File[] folders = new File(source).listFiles();
            MigrateUtils.Log.i("C", "migrateToInternalStorage copy folders size:" + folders.length);

            Vector<File> vecSrcFolders = new Vector<>();
            Vector<File> vecDestFolders = new Vector<>();

            boolean bCopyRet = true;
            // Copies each top-level entry that is not excluded. The destination is deleted first,
            // so leftovers from an earlier run don't skew the size check that follows.
            for (int i = 0; i < folders.length; i++) {
                File srcFolder = new File(folders[i].getPath());
                if (!isExcludedPath(srcFolder.getAbsolutePath())) {
                    File destinationFile = new File(destination, folders[i].getName());
                    FileUtils.deleteRecursively(destinationFile);
                    FileUtils.copyFileTree(srcFolder, destinationFile);

                    long srcSize = FileUtils.getFolderSize(srcFolder);
                    long destSize = FileUtils.getFolderSize(destinationFile);
                    // Equal total sizes serve as the copy check. On a mismatch the loop stops, and
                    // only folders that passed are recorded for the later backup, cleanup and
                    // source deletion.
                    if (srcSize != destSize) {
                        bCopyRet = false;
                        MigrateUtils.Log.e("C", "migrateToInternalStorage src:" + srcFolder + " break due to srcSize:" + FileUtils.formatFileSize(srcSize) + " vs destSize:" + FileUtils.formatFileSize(destSize));
                        break;

                    } else {
                        vecSrcFolders.add(srcFolder);
                        vecDestFolders.add(destinationFile);
                    }
                }
            }
            // Written whether or not the copy passed; the failure path below overwrites it with
            // DELETE_DEST_FOLDERS.
            writeStage(MigrateUtils.Stage.COPY_TO_INTERNAL);

            MigrateUtils.Log.i("C", "migrateToInternalStorage copyRes:" + bCopyRet + ", src:" + vecSrcFolders.size() + ", dest:" + vecDestFolders.size());
            if (bCopyRet) {
                // The backup takes the source folders on external storage, so a restore brings
                // back the pre-migration files.
                bakZipFile = backupPrefsAndDatabase(vecSrcFolders);
                bCopyRet = bakZipFile != null;
            }
            // Rolls back by deleting the internal copies and stops at the first folder that can't
            // be deleted. bakZipFile is null on this path, so no restore runs below.
            if (!bCopyRet) {
                MigrateUtils.Log.i("C", "migrateToInternalStorage delete dest folders");
                for (File destFolder : vecDestFolders) {
                    boolean isDeleted = FileUtils.deleteRecursively(destFolder);
                    MigrateUtils.Log.i("C", "migrateToInternalStorage delete dest folder:" + destFolder + ":" + isDeleted);
                    if (!isDeleted) {
                        break;
                    }
                }
                writeStage(MigrateUtils.Stage.DELETE_DEST_FOLDERS);
                break migration;
            }

            writeStage(MigrateUtils.Stage.BACKUP);
            MigrateUtils.Log.i("C", "migrateToInternalStorage bakZipFile:" + bakZipFile);

            // Step 2: Update file path in the database
            MigrateUtils.Log.i("C", "migrateToInternalStorage updateRecordPath");
            // From here on the database path updates are committed only at step 4, after the
            // preferences and the second space check have succeeded.
            fileDbAdapter.beginTransaction2();
            if (!updateRecordPaths(fileDbAdapter, source, destination)) {
                break migration;
            }
            writeStage(MigrateUtils.Stage.UPDATE_RECORD_PATH);

            // Step 3: Replace old location with new location in stored preferences
            Vector<SharedPreferences.Editor> editors = new Vector<>();
            MigrateUtils.Log.i("C", "migrateToInternalStorage replaceNewAppPathRefs");
            if (!replaceAppPathRefs(source, destination, editors)) {
                break migration;
            }
            writeStage(MigrateUtils.Stage.REPLACE_PREFS_WITH_NEW_PATH);

            // Double check available memory
            if (FileUtils.getAvailableInternalStorage(context) < estimateSize) {
                MigrateUtils.Log.e("C", "migrateToInternalStorage not enough memory required:" + FileUtils.formatFileSize(estimateSize));
                writeStage(MigrateUtils.Stage.NOT_ENOUGH_MEMORY);
                break migration;
            }

            // Step 4: Commit changes
            MigrateUtils.Log.i("C", "migrateToInternalStorage commit editors:" + editors.size());
            for (SharedPreferences.Editor editor : editors) {
                // commit writes synchronously, so all preference files hold the new paths before
                // the database commit.
                editor.commit();
            }
            writeStage(MigrateUtils.Stage.COMMIT_PREFS);

            MigrateUtils.Log.i("C", "migrateToInternalStorage commit database");
            fileDbAdapter.commitTransaction();
            writeStage(MigrateUtils.Stage.COMMIT_DB);

            // Step 5: Delete source folders
            MigrateUtils.Log.i("C", "migrateToInternalStorage delete source folders");
            // Sources are deleted only after both commits. A failed delete stops the loop, but the
            // migration still goes on to the path switch and counts as a success.
            for (File srcFolder2 : vecSrcFolders) {
                boolean isDeleteSrc = FileUtils.deleteRecursively(srcFolder2);
                MigrateUtils.Log.i("C", "migrateToInternalStorage delete src " + (srcFolder2.isDirectory() ? "folder:" : "file:") + srcFolder2 + ":" + isDeleteSrc);
                if (!isDeleteSrc) {
                    break;
                }
            }
            writeStage(MigrateUtils.Stage.DELETE_SRC_FOLDERS);

            // Step 6: Update app path and migrated flag
            MigrateUtils.Log.i("C", "migrateToInternalStorage updatePathsAndFlag");
            updatePathsAndFlag();
            writeStage(MigrateUtils.Stage.UPDATE_APP_PATH_AND_MIGRATED_FLAG);

            bSuccess = true;
            MigrateUtils.Log.i("C", "migrateToInternalStorage successfully");
        } catch (Exception e) {
            e.printStackTrace();
        }
        finally {
            // The cache is cleared only when the static backupChecked flag on the adapter is set;
            // close2 runs on every path.
            if (FileDbAdapter.backupChecked) {
                fileDbAdapter.clearCache();
            }
            fileDbAdapter.close2();
        }

        if (!bSuccess) {
            // A failure after the backup restores external files, preferences and databases from
            // the zip. Failures before the backup have nothing to restore, and StoragePaths is
            // left as it was.
            if (bakZipFile != null) {
                MigrateUtils.Log.e("C", "migrateToInternalStorage failed:" + getStage() + ", restorePrefsAndDB:" + bakZipFile);
                restoreBackup(bakZipFile);

                // One entry in backupDir is taken to be stage.txt, so the count is zips only. With
                // stage.txt and 6 zips, 7 - 1 = 6 >= 5, and the zip just restored is deleted.
                boolean hasMaximumBackup = backupDir.exists() && backupDir.listFiles() != null && ((backupDir.listFiles().length - 1) >= 5);
                MigrateUtils.Log.i("C", "hasMaximumBackup backup size:" + (backupDir.listFiles().length - 1) + " > 5 backups");
                if (hasMaximumBackup) {
                    MigrateUtils.Log.e("C", "migrateToInternalStorage delete:" + FileUtils.deleteFile(new File(backupDir, bakZipFile).getAbsolutePath()) + " of " + bakZipFile);
                }

                // Points the app path back at external storage, with a trailing slash, before
                // initSubPaths runs.
                StoragePaths.appPath = externalDir.getAbsolutePath() + "/";
                StoragePaths.initSubPaths();
            }
        } else {
            // DONE is written only on success; on failure stage.txt keeps the stage where the run
            // stopped.
            writeStage(MigrateUtils.Stage.DONE);
        }

        MigrateUtils.Log.i("C", "migrateToInternalStorage END bSuccess:" + bSuccess);
        // Logs the elapsed milliseconds with a divisor of 1000F, under a label built from the
        // method name.
        com.obvovan.ptouch.sdk.printdemo.SharedHelpers.logInfoDivided(new Date().getTime() - dateStart.getTime(), 1000F,
                android.device.StringHelpers.newBuilder("ELAPSED TIME: ", "migrateToInternalStorage", ": "), " second(s)", "ElapseTime");
        return bSuccess;
    }

    /**
     * Update existing keys or values holding the old storage path to the new path in all shared preferences files.
     * The editors are collected so that the caller can commit them later.
     */
    public final boolean replaceAppPathRefs(String oldPath, String newPath, Vector<SharedPreferences.Editor> editors) {
        Context context = this.context;
        boolean ret = true;
        MigrateUtils.Log.d("C", "replaceNewAppPathRefs old:" + oldPath + ", new:" + newPath);

        try {
            // The shared_prefs folder sits beside the files dir in the app data dir, the same
            // folder the backup copies.
            File spDir = new File(context.getFilesDir().getParent() + "/shared_prefs");

            if (spDir.isDirectory()) {
                String[] files = spDir.list();

                for (int i = 0; i < files.length; i++) {

                    // Shared preference
                    if (files[i].contains(".xml")) {
                        String spName = files[i].replace(".xml", "");
                        MigrateUtils.Log.d("C", "replaceNewAppPathRefs prefName:" + spName);
                        SharedPreferences sharedPrefs = context.getSharedPreferences(spName, Context.MODE_PRIVATE);
                        SharedPreferences.Editor editor = sharedPrefs.edit();
                        // An editor is added for each file, even if nothing in it changes, so the
                        // caller commits each one.
                        editors.add(editor);

                        Map<String, ?> allEntries = sharedPrefs.getAll();
                        for (Map.Entry<String, ?> entry : allEntries.entrySet()) {
                            String key = entry.getKey();
                            Object value = entry.getValue();
                            String logStr = "old key:" + key + "=" + value;
                            boolean bLog = false;

                            // Replace value of the old path to new path
                            if ((value instanceof String) && !isExcludedPath((String) value) && ((String) value).contains(oldPath)) {
                                value = ((String) value).replace(oldPath, newPath);
                                editor.putString(key, (String) value);
                                logStr += ", new val:" + value;
                                bLog = true;
                            }

                            // Keys that contain the old path get a copy under the new key. Values
                            // of types other than String, Boolean, Integer or Float are not
                            // copied.
                            if (key.contains(oldPath) && !isExcludedPath(key)) {

                                // Add new key which contains new path, then remove key which contains old path
                                String newKey = key.replace(oldPath, newPath);
                                if ((value instanceof String)) {
                                    editor.putString(newKey, (String) value);
                                } else if ((value instanceof Boolean)) {
                                    editor.putBoolean(newKey, (Boolean) value);
                                } else if ((value instanceof Integer)) {
                                    editor.putInt(newKey, (Integer) value);
                                } else if ((value instanceof Float)) {
                                    editor.putFloat(newKey, (Float) value);
                                }

                                // If new key already exists, we remove specific key from editor
                                if (sharedPrefs.contains(newKey)) {
                                    editor.remove(key);
                                }

                                logStr += ", new key:" + newKey;
                                bLog = true;
                            }
                            if (bLog) {
                                MigrateUtils.Log.d("C", "replaceNewAppPathRefs " + logStr);
                            }
                        }
                    }
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
            ret = false;
        }
        MigrateUtils.Log.d("C", "replaceNewAppPathRefs END " + ret);
        return ret;
    }

    /**
     * Restores from a zip in backupDir; a missing zip is logged and nothing changes.
     */
    public final void restoreBackup(String bakZipName) {
        Context context = this.context;
        try {
            File backupZip = new File(backupDir, bakZipName);
            if (!backupZip.exists()) {
                MigrateUtils.Log.i("C", "restorePrefsAndDB Not found " + backupZip.getAbsolutePath());
                return;
            }

            // Clearing first keeps files left from an earlier backup or restore from being copied
            // back.
            clearDirectory(tempDir);
            unzip(backupZip, tempDir);
            MigrateUtils.Log.i("C", "restorePrefsAndDB unzipped " + backupZip.getAbsolutePath());

            ContextWrapper cw = new ContextWrapper(context);
            cw.getExternalFilesDir("").getAbsolutePath();
            File backupFilesDir = new File(tempDir, "files");
            // tempDir/files holds one folder per backed-up source folder, so this puts each back
            // under the external files dir.
            FileUtils.copyFileTree(backupFilesDir, cw.getExternalFilesDir(""));
            MigrateUtils.Log.i("C", "restorePrefsAndDB copyFolder " + backupFilesDir);

            File tempPrefsDir = new File(tempDir, "prefs");
            File sharedPrefsDir = new File(context.getApplicationInfo().dataDir, "shared_prefs");
            // The restored preference and database files are copied over the live ones while the
            // app is running.
            FileUtils.copyFileTree(tempPrefsDir, sharedPrefsDir);
            MigrateUtils.Log.i("C", "restorePrefsAndDB copyFolder " + tempPrefsDir);

            File tempDbDir = new File(tempDir, "databases");
            File databasesDir = context.getDatabasePath("data").getParentFile();
            FileUtils.copyFileTree(tempDbDir, databasesDir);
            MigrateUtils.Log.i("C", "restorePrefsAndDB copyFolder " + tempDbDir);
            MigrateUtils.Log.i("C", "restorePrefsAndDB successfully");

        } catch (Exception e) {
            e.printStackTrace();
            MigrateUtils.Log.i("C", "restorePrefsAndDB Failed backup: " + e.getMessage());
        }
    }

    /**
     * Replaces stage.txt with the bare enum name and no newline. IO errors are only printed, so
     * the stored stage can lag behind the real progress.
     */
    public final void writeStage(MigrateUtils.Stage stage) {
        try {
            File stageFile = new File(backupDir, "stage.txt");

            try (FileOutputStream fos = new FileOutputStream(stageFile)) {
                fos.write(stage.name().getBytes());
            }

        } catch (IOException e) {
            e.printStackTrace();
        }
    }

    /**
     * Stores true under the internal dir path, the key isMigratedOrLoggedIn checks, and commits it
     * before switching StoragePaths.
     */
    public final void updatePathsAndFlag() { // Update app path and preference indicating that user has migrated
        MigrateUtils.Log.i("C", "updatePathsAndFlag");
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);
        SharedPreferences.Editor editor = prefs.edit();
        editor.putBoolean(internalDir.getAbsolutePath(), true);
        editor.commit();

        String internalDirPath = internalDir.getAbsolutePath() + "/";
        String externalDirPath = externalDir.getAbsolutePath() + "/";
        StringBuilder builder = new StringBuilder("initSubPaths APP_PATH :");
        com.obvovan.ptouch.sdk.printdemo.SharedHelpers.appendAll(StoragePaths.appPath, ", internalDirPath: ", internalDirPath, ", externalDirPath: ", builder);
        MigrateUtils.Log.d("C", builder.append(externalDirPath).toString());

        // Every sub-folder path below is derived from the new internal app path.
        StoragePaths.appPath = internalDirPath;
        StoragePaths.formsDir = android.device.StringHelpers.suffixed(internalDirPath, "forms/");
        StoragePaths.formlistDir = android.device.StringHelpers.suffixed(internalDirPath, ".cache/");
        StoragePaths.populateDir = android.device.StringHelpers.suffixed(internalDirPath, "populate/");
        StoragePaths.hintImageDir = android.device.StringHelpers.suffixed(internalDirPath, "hintimage/");
        StoragePaths.mediasDir = android.device.StringHelpers.suffixed(internalDirPath, "medias/");
        StoragePaths.formDefDir = android.device.StringHelpers.suffixed(internalDirPath, "formdef/");
        StoragePaths.trackingDir = android.device.StringHelpers.suffixed(internalDirPath, "tracking/");
        StoragePaths.geoDir = android.device.StringHelpers.suffixed(internalDirPath, "geo/");
        StoragePaths.thumbnailDir = android.device.StringHelpers.suffixed(internalDirPath, "thumbnail/");
        StoragePaths.brandingDir = android.device.StringHelpers.suffixed(internalDirPath, "branding/");
        StoragePaths.formIconDir = android.device.StringHelpers.suffixed(internalDirPath, "formicon/");
        StoragePaths.reportDir = android.device.StringHelpers.suffixed(internalDirPath, "report/");
        StoragePaths.pdfDir = android.device.StringHelpers.suffixed(internalDirPath, "pdf/");
        StoragePaths.filesDir = android.device.StringHelpers.suffixed(internalDirPath, "files/");
        StoragePaths.binDir = android.device.StringHelpers.suffixed(internalDirPath, "bin/");
        StoragePaths.geofenceDir = android.device.StringHelpers.suffixed(internalDirPath, "geofence/");
        StoragePaths.imageViewerDir = android.device.StringHelpers.suffixed(internalDirPath, "imageviewer/");

        // Built from formlistDir, so it must follow that assignment.
        StoragePaths.tmpImagePath = android.device.StringHelpers.appendToString(new StringBuilder(), StoragePaths.formlistDir, "tmp.jpg");

        // The excluded folders and the start log keep their external paths, matching the folders
        // that were not moved.
        StoragePaths.instancesDir = android.device.StringHelpers.suffixed(externalDirPath, "instances/");
        StoragePaths.dispatchDir = android.device.StringHelpers.suffixed(externalDirPath, "dispatch/");
        StoragePaths.backupInstancesDir = android.device.StringHelpers.suffixed(externalDirPath, "backup_instances/");
        StoragePaths.logcatDir = android.device.StringHelpers.suffixed(externalDirPath, "logcat/");
        StoragePaths.startLogPath = android.device.StringHelpers.suffixed(externalDirPath, "/startlog.txt");

        MigrateUtils.Log.d("C", "initSubPaths new APP_PATH :" + StoragePaths.appPath);
    }

    // Update the stored file paths which still point to the old storage location
    public final boolean updateRecordPaths(FileDbAdapter fileDbAdapter, String old, String newValue) {
        boolean ret = true;
        Cursor c = null;
        try {
            c = fileDbAdapter.getAllFiles();
            MigrateUtils.Log.i("C", "updateRecordPath count:" + c.getCount());
            // Iteration starts from the cursor's current position; no moveToFirst is called here.
            while (!c.isAfterLast()) {
                // getColumnIndex returns -1 for a missing column, and getString then throws, which
                // makes the method return false.
                String id = c.getString(c.getColumnIndex("_id"));
                String path = c.getString(c.getColumnIndex("path"));

                if (path.contains(old) && !isExcludedPath(path)) {
                    // For example, a path of old + /forms/a.xml becomes newValue + /forms/a.xml;
                    // every occurrence of old is replaced.
                    String updatedPath = path.replace(old, newValue);
                    if (fileDbAdapter.updatePathById(id, updatedPath)) {
                        MigrateUtils.Log.i("C", "updateRecordPath newPath:" + updatedPath + " update successfully");
                    } else {
                        MigrateUtils.Log.e("C", "updateRecordPath newPath:" + updatedPath + " update failed");
                    }
                }
                c.moveToNext();
            }
        } catch (Exception e) {
            e.printStackTrace();
            ret = false;
        } finally {
            // The cursor is closed whether or not an exception occurred.
            if (c != null && !c.isClosed()) {
                c.close();
            }
        }
        MigrateUtils.Log.i("C", "updateRecordPath ret:" + ret);
        return ret;
    }

}
