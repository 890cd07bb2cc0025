/*
 * Static helpers for Android file work: checking storage state and free space, moving, copying and
 * deleting single files and whole trees, forcing data to disk with fsync, reading whole files into
 * memory and hashing them, resolving names and paths from content and file URIs, and spotting
 * files whose head or tail is filled with zero bytes. Several mutating helpers first call
 * isExternalStorageUsable and report false when it says storage cannot be used. moveFile falls
 * back on copyFile, copyFileOrDirectory recurses down to copyFileChannel, syncFile goes through
 * syncStream, and computeMd5 builds on readFileBytes. Both zero-byte checks add to the shared
 * corruptFileCount, which resetCorruptFileCount sets back to zero. Many failures are logged and
 * returned as false or null, while openFile, copyUriToFile, copyFileChannel and
 * readObjectFromStream let exceptions reach the caller.
 */
package org.raltalor.collect.android.utilities;

import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;
import android.os.Build;
import android.os.Environment;
import android.os.StatFs;
import android.provider.MediaStore;
import android.provider.OpenableColumns;
import android.system.ErrnoException;
import android.system.Os;
import android.system.OsConstants;
import android.util.Log;
import android.webkit.MimeTypeMap;

import androidx.core.content.FileProvider;

import com.renvorio.doforms.android.app.App;
import com.renvorio.doforms.android.utilities.AppUtils;
import com.renvorio.doforms.android.utilities.MultipartRequest;
import com.renvorio.doforms.android.utilities.StringBuilderUtils;
import com.renvorio.doforms.android.utilities.StringUtils;

import multipart.StreamFilePart;
import multipart.StringPart;
import paths.StoragePaths;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.FileDescriptor;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.ObjectInputStream;
import java.io.OutputStream;
import java.io.RandomAccessFile;
import java.math.BigInteger;
import java.nio.channels.FileChannel;
import java.nio.file.Files;
import java.nio.file.Path;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.text.NumberFormat;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Comparator;
import java.util.Date;
import java.util.Locale;
import java.util.concurrent.atomic.AtomicInteger;

public final class FileUtils {
    public static final Object lock = new Object();
    /**
     * Counts positive results from headLooksCorrupt and tailLooksCorrupt across calls;
     * AtomicInteger keeps concurrent increments from being lost, and resetCorruptFileCount is the
     * only reset here.
     */
    public static final AtomicInteger corruptFileCount = new AtomicInteger(0);

    /**
     * Runs only for one hard-coded account name; any other account gets false with no read and no
     * count. It judges just the first read of up to 256 bytes: the head is corrupt when every byte
     * returned is zero, e.g. 256 zero bytes gives true while a single nonzero byte gives false.
     */
    public static boolean headLooksCorrupt(File f) {
        App app = App.instance;
        if (!"newincentives".equals(AppUtils.getAccountName(app))) return false;
        boolean headCorrupt = false;
        try {
            // An empty or unreadable head counts as corrupt
            boolean looksCorrupt = true;
            try (FileInputStream fis = new FileInputStream(f)) {
                // Just read enough to detect "mostly zeros" corruption
                byte[] buf = new byte[256];
                // One read may return fewer than 256 bytes, and only those n bytes are judged; a
                // zero-length file returns -1 here, so looksCorrupt stays true.
                int n = fis.read(buf);
                if (n > 0) {
                    int zeros = 0;
                    for (int i = 0; i < n; i++) if (buf[i] == 0) zeros++;
                    looksCorrupt = zeros == n;
                }
            }
            headCorrupt = looksCorrupt;
        } catch (Exception e) {
            // An exception skips the assignment above, so a file that cannot be opened or read is
            // reported as not corrupt and is not counted.
            Log.e("FileUtils", "headLooksCorrupt failed: " + f.getAbsolutePath(), e);
        }
        Log.i("FileUtils", StringBuilderUtils.build("headLooksCorrupt: ", ", file:", headCorrupt).append(f.getName()).toString());
        if (headCorrupt) {
            // The shared counter grows once for each call that reports a corrupt head.
            corruptFileCount.incrementAndGet();
        }
        return headCorrupt;
    }

    /**
     * Returns false at once when storage is not mounted read-write, otherwise true when at least
     * 10 MB is free on the external storage root. The checkAppStorage calls only log figures for
     * three locations; their exceptions are caught so they cannot change the result.
     */
    public static boolean isSdCardSpaceAvailable() {

        if (isExternalStorageMounted() == false)
            return false;

        File dir = Environment.getExternalStorageDirectory();
        StatFs statFs = new StatFs(dir.getAbsolutePath());
        // Casting both factors to long before multiplying keeps large volumes from overflowing
        // int; e.g. 2,000 free blocks of 4,096 bytes is 8,192,000 bytes, which divides down to 7
        // MB and fails the 10 MB test.
        long sdAvailSize = (long) statFs.getAvailableBlocks() * (long) statFs.getBlockSize() / (1024 * 1024);
        try {
            checkAppStorage(dir);
            checkAppStorage(App.instance.getDataDir());
            checkAppStorage(new ContextWrapper(App.instance).getExternalFilesDir(""));
        } catch (Exception e) {
            e.printStackTrace();
        }
        com.obvovan.ptouch.sdk.printdemo.SharedHelpers.logInfoValueLast("isAvailableSDCardSize ret: ", "FileUtils", sdAvailSize >= 10);
        return (sdAvailSize >= 10);
    }

    /**
     * Uses NIO Files.isReadable, which yields false both for a missing file and for one the
     * process may not read.
     */
    public static boolean isReadable(String filePath) {
        File file = new File(filePath);
        Path path = file.toPath();
        boolean ret = Files.isReadable(path);
        com.obvovan.ptouch.sdk.printdemo.SharedHelpers.logInfo("isReadable file:", filePath, ", ret:", ret, "FileUtils");
        return ret;
    }

    /**
     * Only MEDIA_MOUNTED counts, so read-only media are reported as not mounted here, unlike the
     * wider test in isExternalStorageUsable.
     */
    public static boolean isExternalStorageMounted() {
        String status = Environment.getExternalStorageState();
        if (status.equals(Environment.MEDIA_MOUNTED)) {
            return true;
        }
        return false;
    }

