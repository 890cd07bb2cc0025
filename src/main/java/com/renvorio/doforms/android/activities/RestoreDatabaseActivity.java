/*
 * Asks the user to confirm restoring the app's databases. If confirmed, it restores them from
 * backup folders through FileDbAdapter while a spinner is shown. onCreate opens the confirmation
 * dialog by id, and onCreateDialog builds either that dialog or the spinner. The restore runs in a
 * Runnable posted to a Handler. Afterwards it closes the adapter, dismisses the spinner and
 * finishes the activity, after success or after any caught Error or Exception.
 */
package com.renvorio.doforms.android.activities;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.os.Handler;
import android.util.Log;

import com.renvorio.doforms.android.R;
import com.renvorio.doforms.android.utilities.AppUtils;
import paths.StoragePaths;
import org.raltalor.collect.android.database.FileDbAdapter;

public class RestoreDatabaseActivity extends Activity {
    /**
     * Dialog ids are passed to showDialog and removeDialog and matched in onCreateDialog; an
     * unknown id gets null.
     */
    private static final int LOADING_DIALOG = 1;
    private static final int CONFIRM_RESTORE_DIALOG = 3;

    /**
     * Assigned only when onCreateDialog builds LOADING_DIALOG. The restore Runnable dismisses it,
     * so the spinner must be shown before that Runnable runs.
     */
    public ProgressDialog progressDialog;

    @Override
    public final void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        AppUtils.instance.setActivityContentView(this, R.layout.empty_layout);

        showDialog(CONFIRM_RESTORE_DIALOG);
    }

    @Override
    public final Dialog onCreateDialog(int id) {
        AlertDialog alertDialog;
        com.obvovan.ptouch.sdk.printdemo.SharedHelpers.logInfoValueFirst(id, "onCreateDialog id:", "RestoreDatabaseActivity");
        switch (id) {
            case LOADING_DIALOG:
                progressDialog = new ProgressDialog(this);
                progressDialog.setIndeterminate(true);
                progressDialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);
                // Not cancelable, so the user cannot dismiss the spinner during the restore; only
                // the Runnable closes it.
                progressDialog.setCancelable(false);
                progressDialog.setMessage(getString(R.string.please_wait));
                return progressDialog;

            case CONFIRM_RESTORE_DIALOG:
                alertDialog = new AlertDialog.Builder(this).create();
                alertDialog.setMessage(getString(R.string.db_corruption_confirm));
                DialogInterface.OnClickListener dialogYesNoListener = new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int i) {
                        switch (i) {
                            case DialogInterface.BUTTON_NEGATIVE:
                                RestoreDatabaseActivity.this.finish();
                                break;

                            case DialogInterface.BUTTON_POSITIVE:
                                // The confirmation is removed rather than dismissed, so a later
                                // showDialog would build it again through onCreateDialog. The
                                // spinner is shown next so progressDialog is set before the
                                // Runnable reads it.
                                RestoreDatabaseActivity.this.removeDialog(CONFIRM_RESTORE_DIALOG);
                                RestoreDatabaseActivity.this.showDialog(LOADING_DIALOG);
                                // A Handler created here uses this thread's Looper, so the restore
                                // runs on the same thread once the click handler has returned.
                                Handler handler = new Handler();
                                Runnable r = new Runnable() {
                                    public void run() {
                                        FileDbAdapter databaseAdapter = new FileDbAdapter(RestoreDatabaseActivity.this);
                                        databaseAdapter.open();
                                        try {
                                            // The restore runs only when FileDbAdapter.backupFlag
                                            // is set; otherwise the state is only logged.
                                            if (!FileDbAdapter.backupFlag) {
                                                Log.i("FileDbAdapter", "restoreDBIfCorrupted DATABASE_BACKUP_FLAG:" + FileDbAdapter.backupFlag);
                                            } else if (FileDbAdapter.backupFlag) {
                                                // Each call restores from one storage folder,
                                                // followed by the mobile account and the lookup
                                                // table. An exception or Error in any step skips all
                                                // remaining steps.
                                                databaseAdapter.restoreDatabasesFromFolder(StoragePaths.formsDir);
                                                databaseAdapter.restoreDatabasesFromFolder(StoragePaths.instancesDir);
                                                databaseAdapter.restoreDatabasesFromFolder(StoragePaths.dispatchDir);
                                                databaseAdapter.restoreDatabasesFromFolder(StoragePaths.mediasDir);
                                                databaseAdapter.restoreMobileAccount();
                                                databaseAdapter.restoreLookupTable();
                                            }
                                        } catch (Error error) {
                                            Log.i("FileDbAdapter", "restoreDBIfCorrupted Error: ");
                                            error.printStackTrace();
                                        } catch (Exception e) {
                                            Log.i("FileDbAdapter", "restoreDBIfCorrupted Exception: ");
                                            e.printStackTrace();
                                        }
                                        // Reached after success and after any caught Error or
                                        // Exception, so in those cases the adapter is closed, the
                                        // spinner dismissed and the activity finished.
                                        databaseAdapter.close2();
                                        progressDialog.dismiss();
                                        Log.i("RestoreDatabaseActivity", "dismissDialog mProgressDialog");
                                        finish();
                                    }
                                };
                                handler.post(r);
                                break;
                        }
                    }
                };
                // Not cancelable, so back does not close the confirmation. setButton registers the
                // positive button and setButton2 the negative one, and the same listener handles
                // both.
                alertDialog.setCancelable(false);
                alertDialog.setButton(getString(R.string.db_corruption_confirm_restore), dialogYesNoListener);
                alertDialog.setButton2(getString(R.string.cancel), dialogYesNoListener);
                return alertDialog;
        }
        return null;
    }
}
