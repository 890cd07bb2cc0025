/*
 * Drives the app's main menu: five main buttons for entering, dispatching, retrieving, reviewing
 * and sending records, plus update and help buttons and, on large screens, settings and exit
 * buttons. updateButtonCount fills the static counters from the file database and the forms
 * directory and writes four of them onto the buttons. It runs at creation, on every resume and
 * whenever a display broadcast arrives. The click handlers check counts, external storage and free
 * space before starting a sub-activity, and onActivityResult turns results for request codes 0, 1,
 * 3 and 4 into a form-entry launch. onCreate registers five broadcast receivers that recount or
 * restart background services, and confirmExit, stopServices and onDestroy tear them down again.
 */
package org.raltalor.collect.android.activities;

import paths.StoragePaths;
import android.app.AlertDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.util.Log;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;
import android.widget.Toast;

import com.renvorio.doforms.android.R;
import com.renvorio.doforms.android.activities.AbstractDoFormsActivity;
import com.renvorio.doforms.android.activities.DispatchListActivity;
import com.renvorio.doforms.android.activities.DoFormsBaseActivity;
import com.renvorio.doforms.android.activities.ProjectFormChooserList;
import com.renvorio.doforms.android.activities.SearchActivity;
import com.renvorio.doforms.android.activities.StartUpSignUpActivity;
import com.renvorio.doforms.android.activities.WebSlideShow;
import com.renvorio.doforms.android.services.DispatchDataService;
import com.renvorio.doforms.android.services.SendPendingDataService;
import com.renvorio.doforms.android.services.TrackingService;
import com.renvorio.doforms.android.utilities.AppUtils;
import com.renvorio.doforms.android.utilities.GCMUtils;
import com.renvorio.doforms.android.utilities.StringUtils;
import com.renvorio.doforms.android.views.MainMenuButton;

import app.config.DataCenterConfig;

import java.io.File;
import java.util.ArrayList;

import org.raltalor.collect.android.database.FileDbAdapter;
import org.raltalor.collect.android.preferences.ServerPreferences;
import org.raltalor.collect.android.utilities.FileUtils;

import org.raltalor.collect.android.tasks.FormLoaderTask;

public class MainMenuActivity extends DoFormsBaseActivity {
	
	/**
	 * Assigned from the layout in onCreate; updateButtonCount writes counts into them, so it must
	 * not run before onCreate has set them.
	 */
	public MainMenuButton sendDataButton;	
    public MainMenuButton enterDataButton;
    public MainMenuButton reviewDataButton;
    public MainMenuButton getDataButton;
	public MainMenuButton dispatchDataButton;
	
	/**
	 * Written to and read back from the saved instance state under the key "RUN_ONCE".
	 */
	public boolean runOnce = true;
	/**
	 * Time in milliseconds of the last accepted exit request; confirmExit drops requests less than
	 * 500 ms after it, and a dismissed exit dialog also refreshes it.
	 */
	public long lastClickTime;
	
	/**
	 * Static, so these values are shared by every instance of this activity and outlive its
	 * recreation until updateButtonCount or the enter and dispatch click handlers overwrite them;
	 * the review and send handlers decide from these cached values without querying again.
	 */
	public static int savedCount = 0;	
	public static int formsCount = 0;
	public static int availableCount = 0;
	public static int completedCount = 0;
	public static int pendingCount = 0;	
	public static int nonMediaCount = 0;
	public static int dispatchCount = 0;
	public static int backupCount = 0;
	
	/**
	 * A single toast created in onCreate and reused by showToast, which replaces its view on every
	 * call.
	 */
	public Toast toast;
	/**
	 * Targets the dispatch data service; built in onCreate and used by valueReceiver, the
	 * first-creation start-up and stopServices.
	 */
	public Intent dispatchIntent;
	/**
	 * completedIntent and pendingIntent name the same service class, so stopping or starting
	 * either one acts on the same running service; trackingIntent targets the tracking service.
	 */
	public Intent completedIntent, trackingIntent, pendingIntent;

	// updates the button counts on display events
    public final BroadcastReceiver displayReceiver = new BroadcastReceiver() {
        
		@Override 
        public void onReceive(Context context, Intent intent) {
            Log.i("MainMenuActivity","broadcastReceiver");
            
           // Receivers registered without a handler are called on the main thread, so the database
           // queries in updateButtonCount run there too.
           updateButtonCount();
        }
    };
	
	// updates the button counts on send display events
    public final BroadcastReceiver sendDisplayReceiver = new BroadcastReceiver() {
        
		@Override 
        public void onReceive(Context context, Intent intent) { 
        	
            Log.i("MainMenuActivity","broadcastSendDataReceiver");
           // The same recount as displayReceiver, but registered for the separate send display
           // action.
           updateButtonCount();
        }
        
    };
    
    // restarts or stops the tracking service
    public final BroadcastReceiver trackingReceiver = new BroadcastReceiver() {
        
    	@Override 
		public void onReceive(Context context, Intent intent) {
			
    		Log.i("MainMenuActivity","broadcastTracking");
    		// A true extra restarts the service only when activeFlags[3] is set, and with the flag
    		// off a true extra does nothing. A false or missing extra always stops it.
    		if (intent.getBooleanExtra("com.renvorio.doforms.android.services.trackingevent", false)) {
    			if (DataCenterConfig.activeFlags[3]) {
                    // Stopping before starting replaces a running instance with a fresh one rather
                    // than only delivering another start command to it.
                    stopService(trackingIntent);
                    startService(trackingIntent);
                }
		    } else {
                stopService(trackingIntent);
            }
		}
    };
    
