/*
 * Shows a help menu whose first button opens VideoTutorialActivity and whose other two fetch a
 * link from the data center's /settinginfo path: Kind 1 for the quick start guide and Kind 2 for
 * the user manual. Each fetch button records its kind in linkKind and calls fetchSettingInfo,
 * which shows progress dialog 1 and runs a ServerCallTask with this activity as listener.
 * onSettingInfoLoaded, the HelpCallback method, opens the link on status 1 and otherwise raises
 * error dialog 3. That dialog is deferred through currentDialog while the activity is paused and
 * shown in onResume. linkKind picks the wording of every title and message, and it survives
 * recreation through the saved state together with the result list and the pending dialog id.
 */
package com.renvorio.doforms.android.activities;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Color;
import android.graphics.Typeface;
import android.net.Uri;
import android.os.Bundle;
import android.util.Log;
import android.view.KeyEvent;
import android.view.View;
import android.widget.Button;
import android.widget.Toast;

import com.renvorio.doforms.android.listeners.HelpCallback;

import com.renvorio.doforms.android.R;
import com.renvorio.doforms.android.tasks.ServerCallTask;
import com.renvorio.doforms.android.utilities.AppUtils;

import java.util.ArrayList;

public final class HelpActivity extends DoFormsBaseActivity implements HelpCallback
{
	public ProgressDialog progressDialog;
	public AlertDialog alertDialog;
	public ServerCallTask settingInfoTask;
	
	/**
	 * Element 0 holds the status string; element 1, when present, holds the link on success or the
	 * message shown in the error dialog.
	 */
	public ArrayList resultList = null;
	/**
	 * 0 means no dialog is pending; 3 means the error dialog waits for onResume.
	 */
	public int currentDialog = 0;
	/**
	 * Set in onPause and cleared in onResume; while true, onSettingInfoLoaded records the error
	 * dialog instead of showing it.
	 */
	public boolean paused = false;
	 
	/**
	 * "1" selects quick start guide wording and "2" user manual wording; any other value leaves
	 * titles and messages empty.
	 */
	public String linkKind = "";

	public HelpActivity() {
		// Search-key blocker that is never attached to a dialog
		new DialogInterface.OnKeyListener() {
			@Override
			public boolean onKey(DialogInterface dialog, int keyCode, KeyEvent event) {
				return keyCode == KeyEvent.KEYCODE_SEARCH;
			}
		};
	}
    
