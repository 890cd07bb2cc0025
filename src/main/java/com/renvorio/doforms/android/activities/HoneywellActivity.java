/*
 * Runs one barcode scan on a Honeywell device through the AIDC library and returns the decoded
 * text to the caller as the "SCAN_RESULT" extra with RESULT_OK. onCreate asks AidcManager for a
 * manager asynchronously, then shows a scanning dialog and posts a 5 second timeout. The manager
 * callback creates the reader, registers this activity as barcode and trigger listener, applies
 * decoder properties, claims the reader and starts a software trigger. onPause and onResume
 * release and re-claim the reader, and onDestroy removes the listeners, closes reader and manager,
 * and cancels the timeout.
 */
package com.renvorio.doforms.android.activities;

import android.app.Activity;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.util.Log;

import com.honeywell.aidc.AidcManager;
import com.honeywell.aidc.BarcodeFailureEvent;
import com.honeywell.aidc.BarcodeReadEvent;
import com.honeywell.aidc.BarcodeReader;
import com.honeywell.aidc.ScannerNotClaimedException;
import com.honeywell.aidc.ScannerUnavailableException;
import com.honeywell.aidc.TriggerStateChangeEvent;
import com.honeywell.aidc.UnsupportedPropertyException;
import com.renvorio.doforms.android.R;

import java.util.HashMap;
import java.util.Map;

public class HoneywellActivity extends Activity implements BarcodeReader.BarcodeListener, BarcodeReader.TriggerListener {

	private static final String TAG = "HoneywellActivity";
	
	// variables des dialogs
	private static final int DIALOG_SCANNING = 0;

	/**
	 * Stays null until the AIDC callback creates it; every use checks for null, and the timeout
	 * task uses null to mean setup never finished.
	 */
	public BarcodeReader barcodeReader;
	/**
	 * Set only from the callback while the activity is still alive, so onDestroy closes exactly
	 * the manager that was kept.
	 */
	public AidcManager aidcManager;

	// Handler used to post the scan timeout
	public final Handler handler = new Handler();
    /**
     * Built in onCreate, posted with a 5000 ms delay and removed in onDestroy so it cannot call
     * finish after the activity is gone.
     */
    public Runnable timeoutTask;
    
	/**
	 * Exact, case-sensitive match on Build.MANUFACTURER, so a value such as "honeywell" returns
	 * false.
	 */
	public static boolean isHoneywellDevice()
	{
		String model = Build.MANUFACTURER;
		Log.i(TAG, "isHoneywellDevice " + model);
		return "Honeywell".equals(model);
	}
	
	/**
	 * true starts a decode and false stops it; does nothing while the reader is null, and
	 * unclaimed or unavailable scanner errors are only printed, so dialog and callback code can
	 * call it without handling them.
	 */
	public final void softwareTrigger(boolean aStatus) 
	{
		Log.i(TAG, "softwareTrigger " + barcodeReader + ", " + aStatus);
		if (barcodeReader != null) 
		{
	        // Start or stop the scan by software
	        try {
	        	barcodeReader.softwareTrigger(aStatus);
	        } catch (ScannerNotClaimedException e) {
	            e.printStackTrace();
	        } catch (ScannerUnavailableException e) {
	            e.printStackTrace();
	        }
		}
	}

	/**
	 * The first successful read stops the trigger, puts the data into the result intent with
	 * RESULT_OK and finishes; releasing and closing the reader follow from onPause and onDestroy.
	 */
	@Override
	public final void onBarcodeEvent(BarcodeReadEvent bre) {
        Log.i(TAG, "onBarcodeEvent ");
		softwareTrigger(false);
        
        Log.i(TAG, "traceInfo data:" + 
            // Get Barcode data information
            new StringBuffer().append("Barcode data: " + bre.getBarcodeData()) 
            // Get Character Set of barcode data
            .append(", Character Set: " + bre.getCharset()) 
            // Get Code ID of barcode data
            .append(", Code ID: " + bre.getCodeId()) 
            // Get AIM ID information
            .append(", AIM ID: " + bre.getAimId()) 
            // Get Timestamp information
            .append(", Timestamp: " + bre.getTimestamp())
            .toString());
        
        // Return result data to caller
        Intent result = new Intent();
        result.putExtra("SCAN_RESULT", bre.getBarcodeData());
        setResult(RESULT_OK, result);

		finish();
	}