    // restarts or stops the dispatch service
    public final BroadcastReceiver valueReceiver = new BroadcastReceiver() {
        
    	@Override 
		public void onReceive(Context context, Intent intent) {
			
    		// A missing extra counts as false, which stops the dispatch service; a true value
    		// restarts it only when isGcmAllowed approves for this context.
    		final boolean eventFlag = intent.getBooleanExtra("com.renvorio.doforms.android.services.valueevent", false);
    		android.device.StringHelpers.logInfoValueLast("broadcastDispatch : ", "MainMenuActivity", eventFlag);
    		if (eventFlag) {
    			if (DataCenterConfig.isGcmAllowed(context)) {
                    stopService(dispatchIntent);
                    startService(dispatchIntent);
                }
		    } else {
                stopService(dispatchIntent);
            }
		}
    };
    
    // restarts or stops the pending data service
    public final BroadcastReceiver pendingValueReceiver = new BroadcastReceiver() {
        
    	@Override 
		public void onReceive(Context context, Intent intent) {
			
    		Log.i("MainMenuActivity","broadcastPendingValueReceiver");
    		// Unlike the tracking and dispatch receivers, no configuration check guards this
    		// restart: a true extra always restarts the pending service.
    		if (intent.getBooleanExtra("com.renvorio.doforms.android.services.pendingvalueevent", false)) {
                stopService(pendingIntent);
                startService(pendingIntent);
		    } else {
                stopService(pendingIntent);
            }
		}
    };

	/**
	 * Shows a centered toast with the given message
	 */
	public static void showToast(MainMenuActivity activity, String message) {
		// Inflates a fresh toast_view layout on each call and puts it into the shared toast field,
		// which onCreate must already have created; the toast is shown centered with zero offsets
		// for the short duration.
		View view = ((LayoutInflater) activity.getSystemService(Context.LAYOUT_INFLATER_SERVICE))
				.inflate(R.layout.toast_view, null);
		((TextView) view.findViewById(R.id.message)).setText(message);
		activity.toast.setView(view);
		activity.toast.setDuration(Toast.LENGTH_SHORT);
		activity.toast.setGravity(Gravity.CENTER, 0, 0);
		activity.toast.show();
	}

	/**
	 * Call to update the button freshness indicators
	 */
	public final void updateButtonCount() {
		
		Log.i("MainMenuActivity","updateButtonCount BEFORE :  mSavedCount: " 
							+ savedCount
							+ " mCompletedCount: "
							+ completedCount
							+ " mPendingCount: "
							+ pendingCount
							+ " mAvailableCount: "
							+ availableCount
							+ " mBackupCount: " 
							+ backupCount);		

        // Every count comes through one read-only adapter, and finally releases it even if a query
        // throws; in that case the exception propagates and the button updates below are never
        // reached, so the buttons keep their old counts.
        FileDbAdapter dr = new FileDbAdapter(this);
        dr.openReadOnly();
    	try {
	    	Cursor cursorCompleted = dr.queryFilesByTypeAndStatus(
                    "instance", "incomplete",
                    null);
    	    // Saved drafts are instances with status "incomplete". When the backup_show_tab
    	    // preference is on (it defaults to true) every backup row is added. Example: 3
    	    // incomplete instances and 2 backups give savedCount 5, or 3 with the preference off.
    	    savedCount = cursorCompleted.getCount();
    	    cursorCompleted.close();
    	    
    	    SharedPreferences settings =
	            PreferenceManager.getDefaultSharedPreferences(this);
    	    boolean show_backup = settings.getBoolean(
    	    		"backup_show_tab", true);
    	    if (show_backup) {
    	    	Cursor cursorDraft = dr.queryFilesByTypeAndStatus(
                        "backup", null,
                        null);
        	    savedCount += cursorDraft.getCount();
        	    cursorDraft.close();
    	    }
        	// Complete
        	Cursor cursor = dr.getSubmittableInstances();
            completedCount = cursor.getCount();
            cursor.close();	            
               
            // Pending
            cursor = dr.fetchPendingFilesWithLocks(
    				true, true);
            
            // pendingCount is the number of rows returned by fetchPendingFilesWithLocks with both
            // flags true.
            pendingCount = cursor.getCount();
            cursor.close();
            
            // Get formsCount
            final ArrayList<String> forms = FileUtils.listVisibleFilePaths(StoragePaths.formsDir);
	        if (forms != null) {		        	
	        	formsCount = forms.size();
	        } else
	        	formsCount = 0;
	        
	        // Get Available count
	        cursor = dr.queryFilesByTypeAndStatus(
                    "form", "available",
                    null);
	        availableCount = cursor.getCount();
	        cursor.close();

            cursor = dr.queryFilesByTypeAndStatus(
                    "instance", "submitted_non_media",
                    null);
            // Instances with status "submitted_non_media" are subtracted from the review count
            // below.
            nonMediaCount = cursor.getCount();
            cursor.close();

            cursor = dr.queryFilesByTypeAndStatus(
                    "backup", null,
                    null);
            // backupCount counts every backup row regardless of the backup_show_tab preference,
            // unlike the backup part of savedCount.
            backupCount = cursor.getCount();
            cursor.close();
	        
    	} finally {
    		dr.release();
    	}

        // Set Available Count
        enterDataButton.setAvailableCount(availableCount);
        
		// Set Completed Count
		sendDataButton.setAvailableCount(completedCount + pendingCount);
		
		// Set Review Count        
		reviewDataButton.setAvailableCount(savedCount + completedCount - nonMediaCount);
		
		// Set Dispatch Count
		FileDbAdapter fda = new FileDbAdapter(this);
        fda.openReadOnly();
    	try {
    		// Dispatch rows of any status, sorted newest first; the sort order has no effect on
    		// the count.
    		Cursor cursorDispatch = fda.queryFilesByTypeAndStatus(
                    "dispatch", null,
                    "createdate DESC");	
    		int countDispatch = (cursorDispatch != null) ?  cursorDispatch.getCount() : 0;
    		cursorDispatch.close();
    		
    		dispatchDataButton.setAvailableCount(countDispatch);
    	} finally {
    		fda.release();
    	}
        
        StringBuilder message = new StringBuilder("updateButtonCount AFTER :  mSavedCount: ")
        		.append(savedCount)
        		.append(" mCompletedCount: ")
        		.append(completedCount)
        		.append(" mPendingCount: ")
        		.append(pendingCount)
        		.append(" mAvailableCount: ")
        		.append(availableCount)
        		.append(" mBackupCount: ");
        com.obvovan.ptouch.sdk.printdemo.SharedHelpers.logInfoAppendedValueFirst(backupCount, "MainMenuActivity", message);
	}
  
