/*
 * Fetches a getting-started video link from the data center and opens it in a video app. It uses
 * managed dialogs numbered 1 for progress, 2 for no connection and 3 for a failed or retried load.
 * onCreate does one of three things: it reattaches a VideoTutorialTask retained across a
 * configuration change, shows dialog 2 when offline, or starts a new load that reports back
 * through loadComplete. The task's listener field is always set or cleared inside a block
 * synchronized on the task. The open dialog id and the last result list go into the instance
 * state, and onResume shows the dialog again.
 */
package com.renvorio.doforms.android.activities;

import com.renvorio.doforms.android.listeners.VideoTutorialListener;

import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import com.renvorio.doforms.android.R;
import com.renvorio.doforms.android.tasks.VideoTutorialTask;
import com.renvorio.doforms.android.utilities.AppUtils;

import java.util.ArrayList;

public class VideoTutorialActivity extends DoFormsBaseActivity implements
        VideoTutorialListener {

	private static final String TAG = "VideoTutorialActivity";
	
	public ProgressDialog progressDialog;
	
	public AlertDialog informDialog;
	
	public AlertDialog resultDialog;
	
	public VideoTutorialTask loadTask;
	
	/**
	 * Id of the dialog to restore: 0 means none, otherwise 1, 2 or 3; it is set when state is
	 * saved and reset once onResume reshows the dialog.
	 */
	public int currentDialog = 0;
	
	/**
	 * Element 0 holds either the link or an error code: "2" selects the timeout message and "3"
	 * the second no-internet message.
	 */
	public ArrayList result = null;
	
	@Override
	public final void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
		
		if(savedInstanceState != null) {
			currentDialog = savedInstanceState.getInt("currentDlg");
			result = savedInstanceState.getStringArrayList("key result");
			com.obvovan.ptouch.sdk.printdemo.SharedHelpers.logInfoAppendedValueFirst(currentDialog, TAG, new StringBuilder("onCreate mCurrentDlg: "));
		}
		AppUtils.setActivityContentView(this, R.layout.empty_layout);
		AppUtils.setTitleText(this, getString(R.string.help));
		
		// A non-null value is the task returned by onRetainNonConfigurationInstance, so a running
		// load is rewired to this new instance instead of being restarted.
		if (getLastNonConfigurationInstance()!=null){
			loadTask = (VideoTutorialTask)getLastNonConfigurationInstance();
			synchronized (loadTask) {
				loadTask.listener = this;
			}	
		} else if (!AppUtils.isNetworkAvailable(this)) {
			showDialog(2); // no connection dialog
		} else {
			startVideoLoad();						
		}

		
		
	}
	
	public final void startVideoLoad(){		
		showDialog(1); // download progress Dialog		
		
		loadTask = new VideoTutorialTask();
		synchronized (loadTask) {
			loadTask.listener = this;
		}
		
		String address = null;
		// Appends the fixed /videogetstarted path to the data center base URL.
		address = AppUtils.getDataCenterUrl(this) + "/videogetstarted";
		
		loadTask.url = address;
		
		// setBusy is passed false when a load starts, and true when it ends or is cancelled.
		AppUtils.setBusy(this, false);
		
		loadTask.execute(); 
		
	}
	
	

    @Override
    public final Object onRetainNonConfigurationInstance() {
        return loadTask;
    }

	
	@Override
	public final void onPause () {
		Log.i(TAG, "onPause");		
		super.onPause();
		
	}

	
	@Override
	public final void onResume() {
		
		com.obvovan.ptouch.sdk.printdemo.SharedHelpers.logInfoAppendedValueFirst(currentDialog, TAG, new StringBuilder("onResume mCurrentDlg: "));
		
		// The saved dialog is shown once, and the id is then reset so later resumes do not show it
		// again.
		if( currentDialog != 0) {
			// return to previous Dialog only if it is not showing
			if( resultDialog == null || !resultDialog.isShowing() ) {
				showDialog(currentDialog);
			}
			currentDialog = 0;
		}
		super.onResume();
		
	}

	@Override
	public final void onSaveInstanceState(Bundle outState) {
		
		// The dialogs are checked in the order 1, 2, 3, so if several are showing, the last one
		// found is saved. Each showing dialog is removed so that onCreateDialog builds it fresh on
		// restore.
		currentDialog = 0;
		if (progressDialog != null && progressDialog.isShowing()) {
			Log.i(TAG, "dismiss Progess Dialogs");
			removeDialog(1);
			currentDialog = 1;
			
		}
		
		if (informDialog != null && informDialog.isShowing()) {
			Log.i(TAG, "dismiss Inform Dialogs");
			removeDialog(2);
			currentDialog = 2;
		}
		
		if (resultDialog != null && resultDialog.isShowing()) {
			Log.i(TAG, "dismiss Result Dialogs");
			removeDialog(3);
			currentDialog = 3;
		}
		
		super.onSaveInstanceState(outState);		
		outState.putInt("currentDlg", currentDialog);
		outState.putStringArrayList("key result", result);
		com.obvovan.ptouch.sdk.printdemo.SharedHelpers.logInfoAppendedValueFirst(currentDialog, TAG, new StringBuilder("onSaveInstanceState mCurrentDlg: "));
		
	}
	
	
	@Override
	public final void onDestroy() {
		
		super.onDestroy();	
				
	}
	
	
	
	@Override
	public final Dialog onCreateDialog(int id) {
		com.obvovan.ptouch.sdk.printdemo.SharedHelpers.logInfoValueFirst(id, "onCreateDialog id:", TAG);
		
		switch (id) {
		case 1:
			progressDialog = new ProgressDialog(this);

			progressDialog.setTitle(this.getString(R.string.getting_start_video));
			progressDialog.setMessage(this
					.getString(R.string.please_wait));
			
			progressDialog.setIndeterminate(true);
			// Not cancelable, so only the Cancel button can close the progress dialog.
			progressDialog.setCancelable(false);		
			
			progressDialog.setButton(this.getString(R.string.cancel),
				new DialogInterface.OnClickListener() {
	
					@Override
					public void onClick(DialogInterface dialog, int which) {
						
						// Cancel interrupts the task and detaches the listener under the task's
						// lock before the activity finishes.
						removeDialog(1);
						loadTask.cancel(true);
						
						synchronized (loadTask) {
							loadTask.listener = null;
						}
						
					
						AppUtils.setBusy(VideoTutorialActivity.this, true);
						VideoTutorialActivity.this.finish();
					}
				});	
							
			return progressDialog;
		case 2:
			LayoutInflater inflater = LayoutInflater.from(this);
			View v = inflater.inflate(R.layout.no_internet_dialog, null);

			ImageView imageView = (ImageView) v.findViewById(R.id.image);
			imageView.setImageResource(android.R.drawable.ic_dialog_info);

			TextView mTextView = (TextView) v.findViewById(R.id.text);
			mTextView.setText(getString(R.string.video_tutorial_no_internet_msg));

			informDialog = new AlertDialog.Builder(this).create();
			informDialog.setCancelable(false);
			informDialog.setCustomTitle(v);

			informDialog.setButton(getString(R.string.close),
					new DialogInterface.OnClickListener() {

						public void onClick(DialogInterface dialog,
								int which) {
		
							VideoTutorialActivity.this.finish();
						}

						
					});

			

			return informDialog;
			
		case 3:
			// The result dialog replaces the progress dialog if it is still up.
			if (progressDialog != null && progressDialog.isShowing()) {
				dismissDialog(1);
			}
			
			resultDialog = new AlertDialog.Builder(this).create();
			resultDialog.setCancelable(false);
			
			LayoutInflater inflater1 = LayoutInflater.from(this);
			View v1 = inflater1.inflate(R.layout.no_internet_dialog, null);

			ImageView imageView1 = (ImageView) v1.findViewById(R.id.image);
			imageView1.setImageResource(android.R.drawable.ic_dialog_info);

			TextView mTextView1 = (TextView) v1.findViewById(R.id.text);
			mTextView1.setText(getString(R.string.video_tutorial_no_internet_msg));
			
			// The generic no-internet text stays when result is null or element 0 is any other
			// value.
			if (result!=null){
				if (result.get(0).equals("2")){
					mTextView1.setText(getString(R.string.video_tutorial_timeout_msg));
				}else if (result.get(0).equals("3")) {
					mTextView1.setText(getString(R.string.video_tutorial_no_internet_msg2));
				}
			}
			

			resultDialog.setCustomTitle(v1);
			
			resultDialog.setButton(getString(R.string.cancel),
					new DialogInterface.OnClickListener() {

						public void onClick(DialogInterface dialog,
								int which) {
		
							VideoTutorialActivity.this.finish();
						}

						
					});
			
			

			// setButton2 registers the negative button, so which equals BUTTON_NEGATIVE here and
			// Retry starts a fresh load.
			resultDialog.setButton2(getString(R.string.retry),
					new DialogInterface.OnClickListener() {

						public void onClick(DialogInterface dialog,
								int which) {
							switch (which) {
							
							case AlertDialog.BUTTON_NEGATIVE:
								startVideoLoad();								
								break;								
							}
						}

						
					});

			

			return resultDialog;	

		default:
			break;	
		}
		return null;
	}

	@Override
	public final void loadComplete(ArrayList result) {
		Log.i(TAG, "loadComplete " + result);
		
		
		this.result = result;
		if (progressDialog !=null && progressDialog.isShowing()){
			// removeDialog rather than dismissDialog, so the next load builds dialog 1 again.
			removeDialog(1);		
		}	
		
		if (this.result != null) {
			
			String link = (String) this.result.get(0);
			android.device.StringHelpers.logDebug("loadComplete ", link, TAG);
			
			// The codes "2" and "3" keep the activity open and show dialog 3 with Cancel and
			// Retry.
			if (link != null && (link.equals("2") || link.equals("3"))) {
				//Show error dialog if failed or no internet access
				showDialog(3);

			}else if (link!=null && !link.equals("")){				
				// The activity finishes before the viewer starts, which is why the failure toast
				// uses the application context.
				finish();
				Intent intent = new Intent(Intent.ACTION_VIEW);
				
				if(link.indexOf("http://") < 0 && link.indexOf("https://") < 0) {
					link = "http://" + link;
				}
				intent.setData(Uri.parse(link));
				
				intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK
						| Intent.FLAG_ACTIVITY_RESET_TASK_IF_NEEDED);
				
				// Open the YouTube application to show the tutorial;
				// if that fails, show the 'getting_stared_video_invalid_link' toast
				intent.setPackage("com.google.android.youtube");
				// With a package set on the intent, startActivity throws when that app is missing,
				// and the catch then shows the invalid-link toast.
				try {
					startActivity(intent);
				} catch (Exception e) {
					
					Toast.makeText(getApplicationContext(),getString(R.string.getting_stared_video_invalid_link), Toast.LENGTH_SHORT).show();
					e.printStackTrace();
				} 
			}
			else{
				
				// An empty link closes the activity and reports that no link was returned.
				finish();
				Toast.makeText(this,getString(R.string.getting_stared_video_no_link), Toast.LENGTH_SHORT).show();			
			}
	
		}
		
		// Runs for every callback, including a null result, after the dialog handling.
		AppUtils.setBusy(this, true);
	}

}
