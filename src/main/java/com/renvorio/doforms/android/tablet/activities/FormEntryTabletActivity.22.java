package com.renvorio.doforms.android.tablet.activities;


import SyncContracts.FormEntryCallback;

import android.app.AlertDialog;
import android.bluetooth.BluetoothAdapter;
import android.content.Context;
import android.content.SharedPreferences;
import android.location.LocationListener;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;
import android.view.View;
import android.widget.PopupWindow;
import com.obvovan.ptouch.sdk.PrinterInfo;
import com.obvovan.ptouch.sdk.PrinterStatus;
import com.obvovan.ptouch.sdk.TemplateInfo;
import com.obvovan.ptouch.sdk.printdemo.common.MsgDialog;
import com.obvovan.ptouch.sdk.printdemo.common.MsgHandle;
import com.obvovan.ptouch.sdk.printdemo.printprocess.BasePrint;
import com.obvovan.ptouch.sdk.printdemo.printprocess.ImagePrint;
import com.obvovan.ptouch.sdk.printdemo.printprocess.TemplateRemove;
import com.renvorio.doforms.android.utilities.AppUtils;
import com.renvorio.doforms.android.utilities.DebouncedClickListener;
import com.renvorio.doforms.android.utilities.StringUtils;
import com.renvorio.doforms.android.views.ZebraPrintTableView;
import com.renvorio.doforms.android.zebra.settings.ZebraSettingsDialog;
import com.zebra.sdk.comm.BluetoothConnection;
import com.zebra.sdk.comm.Connection;
import com.zebra.sdk.comm.ConnectionException;
import com.zebra.sdk.comm.TcpConnection;
import com.zebra.sdk.printer.SGD;
import paths.StoragePaths;
import printing.PrinterPreferences;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileReader;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Vector;
import org.elrovex.core.model.instance.TreeReference;
import org.elrovex.form.api.FormEntryPrompt$PTouchTemplate;
import org.elrovex.form.api.d_2;
import org.elrovex.xpath.XPathConditional;
import org.elrovex.xpath.expr.XPathPathExpr;
import org.elrovex.xpath.parser.XPathSyntaxException;
import org.raltalor.collect.android.activities.FormEntryActivity;
import org.raltalor.collect.android.views.QuestionView$OnQuestionViewChangeListener;
import org.raltalor.collect.android.views.b_2;

/**
 * Tablet form entry screen that also drives label printing, sending ZPL to Zebra printers and
 * images or P-touch templates to Brother printers, one queued print callback at a time.
 */