	/**
	 * (non-Javadoc)
	 * @see android.app.Activity#onActivityResult(int, int, android.content.Intent)
	 */
	@Override
	public final void onActivityResult(int requestCode, int resultCode, Intent intent)
	{
		// A cancelled sub-activity returns at once without reaching super.onActivityResult.
		if( resultCode == RESULT_CANCELED ) return;
			
		// Result code 2 from any sub-activity is taken as an exit request and also skips super.
		if( resultCode == 2 )
		{
			confirmExit();
			return;
		}

		// The request codes come from this class: 0 is the form chooser, 1 review, 3 the dispatch
		// list and 4 the search screen. Code 2 from the send screen has no case and only reaches
		// super.
		switch( requestCode )
		{
			case 0: 
			{
	    		// The chooser result carries a form but no instance, so a new blank entry is
	    		// started with the form and project extras copied one to one.
	    		String formPath = intent.getStringExtra("formpath");
	    		String projectId = intent.getStringExtra("project_id");
	    		String projectName = intent.getStringExtra("project_name");
	    		String formId = intent.getStringExtra("form_id");
	    		String formName = intent.getStringExtra("form_name");
	    		String formKey = intent.getStringExtra("form_key");

	    		// The form entry action string comes from AppUtils, so the entry screen is
	    		// resolved through an implicit intent.
	    		final String action = AppUtils.instance.getFormEntryAction(this); 
	    		Intent newIntent = new Intent(action);
	    		newIntent.putExtra("formpath", formPath);
	    		newIntent.putExtra("project_id", projectId);
	    		newIntent.putExtra("project_name", projectName);
	    		newIntent.putExtra("form_id", formId);
	    		newIntent.putExtra("form_name", formName);
	    		newIntent.putExtra("form_key", formKey);
	    		startActivity(newIntent);
		    	
		    	break;
			}
            case 1:
            case 3:
            case 4:
            {
                // These screens return an existing instance, so its path and row "_id" are passed
                // on with the form identifiers to reopen it in form entry. Any extra the result
                // lacks is passed on as null.
                String formPath = intent.getStringExtra("formpath");
                String instancePath = intent.getStringExtra("instancepath");

                final String action = AppUtils.instance.getFormEntryAction(this);
                Intent newIntent = new Intent(action);
                newIntent.putExtra("formpath", formPath);
                newIntent.putExtra("instancepath", instancePath);
                newIntent.putExtra("project_id", intent.getStringExtra("project_id"));
                newIntent.putExtra("project_name", intent.getStringExtra("project_name"));
                newIntent.putExtra("form_id", intent.getStringExtra("form_id"));
                newIntent.putExtra("form_name", intent.getStringExtra("form_name"));
                newIntent.putExtra("form_key", intent.getStringExtra("form_key"));
                newIntent.putExtra("_id", intent.getStringExtra("_id"));
                startActivity(newIntent);

                break;
            }
		}
		// super runs for every result that is neither cancelled nor 2, including the launches
		// handled above.
		super.onActivityResult(requestCode, resultCode, intent);			
	}
	