    /**
     * Creates the destination's parent folders, then tries a rename and, if that fails, copies and
     * deletes the source. Returns false when folders cannot be made, the copy fails or the source
     * cannot be deleted; any exception, such as a destination with no parent path, is caught and
     * also gives false.
     */
    public static boolean moveFile(File srcFile, File destFile) {
        boolean result;
        try {
            File parentDir = destFile.getParentFile();
            if (!parentDir.exists()) {
                if (!parentDir.mkdirs()) {
                    Log.e("FileUtils","moveFile delete mkdirs failed file:" + parentDir.getAbsolutePath());
                    return false;
                }
            }
            // renameTo is tried first because it avoids copying data; when it fails, e.g. across
            // different volumes, the copy path below runs instead.
            if (!srcFile.renameTo(destFile)) {
                if (copyFile(srcFile, destFile)) {
                    // At this point the destination already holds the full copy, so a false result
                    // here leaves the data in both places.
                    if (!srcFile.delete()) {
                        Log.e("FileUtils", "moveFile delete failed file:" + srcFile.getAbsolutePath());
                        return false;
                    } else {
                        Log.i("FileUtils", "moveFile successfully file:" + srcFile.getAbsolutePath());
                    }
                } else {
                    Log.e("FileUtils", "moveFile copy failed file:" + srcFile.getAbsolutePath());
                    return false;
                }
            }
            result = true;
        } catch (Exception e) {
            e.printStackTrace();
            result = false;
        }
        return result;
    }

    /**
     * Opens an existing file in another app through a content URI from FileProvider, granting read
     * and write access to the receiver. The authority is the package name plus ".provider", so a
     * matching provider must be declared for getUriForFile to succeed; exceptions such as no app
     * handling the type are logged and rethrown.
     */
    public static void openFile(Context context, String url) {
        try {
            File file = new File(url);

            if (file.exists()) {
                String mimeType = FileUtils.getMimeType(file.getName().substring(file.getName().lastIndexOf(".") + 1));
                if (StringUtils.isNullOrEmpty(mimeType)) mimeType = "text/*";
                Uri uri = FileProvider.getUriForFile(context, context.getPackageName() + ".provider", file);
                Intent intent = new Intent(Intent.ACTION_VIEW);
                // FLAG_ACTIVITY_NEW_TASK lets startActivity work when the given context is not an
                // Activity.
                intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
                intent.addFlags(Intent.FLAG_GRANT_WRITE_URI_PERMISSION);
                intent.setDataAndType(uri, mimeType);
                context.startActivity(intent);
            } else {
                Log.i("FileUtils", "openFile: FILE NOT EXISTS");
            }
        } catch (Exception e) {
            e.printStackTrace();
            throw e;
        }
    }

    /**
     * Reads an object from the given InputStream and closes the stream.
     *
     * @param is                The InputStream from which to read.
     * @return The deserialized object.
     * @throws IOException            If an I/O error occurs while reading from the stream.
     * @throws ClassNotFoundException If the class of a serialized object cannot be found.
     */
    public static Object readObjectFromStream(InputStream is) throws IOException, ClassNotFoundException {
        // The caller's stream is declared as the first resource so it is still closed when
        // building the object stream fails on reading its header; resources close in reverse
        // order, object stream first.
        try (InputStream input = is; ObjectInputStream ois = new SafeObjectInputStream(input)) {
            return ois.readObject();
        }
    }

    public static void resetCorruptFileCount() {
        corruptFileCount.set(0);
    }

    /**
     * Orders files by descending lastModified so the newest come first.
     */
    private static class FileComparator implements Comparator<File> {
        public int compare(File arg0, File arg1) {
            return arg0.lastModified() > arg1.lastModified() ? -1 : 1;
        }
    }

    /**
     * Sorts the array in place and returns nothing.
     */
    public static void sortFiles(File[] files) {
        Arrays.sort(files, new FileComparator());
    }

    /**
     * Treats external storage as usable unless its state is removed, unmountable, unmounted or
     * mounted read-only; every other state, including MEDIA_MOUNTED, passes.
     */
    public static boolean isExternalStorageUsable() {
        String extStorageState = Environment.getExternalStorageState();
        if (extStorageState.equals(Environment.MEDIA_REMOVED) || extStorageState.equals(Environment.MEDIA_UNMOUNTABLE)
                || extStorageState.equals(Environment.MEDIA_UNMOUNTED) || extStorageState.equals(Environment.MEDIA_MOUNTED_READ_ONLY)) {
            return false;
        }
        return true;
    }

    /**
     * Flushes a directory's own entries, such as newly created or renamed names, by opening the
     * directory read-only with Os.open and calling Os.fsync on the descriptor. Errors are logged
     * and not thrown, and the descriptor is closed in finally whenever the open succeeded.
     */
    public static void syncDir(File dir, String sFileName) {
        if (dir == null) {
            Log.e("FileUtils","syncDir no dir: " + sFileName);
            return;
        }
        FileDescriptor fd = null;
        try {
            fd = Os.open(dir.getAbsolutePath(), OsConstants.O_RDONLY, 0);
            Os.fsync(fd);
            Log.i("FileUtils","syncDir ok: " + sFileName);
        } catch (ErrnoException ee) {
            Log.e("FileUtils","syncDir FAILED: " + sFileName + " " + dir.getAbsolutePath(), ee);
        } finally {
            if (fd != null) {
                try { Os.close(fd); } catch (ErrnoException ignored) {}
            }
        }
    }

    /**
     * Forces a file's existing content to storage; a missing file is logged and skipped, and
     * errors are logged rather than thrown.
     */
    public static void syncFile(File f, String sFileName) {
        if (!f.exists()) {
            Log.e("FileUtils","syncFile no file: " + sFileName);
            return;
        }
        FileOutputStream fos = null;
        try {
            // Append mode matters: opening without it would truncate the file to zero bytes before
            // the sync.
            fos = new FileOutputStream(f, true);
            syncStream(fos, sFileName + " " + f.getName());
        } catch (IOException e) {
            Log.e("FileUtils","syncFile FAILED: " + sFileName + " " + f.getAbsolutePath(), e);
        } finally {
            if (fos != null) {
                try { fos.close(); } catch (IOException ignored) {}
            }
        }
    }

