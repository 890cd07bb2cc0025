/*
 * Handles push messaging for the app through legacy GCM registration and per-region Firebase
 * tokens, and runs the dispatch downloads that a push starts. getMobileKey caches the unit key and
 * sends it with the registration id through registerToServer, which makes a GET request on a
 * background thread. executeRegistering shows a dialog that setRegistrationId or a 30 second timer
 * closes; the dismiss listener then decides success from registrationId. downloadDispatchData
 * queues DownloadDispatch tasks that share the static counters, and the last one to finish posts a
 * summary through generateNotification. The Firebase methods choose or lazily create a FirebaseApp
 * for the current data-center URL, using options read from bundled JSON assets.
 */
package com.renvorio.doforms.android.utilities;

import android.app.Activity;
import android.app.ActivityManager;
import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.BitmapFactory;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Handler;
import android.preference.PreferenceManager;
import android.util.Log;
import android.widget.RemoteViews;
import android.widget.Toast;

import com.google.android.gcm.GCMRegistrar;
import com.google.firebase.FirebaseApp;
import com.google.firebase.FirebaseOptions;
import com.google.firebase.messaging.FirebaseMessaging;
import com.renvorio.doforms.android.R;
import com.renvorio.doforms.android.activities.NavBarStyleMainActivity;
import com.renvorio.doforms.android.activities.StartUpSignUpActivity;
import com.renvorio.doforms.android.utilities.AppConstants;
import com.renvorio.doforms.android.tablet.activities.FormEntryHSActivity;

import java.io.BufferedReader;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.util.List;

import org.json.JSONObject;

public class GCMUtils
{
	private static final String TAG = GCMUtils.class.getSimpleName();

	/**
	 * Starts empty and is replaced only by a successful token callback in fetchFirebaseToken.
	 */
	static String firebaseToken = "";
	public static final String PROJECT_ID = "YOUR_GCM_SENDER_ID";
	/**
	 * Thirty seconds (30000 ms), after which executeRegistering closes its dialog even if no
	 * registration id has arrived.
	 */
	private static final long TIMEOUT = 1000 * 30;
	public static final int UNCLEAR_NOTI_ID = 1;
	/**
	 * Starts at 3 and grows by one for each completed-download notification, so these ids never
	 * collide with UNCLEAR_NOTI_ID, which is reused for every incomplete notice.
	 */
	private static int notificationId = UNCLEAR_NOTI_ID + 2;
	/**
	 * Empty means not registered; the dismiss listener in executeRegistering reads an empty value
	 * as a failed registration.
	 */
	private static String registrationId = "";
	private static final String REG_URL = "/mobileunit/mobileUnit?fnId=EDIT_PN_DEVICE_ID";
	/**
	 * Cached unit key; notifyMobileKeyChanged clears it so the next getMobileKey reloads it and
	 * registers again.
	 */
	private static String mobileKey;
	/**
	 * Batch counters shared by every DownloadDispatch task; onPreExecute and onPostExecute change
	 * them, and doInBackground reads them.
	 */
	private static int requestCount, downloadedCount, totalDownloads, recalledCount;
	/**
	 * Shared by executeRegistering, which creates it, and setRegistrationId, which dismisses it.
	 */
	private static ProgressDialog loading;
	/**
	 * Set by generateNotification to true when the last batch ended with downloadedCount below
	 * totalDownloads.
	 */
	private static boolean bFailed;
	public static final String GCM_REGISTER_ACTION = "com.renvorio.doforms.android.utilities.GCMUtils";
	public static final String FIREBASE_DEFAULT_APP = "[DEFAULT]";

	public static void unregisterGoogle(Context ctx)
	{
		GCMRegistrar.unregister(ctx);
	}