	/** (non-Javadoc)
	 * @see com.renvorio.doforms.android.activities.DoFormsBaseActivity#onCreate(android.os.Bundle)
	 */
	@Override
    public final void onCreate(Bundle savedInstanceState) {

		super.onCreate(savedInstanceState);	
		
		// Opens the database read-only only to log its SQLite version string, then releases it in
		// finally.
		FileDbAdapter tda = new FileDbAdapter(MainMenuActivity.this);
		tda.openReadOnly();
		try 
		{
			Log.i("MainMenuActivity", "onCreate: FileDbAdapter.TRANSACTION_FLAG: false");
			final String sqliteUpdate = tda.getSQLiteVersion();
			Log.i("MainMenuActivity", "onCreate: " + sqliteUpdate);
		}
		finally
		{
			tda.release();
		}

        // The global context is set before the layout is inflated and the buttons are wired.
        AppUtils.instance.setGlobalContext(this);
		
		// set layout
		AppUtils.setActivityContentView(this, R.layout.main_menu_dispatch);	
		
		AppUtils.setTitleText(this, getString(R.string.main_menu));
		
		try {
			String version = getPackageManager().getPackageInfo(
					getPackageName(), 0).versionName; 
		} catch (PackageManager.NameNotFoundException e) {
		         
		}		
				  
		// Enter data
		enterDataButton = (MainMenuButton) findViewById(R.id.enter_data);
		// The last configure argument is true for the four buttons that receive counts; the get
		// data button passes false and never gets setAvailableCount.
		enterDataButton.configure(this, 
								  R.drawable.new_style_blue_button, 
								  R.drawable.main_menu_forms_icon,								  
								  getString(R.string.main_menu_forms),
								  true);
		
		enterDataButton.setOnClickListener(new View.OnClickListener() {						
			@Override
            public void onClick(View v) {
				
				// count available
				final ArrayList<String> forms = FileUtils.listVisibleFilePaths(StoragePaths.formsDir);
		        if (forms != null) {		        	
		        	formsCount = forms.size();
		        } else
		        	formsCount = 0;	
				
				FileDbAdapter eda = new FileDbAdapter(MainMenuActivity.this);
				eda.openReadOnly();
				try
				{
                    Cursor cursor = eda.queryFilesByTypeAndStatus(
                    "form", "available",
                            null);
					try {
					availableCount = cursor.getCount();
					Log.i("MainMenuActivity","mAvailableCount: " + availableCount 
							+ ", mFormsCount" + formsCount);
					enterDataButton.setAvailableCount(availableCount);
					
					// With no available form, a "no items" toast naming the enter action is shown
					// instead.
					if (availableCount > 0) {
										
						// A return inside the try still runs both finally blocks, so the cursor is
						// closed and the adapter released on every exit path.
						if(!FileUtils.isExternalStorageMounted()) {
				    		showToast(MainMenuActivity.this, getString(R.string.sd_card_is_not_available));
                            return;
				    	}
				    	
				    	// In every handler of this class the sdcard_full message gets 10 as its
				    	// format argument.
				    	if(FileUtils.isSdCardSpaceAvailable())
				    	{
				    		// Several available forms open a chooser with request code 0, and
				    		// onActivityResult turns its result into a form entry. When the
				    		// project chooser is disabled an implicit action intent is used;
				    		// otherwise the explicit chooser list is started.
				    		if (availableCount > 1) {
					            Intent intent = AppUtils.instance.isProjectChooserDisabled(MainMenuActivity.this) ? 							    		
						            	new Intent("com.renvorio.doforms.android.action.ProjectFormChooser") :
							            new Intent(getApplicationContext(),
						                ProjectFormChooserList.class);
		            			startActivityForResult(intent, 0);	
				    		}				    				    		
				    		else {	
				    			// With exactly one available form, the handler reads that form's
				    			// columns from this cursor and starts entry directly, skipping the
				    			// chooser.
				    			String projectKey = cursor.getString(cursor.getColumnIndex(
					            		"form_key")); 			    			
				    			// When hasPaidForm returns true for the form key, a dialog with
				    			// the demo_paid_expired message and a close button is shown, and
				    			// entry is not started.
				    			if(AppUtils.hasPaidForm(MainMenuActivity.this, projectKey)) //check if the demo has expired
				    			{
				    				AlertDialog dialog = new AlertDialog.Builder(MainMenuActivity.this).create();				
				    				dialog.setButton(getString(R.string.close),
				    					new DialogInterface.OnClickListener() {
				    					@Override
				    					public void onClick(DialogInterface dialog,
				    							int which) {
				    						dialog.dismiss();
				    					}
				    				});
				    				dialog.setMessage(getString(
				    					R.string.demo_paid_expired));
				    	
				    				dialog.show();
				    				return;
				    			}
					            // The extras use the same keys as the chooser path in
					            // onActivityResult, so the entry screen gets the same data either
					            // way.
					            final String action = AppUtils.instance.getFormEntryAction(MainMenuActivity.this); 
					            Intent enterDataIntent = new Intent(action);
					            String id = cursor.getString(cursor.getColumnIndex(
					            		"_id")); 
					            String formPath = cursor.getString(cursor.getColumnIndex(
					            		"path")); 					            
					            String projectId = cursor.getString(cursor.getColumnIndex(
					            		"project_id")); 
								String projectName = cursor.getString(cursor.getColumnIndex(
					            		"project_name")); 
								String categoryId = cursor.getString(cursor.getColumnIndex(
					            		"form_id")); 											
								String categoryName = cursor.getString(cursor.getColumnIndex(
					            		"form_name"));		
								projectKey = cursor.getString(cursor.getColumnIndex(
					            		"form_key"));								
								
					            enterDataIntent.putExtra(
		            				"formpath",
		            				formPath); 								
			            		enterDataIntent.putExtra(
		    					  "project_id",
		    					  projectId);
			            		enterDataIntent.putExtra(
		    					  "project_name", 
		    					  projectName);
			            		enterDataIntent.putExtra(
		    					  "form_id", 
		    					  categoryId);
			            		enterDataIntent.putExtra(
		    					  "form_name", 
		    					  categoryName);
			            		enterDataIntent.putExtra(
		    					  "form_key", 
		    					  projectKey);						    					  
						        startActivity(enterDataIntent);		

						        // update shared preferences
						        SharedPreferences sharedPreferences = getSharedPreferences(
										"FirstStartPress", MODE_PRIVATE);						
								SharedPreferences.Editor editor = sharedPreferences.edit();
								if (sharedPreferences.getBoolean("firststart", true)) {
									editor.putBoolean("firststart", false);
								}
						        editor.putString("defaultproject", projectId);
						        editor.putString("defaultform", categoryId);
								editor.commit(); 			    					  				            		
				    		}		    		
				    	} else {
				    		showToast(MainMenuActivity.this, getString(R.string.sdcard_full, 10));
				    	}		    	
					} 	
					else {

						// no_items_error takes one argument, the localized name of the action,
						// here "enter"; the review, send and dispatch handlers fill it the same
						// way.
						Object[] messageArgs = new Object[1];
						String enterString = MainMenuActivity.this.getString(R.string.enter);
						messageArgs[0] = enterString;
	                    showToast(MainMenuActivity.this, MainMenuActivity.this.getString(R.string.no_items_error, messageArgs));		            
						}
					}
					finally
					{
						cursor.close();
					}              
				}
				finally
				{
					eda.release();
				}
			}						
		});		
		
		// Dispatch data
		dispatchDataButton = (MainMenuButton) findViewById(R.id.dispatch_data);
		dispatchDataButton.configure(this, R.drawable.new_style_violet_button, 
				  R.drawable.main_menu_dispatch_icon,
				  getString(R.string.main_menu_dispatch), true);
		
		dispatchDataButton.setOnClickListener(new View.OnClickListener() {						
			@Override
            public void onClick(View v) {
				
				// Access is granted when the account flavor is "dispatch", the demo paid status is
				// "2" or showDispatchButton approves; otherwise only the available_for_dispatch
				// toast appears.
				boolean accessFlag = false;
                accessFlag = AppUtils.getAccountFlavor(MainMenuActivity.this).equals("dispatch");                
                
                if (accessFlag || AppUtils.getDemoPaidStatus(MainMenuActivity.this).equals("2")
    					|| AppUtils.showDispatchButton(MainMenuActivity.this))
    			{
                // Recounts the dispatch rows into the static dispatchCount just before deciding,
                // and finally releases the adapter.
                FileDbAdapter fda = new FileDbAdapter(MainMenuActivity.this);
                fda.openReadOnly();
            	try
            	{
	               Cursor cursorDispatch = fda.queryFilesByTypeAndStatus(
                           "dispatch", null,
                           "createdate DESC");	
    		
	               dispatchCount = (cursorDispatch != null) ?  cursorDispatch.getCount() : 0;
	    		   cursorDispatch.close();
            	}
            	finally
            	{
            		fda.release();
            	}
	    		
			    // Zero dispatch rows end the handler here with a toast, before the storage checks.
			    if (dispatchCount == 0) {
			    	Object[] messageArgs = new Object[1];
					messageArgs[0] = getString(R.string.dispatch_view);
					showToast(MainMenuActivity.this,
							getString(
									R.string.no_items_error, messageArgs));
                    return;
			    }
		    	
		    	if(!FileUtils.isExternalStorageMounted()) {
		    		showToast(MainMenuActivity.this, getString(R.string.sd_card_is_not_available));
                    return;
		    	}
		    	
		    	if(FileUtils.isSdCardSpaceAvailable()) {
		    		// This local intent shadows the dispatchIntent field, so the service intent is
		    		// left untouched. It is started with request code 3, and onActivityResult
		    		// reopens a returned instance in form entry.
		    		Intent dispatchIntent = new Intent(getApplicationContext(),
		    				DispatchListActivity.class);			    	
		    			startActivityForResult(dispatchIntent, 3);			    		
		    		
		    	} else {
		    		showToast(MainMenuActivity.this, getString(R.string.sdcard_full, 10));
		    	}
    				}
                else 
                {	
                	showToast(MainMenuActivity.this, getString(R.string.available_for_dispatch));
        			}
				
            }						
		});
		// do not show if flag disables the function
        if (DataCenterConfig.activeFlags[0]) {
    		if (AppUtils.instance.showDispatchButton(this))
    			dispatchDataButton.setVisibility(View.VISIBLE);
    		else
    			dispatchDataButton.setVisibility(View.GONE);		
    	} else
    		dispatchDataButton.setVisibility(View.GONE);
				
        // Get data
        getDataButton = (MainMenuButton) findViewById(R.id.get_data);
		getDataButton.configure(this, 
								R.drawable.new_style_light_blue_button,
								R.drawable.main_menu_getdata_icon,
  						        getString(R.string.main_menu_retrieve),
  						        false);
		
		getDataButton.setOnClickListener(new View.OnClickListener() {						
			@Override
            public void onClick(View v) {
				
				// The flags array is compared with FLAGS_THREE by reference; when they are the
				// same array, the handler only shows the free-account toast.
				if (DataCenterConfig.activeFlags
		                == DataCenterConfig.FLAGS_THREE) {
					showToast(MainMenuActivity.this, getString(R.string.not_available_for_free_account));
					
				} else {
			    	Intent getDataIntent = new Intent(getApplicationContext(),
							SearchActivity.class);
				// The search screen gets "remembertype" set to "rememberget" and is started with
				// request code 4.
				getDataIntent.putExtra("remembertype",
						"rememberget");
	            startActivityForResult(getDataIntent, 4);	
	    	}
            }						
		});
		// do not show if flag disables the function
        if (DataCenterConfig.activeFlags[1]) {
    		if (AppUtils.instance.showGetDataButton(this))
    			getDataButton.setVisibility(View.VISIBLE);
    		else
    			getDataButton.setVisibility(View.GONE);		
    	} else
    		getDataButton.setVisibility(View.GONE);
		
		// Review data
		reviewDataButton = (MainMenuButton) findViewById(R.id.review_data);
		reviewDataButton.configure(this,
								   R.drawable.new_style_red_button,
								   R.drawable.main_menu_review_icon,
								   getString(R.string.main_menu_review), true);
		
		reviewDataButton.setOnClickListener(new View.OnClickListener() {						
			@Override
            public void onClick(View v) {		
				
				// The review decision uses the static counts from the last updateButtonCount.
				// Example: 0 saved, 2 completed and 2 non-media give 0, so the no-items toast
				// appears although two completed instances exist.
				Log.i("MainMenuActivity","mSavedCount + mCompletedCount - mNonMediaCount: " + String.valueOf(savedCount + completedCount - nonMediaCount));	
                if (savedCount + completedCount - nonMediaCount == 0) {
                	
                	Object[] messageArgs = new Object[1];
					messageArgs[0] = getString(R.string.review);
					showToast(MainMenuActivity.this,
							getString(
									R.string.no_items_error, messageArgs));
			    } else {			
			    	
			    	if(!FileUtils.isExternalStorageMounted()) {
			    		showToast(MainMenuActivity.this, getString(R.string.sd_card_is_not_available));
			    		
                        return;
			    	}
			    	
			    	if(FileUtils.isSdCardSpaceAvailable()) {
			    		Intent reviewDataIntent = new Intent(getApplicationContext(),
		    				InstanceChooserTabs.class);	            			    		
			    		// Request code 1; a chosen instance comes back through onActivityResult
			    		// and is reopened in form entry.
			    		startActivityForResult(reviewDataIntent, 1);			    		
			    		
			    	} else {
			    		showToast(MainMenuActivity.this, getString(R.string.sdcard_full, 10));
			    	}			    	
                }
            }						
		});		
				
		// Send data
		sendDataButton = (MainMenuButton) findViewById(R.id.send_data);
		sendDataButton.configure(
				this, 
				R.drawable.new_style_green_button,
				R.drawable.main_menu_send_icon,
  				getString(R.string.main_menu_send), true);
		
		sendDataButton.setOnClickListener(new View.OnClickListener() {						
			@Override
            public void onClick(View v) {
				// Like review, send relies on the cached completed and pending counts; 0 completed
				// plus 3 pending still opens the upload tabs.
				final int num = completedCount + pendingCount;						
							
				if (num == 0) {			    	
				    
					Object[] messageArgs = new Object[1];
					String sendString = 
		                    MainMenuActivity.this.getString(R.string.send);
					messageArgs[0] = sendString;
					
					showToast(MainMenuActivity.this,
							getString(R.string.no_items_error,
                                    messageArgs));
                } else {

			    	if(!FileUtils.isExternalStorageMounted()) {
			    		showToast(MainMenuActivity.this, getString(R.string.sd_card_is_not_available));
			    		
                        return;
			    	}			    	
			    	
			    	if(FileUtils.isSdCardSpaceAvailable()) {
	            		Intent sendDataIntent = new Intent(getApplicationContext(),
	            				InstanceUploaderTabs.class);
	            		// Request code 2 has no case in onActivityResult, so a result from this
	            		// screen only reaches super, unless its result code is the exit code 2.
	            		startActivityForResult(sendDataIntent, 2);

			    	} else {
			    		showToast(MainMenuActivity.this, getString(R.string.sdcard_full, 10));
			    	}
                }
            }						
		});
						
		// Update forms button
		Button updateButton = (Button) findViewById(R.id.update_forms);
		updateButton.setOnClickListener(new View.OnClickListener() {						
			@Override
            public void onClick(View v) {				

				
				if(!FileUtils.isExternalStorageMounted()) {
		    		showToast(MainMenuActivity.this, getString(R.string.sd_card_is_not_available));
		    		
                    return;
		    	}		    	
		    	
		    	if(FileUtils.isSdCardSpaceAvailable()) {
				    Intent startIntent = new Intent(getApplicationContext(),
                    StartUpSignUpActivity.class);		    
		
				    // One specific application package name selects AbstractDoFormsActivity; every
				    // other package starts the sign-up activity instead.
				    Intent updateIntent = 
		        	
					MainMenuActivity.this.getPackageName().equals("com.renvorio.majella.android") ? 
					new Intent(getApplicationContext(), AbstractDoFormsActivity.class) : startIntent;       	   
                    startActivity(updateIntent);
		    	} else {
		    		showToast(MainMenuActivity.this, getString(R.string.sdcard_full, 10));
		    	}
            }
        });	
						
		// Help button
		Button helpButton = (Button) findViewById(R.id.help);
		helpButton.setOnClickListener(new View.OnClickListener() {
			@Override
            public void onClick(View v) {	
				
				Log.d("Dev test", "Help Click");
				
				Intent startIntent = new Intent(getApplicationContext(),
                WebSlideShow.class);	
				
				// The slide show opens on its "Getting Started" entry with the "Need confirm not
				// show again!" flag set to false.
				startIntent.putExtra("Need confirm not show again!", false);
				
                startIntent.putExtra("WebSlideShow", "Getting Started");  
                startActivity(startIntent);										          
            }
        });
		
		// Clicks are only delivered after onCreate returns, so every showToast call from the
		// listeners above finds this toast already created.
		toast = new Toast(MainMenuActivity.this);
		
		// if large screen then add ODK Settings and Exit ODK
		if (getResources().getBoolean(R.bool.large_screen)) {
			Button settingsButton = (Button) findViewById(R.id.setting_button);
			settingsButton.setOnClickListener(new View.OnClickListener() {
	
				@Override
				public void onClick(View v) {
					MainMenuActivity.this
							.startActivity(new Intent(MainMenuActivity.this,
									ServerPreferences.class));
				}
			});
	
			Button exitDoFormsButton = (Button) findViewById(R.id.exit_doforms_button);
			exitDoFormsButton.setOnClickListener(new View.OnClickListener() {
	
				@Override
				public void onClick(View v) {
					confirmExit();
				}
			});
		}
		
		// instantiate services
		dispatchIntent = new Intent(this, DispatchDataService.class);
		
        IntentFilter triggerDisplayFilter = new IntentFilter("com.renvorio.doforms.android.services.displayevent");
        // RECEIVER_NOT_EXPORTED restricts these receivers to broadcasts from this app. Every
        // receiver registered here is unregistered again one by one in onDestroy.
        registerReceiver(displayReceiver, triggerDisplayFilter, Context.RECEIVER_NOT_EXPORTED);
                
        // Keep track if data / file was received
        IntentFilter triggerDispatchFilter = new IntentFilter("com.renvorio.doforms.android.services.valueevent");
        registerReceiver(valueReceiver, triggerDispatchFilter, Context.RECEIVER_NOT_EXPORTED);
                
        //SendCompletedDataService
        completedIntent = new Intent(this, SendPendingDataService.class);
        
        IntentFilter triggerSendDisplayFilter = new IntentFilter("com.renvorio.doforms.android.services.send.displayevent");
        registerReceiver(sendDisplayReceiver, triggerSendDisplayFilter, Context.RECEIVER_NOT_EXPORTED);
        
        //tracking
        trackingIntent = new Intent(this, TrackingService.class);
        // Keep track if tracking enabled
        IntentFilter triggerTrackingFilter = new IntentFilter("com.renvorio.doforms.android.services.trackingevent");
        registerReceiver(trackingReceiver, triggerTrackingFilter, Context.RECEIVER_NOT_EXPORTED);
                
        //pending send
        // the pending sender is the same service and broadcasts the same send.displayevent, which
        // sendDisplayReceiver already hears (registered above); a second registration would
        // deliver each broadcast to it twice
        pendingIntent = new Intent(this, SendPendingDataService.class);
        // Keep track if pending values received
        IntentFilter triggerPendingValueFilter = new IntentFilter("com.renvorio.doforms.android.services.pendingvalueevent");
        registerReceiver(pendingValueReceiver, triggerPendingValueFilter, Context.RECEIVER_NOT_EXPORTED);
		
		// A null bundle means a first creation rather than a recreation, so tracking, dispatch and
		// pending services are started only then, each with the same stop-then-start pattern as
		// its receiver.
		if(savedInstanceState == null) {			    
		    
	        // start background services only on first creation to prevent repeated starts
	        if (DataCenterConfig.activeFlags[3]) {	        
	                stopService(trackingIntent);
	                startService(trackingIntent);
		    } else {
	                stopService(trackingIntent);
	            }
	        if (DataCenterConfig.isGcmAllowed(this)) {	        
                stopService(dispatchIntent);
                startService(dispatchIntent);
	    } else {
                stopService(dispatchIntent);
            }
	        // Pending delivery is enabled unless the guaranteed_delivery_retry_interval preference
	        // is exactly "0"; a missing preference defaults to "2" and so enables it.
	        final boolean pendingPauseAllowed = 
	        		!PreferenceManager.getDefaultSharedPreferences(this).
	        		getString("guaranteed_delivery_retry_interval", 
	        				"2").
	        		equals("0");
			if (pendingPauseAllowed) {	        
	                stopService(pendingIntent);
	                startService(pendingIntent);
		    } else {
	                stopService(pendingIntent);
	            }
		}
		
		// show the record counts on the buttons
		updateButtonCount();
	}
	
