/*
 * Deletes saved submission records, and the folders holding their files, once a record's create
 * date is older than a configured number of hours, and can repeat that on a one-shot timer. The
 * hour count is kept in the shared preference named BAYADA_DELETE_SAVED_SUBM_PREFS_NAME,
 * defaulting to 240; getDeleteInterval first tries to refresh it from a downloaded JSON array,
 * while getDeleteInterval2 only reads the stored value. onCreate loads the interval into the
 * static TIMER_PERIOD, onStart schedules a mainTask and also deletes at once, and each mainTask
 * run deletes again and then reschedules itself. The static sendingFlag keeps mainTask from
 * starting a run while it is set, and deleteSavedSubm clears it when it finishes.
 */
package com.renvorio.doforms.android.services;

import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.os.IBinder;
import android.util.Log;

import com.renvorio.doforms.android.utilities.AppUtils;

import java.io.File;
import java.io.FileInputStream;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Timer;
import java.util.TimerTask;

import org.json.JSONArray;
import org.json.JSONObject;
import org.raltalor.collect.android.database.FileDbAdapter;

import paths.StoragePaths;

public class BayadaDeleteSaveSubmService extends Service {

	private static final String LOG_TAG = "BayadaDeleteSaveSubmService";

	public static final String BROADCAST_ACTION = "com.renvorio.doforms.android.services.displayevent";
	public static final String BROADCAST_VALUE_ACTION = "com.renvorio.doforms.android.services.valueevent";
	/**
	 * Interval in milliseconds, shared by all instances; zero or less turns off both scheduling
	 * and deletion. deleteSavedSubm overwrites it from the stored preference each time it runs.
	 */
	public static long TIMER_PERIOD = 0;
	private static Timer timer = new Timer();

	/**
	 * Hour count used when nothing has been stored; 240 hours is 240 * 3,600,000 = 864,000,000 ms.
	 */
	static String DEFAULT_INTERVAL = "240";// 240h
	public static final String BAYADA_DELETE_SAVED_SUBM_PREFS_NAME = "BAYADA_DELETE_SAVED_SUBM";
	
	/**
	 * Walks the file records oldest first, and for each whose age (now minus createdate) reaches
	 * TIMER_PERIOD it clears the record's status, deletes the folder holding its path, then
	 * deletes the record. Returns the number removed and broadcasts BROADCAST_ACTION only when
	 * that number is above zero.
	 */
	public static int deleteSavedSubm(Context context)
	{
		int retVal = 0;
		AppUtils.instance.logStackTrace("deleteSavedSubm");
		Log.d(LOG_TAG,"deleteSavedSubm");
		
		// Reads the interval from preferences only, with no download, so a value stored earlier by
		// getDeleteInterval takes effect here.
		TIMER_PERIOD = getDeleteInterval2(context);
		Log.i(LOG_TAG,"deleteSavedSubm schelduled in: " + TIMER_PERIOD);
		FileDbAdapter oFileDB = new FileDbAdapter(context);
		oFileDB.open();
		try 
		{
			// Rows come in ascending createdate order, but each row is still checked on its own;
			// the loop does not stop at the first row that is too young.
			Cursor cFiles = oFileDB.queryFilesByProjectForm("createdate ASC", null, null, null);
			try 
			{
				cFiles.moveToFirst();
				
				while (!cFiles.isAfterLast()) 
				{
					String sCreateDateStr = cFiles.getString(cFiles.getColumnIndex("createdate"));
					try 
					{
						// createdate must be a 14-digit yyyyMMddHHmmss string; a row whose text
						// does not parse throws into the catch below and is skipped.
						Date dCreateDate = (new SimpleDateFormat("yyyyMMddHHmmss")).parse(sCreateDateStr);
						Date curDate = new Date();
						long diff = curDate.getTime() - dCreateDate.getTime();
						
						String sFilePath = cFiles.getString(cFiles.getColumnIndex("path"));
						// Example: with the default 240 hours, a row created 241 hours ago has a
						// diff of about 867,600,000 ms and is deleted; one created 239 hours ago
						// is kept.
						if (TIMER_PERIOD > 0 && TIMER_PERIOD <= diff)
						{
							// Parent folder of the stored path. A path with no slash makes
							// lastIndexOf return -1 and substring throw, so that row lands in the
							// catch and is skipped.
							String sInstanceFolder = sFilePath.substring(0, sFilePath.lastIndexOf("/"));
							oFileDB.updateFileStatus(sFilePath, "", cFiles.getString(cFiles.getColumnIndex("sms_key")));

							org.raltalor.collect.android.utilities.FileUtils.deleteDirectory(sInstanceFolder);
						
							String sKeyId = cFiles.getString(cFiles.getColumnIndex("_id"));
							oFileDB.deleteFile(Long.valueOf(sKeyId));
							Log.i(LOG_TAG,"deleteSavedSubm path: " + sFilePath + ", " + diff + ", keyId:" + sKeyId);
							retVal++;
						}
		
					} 
					catch (Exception e) 
					{
						Log.i(LOG_TAG,"deleteSavedSubm error: ");
						e.printStackTrace();
					}
					// The cursor advances outside the inner try, so a failing row never stalls the
					// loop.
					cFiles.moveToNext();
				}
			}
			finally 
			{
				cFiles.close();
			}

		} 
		finally 
		{
			// Closes the adapter even when the query or the cursor walk throws.
			oFileDB.close2();
		}
		
		Log.d(LOG_TAG,"deleteSavedSubm count:" + retVal);
		
		if (retVal > 0)
		{
			// send broadcast
	        Intent intent = new Intent(BROADCAST_ACTION);
	        context.sendBroadcast(intent);
		}
		
		// Cleared here so the next mainTask run can go ahead; mainTask also reads this flag to
		// decide whether to reschedule.
		sendingFlag = false;		
		return retVal;
	}
	