	/**
	 * Returns without a request when either value is empty; otherwise it appends both as query
	 * parameters to the data-center URL and sends the request without waiting for it.
	 */
	public static void registerToServer(final Context ctx, final String regId, final String mobileKey)
	{
		if(StringUtils.isNullOrEmpty(mobileKey))
		{
			Log.d(TAG, "mobileKey is invalid: " + mobileKey);
			return;
		}
		if(StringUtils.isNullOrEmpty(regId))
		{
			Log.d(TAG, "regId is null or empty!");
			return;
		}
		final String url = AppUtils.getDataCenterUrl(ctx)+REG_URL + "&mobileUnitKey=" + mobileKey + "&PN_DEVICE_ID=" + regId;
		get(url);
	}
	
	public static void notifyMobileKeyChanged()
	{
		mobileKey = null;
	}
	/**
	 * Returns the cached mobileKey, loading it and registering it to the server when it is missing
	 * @param context
	 * @return mobileKey
	 */
	public static String getMobileKey(Context context)
	{
		// Locking on the class stops two threads from loading the key at once and registering it
		// twice; if registrationId is still empty, registerToServer returns without a request.
		synchronized (GCMUtils.class)
		{
			if(StringUtils.isNullOrEmpty(mobileKey))
			{
				mobileKey = AppUtils.getInstance().getMobileKey(context);
				registerToServer(context, registrationId, mobileKey);
			}
			return mobileKey;
		}
	}

	public static void executeRegistering(Context ctx)
	{
		// The toast is built with the success text up front, and the dismiss listener switches it
		// to the failure text when needed.
		Toast popup = Toast.makeText(ctx, R.string.gcm_reg_success, Toast.LENGTH_SHORT);
		// Any earlier dialog is closed first so that only one registration dialog is tracked in
		// loading.
		if(loading != null)
		{
			loading.dismiss();
			loading = null;
		}
		loading = ProgressDialog.show(ctx, "", ctx.getString(R.string.please_wait));
		loading.setCancelable(false);
		loading.setOnDismissListener(new DialogInterface.OnDismissListener()
		{
			@Override
			public void onDismiss(DialogInterface dialog)
			{
				Activity parent = null;
				// Dismissal is the only signal; an empty id at that moment counts as failure
				// whether the dialog closed through setRegistrationId or through the timeout.
				if(StringUtils.isNullOrEmpty(registrationId))
				{
					//register failed
					popup.setText(R.string.gcm_reg_unsuccess);
					if(ctx instanceof Activity)
					{
						parent = (Activity) ctx;
					}
					SharedPreferences settings = PreferenceManager.getDefaultSharedPreferences(ctx);
					SharedPreferences.Editor editor = settings.edit();
					// Turning off use_gcm makes validate return 3 afterwards, so getRegistrationId
					// returns "" until the setting is turned back on.
					editor.putBoolean("use_gcm", false);
					//save editor
					editor.commit();
				}

				popup.show();

				// parent is assigned only on the failure path, so the refresh or restart below
				// runs only when registration failed and ctx is an Activity.
				if (parent != null)
				{
					AppUtils utils = AppUtils.getInstance();
					String version = utils.getVersionName(parent);
					boolean bNeedRefresh = false;
					try
					{
						// The major version decides the path: "3.2.1" splits to 3, so tabs
						// refresh, while "2.9" restarts the activity; a non-numeric major leaves
						// false and also restarts.
						bNeedRefresh = Integer.parseInt(version.split("\\.")[0]) >= 3;
					}
					catch (NumberFormatException e)
					{
					}
					if (bNeedRefresh)
					{
						Log.d(TAG, "Refresh all tabs from SettingsTab for " + version);
						Activity parentParent = parent.getParent();
						if (parentParent != null && parentParent instanceof NavBarStyleMainActivity)
						{
							((NavBarStyleMainActivity) parentParent).refreshAllTabs("PreferenceActivity");
						}
					}
					else
					{
						//restart the activity
						Intent intent = parent.getIntent();
						// The intent is started from the application context after finish(), and
						// starting an activity from a non-activity context needs NEW_TASK.
						intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
						Context context = parent.getApplicationContext();
						parent.finish();
						context.startActivity(intent);
					}
				}
			}
		});

		// new Handler() binds to the calling thread's Looper, so this method must run on a Looper
		// thread such as the UI thread, which ProgressDialog.show also needs.
		new Handler().postDelayed(new Runnable()
		{
			@Override
			public void run()
			{
				if(loading != null)
				{
					loading.dismiss();
				}
			}
		}, TIMEOUT);
	}

