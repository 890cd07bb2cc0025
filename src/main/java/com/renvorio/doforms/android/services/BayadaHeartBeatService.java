/*
 * Periodically uploads zipped log files to the data center and then reports a heartbeat to a
 * device-settings service. The period is a downloaded heartbeatInterval given in hours. onCreate
 * fetches the interval on a background thread and posts it to the main thread, which sets
 * TIMER_PERIOD and schedules a one-shot mainTask. When the current package is this app and its
 * license is not locked, each run starts two uploads. Each upload's completion callback calls
 * sendHeartBeat, and the first of those clears sendingFlag and schedules the next run.
 */
package com.renvorio.doforms.android.services;

import com.renvorio.doforms.android.listeners.SupportLogSendListener;
import paths.StoragePaths;

import android.app.Service;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.util.Base64;
import android.util.Log;

import com.renvorio.doforms.android.R;
import com.renvorio.doforms.android.tasks.SupportLogSendTask;
import com.renvorio.doforms.android.utilities.AppUtils;
import com.renvorio.doforms.android.utilities.StringUtils;

import java.io.File;
import java.io.FileInputStream;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.Timer;
import java.util.TimerTask;

import org.json.JSONArray;
import org.json.JSONObject;

public class BayadaHeartBeatService extends Service {

	private static final String LOG_TAG = "BayadaHeartBeatService";
	public static final String BAYADA_HEARTBEAT_PREFS_NAME = "BAYADA_HEARTBEAT";
	
	/**
	 * Static, so each onCreate replaces the timer for every instance, and onDestroy cancels
	 * whichever timer is current.
	 */
	private static Timer timer = new Timer();
	/**
	 * Heartbeat period in milliseconds. It stays 0 until onCreate's lookup posts a value, and
	 * startTimer does nothing while it is 0 or less.
	 */
	public int TIMER_PERIOD = 0;
	
	/**
	 * Zips the action logcat file into a copy named with the current time and starts a
	 * SupportLogSendTask that posts it to the data center's /submissionlog endpoint. The heartbeat
	 * is sent later from the task's callback, using this zip's timestamp and file name.
	 */
	private boolean sendBayadaActionLog()
	{
		boolean bRet = false;
		try {
			
			String[] filenames = new String[1];

			filenames[0] = StoragePaths.logcatDir + getString(R.string.app_name) + "_action_logcat.log";
			
			String[] contents = new String[1];			
			final String timeDate = new SimpleDateFormat("yyyy-MM-dd_HH-mm-ss").format(new Date());
			final String zipFile = StoragePaths.logcatDir + "copy_of_" + getString(R.string.app_name)
							+ "_action_logcat_" + timeDate + ".zip";
			contents[0] = zipFile;
			
			StringUtils.zipFiles(zipFile, filenames);

			final SupportLogSendTask uploadT = new SupportLogSendTask();
			uploadT.url = AppUtils.getDataCenterUrl(this) + "/submissionlog";
			uploadT.logDate = new Date();
			String caregiverID = AppUtils.getCaregiverId(this);
			String ImeiOrMac = AppUtils.getDeviceID(this);

			// A null or empty device ID is reported as -1; any other ID goes through
			// getEncodedAccount before it is put into the description.
			if (ImeiOrMac == null || ImeiOrMac.equals(""))
				ImeiOrMac = "-1";
			else 
				ImeiOrMac = AppUtils.getEncodedAccount(ImeiOrMac);
			
			uploadT.description = "Heartbeat, " + ImeiOrMac + ", " + caregiverID;
			uploadT.email = "";
			uploadT.submissionType = "Heartbeat";  //submission_type=Heartbeat for HeartBeat/Support Log.
			uploadT.context = this;
			uploadT.setCallback(new SupportLogSendListener() {
				@Override
				public void sendComplete(ArrayList<String> result) {
					
					String logID = " "; 
					// Index 1 of the result holds the log ID. With fewer than two entries a single
					// space is sent instead, which still Base64-encodes to a non-empty path
					// segment.
					if (result.size() > 1)
						logID = result.get(1); // logId
					
					android.device.StringHelpers.logDebug("sendBayadaActionLog logID:",
							logID,
							LOG_TAG);
					
					BayadaHeartBeatService.this.sendHeartBeat(timeDate, logID, zipFile);
					
				}
			});

			// Returns as soon as the task has started, so true means the upload was started, not
			// that it finished.
			uploadT.execute(contents);
			bRet = true;
			Log.i(LOG_TAG,"sendBayadaActionLog zipFile:" + zipFile);
		}
		catch (Exception e){
			e.printStackTrace();
		} 
		return bRet;
	}
	
