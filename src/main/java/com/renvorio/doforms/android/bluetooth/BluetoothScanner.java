package com.renvorio.doforms.android.bluetooth;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.le.BluetoothLeScanner;
import android.bluetooth.le.ScanCallback;
import android.content.Context;
import android.os.Handler;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.Hashtable;

import org.elrovex.form.api.d_2;

/**
 * Bluetooth LE scan state. The start task, stop task and scan callback are created together with
 * each instance.
 */
public final class BluetoothScanner {

	public BluetoothAdapter adapter;
	public BluetoothLeScanner scanner;

	public final d_2 listener;

	public final Handler handler;
	public boolean scanning;
	
	public final Context context;
	public final Hashtable devices = new Hashtable();

	public final ArrayList foundDevices = new ArrayList();
	
	public boolean active;

	public TextView statusView;

	public final Runnable startScanTask = new BluetoothScanner$1(this);

	public final Runnable stopScanTask = new BluetoothScanner$2(this);

	public final ScanCallback scanCallback = new BluetoothScanner$3(this);
	

	public BluetoothScanner(Context ctx, d_2 l) {
		this.context = ctx;
		this.listener = l;
		
		// A no-argument Handler binds to the constructing thread's Looper, so this must be built
		// on a thread that has one.
		this.handler = new Handler();
		this.scanning = false;
		this.active = false;
		

	}
}