public class FormEntryTabletActivity extends FormEntryActivity
        implements View.OnClickListener, FormEntryCallback, LocationListener {
    public MsgDialog msgDialog;
    public BasePrint basePrint;
    public d_2 currentPrompt;
    public int currentMode;
    public DebouncedClickListener formHelper;
    public boolean cleanUpPending;
    public boolean printing;
    public View bottomMenuView;
    public PopupWindow popupWindow;
    public AlertDialog alertDialog2;
    public final ArrayList questionViews;
    public boolean isHeaderVisible;
    public ElapseTime elapseTime;
    public static final int DEFAULT_INDEX;
    public final QuestionView$OnQuestionViewChangeListener questionViewChangeListener;

    /**
     * Logs wall-clock time from start() to end(), in seconds as a float; for example 1500 ms is
     * logged as 1.5 second(s).
     */
    public class ElapseTime {
        Date ellapedTime;
        String functionName;

        public void end() {
            long currentTime = System.currentTimeMillis() - this.ellapedTime.getTime();
            Log.i("ElapseTime", "ELAPSED TIME: " + this.functionName + ": " + (currentTime / 1000.0f) + " second(s)");
        }

        public void start() {
            this.ellapedTime = new Date();
        }

        public ElapseTime(String functionName) {
            this.functionName = functionName;
            start();
        }
    }

    /**
     * Sends every ZPL file, once per requested copy, over Bluetooth or TCP according to the
     * printer preferences, then hands over to the next queued print job.
     */
    public class PrintZebraZPLCallback extends PrintCallback {
        private final String logTag;

        public PrintZebraZPLCallback(Vector<String> fileNames, d_2 mFormEntryPrompt) {
            super(fileNames, mFormEntryPrompt);
            this.logTag = PrintZebraZPLCallback.class.getSimpleName();
        }

        @Override
        public void run() {
            FormEntryTabletActivity activity = FormEntryTabletActivity.this;
            ZebraSettingsDialog zebraSettings = new ZebraSettingsDialog(FormEntryTabletActivity.this);
            boolean isBluetooth = PrinterPreferences.isBluetooth(activity);
            Connection connection = null;
            // the next job is only started after every copy was sent
            boolean completed = false;
            try {
                // This thread gets its own Looper so error dialogs and callbacks can run on it;
                // the finally block blocks in Looper.loop() until that looper is quit.
                Looper.prepare();
                // elapseTime was restarted when the previous job closed its connection, so this
                // logs the gap between jobs.
                if (FormEntryTabletActivity.this.elapseTime != null) {
                    FormEntryTabletActivity.this.elapseTime.end();
                }
                if (isBluetooth) {
                    connection = new BluetoothConnection(PrinterPreferences.getBluetoothAddress(activity));
                } else {
                    // A port that is not a number throws NumberFormatException here, which is
                    // reported through the settings dialog with retry and cancel.
                    connection = new TcpConnection(PrinterPreferences.getIpAddress(activity), Integer.parseInt(PrinterPreferences.getPort(activity)));
                }
                connection.open();
                Log.i(this.logTag, "ZPL device.product_name: " + SGD.GET("device.product_name", connection));
                String configuration = SGD.GET("allcv", connection);
                int i = 0;
                // The printer configuration is only logged, one line per entry; nothing below
                // depends on it.
                for (String line : configuration.split(System.getProperty("line.separator"))) {
                    Log.i(this.logTag, "ZPL " + line);
                }
                Log.i(this.logTag, "ZPL connection " + connection);
                int printCopyCount = FormEntryTabletActivity.this.currentPrompt.f0();
                // Each copy sends all files in order, so 2 copies of files A and B send A, B, A,
                // B.
                while (i < printCopyCount) {
                    Iterator<String> it2 = this.fileNames.iterator();
                    while (it2.hasNext()) {
                        String fileName = it2.next();
                        Log.i(this.logTag, "ZPL fileName: " + fileName);
                        String sCurrentLine;
                        StringBuilder builder = new StringBuilder();
                        try {
                            FileReader fileReader = new FileReader(fileName);
                            BufferedReader bufferedReader = new BufferedReader(fileReader);
                            while (true) {
                                sCurrentLine = bufferedReader.readLine();
                                if (sCurrentLine == null) {
                                    break;
                                }
                                // readLine drops line terminators and nothing is added back, so a
                                // file holding "^XA" and "^FO10,10" on two lines is sent as
                                // "^XA^FO10,10".
                                builder.append(sCurrentLine);
                            }
                            bufferedReader.close();
                        } catch (IOException e) {
                            e.printStackTrace();
                        }
                        sCurrentLine = builder.toString();
                        // Empty or whitespace-only files are skipped. A file that fails to read is
                        // sent with whatever was read before the failure.
                        if (!StringUtils.isBlank(sCurrentLine)) {
                            connection.write(sCurrentLine.getBytes());
                            Log.i(this.logTag, "ZPL write:" + sCurrentLine.substring(0, Math.min(100, sCurrentLine.length())) + "...more.");
                        }
                    }
                    i++;
                }
                completed = true;
            } catch (NumberFormatException nfe) {
                nfe.printStackTrace();
                Log.e(this.logTag, "ZPL port invalid: " + PrinterPreferences.getPort(activity));
                zebraSettings.showError(nfe.getMessage(), this.retryCallback, this.cancelCallback);
            } catch (ConnectionException ce) {
                ce.printStackTrace();
                zebraSettings.showError(ce.getMessage(), this.retryCallback, this.cancelCallback);
            } catch (Exception ex) {
                ex.printStackTrace();
            } finally {
                if (connection != null) {
                    try {
                        // These delays run after success and after failure alike. The next job
                        // cannot start until both DELAY_TO_CLOSE and DELAY_TO_NEXT have passed.
                        Thread.sleep(this.DELAY_TO_CLOSE);
                        connection.close();
                        // The timer restarts here so that the next run() measures from this
                        // connection's close.
                        elapseTime = new ElapseTime("PrintCallback");
                        Thread.sleep(this.DELAY_TO_NEXT);
                    } catch (Exception e4) {
                        e4.printStackTrace();
                    }
                }
                if (completed) {
                    printNext();
                }
                Looper.loop();
                Looper.myLooper().quit();
            }
        }
    }


    /**
     * Prints image files on a Brother printer. Building one replaces the activity-wide msgDialog
     * and basePrint, so only the most recently built Brother callback owns them.
     */
    public class PrintBrotherCallback extends PrintCallback {
        public PrintBrotherCallback(Vector<String> fileNames, d_2 mFormEntryPrompt) {
            super(fileNames, mFormEntryPrompt);
            msgDialog = new MsgDialog(FormEntryTabletActivity.this);
            MsgHandle handle = new MsgHandle(FormEntryTabletActivity.this, msgDialog);
            basePrint = new ImagePrint(FormEntryTabletActivity.this, handle, msgDialog);
            String binFile = getBinFile(mFormEntryPrompt);
            ((ImagePrint) basePrint).setBinFile(binFile);
            // Cancel, and also completion through the dialog, advance the print queue.
            this.cancelCallback = new Runnable() {
                @Override
                public void run() {
                    Log.i("FormEntryTabletActivity", "PrintBrotherCallback cancel " + PrintBrotherCallback.this);
                    PrintBrotherCallback.this.printNext();
                }
            };
            // Retry runs the same callback again with the same files and prompt.
            this.retryCallback = new Runnable() {
                @Override
                public void run() {
                    Log.i("FormEntryTabletActivity", "PrintBrotherCallback retry " + PrintBrotherCallback.this);
                    PrintBrotherCallback.this.run();
                }
            };
        }

        @Override
        public void run() {
            try {
                // The file list is copied so the printer gets its own list, separate from the
                // callback's Vector.
                ArrayList vector = new ArrayList(this.fileNames);
                BluetoothAdapter adapter = enableBluetooth();
                basePrint.setBluetoothAdapter(adapter);
                ((ImagePrint) basePrint).setNumberOfCopies(x.l(currentPrompt.b).f0());
                ((ImagePrint) basePrint).setFiles(vector);
                basePrint.print();
                // The completion callbacks are attached after print() is called, and they are
                // attached on every run, including retries.
                msgDialog.setCompletedCallback(cancelCallback, retryCallback);
            } catch (Exception ex) {
                ex.printStackTrace();
            }
        }

    }

    /**
     * Reads the template list from a Brother printer and looks for the prompt's template. If it is
     * not found, it queues a template transfer. In both cases it then queues a print that fills
     * the template fields from form data.
     */
    public class PrintBrotherGetTemplateCallback extends PrintCallback {
        final TemplateRemove.TemplateRemoveListener listener;
        MsgDialog mDialog;
        MsgHandle mHandle;
        TemplateRemove myPrint;
        final Handler handler;

        public PrintBrotherGetTemplateCallback(d_2 mFormEntryPrompt) {
            super(new Vector<String>(), mFormEntryPrompt);
            // Handler() binds to the Looper of the thread that builds this callback. finish()
            // posts onto that Looper, so the template handling runs there and not on the printer
            // SDK's thread.
            this.handler = new Handler();
            this.listener = new TemplateRemove.TemplateRemoveListener() {
                @Override
                public void finish(final PrinterStatus status, final List<TemplateInfo> tmplList) {
                    PrintBrotherGetTemplateCallback.this.handler.post(new Runnable() {
                        @Override
                        public void run() {
                            Log.i("FormEntryTabletActivity", "PrintBrotherGetTemplateCallback finish errorCode:" + status.errorCode + ", tmplList " + tmplList + ", printerModel:" + PrintBrotherGetTemplateCallback.this.myPrint.getPrinterInfo().printerModel);
                            String getTemplateFileName = PrintBrotherGetTemplateCallback.this.mFormEntryPrompt.r0();
                            // The prompt's template string is '|'-separated, with KEY,
                            // DOWNLOAD_LINK and FIELDS taken by the ordinals of
                            // FormEntryPrompt$PTouchTemplate.
                            String getTemplateKey = PrintBrotherGetTemplateCallback.this.mFormEntryPrompt.a0().split("\\|")[FormEntryPrompt$PTouchTemplate.KEY.ordinal()];
                            Log.d("d", "getTemplateKey:" + getTemplateKey);
                            boolean foundTemplateDefined = false;
                            // ERROR_TEMPLATE_NOT_EXIST is handled like success. An empty or null
                            // list just means no match, which leads to a transfer.
                            if (status.errorCode == PrinterInfo.ErrorCode.ERROR_NONE || status.errorCode == PrinterInfo.ErrorCode.ERROR_TEMPLATE_NOT_EXIST) {
                                if (!(tmplList == null || tmplList.size() <= 0)) {
                                    Iterator<TemplateInfo> it = tmplList.iterator();
                                    while (true) {
                                        if (!it.hasNext()) {
                                            break;
                                        }
                                        TemplateInfo info = it.next();
                                        Log.i("FormEntryTabletActivity", "PrintBrotherGetTemplateCallback " + info.key + ", " + info.fileName + ", " + info.checksum + ", " + info.modifiedDate);
                                        // When a key is given, only the key is compared. The file
                                        // name is tried only when the key is blank, and a
                                        // file-name match takes the key from the printer.
                                        if (!StringUtils.isBlank(getTemplateKey)) {
                                            if (String.valueOf(info.key).equals(getTemplateKey)) {
                                                foundTemplateDefined = true;
                                                Log.i("FormEntryTabletActivity", "PrintBrotherGetTemplateCallback found key: " + info.key + ", " + info.fileName);
                                                break;
                                            }
                                        } else if (!StringUtils.isBlank(getTemplateFileName) && String.valueOf(info.fileName).equals(getTemplateFileName)) {
                                            foundTemplateDefined = true;
                                            getTemplateKey = String.valueOf(info.key);
                                            StringBuilder builder = new StringBuilder("PrintBrotherGetTemplateCallback found fileName: ").append(info.fileName).append(", ");
                                            Log.i("FormEntryTabletActivity", builder.append(info.key).toString());
                                            break;
                                        }
                                    }
                                }
                                if (!foundTemplateDefined) {
                                    // the template is not on the printer yet, so it is transferred first
                                    FormEntryTabletActivity activity = FormEntryTabletActivity.this;
                                    d_2 prompt = PrintBrotherGetTemplateCallback.this.mFormEntryPrompt;
                                    String link = prompt.a0().split("\\|")[FormEntryPrompt$PTouchTemplate.DOWNLOAD_LINK.ordinal()];
                                    Log.i("FormEntryTabletActivity", "getBrotherTemplateFile link:" + link);
                                    String fileKey = AppUtils.fileKey(link);
                                    SharedPreferences preferences = activity.getSharedPreferences("PrinterSettingFilePref", Context.MODE_PRIVATE);
                                    // The local template path is the templates directory plus the
                                    // file name stored under fileKey. With nothing stored, it is
                                    // just the directory.
                                    String templateFile = new StringBuilder()
                                            .append(StoragePaths.binDir)
                                            .append(preferences.contains(fileKey) ? preferences.getString(fileKey, "") : "")
                                            .toString();
                                    if (!new File(templateFile).exists()) {
                                        try {
                                            String directory = StoragePaths.binDir;
                                            org.raltalor.collect.android.utilities.a.j(directory);
                                            // The download target is named fileKey plus the link's
                                            // extension from its last '.', for example key "k1"
                                            // and link ".../label.lbx" give "k1.lbx". A link
                                            // without a '.' throws here and is only logged.
                                            String filePath = new StringBuilder()
                                                    .append(directory)
                                                    .append(fileKey)
                                                    .append(link.substring(link.lastIndexOf(".")))
                                                    .toString();
                                            if (AppUtils.instance.downloadFile(link, filePath, null, 60000)) {
                                                AppUtils.storeTemplateSetting(activity, filePath, fileKey);
                                                Log.i("FormEntryTabletActivity", "getBrotherTemplateFile link successfully: " + filePath);
                                            } else {
                                                Log.e("FormEntryTabletActivity", "getBrotherTemplateFile link failed");
                                            }
                                        } catch (Exception ex) {
                                            ex.printStackTrace();
                                        }
                                    }
                                    Log.i("FormEntryTabletActivity", "getBrotherTemplateFile file: " + templateFile);
                                    PrintBrotherGetTemplateCallback tgtCb = PrintBrotherGetTemplateCallback.this;
                                    PrintBrotherTransferTemplateCallback transferCallback = activity.new PrintBrotherTransferTemplateCallback(templateFile, tgtCb.mFormEntryPrompt);
                                    // The transfer is queued before the fill job below, so the
                                    // template reaches the printer before it is used.
                                    FormEntryTabletActivity.this.processPrint(transferCallback);
                                }
                                FormEntryTabletActivity activity = FormEntryTabletActivity.this;
                                d_2 prompt = PrintBrotherGetTemplateCallback.this.mFormEntryPrompt;
                                Log.i("FormEntryTabletActivity", "fillBrotherTemplateFields key: " + getTemplateKey);
                                List<Map<String, Object>> printData = new ArrayList<>();
                                prompt.r0();
                                List<Map<String, Object>> fieldData = new ArrayList<>();
                                String tmpStr2 = prompt.a0();
                                String[] fields = tmpStr2.split("\\|");
                                int index = FormEntryPrompt$PTouchTemplate.FIELDS.ordinal();
                                String text = "";
                                String objectName = "";
                                int over = 0;
                                // the fields come in groups of three entries
                                while (index < fields.length) {
                                    String item = fields[index];
                                    if (over == 0) {
                                        text = item;
                                        over++;
                                    } else if (over == 1) {
                                        objectName = item;
                                        over++;
                                    } else if (over == 2) {
                                        // Each group of three entries, text, objectName and index,
                                        // becomes one field map. For example "/data/name|true()|1"
                                        // gives Text "/data/name" and Index "1". A trailing group
                                        // with fewer than three entries is dropped.
                                        over = 0;
                                        Map<String, Object> map = new HashMap();
                                        map.put("Type", Integer.valueOf(10024));
                                        if ("true()".equals(objectName)) {
                                            map.put("Index", item);
                                        } else {
                                            map.put("Index", item);
                                        }
                                        map.put("Text", text);
                                        Log.d("d", "getTemplateFields objectName:" + item + " = " + text);
                                        fieldData.add(map);
                                    }
                                    index++;
                                }
                                Log.d("d", "getTemplateFields listItems.size:" + fieldData.size());
                                // printData always starts with a 10020 entry that holds the key,
                                // then has one 10024 entry per field, and ends with a 10021 entry.
                                Map<String, Object> templateMap = new HashMap();
                                templateMap.put("Type", Integer.valueOf(10020));
                                templateMap.put("key", getTemplateKey);
                                printData.add(templateMap);
                                for (Map<String, Object> map2 : fieldData) {
                                    // The field map is cloned so that filling in the value leaves
                                    // fieldData unchanged.
                                    Map<String, Object> cloneMap = (Map) ((HashMap) map2).clone();
                                    String dataName = (String) cloneMap.get("Text");
                                    String dataValue = "";
                                    try {
                                        // Text holds an XPath. Only a plain path is resolved,
                                        // relative to the current prompt's reference. Any other
                                        // expression, or a syntax error, prints an empty value.
                                        XPathConditional expr = new XPathConditional(dataName);
                                        if (expr.getExpr() instanceof XPathPathExpr) {
                                            TreeReference dataRef = ((XPathPathExpr) expr.getExpr()).getReference().contextualize(prompt.b.getReference());
                                            d_2 fep = AppUtils.instance.createPrompt(FormEntryActivity.P2, activity.x.a.getInstance().resolveReference(dataRef));
                                            // The value printed is the first text that a question
                                            // view built for the referenced node shows.
                                            b_2 questionView = new b_2(activity, fep, activity.g, activity.questionViewChangeListener);
                                            dataValue = ZebraPrintTableView.findFirstText(questionView);
                                        } else {
                                            Log.i("FormEntryTabletActivity", "fillBrotherTemplateFields dataName is not XPathPathExpr: " + dataName);
                                            dataValue = "";
                                        }
                                    } catch (XPathSyntaxException parseErr) {
                                        parseErr.printStackTrace();
                                        dataValue = "";
                                    }
                                    Log.i("FormEntryTabletActivity", "fillBrotherTemplateFields " + dataName + "=" + dataValue);
                                    if (dataValue instanceof String) {
                                        cloneMap.put("Text", dataValue);
                                    } else {
                                        cloneMap.put("Text", "");
                                    }
                                    printData.add(cloneMap);
                                }
                                Map<String, Object> overMap = new HashMap();
                                overMap.put("Type", Integer.valueOf(10021));
                                printData.add(overMap);
                                PrintBrotherTemplateCallback templateCallback = activity.new PrintBrotherTemplateCallback(printData, PrintBrotherGetTemplateCallback.this.mFormEntryPrompt);
                                // This fill job is queued whether or not a transfer was queued
                                // above.
                                FormEntryTabletActivity.this.processPrint(templateCallback);
                            } else {
                                Log.i("FormEntryTabletActivity", "PrintBrotherGetTemplateCallback exit due to error: " + status.errorCode);
                            }
                        }
                    });
                }
            };
            this.mFormEntryPrompt = mFormEntryPrompt;
            // create a new print object
            this.mDialog = new MsgDialog(FormEntryTabletActivity.this);
            this.mHandle = new MsgHandle(FormEntryTabletActivity.this, this.mDialog);
            this.myPrint = new TemplateRemove(FormEntryTabletActivity.this, this.mHandle, this.mDialog);

            // Runs when the dialog reports completion or cancel, and moves the print queue on.
            this.cancelCallback = new Runnable() {
                @Override
                public void run() {
                    Log.i("FormEntryTabletActivity", "PrintBrotherGetTemplateCallback completed " + PrintBrotherGetTemplateCallback.this + ", result:" + PrintBrotherGetTemplateCallback.this.myPrint.getPrintResult().errorCode);
                    PrintBrotherGetTemplateCallback.this.printNext();
                }
            };
            this.retryCallback = new Runnable() {
                @Override
                public void run() {
                    Log.i("FormEntryTabletActivity", "PrintBrotherGetTemplateCallback retry " + PrintBrotherGetTemplateCallback.this);
                    PrintBrotherGetTemplateCallback.this.run();
                }
            };
        }

        @Override
        public void run() {
            try {
                // The dialog callbacks are attached after the template list is requested. Retry
                // repeats the whole lookup.
                this.myPrint.setBluetoothAdapter(enableBluetooth());
                this.myPrint.getTemplateList(this.listener);
                this.mDialog.setPrintTask(this.myPrint);
                this.mDialog.setCompletedCallback(this.cancelCallback, this.retryCallback);
            } catch (Exception ex) {
                ex.printStackTrace();
            }
        }
    }

}
