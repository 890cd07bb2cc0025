package com.renvorio.doforms.android.services;


import paths.StoragePaths;

import android.app.AlarmManager;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.os.BatteryManager;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.os.PowerManager;
import android.preference.PreferenceManager;
import android.util.Log;

import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.location.LocationCallback;
import com.google.android.gms.location.LocationRequest;
import com.google.android.gms.location.LocationResult;
import com.google.android.gms.location.LocationServices;
import com.google.android.gms.location.LocationSettingsRequest;
import com.renvorio.doforms.android.R;
import com.renvorio.doforms.android.activities.ServiceForegroundHelper;
import com.renvorio.doforms.android.activities.TrackingSettings;
import com.renvorio.doforms.android.broadcastreceiver.LocationUpdatesBroadcastReceiver;
import com.renvorio.doforms.android.utilities.AppUtils;
import com.renvorio.doforms.android.utilities.KeyStoreCrypto;
import com.renvorio.doforms.android.utilities.LogcatWatcher;
import com.renvorio.doforms.android.utilities.MultipartRequest;
import com.renvorio.doforms.android.utilities.StringUtils;

import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileReader;
import java.io.FileWriter;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.Writer;
import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.List;
import java.util.Locale;
import java.util.TimeZone;
import java.util.Timer;
import java.util.TimerTask;

import org.elrovex.core.model.utils.DateUtils;
import org.raltalor.collect.android.utilities.FileUtils;
import org.raltalor.collect.android.views.TrackingScheduleView.Schedule;

public class TrackingService extends Service implements GoogleApiClient.ConnectionCallbacks {
    private static final String logTag = "TrackingService";
    private static final String TRACKING_FILE_PATH;
    private static final String TRACKING_SEND_PATH;
	private static final String TRACKING_PENDING_PATH;
    private static final String TRACKING_SEND_LOG;

    public static boolean DEBUG = false;
    private static final int TIME_THRESHOLD = 2; // seconds
    private static final int MIN_LOC_DISTANCE = 10; // meters
    private static final int MIN_DISTANCE = 150; // meters
    private static final float TOTAL_DISTANCE = 402.336f; // meters
    private static final float MIN_SPEED = 2.2352f; // 5 miles per hour in m/s
    public final static int DEF_ACCURACY    = 150;
    public final static int MIN_ACCURACY    = 100;
    public final static int MAX_ACCURACY    = 500;
    public final static int MOV_ACCURACY    = 50;


    private LocationManager mLocationManager;
    private Location mLocation = null;
    private Location tempLoc = null;
    private Location stoppedLoc = null;
    private Location startDetectStoppedLoc = null;
    private Location skipBadLoc = null;
    private int mRedetectionCount = 0;
    private Location mLastLocation = null;
    private Location mStartMovingLocation = null;
    private Location mLastMovingLocation = null;

    // Moving detection
    private int movingDetectionStep; // -1: idle, 1: distance check, 2: speed check, 3: moving detected
    private float totalDistance;

    private static final String NO_GPS = "NG";
    private static final String NO_CELL = "NC";

    private static final String MOVING = "MOVING";
    private static final String STOPPED = "STOPPED";
    private static final String EVAL = "EVAL";
    private static final String APP_START = "APP START";
    private static final String BATTERY_LOW = "BATTERY LOW";
    private static final String WAKEUP = "WAKE UP";
    public static final String SETTINGS_CHANGES = "SC";
    private static final String SLEEP = "SLEEP";
	private static final String LOC_OFF = "LOCATION OFF";
	private static final String START_MOVING = "STARTED MOVING";
	private static final String AIRPLANE_ON = "AIRPLANE ON";

