/*
 * Copies or reads files bundled in the app's assets, or reads a file from a filesystem path,
 * returning a success flag or the bytes. Each method is independent and keeps no state. Failures
 * are printed and turned into false or null rather than thrown.
 */
package com.obrovik.usdk.util;

import android.content.Context;
import android.content.res.AssetManager;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

public class AssetsUtils {

    /**
     * Copies the asset named assetsDirectory into desDir under the same relative name. It returns
     * true only when the whole stream was written. Any IOException, including a missing parent
     * folder for a nested asset name, yields false.
     */
    public static boolean copyFileFromAssets(Context context, String assetsDirectory, String desDir) {
        AssetManager assetManager = context.getAssets();
        InputStream is = null;
        OutputStream os = null;
        try {
            is = assetManager.open(assetsDirectory);
            File genFile = new File(desDir, assetsDirectory);
            // An existing file is removed first; a failed delete does not stop the copy, since
            // FileOutputStream opens the file for writing from the start anyway.
            if (genFile.exists()) {
                try {
                    genFile.delete();
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
            os = new FileOutputStream(genFile);
            // Copies in 1 KB chunks until read returns -1, so the asset size does not need to be
            // known in advance.
            byte[] buffer = new byte[1024];
            int byteCount;
            while ((byteCount = is.read(buffer)) != -1) {
                os.write(buffer, 0, byteCount);
            }
            is.close();
            os.flush();
            os.close();
            return true;
        } catch (IOException e) {
            e.printStackTrace();
            if (is != null) {
                try {
                    is.close();
                } catch (IOException e1) {
                }
            }
            if (os != null) {
                try {
                    os.close();
                } catch (IOException e1) {
                }
            }

        } finally {
            // The finally block closes both streams again on every path. Close errors are
            // swallowed, so they cannot change the returned result.
            if (is != null) {
                try {
                    is.close();
                } catch (IOException e1) {
                }
            }
            if (os != null) {
                try {
                    os.close();
                } catch (IOException e1) {
                }
            }
        }
        return false;
    }

    /**
     * Read file as byte stream
     *
     * @param fileName File name
     * @return File data if successful, null if failed
     */
    public static byte[] getFileAsBytesFromAssets(Context context, String fileName) {
        InputStream is = null;
        byte[] data = null;
        try {
            AssetManager assetManager = context.getAssets();
            is = assetManager.open(fileName);
            // The buffer is sized from available() and filled by one read call, so the result
            // depends on the asset stream reporting its full length and delivering it in that
            // call.
            data = new byte[is.available()];
            is.read(data);
            // After this close, is is set to null, which keeps the finally block from closing it a
            // second time.
            is.close();
            is = null;
        } catch (IOException e) {
            e.printStackTrace();
            data = null;
        } finally {
            if (is != null) {
                try {
                    is.close();
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
        }
        return data;
    }

    /**
     * Reads the whole file at filePath into memory through a ByteArrayOutputStream. Any exception,
     * such as a missing file, yields null.
     */
    public static byte[] getFileAsBytesFromFilePath(Context context, String filePath) {
        byte[] fileBytes = null;
        try {
            FileInputStream inputStream = new FileInputStream(filePath);
            ByteArrayOutputStream output = new ByteArrayOutputStream();
            byte[] buffer = new byte[1024];
            int len;
            while ((len = inputStream.read(buffer)) != -1) {
                output.write(buffer, 0, len);
            }
            fileBytes = output.toByteArray();
            inputStream.close();
            output.close();
        } catch (Exception e) {
            e.printStackTrace();
        }
        return fileBytes;
    }

}
