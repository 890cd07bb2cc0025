package com.renvorio.doforms.android.tablet.activities;

import callbacks.FormEntryCallback;
import printing.ShippoSession;

import android.app.AlertDialog;
import android.graphics.Bitmap;
import android.location.LocationListener;
import android.location.LocationManager;
import android.os.Looper;
import android.util.Log;
import android.view.View;
import com.obvovan.ptouch.sdk.printdemo.common.MsgDialog;
import com.renvorio.doforms.android.utilities.AppUtils;
import com.renvorio.doforms.android.utilities.DebouncedClickListener;
import com.renvorio.doforms.android.utilities.ImageUtils;
import com.renvorio.doforms.android.utilities.StringUtils;
import com.renvorio.doforms.android.views.ZebraPrintTableView;
import com.renvorio.doforms.android.zebra.settings.ZebraErrorDialog;
import com.zebra.sdk.comm.BluetoothConnection;
import com.zebra.sdk.comm.Connection;
import com.zebra.sdk.comm.ConnectionException;
import com.zebra.sdk.comm.TcpConnection;
import com.zebra.sdk.graphics.internal.ZebraImageAndroid;
import com.zebra.sdk.printer.GraphicsUtil;
import com.zebra.sdk.printer.SGD;
import com.zebra.sdk.printer.ZebraPrinterFactory;
import com.zebra.sdk.printer.ZebraPrinterLanguageUnknownException;
import java.util.ArrayList;
import java.util.Date;
import java.util.Hashtable;
import java.util.Vector;
import org.elrovex.form.api.c_2;
import org.elrovex.form.api.d_2;
import org.raltalor.collect.android.activities.FormEntryActivity;

/**
 * Form entry screen that also sends label images to a Zebra printer over Bluetooth or TCP.
 * PrintCallback does the printing work off the UI thread.
 */
public class FormEntryTabletActivity extends FormEntryActivity implements View.OnClickListener, FormEntryCallback, LocationListener {
    public MsgDialog msgDialog;
    public int currentIndex;
    public LocationManager locationManager;
    public AlertDialog alertDialog;
    public DebouncedClickListener formHelper;
    public boolean activeFlag;
    public final Hashtable elementMap = new Hashtable();
    public View currentView;
    public boolean pendingFlag;
    public int itemCount;
    public ElapseTime elapseTime;
    public boolean readyFlag;
    public final Hashtable booleanValuesByKey;
    public final ArrayList questionViews;

    /**
     * Measures the wall-clock time from construction, or from the last start(), until end() is
     * called.
     */
    public class ElapseTime {
        Date ellapedTime;
        String functionName;

        public ElapseTime(String _name) {
            functionName = _name;
            ellapedTime = new Date();
        }

        public void end() {
            long end = com.obvovan.ptouch.sdk.printdemo.a.b();
            // Milliseconds since the start mark; it is passed together with 1000f, which turns it
            // into the seconds in the log line.
            long diff = end - ellapedTime.getTime();
            com.obvovan.ptouch.sdk.printdemo.a.l(diff, 1000f,
                    new StringBuilder("ELAPSED TIME: ").append(functionName).append(": "), " second(s)", "ElapseTime");
        }

        public void start() {
            ellapedTime = new Date();
        }
    }
    /**
     * Prints every file in fileNames "copies" times on one connection. Before printing, it forces
     * the printer into ZPL, the prompt's media type and sense mode, tear-off mode and normal
     * display orientation.
     */
    public class PrintCallback implements Runnable {
        private final String logTag = PrintCallback.class.getSimpleName();
        public d_2 mFormEntryPrompt;
        /**
         * Milliseconds to wait after closing the connection, before the next job.
         */
        public long DELAY_TO_NEXT = 5000;
        /**
         * Milliseconds to wait before closing the connection.
         */
        public long DELAY_TO_CLOSE = 500;
        long id = com.obvovan.ptouch.sdk.printdemo.a.b();

