package com.renvorio.doforms.android.activities;

import android.app.Activity;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageManager;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.util.Log;

import com.renvorio.doforms.android.R;
import com.renvorio.doforms.android.app.App;

/**
 * Scans a barcode with the Zebra hardware scanner through DataWedge, the scanner service of Zebra
 * devices, which is driven by broadcast intents. The app's DataWedge profile sends each scan to this
 * package as the broadcast ACTION_SCAN; the decoded text is returned to the caller under "SCAN_RESULT",
 * as HoneywellActivity does.
 */
public class ZebraActivity extends Activity {

	private static final String TAG = "ZebraActivity";

	private static final int DIALOG_SCANNING = 0;

	/** DataWedge's command intent and its extras. */
	static final String DATAWEDGE_ACTION = "com.symbol.datawedge.api.ACTION";
	static final String DATAWEDGE_PACKAGE = "com.symbol.datawedge";
	static final String EXTRA_SOFT_SCAN_TRIGGER = "com.symbol.datawedge.api.SOFT_SCAN_TRIGGER";
	static final String EXTRA_SET_CONFIG = "com.symbol.datawedge.api.SET_CONFIG";
	static final String EXTRA_DATA_STRING = "com.symbol.datawedge.data_string";

	/** Folder from which DataWedge imports the profiles it finds. */
	static final String AUTOIMPORT_DIR = "/enterprise/device/settings/datawedge/autoimport/";

	/** Scans end after this time without a result. */
	static final long SCAN_TIMEOUT = 10000;

	public final Handler handler = new Handler();
	public Runnable timeoutTask;
	private BroadcastReceiver scanReceiver;

	/** The broadcast action DataWedge sends the scans of this app's profile under. */
	public static String getScanAction(Context context) {
		return context.getPackageName() + ".SCAN";
	}

	/** A Zebra device: Build.MANUFACTURER names Zebra (e.g. "Zebra Technologies"). */
	public static boolean isZebraDevice(Context context) {
		String manufacturer = Build.MANUFACTURER;
		Log.i(TAG, "isZebraDevice " + manufacturer);
		return manufacturer != null && manufacturer.toLowerCase().startsWith("zebra");
	}

	/** The hardware scanner can be used: a Zebra device with DataWedge installed. */
	public static boolean isScannerAvailable(Context context) {
		if (!isZebraDevice(context)) {
			return false;
		}
		try {
			context.getPackageManager().getPackageInfo(DATAWEDGE_PACKAGE, 0);
			return true;
		} catch (PackageManager.NameNotFoundException e) {
			Log.i(TAG, "isScannerAvailable: DataWedge is not installed");
			return false;
		}
	}

	/**
	 * Copies the profile shipped in the assets as dwprofile_NAME.db into DataWedge's autoimport folder,
	 * from which DataWedge loads it. A missing asset or folder is logged and leaves DataWedge as it is.
	 */
	public static void copyProfileToDataWedge(App app, String profileName) {
		String fileName = "dwprofile_" + profileName + ".db";
		java.io.File target = new java.io.File(AUTOIMPORT_DIR, fileName);
		java.io.File temp = new java.io.File(AUTOIMPORT_DIR, fileName + ".tmp");
		try (java.io.InputStream in = app.getAssets().open(fileName);
			 java.io.OutputStream out = new java.io.FileOutputStream(temp)) {
			byte[] buffer = new byte[8192];
			for (int n; (n = in.read(buffer)) != -1; ) {
				out.write(buffer, 0, n);
			}
		} catch (java.io.IOException e) {
			Log.w(TAG, "copyProfileToDataWedge " + fileName + ": " + e);
			temp.delete();
			return;
		}
		// DataWedge reads the file once it has its final name, so it never sees half a profile.
		if (temp.renameTo(target)) {
			target.setReadable(true, false);
			Log.i(TAG, "copyProfileToDataWedge " + target);
		}
	}