	@Override
	public final boolean onCreateOptionsMenu(Menu menu) {
		// syncLanguageWithSystem runs before the item titles are looked up with getString.
		syncLanguageWithSystem(this);
		super.onCreateOptionsMenu(menu);
		
		// large screens show settings and exit as buttons instead
		if (getResources().getBoolean(R.bool.large_screen))
			return false;

			// Item ids 1 and 2 must match the cases in onOptionsItemSelected.
			menu.add(0, 1, 0,
					getString(R.string.server_preferences)).setIcon(
					android.R.drawable.ic_menu_preferences);
			menu.add(0, 2, 0,
					getString(R.string.exit_doforms)).setIcon(
					android.R.drawable.ic_menu_close_clear_cancel);
		return true;
	}

	@Override
	public final boolean onOptionsItemSelected(MenuItem item) {
		
		switch (item.getItemId()) {
		case 1:
            startActivity(new Intent(this, ServerPreferences.class));
			return true;

		case 2:
			confirmExit();
			return true;
		}
		return super.onOptionsItemSelected(item);
	}

	/**
	 * Exit requests can come from the back key, the menu, the exit button and onActivityResult,
	 * and this method, synchronized, filters them through a 500 ms window. Example: a request at
	 * 10000 ms is accepted, and one at 10300 ms is dropped because 300 is less than 500.
	 */
	public final synchronized void confirmExit() {
		final long currentTime = System.currentTimeMillis();
		// disallow double click
		if (currentTime - lastClickTime < 500L) {
			Log.w("MainMenuActivity",
					"Click too fast, please wait for proccessing...");
			return;
		}
		lastClickTime = currentTime;

		// check if transfers are in download process
		// warn user and confirm application exit
		if (GCMUtils.getDownloadTimes() > 0) {
			DialogInterface.OnClickListener listener = new DialogInterface.OnClickListener() {
				@Override
				public void onClick(DialogInterface dialog, int i) {
					stopServices();
					finish();
				}
			};
			AlertDialog confirmExitDialog = new AlertDialog.Builder(this)
					.setTitle(R.string.exit_doforms)
					.setMessage(R.string.exit_on_downloading)
					.setNegativeButton(R.string.cancel, null)
					.setPositiveButton(R.string.ok, listener).create();
			// Dismissing the dialog by either button restarts the 500 ms window, so the tap that
			// closed it is not followed at once by an accepted new exit request.
			confirmExitDialog.setOnDismissListener(new DialogInterface.OnDismissListener() {
				@Override
				public void onDismiss(DialogInterface dialog) {
					lastClickTime = System.currentTimeMillis();
				}
			});
			confirmExitDialog.show();
			return;
		}

			// With no downloads in progress, the exit happens at once.
			stopServices();
			finish();
	}
	