	public static void downloadDispatchData(Context ctx)
	{
		// The logged requestCount is the value before the new task's onPreExecute increments it.
		Log.d(TAG, "downloadDispatchData - Enqueue downloading dispatch data ... " + requestCount);
		new DownloadDispatch(ctx).execute();
	}

	/**
	 * Uses a new thread for each request; the response is only logged and exceptions are printed
	 * and dropped.
	 */
	private static void get(final String url)
	{
		new Thread(new Runnable()
		{
			@Override
			public void run()
			{
				try
				{
					HttpConnUtil conn = new HttpConnUtil(url, HttpConnUtil.METHOD.GET);
					conn.excecute();
					Log.d(TAG, conn.getReponseCode() + ":" + conn.getOuputStr());
				}
				catch (Exception e)
				{
					e.printStackTrace();
				}
			}
		}).start();
	}

	/**
	 * Put the message into a notification and post it.
	 */
	private static void generateNotification(Context context, String msg)
	{
		String title = context.getString(R.string.app_name);

		//build notification
		int icon = R.drawable.notification_icon;
		
		NotificationManager notificationManager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);

		String channelId = context.getPackageName() + "ChannelId";
		String channelName = context.getPackageName() + "ChannelName";
		BitmapFactory.decodeResource(context.getResources(), icon);
		RemoteViews view;