	/**
	 * Follows the same steps as sendBayadaActionLog but zips two files, the main logcat and
	 * error.txt, under a _logcat_ name. mainTask uses its return value to decide whether to send a
	 * bare heartbeat instead.
	 */
	private boolean sendSupportLog()
	{
		boolean bRet = false;
		try {
			
			String[] filenames = new String[2];

			// make message with latest error file attached
			
			filenames[0] = StoragePaths.logcatDir + getString(R.string.app_name) + "_logcat.log";
			
			String errorFile = StoragePaths.logcatDir + "error.txt";
			
			filenames[1] = errorFile;
			
			String[] contents = new String[1];			
			final String timeDate = new SimpleDateFormat("yyyy-MM-dd_HH-mm-ss").format(new Date());
			final String zipFile = StoragePaths.logcatDir + "copy_of_" + getString(R.string.app_name)
							+ "_logcat_" + timeDate + ".zip";
			contents[0] = zipFile;
			
			StringUtils.zipFiles(zipFile, filenames);

			final SupportLogSendTask uploadT = new SupportLogSendTask();
			uploadT.url = AppUtils.getDataCenterUrl(this) + "/submissionlog";
			uploadT.logDate = new Date();
			String caregiverID = AppUtils.getCaregiverId(this);
			String ImeiOrMac = AppUtils.getDeviceID(this);

			if (ImeiOrMac == null || ImeiOrMac.equals(""))
				ImeiOrMac = "-1";
			else 
				ImeiOrMac = AppUtils.getEncodedAccount(ImeiOrMac);
			
			uploadT.description = "Heartbeat, " + ImeiOrMac + ", " + caregiverID;
			uploadT.email = "";
			uploadT.submissionType = "Heartbeat";  //submission_type=Heartbeat for HeartBeat/Support Log.
			uploadT.context = this;
			uploadT.setCallback(new SupportLogSendListener() {
				@Override
				public void sendComplete(ArrayList<String> result) {
					
					String logID = " "; 
					if (result.size() > 1)
						logID = result.get(1); // logId
					
					android.device.StringHelpers.logDebug("sendSupportLog logID:",
							logID,
							LOG_TAG);
					
					BayadaHeartBeatService.this.sendHeartBeat(timeDate, logID, zipFile);
					
				}
			});

			uploadT.execute(contents);
			bRet = true;
			Log.i(LOG_TAG,"sendSupportLog zipFile:" + zipFile);
		}
		catch (Exception e){
			e.printStackTrace();
		} 
		return bRet;
	}
	
	/**
	 * Calls the heartbeat endpoint with the device ID, caregiver ID, timestamp, and the Base64 log
	 * ID and log name as path segments, and saves the response to a temp file that is never read.
	 * Then, if a run is marked active, it clears the mark and schedules the next run.
	 */
	private void sendHeartBeat(String timeDate, String logID, String logName)
	{
		Log.d(LOG_TAG, "sendHeartBeat");
		try 
		{
			// read the response
			org.raltalor.collect.android.utilities.FileUtils.ensureDirectory(StoragePaths.tempDir);
			String sFilePath = StoragePaths.tempDir + "sendhearbeat.xml";
			
			File dstFile = new File(sFilePath);
			if (dstFile.exists())
				dstFile.delete();
			
			String caregiverID = AppUtils.getCaregiverId(this);
			String ImeiOrMac = AppUtils.getDeviceID(this);

			if (ImeiOrMac == null || ImeiOrMac.equals(""))
				ImeiOrMac = "-1";
			else 
				ImeiOrMac = AppUtils.getEncodedAccount(ImeiOrMac);
			
			Log.d(LOG_TAG, "sendHeartBeat  caregiverID:" + caregiverID + ", ImeiOrMac:" + ImeiOrMac
					+ ", timeDate:" + timeDate + ", logID:" + logID + ", logName:" + logName);
			
			// Base64.DEFAULT inserts line breaks, which are stripped so each encoded value stays
			// on one line of the URL.
			String url = "http://device-settings.example/api/DeviceSettingApi/DeviceHeartbeat2/" + ImeiOrMac + "/" + caregiverID + "/" + timeDate + "/" 
					+ Base64.encodeToString(logID.getBytes(),
							Base64.DEFAULT).replace("\n", "") + "/" + Base64.encodeToString(logName.getBytes(),
									Base64.DEFAULT).replace("\n", "");
			Log.i(LOG_TAG, "sendHeartBeat url:" + url);
			
			boolean downloadSucceeded = AppUtils.instance.downloadFileToTemp(url, sFilePath, null, 60 * 1000);
			Log.i(LOG_TAG, "sendHeartBeat ret:" + downloadSucceeded);
			
		}catch (Exception iioe) {
			Log.e(LOG_TAG, "sendHeartBeat error :");
			iioe.printStackTrace();
		}	
		// both uploads of a run end here: only the first restarts the timer, once per run
		if (sendingFlag) {
			sendingFlag = false;
			startTimer();
		}
		Log.e(LOG_TAG, "Service Task done: ");
	}
	
