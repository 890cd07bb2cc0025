/*
 * Captures a location fix and returns it to the caller as "latitude longitude altitude accuracy"
 * under LOCATION_RESULT. onResume starts updates from whichever of the GPS and network providers
 * are enabled, shows a progress dialog and starts a 180-second timeout. Each onLocationChanged
 * cancels that timer and either returns the fix when its accuracy meets maxError or keeps
 * refining, later revealing Capture and Wait buttons. With no provider enabled, or when one is
 * disabled, a dialog offers a last known fix, falling back to the values each returnLocationResult
 * saved in the LocationPrefsFile preferences. The dialog on screen is tracked in currentDialog
 * across pause, resume and recreation.
 */
package org.raltalor.collect.android.activities;

import android.Manifest;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.location.LocationProvider;
import android.os.Bundle;
import android.os.CountDownTimer;
import android.os.Handler;
import android.util.Log;
import android.view.KeyEvent;
import android.view.View;
import android.widget.TextView;

import androidx.core.content.ContextCompat;

import com.renvorio.doforms.android.R;
import com.renvorio.doforms.android.activities.DoFormsBaseActivity;
import com.renvorio.doforms.android.utilities.AppUtils;

/**
 * Responsible for displaying and capturing GPS location.
 */
public class GeoPointActivity extends DoFormsBaseActivity implements
        LocationListener {

    /**
     * Result code sent back with every returned location.
     */
    private final static int defaultCode = RESULT_OK;

    public LocationManager locationManager;
    public Location lastLocation;
    /**
     * Accuracy limit, compared with Location.getAccuracy in metres, taken from the "maximum_error"
     * extra. A value of 0 means onLocationChanged never accepts a fix on its own, and negative
     * values are reset to 100.
     */
    public double maxError = 100;
    /**
     * Seconds to wait before the Capture and Wait buttons appear while refining, taken from the
     * "seconds_promt_user" extra.
     */
    public int promptSeconds = 5;
    public CountDownTimer timer;
    public AlertDialog gpsUnavailableDialog;
    public AlertDialog gpsProblemDialog;
    public ProgressDialog progressDialog;
    
    /**
     * Id of the dialog that startLocationUpdates shows next. It is saved in onSaveInstanceState
     * and restored in onCreate.
     */
    public int currentDialog = 0;

    private final static int PROGRESS_DIALOG = 1;
    private final static int GPS_PROBLEM_DIALOG = 2;
    private final static int GPS_UNAVAILABLE_DIALOG = 3;

    /**
     * Request code matched in onRequestPermissionsResult.
     */
    private final static int PERMISSIONS_REQUEST_LOCATION = 456;

    @Override
	public final void onCreate(Bundle savedInstanceState) {
    	Log.i("GeoPointActivity", "onCreate");
        super.onCreate(savedInstanceState);

        AppUtils.setActivityContentView(this, R.layout.empty_layout);
        AppUtils.setTitleText(this, this.getString(R.string.get_location));

        locationManager = (LocationManager) getSystemService(Context.LOCATION_SERVICE);

        // A timer handed over by onRetainNonConfigurationInstance still calls back into the old
        // activity, so it is cancelled and a new one is built.
        timer = (CountDownTimer) getLastNonConfigurationInstance();
        if (timer != null) {
            timer.cancel();
            timer = null;
        }
        if (timer == null) {
            // A timeout of 180000 ms ticking every 1000 ms. Only onFinish acts, swapping the
            // progress dialog for the problem dialog so the user can keep waiting or cancel.
            timer = new CountDownTimer(180000, 1000) {

                public void onTick(long millisUntilFinished) {
                    // do nothing
                }

                public void onFinish() {
                    removeDialog(PROGRESS_DIALOG);
                    showDialog(GPS_PROBLEM_DIALOG);
                }
            };
        }
        // After recreation the dialog shown before is restored. A fresh start begins with the
        // progress dialog.
        if (savedInstanceState != null) {
            currentDialog = savedInstanceState.getInt("key current dialog");
        } else {
        	currentDialog = PROGRESS_DIALOG;
        }
        Log.i("GeoPointActivity", "onCreate mCurrentDlg " + currentDialog);
        AppUtils.setTitleBarOption(this, false);

        if (getIntent() != null) {
            // For example, an extra of -5 becomes 100, and a missing extra also gives 100.
            maxError = getIntent().getDoubleExtra("maximum_error", 100);
            if (maxError < 0) {
                maxError = 100; // backout to sensible default... invalid value.
            }

            Bundle b = getIntent().getExtras();
            // The extra may arrive as an Integer or a Double. A Double such as 7.9 is truncated to
            // 7 seconds, and any other type or a missing extra keeps 5.
            if (b != null && b.get("seconds_promt_user") instanceof Integer) {
                promptSeconds = getIntent().getIntExtra("seconds_promt_user", 5);
            } else if (b != null && b.get("seconds_promt_user") instanceof Double) {
                promptSeconds = (int) (getIntent().getDoubleExtra("seconds_promt_user", 5));
            }
            if (promptSeconds < 0) {
                promptSeconds = 5; // backout to sensible default... invalid value.
            }
        }
    }

    public final DialogInterface.OnKeyListener keyListener = new DialogInterface.OnKeyListener() {

        @Override
        public boolean onKey(DialogInterface dialog, int keyCode, KeyEvent event) {
            // disables search key and keeps search dialog from popping up repeatedly.
            if (keyCode == KeyEvent.KEYCODE_SEARCH) {
                // Returning true consumes the key, while false leaves other keys to the dialog's
                // default handling.
                return true;
            } else {
                return false;
            }
        }
    };

    @Override
	public final Dialog onCreateDialog(int id) {
        DialogInterface.OnClickListener ocl;
        switch (id) {
            case PROGRESS_DIALOG:

                progressDialog = new ProgressDialog(this);
                DialogInterface.OnClickListener loadingButtonListener =
                        new DialogInterface.OnClickListener() {
                            // Capture (positive): with a fix whose accuracy is at or below a
                            // positive maxError the activity only finishes; any other fix is sent
                            // through returnLocationResult; with no fix it finishes. Cancel
                            // (neutral) finishes.
                            public void onClick(DialogInterface dialog, int which) {
                                if (which == DialogInterface.BUTTON_POSITIVE) {
                                	if (lastLocation != null) {
                                        if (maxError > 0 && lastLocation.getAccuracy() <= maxError) {
                                        	finish();
                                        } else {
                                        	returnLocationResult();
                                        }
                                    } else {
                                    	finish();
                                    }
                                } else if (which == DialogInterface.BUTTON_NEUTRAL) {
                                    finish();
                                }
                            }
                        };
                // Not cancelable, so the back key can't dismiss it; only the buttons and the
                // location callbacks end it.
                progressDialog.setCancelable(false);
                progressDialog.setIndeterminate(true);
                progressDialog.setTitle(getString(R.string.capturing_location));
                progressDialog.setMessage(getString(R.string.gps_wait_msg));
                progressDialog.setButton(Dialog.BUTTON_POSITIVE,
                        this.getString(R.string.capture),
                        loadingButtonListener);

                // the wait button has no listener; it is shown once the prompt delay has passed.
                progressDialog.setButton(Dialog.BUTTON_NEGATIVE, this.getString(R.string.gps_wait), (DialogInterface.OnClickListener) null);
                
                progressDialog.setButton(Dialog.BUTTON_NEUTRAL, this.getString(R.string.cancel), loadingButtonListener);
                progressDialog.setOnKeyListener(keyListener);
                // The buttons exist only once the dialog is shown, so they are hidden here and
                // revealed later by onLocationChanged after promptSeconds. Replacing the Wait
                // button view's click listener means a tap only hides both buttons again instead
                // of dismissing the dialog.
                progressDialog.setOnShowListener(new DialogInterface.OnShowListener() {
                  @Override
                  public void onShow(DialogInterface dialog) {
                      progressDialog.getButton(Dialog.BUTTON_POSITIVE).setVisibility(View.GONE);
                      progressDialog.getButton(Dialog.BUTTON_NEGATIVE).setVisibility(View.GONE);                      
                      progressDialog.getButton(Dialog.BUTTON_NEGATIVE)
                      		.setOnClickListener(new View.OnClickListener() {
                      				@Override
                      				public void onClick(View v) {
                      					progressDialog.getButton(Dialog.BUTTON_POSITIVE).setVisibility(View.GONE);
                      					progressDialog.getButton(Dialog.BUTTON_NEGATIVE).setVisibility(View.GONE);
                      				}
                      			});
                  }
                });
                return progressDialog;
            case GPS_PROBLEM_DIALOG:
                // Shown when the timeout finishes. Continue brings back the progress dialog and
                // restarts the timer, and Cancel finishes.
                gpsProblemDialog = new AlertDialog.Builder(this).create();
                
                View vTitle = View.inflate(this, R.layout.form_update_title, null);
                ((TextView) vTitle.findViewById(R.id.text)).setText(getString(R.string.gps_problem_msg));
                gpsProblemDialog.setCustomTitle(vTitle);

                ocl = new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int which) {
                        if (which == DialogInterface.BUTTON_POSITIVE) {
                            dialog.dismiss();
                            showDialog(PROGRESS_DIALOG);
                            // restart the timeout
                            if (timer != null) {
                                // Restarting the same CountDownTimer gives another full 180
                                // seconds.
                                timer.start();
                            }

                        } else if (which == DialogInterface.BUTTON_NEGATIVE) {
                            finish();
                        }
                    }
                };
                gpsProblemDialog.setCancelable(false);
                gpsProblemDialog.setButton(DialogInterface.BUTTON_POSITIVE,
                        this.getString(R.string.gps_continue), ocl);
                gpsProblemDialog.setButton(DialogInterface.BUTTON_NEGATIVE,
                        this.getString(R.string.cancel), ocl);
                gpsProblemDialog.setOnKeyListener(keyListener);
                return gpsProblemDialog;
            case GPS_UNAVAILABLE_DIALOG:
                // Offered when no provider is enabled or one is disabled, letting the user accept
                // a last known fix or cancel.
                gpsUnavailableDialog = new AlertDialog.Builder(this).create();
                gpsUnavailableDialog.setTitle(getString(R.string.gps_not_available));
                gpsUnavailableDialog.setMessage(getString(R.string.use_last_location_msg));

                ocl = new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int which) {
                        if (which == DialogInterface.BUTTON_POSITIVE) {
                            // Takes the first provider whose last known location is non-null. A
                            // provider that throws SecurityException is logged and the loop moves
                            // on to the next one.
                            LocationManager lm = (LocationManager) getSystemService(Context.LOCATION_SERVICE);
                            java.util.List<String> providers = lm.getAllProviders();
                            for (String provider : providers) {
                                try {
                                    if (lm.getLastKnownLocation(provider) != null) {
                                    	lastLocation = lm.getLastKnownLocation(provider);
                                        break;
                                    }
                                } catch (SecurityException e) {
                                    e.printStackTrace();
                                }
                            }
                            // With no provider fix, a Location is rebuilt from the strings saved
                            // by returnLocationResult. Missing keys read as "0", so an empty store
                            // gives accuracy 0, which fails the check below and leaves only
                            // finish.
                            if (lastLocation == null) {
                                SharedPreferences sharedpreferences = getSharedPreferences("LocationPrefsFile", Context.MODE_PRIVATE);
                                //recovering last known location
                                lastLocation = new Location("gps");
                                lastLocation.setAccuracy(new Float(sharedpreferences.getString("lastAccuracy", "0")).floatValue());
                                lastLocation.setAltitude(new Double(sharedpreferences.getString("lastAltitute", "0")).doubleValue());
                                lastLocation.setLatitude(new Double(sharedpreferences.getString("lastLatitude", "0")).doubleValue());
                                lastLocation.setLongitude(new Double(sharedpreferences.getString("lastLongitude", "0")).doubleValue());
                                // Only a fix with a positive accuracy is returned, whether it is
                                // inside or outside the limit.
                                if (lastLocation.getAccuracy() > 0) {
                                	
                                	if (lastLocation != null) {
                                        returnLocationResult();
                                    } else {
                                    	finish();
                                    }  
                                }
                            } else if (lastLocation.getAccuracy() > 0) {
                            	if (lastLocation != null) {
                                    returnLocationResult();
                                } else {
                                	finish();
                                }  
                            }
                            finish();
                        } else if (which == DialogInterface.BUTTON_NEGATIVE) {
                            // Cancel clears any fix before finishing.
                            lastLocation = null;
                            finish();
                        }
                    }
                };
                gpsUnavailableDialog.setCancelable(false);
                gpsUnavailableDialog.setButton(DialogInterface.BUTTON_POSITIVE,
                        this.getString(R.string.ok), ocl);
                gpsUnavailableDialog.setButton(DialogInterface.BUTTON_NEGATIVE,
                        this.getString(R.string.cancel), ocl);
                gpsUnavailableDialog.setOnKeyListener(keyListener);
                return gpsUnavailableDialog;
        }
        return null;
    }
    
	/**
	 * Registers this activity with each enabled provider among GPS and network, with a minimum
	 * time and distance of 0 so every new fix is delivered. When neither provider is enabled,
	 * currentDialog switches to the unavailable dialog. In every case the chosen dialog is shown
	 * and the timeout started. A missing permission surfaces as a SecurityException, which the
	 * callers handle.
	 */
	public final void startLocationUpdates() {
		if (locationManager != null){
			 if ((locationManager.isProviderEnabled(LocationManager.GPS_PROVIDER)) && 
					 (locationManager.isProviderEnabled(LocationManager.NETWORK_PROVIDER))){
				 	Log.i("GeoPointActivity", "onResume GPS_PROVIDER & NETWORK_PROVIDER");
		        	locationManager.requestLocationUpdates(LocationManager.GPS_PROVIDER, 0, 0, this);
		        	locationManager.requestLocationUpdates(LocationManager.NETWORK_PROVIDER, 0, 0, this);
		        } else {
		        	if (locationManager.isProviderEnabled(LocationManager.GPS_PROVIDER)){
		        		Log.i("GeoPointActivity", "onResume GPS_PROVIDER ");
			        	locationManager.requestLocationUpdates(LocationManager.GPS_PROVIDER, 0, 0, this);
		        	} else if (locationManager.isProviderEnabled(LocationManager.NETWORK_PROVIDER)){
		        		Log.i("GeoPointActivity", "onResume NETWORK_PROVIDER ");
			        	locationManager.requestLocationUpdates(LocationManager.NETWORK_PROVIDER, 0, 0, this);
		        	}  else {
		        		Log.i("GeoPointActivity", "onResume GPS_PROVIDER & NETWORK_PROVIDER disabled !");
		        		currentDialog = GPS_UNAVAILABLE_DIALOG;
		        	}
		        }
			 showDialog(currentDialog);
			 if (timer != null) {
		            timer.start();
		        }
		 }
	}
	
	/**
	 * Encodes the fix as four space-separated numbers. For example, latitude 51.5, longitude
	 * -0.12, altitude 35 and accuracy 8 give "51.5 -0.12 35.0 8.0". Each value is also saved as a
	 * string in LocationPrefsFile so the unavailable dialog can fall back to it later. The
	 * activity finishes whether or not there was a fix.
	 */
	public final void returnLocationResult(){
		if (lastLocation != null) {
        	// The extras are added to the launching intent itself, which is then sent back as the
        	// result.
        	Intent intent = getIntent();
	        intent.putExtra("LOCATION_RESULT",
	                            lastLocation.getLatitude() + " "
	                                    + lastLocation.getLongitude()+ " "
	                                    + lastLocation.getAltitude()+ " "
										+ lastLocation.getAccuracy());
	        intent.putExtra("LOCATION_CHECK_MIN", false);
            setResult(defaultCode, intent);
            SharedPreferences.Editor editor = getSharedPreferences("LocationPrefsFile", Context.MODE_PRIVATE).edit();
            //storing last known location
            Log.i("GeoPointActivity", "LOCATION_RESULT" + lastLocation.getLatitude() + " "
            							+ lastLocation.getLongitude()+ " "
            							+ lastLocation.getAltitude()+ " "
            							+ lastLocation.getAccuracy());
            editor.putString("lastAccuracy", Float.toString(lastLocation.getAccuracy()));
            editor.putString("lastAltitute", Double.toString(lastLocation.getAltitude()));
            editor.putString("lastLatitude", Double.toString(lastLocation.getLatitude()));
            editor.putString("lastLongitude", Double.toString(lastLocation.getLongitude()));
            // commit writes synchronously, so the saved fix is on disk before finish runs.
            editor.commit();
        }
		finish();
	}

    @Override
	public final void onDestroy() {
    	Log.i("GeoPointActivity", "onDestroy");
    	// Stops a pending timeout from showing a dialog on a destroyed activity.
    	if (timer != null) {
    		timer.cancel();
        }
        timer = null;
	      super.onDestroy();
	 }

    @SuppressWarnings("deprecation")
	@Override
    public final Object onRetainNonConfigurationInstance() {
    	Log.i("GeoPointActivity", "onRetainNonConfigurationInstance");
        return timer;
    }

    @Override
    public final void onLocationChanged(Location location) {
    	Log.i("GeoPointActivity", "onLocationChanged: accuracy = " + location.getAccuracy() + ", mGpsMaxError = " + maxError);
        try {
        	if (timer != null) {
        		timer.cancel();
            }
            lastLocation = location;
            if (progressDialog != null) {
                progressDialog.setMessage(getString(R.string.location_accuracy, String.format("%.1f", lastLocation.getAccuracy())));
            }
            if (maxError != 0.0d && !(maxError > 0 && lastLocation.getAccuracy() > maxError)) {
            	returnLocationResult();                
            } else {    	 
                if (progressDialog != null){
                    progressDialog.setTitle(getString(R.string.refining_location));
                    // Each refining fix posts another delayed reveal, and the try catches an
                    // exception thrown when a button can't be fetched.
                    Handler mHandler = new Handler();
                    final Runnable mRunnable = new Runnable() {
                        @Override
                        public void run() {
                            try {
                                progressDialog.getButton(Dialog.BUTTON_POSITIVE).setVisibility(View.VISIBLE);
                                progressDialog.getButton(Dialog.BUTTON_NEGATIVE).setVisibility(View.VISIBLE);
                            } catch (Exception e) {
                                e.printStackTrace();
                            }
                        }
                    };
                    // For example, promptSeconds 5 gives a delay of 5000 ms.
                    mHandler.postDelayed(mRunnable, promptSeconds * 1000);
                }

            }
        } catch (Exception e) {
        	Log.e("GeoPointActivity", e.toString());
        }
    }

    @Override
    public final void onProviderDisabled(String provider) {
    	if (timer != null) {
    		timer.cancel();
    		}
    	Log.i("GeoPointActivity", "onProviderDisabled");
        if (gpsProblemDialog != null && gpsProblemDialog.isShowing()) {
            removeDialog(GPS_PROBLEM_DIALOG);
        }
        if (progressDialog != null && progressDialog.isShowing()) {
            removeDialog(PROGRESS_DIALOG);
        }
        showDialog(GPS_UNAVAILABLE_DIALOG);
    }

    @Override
    public final void onProviderEnabled(String provider) {
    	Log.i("GeoPointActivity", "onProviderEnabled");
        removeDialog(GPS_UNAVAILABLE_DIALOG);
        showDialog(PROGRESS_DIALOG);
    }

    @Override
    public final void onStatusChanged(String provider, int status, Bundle extras) {
        float accuracy;

        switch (status) {
            case LocationProvider.AVAILABLE:
                if (lastLocation != null && progressDialog != null) {
                    accuracy = lastLocation.getAccuracy();
                    progressDialog.setMessage(getString(
                            R.string.location_accuracy, String.format(
                                    "%.1f", accuracy)));
                }
                break;
        }
    }

    /**
     * Stops location updates and remembers which dialog is showing.
     */
    @Override
    public final void onPause() {
    	StringBuilder s = new StringBuilder();
    	s.append("onPause mCurrentDlg: ");
    	com.obvovan.ptouch.sdk.printdemo.SharedHelpers.logInfoAppendedValueFirst(currentDialog,"GeoPointActivity",s);
    	
        // Updates stop while paused and are registered again by onResume through
        // startLocationUpdates.
        locationManager.removeUpdates(this);

        // remember the dialog on screen so it can be shown again on resume
        if (gpsUnavailableDialog != null && gpsUnavailableDialog.isShowing()) {
            currentDialog = GPS_UNAVAILABLE_DIALOG;
        }
        if (gpsProblemDialog != null && gpsProblemDialog.isShowing()) {
            currentDialog = GPS_PROBLEM_DIALOG;
        }
        if (progressDialog != null && progressDialog.isShowing()) {
            currentDialog = PROGRESS_DIALOG;
        }
        s = new StringBuilder();
    	s.append("onPause mCurrentDlg: ");
    	com.obvovan.ptouch.sdk.printdemo.SharedHelpers.logInfoAppendedValueFirst(currentDialog,"GeoPointActivity",s);
        // The timeout stops too, and startLocationUpdates starts it again from 180 seconds on
        // resume.
        if (timer != null) {
            timer.cancel();
        }
        super.onPause();
    }

    @Override
    public final void onResume() {
    	StringBuilder s = new StringBuilder();
    	s.append("onResume mCurrentDlg: ");
    	com.obvovan.ptouch.sdk.printdemo.SharedHelpers.logInfoAppendedValueFirst(currentDialog,"GeoPointActivity",s);
    	// A SecurityException from requesting updates, as when location permission is missing,
    	// leads to a request for fine and coarse location. The answer arrives in
    	// onRequestPermissionsResult.
    	try {
			startLocationUpdates();
		} catch (SecurityException e) {
			e.printStackTrace();
			String[] mPermission = {
                    Manifest.permission.ACCESS_FINE_LOCATION,
                    Manifest.permission.ACCESS_COARSE_LOCATION};
            requestPermissions(mPermission, PERMISSIONS_REQUEST_LOCATION);
			Log.i("GeoPointActivity", "onResume requestPermissions ACCESS_FINE_LOCATION, ACCESS_COARSE_LOCATION");
		}
        super.onResume();
    }
    
    @Override
    public final void onRequestPermissionsResult(int requestCode, String[] permissions,
                                           int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        Log.i("GeoPointActivity", "onRequestPermissionsResult");
        switch (requestCode) {
            case PERMISSIONS_REQUEST_LOCATION: {
            	// Finishes when neither fine nor coarse location was granted. With either one
            	// granted it tries updates again and finishes if that still throws.
            	if ((ContextCompat.checkSelfPermission(this,
                        Manifest.permission.ACCESS_FINE_LOCATION) != PackageManager.PERMISSION_GRANTED) 
            			&&
            		(ContextCompat.checkSelfPermission(this,
                                Manifest.permission.ACCESS_COARSE_LOCATION) != PackageManager.PERMISSION_GRANTED)	
            			) {

            		Log.i("GeoPointActivity", "onRequestPermissionsResult finish 2");
                    finish();
                } else {
                    // permission was granted, start the location updates
                	Log.i("GeoPointActivity", "onRequestPermissionsResult PERMISSION_GRANTED");
                    try {
						startLocationUpdates();
					} catch (SecurityException e) {
						e.printStackTrace();
						Log.i("GeoPointActivity", "onRequestPermissionsResult finish");
						finish();
					}                    
                             
                }
                return;
            }
        }
    }

    @Override
	public final void onSaveInstanceState(Bundle outState) {
    	StringBuilder s = new StringBuilder();
    	s.append("onSaveInstanceState mCurrentDlg ");
    	com.obvovan.ptouch.sdk.printdemo.SharedHelpers.logInfoAppendedValueFirst(currentDialog,"GeoPointActivity",s);
        super.onSaveInstanceState(outState);
        // Written under the same key that onCreate reads back.
        outState.putInt("key current dialog", currentDialog);
    }

}