    /** Called when the activity is first created. */
	@Override
	public final void onCreate(Bundle savedInstanceState) 
	{
	    super.onCreate(savedInstanceState);
	    AppUtils.setActivityContentView(this, R.layout.help_menu);
	    AppUtils.setTitleText(this, getString(R.string.help));
	    
	    // Restores what onSaveInstanceState stored, so a pending error dialog and its wording
	    // survive recreation.
	    if (savedInstanceState != null) {
			Log.i("DownloadSettingInfoTask", "onCreate - savedInstanceState != null");
	        resultList = savedInstanceState.getStringArrayList("key result");
			currentDialog = savedInstanceState.getInt("key current dialog");
			linkKind = savedInstanceState.getString("link kind");
	    }

		Button gettingStarted = (Button)findViewById(R.id.getting_started_video);
        
        // set text color to white
        gettingStarted.setTextColor(Color.WHITE);

         // set style of the text to bold
		gettingStarted.setTypeface(null, Typeface.BOLD);
        
        gettingStarted.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View arg0) {
            	Intent videoList = new Intent(getApplicationContext(), VideoTutorialActivity.class);
    			startActivity(videoList);
            }
        });
        
        // Quick start guide button
        Button quickStartBtn = (Button)findViewById(R.id.quick_start_guide);
        
        // set text color to white
        quickStartBtn.setTextColor(Color.WHITE);

         // set style of the text to bold
         quickStartBtn.setTypeface(null, Typeface.BOLD);
        
        quickStartBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View arg0) {
            	linkKind = "1";
            	fetchSettingInfo("1");
            }
        });
        
        // User manual button
        Button userMannualBtn = (Button)findViewById(R.id.user_manual);
        
        // set text color to white
        userMannualBtn.setTextColor(Color.WHITE);

         // set style of the text to bold
         userMannualBtn.setTypeface(null, Typeface.BOLD);
        
        userMannualBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View arg0) {
            	linkKind = "2";
            	fetchSettingInfo("2");
            }
        });
        
    	((Button)findViewById(R.id.back_button)).setOnClickListener(backListener);
	}
	
	public final void fetchSettingInfo(String kind) {
		// The progress dialog goes up before the task starts. Its Cancel button cancels the task
		// and clears its listener. A load error dialog left by an earlier fetch is made anew.
		removeDialog(3);
		showDialog(1);
        settingInfoTask = new ServerCallTask(2);
        // Guarded by the task's own lock, the same lock the progress dialog's Cancel button takes
        // to clear the listener.
        synchronized (settingInfoTask) {
        	settingInfoTask.listener = HelpActivity.this;
        }

        String baseUrl = AppUtils.getDataCenterUrl(HelpActivity.this) + "/settinginfo";
        settingInfoTask.baseUrl = baseUrl;
        
		// For kind "2" the query is ?DeviceType=android&Kind=2. It is passed as the execute
		// argument, while the base URL is set as a field.
		String query = android.device.StringHelpers.concat("?DeviceType=android&Kind=", kind);
        
        // Paired with setBusy(true), which runs after the result is handled or after Cancel is
        // pressed in the progress dialog.
        AppUtils.setBusy(HelpActivity.this, false);
    	settingInfoTask.execute(query);
	}
	
    /*********************************************
    * SettingInfo Task 
    **********************************************/
    public final void onSettingInfoLoaded(ArrayList result) {
   
	    Log.i("DownloadSettingInfoTask", "loadSettingComplete " + result);
	    
	    // Kept in the field because dialog 3 is built from it later in onCreateDialog and it is
	    // saved across recreation.
	    resultList = result;
	    
		try
		{
			// The progress dialog is removed on every path, including a null result, which shows
			// nothing else.
			removeDialog(1);
			
			if(resultList != null)
			{
				String status = (String) result.get(0);
				if(status.equals("1"))
				{
					// Status 1 with a missing or blank link shows a toast whose text depends on
					// linkKind; with any other linkKind the toast is empty.
					if(result.get(1) == null 
							|| ((String)result.get(1)).trim().equals(""))
					{
						String msg = "";
						if("1".equals(linkKind)) {
							msg = getString(R.string.load_quick_start_guide_no_link);
						}
						else if("2".equals(linkKind)) {
							msg = getString(R.string.load_user_manual_no_link);
						}
						
						Toast.makeText(this, msg, Toast.LENGTH_SHORT).show(); 
					}
					else
					{
						Intent getQuickGuildIntent = new Intent(Intent.ACTION_VIEW);
						
						String link = (String)result.get(1);
						
						if(link.indexOf("http://") < 0 && link.indexOf("https://") < 0) {
							link = "http://" + link;
						}
						
						getQuickGuildIntent.setData(Uri.parse(link));
						startActivity(getQuickGuildIntent);
					}
				}
				else if(status.equals("0"))
				{
					// Every status other than 1 takes this error path. While paused, the dialog is
					// deferred by recording 3, which onResume shows and then clears.
					currentDialog = 0;
					if (paused == false)
						showDialog(3);
					else
						currentDialog = 3;
				}
				else
				{
					currentDialog = 0;
					if (paused == false)
						showDialog(3);
					else
						currentDialog = 3;

				}
			}
		}
		catch (Exception e){
		   // Failures here, such as a non-string status or no app to open the link, are only
		   // logged; the busy state is still reset below.
		   e.printStackTrace();
		}

		AppUtils.setBusy(HelpActivity.this, true);
    }
    
	@Override
	public final void onActivityResult(int requestCode, int resultCode, Intent intent)
	{
	    // Any RESULT_OK returned to this activity closes it as well, whatever the request code.
	    if (resultCode == Activity.RESULT_OK) {
	    	finish();
	    }
	}
	
	@Override
	public final Dialog onCreateDialog(int id) 
	{
	    com.obvovan.ptouch.sdk.printdemo.SharedHelpers.logInfoValueFirst(id, "onCreateDialog id:", "DownloadSettingInfoTask");

		switch (id) {
		// onCreateDialog runs only once per id until removeDialog discards that dialog, which is
		// why callers remove 1 and 3 before showing them again. As a result, the title matches the
		// linkKind current at that moment.
		case 1:
		    progressDialog = new ProgressDialog(this);
		    
		    DialogInterface.OnClickListener loadingButtonListener = new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int which) {
							removeDialog(1);

							// Cancel interrupts the task and, under the same lock used in
							// fetchSettingInfo, clears the listener it was given.
							if (settingInfoTask != null) {
								settingInfoTask.cancel(true);
								synchronized (settingInfoTask) {
									settingInfoTask.listener = null;
								}
							}
							
							// Finish the busy state
							AppUtils.setBusy(HelpActivity.this, true);
					}
		    };
	
		    String title = "";
		    if("1".equals(linkKind)) {
		    	title = getString(R.string.load_quick_start_guide);
		    }
		    else if("2".equals(linkKind)) {
		    	title = getString(R.string.load_user_manual);
		    }
		    
		    progressDialog.setTitle(title);
		    progressDialog.setMessage(getString(R.string.please_wait));
		    progressDialog.setIndeterminate(true);
		    progressDialog.setCancelable(false);

		    progressDialog.setButton(getString(R.string.cancel), loadingButtonListener);
		    return progressDialog;

		case 3:
			// With no stored result, for example after recreation with a null list, no dialog is
			// built and nothing is shown.
			if(resultList != null) {
				DialogInterface.OnClickListener confirmOkButtonListener = new DialogInterface.OnClickListener() {
						public void onClick(DialogInterface dialog, int which) {
								removeDialog(3);
						}
				};
				
				// Confirm retry button
				DialogInterface.OnClickListener confirmRetryButtonListener = new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int which) {
					    switch (which){
					    case DialogInterface.BUTTON_POSITIVE:
								removeDialog(3);
					    		break;
	
					    case DialogInterface.BUTTON_NEGATIVE:
								removeDialog(3);

								// load setting info again
								fetchSettingInfo(linkKind);
					    		break;
					    }
					}
				};
				
				String networkResultStatus = (String) resultList.get(0);
				alertDialog = new AlertDialog.Builder(this).create();
				
				String errorTitle = "";
			    if("1".equals(linkKind)) {
			    	errorTitle = getString(R.string.load_quick_start_guide_failed);
			    }
			    else if("2".equals(linkKind)) {
			    	errorTitle = getString(R.string.load_user_manual_failed);
			    }
			    
				alertDialog.setTitle(errorTitle);
				alertDialog.setButton(getString(R.string.ok), confirmOkButtonListener);
				// A second list element becomes the message, with only OK. Without one, status 3
				// gives the no-internet text and status 2 the timeout text, each adding Retry. For
				// example, ["3"] shows the no-internet text with Retry, while ["0"] shows only the
				// title and OK.
				if (resultList.size() > 1)
					alertDialog.setMessage((CharSequence) resultList.get(1));
				else if ("3".equals(networkResultStatus)) { // No Internet
					String msg = "";
				    if("1".equals(linkKind)) {
				    	msg = getString(R.string.load_quick_start_guide_no_internet_msg);
				    }
				    else if("2".equals(linkKind)) {
				    	msg = getString(R.string.load_user_manual_no_internet_msg);
				    }
					alertDialog.setMessage(msg);
					alertDialog.setButton2(getString(R.string.retry), confirmRetryButtonListener);
				}
				else if ("2".equals(networkResultStatus)) { //TimeOut
					String msg = "";
				    if("1".equals(linkKind)) {
				    	msg = getString(R.string.load_quick_start_guide_timeout_msg);
				    }
				    else if("2".equals(linkKind)) {
				    	msg = getString(R.string.load_user_manual_timeout_msg);
				    }
					alertDialog.setMessage(msg);
					alertDialog.setButton2(getString(R.string.retry), confirmRetryButtonListener);
				}
				return alertDialog;
			}
			return null;

		default:
		    break;
		}
		
		return null;
	}
	
	@Override
	public final void onPause() {
		Log.i("DownloadSettingInfoTask", "onPause");
        // Set before super.onPause, so a result arriving while the screen is hidden defers its
        // dialog instead of showing it.
        paused = true;
		super.onPause();
	}
	
	@Override
	public final void onResume() {
		Log.i("DownloadSettingInfoTask", "onResume");
        paused = false;
		
		com.obvovan.ptouch.sdk.printdemo.SharedHelpers.logInfoAppendedValueFirst(currentDialog, "DownloadSettingInfoTask", new StringBuilder("onResume mCurrentDlg:"));
		
		// A dialog deferred while paused, or restored from saved state, is shown now, and the id
		// is cleared so it shows only once.
		if (currentDialog != 0){
			com.obvovan.ptouch.sdk.printdemo.SharedHelpers.logInfoAppendedValueFirst(currentDialog, "DownloadSettingInfoTask", new StringBuilder("onResume showDialog:"));
			showDialog(currentDialog);
			currentDialog = 0;
		}
		super.onResume();
	}
	
	@Override
	public final void onSaveInstanceState(Bundle outState) {
		Log.i("DownloadSettingInfoTask", "onSaveInstanceState");
		
		super.onSaveInstanceState(outState);

		// Save items like below in onSaveInstanceState and retrieve them from onCreate
		outState.putStringArrayList("key result", resultList);
		// currentDialog and linkKind are saved with the result list so onResume can rebuild the
		// same error dialog after recreation.
		outState.putInt("key current dialog", currentDialog);
		outState.putString("link kind", linkKind);
	}
	
	/**
	 * Attached to the layout's back button; it finishes without setting a result.
	 */
	public final View.OnClickListener backListener = new View.OnClickListener() {
		public void onClick(View v) {
			finish();
		}
	};

}