	/**
	 * Sends DataWedge this app's profile: associated with the app, barcode input on, keystroke output
	 * off and intent output as the broadcast getScanAction. With createIfMissing false DataWedge only
	 * updates a profile that exists.
	 */
	public static void updateProfile(Context context, boolean createIfMissing) {
		String profileName = context.getString(R.string.app_name);

		Bundle app = new Bundle();
		app.putString("PACKAGE_NAME", context.getPackageName());
		app.putStringArray("ACTIVITY_LIST", new String[]{"*"});

		Bundle barcode = new Bundle();
		barcode.putString("PLUGIN_NAME", "BARCODE");
		barcode.putString("RESET_CONFIG", "true");
		Bundle barcodeParams = new Bundle();
		barcodeParams.putString("scanner_input_enabled", "true");
		barcode.putBundle("PARAM_LIST", barcodeParams);

		Bundle keystroke = new Bundle();
		keystroke.putString("PLUGIN_NAME", "KEYSTROKE");
		Bundle keystrokeParams = new Bundle();
		keystrokeParams.putString("keystroke_output_enabled", "false");
		keystroke.putBundle("PARAM_LIST", keystrokeParams);

		Bundle output = new Bundle();
		output.putString("PLUGIN_NAME", "INTENT");
		Bundle outputParams = new Bundle();
		outputParams.putString("intent_output_enabled", "true");
		outputParams.putString("intent_action", getScanAction(context));
		outputParams.putString("intent_delivery", "2"); // broadcast
		output.putBundle("PARAM_LIST", outputParams);

		Bundle config = new Bundle();
		config.putString("PROFILE_NAME", profileName);
		config.putString("PROFILE_ENABLED", "true");
		config.putString("CONFIG_MODE", createIfMissing ? "CREATE_IF_NOT_EXIST" : "UPDATE");
		config.putParcelableArray("APP_LIST", new Bundle[]{app});
		config.putParcelableArrayList("PLUGIN_CONFIG",
				new java.util.ArrayList<>(java.util.Arrays.asList(barcode, keystroke, output)));

		Intent intent = new Intent(DATAWEDGE_ACTION);
		intent.setPackage(DATAWEDGE_PACKAGE);
		intent.putExtra(EXTRA_SET_CONFIG, config);
		context.sendBroadcast(intent);
		Log.i(TAG, "updateProfile " + profileName + " create " + createIfMissing);
	}

	/** Starts or stops the scan, as the trigger key does. */
	public final void softwareTrigger(boolean start) {
		Intent intent = new Intent(DATAWEDGE_ACTION);
		intent.setPackage(DATAWEDGE_PACKAGE);
		intent.putExtra(EXTRA_SOFT_SCAN_TRIGGER, start ? "START_SCANNING" : "STOP_SCANNING");
		sendBroadcast(intent);
	}

	@Override
	public final void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.honeywell);

		scanReceiver = new BroadcastReceiver() {
			@Override
			public void onReceive(Context context, Intent intent) {
				String data = intent.getStringExtra(EXTRA_DATA_STRING);
				Log.i(TAG, "scan " + data);
				if (data == null) {
					return;
				}
				Intent result = new Intent();
				result.putExtra("SCAN_RESULT", data);
				ZebraActivity.this.setResult(RESULT_OK, result);
				finish();
			}
		};
		IntentFilter filter = new IntentFilter(getScanAction(this));
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
			registerReceiver(scanReceiver, filter, Context.RECEIVER_EXPORTED);
		} else {
			registerReceiver(scanReceiver, filter);
		}

		timeoutTask = new Runnable() {
			public void run() {
				Log.d(TAG, "exit due to timeout: " + SCAN_TIMEOUT);
				softwareTrigger(false);
				finish();
			}
		};
		handler.postDelayed(timeoutTask, SCAN_TIMEOUT);

		showDialog(DIALOG_SCANNING);
		softwareTrigger(true);
	}

	@Override
	public final Dialog onCreateDialog(int id) {
		if (id != DIALOG_SCANNING) {
			return null;
		}
		ProgressDialog waitDialog = new ProgressDialog(this);
		// Cancel is the only way out; no result is set there, so the caller gets RESULT_CANCELED.
		waitDialog.setCancelable(false);
		waitDialog.setMessage(getString(R.string.honeywell_scanning));
		waitDialog.setButton(DialogInterface.BUTTON_NEUTRAL, getText(R.string.cancel), new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialogInterface, int i) {
				Log.d(TAG, "exit due to cancel");
				softwareTrigger(false);
				finish();
			}
		});
		return waitDialog;
	}

	@Override
	public final void onDestroy() {
		super.onDestroy();
		handler.removeCallbacks(timeoutTask);
		if (scanReceiver != null) {
			unregisterReceiver(scanReceiver);
		}
	}
}