	/**
	 * Starts from the stored heartbeatInterval string, which is empty if none is stored, then
	 * downloads the settings JSON and stores and uses the first non-null heartbeatInterval it
	 * finds. Returns the hours in milliseconds; empty or non-integer text gives 0, which leaves
	 * the timer unscheduled.
	 */
	public int getHeartBeat()
	{
		String heartBeatStr = "";
		SharedPreferences p = getSharedPreferences(BAYADA_HEARTBEAT_PREFS_NAME, MODE_PRIVATE);
		heartBeatStr = p.getString(BAYADA_HEARTBEAT_PREFS_NAME, heartBeatStr);
		
		Log.i(LOG_TAG, "getHeartBeat url:http://device-settings.example/api/DeviceSettingApi");
		try 
		{
			// read the response
			org.raltalor.collect.android.utilities.FileUtils.ensureDirectory(StoragePaths.tempDir);
			String sFilePath = StoragePaths.tempDir + "hearbeat.xml";
			
			File dstFile = new File(sFilePath);
			if (dstFile.exists())
				dstFile.delete();
			
			boolean downloadSucceeded = AppUtils.instance.downloadFileToTemp("http://device-settings.example/api/DeviceSettingApi", sFilePath, null, 60 * 1000);
			if (downloadSucceeded) 
			{
				// read the downloaded file
				try {
					File file = new File(sFilePath);
					FileInputStream fileInputStream = new FileInputStream(file);
					StringBuffer fileContent = new StringBuffer("");
					byte[] buffer = new byte[1024];
					int n = 0;
					while ((n = fileInputStream.read(buffer)) != -1) {
					    fileContent.append(new String(buffer, 0, n));
					}
					Log.i(LOG_TAG, "getHeartBeat textJson:" + fileContent.toString());
	
					// the response is a JSON array, wrap it in an object to parse it
					String jsonText = "{ \"aaa\" :" + fileContent.toString() + "}";
					JSONObject json = new JSONObject(jsonText);
		            JSONArray arrayJson = json.getJSONArray("aaa");
		            for (int i = 0; i < arrayJson.length(); i++) 
		            {
		            	JSONObject jsonObject = arrayJson.getJSONObject(i);
		            	if (!jsonObject.isNull("heartbeatInterval"))
		            	{ 	
		            		String deleteInterval = jsonObject.getString("heartbeatInterval").trim();
		            		heartBeatStr = deleteInterval.trim();
							Log.d(LOG_TAG, "getHeartBeat heartBeatStr:" + heartBeatStr);
							// save heartBeatStr
							setHeartBeat(heartBeatStr);
		            		break;
		            	}
		            }
				}
				catch (Exception e) 
				{
					e.printStackTrace();
				}
			}

		}
		catch (Exception iioe) 
		{
			Log.e(LOG_TAG, "getHeartBeat acme error :");
			iioe.printStackTrace();
		}
		
		android.device.StringHelpers.logInfo("getHeartBeat heartBeatStr:",
				heartBeatStr,
				 LOG_TAG);
		
		int nHearBeatInterval = 0;
		try
		{
			if (!"".equals(heartBeatStr))
				nHearBeatInterval = Integer.parseInt(heartBeatStr.trim());   //Hours
			// Uses int arithmetic: 24 hours gives 86,400,000 ms, but 597 hours or more exceeds the
			// int range.
			nHearBeatInterval = nHearBeatInterval * 60 * 60 * 1000;   //Hours
		}
		catch (NumberFormatException ne){
			nHearBeatInterval = 0;
		} 
		
		return nHearBeatInterval;
	}
	
