package com.renvorio.doforms.android.tablet.activities;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.location.LocationManager;
import android.os.Looper;
import android.util.Log;

import com.renvorio.doforms.android.R;

/**
 * Runs on a worker thread. It builds the dialog chosen by dialogId, shows it, then blocks in this
 * thread's own message loop until that loop is quit.
 */
class FormEntryTabletActivity$70 implements Runnable
{
    final FormEntryTabletActivity owner;
    final int dialogId;

    public FormEntryTabletActivity$70(FormEntryTabletActivity owner, int dialogId) {
        this.owner = owner;
        this.dialogId = dialogId;
    }

    @Override
    public void run() {
        // A Looper must exist on this thread before dialogs are created here. Keeping it in
        // owner.looper lets a dismiss listener quit the loop later.
        Looper.prepare();
        owner.looper=Looper.myLooper();

        switch (dialogId) {


            // Both buttons share one listener. Dismissing the dialog quits this thread's loop.
            case 1:
                AlertDialog confirm = new AlertDialog.Builder(owner).create();
                DialogInterface.OnClickListener onClickConfirm = new FormEntryTabletActivity$73(owner);
                confirm.setOnDismissListener(new FormEntryTabletActivity$74(owner));
                confirm.setMessage(owner.getString(R.string.variable_repeat_delete_confirm));
                confirm.setButton(owner.getString(R.string.yes), onClickConfirm);
                confirm.setButton2(owner.getString(R.string.no), onClickConfirm);
                confirm.setCancelable(false);
                owner.confirmDialog = confirm;
                break;
            case 10:
                // Case 10 registers owner for location updates and then shows a wait dialog.
                owner.exportPath="";//reset it
                if (owner.locationManager == null)
                    owner.locationManager = (LocationManager) owner.getSystemService(Context.LOCATION_SERVICE);

                // A non-positive minimum error falls back to 100. A negative maximum becomes 0, so
                // -5 gives 0 and 0 stays 0.
                owner.mGpsMinError= (owner.mGpsMinError <= 0) ? 100 : owner.mGpsMinError;
                owner.mGpsMaxError= (owner.mGpsMaxError < 0) ? 0 : owner.mGpsMaxError;
                Log.i("FormEntryTabletActivity", "startCaptureLocation mGpsMinError: " + owner.mGpsMinError);
                Log.i("FormEntryTabletActivity", "startCaptureLocation mGpsMaxError: " + owner.mGpsMaxError);

                
                
                // If no LocationManager could be obtained, no updates are requested but the
                // progress dialog is still shown.
                if(owner.locationManager!=null) {
                    if (owner.locationManager
                            .isProviderEnabled(LocationManager.GPS_PROVIDER) && owner.locationManager
                            .isProviderEnabled(LocationManager.NETWORK_PROVIDER)) {
                        Log.i("FormEntryTabletActivity", "startCaptureLocation GPS_PROVIDER & NETWORK_PROVIDER");
                        // Zero time and distance means updates arrive as often as the provider
                        // delivers them. When both providers are enabled, both are registered.
                        owner.locationManager.requestLocationUpdates(LocationManager.GPS_PROVIDER, 0, 0,
                                owner);


                        owner.locationManager.requestLocationUpdates(
                                LocationManager.NETWORK_PROVIDER, 0, 0, owner);

                    } else if (owner.locationManager
                            .isProviderEnabled(LocationManager.GPS_PROVIDER)) {
                        Log.i("FormEntryTabletActivity", "startCaptureLocation GPS_PROVIDER ");
                        owner.locationManager.requestLocationUpdates(LocationManager.GPS_PROVIDER, 0, 0,
                                owner);
                    } else if (owner.locationManager
                            .isProviderEnabled(LocationManager.NETWORK_PROVIDER)) {

                        Log.i("FormEntryTabletActivity", "startCaptureLocation NETWORK_PROVIDER ");
                        owner.locationManager.requestLocationUpdates(
                                LocationManager.NETWORK_PROVIDER, 0, 0, owner);
                    } else {
                        Log.i("FormEntryTabletActivity", "startCaptureLocation GPS_PROVIDER & NETWORK_PROVIDER disabled !");
                        // With both providers disabled, the use-last-location dialog is shown
                        // instead, and break skips the progress dialog.
                        owner.confirmDialog = owner.showUseLastLocationDialog();
                        break;
                    }
                }

                
                // The dialog is not cancelable, so only its OK/Cancel buttons or owner.keyListener
                // end the wait.
                owner.progressDialog2 = new ProgressDialog(owner);
                DialogInterface.OnClickListener clickListener = new FormEntryTabletActivity$76(owner);
                owner.progressDialog2.setCancelable(false);
                owner.progressDialog2.setIndeterminate(true);
                owner.progressDialog2.setTitle(owner.getString(R.string.getting_location));
                owner.progressDialog2.setMessage(owner.getString(R.string.gps_wait_msg));
                owner.progressDialog2.setButton(DialogInterface.BUTTON_POSITIVE,
                        owner.getString(R.string.ok),
                        clickListener);
                owner.progressDialog2.setButton(DialogInterface.BUTTON_NEGATIVE,
                        owner.getString(R.string.cancel),
                        clickListener);
                owner.progressDialog2.setOnKeyListener(owner.keyListener);
                owner.confirmDialog = owner.progressDialog2;
                break;

        }
        // For any other dialogId, whatever confirmDialog already holds is shown.
        if (null != owner.confirmDialog)
            owner.confirmDialog.show();
        Looper.loop(); // keeps this thread's looper running while the dialog is shown
        
        
    }
}
