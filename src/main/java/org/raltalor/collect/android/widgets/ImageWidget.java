/*
 * Provides a form question that attaches a single image by camera capture, gallery pick or sketch,
 * and stores the chosen file's name as the answer. setPrompt builds the buttons and preview, and
 * the click handlers launch another activity while a shared busy flag blocks repeat clicks for 500
 * ms. When a result comes back, onValueChanged takes the image path or Uri, converts non-JPEG
 * files to JPEG, rescales, renames into the instance folder and may burn an auto-stamp overlay.
 * The static helpers keep a thumbnail beside the image (tracked in a private preferences file), a
 * backup copy and EXIF data in step with each rewrite. The last action per file name passes
 * through an intent extra and is then persisted in a serialized map in the instance folder.
 */
package org.raltalor.collect.android.widgets;

import paths.StoragePaths;

import android.Manifest;
import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.ComponentName;
import android.content.ContentResolver;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.ImageDecoder;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.Typeface;
import android.location.Location;
import androidx.exifinterface.media.ExifInterface;
import android.media.MediaScannerConnection;
import android.net.Uri;
import android.os.Handler;
import android.os.SystemClock;
import android.preference.PreferenceManager;
import android.provider.MediaStore;
import android.text.Layout;
import android.text.StaticLayout;
import android.text.TextPaint;
import android.util.Log;
import android.util.TypedValue;
import android.view.Display;
import android.view.Gravity;
import android.view.View;
import android.view.WindowManager;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;
import androidx.core.content.FileProvider;

import com.renvorio.doforms.android.R;
import com.renvorio.doforms.android.activities.NewSketchActivity;
import com.renvorio.doforms.android.tablet.activities.FormEntryTabletActivity;
import com.renvorio.doforms.android.utilities.AppConstants;
import com.renvorio.doforms.android.utilities.AppUtils;
import com.renvorio.doforms.android.utilities.CustomLayoutUtils;
import com.renvorio.doforms.android.utilities.ExternalAppLauncher;
import com.renvorio.doforms.android.utilities.ImageSizeReader;
import com.renvorio.doforms.android.utilities.ImageUtils;
import com.renvorio.doforms.android.utilities.StringUtils;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.ObjectOutputStream;
import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.HashMap;
import java.util.TimeZone;

import org.elrovex.core.model.data.IAnswerData;
import org.elrovex.core.model.data.StringData;
import org.elrovex.core.model.instance.TreeElement;
import org.elrovex.core.model.utils.DateUtils;
import org.elrovex.form.api.FormEntryPrompt;
import org.raltalor.collect.android.activities.FormEntryActivity;
import org.raltalor.collect.android.utilities.FileUtils;

/**
 * A widget that allows the user to take, choose or sketch an image and add it
 * to the form.
 */
public class ImageWidget extends LinearLayout implements FormWidget, ValueListener, HintSettable, ActivityCompat.OnRequestPermissionsResultCallback {

    private static final String TAG = "y";

    /**
     * Passed to ImageUtils.createScaleBitmap as the second size bound when only a target width is
     * chosen.
     */
    public static final int NONE = 0;
    public FormEntryPrompt prompt;
    public Button captureButton, chooseButton, sketchButton;
    public ImageView imageView;
    /**
     * binaryName is the answer's bare file name, which resolves against instanceFolder;
     * instanceFolder keeps its trailing slash, as the constructor derives it.
     */
    public String binaryName, instanceFolder, instancePath;
    /**
     * Null when the widget was built with a Context that is not an Activity; selectImage and
     * captureImage return early in that case.
     */
    public final Activity activity;
    public Toast toast;
    public Uri mediaUri; // android.provider.MediaStore.Images.Media.EXTERNAL_CONTENT_URI
    public String captureAction; // MediaStore.ACTION_IMAGE_CAPTURE
    /**
     * Cache of the serialized name-to-action map, reloaded from disk on every getLastAction call.
     */
    public HashMap lastActions;
    /**
     * Request code for both the pick and capture intents, so their results arrive with the same
     * code; sketch uses 6 instead.
     */
    public int selectRequestCode;
    /**
     * String resource ids for the button labels, kept in fields so setPrompt and clearAnswer use
     * the same ones.
     */
    public int captureTextId, replaceTextId, chooseTextId, sketchTextId;
    public TextView messageView;

    /**
     * Updated only by onSizeChanged with the laid-out width of this view.
     */
    public int width = 0;

    /**
     * Writes a PNG or JPEG copy of bitmap to bitmapPath + ".thumb" and records that path in the
     * "ImageThumbPref" preferences under the image's bare file name. Images with the same name in
     * different folders share one key, and the later call wins. Nothing happens when external
     * storage is not mounted or bitmap is null. Failures, including running out of memory, are
     * logged and swallowed, so callers get no signal.
     */
    public static void saveThumbnail(Context context, Bitmap bitmap, String bitmapPath, boolean bRescale, boolean bJpg) {
        if (!FileUtils.isExternalStorageMounted()) {
            return;
        }
        File file = new File(bitmapPath);
        String thumbPath = bitmapPath + ".thumb";
        if (bitmap != null) {
            try {
                Bitmap bmp = bitmap;
                // With bRescale the thumbnail is bounded in both dimensions by the
                // form_view_image_width dimension; otherwise the caller's bitmap is written as is.
                if (bRescale) {
                    int expectedWidth = context.getResources().getDimensionPixelSize(R.dimen.form_view_image_width);
                    ImageUtils.BitmapInfo info = new ImageUtils.BitmapInfo(bitmap);
                    bmp = ImageUtils.createScaleBitmap(info, expectedWidth, expectedWidth);
                }
                if (null != bmp) {
                    FileOutputStream fOut = new FileOutputStream(thumbPath);

                    // JPEG is used only in release builds and when the caller asks for it; every
                    // other case writes a lossless PNG, where the quality value of 100 has no
                    // effect.
                    if (AppConstants.isRelease && bJpg) {
                        bmp.compress(Bitmap.CompressFormat.JPEG, 100, fOut);
                    } else {
                        bmp.compress(Bitmap.CompressFormat.PNG, 100, fOut);
                    }

                    fOut.flush();
                    fOut.close();
                    // Only the scaled copy made here is recycled; the caller's bitmap stays alive
                    // and remains the caller's to free.
                    if (bmp != bitmap) {
                        bmp.recycle();
                    }
                    // The preference entry is written only after the thumbnail file has been
                    // closed, so a failed write leaves no entry pointing at a partial file.
                    SharedPreferences settings = context.getSharedPreferences("ImageThumbPref", Context.MODE_PRIVATE);
                    SharedPreferences.Editor editor = settings.edit();
                    editor.putString(file.getName(), thumbPath);
                    Log.d(TAG, "setImageThumbnail " + file.getName() + "," + thumbPath);
                    editor.commit();

                }
            } catch (Exception e) {
                Log.e(TAG, "setHintImageThumbnail error :");
                e.printStackTrace();
            } catch (OutOfMemoryError e) {
                Log.e(TAG, "setHintImageThumbnail OutOfMemoryError");
            }
        }
    }

    /**
     * Looks up the thumbnail path recorded by saveThumbnail for this file name and decodes it. It
     * returns null when there is no entry or decoding throws or runs out of memory, so callers
     * must fall back to the full image.
     */
    public static Bitmap getThumbnail(Context context, String bitmapPath) {
        SharedPreferences settings = context.getSharedPreferences("ImageThumbPref", Context.MODE_PRIVATE);
        File file = new File(bitmapPath);
        if (settings.contains(file.getName())) {
            try {
                String thumbPath = settings.getString(file.getName(), "");
                return AppUtils.loadBitmapFromFile(thumbPath);
            } catch (OutOfMemoryError e) {
                Log.e(TAG, "getHintImageThumbnail OutOfMemoryError");
            } catch (Exception e) {
                Log.e(TAG, "getHintImageThumbnail error :");
                e.printStackTrace();
            }
        }
        return null;
    }

    /**
     * Deletes the recorded thumbnail file and removes its preference entry only if the delete
     * succeeds; if the delete fails, the entry stays and still points at the old path.
     */
    public static void deleteThumbnail(Context context, String bitmapPath) {
        SharedPreferences settings = context.getSharedPreferences("ImageThumbPref", Context.MODE_PRIVATE);
        File file = new File(bitmapPath);
        if (settings.contains(file.getName())) {
            SharedPreferences.Editor editor = settings.edit();
            String thumbPath = settings.getString(file.getName(), "");
            File thumbFile = new File(thumbPath);
            if (thumbFile.delete()) {
                editor.remove(file.getName());
                editor.commit();
            }
        }
    }