	/**
	 * Starts from the stored hour string and downloads the settings JSON to a temp file. If any
	 * array element has a non-null autoDelSubmissionClientTerminal, the first such value is stored
	 * and used. A failed download or parse leaves the stored value in place. Returns the hours in
	 * milliseconds, or 0 for empty or non-integer text.
	 */
	public static long getDeleteInterval(Context context)
	{
		SharedPreferences p = context.getSharedPreferences(BAYADA_DELETE_SAVED_SUBM_PREFS_NAME, Context.MODE_PRIVATE);
		String deleteInterval = p.getString(BAYADA_DELETE_SAVED_SUBM_PREFS_NAME, DEFAULT_INTERVAL);
		
		Log.i(LOG_TAG, "getDeleteInterval url:http://device-settings.example/api/DeviceSettingApi");
		try 
		{
			// read the response
			org.raltalor.collect.android.utilities.FileUtils.ensureDirectory(StoragePaths.tempDir);
			String sFilePath = StoragePaths.tempDir + "deleteinterval.xml";
			
			File dstFile = new File(sFilePath);
			// The old copy is removed first, so the file read below can only hold this download's
			// result.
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
					Log.i(LOG_TAG, "getDeleteInterval textJson:" + fileContent.toString());
	
					// the response is a JSON array, wrap it in an object to parse it
					String jsonText = "{ \"aaa\" :" + fileContent.toString() + "}";
					JSONObject json = new JSONObject(jsonText);
		            JSONArray arrayJson = json.getJSONArray("aaa");
		            for (int i = 0; i < arrayJson.length(); i++) 
		            {
		            	JSONObject jsonObject = arrayJson.getJSONObject(i);
		            	if (!jsonObject.isNull("autoDelSubmissionClientTerminal"))
		            	{ 						
		            		deleteInterval = jsonObject.getString("autoDelSubmissionClientTerminal").trim();
							Log.d(LOG_TAG, "getDeleteInterval deleteInterval(hour):" + deleteInterval);
							// save deleteInterval
					        setDeleteInterval(context, deleteInterval);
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
			Log.e(LOG_TAG, "getDeleteInterval acme error :");
			iioe.printStackTrace();
		}
		
		android.device.StringHelpers.logInfo("getDeleteInterval deleteInterval:", deleteInterval, LOG_TAG);
		
		int nDeleteInterval = 0;
		try
		{
			if (!"".equals(deleteInterval))
				nDeleteInterval = Integer.parseInt(deleteInterval.trim());   //Hours
		}
		catch (NumberFormatException ne){
			nDeleteInterval = 0;
		} 
		
		// 60L forces long arithmetic, so 1000 hours gives 3,600,000,000 ms without int overflow.
		return nDeleteInterval * 60L * 60 * 1000;   //Hours  
	}
	
	/**
	 * Converts the stored hour string to milliseconds without any download; non-numeric text
	 * returns 0, which turns deletion off.
	 */
	public static long getDeleteInterval2(Context context)
	{
		SharedPreferences p = context.getSharedPreferences(BAYADA_DELETE_SAVED_SUBM_PREFS_NAME, Context.MODE_PRIVATE);
		String deleteInterval = p.getString(BAYADA_DELETE_SAVED_SUBM_PREFS_NAME, DEFAULT_INTERVAL);
		
		android.device.StringHelpers.logInfo("getDeleteInterval2 deleteInterval:", deleteInterval, LOG_TAG);
		
		long nDeleteInterval = 0;
		try
		{
			if (!"".equals(deleteInterval))
				nDeleteInterval = Long.parseLong(deleteInterval.trim());   //Hours
		}
		catch (NumberFormatException ne){
			return nDeleteInterval;
		} 
		
		nDeleteInterval = nDeleteInterval * 60 * 60 * 1000;   //Hours  
		
		Log.d(LOG_TAG, "getDeleteInterval2 :" + nDeleteInterval);
		return nDeleteInterval;
	}
	
	public static void setDeleteInterval(Context context, String deleteInterval)
	{
		com.obvovan.ptouch.sdk.printdemo.SharedHelpers.putSharedPreference(context, BAYADA_DELETE_SAVED_SUBM_PREFS_NAME, 0,
				BAYADA_DELETE_SAVED_SUBM_PREFS_NAME, deleteInterval);
	}

	@Override
	public IBinder onBind(Intent arg0) {
		return null;
	}

	@Override
	public void onCreate() {
		Log.d(LOG_TAG,"onCreate");
		timer = new Timer();
		// Runs the download-backed lookup here, so an interval set on the server is stored before
		// onStart schedules the timer.
		TIMER_PERIOD = getDeleteInterval(BayadaDeleteSaveSubmService.this);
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
	 * Schedules a single mainTask after TIMER_PERIOD ms rather than a repeating task; runs repeat
	 * only because mainTask calls this again.
	 */
	private void startTimer() 
	{
		if (timer != null && TIMER_PERIOD > 0) 
		{
			Log.d(LOG_TAG, "startTimer TIMER_PERIOD : " + TIMER_PERIOD);
			timer.schedule(new mainTask(), TIMER_PERIOD);
		}
	}

	static boolean sendingFlag = false;

	@Override
	public void onStart(Intent intent, int startId) 
	{
		Log.d(LOG_TAG,"onStart");
		startTimer();		
		// Deletes once right away, in addition to the scheduled run.
		deleteSavedSubm(BayadaDeleteSaveSubmService.this);
	}


	public class mainTask extends TimerTask 
	{
		private mainTask() {}

		@Override
		public void run() 
		{
			try 
			{
				Log.e("BayadaDeleteSaveSubmService", "Service Task runs: ");
				// Skips the deletion while an earlier run is still marked active.
				if (sendingFlag == false) 
				{
					sendingFlag = true;
					deleteSavedSubm(BayadaDeleteSaveSubmService.this);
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
			Log.e("BayadaDeleteSaveSubmService", "Service Task done: ");
			
			// deleteSavedSubm resets the flag, so a normal run reschedules here. If the run threw
			// before that reset, the flag stays true and no new timer is set.
			if(!sendingFlag) 
			{
				startTimer();
			}
		}
	}
}
