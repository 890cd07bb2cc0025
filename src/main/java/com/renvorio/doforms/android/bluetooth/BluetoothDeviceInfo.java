/*
 * Holds the details kept for one Bluetooth device.
 */
package com.renvorio.doforms.android.bluetooth;

public final class BluetoothDeviceInfo {
	
	public String address;
	public boolean connected;
	
	public int major;
	public int minor;

}