        Vector<String> fileNames;
        @Override
        public void run() {
            Log.i(logTag, "run print for ref:" + toString());
            ZebraErrorDialog mPrintStatusCallback = new ZebraErrorDialog(FormEntryTabletActivity.this);
            Connection connection = null;
            boolean isBluetooth = ShippoSession.isBluetoothPrinter(FormEntryTabletActivity.this);
            int copies = 0 ;
            // Set once every copy was sent; the cleanup in finally only runs for a failed attempt
            boolean printed = false;
            try {
                for (String filePath : fileNames) {
                    Log.i(logTag, "exportZebra Start fileNames " + filePath);
                }
                // Looper.prepare throws if this thread already has a looper, so each run needs a
                // fresh thread. The looper is later run with Looper.loop so this thread can serve
                // the retry and cancel dialog callbacks.
                Looper.prepare();

                // Stops the timer that the previous run stored through setElapseTime. The log then
                // shows the gap between jobs.
                ElapseTime time = elapseTime;
                if (time != null) {
                    time.end();
                }

                if (isBluetooth) {
                    connection = new BluetoothConnection(ShippoSession.getBluetoothAddress(FormEntryTabletActivity.this));
                }
                else {
                    // A non-numeric port throws NumberFormatException, which is handled below with
                    // the retry and cancel dialog.
                    int tcpPort = Integer.parseInt(ShippoSession.getPrinterPort(FormEntryTabletActivity.this));
                    String tcpAddress = ShippoSession.getPrinterHost(FormEntryTabletActivity.this);
                    connection = new TcpConnection(tcpAddress, tcpPort);
                }


                connection.open();

                String deviceName = SGD.GET("device.product_name", connection);
                Log.i(logTag, "exportZebra device.product_name: " + deviceName);
                Log.i(logTag,"exportZebra connection "+connection+", fileNames.size():"+fileNames.size());
                c_2 fem = FormEntryTabletActivity.getFormController(FormEntryTabletActivity.this);

                d_2 prompt = fem.l(this.mFormEntryPrompt.c());
                String zebraType = prompt.e.getPrintType();
                String paperLength = prompt.e.getPaperLength();

                // An empty paper length falls back to the default width for the print type.
                // Otherwise the paper length is used.
                int WIDTH = "".equals(paperLength) ?
                        ZebraPrintTableView.getPrinterWidth(zebraType) : ZebraPrintTableView.getPaperLength(paperLength);
                int DELTA_X = ZebraPrintTableView.getPrinterMargin(zebraType);
                GraphicsUtil printer = ZebraPrinterFactory.getInstance(connection);

                String calibratePaperSize = SGD.GET("media.dynamic_length_calibration", connection);
                String lang = SGD.GET("device.languages", connection);

                String goodMediaType = prompt.e0();
                String goodSenseMode = prompt.g0();

                String widthValue = SGD.GET("ezpl.print_width", connection);
                String heightValue = SGD.GET("zpl.label_length", connection);
                String mediaType = SGD.GET("ezpl.media_type", connection);

                String actualMediaType = SGD.GET("media.type", connection);
                String actualSenseMode = SGD.GET("media.sense_mode", connection);
                String actualPrintMode = SGD.GET("media.printmode", connection);
                String actualDisplayOrientation = SGD.GET("display.orientation", connection);
                Log.i(logTag,
                        "exportZebra Before"+ " " + zebraType +
                                ", print_width " + widthValue +
                                ", media.type: " + actualMediaType +
                                ", media.sense_mode: " + actualSenseMode +
                                ", media.printmode: " + actualPrintMode +
                                ", mediaType:" + mediaType +
                                ", label_length: " + heightValue +
                                ", display.orientation: " + actualDisplayOrientation +
                                ", paddingLeft:" + DELTA_X +
                                ", lang:" + lang+
                                ", media.dynamic_length_calibration:" + calibratePaperSize
                );
                // Set only when a setting was changed and the printer reported the new value back.
                // A rejected SET leaves it false.
                boolean bChanged = false;

                if (!"zpl".equals(lang)) {
                    SGD.SET("device.languages", "zpl", connection);
                    lang = SGD.GET("device.languages", connection);
                    if ("zpl".equals(lang)) bChanged = true;
                }

                if (!goodMediaType.equals(actualMediaType)) {
                    SGD.SET("media.type", goodMediaType, connection);
                    actualMediaType = SGD.GET("media.type", connection);
                    if (goodMediaType.equals(actualMediaType)) bChanged = true;
                }

                if (!goodSenseMode.equals(actualSenseMode)) {
                    SGD.SET("media.sense_mode", goodSenseMode, connection);
                    actualSenseMode = SGD.GET("media.sense_mode", connection);
                    if (goodSenseMode.equals(actualSenseMode)) bChanged = true;
                }

                if (!"tear off".equals(actualPrintMode)) {
                    SGD.SET("media.printmode", "tear off", connection);
                    actualPrintMode = SGD.GET("media.printmode", connection);
                    if ("tear off".equals(actualPrintMode)) bChanged = true;
                }

                if (!"normal".equals(actualDisplayOrientation)) {
                    SGD.SET("display.orientation", "normal", connection);
                    actualDisplayOrientation = SGD.GET("display.orientation", connection);
                    if ("normal".equals(actualDisplayOrientation)) bChanged = true;
                }

                // ZPL calibrate (~JC) and save settings (^JUS). Only sent when a setting really
                // changed, so an already-configured printer is not recalibrated on every job.
                if (bChanged) {
                    String cpclConfigLabel = "~JC^XA^JUS^XZ";
                    connection.write(cpclConfigLabel.getBytes());
                }

                // Read again after the save so the "After" log shows what the printer actually
                // holds.
                actualSenseMode = SGD.GET("media.sense_mode", connection);
                actualMediaType = SGD.GET("media.type", connection);
                actualPrintMode = SGD.GET("media.printmode", connection);
                actualDisplayOrientation = SGD.GET("display.orientation", connection);

                Log.i(logTag,
                        "exportZebra After"+ " " + zebraType +
                                ", print_width " + widthValue +
                                ", media.type: " + actualMediaType +
                                ", media.sense_mode: " + actualSenseMode +
                                ", media.printmode :" + actualPrintMode +
                                ", display.orientation: " + actualDisplayOrientation +
                                ", lang:" + lang +
                                ", bChanged " + bChanged
                );


                // With zero copies nothing is printed, but the run still counts as printed and
                // moves on to the next job.
                copies = prompt.f0();
                for (int i = 0; i < copies; i++) {
                    for (String filePath : fileNames) {
                        Log.i(logTag,"exportZebra fileNames "+filePath);
                        // Null paths and bitmaps that fail to load are skipped without any error.
                        if (filePath != null) {
                            Bitmap imageBmp = AppUtils.getInstance().loadBitmap(filePath);

                            if (imageBmp != null) {
                                if (prompt.t0().isZebraPrinterPNG()) {
                                    // widthValue holds the print width read back after the
                                    // previous image, not only the initial value. A later image is
                                    // compared against whatever width was last set. A non-numeric
                                    // value lands in the NumberFormatException handler, which logs
                                    // it as an invalid port.
                                    int printWidth = Integer.parseInt(widthValue);
                                    if (printWidth < imageBmp.getWidth()) {
                                        int prevWidth = imageBmp.getWidth();

                                        ImageUtils.BitmapInfo
                                                bmpInfo = new ImageUtils.BitmapInfo(imageBmp);
                                        Bitmap scaledBmp = StringUtils.scaleBitmap(bmpInfo, printWidth, 0);
                                        // scaleBitmap may return the same bitmap. Recycling it in
                                        // that case would free the image that is about to be
                                        // printed.
                                        if (imageBmp != scaledBmp) {
                                            imageBmp.recycle();
                                            imageBmp = scaledBmp;
                                        }
                                        Log.i(logTag, "exportZebra scale width PNG file: " + prevWidth + " -->" + imageBmp.getWidth());
                                    }
                                }

                                // On these models with label media, zpl.label_length is left as
                                // the printer has it.
                                boolean skipLabelLen = ("ZQ630".equals(deviceName) || "ZQ521".equals(deviceName) || "ZD420".equals(deviceName))
                                        && "label".equals(actualMediaType);

                                // Horizontal print swaps the axes: the image height becomes the
                                // print width and WIDTH becomes the label length. The image is not
                                // rotated.
                                if (prompt.e.isHorizontalPrint()) {
                                    int imgHeight = imageBmp.getHeight();
                                    SGD.SET("ezpl.print_width", imgHeight, connection);
                                    if(skipLabelLen) {
                                        Log.i(logTag,"exportZebra not set label length due to ZQ630/ZQ521/ZD420 (1)");
                                    }
                                    else {
                                        SGD.SET("zpl.label_length", String.valueOf(WIDTH), connection);
                                    }
                                    Log.i(logTag,"exportZebra not rotate and swap width and length");
                                }
                                else {
                                    SGD.SET("ezpl.print_width", String.valueOf(WIDTH), connection);
                                    if(skipLabelLen) {
                                        Log.i(logTag,"exportZebra not set label length due to ZQ630/ZQ521/ZD420 (2)");
                                    }
                                    else {
                                        SGD.SET("zpl.label_length", imageBmp.getHeight(), connection);
                                    }
                                    if (prompt.e.isInvertedPrint()) {
                                        Log.i(logTag, "exportZebra not rotate");
                                    }
                                    else {
                                        // Portrait images are turned 180 degrees unless inverted
                                        // printing is requested. A null result keeps the unrotated
                                        // image.
                                        int rotateAngle = 180;
                                        Bitmap rotatedImgBmp = StringUtils.rotateBitmap(imageBmp, rotateAngle);
                                        Log.i(logTag, "exportZebra rotatedBmp " + rotatedImgBmp+", rotateAngle:"+rotateAngle);
                                        if (rotatedImgBmp != null) {
                                            imageBmp.recycle();
                                            imageBmp = rotatedImgBmp;
                                        }
                                    }
                                }

                                heightValue = SGD.GET("zpl.label_length", connection);
                                widthValue = SGD.GET("ezpl.print_width", connection);
                                Log.i(logTag,
                                        "exportZebra Printing " + zebraType +
                                                ", print_width " + widthValue +
                                                ", label_length " + heightValue
                                );
                                // DELTA_X shifts the image right by the printer type's margin.
                                printer.printImage(new ZebraImageAndroid(imageBmp), DELTA_X, 0, imageBmp.getWidth(), imageBmp.getHeight(), false);
                                // Each copy loads the bitmap again from disk, so it is freed right
                                // after printing.
                                imageBmp.recycle();
                            }
                        }
                    }
                }

                printed = true;

            } catch (NumberFormatException e) {
                e.printStackTrace();
                Log.e(logTag, "exportZebra port invalid: " + ShippoSession.getPrinterPort(FormEntryTabletActivity.this));
                mPrintStatusCallback.showError(e.getMessage(), retryCallback, cancelCallback);
            } catch (ConnectionException e) {
                e.printStackTrace();
                mPrintStatusCallback.showError(e.getMessage(), retryCallback, cancelCallback);
            } catch (ZebraPrinterLanguageUnknownException e) {
                e.printStackTrace();
                mPrintStatusCallback.showError(e.getMessage(), retryCallback, cancelCallback);
            } catch (Exception ex) {
                ex.printStackTrace();
            } finally {
                // Failure path: close the connection, start the timer for the next job, then run
                // the looper for the error dialog. The success path below does the same closing
                // itself.
                if (!printed) {
                    if (connection != null) {
                        try {
                            Thread.sleep(DELAY_TO_CLOSE);
                            connection.close();
                            FormEntryTabletActivity.setElapseTime(FormEntryTabletActivity.this, (new ElapseTime("PrintCallback")));
                            Thread.sleep(DELAY_TO_NEXT);
                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                    }
                    for (String filePath : fileNames) {
                        android.device.a.v("exportZebra Failed -> Retry/Cancel fileNames ", filePath, logTag);
                    }

                    Looper.loop();
                    Looper.myLooper().quit();
                }
            }

            // After a failure, stop here so the connection is not closed twice and printNext is
            // not called.
            if (!printed) {
                return;
            }

            try {
                // Together these waits pause 5.5 seconds between finishing this job and starting
                // the next one.
                Thread.sleep(DELAY_TO_CLOSE);
                connection.close();
                FormEntryTabletActivity.setElapseTime(FormEntryTabletActivity.this, (new ElapseTime("PrintCallback")));
                Thread.sleep(DELAY_TO_NEXT);
            } catch (Exception e) {
                e.printStackTrace();
            }


            // Only reached once every copy of every file has been sent.
            printNext();

            Looper.loop();
            Looper.myLooper().quit();
        }

        @Override
        public String toString() {
            // Falls back to the default Object string when the prompt or its reference holder is
            // null. Otherwise it identifies the run by form reference and id in the logs.
            String base = super.toString();
            org.elrovex.form.api.a prompt = this.mFormEntryPrompt;
            if (prompt != null && prompt.b != null) {
                base = logTag + ":" + this.mFormEntryPrompt.b.getReference() + "," + id;
            }
            return base;
        }
    }
    public enum MenuBarMode {
        ON, OFF
    }
    public enum PrintStatus {
        START, PRINTING, COMPLETED, NONE
    }
}