		// From Android 12 the notification uses a second layout and sets no separate title or
		// text, so the custom view carries both.
		if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
			view = new RemoteViews(context.getPackageName(), R.layout.notification_custom2);
		}
		else{
			view = new RemoteViews(context.getPackageName(), R.layout.notification_custom);
		}
		view.setTextViewText(R.id.title, title);
		view.setTextViewText(R.id.message, msg);

		Notification notification;
		if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.S){
			Notification.Builder builder = new Notification.Builder(context, channelId)
					.setSmallIcon(R.drawable.notification_icon)
					.setCustomContentView(view);
			notification = builder.build();
		} else {
			Notification.Builder builder = new Notification.Builder(context, channelId)
					.setSmallIcon(icon)
					.setContentTitle(title)
					.setCustomContentView(view)
					.setContentText(msg);
			notification = builder.build();
		}

		// Register the channel with the system
		NotificationChannel channel = new NotificationChannel(channelId, channelName, NotificationManager.IMPORTANCE_HIGH);
		notificationManager.createNotificationChannel(channel);

		notification.when = System.currentTimeMillis();
		notification.tickerText = msg;

		//application in top
		ActivityManager m = (ActivityManager) context.getSystemService(Context.ACTIVITY_SERVICE);
		boolean bFound = false;
		Intent notificationIntent = new Intent(context, StartUpSignUpActivity.class);
		// Checks up to 10 running tasks; a later matching task overrides an earlier one, and with
		// no match the tap opens StartUpSignUpActivity.
		List<ActivityManager.RunningTaskInfo> taskInfos = m.getRunningTasks(10);
		for (android.app.ActivityManager.RunningTaskInfo info : taskInfos)
		{
			Log.i(TAG, "generateNotification numActivities:" + info.numActivities + ", baseActivity:" + info.baseActivity.getPackageName() + ", topActivity:" + info.topActivity.getClassName());
			if(info.baseActivity.getPackageName().equals(context.getPackageName()) && info.topActivity.getClassName().contains("NavBarStyleMainActivity"))
			{
				notificationIntent = new Intent(context, NavBarStyleMainActivity.class);
				bFound = true;
			}
			else if(info.baseActivity.getPackageName().equals(context.getPackageName()) && info.topActivity.getClassName().contains("FormEntryHSActivity"))
			{
				notificationIntent = new Intent(context, FormEntryHSActivity.class);
				bFound = true;
			}
		}
		if(bFound)
		{
			Log.i(TAG, "generateNotification notificationIntent:" + notificationIntent.getComponent().getClassName());
		}

		notificationIntent.setAction(Intent.ACTION_MAIN);
		// SINGLE_TOP delivers the intent to an existing top instance of the target instead of
		// stacking a new copy.
		notificationIntent.setFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);
		PendingIntent contentIntent = PendingIntent.getActivity(context, 0, notificationIntent, PendingIntent.FLAG_IMMUTABLE);
		notification.contentIntent = contentIntent;
		notification.defaults = Notification.DEFAULT_ALL;

		int notifyId = notificationId;

		// A partial batch such as 3/5 posts a sticky notice under id 1, replacing any earlier
		// partial notice; a full batch such as 5/5 posts a dismissible notice under notificationId
		// and then increments it.
		if (downloadedCount < totalDownloads)
		{
			notification.flags |= Notification.FLAG_NO_CLEAR;
			bFailed = true;
			notifyId = UNCLEAR_NOTI_ID;
		}
		else
		{
			notification.flags |= Notification.FLAG_AUTO_CANCEL;
			++notificationId;
			bFailed = false;
		}

		notificationManager.notify(notifyId, notification);
	}

	public static int getDownloadTimes()
	{
		return requestCount;
	}

	public static String getDownloadingStatus()
	{
		// Empty when no total has been set; otherwise for example 4 downloaded of 6 gives "4/6".
		return totalDownloads == 0 ? "" : downloadedCount + "/" + totalDownloads;
	}

	public static void addDownloadedTotal(int total)
	{
		// The total is the count already downloaded plus the new records, not the old total plus
		// the new records: 2 downloaded and 5 added gives 7.
		final int newTotal = downloadedCount + total;
		totalDownloads = newTotal;
		Log.d(TAG, "Adding more " + total + " records to download queue. Totals : " + newTotal);
	}

	public static String getRegistrationId(Context context)
	{
		// Any non-zero result from validate gives "" instead of the stored id.
		int errorCode = validate(context);
		if (errorCode == 1)
		{
			Log.w(TAG, "GCM is not available now! Make sure your sdk version is greater or equal to 8.");
			return "";
		}
		else if (errorCode == 2)
		{
			Log.w(TAG, "Please check your application context! It's null now!!!");
			return "";
		}
		else if (errorCode == 3)
		{
			Log.w(TAG, "You don't allow use GCM now, please change app settings!");
			return "";
		}
		return registrationId;
	}

	/**
	 * Returns 0 when usable; the checks run in order, so an unavailable GCM gives 1 even for a
	 * null context, then 2 for a null context, then 3 when use_gcm is false (an unset value counts
	 * as true).
	 */
	public static int validate(Context context)
	{
		if (!AppConstants.isGCMAvailable())
		{
			return 1;
		}
		if (context == null)
		{
			return 2;
		}
		SharedPreferences setting = PreferenceManager.getDefaultSharedPreferences(context);
		if (!setting.getBoolean("use_gcm", true))
		{
			return 3;
		}
		return 0;
	}

	public static void setRegistrationId(String regId)
	{
		// The id must be stored before the dismiss, because the dismiss listener set in
		// executeRegistering reads registrationId at once to choose success or failure.
		GCMUtils.registrationId = regId;
		if (loading != null)
		{
			if (loading.isShowing())
			{
				loading.dismiss();
			}
		}
	}

	public static boolean isNeededReDownload()
	{
		// True only while the most recent batch notification reported an incomplete download.
		return bFailed;
	}

	public static String getFirebaseToken()
	{
		Log.d(TAG, "getFirebaseToken " + firebaseToken);
		return firebaseToken;
	}

	public static FirebaseOptions getFirebaseOptions(Context context, String jsonName) {
		try {
			// The whole asset is read into one string; the reader uses the platform default
			// charset.
			InputStream inputStream = context.getAssets().open(jsonName);
			BufferedReader reader = new BufferedReader(new InputStreamReader(inputStream));
			StringBuilder stringBuilder = new StringBuilder();
			String line;
			while ((line = reader.readLine()) != null) {
				stringBuilder.append(line);
			}
			reader.close();

			JSONObject json = new JSONObject(stringBuilder.toString());
			JSONObject project_info = json.getJSONObject("project_info");
			// Only the first client entry and its first api_key entry are used; project_number
			// becomes the sender id.
			JSONObject client = json.getJSONArray("client").getJSONObject(0);
			JSONObject client_info = client.getJSONObject("client_info");
			JSONObject services = client.getJSONObject("services");

			String project_number = project_info.getString("project_number");
			String project_id = project_info.getString("project_id");
			String mobileSdkAppId = client_info.getString("mobilesdk_app_id");
			String calculatedHash = client.getJSONArray("api_key").getJSONObject(0).getString("current_key");
			// Missing firebase_url or storage_bucket gives null and the builder receives null for
			// them; a missing required field or an unreadable asset instead makes the whole method
			// return null.
			String firebaseurl = project_info.optString("firebase_url", null);
			String storage = project_info.optString("storage_bucket", null);

			Log.d(TAG, "getFirebaseOptions, fileName:" + jsonName + ", projectNumber:" + project_number + ", projectId:" + project_id
					+ ", applicationId:" + mobileSdkAppId + ", apiKey:" + calculatedHash + ", databaseUrl:" + firebaseurl + ", storageBucket:" + storage);

			FirebaseOptions options = new FirebaseOptions.Builder()
					.setGcmSenderId(project_number)
					.setApplicationId(mobileSdkAppId)
					.setApiKey(calculatedHash)
					.setProjectId(project_id)
					.setDatabaseUrl(firebaseurl)
					.setStorageBucket(storage)
					.build();


			return options;
		} catch (Exception e) {
			e.printStackTrace();
		}
		return null;
	}

	public static FirebaseApp getDataCenterFirebaseApp(Context context)
	{
		String url = AppUtils.getInstance().getDataCenterUrl(context);
		List<FirebaseApp> firebaseApps = FirebaseApp.getApps(context);
		FirebaseApp app = null;
		for (FirebaseApp firebaseApp : firebaseApps)
		{
			// An app matches when its name equals the data-center URL exactly, or when it is the
			// default app and the URL is the main host; null means no app exists yet and the
			// caller must create one.
			if(firebaseApp.getName().equals(url) || (firebaseApp.getName().equals(FIREBASE_DEFAULT_APP) && url.equals("https://forms.example")))
			{
				app = firebaseApp;
				break;
			}
		}
		Log.d(TAG, "getDataCenterFirebaseApp ret:" + (app != null ? app.getName() : app));
		return app;
	}

	public static void fetchFirebaseToken(final Context context, boolean bUpdateServer)
	{
		try
		{
			AppUtils.getInstance().logStackTrace("fetchFirebaseToken");
			FirebaseApp app = getDataCenterFirebaseApp(context);
			String url = AppUtils.getInstance().getDataCenterUrl(context);
			// With no matching app, the URL substring picks a regional options asset and the new
			// app is named after that region's URL; any other URL initializes the default app from
			// the bundled resources.
			if(app == null)
			{
				if(url.contains("https://eu.forms.example"))
				{
					FirebaseApp.initializeApp(context, getFirebaseOptions(context, "google-services-eu.json"), "https://eu.forms.example");
					app = FirebaseApp.getInstance("https://eu.forms.example");
				}
				else if(url.contains("https://au.forms.example"))
				{
					FirebaseApp.initializeApp(context, getFirebaseOptions(context, "google-services-au.json"), "https://au.forms.example");
					app = FirebaseApp.getInstance("https://au.forms.example");
				}
				else if(url.contains("https://ca.forms.example"))
				{
					FirebaseApp.initializeApp(context, getFirebaseOptions(context, "google-services-ca.json"), "https://ca.forms.example");
					app = FirebaseApp.getInstance("https://ca.forms.example");
				}
				else
				{
					FirebaseApp.initializeApp(context);
					app = FirebaseApp.getInstance();
				}
				Log.d(TAG, "fetchFirebaseToken initialized app:" + app);
			}

			final FirebaseApp finalApp = app;
			// The token comes back asynchronously, so "END" is logged before this callback runs,
			// and firebaseToken changes only after that.
			app.get(FirebaseMessaging.class).getToken()
					.addOnCompleteListener(task -> {
						if (task.isSuccessful())
						{
							firebaseToken = task.getResult();
							Log.d(TAG, "fetchFirebaseToken success token :" + firebaseToken + ", updateServer:" + bUpdateServer);
							List<FirebaseApp> firebaseApps = FirebaseApp.getApps(context);
							for (FirebaseApp firebaseApp : firebaseApps)
							{
								Log.d(TAG, "fetchFirebaseToken app" + (finalApp.getName().equals(firebaseApp.getName()) ? "*:" : ":") + firebaseApp.getName());
							}
							// The server is updated only when the caller asks, and only after a
							// token was obtained.
							if(bUpdateServer)
							{
								updateServerToken(context);
							}
						}
						else
						{
							Log.e(TAG, "fetchFirebaseToken get token failed");
						}
					});
		}
		catch (Exception e)
		{
			e.printStackTrace();
		}
		Log.d(TAG, "fetchFirebaseToken END");
	}

	public static void updateServerToken(Context context)
	{
		// checkAccount runs off the calling thread; ret stays -1 when it throws, and the result is
		// only logged.
		new Thread(new Runnable()
		{
			@Override
			public void run()
			{
				int ret = -1;
				try
				{
					ret = AppUtils.getInstance().checkAccount(context, null);
				}
				catch (Exception e)
				{
					e.printStackTrace();
				}
				finally
				{
					Log.d(TAG, "updateServerToken checkAccount response:" + ret);
				}
			}
		}).start();
	}

	public static void cleanUpFirebaseToken(Context context)
	{
		List<FirebaseApp> firebaseApps = FirebaseApp.getApps(context);
		for (final FirebaseApp app : firebaseApps)
		{
			Log.d(TAG, "cleanUpFirebaseToken : " + app.getName());
			// Each app's token is deleted, and the app itself is deleted only after its token
			// deletion succeeds.
			app.get(FirebaseMessaging.class).deleteToken()
					.addOnCompleteListener(task -> {
						if (task.isSuccessful())
						{
							Log.d(TAG, "cleanUpFirebaseToken Token deleted of " + app.getName());
							app.delete();
						}
						else
						{
							Log.e(TAG, "cleanUpFirebaseToken delete failed of " + app.getName());
						}
					});
		}
		// The sleep blocks the caller for two seconds but does not wait on the tasks, so callbacks
		// that finish later still run; an interrupt is rethrown as a RuntimeException.
		try
		{
			//wait 2 sec to make sure the clean up completes
			Thread.sleep(2000);
		}
		catch (final InterruptedException e)
		{
			throw new RuntimeException(e);
		}
	}

	public static long getProjectNumber(Context context)
	{
		long ret = -1;

		try
		{
			AppUtils.getInstance().logStackTrace("getProjectNumber");
			FirebaseApp app = getDataCenterFirebaseApp(context);
			String url = AppUtils.getInstance().getDataCenterUrl(context);
			// Creates the app exactly as fetchFirebaseToken does, so calling either one first
			// leaves the same app for the other.
			if(app == null)
			{
				if(url.contains("https://eu.forms.example"))
				{
					FirebaseApp.initializeApp(context, getFirebaseOptions(context, "google-services-eu.json"), "https://eu.forms.example");
					app = FirebaseApp.getInstance("https://eu.forms.example");
				}
				else if(url.contains("https://au.forms.example"))
				{
					FirebaseApp.initializeApp(context, getFirebaseOptions(context, "google-services-au.json"), "https://au.forms.example");
					app = FirebaseApp.getInstance("https://au.forms.example");
				}
				else if(url.contains("https://ca.forms.example"))
				{
					FirebaseApp.initializeApp(context, getFirebaseOptions(context, "google-services-ca.json"), "https://ca.forms.example");
					app = FirebaseApp.getInstance("https://ca.forms.example");
				}
				else
				{
					FirebaseApp.initializeApp(context);
					app = FirebaseApp.getInstance();
				}
				Log.d(TAG, "fetchFirebaseToken initialized app:" + app);
			}
			// The sender id, taken from project_number, is parsed as a long; any failure,
			// including a non-numeric id, leaves -1.
			ret = Long.parseLong(app.getOptions().getGcmSenderId());
		}
		catch (Exception e)
		{
			e.printStackTrace();
		}

		Log.i(TAG, "getProjectNumber: " + ret);
		return ret;
	}

	/**
	 * Downloads dispatch data in the background and posts a notification when all requests are done
	 */
	private static class DownloadDispatch extends AsyncTask<Void, Void, Integer>
	{
		/**
		 * The 1-based order of this task within the current batch, used only in log lines.
		 */
		private int position;
		private Context ctx;

		public DownloadDispatch(Context _ctx)
		{
			ctx = _ctx;
			// The global context is set when the task is built, before execute() runs anything.
			AppUtils.setGlobalContext(ctx);
		}

		@Override
		protected void onPreExecute()
		{
			// The first task of a new batch resets the total left over from any earlier batch.
			if (requestCount == 0)
				totalDownloads = 0;

			++requestCount;
			position = requestCount;
		}

		@Override
		protected Integer doInBackground(Void... aVoid)
		{
			// Locking on the shared constant keeps two tasks from downloading at the same time.
			synchronized (PROJECT_ID)
			{
				// A download runs only while requests outnumber the recorded total: with
				// requestCount 2 and totalDownloads 0 it downloads, and with totalDownloads 5 it
				// skips and returns 0.
				if (requestCount > totalDownloads)
				{
					int downloads = 0;
					Log.d(TAG, "doInBackground - Downloading data at execution of " + position);

					if(AppUtils.getInstance().isImmediatelyDownloadDispatch(ctx))
					{
						downloads = AppUtils.getInstance().downloadDispatchData();
					}
					else
					{
						downloads = AppUtils.getInstance().downloadDispatchEntries(this.getClass().getName(), null);
					}

					// Overwritten by each download, so the value seen in onPostExecute comes from
					// the latest run.
					recalledCount = AppUtils.getInstance().downloadRecallDispatchData();
					Log.d(TAG, "doInBackground - Downloading recalledCount: " + recalledCount);
					return downloads;
				}
				else
				{
					Log.d(TAG, "doInBackground - Skip downloading at execution " + position);
				}
			}
			return 0;
		}

		@Override
		protected void onPostExecute(Integer total)
		{
			// Decrementing first lets requestCount reaching 0 mark the last outstanding task of
			// the batch.
			--requestCount;

			Log.d(TAG, "onPostExecute - Finish downloading at " + position);

			if (total == null)
			{
				requestCount = 0;
				return;
			}

			downloadedCount += total;

			// The broadcast count prefers downloads over recalls: 0 downloaded and 2 recalled
			// sends 2.
			if (downloadedCount > 0 || recalledCount > 0)
			{
				Intent intent = new Intent("com.renvorio.doforms.android.services.displayevent");
				//broadcast how many new events
				intent.putExtra("count", Integer.valueOf(downloadedCount > 0 ? downloadedCount : recalledCount));
				ctx.sendBroadcast(intent);

				// The acknowledge message is shown only when there are recalls and isdoFormsActive
				// reports false.
				if (recalledCount > 0 && !AppUtils.getInstance().isdoFormsActive(ctx))
				{
					AppUtils.getInstance().showAcknowledgeMessage(ctx);
				}
			}

			// generateNotification reads downloadedCount and totalDownloads before they are reset
			// here for the next batch.
			if (requestCount == 0)
			{
				String msg = getDownloadingStatus();
				Log.d(TAG, "Dispatch download finish: " + msg);

				if (totalDownloads != 0)
				{
					//send notification
					generateNotification(ctx, ctx.getString(R.string.dispatch_successfully2, msg));
				}

				downloadedCount = 0;
				totalDownloads = 0;
			}
		}

		@Override
		protected void onCancelled()
		{
			super.onCancelled();
			Log.d(TAG, "DownloadDispatch onCancelled");
		}
	}

}
