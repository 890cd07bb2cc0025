package com.renvorio.doforms.android.app;

import paths.StoragePaths;

import android.os.Build;
import android.os.Process;
import android.util.Log;

import com.renvorio.doforms.android.utilities.AppUtils;

import java.io.BufferedWriter;
import java.io.File;
import java.io.FileWriter;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;

/**
 * Appends a restore-log entry. It holds the date, app and OS versions, process id, device id,
 * manufacturer, brand, model and then logText.
 */
class App$6 implements Runnable {
    final App this$0;

    public App$6(App app) {
        this.this$0 = app;
    }

    @Override
    public void run() {
        try {
            Log.i("App", "writeRestoreLog");
            AppUtils.instance.elapsedTimer.start("writeRestoreLog");
            if (!org.raltalor.collect.android.utilities.FileUtils.isExternalStorageMounted()) {
                // Returns without writing anything, and this also skips the perfTimer.end() call
                // at the bottom.
                return;
            }
            String restoreLogUpdatedPath = StoragePaths.startLogPath;
            BufferedWriter bW;
            File f = new File(restoreLogUpdatedPath);
            // Roll the log over to a timestamped backup once it exceeds 1 MB
            if (f.exists() && f.length() > 1048576L) {
                String newName1 = new SimpleDateFormat("yyyy-MM-dd_HH-mm-ss").format(Calendar.getInstance().getTime());
                String newName2 = restoreLogUpdatedPath.substring(0, restoreLogUpdatedPath.lastIndexOf(46));
                // The return value is ignored. If the rename fails, the entry below is appended to
                // the oversized file.
                f.renameTo(new File(newName2 + "_" + newName1 + ".bak"));
                Log.i("App", "writeRestoreLog re-create startlog due to size over limit");
                // After a successful rename nothing is left at this path, so this starts a new,
                // empty log under the original name.
                bW = new BufferedWriter(new FileWriter(f, true));
            } else {
                bW = new BufferedWriter(new FileWriter(f, true));
            }
            SimpleDateFormat sdf = new SimpleDateFormat("MM/dd/yy HH:mm:ss");
            bW.newLine();
            bW.write("writeRestoreLog Date: " + sdf.format(new Date().getTime())
                    + ", Version Acme: "
                    + this.this$0.getPackageManager().getPackageInfo(
                    this.this$0.getPackageName(),
                    0).versionName + ", Version OS: "
                    + Build.VERSION.RELEASE + ", ID: " + Process.myPid() + "\nDeviceId:" + AppUtils.getDeviceID(this.this$0) + "\nMANUFACTURER:" + Build.MANUFACTURER + "\nBRAND:" + Build.BRAND + "\nMODEL:" + Build.MODEL);
            // Written straight after the header; no separator is added here.
            bW.write(this.this$0.logText);
            bW.newLine();
            bW.flush();
            bW.close();
        } catch (Exception e) {
            // Any failure here, including the package lookup, is only printed, and the timer is
            // still ended below.
            e.printStackTrace();
        }
        AppUtils.instance.elapsedTimer.end();
    }
}
