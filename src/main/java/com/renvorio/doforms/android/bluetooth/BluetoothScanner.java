package com.renvorio.doforms.android.bluetooth;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.le.BluetoothLeScanner;
import android.bluetooth.le.ScanCallback;
import android.bluetooth.le.ScanRecord;
import android.bluetooth.le.ScanResult;
import android.content.Context;
import android.os.Handler;
import android.util.Log;
import android.widget.TextView;

import com.renvorio.doforms.android.R;

import java.util.ArrayList;
import java.util.Hashtable;

import org.elrovex.form.api.FormEntryPrompt;

/**
 * Bluetooth LE scan state. The start task, stop task and scan callback are created together with
 * each instance.
 */
public final class BluetoothScanner {

	public BluetoothAdapter adapter;
	public BluetoothLeScanner scanner;

	public final FormEntryPrompt listener;

	public final Handler handler;
	public boolean scanning;
	
	public final Context context;
	public final Hashtable devices = new Hashtable();

	public final ArrayList<String> foundDevices = new ArrayList<>();
	
	public boolean active;

	public TextView statusView;

	public final Runnable startScanTask = new StartScanTask(this);

	public final Runnable stopScanTask = new StopScanTask(this);

	public final ScanCallback scanCallback = new DeviceScanCallback(this);
	

	public BluetoothScanner(Context ctx, FormEntryPrompt l) {
		this.context = ctx;
		this.listener = l;
		
		// A no-argument Handler binds to the constructing thread's Looper, so this must be built
		// on a thread that has one.
		this.handler = new Handler();
		this.scanning = false;
		this.active = false;
		

	}

	/** How long one scan runs before it stops by itself, in milliseconds. */
	public static final long SCAN_PERIOD = 10000L;

	/**
	 * Starts (enable true) or stops a scan for the table's devices. The form controller and the
	 * table's group reference are those of the table that asks; the found devices are read back
	 * from devices and foundDevices.
	 */
	public final void scanLeDevice(boolean enable, org.elrovex.form.api.FormEntryModel formController,
			org.elrovex.core.model.instance.TreeReference groupRef) {
		Log.i("BluetoothScanner", "scanLeDevice enable:" + enable + ", group:" + groupRef);
		handler.removeCallbacks(startScanTask);
		handler.removeCallbacks(stopScanTask);
		handler.post(enable ? startScanTask : stopScanTask);
	}

	/** Shows how many devices were found so far. */
	final void showCount() {
		final TextView view = statusView;
		if (view != null) {
			handler.post(() -> view.setText(context.getResources().getString(R.string.items_found,
					new Object[] {String.valueOf(foundDevices.size())})));
		}
	}

	/** Starts the LE scan and stops it after SCAN_PERIOD. */
	static final class StartScanTask implements Runnable {
		final BluetoothScanner owner;

		StartScanTask(BluetoothScanner owner) {
			this.owner = owner;
		}

		@Override
		public void run() {
			if (owner.scanner == null) {
				Log.d("BluetoothScanner", "start: no LE scanner");
				return;
			}
			owner.active = true;
			owner.scanning = true;
			owner.scanner.startScan(owner.scanCallback);
			owner.handler.postDelayed(owner.stopScanTask, SCAN_PERIOD);
		}
	}

	/** Stops the LE scan. */
	static final class StopScanTask implements Runnable {
		final BluetoothScanner owner;

		StopScanTask(BluetoothScanner owner) {
			this.owner = owner;
		}

		@Override
		public void run() {
			owner.active = false;
			owner.scanning = false;
			if (owner.scanner != null) {
				owner.scanner.stopScan(owner.scanCallback);
			}
			owner.showCount();
		}
	}

	/**
	 * Keeps each device found, by its address; a beacon's major and minor numbers are read from
	 * its iBeacon advertisement when it sends one.
	 */
	static final class DeviceScanCallback extends ScanCallback {
		final BluetoothScanner owner;

		DeviceScanCallback(BluetoothScanner owner) {
			this.owner = owner;
		}

		@Override
		public void onScanResult(int callbackType, ScanResult result) {
			if (result == null || result.getDevice() == null) return;
			String address = result.getDevice().getAddress();
			BluetoothDeviceInfo info = (BluetoothDeviceInfo) owner.devices.get(address);
			if (info == null) {
				info = new BluetoothDeviceInfo();
				info.address = address;
				owner.devices.put(address, info);
			}
			ScanRecord record = result.getScanRecord();
			byte[] data = record == null ? null : record.getManufacturerSpecificData(0x004C);
			// iBeacon: 0x02 0x15, a 16-byte UUID, then major and minor (2 bytes each, big endian).
			if (data != null && data.length >= 22 && data[0] == 0x02 && data[1] == 0x15) {
				info.major = ((data[18] & 0xFF) << 8) | (data[19] & 0xFF);
				info.minor = ((data[20] & 0xFF) << 8) | (data[21] & 0xFF);
			}
			if (!owner.foundDevices.contains(address)) {
				owner.foundDevices.add(address);
				owner.showCount();
			}
		}

		@Override
		public void onScanFailed(int errorCode) {
			Log.e("BluetoothScanner", "scan failed: " + errorCode);
			owner.active = false;
			owner.scanning = false;
		}
	}
}