    /**
     * Calls FileDescriptor.sync so the OS writes buffered data for the stream's file to the
     * device; the stream stays open and remains the caller's to close.
     */
    public static boolean syncStream(FileOutputStream fos, String sFileName) {
        try {
            fos.getFD().sync();
            Log.i("FileUtils","syncStream ok: " + sFileName);
            return true;
        } catch (IOException e) {
            Log.e("FileUtils","syncStream FAILED: " + sFileName, e);
            return false;
        }
    }

    /**
     * Runs only for the same hard-coded account name as headLooksCorrupt. Files under 64 bytes, or
     * missing, are never corrupt; otherwise the last 512 bytes, or the whole file if shorter, are
     * read and the tail is corrupt when over 10% are zero. For a 1,000-byte file, 52 zeros gives
     * 52/512 ≈ 0.1016 and true, while 51 zeros gives ≈ 0.0996 and false.
     */
    public static boolean tailLooksCorrupt(File f) {
        App app = App.instance;
        if (!"newincentives".equals(AppUtils.getAccountName(app))) return false;
        boolean tailCorrupt = false;
        RandomAccessFile raf = null;
        try {
            if (f.exists()) {
                raf = new RandomAccessFile(f, "r");
                long len = raf.length();
                if (len >= 64) {
                    // Math.max clamps the start to 0, so a 100-byte file is read from offset 0 and
                    // judged over all 100 bytes, needing 11 zeros to count as corrupt.
                    long tailStart = Math.max(0, len - 512);
                    raf.seek(tailStart);

                    // len - tailStart is at most 512, so the cast to int cannot overflow.
                    int tailSize = (int) (len - tailStart);
                    byte[] buf = new byte[tailSize];
                    raf.readFully(buf);

                    int zeros = 0;
                    for (byte b : buf) if (b == 0) zeros++;
                    float ratio = (float) zeros / buf.length;

                    // more than 10% zero bytes in the tail counts as corrupt
                    tailCorrupt = ratio > 0.1f;
                }
            }
        } catch (IOException e) {
            e.printStackTrace();
        } finally {
            if (raf != null) {
                try {
                    raf.close();
                } catch (Exception ignored) {
                }
            }
        }
        // The counter is raised before logging and only when the tail was judged corrupt.
        if (tailCorrupt) {
            corruptFileCount.incrementAndGet();
        }
        Log.i("FileUtils", StringBuilderUtils.build("tailLooksCorrupt: ", ", file:", tailCorrupt).append(f.getName()).toString());
        return tailCorrupt;
    }

    /**
     * Deletes path separators, characters not allowed in Windows file names and the Unicode
     * replacement character rather than substituting them, e.g. "a/b:c?" becomes "abc". A name
     * left empty, as from "///", becomes "FormName"; a null name throws.
     */
    public static String sanitizeFileName(String fileName) {
        String[] forbidden = new String[] { "/", "\\", "|", "?", ">", "<", ":", "\"", "*", "\uFFFD" };
        for (int i = 0; i < forbidden.length; i++) {
            fileName = fileName.replace(forbidden[i], "");
        }
        if (fileName.equals("")) fileName = "FormName";
        return fileName;
    }