    public static void copyExifAttributes(ExifInterface oldExif, String newFileName) {
        ImageUtils.BitmapInfo bi = ImageUtils.getBitmapInfo(newFileName);
        // The copy runs only when ImageUtils reports that the new file carries EXIF; otherwise the
        // call does nothing.
        if (bi.exif != null) {
            try {
                Log.i(TAG, "addExifToBitmap bitmapPath:" + newFileName);
                ExifInterface newExif = new ExifInterface(newFileName);
                newExif.setAttribute(ExifInterface.TAG_ORIENTATION, oldExif.getAttribute(ExifInterface.TAG_ORIENTATION));
                newExif.setAttribute(ExifInterface.TAG_GPS_LATITUDE, oldExif.getAttribute(ExifInterface.TAG_GPS_LATITUDE));
                newExif.setAttribute(ExifInterface.TAG_GPS_LATITUDE_REF, oldExif.getAttribute(ExifInterface.TAG_GPS_LATITUDE_REF));
                newExif.setAttribute(ExifInterface.TAG_GPS_LONGITUDE, oldExif.getAttribute(ExifInterface.TAG_GPS_LONGITUDE));
                newExif.setAttribute(ExifInterface.TAG_GPS_LONGITUDE_REF, oldExif.getAttribute(ExifInterface.TAG_GPS_LONGITUDE_REF));
                newExif.setAttribute(ExifInterface.TAG_DATETIME, oldExif.getAttribute(ExifInterface.TAG_DATETIME));

                newExif.setAttribute(ExifInterface.TAG_GPS_ALTITUDE, oldExif.getAttribute(ExifInterface.TAG_GPS_ALTITUDE));
                newExif.setAttribute(ExifInterface.TAG_GPS_ALTITUDE_REF, oldExif.getAttribute(ExifInterface.TAG_GPS_ALTITUDE_REF));
                newExif.setAttribute(ExifInterface.TAG_GPS_DATESTAMP, oldExif.getAttribute(ExifInterface.TAG_GPS_DATESTAMP));
                newExif.setAttribute(ExifInterface.TAG_GPS_TIMESTAMP, oldExif.getAttribute(ExifInterface.TAG_GPS_TIMESTAMP));

                newExif.setAttribute(ExifInterface.TAG_GPS_IMG_DIRECTION, oldExif.getAttribute(ExifInterface.TAG_GPS_IMG_DIRECTION));
                newExif.setAttribute(ExifInterface.TAG_GPS_IMG_DIRECTION_REF, oldExif.getAttribute(ExifInterface.TAG_GPS_IMG_DIRECTION_REF));

                newExif.setAttribute(ExifInterface.TAG_ARTIST, oldExif.getAttribute(ExifInterface.TAG_ARTIST));
                newExif.setAttribute(ExifInterface.TAG_COPYRIGHT, oldExif.getAttribute(ExifInterface.TAG_COPYRIGHT));

                newExif.setAttribute(ExifInterface.TAG_GPS_PROCESSING_METHOD, oldExif.getAttribute(ExifInterface.TAG_GPS_PROCESSING_METHOD));
                newExif.setAttribute(ExifInterface.TAG_GPS_H_POSITIONING_ERROR, oldExif.getAttribute(ExifInterface.TAG_GPS_H_POSITIONING_ERROR));
                // saveAttributes rewrites the file on disk; an exception here is printed and the
                // file keeps whatever EXIF it had before.
                newExif.saveAttributes();
                Log.i(TAG, "addAutoStampToImage - set location data:" + newExif.toString());
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * Maps a compass bearing in whole degrees to one of eight direction letters. Because the input
     * is an int, half-degree boundaries never tie: 22 gives "N", 23 gives "NE", and 338 through
     * 360 give "N". The first matching branch wins, so 45 gives "NE" and 90 gives "E". Any value
     * below 0 or above 360 falls through to "?".
     */
    public static String bearingToDirection(int bearing) {
        double d = bearing;
        if ((d >= 337.5 && bearing <= 360) || (bearing >= 0 && d <= 22.5)) {
            return "N";
        } else if (d >= 22.5 && d <= 67.5) {
            return "NE";
        } else if (d >= 67.5 && d <= 112.5) {
            return "E";
        } else if (d >= 112.5 && d <= 157.5) {
            return "SE";
        } else if (d >= 157.5 && d <= 202.5) {
            return "S";
        } else if (d >= 202.5 && d <= 247.5) {
            return "SW";
        } else if (d >= 247.5 && d <= 292.5) {
            return "W";
        } else if (d >= 292.5 && d <= 337.5) {
            return "NW";
        } else {
            return "?";
        }
    }

    /**
     * Copies the image to its ".imgbak" sibling and syncs the copy to disk; onValueChanged calls
     * this after a picked image reaches its final path.
     */
    public static void createBackupImage(String bitmapPath) {
        File orignalFile = new File(bitmapPath);
        File backupFile = new File(getBackupPath(bitmapPath));
        FileUtils.copyFile(orignalFile, backupFile);
        FileUtils.syncFile(backupFile, "createBackupImage");
    }

    /**
     * The backup is always the image path plus ".imgbak"; null or empty input yields an empty
     * string rather than a bare suffix.
     */
    public static String getBackupPath(String bitmapPath) {
        if (null == bitmapPath || bitmapPath.equals("")) {
            return ("");
        }
        return bitmapPath + ".imgbak";
    }

    /**
     * Converts a time-zone offset in milliseconds to a "GMT+hh:mm" label. For example, 19800000 ms
     * becomes 330 minutes and gives "GMT+05:30", while -18000000 ms becomes -300 minutes, the sign
     * flips to '-' and it gives "GMT-05:00".
     */
    public static String getGmtOffsetString(int gmtOffset) {
        // Integer division truncates to whole minutes, and the sign is taken from the minute
        // value, so offsets under one minute show as "+00:00".
        int gmtOffsetAbsoluteValue = gmtOffset / 60000;
        char gmtOffsetSign = '+';
        if (gmtOffsetAbsoluteValue < 0) {
            gmtOffsetSign = '-';
            gmtOffsetAbsoluteValue = -gmtOffsetAbsoluteValue;
        }
        String ret = String.format("GMT%c%02d:%02d",
                gmtOffsetSign, gmtOffsetAbsoluteValue / 60, gmtOffsetAbsoluteValue % 60);
        Log.w(TAG, "getGmtOffsetString - ret: " + ret);
        return ret;
    }


    /**
     * Detects JPEG by parsing the file header with ImageSizeReader rather than by extension. A
     * missing file or a parse exception both give false, which sends the caller down the
     * convert-to-JPEG path.
     */
    public static boolean isJpegFile(File attachedFile) {
        boolean bJpg = false;
        if (attachedFile.exists()) {
            try {
                FileInputStream fileInputStream = new FileInputStream(attachedFile);
                ImageSizeReader isr = new ImageSizeReader();
                isr.input = fileInputStream;
                // parse fills isr.format from the stream; the range check on the next lines keeps
                // the FORMAT_NAMES lookup inside its array.
                isr.parse();
                int format = isr.format;
                Log.i(TAG, "isJpegImageFile getFormatName: "
                        + (format >= 0 && format < 12 ? ImageSizeReader.FORMAT_NAMES[format] : "?"));
                // format 0 is JPEG
                if (isr.format == 0) {
                    bJpg = true;
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
        return bJpg;
    }

    /**
     * Returns a new bitmap rotated by rotation degrees, or the same object when rotation is 0.
     * Null input gives null, and a recycled input also gives null instead of throwing. The
     * original is never recycled here, so the caller must free it when a new bitmap comes back.
     */
    public static Bitmap rotateBitmap(Bitmap oriBmp, int rotation) {
        if (null == oriBmp) {
            return oriBmp;
        }
        if (oriBmp.isRecycled()) {
            return null;
        }
        if (rotation == 0) {
            return oriBmp;
        }
        Bitmap newBitmap = null;
        Matrix matrix = new Matrix();
        matrix.preRotate(rotation);
        // The filter flag smooths the rotated pixels; for 90 or 270 degrees the result's width and
        // height swap, as the log line shows.
        newBitmap = Bitmap.createBitmap(oriBmp, 0, 0, oriBmp.getWidth(), oriBmp.getHeight(), matrix, true);
        Log.d(TAG, String.format("rotateBitmap - oriW:%1$d oriH:%2$d w:%3$d h:%4$d",
                oriBmp.getWidth(), oriBmp.getHeight(), newBitmap.getWidth(), newBitmap.getHeight()));
        return newBitmap;
    }

    /**
     * Only sets defaults and derives paths; the views are built later by setPrompt, so no view
     * field may be used before that call.
     */
    public ImageWidget(Context context, String instancePath) {
        super(context);
        this.instancePath = instancePath;
        // Keeps everything up to and including the last slash: "/data/x/inst.xml" gives
        // "/data/x/". A path with no slash gives an empty folder.
        this.instanceFolder = instancePath.substring(0, instancePath.lastIndexOf("/") + 1);

        mediaUri = android.provider.MediaStore.Images.Media.EXTERNAL_CONTENT_URI;
        captureAction = android.provider.MediaStore.ACTION_IMAGE_CAPTURE;
        selectRequestCode = 1;
        captureTextId = R.string.capture_image;
        replaceTextId = R.string.replace_image;
        sketchTextId = R.string.sketch;
        chooseTextId = R.string.choose_image;

        // A non-Activity Context is tolerated by storing null, so methods that need the activity
        // check it first.
        Activity contextActivity;
        try {
            contextActivity = (Activity) context;
        } catch (ClassCastException e) {
            e.printStackTrace();
            contextActivity = null;
        }
        this.activity = contextActivity;
    }

    /**
     * Handles the result of a capture, pick or sketch. binaryUri is a Uri for a gallery pick or a
     * String path otherwise. The "imagescale" preference chooses the target width: a negative
     * value ignores the result, 0 keeps full size, 1 means the screen width, and any other
     * positive value is taken as a width in pixels. The image is converted to JPEG if needed,
     * rescaled in place, moved or renamed, thumbnailed, backed up, optionally stamped, and its
     * name becomes binaryName.
     */
    @Override
    public void onValueChanged(Object binaryUri, final String questionPathLocal) {
        // The preference is stored as a string, so a value that does not parse as an integer
        // throws NumberFormatException here.
        int expectedWidth = Integer.valueOf(PreferenceManager.getDefaultSharedPreferences(activity).getString("imagescale", "1"));

        Log.d(TAG, "expectedWidth (switch key for data) : " + expectedWidth);
        if (expectedWidth < 0)
            return;                // default

        // Captured before deleteImage clears binaryName, so the backup rename in the String branch
        // still sees the old file name.
        String destImagePath = instanceFolder + binaryName;
        Log.i(TAG, "setBinDataNew: binaryUri:" + binaryUri + " widthExpected: " + expectedWidth + " Old Binary Name: " + destImagePath);

        // deleteImage always sets binaryName to null, so after this block binaryName is null on
        // every path.
        if (binaryName != null) {
            deleteImage();
        }
        String binaryPath;
        boolean bSelectOperation = false;
        // Since binaryName is now null, bSelectOperation ends up true exactly when the result is a
        // Uri, meaning a gallery pick.
        if (binaryName == null) {
            if (binaryUri instanceof Uri) {
                bSelectOperation = true;
            }
        }
        // A Uri is resolved to a file path first, because every later step works on files.
        if (binaryUri instanceof Uri) {
            binaryPath = FileUtils.getPathFromUri(getContext(), (Uri) binaryUri, true);
        } else {
            binaryPath = (String) binaryUri;
        }
        // The header info (width, height, EXIF rotation, ExifInterface) is read before any rewrite
        // and feeds both the target width and the later EXIF copies.
        ImageUtils.BitmapInfo info = ImageUtils.getBitmapInfo(binaryPath);
        Log.d(TAG, String.format("setBinDataNew - binaryPath: %s info.W:%d info.H:%d, info.rotation:%d", binaryPath, info.width, info.height, info.rotation));
        // Screen-width mode. With no 90 or 270 EXIF rotation, the display width is used.
        if (expectedWidth == 1) {
            WindowManager manager = (WindowManager) getContext().getSystemService(Context.WINDOW_SERVICE);
            Display display = manager.getDefaultDisplay();
            //noinspection deprecation
            int w = display.getWidth();
            if (info.rotation == 90 || info.rotation == 270) {
                //noinspection deprecation
                int h = display.getHeight();
                // The product is positive when the display and the stored bitmap have the same
                // orientation. For example, a 1080x1920 display with a 3000x4000 stored bitmap
                // gives (-840)*(-1000) > 0, so the height 1920 is used. A 4000x3000 bitmap on the
                // same display gives a negative product, so 1080 is used.
                boolean bRotated = (w - h) * (info.width - info.height) > 0;
                Log.d(TAG, String.format("setBinDataNew - w:%d h:%d bmW:%d bmH:%d swap:%s", w, h, info.width, info.height, bRotated));
                expectedWidth = bRotated ? h : w;
            } else {
                expectedWidth = w;
            }
        }

        // bJpg keeps this pre-conversion result for the rest of the method, so later saves choose
        // their format from it and not from the converted file.
        boolean bJpg = isJpegFile(new File(binaryPath));
        if (!bJpg) {
            // convert the image to JPEG in place
            File srcFile = new File(binaryPath);
            try {
                // Decodes, re-encodes at quality 90 into a ".tmp" sibling, and swaps it into the
                // original path, so binaryPath stays valid afterwards.
                Bitmap bm = ImageDecoder.decodeBitmap(ImageDecoder.createSource(srcFile));
                File tmpFile = new File(srcFile.getAbsolutePath() + ".tmp");
                FileOutputStream fOut = new FileOutputStream(tmpFile);
                boolean compressed = bm.compress(Bitmap.CompressFormat.JPEG, 90, fOut);
                bm.recycle();
                Log.d(TAG, "convertToJPg tmp dest:" + tmpFile + ", succ:" + compressed);
                fOut.flush();
                FileUtils.syncStream(fOut, "convertToJPg " + tmpFile.getName());
                fOut.close();

                // EXIF is carried over only when compression succeeded. Orientation is then forced
                // to normal on the new file, and only after that is the source deleted and
                // replaced.
                if (compressed) {
                    ExifInterface srcExif = new ExifInterface(srcFile.getAbsolutePath());
                    copyExifAttributes(srcExif, tmpFile.getAbsolutePath());
                    ExifInterface tmpExif = new ExifInterface(tmpFile.getAbsolutePath());
                    tmpExif.setAttribute(ExifInterface.TAG_ORIENTATION, String.valueOf(ExifInterface.ORIENTATION_NORMAL));
                    tmpExif.saveAttributes();

                    // The source is deleted before the rename; if the rename then fails, no file
                    // exists at binaryPath, and the info re-read below reflects that.
                    boolean delete = srcFile.delete();
                    boolean successRename = tmpFile.renameTo(srcFile);
                    if (successRename) {
                        FileUtils.syncDir(srcFile.getParentFile(), "convertToJPg " + srcFile.getName());
                    }
                    Log.d(TAG, "convertToJPg delete:" + delete + ", renameTo:" + successRename + ", jpeg:" + isJpegFile(srcFile));
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
            // Header info is re-read so that width, height and EXIF describe the converted file
            // rather than the one just deleted.
            info = ImageUtils.getBitmapInfo(binaryPath);
        }

        // Gallery-pick branch: the picked file is rescaled where it lies, then moved into the
        // instance folder under a newly generated name.
        if (bSelectOperation) {
            final String bitmapPath = binaryPath;
            String tempbinaryPath = binaryPath.substring(binaryPath.lastIndexOf('/') + 1);
            // Only the bare file name of the picked image is passed on; the helper returns the
            // full destination path for this record and question.
            destImagePath = AppUtils.getNewMediaFilePathForRecord(getContext(), "P", instancePath, tempbinaryPath, questionPathLocal, false);
            final String destPath = destImagePath;

            File srcFile = new File(bitmapPath);
            Bitmap bmp = null;
            boolean isRescale = false;
            try {
                // A positive width rescales and overwrites the source file; 0 only loads a
                // display-sized copy for the thumbnail and leaves the file untouched.
                if (expectedWidth > 0) {
                    isRescale = true;

                    bmp = ImageUtils.createScaleBitmap(info, expectedWidth, NONE);
                    Date now1 = new Date();
                    // This write may produce PNG content while the later destination name stays
                    // unchanged, because it follows bJpg.
                    saveBitmapToFile(bmp, bitmapPath, bJpg);
                    // The orientation tag is reset only if scaling already turned the pixels. For
                    // example, info 4000x3000 with rotation 90 and a 1080x1440 result gives
                    // 1000*(-360) < 0, so the tag becomes normal and viewers will not rotate the
                    // image twice.
                    if (info.rotation == 90 || info.rotation == 270) {
                        boolean bRotated = (info.width - info.height) * (bmp.getWidth() - bmp.getHeight()) < 0;
                        Log.d(TAG, String.format("setBinDataNew - bmp.w:%d bmp.h:%d info.W:%d info.H:%d, bRotated:%b, info.rotation:%d",
                                bmp.getWidth(), bmp.getHeight(), info.width, info.height, bRotated, info.rotation));
                        if (bRotated) {
                            info.exif.setAttribute(ExifInterface.TAG_ORIENTATION, String.valueOf(ExifInterface.ORIENTATION_NORMAL));
                            info.exif.saveAttributes();
                        }
                    }
                    Date now2 = new Date();
                    float mSecond = (now2.getTime() - now1.getTime()) / 1000f;
                    Log.i("ElapseTime", "ELAPSED TIME: saveBitmapToFile: " + mSecond + " second(s)");
                } else {
                    bmp = this.loadScaledBitmap(bitmapPath);
                }
            } catch (Error e) {
                e.printStackTrace();
            } catch (Exception e) {
                e.printStackTrace();
            } finally {
                Log.i(TAG, "setBinDataNew - setImageThumbnail isRescale:" + isRescale + " bmp:" + bmp);
                // Runs even after an error; the thumbnail is keyed by the destination path, since
                // that is the name the image will have, and the bitmap is freed only after the
                // thumbnail is written.
                if (bmp != null && !bmp.isRecycled()) {
                    saveThumbnail(getContext(), bmp, destPath, isRescale, bJpg);
                    bmp.recycle();
                }
            }

            // If the direct rename fails, for example across storage volumes, a second rename
            // keeps the new name but stays in the source's own folder; failures are logged only.
            File destFile = new File(destPath);
            if (!srcFile.renameTo(destFile)) {
                Log.i(TAG, "setBinDataNew: Failed to rename " + srcFile.getPath() + " -> " + destPath);
                if (srcFile.getPath().equalsIgnoreCase(destFile.getPath())) {
                    Log.w(TAG, "Unknow error!");
                } else {
                    Log.w(TAG, "setBinDataNew: Both files may not be in the same location!");
                    File to2 = new File(srcFile.getParent(), destFile.getName());
                    if (!srcFile.renameTo(to2)) {
                        if (srcFile.canRead() == false) {
                            Log.e(TAG, srcFile.getPath() + " can't be read!");
                        } else if (destFile.exists()) {
                            Log.e(TAG, destFile.getPath() + " had already existed!");
                        }
                    }
                }
            }

            // info.exif was read from the source before it was rewritten, so its attributes are
            // copied onto the moved file to replace what re-encoding dropped.
            copyExifAttributes(info.exif, destImagePath);
            Log.i(TAG, "setBinDataNew - org2:" + destFile.length() / 1024);
            // An empty or missing destination means the pick produced no usable file; binaryName
            // then stays null and no backup is made.
            if (destFile.length() > 0) {
                binaryName = destImagePath.substring(destImagePath.lastIndexOf('/') + 1);
                createBackupImage(destImagePath);
            } else {
                // the selected image is not available (yet)
                new Thread(new Runnable() {
                    @Override
                    public void run() {
                        // The wait runs on a worker thread, and the toast is posted back through
                        // handler to the thread that created the widget.
                        SystemClock.sleep(3000);
                        handler.post(new Runnable() {
                            @Override
                            public void run() {
                                Toast.makeText(ImageWidget.this.getContext(), "Sorry, the selected image from MediaStore doesn't exist!", Toast.LENGTH_LONG).show();
                            }
                        });
                    }

                }).start();
            }

            Context ctx = ImageWidget.this.getContext();
            File destFile2 = new File(destPath);
            // Stamping runs on the destination path whether or not the move worked; addAutoStamp
            // returns early if no file exists there.
            addAutoStamp(destFile2.getAbsolutePath(), bJpg);
            Log.i(TAG, "setBinDataNew: A Setting current answer to " + destPath);
        } else {
            // Capture or sketch branch: the file is already in place at binaryPath and is
            // rewritten there.
            Bitmap bmp = null;
            try {
                if (expectedWidth > 0) {
                    bmp = ImageUtils.createScaleBitmap(info, expectedWidth, NONE);
                    // bJpg is forced to true here, so release builds store JPEG for capture and
                    // sketch results regardless of the header check.
                    saveBitmapToFile(bmp, binaryPath, true);
                } else {
                    bmp = this.loadScaledBitmap(binaryPath);
                }

                // This copy and the thumbnail run only if nothing before them threw; a failed
                // scale skips both.
                copyExifAttributes(info.exif, binaryPath);
                saveThumbnail(getContext(), bmp, binaryPath, true, false);
                bmp.recycle();
            } catch (Error e) {
                e.printStackTrace();
            } catch (Exception e) {
                e.printStackTrace();
            }

            // The backup made for the previous image is renamed to follow the new image's name;
            // when there was none, the failure is only logged.
            String backupPath = getBackupPath(destImagePath);
            File oldBackupFile = new File(backupPath);
            String backupPath2 = getBackupPath(binaryPath);
            File newBackupFile = new File(backupPath2);
            if (!oldBackupFile.renameTo(newBackupFile)) {
                Log.i(TAG, "renameBackupImage Failed to rename: " + backupPath2);
            }
            binaryName = binaryPath.substring(binaryPath.lastIndexOf('/') + 1);
            Log.i(TAG, "setBinDataNew: B Setting current answer to " + binaryPath);
        }

        // Records the action that produced this file, taken from the activity intent extra, in the
        // per-folder map; it runs once per result and consumes the extra.
        getLastAction(binaryName);
    }

    /**
     * Launches a gallery picker. The intent extra "ImageWidgetLastAction" = "SELECT" is left on
     * the activity so onValueChanged and addAutoStamp can tell a pick from a capture.
     */
    public final synchronized void selectImage() {
        Activity activity = this.activity;
        if (activity == null)
            return;

        // busy is cleared only by delayedRunnable 500 ms after a launch, so taps inside that
        // window are dropped.
        if (busy == true) {
            busy = true;
            Log.d(TAG, "selectImage - You click too fast, please wait for a moment!");
            return;
        } else {
            busy = true;
        }

        if (getContext() instanceof FormEntryTabletActivity) {
            ((FormEntryTabletActivity) getContext()).lastIndex = prompt.index;
        }
        // The extra is set before launching, so it is already present when the result comes back.
        activity.getIntent().putExtra("ImageWidgetLastAction", "SELECT");
        Intent i = new Intent(Intent.ACTION_PICK);
        i.setType("image/*");
        try {
            activity.startActivityForResult(i, selectRequestCode);
        } catch (ActivityNotFoundException e) {
            showNoViewerToast();
        }
        // Posted even when no picker exists, so busy is still released.
        postDelayedRunnable();
    }

    /**
     * Any toast shown earlier by this widget is cancelled first, so repeated failures do not queue
     * up messages.
     */
    public final void showNoViewerToast() {
        Log.w(TAG, "There is no gallery or any image viewer application in this device!");
        if (toast != null)
            toast.cancel();
        toast = Toast.makeText(ImageWidget.this.getContext(), R.string.no_app, Toast.LENGTH_LONG);
        toast.show();
    }

    /**
     * Releases the click guard and re-evaluates the sketch button; it acts only if busy is still
     * set.
     */
    public final Runnable delayedRunnable = new Runnable() {
        @Override
        public void run() {
            if (busy == true) {
                busy = false;
                updateSketchButton();
            }
        }
    };

    /**
     * Created on the thread that constructs the widget, normally the UI thread, and shared by the
     * click guard and the missing-image toast.
     */
    public final Handler handler = new Handler();

    /**
     * Removing pending callbacks before posting means rapid launches keep only one release, 500 ms
     * after the latest one.
     */
    public final void postDelayedRunnable() {
        handler.removeCallbacks(delayedRunnable);
        handler.postDelayed(delayedRunnable, 500);
    }

    /**
     * Set by each launch method before it starts an activity and read by delayedRunnable; it
     * guards the capture, select and sketch methods alike.
     */
    public boolean busy = false; // guards against repeated clicks

    /**
     * Takes a photo through the camera app into StoragePaths.tmpImagePath. Without the CAMERA
     * permission it asks for it and returns; onRequestPermissionsResult then calls this method
     * again. On tablets an optional auto-save may run first and re-enter this method through the
     * save callback.
     */
    public final synchronized void captureImage() {
        boolean bPermGranted = PackageManager.PERMISSION_GRANTED == ContextCompat.checkSelfPermission(getContext(),
                Manifest.permission.CAMERA);
        Log.d(TAG, "captureImage bPermGranted:" + bPermGranted);
        // The widget is registered as pending so the form activity can find it when the permission
        // answer arrives; 27 is the request code used.
        if (!bPermGranted) {
            if (getContext() instanceof FormEntryActivity) {
                ((FormEntryActivity) getContext()).pendingImageWidget = this;
            }
            ((Activity) getContext()).requestPermissions(
                    new String[]{Manifest.permission.CAMERA},
                    27);
            return;
        }

        // The question index is stored so the tablet activity can return to this question after
        // the camera.
        if (getContext() instanceof FormEntryTabletActivity) {
            FormEntryTabletActivity ft = (FormEntryTabletActivity) getContext();
            ft.lastIndex = prompt.index;
            final Context context = getContext();
            SharedPreferences sp = PreferenceManager.getDefaultSharedPreferences(context);
            final boolean isNeedAutoSaveBeforeTakingPict = sp.getBoolean("auto_save_before_taking_picture", false);
            Log.i("CommonUtils", "isNeedAutoSaveBeforeTakingPict: " + isNeedAutoSaveBeforeTakingPict);
            if (isNeedAutoSaveBeforeTakingPict) {
                // The instance counts as saved when it exists and either saving is enabled or the
                // form itself is saved.
                boolean bHaveSave = AppUtils.instance.isInstanceSaved(instancePath)
                        && (AppUtils.isSavingEnabled(getContext()) ? true : AppUtils.instance.isFormSaved(instancePath));
                if (!bHaveSave) {
                    Log.d(TAG, "captureImage - bCaptureImage:" + ft.captureInProgress);
                    // captureInProgress keeps the auto-save from repeating: if the activity
                    // reports a capture already under way, the method falls through to launch the
                    // camera directly.
                    if (!ft.captureInProgress) {
                        ft.saveCallback = new Runnable() {
                            @Override
                            public void run() {
                                captureImage();
                            }
                        };
                        Log.i("FormEntryActivity", "saveBeforeCapture due to [AutoSaveBeforeTakingPict]");
                        ft.saveBeforeCapture = true;
                        ft.autoSaving = true;
                        // The method returns here; saveCallback calls captureImage again after the
                        // save completes.
                        ft.saveForm(false);
                        return;
                    }
                }
            }
        }

        Activity activity = this.activity;
        if (activity == null) {
            Log.d(TAG, "captureImage - Context is null !!!!");
            return;
        }

        // The busy check comes after the permission and auto-save steps, so those paths never set
        // busy.
        if (busy == true) {
            busy = true;
            Log.d(TAG, "captureImage - You click too fast, please wait for a moment!");
            return;
        } else {
            busy = true;
        }

        // captureAction and setCameraPackage may pin a specific camera app configured on the
        // question.
        Intent i = new Intent(captureAction);
        setCameraPackage(i, prompt);

        activity.getIntent().putExtra("ImageWidgetLastAction", "CAPTURE");

        try {
            // The camera receives a FileProvider content Uri with read permission granted. If
            // building that Uri throws, for example from a provider configuration mismatch, a
            // plain file Uri is used instead.
            File capturedImageFile = new File(StoragePaths.tmpImagePath);
            Uri uri = FileProvider.getUriForFile(getContext(), getResources().getString(R.string.authorities_provider), capturedImageFile);
            i.putExtra(MediaStore.EXTRA_OUTPUT, uri);
            i.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
            Log.d(TAG, "captureImage uri:" + uri.getPath());
        } catch (Exception e) {
            e.printStackTrace();
            i.putExtra(MediaStore.EXTRA_OUTPUT, Uri.fromFile(new File(StoragePaths.tmpImagePath)));
        }

        // The highest MediaStore image _ID before the camera runs is stored on the activity intent
        // under the widget's key; it stays 0 when the store has no images.
        int lastId = 0;
        ContentResolver cr = getContext().getContentResolver();
        String[] cols = {MediaStore.Images.Media._ID};
        Cursor cursor2 = cr.query(android.provider.MediaStore.Images.Media.EXTERNAL_CONTENT_URI, cols, null, null, MediaStore.Images.Media._ID + " DESC");
        if (cursor2.getCount() > 0) {
            cursor2.moveToFirst();
            lastId = cursor2.getInt(cursor2.getColumnIndex(MediaStore.Images.Media._ID));
        }
        cursor2.close();
        // The extra stays on the activity intent after this method returns.
        activity.getIntent().putExtra("org.raltalor.collect.android.widgets.ImageWidget.LAST_ID", lastId);

        // The extra "CAPTURE" was set above, before this launch, so it is present when the result
        // is handled.
        activity.startActivityForResult(i, selectRequestCode);
        postDelayedRunnable();
    }

    /**
     * Restricts the camera intent to a configured app only when one is named, is not the default
     * app, is installed, and can resolve the intent. If the package cannot handle the intent, it
     * is cleared again so the system picks any camera.
     */
    public final void setCameraPackage(Intent cameraIntent, FormEntryPrompt prompt) {
        String cameraApp = prompt.getCameraApp();
        if (!StringUtils.isNullOrEmpty(cameraApp)) {
            Context context = getContext();
            String packageName = prompt.getAndroidApp();
            if (packageName == null)
                packageName = ExternalAppLauncher.getInstance().getPackageByName(prompt.getCameraApp());
            // An explicit android app on the question takes priority; otherwise the camera app
            // name is mapped to a package.
            boolean isDefaultAppPackage = ExternalAppLauncher.getInstance().isDefaultAppPackage(packageName);
            if (!isDefaultAppPackage) {
                boolean bInstalled = AppUtils.isPackageInstalled(context, packageName);
                if (bInstalled) {
                    Log.d(TAG, "setCameraPackage: " + packageName);
                    cameraIntent.setPackage(packageName);
                    ComponentName name = cameraIntent.resolveActivity(context.getPackageManager());
                    if (name == null) {
                        Log.d(TAG, "setCameraPackage cameraIntent resolveActivity == null");
                        cameraIntent.setPackage(null);
                    }
                }
            }
        }
    }

    /**
     * Opens the image in an external viewer through a FileProvider Uri with read permission; a
     * missing or unreadable file only logs a warning.
     */
    public final void showImage(File captureFile) {
        Log.d(TAG, "View " + captureFile + " : " + captureFile.exists());
        if (captureFile.exists() && captureFile.canRead() == true) {
            Intent i = new Intent("android.intent.action.VIEW");
            Uri uri = FileProvider.getUriForFile(getContext(), getResources().getString(R.string.authorities_provider), captureFile);
            Log.d(TAG, "showImage uri:" + uri.getPath());
            i.setDataAndType(uri, "image/*");
            i.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);

            try {
                getContext().startActivity(i);
            } catch (Exception exception) {
                showNoViewerToast();
            }
        } else {
            Log.w(TAG, "File not found or cannot be read!");
        }
    }

    /**
     * Opens the sketch editor on the current answer file with request code 6. When prompt is set,
     * the path built from its answer text replaces the argument.
     */
    public synchronized void openSketch(String destImagePath) {
        if (getContext() instanceof FormEntryTabletActivity) {
            ((FormEntryTabletActivity) getContext()).lastIndex = prompt.index;
        }

        // The same 500 ms click guard as capture and select.
        if (busy == true) {
            busy = true;
            Log.d(TAG, "sketch - You click too fast, please wait for a moment!");
            return;
        } else {
            busy = true;
        }

        if (prompt != null) {
            File uri = new File(instanceFolder + "/" + prompt.getAnswerText());
            destImagePath = uri.getPath();
        }

        // The button stays disabled until delayedRunnable calls updateSketchButton.
        if (sketchButton != null) {
            sketchButton.setEnabled(false);
        }

        Intent i = new Intent(getContext(), NewSketchActivity.class);
        i.putExtra("instancepath", destImagePath);
        i.putExtra("sketch_type", "sketch_type_image");
        i.putExtra("showAdvancedToolbar", prompt.mTreeElement.isShowAdvancedToolbar());
        // "SKETCH" is recorded the same way as the other actions so getLastAction can store it for
        // the resulting file.
        activity.getIntent().putExtra("ImageWidgetLastAction", "SKETCH");
        ((Activity) getContext()).startActivityForResult(i, 6);
        postDelayedRunnable();
    }

    /**
     * Removes the MediaStore entry and clears binaryName, so getAnswer returns null. It then
     * restores both buttons to their initial labels and shows them again, and disables sketch
     * until a new image exists.
     */
    @Override
    public void clearAnswer() {
        deleteImage();
        imageView.setImageBitmap(null);
        imageView.setOnClickListener(null);
        sketchButton.setEnabled(false);

        // reset buttons
        captureButton.setText(captureTextId);
        captureButton.setVisibility(View.VISIBLE);
        chooseButton.setText(chooseTextId);
        chooseButton.setVisibility(View.VISIBLE);
        messageView.setText(R.string.no_capture);
    }

    /**
     * Drops the preview bitmap reference so the image view no longer holds it.
     */
    public final void cleanUp() {
        if (imageView != null) {
            Log.e(TAG, "cleanUp");
            imageView.setImageBitmap(null);
        }
    }

    /**
     * Turns the widget into a display-only hint: the three buttons are removed, and the bottom
     * line is shown with the button group height matched to it. The hint text itself is not used.
     */
    @Override
    public void setHint(String hint) {
        if (chooseButton != null) {
            this.removeView(chooseButton);
        }
        if (captureButton != null) {
            this.removeView(captureButton);
        }
        if (sketchButton != null) {
            this.removeView(sketchButton);
        }
        if (findViewById(R.id.bottom_line) != null) {
            View mView = findViewById(R.id.bottom_line);
            mView.setVisibility(View.VISIBLE);

            if (findViewById(R.id.btnGrp) instanceof LinearLayout) {
                LinearLayout.LayoutParams params2 = (LinearLayout.LayoutParams) mView.getLayoutParams();
                LinearLayout llButtonGrp = (LinearLayout) findViewById(R.id.btnGrp);
                LinearLayout.LayoutParams params = (LinearLayout.LayoutParams) llButtonGrp.getLayoutParams();
                // Only the params object is changed; the new height applies at the next layout
                // pass.
                params.height = params2.height;
            }
        }
    }

    /**
     * Builds the whole view from the prompt; the answer text is the image file name. The capture
     * or choose label reflects the stored last action, and the preview is scaled to the device
     * type. It must run before any method that touches the buttons or imageView.
     */
    @Override
    public void setPrompt(FormEntryPrompt formPrompt) {
        final String questionPathLocal = formPrompt.getAnswerText();
        // binaryName comes straight from the answer and can be null when the question has no
        // answer yet.
        binaryName = questionPathLocal;
        final String imageDir = instanceFolder + "/" + binaryName;
        prompt = formPrompt;

        // The buttons are stacked vertically and wrap their content.
        setOrientation(LinearLayout.VERTICAL);
        setLayoutParams(new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT));

        // setup capture button
        captureButton = createButton(captureTextId);
        // Read-only questions keep their buttons visible but disabled.
        captureButton.setEnabled(!formPrompt.isReadOnly());
        LinearLayout.LayoutParams LParams = (LinearLayout.LayoutParams) captureButton.getLayoutParams();
        if (LParams != null) {
            LParams.setMargins(10, 35, 10, 0);
        }

        captureButton.setOnClickListener(new OnClickListener() {

            @Override
            public void onClick(View v) {
                captureImage();
            }

        });

        // setup choose button
        chooseButton = createButton(chooseTextId);
        chooseButton.setEnabled(!formPrompt.isReadOnly());
        LParams = (LinearLayout.LayoutParams) chooseButton.getLayoutParams();
        if (LParams != null) {
            LParams.setMargins(10, 15, 10, 0);
        }

        chooseButton.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                selectImage();
            }
        });

        // NewSketchActivity
        sketchButton = createButton(sketchTextId);
        sketchButton.setEnabled(!formPrompt.isReadOnly());
        LParams = (LinearLayout.LayoutParams) sketchButton.getLayoutParams();
        if (LParams != null) {
            LParams.setMargins(10, 15, 10, 0);
        }

        sketchButton.setOnClickListener(new OnClickListener() {

            @Override
            public void onClick(View v) {
                openSketch(imageDir);
            }
        });

        // messageView is added to the layout only in the no-camera branch below; otherwise its
        // text is set but it is not shown.
        messageView = new TextView(getContext());
        messageView.setPadding(5, 0, 0, 0);
        // check for binary data existence
        if (binaryName != null) {
            File f = new File(imageDir);
            if (f.exists()) {
                // Reading the last action also persists a pending intent extra for this file.
                // "CAPTURE" relabels capture as replace and hides choose; "SELECT" does the
                // opposite; any other value leaves both labels unchanged.
                String lastAction = getLastAction(f.getName());
                if ("CAPTURE".equals(lastAction)) {
                    this.captureButton.setText(getContext().getString(replaceTextId));
                    chooseButton.setVisibility(View.GONE);
                } else if ("SELECT".equals(lastAction)) {
                    chooseButton.setText(getContext().getString(replaceTextId));
                    this.captureButton.setVisibility(View.GONE);
                }

                // Show capture or select
                messageView.setText(getContext().getString(R.string.one_capture));
            } else {
                // Show nothing
                sketchButton.setEnabled(false);
                messageView.setText(getContext().getString(R.string.no_capture));
            }
        } else {
            sketchButton.setEnabled(false);
            messageView.setText(getContext().getString(R.string.no_capture));
        }

        // if hasCameraCapture is true then show camera button
        final boolean hasCameraCapture = AppUtils.isCameraAvailable(getContext());
        // Capture and sketch are added only on devices with a camera; choose depends only on the
        // question allowing image selection.
        if (hasCameraCapture) {
            addView(captureButton);
        }

        if (formPrompt.mTreeElement.isAllowImgSel()) {
            addView(chooseButton);
        }

        if (hasCameraCapture) {
            addView(sketchButton);
        }

        // Without a camera, a missing answer becomes the literal text "no media". That text is
        // shown and is also returned by getAnswer from then on. Answers "media error" or "no
        // media" are shown as text; any other answer gets only the sketch button.
        if (!hasCameraCapture) {
            if (binaryName == null) {
                this.binaryName = "no media";
                messageView.setTextSize(TypedValue.COMPLEX_UNIT_SP, 22);
                messageView.setGravity(Gravity.CENTER);
                messageView.setText(this.binaryName);
                addView(messageView);
            } else if (binaryName.equals("media error") || binaryName.equals("no media")) {
                messageView.setTextSize(TypedValue.COMPLEX_UNIT_SP, 22);
                messageView.setGravity(Gravity.CENTER);
                messageView.setText(binaryName);
                addView(messageView);
            } else {
                addView(sketchButton);
            }

        }

        imageView = new ImageView(getContext());
        Bitmap bmp = null;
        // Large screens show a bitmap sized to the content width. If that fails, the full image is
        // loaded once to write a thumbnail and then the scaled load is retried.
        if (AppUtils.isLargeScreen((Activity) getContext())) {
            bmp = loadScaledBitmap(imageDir);
            imageView.setImageBitmap(bmp);

            // extract image thumbnail
            if (bmp == null) {
                // Load the full size and scale it to the apropriate size
                bmp = AppUtils.loadBitmapFromFile(imageDir);
                // The full bitmap is freed right after the thumbnail is written, so only the
                // scaled copy stays in memory.
                if (bmp != null) {
                    saveThumbnail(getContext(), bmp, imageDir, true, false);
                    bmp.recycle();
                    bmp = loadScaledBitmap(imageDir);
                    // new/revised image and refresh view
                    imageView.setImageBitmap(bmp);
                }
            }
        } else {
            // Load the full size and scale it to the apropriate size
            Bitmap tmp_bmp = AppUtils.loadBitmapFromFile(imageDir);
            // Smaller screens scale the full image to the display width; the original is recycled
            // only when scaleToWidth returned a different bitmap.
            bmp = scaleToWidth(tmp_bmp);
            imageView.setImageBitmap(bmp);
            if (bmp != tmp_bmp) {
                if (tmp_bmp != null)
                    tmp_bmp.recycle();
            }
        }

        imageView.setPadding(10, 10, 10, 10);
        imageView.setAdjustViewBounds(true);

        // The preview is clickable only when a bitmap was loaded.
        if (bmp == null) {
            imageView.setEnabled(false);
        } else {
            imageView.setEnabled(true);
        }

        // The file is resolved when tapped rather than when built, so a later change of binaryName
        // is taken into account.
        View.OnClickListener imageClickListener = new OnClickListener() {
            @Override
            public void onClick(View v) {
                File uri = null;
                if (binaryName != null) {
                    File f = new File(imageDir);
                    if (f.exists()) {
                        uri = f;
                    }
                }
                showImage(uri);
            }
        };
        imageView.setOnClickListener(imageClickListener);

        addView(imageView);
        invalidate();
    }

    /**
     * Burns a caption strip into the bottom of the image when the question allows auto-stamping.
     * It may include direction, coordinates, altitude, date/time and a description. For picked
     * images ("SELECT"), only data from EXIF is used. Other images may fall back to live heading,
     * last location and the current time. The stamped image is written back with its EXIF and a
     * new thumbnail.
     */
    public final void addAutoStamp(String bitmapPath, final boolean bJpg) {
        final TreeElement element = prompt.getTreeElement();
        // Each check returns without touching the file: stamping not allowed, blank path, or
        // missing file.
        if (!element.isAllowAutoStampImage()) {
            Log.w(TAG, "addAutoStampToImage - not allow");
            return;
        }

        if (bitmapPath == null || bitmapPath.trim().equals("")) {
            Log.w(TAG, "addAutoStampToImage - Path is null or empty!");
            return;
        }

        if (!new File(bitmapPath).exists()) {
            Log.w(TAG, "addAutoStampToImage - File not found! ~ " + bitmapPath);
            return;
        }

        Bitmap bmp = null;
        Bitmap bmp2 = null;
        try {

            // Bounds of 0 and 0 are passed so the working bitmap comes from the full image; a null
            // result ends the method, and the finally block still runs.
            ImageUtils.BitmapInfo info = ImageUtils.getBitmapInfo(bitmapPath);
            bmp = ImageUtils.createScaleBitmap(info, 0, 0);
            if (bmp == null) {
                Log.w(TAG, "addAutoStampToImage - bmp = null");
                return;
            }

            // A fresh bitmap of the same size and config is drawn on, because the decoded one may
            // be immutable.
            bmp2 = Bitmap.createBitmap(bmp.getWidth(), bmp.getHeight(), bmp.getConfig());

            Paint myPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
            TextPaint mp2 = new TextPaint();
            ExifInterface oldExif = new ExifInterface(bitmapPath);

            // -1 is the int value of opaque white. The text size is 1/40 of the longer side, for
            // example 100 px for a 4000x3000 image.
            mp2.setColor(-1);
            int maxlength = Math.max(bmp.getHeight(), bmp.getWidth());
            int textSize = maxlength / 40;
            Log.w(TAG, "addAutoStampToImage - textSize: " + textSize);
            mp2.setTextSize(textSize);
            mp2.setAntiAlias(true);
            Layout datelayout = null;
            Canvas canvas = new Canvas(bmp2);
            canvas.drawBitmap(bmp, 0, 0, null);

            // Read from the same intent extra the launch methods set; it is null or absent once
            // getLastAction has consumed it.
            String lastAction = activity.getIntent().getStringExtra("ImageWidgetLastAction");
            Layout directionlayout = null;
            boolean bAutoStampDirection = element.isAllowAutoStampDirection();

            String autoStampDirection = "";
            if (bAutoStampDirection) {
                String direction = null;
                String val = oldExif.getAttribute(ExifInterface.TAG_GPS_IMG_DIRECTION);
                int heading = 0;
                if (val != null) {
                    // The EXIF rational is divided out to give the heading in degrees.
                    String[] strNums = val.split("/");
                    double num = Double.parseDouble(strNums[0]);
                    // EXIF stores the direction as a rational: "9000/100" gives 90, which maps to
                    // "E". A value without a slash is used as is, and the fraction is cut to whole
                    // degrees.
                    heading = (int) (strNums.length > 1 ? num / Double.parseDouble(strNums[1]) : num);
                    direction = bearingToDirection(heading);
                }
                // The live compass heading is used only for non-picked images with no EXIF
                // direction, and only when the EXIF orientation is ROTATE_90.
                if (!"SELECT".equals(lastAction) && direction == null) {
                    int orientation = oldExif.getAttributeInt(ExifInterface.TAG_ORIENTATION, ExifInterface.ORIENTATION_NORMAL);
                    Log.w(TAG, "addAutoStampToImage orientation: " + orientation);
                    if (orientation == ExifInterface.ORIENTATION_ROTATE_90) {
                        heading = (int) AppUtils.getLocationService().getHeading();
                        direction = bearingToDirection(heading);
                    }
                }
                Log.w(TAG, "addAutoStampToImage heading: " + heading + ", direction:" + direction);
                //Direction

                if (!StringUtils.isNullOrEmpty(direction)) {
                    // Each layout spans the full canvas width; direction is centred, coordinates
                    // right-aligned, date left-aligned and altitude centred.
                    directionlayout = new StaticLayout(direction.toUpperCase(), mp2, canvas.getWidth(), Layout.Alignment.ALIGN_CENTER, 1, 0, false);
                    autoStampDirection += ", " + direction;
                }
            }

            String autoStampLocation = "";
            //location
            Layout latlnglayout = null;
            boolean bAutoStampLocation = element.isAllowAutoStampLocation();

            if (bAutoStampLocation) {
                float[] floatvalues = new float[2];
                boolean bHasLocation = oldExif.getLatLong(floatvalues);
                // Without EXIF coordinates on a non-picked image, the last known location is used.
                // If there is none, GPS is started on a background thread and this image gets no
                // coordinates.
                if (!"SELECT".equals(lastAction) && !bHasLocation) {
                    AppUtils.instance.appContext = getContext();
                    Location location = AppUtils.getLocationService().getLastLocation();
                    if (location != null) {
                        floatvalues[0] = (float) location.getLatitude();
                        floatvalues[1] = (float) location.getLongitude();
                        bHasLocation = true;
                    } else {
                        Thread t = new Thread(new Runnable() {
                            @Override
                            public void run() {
                                AppUtils.getLocationService().startGPSService();
                            }
                        });
                        t.start();
                    }
                }

                if (bHasLocation) {
                    String coordinates = floatvalues[0] + " " + floatvalues[1];
                    // Coordinates are printed as raw floats separated by one space, latitude
                    // first.
                    latlnglayout = new StaticLayout(coordinates, mp2, canvas.getWidth(), Layout.Alignment.ALIGN_OPPOSITE, 1, 0, false);
                    autoStampLocation += ", " + coordinates;
                }
            }

            String autoStampAltitude = "";
            Layout altitudelayout = null;
            //altitude
            boolean bAutoStampAltitude = element.isAllowAutoStampAltitude();
            if (bAutoStampAltitude) {
                // getAltitude(0) returns 0 when the tag is absent, so presence is checked
                // separately on the next line.
                int alt = Double.valueOf(oldExif.getAltitude(0)).intValue();
                boolean bHasAltitude = oldExif.getAttribute(ExifInterface.TAG_GPS_ALTITUDE) != null;
                // Same fallback as location: the last known fix supplies altitude, or GPS is
                // started and the altitude line is left out.
                if (!"SELECT".equals(lastAction) && !bHasAltitude) {
                    AppUtils.instance.appContext = getContext();
                    Location location = AppUtils.getLocationService().getLastLocation();
                    if (location != null) {
                        alt = Double.valueOf(location.getAltitude()).intValue();
                        bHasAltitude = true;
                    } else {
                        Thread t = new Thread(new Runnable() {
                            @Override
                            public void run() {
                                AppUtils.getLocationService().startGPSService();
                            }
                        });
                        t.start();
                    }
                    Log.w(TAG, "addAutoStampToImage - bHasAltitude: " + bHasAltitude);
                }

                String unit = "m";
                SharedPreferences sp = PreferenceManager.getDefaultSharedPreferences(getContext());
                try {
                    // A "speed_unit" of 1 switches to feet; a preference stored under another type
                    // throws ClassCastException, and meters are kept.
                    int isUseFTorM = sp.getInt("speed_unit", 0);
                    if (1 == isUseFTorM) {
                        //FT
                        unit = "ft";
                        // Meters are divided by the meters-per-foot factor and truncated: 100 m
                        // gives 328 ft.
                        alt = (int) (alt / 0.30479999999999996);
                    }
                } catch (ClassCastException e) {
                    e.printStackTrace();
                }

                Log.w(TAG, "addAutoStampToImage - bHasAltitude 2: " + bHasAltitude);
                if (bHasAltitude) {
                    altitudelayout = new StaticLayout(
                            String.valueOf(alt + " " + unit), mp2, canvas.getWidth(), Layout.Alignment.ALIGN_CENTER, 1, 0, false);
                    autoStampAltitude = ", " + String.valueOf(alt + " " + unit);
                }
            }

            String autoStampDateTime = "";
            boolean bAutoStampDateTime = element.isAllowAutoStampDateTime();
            // Captured images use the current time. Picked images use only the EXIF DateTime, so a
            // picked image without that tag gets no date line.
            if (bAutoStampDateTime) {
                Date now = "SELECT".equals(lastAction)
                        ? null
                        : new Date();
                String strDateTime = ("SELECT".equals(lastAction))
                        ? oldExif.getAttribute(ExifInterface.TAG_DATETIME)
                        : null;
                // EXIF DateTime has the fixed "yyyy:MM:dd HH:mm:ss" form; a value that does not
                // match throws ParseException, which aborts the whole stamp.
                if (!StringUtils.isNullOrEmpty(strDateTime)) {
                    now = new SimpleDateFormat("yyyy:MM:dd HH:mm:ss").parse(strDateTime);
                }

                if (now != null) {
                    String accDateTimeFormat = DateUtils.getAccDateTimeFormat(getContext());
                    DateFormat dateFormat = new SimpleDateFormat(accDateTimeFormat);

                    String dateTime = dateFormat.format(now);
                    Log.w(TAG, "addAutoStampToImage accDateTimeFormat: " + accDateTimeFormat);

                    // When the configured format carries a time zone but the output lacks "GMT",
                    // the "zzz" token is dropped and a numeric offset is appended. For example,
                    // "10:30 " plus "GMT-05:00" gives "10:30 GMT-05:00".
                    if (CustomLayoutUtils.getInstance().isTimeZoneInFormat(getContext()) && !dateTime.contains("GMT")) {
                        // Remove zzz from accDateTimeFormat
                        String dateFormatWithoutTz = accDateTimeFormat.replace("zzz", "");
                        // Get default time zone
                        TimeZone tz = TimeZone.getDefault();
                        Log.w(TAG, "addAutoStampToImage - getDefault tz: " + tz);
                        String gmtOffset = getGmtOffsetString(tz.getOffset(now.getTime()));
                        // Format the date base on format without timezone
                        dateFormat = new SimpleDateFormat(dateFormatWithoutTz);
                        dateTime = dateFormat.format(now) + gmtOffset;
                        Log.w(TAG, "addAutoStampToImage - dateTime: " + dateTime);
                    }
                    // The date text is upper-cased both for drawing and in the combined message.
                    datelayout = new StaticLayout(dateTime.toUpperCase(), mp2, canvas.getWidth(), Layout.Alignment.ALIGN_NORMAL, 1, 0, false);
                    autoStampDateTime += ", " + dateTime.toUpperCase();
                }
            }

            String autoStampDescription = "";
            String autoStampDescriptionPath = element.getAllowAutoStampDescriptionPath();
            boolean isFormEntryActivity = getContext() instanceof FormEntryActivity;
            Layout descriptionLayout = null;
            // The description comes from another question's value through FormEntryActivity, so it
            // is skipped in any other host activity.
            if (isFormEntryActivity && !StringUtils.isNullOrEmpty(autoStampDescriptionPath)) {
                mp2.setTextAlign(Paint.Align.LEFT);
                String allowAutoStampDescription = "";
                FormEntryActivity formEntry = ((FormEntryActivity) getContext());
                allowAutoStampDescription += formEntry.getDescriptionText(autoStampDescriptionPath);
                if (!StringUtils.isNullOrEmpty(allowAutoStampDescription)) {
                    descriptionLayout = new StaticLayout(allowAutoStampDescription, mp2, canvas.getWidth(), Layout.Alignment.ALIGN_NORMAL, 1, 0, false);
                    autoStampDescription += ", " + allowAutoStampDescription;
                }
            }

            // The joined string serves only to decide whether anything will be drawn; if every
            // part is empty, the file is left unchanged.
            String mess = autoStampDirection + autoStampLocation + autoStampAltitude + autoStampDateTime + autoStampDescription;
            if (!StringUtils.isNullOrEmpty(mess)) {
                boolean isPainted = false;
                // Layouts stack from this baseline. With a description, a dark band of its height
                // is drawn at the very bottom, and the baseline moves up above it.
                int descriptionAndLineHeight = canvas.getHeight();
                if (descriptionLayout != null) {
                    descriptionAndLineHeight = canvas.getHeight() - descriptionLayout.getHeight();
                    myPaint.setColor(Color.BLACK);
                    myPaint.setAlpha(128); // half of 255

                    canvas.drawRect(0, descriptionAndLineHeight, canvas.getWidth(), canvas.getHeight(), myPaint);
                    canvas.save();
                    canvas.translate(0, descriptionAndLineHeight);
                    descriptionLayout.draw(canvas);
                    canvas.restore();
                }
                // Black at alpha 128 gives a half-transparent band behind the text.
                myPaint.setColor(Color.BLACK);
                myPaint.setAlpha(128); // half of 255

                // Each remaining layout is translated so its bottom meets the same baseline, so
                // they share one strip and differ only by alignment. The band is drawn once, sized
                // by the first of coordinates, date, direction or altitude that exists.
                if (latlnglayout != null) {
                    int latlnghei = descriptionAndLineHeight - latlnglayout.getHeight();

                    canvas.drawRect(0, latlnghei, canvas.getWidth(), descriptionAndLineHeight, myPaint);
                    canvas.save();
                    canvas.translate(0, latlnghei);
                    latlnglayout.draw(canvas);
                    canvas.restore();
                    isPainted = true;
                }

                if (datelayout != null) {
                    int dateHeight = descriptionAndLineHeight - datelayout.getHeight();
                    if (!isPainted) {
                        canvas.drawRect(0, dateHeight, canvas.getWidth(), descriptionAndLineHeight, myPaint);
                        isPainted = true;
                    }
                    canvas.save();
                    canvas.translate(0, dateHeight);
                    datelayout.draw(canvas);
                    canvas.restore();
                }

                if (directionlayout != null) {
                    int directionHeight = descriptionAndLineHeight - directionlayout.getHeight();
                    if (!isPainted) {
                        canvas.drawRect(0, directionHeight, canvas.getWidth(), descriptionAndLineHeight, myPaint);
                        isPainted = true;
                    }
                    canvas.save();
                    canvas.translate(0, directionHeight);
                    directionlayout.draw(canvas);
                    canvas.restore();
                }

                if (altitudelayout != null) {
                    int altitudeHeight = descriptionAndLineHeight - altitudelayout.getHeight();
                    if (!isPainted) {
                        canvas.drawRect(0, altitudeHeight, canvas.getWidth(), descriptionAndLineHeight, myPaint);
                    }
                    canvas.save();
                    canvas.translate(0, altitudeHeight);
                    altitudelayout.draw(canvas);
                    canvas.restore();
                }

                // Rewriting the bitmap drops EXIF, so it is copied back from oldExif, which was
                // read before the write, and a rescaled thumbnail is refreshed from the stamped
                // pixels.
                saveBitmapToFile(bmp2, bitmapPath, bJpg);
                copyExifAttributes(oldExif, bitmapPath);
                saveThumbnail(getContext(), bmp2, bitmapPath, true, bJpg);
            }

            Log.w(TAG, "addAutoStampToImage - bitmapPath: " + bitmapPath + ", action:" + lastAction + ", str:" + mess);
        } catch (Exception ex) {
            ex.printStackTrace();
        } finally {
            // Both working bitmaps are recycled on every exit path, including early returns and
            // exceptions.
            if (bmp != null) {
                bmp.recycle();
            }

            if (bmp2 != null) {
                bmp2.recycle();
            }
        }
    }

    /**
     * Overwrites bitmapPath with the bitmap, syncs the stream to disk and asks the media scanner
     * to index the file. IOException from opening the file reaches the caller.
     */
    public final void saveBitmapToFile(Bitmap bitmap, String bitmapPath, boolean bJpg) throws IOException {
        File dst = new File(bitmapPath);
        FileOutputStream fOut = new FileOutputStream(dst);

        // JPEG is written only in release builds when bJpg is true; otherwise PNG is written
        // whatever the file name says.
        if (AppConstants.isRelease && bJpg) {
            bitmap.compress(Bitmap.CompressFormat.JPEG, 100, fOut);
        } else {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, fOut);
        }

        fOut.flush();
        FileUtils.syncStream(fOut, "saveBitmapToFile " + bitmapPath);
        fOut.close();
        if (dst.exists()) {
            String[] paths = new String[]{bitmapPath};
            String[] mimeTypes = new String[]{"image/*"};
            MediaScannerConnection.scanFile(getContext(), paths, mimeTypes, null);
        }

    }

    /**
     * Finds the MediaStore image row whose DATA column equals instanceFolder + binaryName and
     * deletes the first match through the content resolver. binaryName is cleared whether or not a
     * row was found.
     */
    public final void deleteImage() {
        ContentResolver resolver = getContext().getContentResolver();
        String select = MediaStore.Images.Media.DATA + "=?";
        // The lookup is an exact string match, so the path must be formed the same way it was
        // indexed.
        String[] selectArgs = {instanceFolder + binaryName};

        Cursor imageCursor = resolver.query(mediaUri, new String[]{MediaStore.Images.Media._ID}, select, selectArgs, null);
        int del = 0;
        if (imageCursor.getCount() > 0) {
            imageCursor.moveToFirst();
            String id = imageCursor.getString(imageCursor.getColumnIndex(MediaStore.Images.Media._ID));

            Uri deleteForRealUri = Uri.withAppendedPath(mediaUri, id);
            Log.i(TAG, "attempting to delete: " + deleteForRealUri);
            del = resolver.delete(deleteForRealUri, null, null);
        }
        imageCursor.close();
        binaryName = null;
        Log.i(TAG, "Deleted " + del + " rows from media content provider");
    }

    /**
     * Get the the answer from the widget.
     *
     * @return the answer (a file name) from this question.
     */
    @Override
    public IAnswerData getAnswer() {
        // Null means no answer; otherwise the answer is the bare file name.
        if (binaryName != null) {
            return new StringData(binaryName.toString());
        } else {
            return null;
        }
    }

    /**
     * The result arrays are ignored; the permission is checked again directly, and capture is
     * retried only if it is now granted.
     */
    @Override
    public final void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        boolean bPermGranted = PackageManager.PERMISSION_GRANTED == ContextCompat.checkSelfPermission(getContext(),
                Manifest.permission.CAMERA);
        Log.d(TAG, "onRequestPermissionsResult bPermGranted:" + bPermGranted);
        if (bPermGranted) {
            captureImage();
        }
    }

    /**
     * Keeps the last laid-out width; the super implementation is not called.
     */
    @Override
    public void onSizeChanged(int w, int h, int oldw, int oldh) {
        if (width != w) {
            width = w;
        }
    }

    /**
     * Bounds both dimensions by the activity's content width, so the result fits a square of that
     * size; it may return null if ImageUtils cannot decode the file.
     */
    public final Bitmap loadScaledBitmap(String imageDir) {
        ImageUtils.BitmapInfo info = ImageUtils.getBitmapInfo(imageDir);
        Activity activity = this.activity;
        int size = AppUtils.getContentWidth(activity);
        Bitmap bmp2 = ImageUtils.createScaleBitmap(info, size, size);
        return bmp2;
    }

    /**
     * Get the last action performed for an image, stored per file name
     * in the instance folder.
     */
    public final String getLastAction(String bname) {
        String lastAction = null;
        // Each call reloads the whole map from the instance folder file; an unreadable file leaves
        // the previous cache in place, and a null result is replaced by an empty map.
        File file = new File(instanceFolder, "ImageWidgetLastAction");
        if (file.exists() && file.isFile()) {
            try {
                FileInputStream fIn = new FileInputStream(file);
                lastActions = (HashMap) FileUtils.readObjectFromStream(fIn);
                Log.i("ImageWidget", "openLastActions lastActions: " + lastActions);
            } catch (Exception e) {
                e.printStackTrace();
            }
        } else {
            lastActions = new HashMap();
        }
        if (null == lastActions) {
            lastActions = new HashMap();
        }
        lastAction = (String) lastActions.get(bname);

        // On a miss, the pending intent extra becomes this file's action. It is added to the map,
        // the whole map is rewritten, and the extra is removed, so one launch labels at most one
        // file.
        if (lastAction == null) {
            Activity activity = this.activity;
            lastAction = activity.getIntent().getStringExtra("ImageWidgetLastAction");
            if (StringUtils.isNullOrEmpty(lastAction)) {
                Log.d(TAG, "There is no last action, don't save object!");
                return null;
            }
            lastActions.put(bname, lastAction);

            FileOutputStream fos = null;
            ObjectOutputStream out = null;
            try {
                // The map is written with Java serialization; a failed write is logged, and the
                // cached map still holds the new entry for this session.
                File file2 = new File(instanceFolder, "ImageWidgetLastAction");
                fos = new FileOutputStream(file2);
                out = new ObjectOutputStream(fos);
                out.writeObject(lastActions);

                out.close();
                Log.d(TAG, "Save object successful!");
            } catch (FileNotFoundException e) {
                e.printStackTrace();
            } catch (IOException e) {
                e.printStackTrace();
            }

            // The extra is removed even if the write failed.
            activity.getIntent().removeExtra("ImageWidgetLastAction");
        }

        Log.d(TAG, "getLastAction:lastAction:" + lastAction);
        return lastAction;
    }

    /**
     * The soft keyboard is hidden because this question has no text input.
     */
    @Override
    public void setFocus(Context context) {
        InputMethodManager inputManager = (InputMethodManager) context.getSystemService(Context.INPUT_METHOD_SERVICE);
        inputManager.hideSoftInputFromWindow(this.getWindowToken(), 0);
    }

    /**
     * Scales the bitmap uniformly so its width matches the display width, or the widget_width
     * dimension on large screens. For example, 4000x3000 at 1080 wide gives a factor of 0.27 and
     * 1080x810. On an exception or out of memory, the original bitmap is returned, so callers
     * compare references before recycling.
     */
    public final Bitmap scaleToWidth(Bitmap bitmap) {
        if (null == bitmap) {
            return null;
        }
        WindowManager manager = (WindowManager) getContext().getSystemService(Context.WINDOW_SERVICE);
        Display display = manager.getDefaultDisplay();
        Bitmap bitmap2 = null;
        //noinspection deprecation
        float realWidth = display.getWidth();
        try {
            if (AppUtils.isLargeScreen((Activity) getContext())) {
                //large screen device
                realWidth = getContext().getResources().getDimension(R.dimen.widget_width);
                Log.i("ImageWidget", "scaleToWidth: in large screen widget width " + realWidth);
            }
            float offset1 = realWidth / bitmap.getWidth();
            Matrix matrix = new Matrix();
            matrix.postScale(offset1, offset1);
            bitmap2 = Bitmap.createBitmap(bitmap, 0, 0, bitmap.getWidth(), bitmap.getHeight(), matrix, true);
        } catch (Exception e) {
            Log.i("ImageWidget", "scaleToWidth  Exception!! ");
            e.printStackTrace();
        } catch (OutOfMemoryError o) {
            Log.i("ImageWidget", "scaleToWidth  OutOfMemoryError!! ");
            o.printStackTrace();
        }
        if (bitmap2 != null) {
            Log.i("ImageWidget", "scaleToWidth: " + realWidth + " from w: " + bitmap.getWidth() + " to new w: " + bitmap2.getWidth());
            return bitmap2;
        } else {
            return bitmap;
        }
    }

    /**
     * Every widget button shares this look: bold 23sp text, full width, wrapped height. setPrompt
     * adjusts the margins afterwards.
     */
    public final Button createButton(int id) {
        Button button = new Button(getContext());
        button.setText(id);
        button.setTextSize(TypedValue.COMPLEX_UNIT_SP, 23);
        button.setPadding(20, 20, 20, 20);

        button.setTextColor(getResources().getColorStateList(R.drawable.button_text_color));

        button.setBackgroundResource(R.drawable.new_style_blue_button);

        button.setTypeface(null, Typeface.BOLD);

        LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(LayoutParams.MATCH_PARENT,
                LayoutParams.WRAP_CONTENT);

        button.setLayoutParams(params);

        return button;
    }

    /**
     * Update the Sketch Enabling or disabling
     */
    public final void updateSketchButton() {
        // Read-only questions always disable sketch. SketchWidget and SignatureWidget subclasses
        // always enable it, since they draw from nothing. Otherwise it is enabled only when the
        // answer file exists in the instance folder.
        if (sketchButton != null) {
            if (prompt != null && prompt.isReadOnly()) {
                sketchButton.setEnabled(false);
            } else {
                if (this instanceof SketchWidget || this instanceof SignatureWidget) {
                    sketchButton.setEnabled(true);
                } else if (binaryName == null) {
                    sketchButton.setEnabled(false);
                } else {
                    File f = new File(instanceFolder + "/" + binaryName);
                    if (f.exists()) {
                        sketchButton.setEnabled(true);
                    } else {
                        sketchButton.setEnabled(false);
                    }
                }
            }
        }
    }

}
