/*
 * Wraps device-level queries and controls: OTG/pogo power switching, kernel and build version
 * strings, serial number, battery percentage, printer paper state, screen state, pogo-pin event
 * broadcasts, app launch and silent system update requests. Calls that need the vendor services
 * create a new DeviceManager or PrinterManager each time instead of keeping one. enableOtg,
 * enableOtg610 and isEnableOtg share the two backup pogo paths. powerControl0X31 writes a byte to
 * each of them. The enableConfig flag chooses between those nodes and a caller-named node. Many
 * methods catch exceptions and return an empty string, false or a result code instead.
 */
package com.obrovik.utils;

import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageManager;
import android.device.DeviceManager;
import android.device.PrinterManager;
import android.device.StringHelpers;
import android.os.Build;
import android.os.PowerManager;
import android.os.UEventObserver;
import android.system.Os;
import android.system.StructUtsname;
import android.text.TextUtils;
import android.util.Log;

import java.io.BufferedReader;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class DeviceHelper {
	private static final String TAG = "DeviceHelper";
	/**
	 * Created lazily by getInstance; the constructor is private, so getInstance is the only way to
	 * obtain one.
	 */
	private static DeviceHelper instance = null;
	/**
	 * Each path serves two uses: powerControl0X31 writes to it directly, and, prefixed with
	 * "File-", it is the key passed to getSettingProperty when reading the current state.
	 */
	private String backup_pogo_host = "/sys/kernel/oem_urv/pogo/backup_pogo_host";
	private String backup_pogo_5v_enable = "/sys/kernel/oem_urv/pogo/backup_pogo_5v_enable";

	public static DeviceHelper getInstance() {
		if (instance == null) {
			instance = new DeviceHelper();
		}
		return instance;
	}

	private DeviceHelper() {
	
	} 
	
	
	/** 安装应用 */
	private boolean installApplication(String apk) {
		// Returns false when DeviceManager throws; otherwise whatever installApplication reports.
		try {
			   DeviceManager  mDeviceManager = new DeviceManager();
			   return mDeviceManager.installApplication(apk); 
		} catch (Exception e) {
			e.printStackTrace();
		}
		return false;
	}
	
	/**
	 * Opens the node at path and writes a single byte: rbuf when powerEnable is true, wbuf
	 * otherwise. Returns 0 on success and 1 on any Throwable, so callers can add two results and
	 * test the sum for 0. The finally block closes the stream even when the write fails.
	 */
	private int powerControl0X31(String path, boolean powerEnable) {
		FileOutputStream outStrem = null;
		try {
			byte[] rbuf = {0x31};
			byte[] wbuf = {0x30};

			byte[] wbuf_temp = wbuf;
			outStrem = new FileOutputStream(path);
			if (powerEnable) {
				wbuf_temp = rbuf;
			}
			outStrem.write(wbuf_temp);
			Log.v("OtgUtils", "write  success :" + path);

			return 0;
		} catch (Throwable e) {
			e.printStackTrace();
		} finally {
			if (outStrem != null)
				try {
					outStrem.close();
				} catch (Exception e) {
					e.printStackTrace();
				}
		}

		return 1;
	}
	
	public static void startApp(Context context, String packageName) {
		// getLaunchIntentForPackage gives null for a package that is not installed or has no
		// launcher activity; the resulting NullPointerException is caught, so the call then does
		// nothing. FLAG_ACTIVITY_NEW_TASK is needed because context may not be an Activity.
		try {
			PackageManager packageManager = context.getPackageManager();
			Intent intent = packageManager.getLaunchIntentForPackage(packageName);
			intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);//利用该Flag加上PackageManager.getLaunchIntentForPackage 方法启动程序
			context.startActivity(intent);
		} catch (Exception e) {
			e.printStackTrace();
		}
	}
	
	/**
	 * Result codes: 0 when the node already shows the requested state (nothing written), 1 when
	 * the write succeeded, 2 when a write failed, -1 when the named-node branch throws.
	 */
	public int enableOtg(boolean enableConfig, boolean enable,String pogoName,String ngName) {
		int result = 0;
		if (enableConfig) {
			DeviceManager mDeviceManager = new DeviceManager();
			String otgType = mDeviceManager.getSettingProperty("File-" + backup_pogo_5v_enable);
			String otgHost = mDeviceManager.getSettingProperty("File-" + backup_pogo_host);
			if(enable){
				if(!TextUtils.isEmpty(otgType) && !TextUtils.isEmpty(otgHost) ) {
					// Both nodes must contain "1" to skip the write; with otgType "1" and otgHost
					// "0", enabling still writes both. contains() also accepts text such as "10"
					// as on, and for disabling the same text also counts as off.
					if(otgType.contains("1") && otgHost.contains("1")) {
						return 0;
					}
				}
			}else{
				if(!TextUtils.isEmpty(otgType) && !TextUtils.isEmpty(otgHost) ) {
					if(otgType.contains("0") && otgHost.contains("0")) {
						return 0;
					}
				}
			}
			// The host node is written before the 5V node. Each result is 0 or 1, so the sum is 0
			// only when both writes succeeded.
			int r1 = powerControl0X31(backup_pogo_host, enable);
			int r2 = powerControl0X31(backup_pogo_5v_enable, enable);

			if (r1 + r2 == 0) {
				result = 1;
			} else {
				result = 2;
			}
		} else {
			try {
				DeviceManager mDeviceManager = new DeviceManager();
				// In this branch the named node's text is matched against the phrases "pogo otg
				// enable" and "pogo otg disable" rather than digits.
				String otgType = mDeviceManager.getSettingProperty("File-" + pogoName);
				LogHelper.e(TAG,"status start:" + otgType);
				if(enable){
					if (!TextUtils.isEmpty(otgType)) {
						if (otgType.contains("pogo otg enable")) {
							return 0;
						}
					}
				}else{
					if (!TextUtils.isEmpty(otgType)) {
						if (otgType.contains("pogo otg disable")) {
							return 0;
						}
					}
				}

				// ngName is written as given, so the caller must supply the text that matches
				// enable. The System-sys.hostkey.switch property is set to "1" or "0" whatever
				// iRet is, but only iRet decides between 1 and 2.
				boolean iRet = mDeviceManager.setSettingProperty("File-" + pogoName, ngName);
				mDeviceManager.setSettingProperty("System-sys.hostkey.switch", enable?"1":"0");

				LogHelper.e(TAG, pogoName + "\notgEnable：" + enable + "\niRet:" +iRet);
				// Re-read only for the log line; it does not affect the return value.
				otgType = mDeviceManager.getSettingProperty("File-" + pogoName);
				LogHelper.e(TAG,"status end:" + otgType);

				return iRet ? 1 : 2;
			} catch (Exception e) {
				e.printStackTrace();
			}
			result = -1;
		}
		return result;
	}

	/**
	 * Same writes as the enableConfig branch of enableOtg but with no already-in-state check, so
	 * both nodes are written on every call with enableConfig true; -1 when enableConfig is false.
	 */
	public int enableOtg610(boolean enableConfig, boolean enable) {

		int result = 0;
		if (enableConfig) {
			int r1 = powerControl0X31(backup_pogo_host, enable);
			int r2 = powerControl0X31(backup_pogo_5v_enable, enable);

			if (r1 + r2 == 0) {
				result = 1;
			} else {
				result = 2;
			}
		} else {
			result = -1;
		}
		return result;
	}

	public  String formatKernelVersion() {
		StructUtsname uname = Os.uname();
		String version = uname.version;
		// matches() must fit the whole uname version string. Group 1 takes the leading "#n" build
		// number. The lazy middle lets group 2 start at the first weekday abbreviation. For "#5
		// SMP PREEMPT Wed ..." the groups are "#5" and "Wed ...". A version not starting with
		// "#digits " returns "".
		String regex = "(#\\d+) (?:.*?)?((Sun|Mon|Tue|Wed|Thu|Fri|Sat).+)";
		Matcher matcher = Pattern.compile(regex).matcher(version);
		if (!matcher.matches()) {
			return "";
		}
		return uname.release + "\n" + matcher.group(1) + " " + matcher.group(2);
	}

	public  String getDeviceSn() {
		// Stays "" if DeviceManager throws.
		String deviceSn = "";
		try {
			   DeviceManager  mDeviceManager = new DeviceManager();
			   deviceSn= mDeviceManager.getDeviceId();
		} catch (Exception e) {
			e.printStackTrace();
		}
		return  deviceSn;
	}



	/**
	 * 获取内核号码
	 */
	public String getLinuxCore_Ver() {
		// Takes the token that follows the first "version " in /proc/version; for "Linux version
		// X.Y.Z (gcc ...) #1 ..." it returns "X.Y.Z".
		Process process = null;

		try {
			process = Runtime.getRuntime().exec("cat /proc/version");
		} catch (IOException e) {
			e.printStackTrace();
		}

		InputStream inStream = process.getInputStream();

		InputStreamReader inStreamReader = new InputStreamReader(inStream);

		// 开设缓冲器，存储运行结果
		BufferedReader bufferedReader = new BufferedReader(inStreamReader, 8192);
		String coreVersion = "";
		String result = "";
		String line = "";
		// 逐行读取运行结果，将其存入result中
		try {
			while ((line = bufferedReader.readLine()) != null) {

				// Lines are joined with no separator; the text normally holds a single line.
				result = result + line;
			}
		} catch (IOException e) {
			e.printStackTrace();
		}

		if (result != "") {
			try {
				// indexOf gives -1 when "version " is missing, so slicing starts at index 7 rather
				// than failing. A missing space after the token makes the second substring throw
				// IndexOutOfBoundsException; that is caught, and coreVersion stays "".
				String versionPart = result.substring(result.indexOf("version ") + 8);
				coreVersion = versionPart.substring(0, versionPart.indexOf(" "));
			} catch (IndexOutOfBoundsException e) {
				e.printStackTrace();
			}
		
		}
		return coreVersion;
	}
	
	public String getPowerState(Context context) {
		try {
			// registerReceiver with a null receiver returns the sticky battery intent without
			// registering anything. The percentage uses integer division: level 57 with scale 100
			// gives "57%", and level 1 with scale 3 gives "33%". Missing extras fall back to 0 and
			// 1, which gives "0%"; a null intent throws and ends in "".
			Intent batteryInfoIntent = context.getApplicationContext().registerReceiver(null,
					new IntentFilter(Intent.ACTION_BATTERY_CHANGED));
			int level = batteryInfoIntent.getIntExtra("level", 0);
			int scale = batteryInfoIntent.getIntExtra("scale", 1);
			if(level < 0 || scale <= 0)
				return "";
			String percentage = ((level * 100) / scale)+"%";
			LogHelper.i(TAG,"电量 ===" + percentage);
			return percentage;
		} catch (Exception e) {
			e.printStackTrace();
		}
		return "";
	}

	public void pogoPinStatus(Context mContext) {
		// Observes only when the pogoid node exists. The observer is anonymous and not stored, so
		// it cannot be stopped from here, and each call adds another observer that sends its own
		// broadcast per event.
		if (StringHelpers.fileExists("/sys/devices/virtual/pogoid_event/pogoid_event/pogoid")) {
			new UEventObserver() {
				@Override
				public void onUEvent(UEventObserver.UEvent event) {
					// On each matching uevent it reads pogo_id afresh and broadcasts the raw text,
					// which may be empty, under the extra pogo_ping_status.
					DeviceManager mDeviceManager = new DeviceManager();
					String statue = mDeviceManager.getSettingProperty("File-/sys/class/pogo/pogo_pin/pogo_id");//获取 pogo pin 状态
					LogHelper.e("URvService", "status:" + statue);
					Intent mIntent = new Intent();
					mIntent.setAction("android.settings.POGO_PING_STATUS_CHANGE");
					mIntent.putExtra("pogo_ping_status",statue);
					// 0x01000000：广播也发给后台接收者
					mIntent.setFlags(0x01000000);
					mContext.sendBroadcast(mIntent);
				}
			}.startObserving("DEVPATH=/devices/virtual/pogoid_event/pogoid_event");
		}
	}

	public String getSystemVersion() {
		 return Build.VERSION.RELEASE;
	}

	public String getUrovoVersionCode() {
		String osVersion = "";
		// From Android 9 (P) on it reads ro.vendor.build.id and falls back to Build.ID when that
		// is empty or the call throws; older releases use Build.ID directly.
		if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) {
			try {
				   DeviceManager  mDeviceManager = new DeviceManager();
				   osVersion = mDeviceManager.getSettingProperty("ro.vendor.build.id");
				   if(TextUtils.isEmpty(osVersion)) {
				   	   osVersion = Build.ID;
				   }
			} catch (Exception e) {
				e.printStackTrace();
				osVersion = Build.ID;
			}
		}else {
			osVersion = Build.ID;
		}
		return osVersion;
	}


	/**
	 * Uses the same checks as enableOtg's already-enabled path. It returns true only when both
	 * backup nodes contain "1" (enableConfig) or the named node contains "pogo otg enable"; an
	 * exception gives false.
	 */
	public boolean isEnableOtg(boolean enableConfig,String strOutName) {
		try {
			if (enableConfig) {
				DeviceManager mDeviceManager = new DeviceManager();
				String otgType = mDeviceManager.getSettingProperty("File-" + backup_pogo_5v_enable);
				String otgHost = mDeviceManager.getSettingProperty("File-" + backup_pogo_host);

				if(!TextUtils.isEmpty(otgType) && !TextUtils.isEmpty(otgHost) ) {
					if(otgType.contains("1") && otgHost.contains("1")) {
						return true;
					}
				}
			} else {
				DeviceManager mDeviceManager = new DeviceManager();
				String otgType = mDeviceManager.getSettingProperty("File-" + strOutName);
				LogHelper.e(TAG,"status start:" + otgType);
				if (!TextUtils.isEmpty(otgType)) {
					if (otgType.contains("pogo otg enable")) {
						return true;
					}
				}
			}
		} catch (Exception e) {
			e.printStackTrace();
		}

		return false;
	}

	public boolean isOutPaper() {
		try {
			   PrinterManager mPrinterManager =new PrinterManager(); 
			   // Status -1 is the only value reported as true; any other status, and any
			   // exception, returns false.
			   int ret = mPrinterManager.getStatus();
			   LogHelper.i(TAG,"Print status " + ret);
			   if(ret == -1) {
			   	  return true;
			   }
		} catch (Exception e) {
			e.printStackTrace();
		}

		return false;
	}

	public final boolean isScreenOn(Context context) {
		try {
			PowerManager mPowerManager = (PowerManager) context.getSystemService(Context.POWER_SERVICE);
			return mPowerManager.isScreenOn();
		} catch (Exception e) {
			e.printStackTrace();
		}

		return false;
	}

	public void updateSystem(Context context,String pkgZipName) {
		 // Fire-and-forget: the file name and isSilence=true go out in a broadcast, and nothing
		 // here checks that a receiver exists or that the file is present.
		 Intent mIntent = new Intent("com.osupdate.upgraderom");
		 mIntent.putExtra("fullfilename", pkgZipName);
		 mIntent.putExtra("isSilence", true);
		 context.sendBroadcast(mIntent);
	}
	

}