    /**
     * Uploads the given bytes as a multipart request to a fixed endpoint together with device id,
     * phone number, app and OS version, device model, file name and a timestamp. When no device id
     * is available, fixed fallback values replace both the id and the number. Any failure is only
     * logged, and nothing tells the caller whether the upload worked.
     */
    public static void backupToStream(Context context, ByteArrayInputStream byteArrayInputStream, String sFileName) {
        String sURL = "https://beta.submissions.example/submissionlog";
        MultipartRequest multipartRequest = new MultipartRequest(sURL);
        Log.i("FileUtils", "backupToStream URL: " + sURL);
        String sId, sMobileNumber;
        sId = AppUtils.getDeviceID(context);
        sMobileNumber = AppUtils.getPhoneNumber(context);
        if (StringUtils.isNullOrEmpty(sId)) {
            sId = "ag9zfm15ZG9mb3Jtcy1ocmRyFwsSCk1vYmlsZVVuaXQYgIDkmcDgjAsM";
            sMobileNumber = "0100000000";
        }
        String sAppVersion = AppUtils.getVersionName(context);
        String sOSVersion = Build.VERSION.RELEASE;
        String sDeviceModel = Build.MODEL;
        // Locale.ENGLISH keeps the digits and text of the timestamp stable across device locales,
        // and the Z pattern adds a numeric zone offset such as -0800.
        SimpleDateFormat simpleDateFormat = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ssZ", Locale.ENGLISH);
        String sNow = simpleDateFormat.format(new Date());
        try {
            multipartRequest.addPart("id", new StringPart(sId));
            multipartRequest.addPart("mobilenumber", new StringPart(sMobileNumber));
            multipartRequest.addPart("appver", new StringPart(sAppVersion));
            multipartRequest.addPart("osver", new StringPart(sOSVersion));
            multipartRequest.addPart("device_model", new StringPart(sDeviceModel));
            // Only the text after the last '/' is sent; with no slash lastIndexOf gives -1, so the
            // whole name is kept.
            multipartRequest.addPart("fileName", new StringPart(sFileName.substring(sFileName.lastIndexOf('/') + 1)));
            multipartRequest.addPart("datetime", new StringPart(sNow));
            multipartRequest.addPart("desc", new StringPart(""));
            multipartRequest.addPart("email", new StringPart("support@mail.example"));
            multipartRequest.addPart("type", new StringPart("Customer"));
            multipartRequest.addPart("log_submission_file", new StreamFilePart(byteArrayInputStream, "submission.bin", 0));

            // execute performs the request; the response code and body are read afterwards just
            // for the log line.
            multipartRequest.execute();
            Log.i("FileUtils", "backupToStream Response code:" + multipartRequest.responseCode + ", output:" + multipartRequest.getResponseText());
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Logs storage figures for the filesystem holding the given path and returns nothing. Used is
     * computed as total minus available bytes, and available space appears twice, from
     * getAvailableBytes and from blocks times block size, beside File.getUsableSpace; NumberFormat
     * adds default-locale digit grouping.
     */
    public static void checkAppStorage(File f) {
        StatFs statFs = new StatFs(f.getAbsolutePath());
        long bAvail = statFs.getAvailableBytes();
        long sTot = statFs.getTotalBytes();
        long availableSpace = (long) statFs.getAvailableBlocks() * statFs.getBlockSize();
        NumberFormat numberFormat = NumberFormat.getInstance();
        Log.i("FileUtils", android.device.StringHelpers.newBuilder("checkAppStorage " + f.getAbsolutePath(), "\ncheckAppStorage , getUsableSpace: ")
                .append(numberFormat.format(f.getUsableSpace())).append(" bytes, total: ")
                .append(numberFormat.format(sTot)).append(" bytes, used: ")
                .append(numberFormat.format(sTot - bAvail)).append(" bytes, total - used: ")
                .append(numberFormat.format(bAvail)).append(" bytes, available: ")
                .append(numberFormat.format(availableSpace)).append(" bytes").toString());
    }

    /**
     * Copies a content URI's data into a file in sOutPath and returns a file URI for it. The name
     * comes from the provider's DISPLAY_NAME, or "temp_file" with a MIME-based extension when none
     * is given. The resolved file must stay inside sOutPath, otherwise IOException is thrown
     * before anything is written.
     */
    public static Uri copyUriToFile(Context context, Uri uri, String sOutPath) throws IOException {
        String fileName = null;

        // Attempt to get the file name from metadata via content resolver
        Cursor cursor = context.getContentResolver().query(uri, new String[]{OpenableColumns.DISPLAY_NAME}, null, null, null);
        if (cursor != null && cursor.moveToFirst()) {
            int nameIndex = cursor.getColumnIndex(OpenableColumns.DISPLAY_NAME);
            if (nameIndex != -1) {
                fileName = cursor.getString(nameIndex);
                if (fileName != null) {
                    // Keep only the last path segment of the reported name
                    fileName = new File(fileName).getName();
                }
            }
        }

        if (fileName == null) {
            // Fall back to a default name with an extension based on MIME type
            String mimeType = context.getContentResolver().getType(uri);
            String extension = MimeTypeMap.getSingleton().getExtensionFromMimeType(mimeType);
            // With no extension known for the MIME type, the name is just "temp_file".
            fileName = "temp_file" + (extension != null ? "." + extension : "");
        } else {
            // If file name does not have an extension, add one based on MIME type
            if (!fileName.contains(".")) {
                String mimeType = context.getContentResolver().getType(uri);
                String extension = MimeTypeMap.getSingleton().getExtensionFromMimeType(mimeType);
                fileName = android.device.StringHelpers.joined(fileName, ".", extension);
            }
        }

        // Define the destination file with the resolved file name
        File massImportFolder = new File(sOutPath);
        File destinationFile = new File(massImportFolder, fileName);
        // The separator is appended so that a sibling such as "/data/import2/f" cannot pass a
        // prefix test against "/data/import".
        String folderPath = massImportFolder.getCanonicalPath();
        if (!folderPath.endsWith(File.separator)) {
            folderPath += File.separator;
        }
        // Canonical paths resolve ".." and symbolic links, so a name such as ".." resolves to the
        // parent folder, fails this test and throws instead of writing outside sOutPath.
        if (!destinationFile.getCanonicalPath().startsWith(folderPath)) {
            throw new IOException("Invalid file name: " + fileName);
        }
        // If the file already exists createNewFile simply returns false, and the FileOutputStream
        // below truncates and overwrites it.
        destinationFile.createNewFile();
        try (OutputStream outputStream = new FileOutputStream(destinationFile);
             InputStream inputStream = context.getContentResolver().openInputStream(uri)) {

            // Streams in 8 KB chunks until read returns -1, so memory use stays flat whatever the
            // size of the source.
            byte[] buffer = new byte[8192];
            int bytesRead;
            while ((bytesRead = inputStream.read(buffer)) != -1) {
                outputStream.write(buffer, 0, bytesRead);
            }
            outputStream.flush();
        }

        // Return the URI of the copied file
        return Uri.fromFile(destinationFile);
    }

    /**
     * Returns false when storage is unusable, the source is null or missing, or the destination is
     * null, and returns true without copying when both File objects hold the same path. Otherwise
     * it overwrites the destination in 32 KB chunks and returns true on success; on an I/O error
     * false is returned and a partly written destination may remain.
     */
    public static boolean copyFile(File sourceFile, File destinationFile) {
        if (!isExternalStorageUsable()) {
            return false;
        }
        if (sourceFile != null && sourceFile.exists() && destinationFile != null) {
            // File.equals compares abstract paths, so "a/../b" and "b" count as different files
            // here and would be copied.
            if (sourceFile.equals(destinationFile)) {
                return true;
            }

            InputStream inputStream = null;
            OutputStream outputStream = null;
            try {
                inputStream = new FileInputStream(sourceFile);
                outputStream = new FileOutputStream(destinationFile);
                byte[] buffer = new byte[32768];
                while (true) {
                    int read = inputStream.read(buffer);
                    // read returns -1 at end of stream; 0 is only possible for an empty buffer, so
                    // testing <= 0 ends the loop at end of data.
                    if (read <= 0) {
                        break;
                    }
                    outputStream.write(buffer, 0, read);
                }
                outputStream.flush();
                inputStream.close();
                outputStream.close();
                return true;
            } catch (FileNotFoundException e) {
                e.printStackTrace();
                if (inputStream != null) {
                    try {
                        inputStream.close();
                    } catch (IOException ignored) {
                    }
                }
                if (outputStream != null) {
                    try {
                        outputStream.close();
                    } catch (IOException ignored) {
                    }
                }
                return false;
            } catch (IOException e) {
                e.printStackTrace();
                if (inputStream != null) {
                    try {
                        inputStream.close();
                    } catch (IOException ignored) {
                    }
                }
                if (outputStream != null) {
                    try {
                        outputStream.close();
                    } catch (IOException ignored) {
                    }
                }
                return false;
            } finally {
                if (inputStream != null) {
                    try {
                        inputStream.close();
                    } catch (IOException ignored) {
                    }
                }
                if (outputStream != null) {
                    try {
                        outputStream.close();
                    } catch (IOException ignored) {
                    }
                }
            }
        } else {
            return false;
        }
    }

    /**
     * Creates missing parent folders and the destination, then copies the whole source with
     * FileChannel.transferFrom and appends a note to app.logText. The destination needs a parent
     * path, since getParentFile returning null would throw; I/O errors propagate, and both
     * channels are closed in finally.
     */
    public static void copyFileChannel(File srcFile, File destFile, App app) throws IOException {
        if (!destFile.getParentFile().exists()) {
            destFile.getParentFile().mkdirs();
        }
        if (!destFile.exists()) {
            destFile.createNewFile();
        }
        FileChannel source = null;
        FileChannel destination = null;
        try {
            source = new FileInputStream(srcFile).getChannel();
            destination = new FileOutputStream(destFile).getChannel();
            // source.size() is taken once, so the copy covers the length the source had when this
            // line runs.
            destination.transferFrom(source, 0, source.size());
            app.logText += "\ncopyFile2 destFile:" + destFile;
            Log.i("FileUtils", "copyFile2 destFile:" + destFile);
        } finally {
            if (source != null) {
                source.close();
            }
            if (destination != null) {
                destination.close();
            }
        }
    }

    /**
     * Moves a file by reading all of it into one byte array, writing that array to outFile and
     * then deleting inFile. Returns false for files over Integer.MAX_VALUE bytes, read errors,
     * running out of memory or any other exception, and on those paths the source is not deleted.
     */
    public static boolean copyFileAndDelete(File inFile, File outFile) {
        int fileLength;
        InputStream inStream;
        OutputStream outStream;

        int bytesReadCount = 0;
        long inFileLength;
        try {
            Log.d("FileUtils", "-------------------------------------- starting copyFileAndDelete");
            inFileLength = inFile.length();
            // A Java array is indexed by int, so a file over Integer.MAX_VALUE bytes cannot fit in
            // the single buffer used below.
            if (inFileLength > Integer.MAX_VALUE) {
                Log.e("FileUtils", "File " + inFile.getName() + "is too large");
                return false;
            }
            fileLength = (int) inFileLength;
            Log.d("FileUtils", "-------------------------------------- fileLength: " + fileLength);

            inStream = new FileInputStream(inFile);
            outStream = new FileOutputStream(outFile);

            // The whole file sits in memory at once, e.g. a 200 MB file needs a 200 MB array; an
            // OutOfMemoryError is caught further down and turned into false.
            byte[] fileContent = new byte[fileLength];
            try {
                while (bytesReadCount < fileLength) {
                    int bytesRead = inStream.read(fileContent, bytesReadCount, fileLength - bytesReadCount);
                    Log.d("FileUtils", "-------------------------------------- read: " + bytesRead);
                    if (bytesRead == -1) {
                        bytesReadCount = fileLength;
                        continue;
                    }
                    bytesReadCount += bytesRead;
                }
                // Writing happens only after the read loop ends, so a read error stops the method
                // before anything reaches outFile.
                outStream.write(fileContent, 0, fileLength);
            } catch (IOException e) {
                Log.e("FileUtils","Cannot read " + inFile.getName());
                e.printStackTrace();
                return false;
            }

            try {
                outStream.flush();
                outStream.close();
            } catch (Exception ignored) {
            }
            try {
                inStream.close();
            } catch (Exception ignored) {
            }
        } catch (RuntimeException e) {
            e.printStackTrace();
            return false;
        } catch (OutOfMemoryError err) {
            err.printStackTrace();
            return false;
        } catch (Exception e) {
            e.printStackTrace();
            return false;
        }

        try {
            // The source is deleted only after a full-length read; otherwise it is kept and false
            // is returned.
            if (bytesReadCount < inFileLength) {
                //Error: not copied all
                Log.e("FileUtils","Cannot copy " + inFile.getName());
                return false;
            } else {
                //deleting
                inFile.delete();
            }
        } catch (RuntimeException e) {
            e.printStackTrace();
            return false;
        } catch (OutOfMemoryError err) {
            err.printStackTrace();
            return false;
        } catch (Exception e) {
            e.printStackTrace();
            return false;
        }
        Log.d("FileUtils", "-------------------------------------- outFile size: " + outFile.length());
        return true;
    }

    /**
     * Copies srcDir into dstDir under its own name, e.g. "/a/photos" with "/b" gives
     * "/b/photos/..." with the same layout. Directories recurse child by child and files go
     * through copyFileChannel, which creates missing folders. Errors are caught per call and
     * logged to app.logText, so a failing child does not stop its siblings.
     */
    public static void copyFileOrDirectory(String srcDir, String dstDir, App app) {
        try {

            File src = new File(srcDir);
            File dst = new File(dstDir, src.getName());

            if (src.isDirectory()) {
                File[] files = src.listFiles();
                // listFiles returns null for a directory that cannot be listed; the resulting
                // NullPointerException is caught below and logged.
                int filesLength = files.length;
                for (File file : files) {
                    String src1 = file.getPath();
                    String dst1 = dst.getPath();
                    copyFileOrDirectory(src1, dst1, app);
                }
                app.logText += "\ncopyFileOrDirectory path: " + src.getPath() + ", file count:" + filesLength;
                Log.i("FileUtils", "copyFileOrDirectory path: " + src.getPath() + ", file count:" + filesLength);
            } else {
                copyFileChannel(src, dst, app);
            }
        } catch (Exception e) {
            app.logText += "\ncopyFileOrDirectory Exception " + e.getMessage();
            e.printStackTrace();
        }
    }

    /**
     * Copies src onto the dst path itself, not into it: a directory becomes dst with its contents
     * copied recursively, and a file is copied to dst. A missing src does nothing, and the
     * copyFile results are not reported.
     */
    public static void copyFileTree(File src, File dst) {
        if (!src.exists()) return;
        if (src.isDirectory() && !dst.exists()) {
            dst.mkdirs();
        }
        if (src.isFile()) {
            copyFile(src, dst);
        }

        // For a regular file listFiles returns null, so a file source ends here after being
        // copied.
        File[] files = src.listFiles();
        if (files == null) return;
        for (File file : files) {
            File dstFile = new File(dst, file.getName());
            if (file.isDirectory()) {
                copyFileTree(file, dstFile);
            } else {
                copyFile(file, dstFile);
            }
        }
    }

    /**
     * Writes everything from inputStream into outputFile, replacing any existing content, and
     * closes the input stream too, so the caller must not use it afterwards. Returns true when the
     * full stream was written and false on an I/O error.
     */
    public static boolean writeStreamToFile(File outputFile, InputStream inputStream) {
        InputStream inputStream1 = inputStream;
        OutputStream outputStream = null;

        try {
            outputStream = new FileOutputStream(outputFile);
            byte[] buffer = new byte[32768];
            while (true) {
                int read = inputStream1.read(buffer);
                if (read <= 0) {
                    break;
                }
                outputStream.write(buffer, 0, read);
            }
            outputStream.flush();
            inputStream1.close();
            outputStream.close();
            return true;
        } catch (FileNotFoundException e) {
            e.printStackTrace();

            if (inputStream1 != null) {
                try {
                    inputStream1.close();
                } catch (IOException ignored) {
                }
            }

            if (outputStream != null) {
                try {
                    outputStream.close();
                } catch (IOException ignored) {
                }
            }

            return false;
        } catch (IOException e) {
            e.printStackTrace();

            if (inputStream1 != null) {
                try {
                    inputStream1.close();
                } catch (IOException ignored) {
                }
            }

            if (outputStream != null) {
                try {
                    outputStream.close();
                } catch (IOException ignored) {
                }
            }
            return false;
        } finally {
            if (inputStream1 != null) {
                try {
                    inputStream1.close();
                } catch (IOException ignored) {
                }
            }

            if (outputStream != null) {
                try {
                    outputStream.close();
                } catch (IOException ignored) {
                }
            }
        }
    }

    /**
     * Returns false when storage is unusable or mkdirs fails, and true when the path exists or was
     * created; an existing path is accepted without checking that it is a directory.
     */
    public static boolean ensureDirectory(String directory) {

        if (!isExternalStorageUsable()) {
            return false;
        }
        File dir = new File(directory);
        if (!dir.exists() && !dir.mkdirs()) {
            return false; // can't ensure existence of directory
        }
        return true;
    }

    /**
     * Removes gallery entries whose MediaStore id is above startIdForImages, except the one whose
     * path matches pathToSkip; an id of 0 turns this off. Deletion happens only when one or two
     * such rows exist; with three or more it just logs a warning. For startId 500 and new rows 501
     * and 502, each is deleted unless its path equals pathToSkip.
     */
    public static void deleteExtraImages(Context context, String pathToSkip, int startIdForImages) {
        if (startIdForImages == 0) {
            return;
        }
        String pathToExternalStorage = Environment.getExternalStorageDirectory().getPath();
        String[] projection = new String[]{MediaStore.Images.Media.DATA, MediaStore.Images.Media.DATE_TAKEN, MediaStore.Images.Media.SIZE, MediaStore.Images.Media._ID};
        // The id is passed as a selection argument, and rows are returned newest id first.
        String selection = MediaStore.Images.Media._ID + ">?";
        String[] selectionArgs = {Integer.toString(startIdForImages)};
        Cursor cursor = context.getContentResolver().query(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, projection, selection, selectionArgs, MediaStore.Images.Media._ID + " DESC");

        int count = cursor.getCount();
        if (count > 0) {
            if (count < 3) {
                while (cursor.moveToNext()) {
                    int id = cursor.getInt(cursor.getColumnIndex(MediaStore.Images.Media._ID));
                    String v = cursor.getString(cursor.getColumnIndex(MediaStore.Images.Media.DATA));
                    Log.i("FileUtils", "deleteExtraImages path: " + v);
                    Log.i("FileUtils", "deleteExtraImages getExternalStorageDirectory: " + pathToExternalStorage);
                    // Builds an "/sdcard" form of the path, e.g. "/storage/emulated/0/DCIM/x.jpg"
                    // with that root becomes "/sdcard/DCIM/x.jpg", so pathToSkip matches in either
                    // form.
                    String sdcardPrefix = v.replace(pathToExternalStorage, "/sdcard");

                    if (!v.contentEquals(pathToSkip) && !sdcardPrefix.contentEquals(pathToSkip)) {
                        Log.i("FileUtils", "delete from gallery " + id + " " + v);
                        // Deletes by the row's id through a parameterised where clause, removing
                        // only that single MediaStore entry.
                        context.getContentResolver().delete(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, MediaStore.Images.Media._ID + "=?", new String[]{Long.toString(id)});
                    }
                }
            } else {
                Log.w("FileUtils", "No delete from gallery because count=" + count);
            }
        }
        cursor.close();
    }

    /**
     * Returns false when storage is unusable; otherwise returns File.delete's result, which is
     * false for a missing file or a non-empty directory.
     */
    public static boolean deleteFile(String strFilePath) {
        if (!isExternalStorageUsable()) {
            return false;
        }
        File file = new File(strFilePath);
        return file.delete();
    }

    /**
     * Deletes depth-first because File.delete removes only empty directories. It carries on after
     * failures and returns false if any deletion in the tree failed, and a missing path also gives
     * false.
     */
    public static boolean deleteRecursively(File file) {
        boolean deletedAll = true;
        if (file.isDirectory()) {
            Log.i("FileUtils", "deleteFolder " + file.getAbsolutePath());
            File[] files = file.listFiles();
            if (files != null) {
                for (File child : files) {
                    // The recursive call comes before && so it still runs after an earlier
                    // failure; the reverse order would short-circuit and skip the remaining
                    // children.
                    deletedAll = deleteRecursively(child) && deletedAll;
                }
            }
        }
        // Delete file or empty directory
        deletedAll = file.delete() && deletedAll;
        return deletedAll;
    }

    /**
     * Requires a non-null path and usable storage, else returns false. It empties a directory
     * recursively, logging each failure, then deletes the path itself; the result reflects only
     * that last delete, which fails if any child remained. A plain file path skips the listing and
     * is deleted directly.
     */
    public static boolean deleteDirectory(String strPath) {
        if (strPath != null && isExternalStorageUsable()) {
            File myFile = new File(strPath);
            if (myFile.exists()) {
                if (myFile.isDirectory()) {
                    File[] listFile = myFile.listFiles();
                    if (listFile != null) {
                        for (File file : listFile) {
                            if (file.isDirectory()) {
                                Log.i("FileUtils", "delete folder " + file.getPath());
                                deleteDirectory(file.getPath());
                            } else {
                                Log.i("FileUtils", "delete file " + file);
                                boolean isDeleted = file.delete();
                                if (!isDeleted) {
                                    Log.i("FileUtils", "Failed to delete " + file);
                                }
                            }
                        }
                    } else {
                        Log.e("FileUtils", "deleteFolder null list of: " + strPath);
                    }
                }
            }
            return myFile.delete(); //delete the folder in the end
        } else {
            return false;
        }
    }

    /**
     * Formats with binary units and two decimals in the default locale, so the decimal separator
     * may be a comma. For example, 1023 gives "1023 B", 1536 gives "1.50 KB", and 5,368,709,120
     * gives "5.00 GB".
     */
    public static String formatFileSize(long size) {
        if (size < 1024) {
            return size + " B";
        } else if (size < 1024 * 1024) {
            return String.format(Locale.getDefault(), "%.2f KB", size / 1024.0);
        } else if (size < 1024 * 1024 * 1024) {
            return String.format(Locale.getDefault(), "%.2f MB", size / (1024.0 * 1024));
        } else {
            return String.format(Locale.getDefault(), "%.2f GB", size / (1024.0 * 1024 * 1024));
        }
    }

    /**
     * Uses the long variants of StatFs so the product of block count and block size cannot
     * overflow on large volumes; the result is the free bytes available to the app on the
     * filesystem holding its files folder.
     */
    public static long getAvailableInternalStorage(Context context) {
        StatFs giStatFs;
        giStatFs = new StatFs(context.getFilesDir().getPath());
        long availableBlocks = giStatFs.getAvailableBlocksLong();
        long blockSize = giStatFs.getBlockSizeLong();
        long fAvailableSpace = availableBlocks * blockSize;
        Log.i("FileUtils", "getAvailableInternalStorage " + formatFileSize(fAvailableSpace));
        return fAvailableSpace;
    }

    /**
     * Reads a whole file into a new array, returning null when it is missing, over
     * Integer.MAX_VALUE bytes, fails mid-read, comes up short, or cannot be closed. A null
     * returned from finally overrides any earlier result, so a close failure discards bytes that
     * were read in full.
     */
    public static byte[] readFileBytes(File file) {
        byte[] bytes = null;
        InputStream inputStream = null;
        try {
            inputStream = new FileInputStream(file);
            long inFileLength = file.length();
            if (inFileLength > Integer.MAX_VALUE) {
                Log.e("FileUtils", "File " + file.getName() + "is too large");
                return null;
            }
            int fileLength = (int) inFileLength;
            bytes = new byte[fileLength];

            int offset = 0;
            int numRead = 0;
            try {
                // read may fill only part of the array per call, so the loop keeps reading at the
                // current offset until the array is full or read returns -1.
                while (offset < bytes.length && numRead >= 0) {
                    numRead = inputStream.read(bytes, offset, bytes.length - offset);
                    offset += numRead;
                }
            } catch (IOException e) {
                Log.e("FileUtils", "Cannot read " + file.getName());
                e.printStackTrace();
                return null;
            }
            // A file that shrinks between length() and reading leaves offset short of the array
            // length, and the result is null, not a partly filled array.
            if (offset < bytes.length) {
                new IOException("Could not completely read file " + file.getName()).printStackTrace();
                return null;
            }
        } catch (FileNotFoundException e) {
            Log.e("FileUtils", "Cannot find " + file.getName());
            e.printStackTrace();
            return null;
        } finally {
            if (inputStream != null) {
                try {
                    inputStream.close();
                } catch (IOException e) {
                    Log.e("FileUtils", "Cannot close input stream for " + file.getName());
                    e.printStackTrace();
                    return null;
                }
            }
        }
        return bytes;
    }

    public static String getFileName(Context context, Uri uri) {
        String fileName = null;

        // 1. Check if URI is a content URI
        if (uri.getScheme().equals("content")) {
            Cursor cursor = context.getContentResolver().query(uri, null, null, null, null);
            try {
                if (cursor != null && cursor.moveToFirst()) {
                    int nameIndex = cursor.getColumnIndex(OpenableColumns.DISPLAY_NAME);
                    fileName = cursor.getString(nameIndex);
                }
            } finally {
                if (cursor != null) {
                    cursor.close();
                }
            }
        }

        // 2. Fall back to the last segment of the URI path
        if (fileName == null) {
            fileName = uri.getPath();
            int cut = fileName.lastIndexOf('/');
            if (cut != -1) {
                fileName = fileName.substring(cut + 1);
            }
        }
        return fileName;
    }

    /**
     * Returns the absolute paths of the non-hidden direct children of a folder, without recursion
     * and in listFiles order. A missing folder is created first and yields an empty list, and a
     * path naming a file yields just that path unless its name starts with a dot. Null is returned
     * when storage is unusable or the folder cannot be created.
     */
    public static ArrayList<String> listVisibleFilePaths(String folderPath) {

        ArrayList<String> filesToList = new ArrayList<>();

        File folder = new File(folderPath);
        if (!isExternalStorageUsable()) {
            return null;
        }

        if (!folder.exists() && !ensureDirectory(folderPath)) {
            return null;
        }

        if (folder.isDirectory()) {
            File[] files = folder.listFiles();
            if (files != null) {
                for (File file : files) {
                    // skip hidden files
                    if (!file.getName().startsWith(".")) {
                        filesToList.add(file.getAbsolutePath());
                    }
                }
            }
        } else {
            if (!folder.getName().startsWith(".")) {
                filesToList.add(folder.getAbsolutePath());
            }
        }
        return filesToList;
    }

    /**
     * Returns every regular file under folderPath, hidden ones included, as absolute paths, using
     * collectFilePaths.
     */
    public static ArrayList<String> listAllFilePaths(String folderPath) {
        ArrayList<String> allMedia = new ArrayList<>();
        collectFilePaths(new File(folderPath), allMedia);
        return allMedia;
    }

    /**
     * Appends to the caller's list rather than replacing it. Any path that is not a directory,
     * including one that does not exist, is added as if it were a file, and a directory that
     * cannot be listed throws.
     */
    public static void collectFilePaths(File file, ArrayList<String> allMedia) {
        if (file.isDirectory()) {
            for (File child : file.listFiles()) {
                collectFilePaths(child, allMedia);
            }
        } else {
            allMedia.add(file.getAbsolutePath());
        }
    }

    /**
     * Sums file lengths recursively; a file argument gives its own length because listFiles
     * returns null for it. Directory entries add nothing, and an unlistable subdirectory counts as
     * 0.
     */
    public static long getFolderSize(File dir) {
        long size = 0;
        File[] fList = dir.listFiles();
        if (dir.isFile()) size = dir.length();
        if (fList != null) {
            for (File file : fList) {
                if (file.isDirectory()) {
                    size += getFolderSize(file);
                } else {
                    size += file.length();
                }
            }
        }
        return size;
    }

    /**
     * Finds a free name by inserting _1, _2 and so on before the extension: with "/d/photo.jpg"
     * present, "/d/photo_1.jpg" is tried, then "/d/photo_2.jpg". newFileName holds the folder,
     * filePathPlusSlash the base name and fileNamePlusDot the extension. The path must contain a
     * '/' and a later '.', or substring throws; the returned file is not created.
     */
    public static File getUniqueFile(String fileName) {
        int slashIndex = fileName.lastIndexOf("/");
        int dotIndex = fileName.lastIndexOf(".");
        String newFileName = fileName.substring(0, slashIndex);
        String filePathPlusSlash = fileName.substring(slashIndex + 1, dotIndex);
        String fileNamePlusDot = fileName.substring(dotIndex + 1);
        File file = new File(fileName);
        int i = 1;
        while (file.exists()) {
            file = new File(android.device.StringHelpers.appendToString(new StringBuilder().append(newFileName).append("/").append(filePathPlusSlash).append("_").append(i), ".", fileNamePlusDot));
            i++;
        }
        return file;
    }

    public static String computeMd5(File file) {
        try {
            // readFileBytes loads the whole file, so memory needs match file size, and its null
            // result is passed on as null.
            MessageDigest md = MessageDigest.getInstance("MD5");
            byte[] bytes = readFileBytes(file);
            if (bytes == null) return null;
            byte[] digest = md.digest(bytes);
            // Signum 1 makes the digest a positive number, but BigInteger drops leading zero
            // digits, so the loop pads back to 32 hex characters; a digest starting with byte 0x0a
            // would otherwise print as 31.
            BigInteger bigInt = new BigInteger(1, digest);
            String hex = bigInt.toString(16);
            while (hex.length() < 32) hex = "0" + hex;
            return hex;
        } catch (NoSuchAlgorithmException e) {
            Log.e("MD5",e.getMessage());
        }
        return null;
    }

    /**
     * Expects the extension without its dot and returns null when Android's MimeTypeMap does not
     * know it.
     */
    public static String getMimeType(String extension) {
        String ret = MimeTypeMap.getSingleton().getMimeTypeFromExtension(extension);
        android.device.StringHelpers.logInfo("getMimeTypeFromExtension: extension: ", extension, " MimeType: ", ret, "FileUtils");
        return ret;
    }

    /**
     * Turns a URI into a file-system path: content URIs are queried for the DATA column, which can
     * yield null; file URIs give their path, and other schemes give "". With ensureSdcard set and
     * a storage base containing "/sdcard", a path outside "/sdcard" that contains the base's
     * remainder is rewritten under "/sdcard".
     */
    public static String getPathFromUri(Context context, Uri uri, boolean ensureSdcard) {
        String path;
        String scheme = uri.getScheme();

        if ("content".equalsIgnoreCase(scheme)) {
            path = null;
            String[] projection = {MediaStore.Images.Media.DATA};
            Cursor cursor = null;
            try {
                cursor = context.getContentResolver().query(uri, projection, null, null, null);
                if (cursor != null && cursor.moveToFirst()) {
                    // getColumnIndexOrThrow throws IllegalArgumentException when the provider has
                    // no DATA column; finally still closes the cursor.
                    int columnIndex = cursor.getColumnIndexOrThrow(MediaStore.Images.Media.DATA);
                    path = cursor.getString(columnIndex);
                }
            } finally {
                if (cursor != null) cursor.close();
            }
        } else if ("file".equalsIgnoreCase(scheme)) {
            path = uri.getPath();
        } else {
            path = "";
        }
        // rewrite the path under /sdcard when the storage base path uses that prefix
        Log.d("FileUtils", ensureSdcard + ": getPathFromUri: " + uri + " ~ " + path);
        if (ensureSdcard && path != null && !path.startsWith("/sdcard")
                && StoragePaths.appPath.contains("/sdcard")) {
            // replace removes every "/sdcard" occurrence, e.g. an appPath of "/sdcard/MyApp"
            // leaves "/MyApp".
            String baseWithoutSdcard = StoragePaths.appPath.replace("/sdcard", "");
            if (path.indexOf(baseWithoutSdcard) >= 0) {
                // Keeps the path from the first occurrence of that remainder, so
                // "/storage/emulated/0/MyApp/x.jpg" becomes "/sdcard/MyApp/x.jpg".
                String result = "/sdcard" + path.substring(path.indexOf(baseWithoutSdcard));
                Log.d("FileUtils", "getPathFromUri Change path: " + path + " --> " + result);
                path = result;
            } else {
                Log.d("FileUtils", "getPathFromUri NOT Change path: " + path);
            }
        }
        return path;
    }
}