	/**
	 * Only logged; the activity neither sets a result nor finishes, so the dialog stays until a
	 * read, Cancel or the timeout.
	 */
	@Override
	public final void onFailureEvent(BarcodeFailureEvent arg0) {
		Log.i(TAG, "onFailureEvent: " + arg0);
	}

	/**
	 * AidcManager.create returns before the callback runs, so the timeout and dialog below are set
	 * up while barcodeReader is normally still null.
	 */
	@Override
	public final void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// Configure la vue associee a l'activite
		setContentView(R.layout.honeywell);
		Log.i(TAG, "onCreated");

		// claim code
		try
		{
			// On other devices no manager is requested, the reader stays null and the timeout task
			// ends the activity after 5 s.
			if (isHoneywellDevice())
			{
				AidcManager.create(this, new AidcManager.CreatedCallback() {
			
			        @Override
			        public void onCreated(AidcManager aidcManager) {
			        	// Cancelled or destroyed before the manager came: onDestroy finds no manager
			        	// to close, so it is closed here and no reader is created or claimed.
			        	if (isFinishing() || isDestroyed()) {
			        		aidcManager.close();
			        		return;
			        	}
			        	HoneywellActivity.this.aidcManager = aidcManager;
			        	
			        	// Keeps an existing reader instead of creating a second one.
			        	if (barcodeReader == null)
			        		barcodeReader = aidcManager.createBarcodeReader();
			
			        	Log.i(TAG, "initHoneywellBarcode onCreated: " + barcodeReader);
			
			        	// If no reader came back, nothing is registered or claimed, and the
			        	// timeout finishes the activity if it runs while the field is still null.
			        	if (barcodeReader != null) 
							{
								// register bar code event listener
								try {
									barcodeReader.addBarcodeListener(HoneywellActivity.this);
				
									// set the trigger mode to auto control
									barcodeReader.setProperty("TRIG_CONTROL_MODE", "autoControl");
								} catch (UnsupportedPropertyException e) {
									// Only the trigger mode failed; the listener added just before
									// stays registered and setup continues.
									Log.e(TAG, "initHoneywellBarcode Failed to apply properties");
								}
								
								// register trigger state change listener
			        	barcodeReader.addTriggerListener(HoneywellActivity.this);
				
								// All properties go to the reader in one setProperties call; true
								// enables and false disables the named decoder.
								Map<String, Object> properties = new HashMap<String, Object>();
								// Set Symbologies On/Off
								properties.put("DEC_CODE128_ENABLED", true);
								properties.put("DEC_GS1_128_ENABLED", true);
								properties.put("DEC_QR_ENABLED", true);
								properties.put("DEC_CODE39_ENABLED", true);
								properties.put("DEC_DATAMATRIX_ENABLED", true);
								properties.put("DEC_UPCA_ENABLE", true);
								properties.put("DEC_EAN13_ENABLED", false);
								properties.put("DEC_AZTEC_ENABLED", false);
								properties.put("DEC_CODABAR_ENABLED", false);
								properties.put("DEC_I25_ENABLED", false);
								properties.put("DEC_PDF417_ENABLED", false);
								
								// Set Max Code 39 barcode length
								properties.put("DEC_CODE39_MAX_LENGTH", 10);
								properties.put("DEC_WINDOW_MODE", true);
				
								properties.put("NTF_BAD_READ_ENABLED", true);
								
								// Apply the settings
								barcodeReader.setProperties(properties);
	
								// claim the bar code reader
								try {
									// The claim must come before softwareTrigger(true), since
									// triggering an unclaimed reader throws
									// ScannerNotClaimedException; if claim throws, the trigger is
									// never started.
									barcodeReader.claim();
									softwareTrigger(true);
									Log.i(TAG, "initHoneywellBarcode onCreated claimed !");
								} catch (Exception e) {
									e.printStackTrace();
								}
							}
			        	
			        }
				});
			}
		}
		catch (Exception e)
		{
			// Errors from requesting the manager are only printed; the reader stays null, so the
			// timeout ends the activity.
			e.printStackTrace();
		}
		