	public void setHeartBeat(String heartbeat)
	{
		SharedPreferences p = getSharedPreferences(BAYADA_HEARTBEAT_PREFS_NAME, MODE_PRIVATE);
		SharedPreferences.Editor peditor = p.edit();
		peditor.putString(BAYADA_HEARTBEAT_PREFS_NAME, heartbeat);
		// commit writes synchronously, so the value is persisted before getHeartBeat returns.
		peditor.commit();
	}	
	
	@Override
	public IBinder onBind(Intent intent) {
		return null;
	}

	@Override
	public void onCreate() {
		Log.d(LOG_TAG,"onCreate");
		timer = new Timer();
		// the interval is downloaded off the main thread, then set and timed on the main thread
		new Thread(() -> {
			int period = getHeartBeat();
			new Handler(Looper.getMainLooper()).post(() -> { TIMER_PERIOD = period; startTimer(); });
		}).start();
	}

	@Override
	public void onDestroy() {
		Log.d(LOG_TAG,"onDestroy");
		if (timer != null) {
			timer.cancel();
			timer = null;
		}
		sendingFlag = false;
	}

	/**
	 * Set when a run starts its uploads and cleared by the first sendHeartBeat after that, or by
	 * onDestroy; while it is set, mainTask starts no new uploads.
	 */
	boolean sendingFlag = false;

	@Override
	public void onStart(Intent intent, int startId) 
	{
		Log.d(LOG_TAG,"onStart");
		// Schedules another one-shot run on every start command. Before onCreate's lookup has
		// posted a period, TIMER_PERIOD is 0 and this does nothing.
		startTimer();		
	}	
	
	/**
	 * Schedules one mainTask after TIMER_PERIOD ms on the static timer; later runs come only from
	 * sendHeartBeat or mainTask calling this again.
	 */
	private void startTimer() 
	{
		if (timer != null && TIMER_PERIOD > 0) 
		{
			StringBuilder builder = new StringBuilder("startTimer TIMER_PERIOD (hour): ");
			android.device.StringHelpers.logDebugAppendedValueFirst(TIMER_PERIOD, LOG_TAG, builder);
			timer.schedule(new mainTask(), TIMER_PERIOD);
		}
	}

	public class mainTask extends TimerTask 
	{
		private mainTask() {}

		@Override
		public void run() 
		{
			// Starts true, so a skipped run (flag already set, another package current, or license
			// locked) does not send a bare heartbeat.
			boolean bLogSent = true;
			try 
			{
				Log.e(LOG_TAG, "Service Task runs: ");
				if (!sendingFlag)
				{
					// Uploads go ahead only when the package that getCurrentPackageName reports is
					// this app's own.
					String status = AppUtils.getCurrentPackageName(BayadaHeartBeatService.this);
					if (status.equals(BayadaHeartBeatService.this.getPackageName()) && !AppUtils.isLicenseLocked(BayadaHeartBeatService.this))
					{
						sendingFlag = true;
						bLogSent = sendSupportLog();	
						sendBayadaActionLog();
					}
				}
			} 
			catch (OutOfMemoryError o) 
			{
				o.printStackTrace();
			} 
			catch (StackOverflowError s) 
			{
				s.printStackTrace();
			} 
			catch (Exception r) 
			{
				r.printStackTrace();
			} 
			
			android.device.StringHelpers.logInfoValueLast("Service Task bSendLogSucc: ",
					LOG_TAG, bLogSent);
			
			// If sendSupportLog threw before starting its task, a heartbeat with blank log fields
			// is sent directly. Because sendingFlag is still set, that call clears the flag and
			// reschedules.
			if(!bLogSent) 
			{
				String timeDate = new SimpleDateFormat("yyyy-MM-dd_HH-mm-ss").format(new Date());
				sendHeartBeat(timeDate, " ", " ");
			}
			else if(!sendingFlag) 
			{
				// Reached only when this run started no uploads and the flag is clear, so the next
				// run is scheduled here; when uploads were started, the callbacks reschedule
				// instead.
				startTimer();
			}
			
		}
	}
}