    private boolean locOffStatSent = false;
    private boolean eventDetected = false;
    private boolean bContainsNoMovingLoc = false;
    private boolean uploading = false;
    private TrackingHandler handle;
    private Runnable forceSendData;
    private Runnable retrySendData;
    private Runnable stoppedDetection;
    private Runnable resetMovedDetection;
    private Runnable[] callbacks;
    private Runnable lowBatteryDetection;

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }

    private static final int BATTERY_DETECT_TIME = 30000;
    private static final int BATTERY_LOW_LEVEL = 5;
    private static final String TRACKING_LAST_STAT = "last status";

    public final static String TRACKING_ACTION = "com.renvorio.doforms.android.services.trackingevent";
    public final static String SCHEDULE_CHANGE_ACTION = "com.renvorio.doforms.android.services.TrackingService.PrefChanged";
    public final static String SLEEP_ACTION = "com.renvorio.doforms.android.services.TrackingService.Sleeped";
    public final static String ACCURACY_CHANGE_ACTION = "com.renvorio.doforms.android.services.TrackingService.AccuracyChanged";
    
	private static final String SERVICE_RESTART_CHECK = "com.renvorio.doforms.android.services.TrackingService.RestartChecked";

    private BroadcastReceiver batStatReceiver;
    private BroadcastReceiver scheduleChangeReceiver;
    private BroadcastReceiver sleepReceiver;
    private BroadcastReceiver airplaneReceiver;
    BroadcastReceiver mUpdateRecv;
    private int batStatAction;
    private static Timer timer;
    private int timerPeriod;
    private long timeToSend;
    private long startGetLoc;
    private long timeToDetect;
    private int trackingAccuracy;
    private PowerManager.WakeLock wakeLock;
    private List<Location> netLocDetections;

    private  Thread logcatProcessing;

    private static final int PREPARE_TIME = 10 * 1000;

    private String status;
    // the GPS monitor reads it before the service has run
    private static List<Location> trackingList = new ArrayList<Location>(10);

    private static float maxSpeed;

    private long FASTEST_INTERVAL = 2000L;

    LocationCallback mLocationCallback = new LocationCallback() {
        @Override
        public void onLocationResult(LocationResult result) {
            Log.d(logTag, "onLocationResult");
            TrackingService.this.onLocationChanged(result.getLastLocation());
        }
    };

    public class TrackingHandler {
        private Handler mHandler = new Handler();

        public String getHandlerName(Runnable r) {
            String ret = "";
            if (r == TrackingService.this.forceSendData) {
                ret = "forceSendData";
            } else if (r == TrackingService.this.retrySendData) {
                ret = "retrySendData";
            } else if (r == TrackingService.this.stoppedDetection) {
                ret = "stoppedDetection";
            } else if (r == TrackingService.this.resetMovedDetection) {
                ret = "resetMovedDetection";
            } else if (r == TrackingService.this.lowBatteryDetection) {
                ret = "lowBatteryDetection";
            } else {
                printStackTrace("getHandlerName");
            }
            return ret;
        }

        public void post(Runnable r) {
            mHandler.post(r);
        }

        public boolean postDelayed(Runnable r, long delayMillis) {
            if (DEBUG)
                Log.i(logTag, "postDelayed " + getHandlerName(r) + ", delayMillis:" + delayMillis);
            return mHandler.postDelayed(r, delayMillis);
        }

        public void removeCallbacks(Runnable r) {
            if (DEBUG) {
                Log.i(logTag, "removeCallbacks " + getHandlerName(r));
            }
            mHandler.removeCallbacks(r);
        }
    }

    static {
        TRACKING_FILE_PATH = StoragePaths.appPath + "xml_submissionGPS.xml";
        TRACKING_SEND_PATH = TRACKING_FILE_PATH + ".snd";
		TRACKING_PENDING_PATH = StoragePaths.appPath + "/pending";
        TRACKING_SEND_LOG = StoragePaths.appPath + "gpsSent.log";
    }

    public void printStackTrace(String name) {
        try {
            StackTraceElement[] ste = Thread.currentThread().getStackTrace();

            StringBuffer sb = new StringBuffer();
            String txtName = "";
            for (StackTraceElement s : ste) {
                String className = s.getClassName();
                if (!className.contains("com.renvorio.doforms.android") && !className.contains("org.raltalor.collect.android")
                        && !className.contains("org.elrovex")) {
                    continue;
                }
                String methodName = s.getMethodName();
                if (methodName.contains("printStackTrace")) {
                    continue;
                }
                String fileName = s.getFileName();
                if ("".equals(txtName))
                    txtName = fileName;
                if (fileName.equals(txtName)) {
                    sb.append("\n");
                } else {
                    sb.append("(" + txtName + ")\n");
                    txtName = fileName;
                }
                sb.append(String.format(".%s:%d", s.getMethodName(), s.getLineNumber()));
            }
            sb.append("(" + txtName + ")\n");
            Log.d(logTag, "printStackTrace:" + sb.toString());
        } catch (Error ex) {
            Log.e(logTag, "printStackTrace Error:" + name);
            ex.printStackTrace();
        } catch (Exception ex) {
            Log.e(logTag, "printStackTrace Exception:" + name);
            ex.printStackTrace();
        }
    }

    private LogcatWatcher mLogcat = new LogcatWatcher(StoragePaths.logcatDir + "/tracking.log", logTag);

    private static final int STOPPED_DETECT_TIME = 3 * 60 * 1000;
    private static final long UPDATE_INTERVAL = 10000; /* 10 secs */
    private static final long FASTEST_UPDATE_INTERVAL = 5000; /* 5 secs */
    private static final long MAX_WAIT_TIME = UPDATE_INTERVAL * 3;
    private LocationRequest mLocationRequest;
    private GoogleApiClient mGoogleApiClient;
    
    private static final int MAX_COUNT_REDETECTION = 5;


    @Override
    public void onCreate() {
        Log.d(logTag, "onCreate");
        FileUtils.ensureDirectory(StoragePaths.appPath);

        FileUtils.ensureDirectory(TRACKING_PENDING_PATH);

        initialize();

        registerReceiver(batStatReceiver, new IntentFilter(Intent.ACTION_BATTERY_LOW), Context.RECEIVER_EXPORTED);
        registerReceiver(batStatReceiver, new IntentFilter(Intent.ACTION_BATTERY_OKAY), Context.RECEIVER_EXPORTED);
		// lets set the next start schedule alarm
		registerReceiver(scheduleChangeReceiver, new IntentFilter(SCHEDULE_CHANGE_ACTION), Context.RECEIVER_NOT_EXPORTED);
		registerReceiver(sleepReceiver, new IntentFilter(SLEEP_ACTION), Context.RECEIVER_NOT_EXPORTED);
		registerReceiver(airplaneReceiver, new IntentFilter(Intent.ACTION_AIRPLANE_MODE_CHANGED), Context.RECEIVER_EXPORTED);
        setupScheduleForSleep(null);
        if (timerPeriod == 0 || !TrackingSettings.isTrackOnScheduleOrUserValue(this)) {
            Log.d(logTag, "onCreate stopForeground");
            stopForeground(true);
            return;
        }
        startGetLoc = System.currentTimeMillis();
        handle.postDelayed(forceSendData, PREPARE_TIME * 2);
        if (!AppUtils.instance.isGarminDevice()) {
            startLocationUpdates();
        }
        mUpdateRecv = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                Location loc = (Location) intent.getParcelableExtra("LOCATION");
                onLocationChanged(loc);
            }
        };
        if (AppUtils.instance.isGarminDevice()) {
            requestLocationUpdates();
        }
        PowerManager pm = (PowerManager) getSystemService(Context.POWER_SERVICE);
        wakeLock = pm.newWakeLock(PowerManager.PARTIAL_WAKE_LOCK, logTag);
        wakeLock.acquire();
    }


    private void buildGoogleApiClient() {
        Log.i(logTag, "buildGoogleApiClient");
        if (mGoogleApiClient != null) {
            return;
        }

        mGoogleApiClient = new GoogleApiClient.Builder(this).addConnectionCallbacks(this).addApi(LocationServices.API).build();
        createLocationRequest();
    }

    @Override
    public void onConnected(Bundle connectionHint) {
        Log.d(logTag, "onConnected");
    }

    @Override
    public void onConnectionSuspended(int cause) {
    }

    public void requestFusedLocationUpdates() {
        try {
            Log.i(logTag, "requestFusedLocationUpdates");
            LocationServices.FusedLocationApi.requestLocationUpdates(mGoogleApiClient, mLocationRequest, getPendingIntent());
        } catch (SecurityException e) {
            e.printStackTrace();
        }
    }

    public void removeFusedLocationUpdates() {
        Log.i(logTag, "removeFusedLocationUpdates");
        LocationServices.FusedLocationApi.removeLocationUpdates(mGoogleApiClient, getPendingIntent());
    }

    private PendingIntent getPendingIntent() {
        Intent intent = new Intent(this, LocationUpdatesBroadcastReceiver.class);
        intent.setAction(LocationUpdatesBroadcastReceiver.ACTION_PROCESS_UPDATES);
        return PendingIntent.getBroadcast(this, 0, intent, PendingIntent.FLAG_IMMUTABLE);
    }

    private void createLocationRequest() {
        mLocationRequest = new LocationRequest();
        mLocationRequest.setInterval(UPDATE_INTERVAL);
        mLocationRequest.setFastestInterval(FASTEST_UPDATE_INTERVAL);
        mLocationRequest.setPriority(LocationRequest.PRIORITY_HIGH_ACCURACY);
        mLocationRequest.maxWaitTime = MAX_WAIT_TIME;
    }

    private float getBatteryPercent(Intent intent) {
        int level = intent.getIntExtra(BatteryManager.EXTRA_LEVEL, -1);
        int scale = intent.getIntExtra(BatteryManager.EXTRA_SCALE, -1);
        float batteryPct = level / (float) scale * 100;
        return batteryPct;
    }

    private void changeStatus(String stat) {
        Log.d(logTag, "changeStatus: " + status + " --> " + stat);
        status = stat;
    }

    private synchronized void detectBatteryLow(Location loc) {
        if (batStatAction == 2) {
            return;
        }
        handle.removeCallbacks(lowBatteryDetection);
        IntentFilter filter = new IntentFilter(Intent.ACTION_BATTERY_CHANGED);
        float batLevel = getBatteryPercent(registerReceiver(null, filter, Context.RECEIVER_EXPORTED));
        Log.d(logTag, String.format("detectBatteryLow - batStatAction:%d percent:%f", batStatAction, batLevel));
        if (batLevel > BATTERY_LOW_LEVEL || batLevel < 0) {
            if (batStatAction == 1) {
                handle.postDelayed(lowBatteryDetection, BATTERY_DETECT_TIME);
            }
        } else  {
            if (isServiceStarting(status)) {
                Log.d(logTag, "Battery low, but waiting for start point: " + status);
            } else {
                uploadWithThread(loc, BATTERY_LOW + (isNoGPS(loc) ? "/" + NO_GPS : ""));
                batStatAction = 2;
            }
        }
    }

    private void calculateBearAndSpeed(Location location) {
        // only network locations need their bearing and speed calculated
        if (location == null || "gps".equals(location.getProvider())) {
            return;
        }
        if (netLocDetections == null) {
            netLocDetections = new ArrayList<>();
        }
        if (netLocDetections.isEmpty()) {
            netLocDetections.add(new Location(location));
            return;
        }
        Location fromLoc = null;
        while (!netLocDetections.isEmpty()) {
            Location detectedLoc = netLocDetections.remove(0);
            if (location.getTime() - detectedLoc.getTime() < 5000) {
                netLocDetections.add(0, detectedLoc);
                break;
            }
            fromLoc = detectedLoc;
        }
        if (fromLoc != null) {
            float bearing = fromLoc.bearingTo(location);
            if (bearing < 0) {
                bearing += 360;
            }
            location.setBearing(bearing);
            long diffTime = (location.getTime() - fromLoc.getTime()) / 1000;
            if (diffTime <= 1) {
                Log.d(logTag, String.format("Too short time!!!! %d -> %d", fromLoc.getTime(), location.getTime()));
                return;
            }
            float distance = distanceTo(location, fromLoc);
            float speed = distance / diffTime;
            location.setSpeed(speed);
            if (DEBUG) {
                Log.d(logTag, "calculateBearAndSpeed from:" + logForLoc(fromLoc, status) + ", to:" + logForLoc(location, status));
            }
            Log.d(logTag, String.format("calculateBearAndSpeed - bearing:%f speed:%f diffTime:%d dist:%f", bearing, speed,
                    diffTime / 1000, distance));
        }
        netLocDetections.add(new Location(location));
    }

    private void detectStartStopEvent(Location location) {
        if (isServiceStarting(status)) {
            Log.d(logTag, "detectEvent - No detection because of app start: " + status);
            return;
        }
        Location lastLoc = mLastLocation;
        if (lastLoc == null) {
            Log.d(logTag, "Last location is null!!!");
            lastLoc = new Location(location);
        }

        float distance = distanceTo(location, lastLoc);
        final float accuracy = location.getAccuracy();

        if (distance < MIN_DISTANCE && !status.contains(STOPPED)) {
            if (distance >= MIN_DISTANCE - MIN_LOC_DISTANCE) {
                tempLoc = new Location(location);
            }

            // use last position to check
            location.setLatitude(lastLoc.getLatitude());
            location.setLongitude(lastLoc.getLongitude());
            location.setBearing(0);

            if (!status.contains(STOPPED)) {
                bContainsNoMovingLoc = true;
                if (mRedetectionCount > 0) {
                    Log.d(logTag, "detectEvent - No-Moving loc happened. Send immediately if in redetection ");
                    mRedetectionCount = MAX_COUNT_REDETECTION;
                    stoppedLoc = startDetectStoppedLoc; 
                    handle.removeCallbacks(stoppedDetection);
                    handle.post(stoppedDetection);
                }
            }
        } else if (distance >= MIN_DISTANCE) {
            bContainsNoMovingLoc = false;
            tempLoc = null;

            if (!status.contains(STOPPED)) {
                restartStopDetection();
                skipBadLoc = null;
                mRedetectionCount = 0;
            }

            if (movingDetectionStep <= 0 && (status.contains(STOPPED) || !eventDetected) && accuracy <= MOV_ACCURACY) {
                movingDetectionStep = 1;
                handle.removeCallbacks(resetMovedDetection);
                handle.postDelayed(resetMovedDetection, STOPPED_DETECT_TIME);
            }
        }
        Log.d(logTag,
                String.format("detectEvent - stat:%s dist:%f movDetectStep:%d eventDetected:%s accuracy:%f stopDetectAt:%s", status,
                        distance, movingDetectionStep, eventDetected, accuracy, milisToString(timeToDetect)));
        if (movingDetectionStep > 0 && accuracy > MOV_ACCURACY) {
            return;
        } else if (movingDetectionStep == 1) {
            if(totalDistance == 0) {
            	totalDistance = distance;
            }
            if(mLocation != null) {
            	 totalDistance = totalDistance + distanceTo(location, mLocation);
            }

            if(totalDistance >= TOTAL_DISTANCE ) {
                movingDetectionStep = 2;
                // extend the timeout for detecting whole.
                handle.removeCallbacks(resetMovedDetection);
                handle.postDelayed(resetMovedDetection, STOPPED_DETECT_TIME);
            }
            Log.d(logTag,"detectEvent - totalDistance:"+totalDistance + ", mLocation:"+logForLoc(mLocation, status));
        }

        if (movingDetectionStep == 2 && location.getSpeed() >= MIN_SPEED) {
            movingDetectionStep = 3;
            handle.removeCallbacks(resetMovedDetection);
        }

        if(movingDetectionStep == 3) {
            Log.d(logTag, "Start moving detected!");
            // start watching completed, force send with remaining time
            if (status.contains(STOPPED)) {
                startGetLoc = System.currentTimeMillis();
                handle.postDelayed(forceSendData, PREPARE_TIME * 2);
            }
            eventDetected = true;
            changeStatus(START_MOVING);

            if (location.getTime() < timeToSend) {
                long curTime = System.currentTimeMillis();
                Log.d(logTag, "Change start moving time: " + milisToString(location.getTime()) + " --> " + milisToString(curTime));
                location.setTime(curTime);
            }
            mLocation = location;

            uploadWithThread(location, status);

            handle.post(resetMovedDetection);

            timer = new Timer();
        }

    }

    private Location getLastKnownLocation() {
        Location networkLoc = null, gpsLoc = null;
        try {
            networkLoc = mLocationManager.getLastKnownLocation(LocationManager.NETWORK_PROVIDER);
            gpsLoc = mLocationManager.getLastKnownLocation(LocationManager.GPS_PROVIDER);
        } catch (Exception e) {
            e.printStackTrace();
        }


        Location loc;
        if (null == gpsLoc && null == networkLoc) {
            Log.d(logTag, "getLastKnownLocation: all are null");
            loc = new Location(LocationManager.GPS_PROVIDER);
            loc.setTime(System.currentTimeMillis());
            return loc;
        }
        if (gpsLoc != null) {
            if (networkLoc != null) {
                // compare to choose better loc
                long timeDiff = gpsLoc.getTime() - networkLoc.getTime();
                float accuGPS = gpsLoc.getAccuracy();
                float accuNet = networkLoc.getAccuracy();
                Log.d(logTag, String.format("getLastKnownLocation - Time:gps-net=%d gpsAcc:%f netAcc:%f",timeDiff, accuGPS, accuNet));
                if ((accuGPS > trackingAccuracy) && (accuNet <= trackingAccuracy && accuNet > 0)) {
                    gpsLoc = networkLoc;
                } else if ((accuGPS <= trackingAccuracy && accuNet > trackingAccuracy && accuGPS > 0)) {
                    // keep the gps location
                } else if (timeDiff <= 0
                        && (timeDiff < 0 || (!(accuGPS < accuNet && accuGPS > 0) && accuGPS > accuNet && accuNet > 0))) {
                    gpsLoc = networkLoc;
                }
            }
        } else {
            gpsLoc = networkLoc;
        }
        loc = gpsLoc;
        loc.setTime(System.currentTimeMillis());
        loc.setSpeed(0);
        loc.setBearing(0);
        Log.d(logTag, "getLastKnownLocation ret:" + logForLoc(loc, status));
        return loc;
    }

    private boolean isServiceStarting(String stat) {
        return stat.contains(APP_START) || stat.contains(WAKEUP) || stat.contains(SETTINGS_CHANGES);
    }

    private void checkServiceRestart(String actionFrom) {
        SharedPreferences appPreferences = getSharedPreferences(SERVICE_RESTART_CHECK, Context.MODE_PRIVATE);
        if (actionFrom != null || !appPreferences.contains(TRACKING_LAST_STAT)) {
            appPreferences.edit().clear().apply();
            return;
        }
        String stat = appPreferences.getString(TRACKING_LAST_STAT, null);
        long curTime = System.currentTimeMillis();
        timeToSend = appPreferences.getLong(stat, 0);
        timeToDetect = appPreferences.getLong(STOPPED, curTime);

        String logStr = "checkServiceRestart" + " - status:" + stat + " lastTimeToSend:" + milisToString(timeToSend)
                + " stopDetectionStartAt:" + milisToString(timeToDetect) + " ";
        // try to get location and upload with previous status
        mLastLocation = getLastKnownLocation();

        Location lastKnownLoc = new Location(mLastLocation);
        lastKnownLoc.setTime(curTime);
        sentInRealTime(stat + "/RS", lastKnownLoc);
        changeStatus(stat);

        if (stat.contains(STOPPED)) {
            // already stopped
            eventDetected = true;
            handle.removeCallbacks(forceSendData);
            timeToSend = 0L;
            startGetLoc = 0L;
        } else {
            if (!isServiceStarting(stat)) {

                // recover stopped detection
                eventDetected = !stat.contains(EVAL);
                handle.removeCallbacks(stoppedDetection);
                long passedTime = curTime - timeToDetect;
                long remainTimeToStopDetect = STOPPED_DETECT_TIME - passedTime;
                handle.postDelayed(stoppedDetection, remainTimeToStopDetect);
                // fix lastTimeToSend
                int i = 0;
                while (timeToSend > curTime) {
                    timeToSend -= timerPeriod; 
                    i++;
                }
                logStr += "fixTime2SendLoopCount:" + i;
                startTimer();
            }
        }

        Log.d(logTag, logStr);
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        boolean settingsChanges = false;
        String actionFrom = null;
        if (intent != null) {
            settingsChanges = intent.getBooleanExtra(TrackingService.SETTINGS_CHANGES, false);
            actionFrom = intent.getStringExtra("action_from");
        }
        
        if (logcatProcessing == null || Thread.State.TERMINATED.equals(logcatProcessing.getState())) {
            logcatProcessing = new Thread(new Runnable() {
                @Override
                public void run() {
                    mLogcat.startLogcat(null);
                }
            });
            logcatProcessing.setName("Logcat-Thread");
            logcatProcessing.start();
        }
        Log.d(logTag, String.format("onStartCommand - thread:%s startFrom:%s", logcatProcessing, actionFrom));
        Log.d(logTag, "onStartCommand flags:" + flags + " startId:" + startId);
        String title = getString(R.string.app_name) + getString(R.string.notification_sharing_location_msg);
        if(AppUtils.instance.isServiceRunning(this, SendLogService.class.getName())) {
            title = getString(R.string.app_name) + getString(R.string.notification_sharing_location_and_remote_log_msg);
        }
        Notification notification = AppUtils.instance.generateServiceNotification(this, title);
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
		    ServiceForegroundHelper.startTrackingForeground(this, notification);
        } else {
            startForeground(2, notification);
        }
        checkServiceRestart(actionFrom);

		if(isServiceStarting(status) && settingsChanges) {
            Log.d(logTag, "TrackingSettings is changed");
            changeStatus(SETTINGS_CHANGES);
        }

        if(mGoogleApiClient != null) {
        	mGoogleApiClient.connect();
        }
        
        return START_REDELIVER_INTENT;
    }

    private void restartStopDetection() {
        timeToDetect = System.currentTimeMillis();
        handle.removeCallbacks(stoppedDetection);
        handle.postDelayed(stoppedDetection, STOPPED_DETECT_TIME);
        // save to recovery state
        getSharedPreferences(SERVICE_RESTART_CHECK, Context.MODE_PRIVATE).edit().putLong(STOPPED, timeToDetect).apply();
        startDetectStoppedLoc = new Location(stoppedLoc);
    }

    private void reCalLocTime(Location loc, Boolean change) {
        if (DEBUG) {
            Log.d(logTag, "reCalLocTime ~ locTime:" + milisToString(loc.getTime()) + " - timeToSend:"
                + milisToString(timeToSend) + " - currentTime:" + milisToString(System.currentTimeMillis()));
        }
        if (timeToSend == 0) {
            long locTime = loc.getTime();
            timeToSend = System.currentTimeMillis();
            if ((timeToSend - locTime) <= PREPARE_TIME) {
                timeToSend = locTime;
            }
        } else {
            timeToSend = timeToSend + timerPeriod;
        }
        if (DEBUG) {
            Log.d(logTag, "reCalLocTime >> timeToSend:" + milisToString(timeToSend));
        }

        if(change) {
            loc.setTime(timeToSend);
        }
    }

    public class MainTask extends TimerTask {

        private MainTask() {
        }

        public void restartLocationUpdates() {
            try {
                startGetLoc = System.currentTimeMillis();
                handle.postDelayed(forceSendData, PREPARE_TIME * 2);
            } catch (OutOfMemoryError oom) {
                oom.printStackTrace();
            } catch (StackOverflowError soe) {
                soe.printStackTrace();
            } catch (Exception e) {
                e.printStackTrace();
            }
        }

        @Override
        public void run() {

            Looper.prepare();

            Log.d(logTag, "Service Task runs: " + timer + " - " + milisToString(System.currentTimeMillis()));
            if (timer != null) {
                restartLocationUpdates();
            }
            Log.d(logTag, "Service Task done: " + timer + " - " + milisToString(System.currentTimeMillis()));
            Looper.loop();

        }

    }

    private void startTimer() {
        if (DEBUG) {
            Log.d(logTag, "startTimer");
        }
        if (timer == null) {
            Log.d(logTag, "startTimer not start due to Service has been destroyed !");
            AppUtils.instance.logStackTrace("startTimer");
            return;
        }

        if (timeToSend == 0) {
            timeToSend = System.currentTimeMillis();
            Log.d(logTag, "startTimer set current time to timeToSend due to 0:" + milisToString(timeToSend));
        }
        timer = new Timer();
        if (timerPeriod > 0) {
            String logStr = "startTimer TIMER_PERIOD(s):" + (timerPeriod / 1000);

            // to calculate remaining time to absolute time
            long remainTime = (timeToSend + timerPeriod) - System.currentTimeMillis() - PREPARE_TIME;
            logStr += " remainToNextSend(ms):" + remainTime;
            Log.d(logTag, "startTimer timeRemain:" + remainTime);
            if (remainTime < 0) {
                // store the missed sends with the last known location
                boolean needErrors = !logStr.contains("errors");
                while (remainTime < 0) {
                    if (needErrors) {
                        logStr += " --errors--";
                        needErrors = false;
                    }
                    Location loc = getLastKnownLocation();
                    String status = this.status + "/" + NO_CELL;
                    if (isNoGPS(loc)) {
                        status += "/" + NO_GPS;
                    }
                    reCalLocTime(loc, true);
                    writeLocToFile(loc, status);
                    remainTime += timerPeriod;
                    logStr += " remainToNextSend(ms):" + remainTime;
                }
                Log.d(logTag, logStr);
            } else {
                Log.d(logTag, logStr);
            }
            timer.schedule(new MainTask(), remainTime);
            if (remainTime > timerPeriod) {
                Log.d(logTag, "Bug in remaining time!");
                AppUtils.instance.logStackTrace("startTimer");
            }
        }
    }

    private String toString(Bundle bundle) {
        String ret = bundle + " = {";
        if (bundle != null) {
            for (String key : bundle.keySet()) {
                ret += key + ":" + bundle.get(key) + ", ";
            }
            if (ret.endsWith(", ")) {
                ret = ret.substring(0, ret.length() - 2);
            }
        }
        return ret + "}";
    }

    public static String logForLoc(Location location, String stat) {
        if (location == null) {
            return "null, " + stat;
        }
        return location.getProvider() + "-" + StringUtils.merge(", ", milisToString(location.getTime()),
                location.getLatitude(), location.getLongitude(), location.getSpeed(), maxSpeed,
                location.getAccuracy(), stat);
    }

    public static String milisToString(long milis) {
        // use a shared format for use that same date conversion
        return DateUtils.formatDateToTimeStamp(new Date(milis));
    }

    private boolean isNoGPS(Location loc) {
        String reason = "";
        if (loc == null) {
            reason = "Location is null!";
        } else if (loc.getLatitude() == 0 || loc.getLongitude() == 0) {
            reason = "Empty location...";
        } else if (loc.getAccuracy() > trackingAccuracy) {
            reason = "Accuracy is too high!";
        } else if (loc.equals(mLastLocation) && System.currentTimeMillis() > (loc.getTime() + PREPARE_TIME * 2)) {
            reason = "Location is too old!";
        }
        if (reason.length() > 0) {
            Log.d(logTag, "There is no acceptable location: " + reason);
            return true;
        }
        return false;
    }

    private void sentInRealTime(String STAT, Location loc) {
        if (loc == null) {
            Log.d(logTag, "Can't send " + STAT + " with null location!");
            return;
        }
        loc.setTime(System.currentTimeMillis());
        uploadWithThread(loc, STAT + (isNoGPS(loc) ? "/" + NO_GPS : ""));
    }

    private String toXMLRowTag(Location location, String stat) {
        StringBuilder builder = new StringBuilder();
        try {
            Calendar calendar = Calendar.getInstance();
            int timezoneMinutes = (calendar.get(Calendar.ZONE_OFFSET) + calendar.get(Calendar.DST_OFFSET)) / 60000;
            float distance = 0;
            if (mLastLocation != null && location.getLatitude() != 0 && location.getLongitude() != 0) {
                distance = distanceTo(location, mLastLocation);
                if (distance == 0 && tempLoc != null) {
                    Log.d(logTag, "Using temporary location...Unbelievable!!!???");
                    Log.d(logTag, "Location changes: " + logForLoc(location, stat) + " --> " + logForLoc(tempLoc, stat));
                    location.set(tempLoc);
                    distance = distanceTo(location, mLastLocation);
                    tempLoc = null;
                }
            }
            String date = DateUtils.formatDateToTimeStamp(new Date(location.getTime()));
            builder.append("<row>");
            builder.append("<Date>");
            builder.append(date);
            builder.append("</Date>");
            builder.append("<Timezone>");
            builder.append(timezoneMinutes);
            builder.append("</Timezone>");
            builder.append("<timezonename>");
            builder.append(TimeZone.getDefault().getID());
            builder.append("</timezonename>");
            builder.append("<Accuracy>");
            builder.append(location.getAccuracy());
            builder.append("</Accuracy>");
            builder.append("<Altitude>");
            builder.append(location.getAltitude());
            builder.append("</Altitude>");
            builder.append("<Latitude>");
            builder.append(location.getLatitude());
            builder.append("</Latitude>");
            builder.append("<Longitude>");
            builder.append(location.getLongitude());
            builder.append("</Longitude>");
            builder.append("<Speed>");
            builder.append(location.getSpeed());
            builder.append("</Speed>");
            builder.append("<Bear>");
            builder.append(location.getBearing());
            builder.append("</Bear>");
            builder.append("<Distance>");
            builder.append(distance);
            builder.append("</Distance>");
            builder.append("<Status>");
            builder.append(stat);
            builder.append("</Status>");
            builder.append("</row>");
        } catch (Exception e) {
            e.printStackTrace();
        }
        return builder.toString();
    }

    private void writeLocToFile(Location location, String stat) {
        synchronized (this) {
            try {
                File file = new File(TRACKING_FILE_PATH);
                String row = toXMLRowTag(location, stat);
                KeyStoreCrypto crypto;
                File plainFile;
                if (KeyStoreCrypto.keyFileFlag) {
                    crypto = KeyStoreCrypto.getInstance();
                    plainFile = new File(TRACKING_FILE_PATH + ".decrypto");
                    crypto.decryptFileTo(file, plainFile);
                } else {
                    crypto = null;
                    plainFile = file;
                }
                BufferedWriter writer = new BufferedWriter(new FileWriter(plainFile, true));
                writer.write(row);
                writer.newLine();
                writer.flush();
                writer.close();
                Log.d(logTag, "Encrypted: " + (plainFile != file) + " - Saved tracking: " + row);
                if (plainFile != file) {
                    crypto.encryptFileTo(plainFile, file);
                    plainFile.delete();
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }

    private File createSendFile(String rows) {
        // keeps the time based file names unique
        try {
            Thread.sleep(1);
        } catch (InterruptedException e) {
            e.printStackTrace();
        }
        DateFormat format = new SimpleDateFormat("yyyy-MM-dd_HH-mm-ss-SSS'.xml'", Locale.US);
        File file = new File(TRACKING_PENDING_PATH + "/tracking_" + format.format(new Date()));
        if (file.exists()) {
            file.delete();
        }
        try {
            Writer writer = new FileWriter(file);
            Log.i(logTag, "getTrackingFileNew ~ " + rows);
            writer.append("<?xml version='1.0' ?><data>");
            writer.append(rows);
            writer.append("</data>");
            writer.flush();
            writer.close();
        } catch (IOException e) {
            e.printStackTrace();
        }
        return file;
    }

    private File getTrackingFile(Location location, String stat) {
        synchronized (this) {
            if (FileUtils.isExternalStorageMounted()) {
                File file = null;
                StringBuilder builder = new StringBuilder();
                try {
                    builder.append("<?xml version='1.0' ?><data>");
                    File trackingFile = new File(TRACKING_FILE_PATH);
                    if (trackingFile.exists()) {
                        FileInputStream stream = new FileInputStream(trackingFile);
                        InputStream input = KeyStoreCrypto.keyFileFlag
                                ? KeyStoreCrypto.getInstance().openDecryptStream(stream) : stream;
                        BufferedReader reader = new BufferedReader(new InputStreamReader(input));
                        String line;
                        while ((line = reader.readLine()) != null) {
                            builder.append(line);
                        }
                        reader.close();
                    }
                    if (location != null) {
                        builder.append(toXMLRowTag(location, stat));
                    }
                    builder.append("</data>");
                    file = new File(TRACKING_SEND_PATH);
                    if (file.exists()) {
                        file.delete();
                    }
                    Writer writer = new FileWriter(file);
                    Log.i(logTag, "getTrackingFile ~ " + builder.toString());
                    writer.append(builder);
                    writer.flush();
                    writer.close();
                } catch (IOException e) {
                    e.printStackTrace();
                }
                return file;
            }
            Log.d(logTag, "getTrackingFile - cannot perform this because of non-storage!");
        }
        return null;
    }

    private File[] getTrackingFileNew(Location location, String stat) {
        synchronized (this) {
            if (FileUtils.isExternalStorageMounted()) {
                File[] files = null;
                ArrayList<File> sendFiles = new ArrayList<>();
                StringBuilder builder = new StringBuilder();
                try {
                    File[] pendingFiles = new File(TRACKING_PENDING_PATH).listFiles();
                    int pendingCount = pendingFiles != null ? pendingFiles.length : 0;
                    File file = new File(TRACKING_FILE_PATH);
                    if (file.exists()) {
                        FileInputStream stream = new FileInputStream(file);
                        InputStream input = KeyStoreCrypto.keyFileFlag
                                ? KeyStoreCrypto.getInstance().openDecryptStream(stream) : stream;
                        BufferedReader reader = new BufferedReader(new InputStreamReader(input));
                        int lineCount = 0;
                        int fileCount = 0;
                        String line;
                        // split the stored rows into files of at most 100 lines
                        while ((line = reader.readLine()) != null) {
                            builder = builder.append(line);
                            if (++lineCount > 100) {
                                fileCount++;
                                Log.i(logTag, "getTrackingFileNew createSendFile: " + fileCount);
                                sendFiles.add(createSendFile(builder.toString()));
                                builder = new StringBuilder();
                                lineCount = 0;
                            }
                        }
                        if (lineCount <= 100) {
                            if (location != null) {
                                builder.append(toXMLRowTag(location, stat));
                            }
                            Log.i(logTag, "getTrackingFileNew createSendFile: " + (fileCount + 1));
                            sendFiles.add(createSendFile(builder.toString()));
                        }
                        reader.close();
                    } else {
                        Log.i(logTag, "getTrackingFileNew not exist file:" + TRACKING_FILE_PATH);
                        if (location != null) {
                            String row = toXMLRowTag(location, stat);
                            Log.i(logTag, "getTrackingFileNew createSendFile: " + 1);
                            sendFiles.add(createSendFile("" + row));
                        }
                    }
                    Log.i(logTag, "getTrackingFileNew sendTextList:" + sendFiles.size() + ", pending:" + pendingCount
                            + ", MAX_LINE: 100");
                    files = new File[sendFiles.size() + pendingCount];
                    if (file.exists() && !file.delete()) {
                        Log.e(logTag, "getTrackingFileNew delete error: " + file);
                    }
                    for (int i = 0; i < sendFiles.size(); i++) {
                        files[i] = sendFiles.get(i);
                    }
                    for (int i = 0; i < pendingCount; i++) {
                        files[sendFiles.size() + i] = pendingFiles[i];
                    }
                } catch (IOException e) {
                    e.printStackTrace();
                }
                for (int i = 0; i < files.length; i++) {
                    Log.i(logTag, "getTrackingFileNew file[" + i + "]" + files[i]);
                }
                return files;
            }
            Log.d(logTag, "getTrackingFileNew - cannot perform this because of non-storage!");
        }
        return null;
    }

    private void removeTrackingFiles() {
        synchronized (this) {
            new File(TRACKING_FILE_PATH).delete();
            File file = new File(TRACKING_SEND_PATH);
            if (!KeyStoreCrypto.keyFileFlag) {
                File logFile = new File(TRACKING_SEND_LOG);
                if (logFile.exists() && logFile.length() >= 1048576L) {
                    DateFormat format = new SimpleDateFormat("_yyyy-MM-dd_HH-mm-ss'.log'", Locale.US);
                    logFile.renameTo(new File(TRACKING_SEND_LOG.replace(".log", "") + format.format(new Date())));
                }
                try {
                    BufferedReader reader = new BufferedReader(new FileReader(file));
                    BufferedWriter writer = new BufferedWriter(new FileWriter(logFile, true));
                    writer.write("On " + milisToString(System.currentTimeMillis()) + " sent: ");
                    String line;
                    while ((line = reader.readLine()) != null) {
                        writer.write(line);
                        writer.newLine();
                    }
                    writer.newLine();
                    writer.flush();
                    writer.close();
                    reader.close();
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
            file.delete();
        }
    }

    private void removeTrackingFilesNew(File file) {
        synchronized (this) {
            if (!KeyStoreCrypto.keyFileFlag) {
                File logFile = new File(TRACKING_SEND_LOG);
                if (logFile.exists() && logFile.length() >= 1048576L) {
                    DateFormat format = new SimpleDateFormat("_yyyy-MM-dd_HH-mm-ss'.log'", Locale.US);
                    logFile.renameTo(new File(TRACKING_SEND_LOG.replace(".log", "") + format.format(new Date())));
                }
                try {
                    BufferedReader reader = new BufferedReader(new FileReader(file));
                    BufferedWriter writer = new BufferedWriter(new FileWriter(logFile, true));
                    writer.write("On " + milisToString(System.currentTimeMillis()) + " sent: ");
                    String line;
                    while ((line = reader.readLine()) != null) {
                        writer.write(line);
                        writer.newLine();
                    }
                    writer.newLine();
                    writer.flush();
                    writer.close();
                    reader.close();
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
            file.delete();
        }
    }

    private void uploadGPSTrackingDataNew(Location location, String stat) {
        Log.d(logTag, "uploadGPSTrackingDataNew: " + logForLoc(location, stat));
        boolean sent = false;
        try {
            sendToMonitor(location, stat);
            handle.removeCallbacks(retrySendData);
            if (AppUtils.instance.isNetworkAvailable(this)) {
                File[] files = getTrackingFileNew(location, stat);
                int sentCount = 0;
                if (files != null) {
                    for (int i = 0; i < files.length; i++) {
                        File file = files[i];
                        Log.i(logTag, "uploadGPSTrackingData[" + i + "]" + file);
                        if (file == null) {
                            Log.i(logTag, "uploadGPSTrackingDataNewService Task stop: no file: " + file);
                        } else if (file.length() == 0) {
                            Log.i(logTag, "uploadGPSTrackingData[" + i + "] delete due to empty: " + file.delete());
                        } else {
                            String url = AppUtils.getDataCenterUrl(this) + "/submissionGPS";
                            MultipartRequest request = new MultipartRequest(url);
                            "text/xml".substring(0, 4);
                            "text/xml".substring(5);
                            request.addFormField("id", AppUtils.instance.getDeviceID(this));
                            try {
                                request.addFilePart("xml_submission_file", file, "text/xml");
                            } catch (IOException e) {
                                e.printStackTrace();
                            }
                            request.addFormField("completed", "true");
                            request.addFormField("checksum", String.valueOf(file.length()));
                            request.readResponse(201);
                            int responseCode = request.responseCode;
                            Log.i(logTag, "uploadGPSTrackingDataNew Service Task Response code: " + responseCode);
                            if (responseCode == 201) {
                                Log.i(logTag, "uploadGPSTrackingDataNew Service Task Tracking sent sucessfully !!");
                                removeTrackingFilesNew(file);
                                sentCount++;
                            } else if (responseCode == 922) {
                                Log.i(logTag, "uploadGPSTrackingData[" + i + "] delete due to resp 922: " + file.delete());
                            }
                        }
                    }
                }
                // a missing file list fails here and is handled as a failed upload
                if (sentCount == files.length) {
                    sent = true;
                    new File(TRACKING_FILE_PATH).delete();
                }
            } else {
                Log.i(logTag, "uploadGPSTrackingDataNew Service Task stop: no internet connection !");
            }
        } catch (Error e) {
            Log.e(logTag, "uploadGPSTrackingDataNew Error: " + e.getMessage());
            e.printStackTrace();
        } catch (Exception e) {
            Log.e(logTag, "uploadGPSTrackingDataNew Exception: " + e.getMessage());
            e.printStackTrace();
        } finally {
            if (location == null) {
                try {
                    File[] files = getTrackingFileNew(location, stat);
                    if (files != null && files.length > 0) {
                        Log.d(logTag, "uploadGPSTrackingDataNew need to retry size: " + files.length);
                        handle.postDelayed(retrySendData, timerPeriod);
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }
            } else {
                if (!sent) {
                    writeLocToFile(location, stat + "/" + NO_CELL);
                    long curTime = System.currentTimeMillis();
                    long baseTime = (STOPPED.equals(stat) || BATTERY_LOW.equals(stat) || isServiceStarting(stat)
                            || stat != null && stat.contains("/RS") || START_MOVING.equals(stat) || SLEEP.equals(stat))
                            ? curTime : timeToSend;
                    long remainTime = baseTime + timerPeriod / 2 - curTime - 5000L;
                    Log.d(logTag, "uploadGPSTrackingDataNew remainTimeToRetry(ms): " + remainTime);
                    if (remainTime > 0) {
                        handle.postDelayed(retrySendData, remainTime);
                    }
                }
                if (stat != null && !stat.contains(BATTERY_LOW)) {
                    mLastLocation = location == stoppedLoc ? new Location(location) : location;
                    maxSpeed = 0.0F;
                }
                Log.d(logTag, "uploadGPSTrackingDataNew uploading = false Thread : " + Thread.currentThread().getId());
            }
        }
    }

    private void uploadWithThread(final Location loc, final String stat) {
        final String lTime = milisToString(System.currentTimeMillis());
        Log.d(logTag, "uploadWithThread START: " + lTime);
        synchronized (this) {
            Log.d(logTag, "uploadWithThread ENTER: " + lTime);

            if (DEBUG) {
                printStackTrace("uploadWithThread");
                Log.d(logTag, "uploadWithThread: " + logForLoc(loc, stat));
            }

            if (loc != null && !StringUtils.isNullOrEmpty(stat) && !stat.contains("/RS")) {
                if (isServiceStarting(stat)) {
                    changeStatus(EVAL);
                }else if(stat.contains(START_MOVING)){
                    changeStatus(MOVING);
                    mStartMovingLocation = loc;
                    mLastMovingLocation = loc;

                    long lastTripStartTime = System.currentTimeMillis();
                    Log.i("CommonUtils", "updateLastTripStartTimeVariable: " + lastTripStartTime);
                    SharedPreferences.Editor editor = getSharedPreferences("last_trip_variable_ref", Context.MODE_PRIVATE).edit();
                    editor.putLong("last_trip_start_time", lastTripStartTime);
                    editor.commit();
                    AppUtils.updateLastTripStartTime(this, 0L);
                    AppUtils.updateLastTripKilometers(this, 0.0);
                    AppUtils.updateLastTripMiles(this, 0.0);
                } else if(stat.contains(STOPPED)){
                    Log.d(logTag, "uploadWithThread: " + stat);
                    long lastTripEndTime = System.currentTimeMillis();
                    double lastTripKms = 0.0;
                    double lastTripMiles = 0.0;

                    double currentLastTripKms = getSharedPreferences("last_trip_variable_ref", Context.MODE_PRIVATE)
                            .getFloat("last_trip_kilometers", 0.0F);
                    lastTripKms  = currentLastTripKms;

                    if(mLastMovingLocation != null) {
                        float lastDistanceMeters = distanceTo(loc, mLastMovingLocation);
                        lastTripKms = currentLastTripKms + (lastDistanceMeters / 1000);
                    }
                    lastTripMiles = lastTripKms * 0.621371;

                    AppUtils.updateLastTripStartTime(this, lastTripEndTime);
                    AppUtils.updateLastTripKilometers(this, lastTripKms);
                    AppUtils.updateLastTripMiles(this, lastTripMiles);
                    mLastMovingLocation = loc;

                } else if(stat.contains(MOVING)) {
                    Log.d(logTag, "uploadWithThread: " + stat);
                    double lastTripKms = 0.0;
                    double currentLastTripKms = getSharedPreferences("last_trip_variable_ref", Context.MODE_PRIVATE)
                            .getFloat("last_trip_kilometers", 0.0F);
                    lastTripKms  = currentLastTripKms;

                    Log.d(logTag, "uploadWithThread: Current lastTripKms " +currentLastTripKms);

                    if(mLastMovingLocation != null) {
                        float lastDistanceMeters = distanceTo(loc, mLastMovingLocation);
                        lastTripKms = currentLastTripKms + (lastDistanceMeters / 1000);
                    }

                    Log.d(logTag, "uploadWithThread: New lastTripKms " +lastTripKms);

                    AppUtils.updateLastTripKilometers(this, lastTripKms);
                    AppUtils.updateLastTripMiles(this, lastTripKms * 0.621371);

                    mLastMovingLocation = loc;

                }
            }

            Thread t = new Thread(new Runnable() {
                @Override
                public void run() {
                    synchronized (TrackingService.this) {
                        boolean bRestartingStop = false;
                        if (stat != null && !stat.contains("/RS")) {
                            if (isServiceStarting(stat) || stat.contains(START_MOVING)) {
                                bRestartingStop = true;
                            }
                        }

                        if (stat == null || !stat.contains("/RS")) {
                            // save the status so a restarted service can recover it
                            SharedPreferences preferences = getSharedPreferences(SERVICE_RESTART_CHECK, Context.MODE_PRIVATE);
                            preferences.edit()
                                    .putString(TRACKING_LAST_STAT, status)
                                    .putLong(status, timeToSend)
                                    .putLong(STOPPED, timeToDetect)
                                .commit();
                        }

                        Log.d(logTag, "uploadWithThread uploadGPSTrackingDataNew: " + lTime);
                        while (uploading) {
                            Log.d(logTag, "uploadWithThread uploading = true. WAIT Thread : " + Thread.currentThread().getId());
                            try {
                                TrackingService.this.wait();
                            } catch (InterruptedException e) {
                                Thread.currentThread().interrupt();
                                e.printStackTrace();
                            }
                        }

                        uploading = true;
                        try {
                            uploadGPSTrackingDataNew(loc, stat);
                            if (bRestartingStop) {
                                restartStopDetection();
                            }
                        } catch (Exception ex) {
                            ex.printStackTrace();
                        }
                        Log.d(logTag, "uploadWithThread Set uploading = false. Notify Thread : " + Thread.currentThread().getId());
                        uploading = false;
                        TrackingService.this.notifyAll();
                    }
                }

            });
            t.setName("UploadingLocation");
            t.start();

        }
        Log.d(logTag, "uploadWithThread END: " + lTime);
    }

    public static boolean isInSleep(long[] infos) {

        boolean ret = false;
        long curTime = System.currentTimeMillis();

        List<Long[]> schedules = new ArrayList<Long[]>();
        schedules.add(new Long[] { curTime, 2L });
        schedules.add(new Long[] { infos[0], 1L });
        schedules.add(new Long[] { infos[1], 1L });
        schedules.add(new Long[] { infos[2], 0L });
        schedules.add(new Long[] { infos[3], 0L });

        // sort
        Collections.sort(schedules, new Comparator<Long[]>() {
            @Override
            public int compare(Long[] lhs, Long[] rhs) {
                return Long.compare(lhs[0], rhs[0]);
            }
        });

        boolean afterStart = false;
        StringBuffer sb = new StringBuffer();
        for (Long[] lvals : schedules) {
            sb.append("\n");
            if (lvals[1] == 0L) { // end
                sb.append(milisToString(lvals[0]));
                sb.append("//////////");
                afterStart = false;
            } else if (lvals[1] == 1L) { // start
                sb.append(milisToString(lvals[0]));
                sb.append("---------");
                afterStart = true;
            } else {
                if (afterStart==false) {
                    ret = true;
                } else {
                    ret = false;
                }
                sb.append("|now");
                sb.append(milisToString(lvals[0]));
                sb.append("|");
            }
        }
        Log.i(logTag, "isInSleep ret:" + ret + sb.toString());
        
        return ret;
    }

    private boolean hasNoAccuracyLoc() {
        Log.d(logTag, "hasNoAccuracyLoc" + " from:" + logForLoc(startDetectStoppedLoc, status) + ", to:" + logForLoc(stoppedLoc, status) + ", bad:" + logForLoc(skipBadLoc, status));
        return skipBadLoc != null && (startDetectStoppedLoc.getLatitude() == stoppedLoc.getLatitude()) && (startDetectStoppedLoc.getLongitude() == stoppedLoc.getLongitude());
    }
    
    private void setupScheduleForSleep(Schedule[] scheduleList) {
    	if ( TrackingSettings.isTrackOnSchedule(this) == false ) {
            Log.d(logTag, "setupScheduleForSleep return due to not track on schedule");
            
            return ;
        }

    	if (scheduleList == null) {
            SharedPreferences appPrefs = PreferenceManager.getDefaultSharedPreferences(this);

        	String scheduleStr = appPrefs.getString("tracking_schedule", null);

        	Log.d(logTag, "setupSchedules: " + scheduleStr);
            scheduleList = Schedule.parseAll(scheduleStr);
            if (scheduleList == null) {
            	return;
            }
    	}
        final Schedule[] schedules = scheduleList;
        final long [] infos = Schedule.getNearestSchedules(schedules);

        isInSleep(infos);

        Log.d(logTag, "setupScheduleForSleep - last track:" + milisToString(infos[0]) + " ~ next track:" + milisToString(infos[1])
                + " ~ last sleep:" + milisToString(infos[2]) + " ~ next sleep:" + milisToString(infos[3]));
        if (infos[0] < infos[2]) {
            Intent intent = new Intent(TrackingService.SLEEP_ACTION);
            sendBroadcast(intent);
            timerPeriod = 0;
        } else {
            long curTime = System.currentTimeMillis();
            if (curTime - infos[0] <= TrackingService.TIME_THRESHOLD * 1000) {
                changeStatus(TrackingService.WAKEUP);
            }

            if (infos[3] != 0) {
                Intent intent = new Intent(TrackingService.SLEEP_ACTION);
                PendingIntent pi = PendingIntent.getBroadcast(this, 0, intent, PendingIntent.FLAG_IMMUTABLE);
                AlarmManager alarmManager = (AlarmManager) getSystemService(ALARM_SERVICE);
                alarmManager.set(AlarmManager.RTC_WAKEUP, infos[3], pi);
                Log.d(logTag, "setupScheduleForSleep - set RTC_WAKEUP  infos: " + milisToString(infos[3]));
            } else {
                Log.d(logTag, "setupScheduleForSleep - there is no next sleep due to infos[3]: " + infos[3] + ", " + milisToString(infos[3]));
            }

            boolean isTodayLastTracking = infos[1] < infos[3];
            if (isTodayLastTracking) {
                Log.d(logTag, "last tracking is next to next tracking...");
                final long delay = 1000;
                handle.postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        long timeToWakeup = TrackingSettings.scheduleNextTracking(getApplicationContext(), schedules);
                        Log.d(logTag, "Tracking...Found next time to start new tracking: " + milisToString(timeToWakeup));
                    }
                }, infos[1] - curTime + delay);
            }
        }
    }

    @Override
    public void onDestroy() {
        Log.d(logTag, "onDestroy");

        if (timer != null) {
            timer.cancel();
            timer = null;
        }

        if(mLogcat!=null) {
        	Log.d("LogCat", "stopping ...");
        	mLogcat.running = false;
        }

        if (AppUtils.instance.isGarminDevice()) {
            if (garminLocationListener != null) {
                mLocationManager.removeUpdates(garminLocationListener);
            }
        }

        for (Runnable r : callbacks) {
            handle.removeCallbacks(r);
        }
        if(wakeLock!=null) {
        	wakeLock.release();
        	wakeLock = null;
        }
        unregisterReceiver(batStatReceiver);
        unregisterReceiver(scheduleChangeReceiver);
        unregisterReceiver(sleepReceiver);
        unregisterReceiver(airplaneReceiver);
       
        if(mGoogleApiClient!=null) {
        	mGoogleApiClient.disconnect();
        }
        trackingList.clear();
        // clear current stat when destroyed
        getSharedPreferences(SERVICE_RESTART_CHECK, Context.MODE_PRIVATE).edit().clear().commit();
        LocationServices.getFusedLocationProviderClient(this).removeLocationUpdates(mLocationCallback);
        String appName = SendLogService.class.getName();
        boolean isEnabled = AppUtils.instance.isServiceRunning(this, appName);
        if (isEnabled) {
            String title = getString(R.string.app_name) + getString(R.string.notification_remote_log_msg);
            Notification notification = AppUtils.instance.generateServiceNotification(this, title);
            NotificationManager manager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
            manager.notify(2, notification);
        }
    }

    @Override
    public void onStart(Intent intent, int startId) {
        Log.d(logTag, "onStart");
    }

    private void requestLocationUpdates() {
        if (null == mLocationManager) {
            mLocationManager = (LocationManager) getSystemService(Context.LOCATION_SERVICE);
        }
        String status = "NETWORK_PROVIDER:" + mLocationManager.isProviderEnabled(LocationManager.NETWORK_PROVIDER);
        status += " & GPS_PROVIDER:" + mLocationManager.isProviderEnabled(LocationManager.GPS_PROVIDER);
        Log.d(logTag, "requestLocationUpdates - " + status);

        try {
            if (AppUtils.instance.isGarminDevice()) {
                Log.d(logTag, "requestLocationUpdates for Garmin");
                garminLocationListener = new LocationListener() {
                    @Override
                    public void onLocationChanged(Location location) { TrackingService.this.onLocationChanged(location); }

                    @Override
                    public void onProviderDisabled(String provider) { TrackingService.this.onProviderDisabled(provider); }

                    @Override
                    public void onProviderEnabled(String provider) { TrackingService.this.onProviderEnabled(provider); }

                    @Override
                    public void onStatusChanged(String provider, int status, Bundle extras) { TrackingService.this.onStatusChanged(provider, status, extras); }
                };
                mLocationManager.requestLocationUpdates(LocationManager.NETWORK_PROVIDER, 0, 10, garminLocationListener);
                mLocationManager.requestLocationUpdates(LocationManager.GPS_PROVIDER, 0, 10, garminLocationListener);
            }
        } catch (IllegalArgumentException ex) {
            Log.d(logTag, "This device may not have provider...", ex);
        }
    }

    LocationListener garminLocationListener;

    private void initialize() {
        uploading = false;
        movingDetectionStep = -1;
        totalDistance = 0;

        mLocationManager = (LocationManager) getSystemService(LOCATION_SERVICE);
        stoppedLoc = getLastKnownLocation();
        SharedPreferences appPrefs = PreferenceManager.getDefaultSharedPreferences(this);
        trackingAccuracy = appPrefs.getInt("tracking_accuracy", DEF_ACCURACY);

        changeStatus(APP_START);
        handle = new TrackingHandler();
        IntentFilter ifilter = new IntentFilter(Intent.ACTION_BATTERY_CHANGED);
        Intent batteryChangeStat = registerReceiver(null, ifilter, Context.RECEIVER_EXPORTED);
        if (getBatteryPercent(batteryChangeStat) <= 15) {
            batStatAction = 1;
            handle.postDelayed(lowBatteryDetection, BATTERY_DETECT_TIME);
        }
        eventDetected = false;

        SharedPreferences appSharedPrefs = PreferenceManager.getDefaultSharedPreferences(this);
        String strTime = appSharedPrefs.getString("tracking", "0");
        if (strTime.equals("120")) {
            strTime = "180";
        }
        int iTemp = Integer.valueOf(strTime);
        int ifirstTimerPeriod = iTemp * 1000; 
        timerPeriod = ifirstTimerPeriod;
        timer = new Timer();
        if(trackingList == null) {
            trackingList = new ArrayList<Location>(10);
        }

        forceSendData = new Runnable() {
            @Override
            public void run() {
                boolean noGPS = isNoGPS(mLocation);
                if (mLocation == null) {
                    mLocation = getLastKnownLocation();
                    Log.d(logTag, "forceSendData - current location is null, use last known: " + logForLoc(mLocation, status));
                }
                if (noGPS) {
                    mLocation.removeSpeed();
                    mLocation.removeBearing();
                }
                reCalLocTime(mLocation, true);
                uploadWithThread(mLocation, status + (noGPS ? "/" + NO_GPS : ""));
                startTimer();

            }
        };

        retrySendData = new Runnable() {
            @Override
            public void run() {
                uploadWithThread(null, null);
            }
        };

        stoppedDetection = new Runnable() {
            @Override
            public void run() {
                if (!status.contains(EVAL) && (mRedetectionCount < MAX_COUNT_REDETECTION) && hasNoAccuracyLoc()) {
                    Log.d(logTag, "Stopped detected! -> Re-detecting due to no accuracy location ! count:" + mRedetectionCount);
                    restartStopDetection();
                    mRedetectionCount++;
                    return;
                } else {
                    skipBadLoc = null;
                    mRedetectionCount = 0;
                }
                Log.d(logTag, "Stopped detected! count:" + mRedetectionCount);
                eventDetected = true;
                handle.removeCallbacks(forceSendData);
                handle.removeCallbacks(retrySendData);
                changeStatus(STOPPED);
                if (timer != null) {
                    timer.cancel();
                    timer = null;
                }
                Log.d(logTag, "Stopped detected! startDetectStoppedLoc:" + startDetectStoppedLoc);
                if (bContainsNoMovingLoc && !hasNoAccuracyLoc() && startDetectStoppedLoc != null) {
                    Log.d(logTag, "Stopped detected contains No-Moving-Location: revert stoppedLoc <- startDetectStoppedLoc");
                    stoppedLoc = startDetectStoppedLoc;
                }

                Location loc = stoppedLoc;
                boolean isNoGPS = (isNoGPS(loc));
                if (loc.hasSpeed() || loc.hasBearing()) {
                    loc.removeSpeed();
                    loc.removeBearing();
                }
                long stopTime = timeToDetect + STOPPED_DETECT_TIME;
                long timeFirst2Send = timeToSend;
                if (stopTime <= timeFirst2Send) {
                    stopTime = timeFirst2Send + 1000;
                }
                if (DEBUG) {
                    Log.d(logTag, "stoppedDetection ~ locTime:" + milisToString(loc.getTime()) + " - timeToSend:" + milisToString(timeFirst2Send)
                            + " - timeToDetect:" + milisToString(timeToDetect) + " - stoppedTime:" + milisToString(stopTime));
                }
                loc.setTime(stopTime);

                startGetLoc = 0;
                timeToSend = 0;
                movingDetectionStep = -1;
                totalDistance = 0;
                uploadWithThread(loc, status + (isNoGPS ? "/" + NO_GPS : ""));
            }


        };

        resetMovedDetection = new Runnable() {
            @Override
            public void run() {
                movingDetectionStep = -1;
                totalDistance = 0;
            }
        };

        lowBatteryDetection = new Runnable() {
            @Override
            public void run() {
                detectBatteryLow(mLocation);
            }
        };

        batStatReceiver = new BroadcastReceiver() {

            @Override
            public void onReceive(Context context, Intent intent) {
                String action = intent.getAction();
                float batLevel = 0;
                Log.d(logTag, "batStatReceiver - action : " + action);
                if (Intent.ACTION_BATTERY_OKAY.equals(action)) {
                    batStatAction = 0;
                } else if (Intent.ACTION_BATTERY_LOW.equals(action)) {
                    batLevel = getBatteryPercent(intent);
                    Log.d(logTag, String.format("batStatReceiver - batStatAction:%d percent:%f", batStatAction, batLevel));
                    if (batStatAction > 0) {
                        return;
                    }
                    batStatAction = 1;
                    handle.postDelayed(lowBatteryDetection, BATTERY_DETECT_TIME);
                }
            }
        };

        scheduleChangeReceiver = new BroadcastReceiver() {

            @Override
            public void onReceive(Context context, Intent intent) {
                setupScheduleForSleep(null);
            }
            
        };
        
        sleepReceiver = new BroadcastReceiver() {

            @Override
            public void onReceive(Context context, Intent intent) {
                SharedPreferences appPrefs = PreferenceManager.getDefaultSharedPreferences(getApplicationContext());
                if ( TrackingSettings.isTrackOnSchedule(context) == false ) {
                    Log.d(logTag, "sleepReceiver return due to not track on schedule");
                    
                    return ;
                }
                String scheduleStr =  appPrefs.getString("tracking_schedule", null);
                Schedule[] schedules = Schedule.parseAll(scheduleStr);
                if (schedules == null) {
                    Log.d(logTag, "Cannot setup for next start!");
                } else {
                    long timeToWakeup = TrackingSettings.scheduleNextTracking(getApplicationContext(), schedules);
                    Log.d(logTag, "Sleeped! Next time to start new tracking: " + milisToString(timeToWakeup));
                    if (!isServiceStarting(status)) {
                        sentInRealTime(SLEEP, mLocation);
                    }
                    stopSelf();
                }
            }
        };
        
        airplaneReceiver = new BroadcastReceiver () {

            @Override
            public void onReceive(Context context, Intent intent) {
                boolean isAirplaneModeOn = intent.getBooleanExtra("state", false);
                if (isAirplaneModeOn) {
                    sentInRealTime(AIRPLANE_ON, mLocation);
                }
            }
            
        };
        callbacks = new Runnable[] { forceSendData, retrySendData, stoppedDetection, resetMovedDetection, lowBatteryDetection };

    }

    private void sendToMonitor(Location loc, String status) {

        synchronized (TrackingService.trackingList) {
        	
            if(loc!=null) {
                  while(trackingList.size() >= 10)
                      trackingList.remove(0);

                  loc = new Location(loc);
                  Bundle bundle = loc.getExtras(); //bundle may overwritten, create new
                  if(bundle == null) {
                	  bundle = new Bundle();
                	  loc.setExtras(bundle);
                  }
                  if (status != null) {
                      status = status.replace(TrackingService.APP_START, "AS");
                      status = status.replace(TrackingService.BATTERY_LOW, "BL");
                      status = status.replace(TrackingService.START_MOVING, "SMov");
                      status = status.replace(WAKEUP, "WkUp");
                      status = status.replace(STOPPED, "Stp");
                      status = status.replace(EVAL, "E");
                      status = status.replace(SLEEP, "SL");
                      status = status.replace(MOVING, "Mov");
                  }
                  bundle.putString("STATUS", status);
                  bundle.putFloat("MAX_SPEED", TrackingService.maxSpeed);
            

                  TrackingService.trackingList.add(loc);

                  // send to Monitor
                  Intent intent = new Intent("GPSMonitor");
                  intent.putExtra("GPSMonitor", loc);
                  sendBroadcast(intent);
            }            
        }
    }

    public void onLocationChanged(Location location) {
        if (location.getAccuracy() <= 0.0 || location.getAccuracy() > trackingAccuracy) {
            Log.d(logTag, "Skipped location: " + logForLoc(location, status));
            skipBadLoc = new Location(location);
            return;
        }
        if (mRedetectionCount == 0) {
            skipBadLoc = null;
        }
        Log.d(logTag, "onLocationChanged raw: " + logForLoc(location, status));

        long locTime = location.getTime();
        long curTime = System.currentTimeMillis();
        if (curTime > (locTime + PREPARE_TIME)) {
            Log.d(logTag, "Data is too old (May be wrong timezone) - current:" + DateUtils.formatDateToTimeStamp(new Date(curTime)) + " locTime:"
                    + DateUtils.formatDateToTimeStamp(new Date(locTime)) + ".");
            location.setTime(curTime);
            if (DEBUG) {
                Log.d(logTag, "onLocationChanged time changed: " + logForLoc(location, status));
            }
            locTime = curTime;
        }

        // check for requiring casting stopped message with last location
        if (mLastLocation != null && mLastLocation.getLongitude() == 0 && mLastLocation.getLatitude() == 0) {
           mLastLocation = location;

            Log.d(logTag, "onLocationChanged re-new last location: " + logForLoc(location, status));
            // resend with prior status
            if (status.contains(STOPPED)) {
                Log.d(logTag, "onLocationChanged upload last location with STOPPED status");
                // only send when status are STOPPED
                uploadWithThread(location, status);
            }
        }

        calculateBearAndSpeed(location);
        if (DEBUG) {
            Log.d(logTag, "onLocationChanged bear/speed changed: " + logForLoc(location, status));
        }

        if (maxSpeed < location.getSpeed()) {
            maxSpeed = location.getSpeed();
            Log.d(logTag, "Max speed change: " + maxSpeed + " ~ " + maxSpeed * 3.6);
        }

        long diffTime = Math.abs((locTime - startGetLoc - PREPARE_TIME)) / 1000;
        if ((diffTime) <= TIME_THRESHOLD) {
            startGetLoc = 0;
            handle.removeCallbacks(forceSendData);

            if (mLastLocation != null) {
                float distance = distanceTo(location, mLastLocation);
                if ( distance < MIN_DISTANCE) {
                    // Replace using last location
                    location.setLatitude(mLastLocation.getLatitude());
                    location.setLongitude(mLastLocation.getLongitude());
                }
            }

            if (DEBUG) {
                Log.d(logTag, "onLocationChanged diffTime <= TIME_THRESHOLD: " + logForLoc(location, status));
            }
            mLocation = location;
            reCalLocTime(location, false);
            uploadWithThread(location, status);
            startTimer();
            return;
        }

        Log.d(logTag, "onLocationChanged: " + logForLoc(location, status));

        if (startDetectStoppedLoc != null && startDetectStoppedLoc.getAccuracy() > trackingAccuracy && status.contains(EVAL)) {
            Log.d(logTag, "onLocationChanged: SET startDetectStoppedLoc " + logForLoc(location, status) + " due to accuracy");
            startDetectStoppedLoc.set(location);
        }

        stoppedLoc.set(location);
        detectBatteryLow(location);
        detectStartStopEvent(location);

        if (!status.contains(STOPPED)) {
            // keep the current location while it is recent and not less accurate
            if (mLocation != null
                    && (mLocation.getProvider().equals(location.getProvider()) || !"gps".equals(location.getProvider()))
                    && locTime - mLocation.getTime() <= 20000
                    && !(location.getAccuracy() < mLocation.getAccuracy())) {
                return;
            }
        }
        mLocation = location;
    }

    public void onProviderDisabled(String provider) {
        final boolean isLocationDisabled = !mLocationManager.isProviderEnabled(LocationManager.GPS_PROVIDER) && !mLocationManager.isProviderEnabled(LocationManager.NETWORK_PROVIDER);
        Log.d(logTag, "onProviderDisabled: " + provider + " ~ " + isLocationDisabled);
        if(isLocationDisabled && !locOffStatSent){
        	sentInRealTime(LOC_OFF, mLocation);
        	locOffStatSent = true;
        }
    }

    public void onProviderEnabled(String provider) {
        Log.i(logTag, "onProviderEnabled: " + provider);
        if(locOffStatSent) {
        	locOffStatSent = false;
        }
    }

    public void onStatusChanged(String provider, int status, Bundle extras) {
        Log.d(logTag, "onStatusChanged: " + provider + ", status: " + status + ", " + "extras: " + toString(extras));
    }

    public float distanceTo(Location loc1, Location loc2) {
        if ( (loc1.getLongitude()==0 && loc1.getLatitude()==0 ) || (loc2.getLongitude()==0 && loc2.getLatitude()==0) ) {
            Log.i(logTag, "distanceTo = 0 due to loc1:" + logForLoc(loc1, "") + ", loc2:" + logForLoc(loc2, ""));
            return 0;
        } else {
            return loc1.distanceTo(loc2);
        }
    }

    public static List<Location> getTrackingList() {
        synchronized (trackingList) {
            return trackingList;
        }
    }

    public void startLocationUpdates() {
        Log.d(logTag, "startLocationUpdates");

        mLocationRequest = new LocationRequest();
        mLocationRequest.setPriority(LocationRequest.PRIORITY_HIGH_ACCURACY);
        mLocationRequest.setInterval(UPDATE_INTERVAL);
        mLocationRequest.setFastestInterval(FASTEST_INTERVAL);
        LocationSettingsRequest.Builder builder = new LocationSettingsRequest.Builder();
        builder.addLocationRequest(mLocationRequest);
        LocationSettingsRequest settingsSpec = builder.build();
        // check the location settings
        LocationServices.getSettingsClient(this).checkLocationSettings(settingsSpec);
        LocationServices.getFusedLocationProviderClient(this).requestLocationUpdates(mLocationRequest, mLocationCallback, Looper.myLooper());
    }
}