        // Finishes only if the reader is still null when it runs; if the reader exists after 5 s,
        // the activity keeps waiting for a read or Cancel.
        timeoutTask = new Runnable() 
        {
			public void run() 
			{
				if (barcodeReader == null)
				{
					int timeout = 5000;
					Log.d(TAG, "exit due to timeout: "+timeout);
					finish();
				}
			}
		};
		
		// Exit if no barcode reader was created within the timeout
				handler.postDelayed(timeoutTask, 5000);

        // Display the scanning dialog
        showDialog(DIALOG_SCANNING);
	}
	
	/**
	 * The dialog cannot be dismissed with Back; its Cancel button stops the trigger and finishes
	 * without setResult, so the caller gets RESULT_CANCELED. The softwareTrigger(true) call here
	 * does nothing while the reader is still null.
	 */
	@Override
	public final Dialog onCreateDialog(int id) 
	{
		Dialog dialog = null;
		switch (id) 
		{
			case DIALOG_SCANNING:
				ProgressDialog waitDialog = new ProgressDialog(this);
				waitDialog.setCancelable(false);
				waitDialog.setMessage(getString(R.string.honeywell_scanning));
				waitDialog.setButton(android.content.DialogInterface.BUTTON_NEUTRAL, getText(R.string.cancel), new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialogInterface, int i) {
						Log.d(TAG, "exit due to cancel");
						softwareTrigger(false);
						finish();
					}
				});
				dialog = waitDialog;
				Log.i(TAG, "onCreateDialog barcodeReader: " + barcodeReader);
				softwareTrigger(true);
				break;
		}
		return dialog;
	}
	
	/**
	 * Listeners and reader are handled first, then the manager, and the pending timeout is removed
	 * so it cannot finish a destroyed activity.
	 */
	public final void onDestroy() {
		super.onDestroy();

		cleanUpHoneywellBarcode();
		
		if (aidcManager != null) {
			aidcManager.close();
		}
		
		handler.removeCallbacks(timeoutTask);
	}

	/**
	 * Listeners are removed before close so no events reach this activity afterwards.
	 */
	private void cleanUpHoneywellBarcode() {
        Log.i(TAG, "cleanUpHoneywellBarcode " + barcodeReader);

		if (barcodeReader != null)  
		{
			// unregister the listeners and close the reader
			barcodeReader.removeBarcodeListener(this);
			barcodeReader.removeTriggerListener(this);
			barcodeReader.close();
		}
	}

	/**
	 * Releases the claimed scanner while the activity is in the background; onResume claims it
	 * again.
	 */
	public final void onPause() {
		super.onPause();

		releaseHoneywellBarcode();
	}
	
	public final void onResume()
	{
		super.onResume();
		
		claimHoneywellBarcode();
	}
	private void releaseHoneywellBarcode() {
        Log.i(TAG, "releaseHoneywellBarcode " + barcodeReader);

		if (barcodeReader != null)  
	    {
			barcodeReader.release();
	    }
	}
	
	private void claimHoneywellBarcode() {
        Log.i(TAG, "claimHoneywellBarcode " + barcodeReader);

		// On the first resume the reader usually does not exist yet; the creation callback claims
		// it itself.
		if (barcodeReader != null)  
	    {
			try {
				barcodeReader.claim();
			} catch (ScannerUnavailableException e) {
				e.printStackTrace();
			}
	    }
	}
	
	/**
	 * Trigger state changes are only logged.
	 */
	@Override
	public final void onTriggerEvent(TriggerStateChangeEvent arg0) {
		Log.i(TAG, "onTriggerEvent: " + arg0);
	}
}