	/**
	 * Unregisters the tracking, display, value and send-display receivers and stops the tracking,
	 * dispatch and send-pending services. pendingValueReceiver stays registered until onDestroy.
	 */
	public final void stopServices() {
        try {
            this.unregisterReceiver(trackingReceiver);
            stopService(trackingIntent);
            this.unregisterReceiver(displayReceiver);           
            this.unregisterReceiver(valueReceiver);
            stopService(dispatchIntent);
            this.unregisterReceiver(sendDisplayReceiver);
            stopService(completedIntent);
            stopService(pendingIntent);
        } catch (Exception e) {
            e.printStackTrace(); 
        }
	}
	
	@Override
	public final boolean onKeyDown(int keyCode, KeyEvent event) {
		switch (keyCode) {		
		case KeyEvent.KEYCODE_BACK:
			confirmExit();
			return true;
		default:			
			return super.onKeyDown(keyCode, event);			
		}
	}
	
	@Override
	public final void onDestroy() {  
        // Each unregister has its own try because unregisterReceiver throws
        // IllegalArgumentException for a receiver that is not registered, which is true of the
        // four that stopServices already removed on exit.
        try {
            this.unregisterReceiver(displayReceiver);
        } catch (Exception e) {
            
        }
        try {
            this.unregisterReceiver(sendDisplayReceiver);
        } catch (Exception e) {
            
        }
        try {
            this.unregisterReceiver(trackingReceiver);
        } catch (Exception e) {
            
        }
        try {
            this.unregisterReceiver(valueReceiver);
        } catch (Exception e) {
            
        }
        try {
            this.unregisterReceiver(pendingValueReceiver);
        } catch (Exception e) {
           
        }
		super.onDestroy();
	}
	
	
	@Override
	public final void onResume() {	
		
		super.onResume();
		
		// read current session only if required
		AppUtils.instance.refreshSession(this, false);
		
		// Counts are read again on every resume, so they reflect changes made in the
		// sub-activities started from this menu.
		updateButtonCount();		
    	AppUtils.instance.currentActivity = this;
    	
    	// The send-pending service is restarted on each resume when activeFlags[0] is set and
    	// stopped otherwise; because pendingIntent names the same service, this also stops the
    	// pending sender.
    	if (DataCenterConfig.activeFlags[0]) {        
            stopService(completedIntent);
            startService(completedIntent);
	    } else {
            stopService(completedIntent);
        }
		
    	// set screen orientation
        if (!AppUtils.isLargeScreen(this) && AppUtils.isLandscapeEnabled(this))
            setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_SENSOR);
        else
            setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);       
        
        AppUtils.setTitleText(this, getString(R.string.main_menu));
        
        // do not show if flag disables the function
        if (DataCenterConfig.activeFlags[1] 
        		&& AppUtils.instance.showGetDataButton(this))
    		getDataButton.setVisibility(View.VISIBLE);
    	else
    		getDataButton.setVisibility(View.GONE);
        
        if (DataCenterConfig.activeFlags[0] 
        		&& AppUtils.instance.showDispatchButton(this))
    		dispatchDataButton.setVisibility(View.VISIBLE);
    	else
    		dispatchDataButton.setVisibility(View.GONE);
	}

	
	@Override
	public final void onRestoreInstanceState(Bundle savedInstanceState) {
		super.onRestoreInstanceState(savedInstanceState);	
		// Restores the flag that onSaveInstanceState writes under the same key; getBoolean yields
		// false if the key is absent.
		runOnce = savedInstanceState.getBoolean("RUN_ONCE");
	}
	
	@Override
    public final void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);     
        
        outState.putBoolean("RUN_ONCE", runOnce);
        // The adapter opens before the storage check and is closed with close2 at the end, even
        // when storage is not mounted.
        FileDbAdapter fda = new FileDbAdapter(MainMenuActivity.this);
        fda.open();
		// delete cached form list files that have no database entry
		if (FileUtils.isExternalStorageMounted()) {
    		// The cached form list directory must exist or be created before it is listed;
    		// otherwise the cleanup is skipped.
    		if (FileUtils
    				.ensureDirectory(StoragePaths.formlistDir)) {
    			final ArrayList<String> files = FileUtils
    					.listVisibleFilePaths(
		    				StoragePaths.formlistDir);										
    			Cursor cursor = null;
    			if (files != null) {
    			for (String filePath : files) {
    				try
    				{
        			// Each cached form list file is looked up by its base name, the text between
        			// the last '/' and the last '.'; for example "/sd/formlist/abc.xml" gives
        			// "abc".
        			cursor = fda.queryFileDetails(
                            null, filePath.substring(
                            filePath.lastIndexOf("/") + 1,
                            filePath.lastIndexOf(".")));
        			// A file with no database row for its base name is deleted, and a failed
        			// delete is only logged.
        			if (cursor.getCount() == 0) {
        				final File file = new File(filePath);
        				if (!file.delete()) {
        			        Log.i("FileDbAdapter", "Failed to delete " + filePath);
        			    }
        			}
        			cursor.close();
    				}
    				catch (StringIndexOutOfBoundsException e)
    				{
    					// A path with no '.' after its last '/' makes substring throw. For
    					// example, in "/sd/formlist/abc" the end index is -1. That file is skipped
    					// and left in place.
    					Log.i("FileDbAdapter", "no cached files found");
    				}
    			}
    			}
    			if (cursor != null)
					cursor.close();
    		}
		}
        fda.close2();
    }

}
