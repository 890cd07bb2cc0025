/*
 * Runs the start-up flow: it checks that external storage is mounted with free space and that a
 * network is reachable. If no mobile account is stored, it chains setup screens through
 * startActivityForResult and onActivityResult. If an account is stored, it syncs forms, then
 * fetches server notices, then opens the main screen. Task callbacks store their result lists
 * before asking for a managed dialog, because onCreateDialog builds each dialog's text from those
 * lists. bStartUp, false when the launching intent has no action, changes the endings to finish
 * instead of opening the main screen.
 */
package com.renvorio.doforms.android.activities;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.Cursor;
import android.os.AsyncTask;
import android.os.Bundle;
import android.util.Log;
import android.view.KeyEvent;
import android.view.View;
import android.view.Window;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.renvorio.doforms.android.R;
import com.renvorio.doforms.android.utilities.AppConstants;
import com.renvorio.doforms.android.listeners.FormAndRecordDownloaderListener;
import com.renvorio.doforms.android.listeners.SyncListener;
import com.renvorio.doforms.android.fragments.PinCheckerFragment;
import com.renvorio.doforms.android.listeners.NoticeCallback;
import com.renvorio.doforms.android.tasks.FormSynchronizerTask;
import com.renvorio.doforms.android.tasks.ServerNoticeTask;
import com.renvorio.doforms.android.utilities.AppUtils;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;

import org.json.JSONArray;
import org.json.JSONObject;
import org.raltalor.collect.android.database.FileDbAdapter;
import org.raltalor.collect.android.preferences.ServerSettingsApplier;
import org.raltalor.collect.android.utilities.FileUtils;

/**
 * Acts as the listener for both background tasks: FormSynchronizerTask reports sync progress and
 * results, and ServerNoticeTask reports the notice list. Each task gets this activity as its
 * listener when it is started or reattached.
 */
public class StartUpActivity extends Activity implements FormAndRecordDownloaderListener, NoticeCallback, SyncListener
{
	/**
	 * Log tag used by every Log call in this class.
	 */
	private final String tag = "StartUpActivity";
    /**
     * Static, so it is shared by every instance in the process. It is set when an instance starts
     * from an intent with an action, and cleared in onDestroy for such instances. A second action
     * launch while it is set finishes at once.
     */
    public static boolean bLaunched = false;
    // dialog 
    private static final int NOTICE_PROGRESS_DIALOG = 5;

 	private static final int ALERT_NO_INTERNET_DIALOG = 6;
 	private static final int ALERT_NO_SD_CARD_DIALOG = 7;
	private static final int ALERT_UPDATE_FORM_FAILED_DIALOG = 8;

	private static final int NOTICE_RESULT_DIALOG = 4;

	private static final int UPDATE_FORM_PROGRESS_DIALOG = 9;
	private static final int UPDATE_INFORM_DIALOG = 3;

	private static final int ALERT_SKIP_DIALOG = 10;

	private static final int UPDATE_FORM_PROGRESS_DIALOG_2 = 12;
	
 	
//activity
	private static final int PHONENUMBER_ADD = 1;
	private static final int PIN_ADD = 2;
	private static final int NICKNAME_ADD = 3;
	private static final int TEST_ACCOUNT = 4;

	private static final int SERVICE_NOTICE = 5;

 	private static final int TERMS_CONDITIONS = 6;

	private static final int FIRST_TIME_SETUP = 8;
	private static final int MAIN_MENU_SCR = 9;
	private static final int WELCOME_SCR = 7;
	
	/**
	 * PROGRESS_DIALOG shares the value 1 with the request code PHONENUMBER_ADD. They are used with
	 * different calls, so they do not clash.
	 */
	private static final int PROGRESS_DIALOG = 1;
	private static final int CANCEL_PROGRESS_DIALOG = 11;

	/**
	 * Value mState takes once setupView has run, so a restored instance does not restart the setup
	 * chain.
	 */
	private static final int SCREEN_STATE_SETUP = 3;
 	
 	/**
 	 * Bundle keys written in onSaveInstanceState and read back in onCreate; the phone number, PIN
 	 * and nickname use literal keys instead.
 	 */
 	private static final String KEY_SCREEN_STATE = "screenstate";
	private static final String KEY_PROGRESS_COUNT = "progresscount";
	private static final String KEY_PROGRESS_TOTAL = "progresstotal";
	private static final String KEY_PROGRESS_RECORD_COUNT = "progressrecordcount";
	private static final String KEY_PROGRESS_RECORD_TOTAL = "progressrecordtotal";
 	private static final String KEY_RESULT = "key result";
  	private static final String KEY_NOTICE_RESULT = "key notice result";
	private static final String KEY_CURRENT_DIALOG = "key current dialog";
 	
 	/**
 	 * Account values being entered in the setup chain. Each is passed to the next setup screen and
 	 * replaced by what that screen returns.
 	 */
 	private String mPhoneNumber = "";
 	private String mPIN = "";
 	private String mNickname = "";

  	/**
  	 * 0 until setup first starts, then SCREEN_STATE_SETUP. setupView reads it to choose between
  	 * the terms screen and the welcome screen.
  	 */
  	private int mState = 0;
  	
 	/**
 	 * Last counts reported by the sync task. They are saved across recreation so a rebuilt
 	 * progress dialog can show, for example, form 2 of 5 instead of the generic checking text.
 	 */
 	private int mProgress = 0;
 	private int mProgressTotal = 0;
 	private int mRecordProgress = 0;
 	private int mRecordProgressTotal = 0;

 
 	private ProgressDialog mProgressDialog;
  	/**
  	 * Sync task currently attached to this screen. It is carried across a configuration change by
  	 * onRetainNonConfigurationInstance.
  	 */
  	private FormSynchronizerTask mFormSynchronizerTask;
 	
 	private AlertDialog mAlertDialog;
	/**
	 * Holds whichever of the two form-update progress dialogs was created last; the progress
	 * callbacks write their text into this one.
	 */
	private ProgressDialog mUpdateFormProgressDialog;
  	private AlertDialog mAlertNoInternetDialog;
 	private AlertDialog mAlertNoSdCardDialog;
 	private AlertDialog mUpdateFormFailedDialog;
	private AlertDialog mInformDialog;

	/**
	 * False when the launching intent has no action. In that case dialogs end by finishing or
	 * fetching notices rather than opening the main screen.
	 */
	private boolean bStartUp = true;
  	
 	/**
 	 * Sync result list; element 0 is a status code string. A non-null value also tells buildView
 	 * that a sync already ran, so it is not started again.
 	 */
 	private ArrayList<String> mArrResult = null;
 	/**
 	 * Notice result list; element 0 is a status string and element 1 is a JSON object text whose
 	 * values are the notices.
 	 */
 	private ArrayList<String> mArrNoticeResult = null;
 	private ServerNoticeTask mServerNoticeTask;
	private AlertDialog mAlertNoticeDialog;
	private ProgressDialog mProgressNoticeDialog;
	
	
	private ProgressDialog mCancelProgressDialog;

	private AlertDialog mSkipDialog;
	/**
	 * Dialog id waiting to be shown from onResume; 0 means none. It is saved in the bundle, so a
	 * pending dialog survives recreation.
	 */
	private int mCurrentDlg = 0;
	/**
	 * Set by onPause and cleared by onResume; showDialogInPause reads it to decide whether to show
	 * a dialog now or defer it.
	 */
	boolean isPaused = false;

	@Override
 	protected void onCreate(Bundle savedInstanceState) {
	    super.onCreate(savedInstanceState);
  		// The Android window API needs requestWindowFeature before setContentView, and the custom
  		// title layout is set only after the content view.
  		requestWindowFeature(Window.FEATURE_CUSTOM_TITLE);
  		setContentView(R.layout.start_up_layout);
		getWindow().setFeatureInt(Window.FEATURE_CUSTOM_TITLE, R.layout.main_menu_title);
		((TextView) findViewById(R.id.title_text)).setText(getString(R.string.app_name) + " > " + getString(R.string.start_up));
		Intent intent=getIntent();
		
        
        Log.i(tag, "onCreate bLaunched 1: "+bLaunched);
        Log.i(tag, "onCreate intent.getAction(): "+intent.getAction());
        
        String action = intent.getAction();
        // With no action, the title drops the start-up suffix and bStartUp is cleared. Only action
        // launches take part in the single-launch guard.
        if(action==null) {
        	bStartUp = false;
        	((TextView) findViewById(R.id.title_text)).setText(getString(R.string.app_name));
        }
        else {
	        // A duplicate action launch clears its own action before finishing. Its onDestroy then
	        // sees a null action and leaves bLaunched set for the instance still running.
	        if (bLaunched) {
	        	intent.setAction(null);
	            finish();
	            Log.i(tag, "onCreate finish.....");
	            return;
	        }
	        bLaunched = true;
        }
        
        Log.i(tag, "onCreate bLaunched 2: "+bLaunched);
		
		// Restores wizard position, entered values, progress counts, results and any pending
		// dialog, so the lines below neither restart setup nor repeat a finished sync.
		if (savedInstanceState != null) {
            Log.i(tag, "onCreate - savedInstanceState != null");
         	mState = savedInstanceState.getInt(KEY_SCREEN_STATE);
           	mPhoneNumber = savedInstanceState.getString("phonenumber");
           	mPIN = savedInstanceState.getString("pin");
           	mNickname = savedInstanceState.getString("nickname");
         	mProgress = savedInstanceState.getInt(KEY_PROGRESS_COUNT);
          	mProgressTotal = savedInstanceState.getInt(KEY_PROGRESS_TOTAL);
          	mRecordProgress = savedInstanceState.getInt(KEY_PROGRESS_RECORD_COUNT);
          	mRecordProgressTotal = savedInstanceState.getInt(KEY_PROGRESS_RECORD_TOTAL);
           	mArrResult = savedInstanceState.getStringArrayList(KEY_RESULT);
           	mArrNoticeResult = savedInstanceState.getStringArrayList(KEY_NOTICE_RESULT);
            mCurrentDlg = savedInstanceState.getInt(KEY_CURRENT_DIALOG);
       }

		// Storage is checked before the network. The dialog is shown only on a fresh create,
		// because the framework restores managed dialogs by itself after recreation.
		if(!(FileUtils.isExternalStorageMounted() && FileUtils.isSdCardSpaceAvailable()))
  		{
        	if (savedInstanceState == null) {
                Log.i(tag, "onCreate - show no sd card dialog");
        		showDialog(ALERT_NO_SD_CARD_DIALOG);
        	}
        	return;
        }
  
        // With storage fine but no network, the same fresh-create rule applies and the rest of
        // onCreate is skipped.
        if (AppUtils.getInstance().isNetworkAvailable(this) == false) {
           	if (savedInstanceState == null) {
                Log.i(tag, "onCreate - show no internet dialog");
           		showDialog(ALERT_NO_INTERNET_DIALOG);
            }
        	return;
        }

		// Reads the stored mobile account. Any row means setup is done, so the sync starts; no
		// rows means the setup chain starts.
		FileDbAdapter sd = new FileDbAdapter(this);
		sd.openReadOnly();
		Cursor c = null;
 
		try {
			c = sd.fetchMobiles();
			if(c.getCount()>0)
			{
				startManagingCursor(c);
				mPhoneNumber = c.getString(c.getColumnIndex("phonenumber"));
				mPIN = c.getString(c.getColumnIndex("pin"));
				mNickname = c.getString(c.getColumnIndex("nickname"));
			    buildView();
      		} else {
	   		 	// On a restored instance mState is already SCREEN_STATE_SETUP, so the chain
	   		 	// already on screen is left alone. setupView runs while mState is still 0, which
	   		 	// opens the terms screen first.
	   		 	if (mState == 0) {
	       		 	setupView();
	       		 	mState = SCREEN_STATE_SETUP;
	   	 		}
	   		 	
	       	}
		} finally {
			// Nested finally blocks make sure the adapter is released even if stopping or closing
			// the cursor throws.
			try
			{
				stopManagingCursor(c);
				c.close();
            }
			finally
			{
				sd.release();
            }
        }
    }


	/**
	 * The first call sees mState 0 and opens the terms screen, clearing any phone number. Later
	 * calls, such as a retry from the test-account screen after mState became SCREEN_STATE_SETUP,
	 * go straight to the welcome screen.
	 */
	private void setupView() {
		if (mState == SCREEN_STATE_SETUP) {
		    Intent i = new Intent(this.getApplicationContext(), WelcomeActivity.class);
		    startActivityForResult(i, WELCOME_SCR);
		} else {
			mPhoneNumber = "";
		    Intent i = new Intent(this.getApplicationContext(), TermConditionActivity.class);
		    startActivityForResult(i, TERMS_CONDITIONS);
		}
	}

	/**
	 * Three cases. With no retained object and no earlier result, a new sync starts. A retained
	 * sync task is reattached to this instance. A retained notice task is reattached the same way.
	 * When only mArrResult is set, nothing starts and the restored dialogs carry on.
	 */
	private void buildView() {
		
        final Object retained = getLastNonConfigurationInstance();  
        if (retained == null && mArrResult == null) {
            Log.i(tag, "buildView null !");
            mFormSynchronizerTask = (FormSynchronizerTask) retained;
     		// The progress dialog is shown before the task starts, so progress callbacks find
     		// mUpdateFormProgressDialog already built.
     		showDialog(UPDATE_FORM_PROGRESS_DIALOG);
       		mFormSynchronizerTask = new FormSynchronizerTask();
       		mFormSynchronizerTask.setListener(this);
      		// The sync endpoint is the data-center base URL with the form-list path appended; the
      		// task reads context and serverUrl when it runs, so both are set before execute.
      		String downloadServer = AppUtils.getDataCenterUrl(this) + "/formList";
     		mFormSynchronizerTask.context = this;
     		mFormSynchronizerTask.serverUrl = downloadServer;
     		mFormSynchronizerTask.execute();
        } else if (retained instanceof FormSynchronizerTask) {
       		mFormSynchronizerTask = (FormSynchronizerTask) retained;
       		mFormSynchronizerTask.setListener(this);
        } else if (retained instanceof ServerNoticeTask) {
           	mServerNoticeTask = (ServerNoticeTask) retained;
           	mServerNoticeTask.setListener(this);
        }
	}
	 

	@Override
    protected void onSaveInstanceState(Bundle outState) {
		Log.i(tag, "onSaveInstanceState");
		super.onSaveInstanceState(outState);
		outState.putInt(KEY_SCREEN_STATE, mState);
       	outState.putString("phonenumber", mPhoneNumber);
       	outState.putString("pin", mPIN);
       	outState.putString("nickname", mNickname);
        outState.putInt(KEY_PROGRESS_COUNT, mProgress);
        outState.putInt(KEY_PROGRESS_RECORD_COUNT, mRecordProgress);
        outState.putInt(KEY_PROGRESS_TOTAL, mProgressTotal);
        outState.putInt(KEY_PROGRESS_RECORD_TOTAL, mRecordProgressTotal);
        outState.putStringArrayList(KEY_RESULT, mArrResult);
        outState.putStringArrayList(KEY_NOTICE_RESULT, mArrNoticeResult);
        outState.putInt(KEY_CURRENT_DIALOG, mCurrentDlg);
	}
	

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent intent) {
	 
		// Backing out of any setup screen, or a cancelled main screen, ends the whole start-up
		// screen.
		if (resultCode == RESULT_CANCELED) {
	        if(requestCode == PHONENUMBER_ADD || requestCode == PIN_ADD || requestCode == NICKNAME_ADD)
	        	resetVirtualKey();
	        finish();
			return;
		}
		String actionReturn = intent.getStringExtra("action");
		
        // A screen can also ask to leave the flow explicitly through its "action" extra.
        if("cancel_back".equals(actionReturn)) {
        	resetVirtualKey();
            finish();
        	return;
        }
               
		// Each case handles the returned action. "next_back" moves forward through terms, welcome,
		// phone number, PIN, nickname and test account, then to the sync. "action_back" moves one
		// screen back. Each new screen gets the values held so far.
		switch (requestCode) {

		case PHONENUMBER_ADD:

	    	if("action_back".equals(actionReturn))
	    	{
	    		resetVirtualKey();
	    		// The phone number returned by the screen is kept even when going back, so it is
	    		// pre-filled when the user returns to it.
	    		mPhoneNumber = intent.getStringExtra("phonenumber");
			    Intent i = new Intent(this.getApplicationContext(), WelcomeActivity.class);
			    startActivityForResult(i, WELCOME_SCR);

	    	} else if("next_back".equals(actionReturn)) {
	    		
	    		mPhoneNumber = intent.getStringExtra("phonenumber");
			    Intent i = new Intent(this.getApplicationContext(), PinEditActivity.class);
			    i.putExtra("pin", mPIN);
			    i.putExtra("mobileupdate", true);
			    startActivityForResult(i, PIN_ADD);
	    	}
		break;
			
		case SERVICE_NOTICE:
        	// finish runs first, but the main screen can still be started afterwards because
        	// finishing only ends this activity once the call returns.
        	finish();
        	if(bStartUp) {
	    		FileDbAdapter sd = new FileDbAdapter(this);
	    		sd.openReadOnly();
	    		Cursor c = null;
	     
	    		try {
	    			c = sd.fetchMobiles();
	    			if(c.getCount()>0) {
	    				Intent i = new Intent(this.getApplicationContext(), NavBarStyleMainActivity.class);
	    			    startActivity(i);
	          		} 
	    		} finally {
	    			try
	    			{
	    				c.close();
	                }
	    			finally
	    			{
	    				sd.release();
	                }
	            }
        	}
			break;
			case TEST_ACCOUNT:

			    if("action_back".equals(actionReturn))
			    {
					Intent i = new Intent(this.getApplicationContext(), NicknameEditActivity.class);
				    i.putExtra("mobileupdate", true);
				    i.putExtra("nickname", mNickname);
				    startActivityForResult(i, NICKNAME_ADD);

			    } else if("next_back".equals(actionReturn)) {
			    	
			    	// A passing test account starts the form sync that a returning user would get
			    	// from onCreate.
			    	buildView();
			    } else if("retry".equals(actionReturn))
			    {
			    	// Retry goes back through setupView; mState is SCREEN_STATE_SETUP by then, so
			    	// the user lands on the welcome screen, not the terms.
			    	setupView();
			    }
			break; 
 
		case NICKNAME_ADD:

		    if("action_back".equals(actionReturn))
		    {
			    mNickname = intent.getStringExtra("nickname");
			    Intent i = new Intent(this.getApplicationContext(), PinEditActivity.class);
			    i.putExtra("pin", mPIN);
			    i.putExtra("mobileupdate", true);
			    startActivityForResult(i, PIN_ADD);

		    } else if("next_back".equals(actionReturn)) {
			    resetVirtualKey();		  		
			    mNickname = intent.getStringExtra("nickname");
			    Intent i = new Intent(this.getApplicationContext(), TestAccountActivity.class);
			    i.putExtra("phonenumber", mPhoneNumber);
			    i.putExtra("pin", mPIN);
			    i.putExtra("nickname", mNickname);
			    i.putExtra("mobileupdate", true);
			    startActivityForResult(i, TEST_ACCOUNT);
		    }
			break;

		case PIN_ADD:

		    if("action_back".equals(actionReturn))
		    {
				// The PIN entered so far is stored before going back, so the PIN screen is
				// pre-filled if the user moves forward again.
				mPIN = intent.getStringExtra("pin");
			    Intent i = new Intent(this.getApplicationContext(), PhoneNumberEditActivity.class);
			    i.putExtra("phonenumber", mPhoneNumber);
			    i.putExtra("mobileupdate", true);
			    startActivityForResult(i, PHONENUMBER_ADD);

		    } else if("next_back".equals(actionReturn)) {
				mPIN = intent.getStringExtra("pin");
			    Intent i = new Intent(this.getApplicationContext(), NicknameEditActivity.class);
			    i.putExtra("nickname", mNickname);
			    i.putExtra("mobileupdate", true);
			    startActivityForResult(i, NICKNAME_ADD);
		    }
			break;

			case TERMS_CONDITIONS:

	    	if("next_back".equals(actionReturn))
	    	{
			    Intent i = new Intent(this.getApplicationContext(), WelcomeActivity.class);
			    startActivityForResult(i, WELCOME_SCR);
	    	}
			break;

			
			case WELCOME_SCR:

	    	if("next_back".equals(actionReturn))
	    	{
			    Intent i = new Intent(this.getApplicationContext(), PhoneNumberEditActivity.class);
			    i.putExtra("phonenumber", mPhoneNumber);
			    i.putExtra("mobileupdate", true);
			    startActivityForResult(i, PHONENUMBER_ADD);
	    	}

			break;

		case FIRST_TIME_SETUP:

	    	if("action_back".equals(actionReturn))
	    	{
	    		resetVirtualKey();
			    Intent i = new Intent(this.getApplicationContext(), WelcomeActivity.class);
			    startActivityForResult(i, WELCOME_SCR);
	    	} else if("next_back".equals(actionReturn)) {
			    Intent i = new Intent(this.getApplicationContext(), PhoneNumberEditActivity.class);
			    i.putExtra("phonenumber", mPhoneNumber);
			    i.putExtra("mobileupdate", true);
			    startActivityForResult(i, PHONENUMBER_ADD);
	    	}
			break;
		// The main screen was started from moveToMainMenu with this code; when it returns, the
		// start-up screen goes too.
		case MAIN_MENU_SCR:
			finish();
			break;
		}
		
		// The superclass is called only after the switch, and only on paths that did not return
		// early.
		super.onActivityResult(requestCode, resultCode, intent);
	}
	  
	/**
	 * The message and Close action depend on whether an account exists. With an account, Close
	 * goes through closeListener2 to the main screen (or finishes when bStartUp is false). Without
	 * one, Close finishes.
	 */
	private Dialog createNoInternetDialog()
	{
  		View v = View.inflate(this, R.layout.no_internet_dialog, null);
  		
		ImageView icon = (ImageView) v.findViewById(R.id.image);
		icon.setImageResource(android.R.drawable.ic_dialog_info);
		
		// create() on the builder returns a bare dialog; title, message and button are set on the
		// dialog object afterwards.
		mAlertNoInternetDialog = new AlertDialog.Builder(this).create();
		mAlertNoInternetDialog.setCancelable(false);
 		mAlertNoInternetDialog.setCustomTitle(v);
   		
 		FileDbAdapter sd = new FileDbAdapter(this);
 		sd.openReadOnly();
 		Cursor c = null;
  
		try {
			c = sd.fetchMobiles();
			if(c.getCount()>0) {
				((TextView) v.findViewById(R.id.text)).setText(getString(R.string.no_internet_msg));
				// setButton with only a label sets the positive button (BUTTON1), which is the
				// only button closeListener2 reacts to.
				mAlertNoInternetDialog.setButton(getString(R.string.close), closeListener2 );
      		} else {
				((TextView) v.findViewById(R.id.text)).setText(getString(R.string.no_internet_start_setup_msg));
				mAlertNoInternetDialog.setButton(getString(R.string.close), 
						new DialogInterface.OnClickListener() {

							@Override
							public void onClick(DialogInterface dialog, int which) {
								finish();
							}
				

				});
       		}
		} finally {
			try
			{
				c.close();
            }
			finally
			{
				sd.release();
            }
        }

		mAlertNoInternetDialog.setOnKeyListener(onKeyDialog);
		mAlertNoInternetDialog.setCancelable(false);
		return mAlertNoInternetDialog;
	}
	
	/**
	 * The storage state is read again when the dialog is built. Unmounted storage gives an Exit
	 * button; mounted but full storage gives OK. If both checks pass by then, no message or button
	 * is set.
	 */
	private Dialog createNoSDCardDialog()
	{
 		mAlertNoSdCardDialog = new AlertDialog.Builder(this).create();
 		mAlertNoSdCardDialog.setTitle( getString(R.string.warning));
 		
    	DialogInterface.OnClickListener cancelListener = new DialogInterface.OnClickListener() {
    		public void onClick(DialogInterface dialog, int which) {
    			// The listener checks storage again at click time. Exit finishes when storage is
    			// still unmounted; otherwise the user moves on to the main screen if space is
    			// still short.
    			if(which == DialogInterface.BUTTON1)
    			{
    		    	if(!FileUtils.isExternalStorageMounted())
    		    	{
    		            finish();
    		    	} else if (!FileUtils.isSdCardSpaceAvailable()) {
    		    		moveToMainMenu();
    		    	}
    			}
    	}};
    	
    	if(!FileUtils.isExternalStorageMounted())
    	{
    		mAlertNoSdCardDialog.setMessage(getString(R.string.sd_card_is_not_available));
   			mAlertNoSdCardDialog.setButton(getString(R.string.exit), cancelListener);
    	} else if (!FileUtils.isSdCardSpaceAvailable()) {
    		mAlertNoSdCardDialog.setMessage(getString(R.string.sdcard_full, 10));
   			mAlertNoSdCardDialog.setButton(getString(R.string.ok), cancelListener);
    	}
    	mAlertNoSdCardDialog.setCancelable(false);
    	mAlertNoSdCardDialog.setOnKeyListener(onKeyDialog);
    	return mAlertNoSdCardDialog;
	}
	
    /**
     * Builds the failure message from mArrResult. A null list gives no dialog, and showDialog then
     * shows nothing. A second element is treated as a server-supplied message and shown as is with
     * a Retry button.
     */
    private Dialog createUpdateFormFailedDialog()
    {
    	if(mArrResult == null)
    		return null;
    	// The status code decides the message when the server sent no text. For example, ["2"]
    	// shows the timeout message with Retry, and ["4"] shows only the out-of-memory message and
    	// Cancel.
    	String code = mArrResult.get(0);

    	mUpdateFormFailedDialog = new AlertDialog.Builder(this).create();
    	mUpdateFormFailedDialog.setTitle(getString(R.string.update_failed));
   		// Cancel is the positive button. Codes "30" and "6" later call setButton again, which
   		// replaces this Cancel with their own action.
   		mUpdateFormFailedDialog.setButton(getString(R.string.cancel), closeListener2);
   		
    	DialogInterface.OnClickListener cancelListener = new DialogInterface.OnClickListener() {
    		public void onClick(DialogInterface dialog, int which) {
    			switch (which)
				{
				case DialogInterface.BUTTON1:
					moveToMainMenu();
	 				break;
	    			
				// Retry repeats the sync start from buildView: progress dialog first, then a new
				// task wired to this activity.
				case DialogInterface.BUTTON2:
					dialog.dismiss();
			  		showDialog(UPDATE_FORM_PROGRESS_DIALOG);
				 	mFormSynchronizerTask = new FormSynchronizerTask();
			   		mFormSynchronizerTask.setListener(StartUpActivity.this);
			  		String downloadServer = AppUtils.getDataCenterUrl(StartUpActivity.this) + "/formList";
			 		mFormSynchronizerTask.context = StartUpActivity.this;
			 		mFormSynchronizerTask.serverUrl = downloadServer;
			 		mFormSynchronizerTask.execute();
			   		
					break;
				}
    		}
		};


    	if(mArrResult.size()>1) {
        	mUpdateFormFailedDialog.setMessage(mArrResult.get(1));
	        mUpdateFormFailedDialog.setButton2(getString(R.string.retry), cancelListener);
    	}
    	else {
        	if("0".equals(code)) {
       	        mUpdateFormFailedDialog.setMessage(getString(R.string.no_internet_msg2));
       	        mUpdateFormFailedDialog.setButton2(getString(R.string.retry), cancelListener);
        	} else 	if("2".equals(code)) {
        		mUpdateFormFailedDialog.setMessage(getString(R.string.connection_timeout_msg));
       	        mUpdateFormFailedDialog.setButton2(getString(R.string.retry), cancelListener);
        	} else 	if("4".equals(code)) {
    			mUpdateFormFailedDialog.setMessage(getString(R.string.out_of_memory));
        	} else if("29".equals(code)){
        		mUpdateFormFailedDialog.setMessage(getString(R.string.device_used_in_multi_demo_account));
        	} else if("30".equals(code)){
        		mUpdateFormFailedDialog.setMessage(getString(R.string.license_used_on_another_device));
           		// For this code the button locks the license, returns RESULT_FIRST_USER to the
           		// caller and finishes.
           		mUpdateFormFailedDialog.setButton(getString(R.string.ok), new DialogInterface.OnClickListener() {
        			public void onClick(DialogInterface dialog, int which) {
        				if(which == DialogInterface.BUTTON1)
        				{
        			    	setResult(RESULT_FIRST_USER);
        			    	AppUtils.getInstance().setLicenseLocked(StartUpActivity.this, true);
        			    	finish();
        				} 
        		}});

			} else if("6".equals(code)){
    			mUpdateFormFailedDialog.setMessage(getString(R.string.account_changed));
           		// Here the button continues to the notice fetch. In start-up mode the form
           		// progress dialog is shown as the wait indicator, and updateComplete removes it.
           		mUpdateFormFailedDialog.setButton(getString(R.string.cancel), new DialogInterface.OnClickListener() {
        			public void onClick(DialogInterface dialog, int i) {
        				if(bStartUp)
        					showDialog(UPDATE_FORM_PROGRESS_DIALOG);
        				getServerNotice();
           		}});
        	}
   		}

    	return mUpdateFormFailedDialog;
    }	

	/**
	 * bLookup only affects the fallback label. A stored form count wins over a record count, which
	 * wins over the lookup or checking text. For example, mProgressTotal 0 with
	 * mRecordProgressTotal 8 shows the record count text.
	 */
	private Dialog createUpdateFormProgressDialog(boolean bLookup)
	{
        mUpdateFormProgressDialog = new ProgressDialog( this);
		View v = View.inflate(this, R.layout.form_update_title, null);
		mUpdateFormProgressDialog.setCustomTitle(v);
		
		DialogInterface.OnClickListener cancelListener = new DialogInterface.OnClickListener()
		{
			public void onClick(DialogInterface dialog, int i)
			{
				if (mFormSynchronizerTask != null)
				{
					TextView tvMessage = ((TextView) mUpdateFormProgressDialog.findViewById(R.id.text));
					// The label is compared with the exact strings set by progressLookupUpdate.
					// During a lookup the task is only flagged to stop and the lookup variant
					// replaces this dialog. Otherwise the task is cancelled and the skipping
					// spinner is shown.
					if(tvMessage.getText().toString().equals(getString(R.string.update_lookup_data)) || tvMessage.getText().toString().equals(getString(R.string.update_lookup_record)) )
					{
						mFormSynchronizerTask.cancelFlag = true;
						showDialog(UPDATE_FORM_PROGRESS_DIALOG_2);
					} else  {
						mFormSynchronizerTask.cancel(true);
						showDialog(CANCEL_PROGRESS_DIALOG);
					}
				}
			}
		};

		if(mProgressTotal != 0) {
			String msgTxt = getString(R.string.updating_formXofY, mProgress, mProgressTotal);
			((TextView) v.findViewById(R.id.text)).setText(msgTxt);
		}
		else if (mRecordProgressTotal != 0)
		{
			String msgTxt = getString(R.string.dispatch_recordXofY, mRecordProgress, mRecordProgressTotal);
			((TextView) v.findViewById(R.id.text)).setText(msgTxt);
		} else if(bLookup) {
		  ((TextView) v.findViewById(R.id.text)).setText(getString(R.string.update_form_data));
		} else {
			((TextView) v.findViewById(R.id.text)).setText(getString(R.string.checking_for_form_update));
	    }
		
		mUpdateFormProgressDialog.setMessage(getString( R.string.please_wait));
		mUpdateFormProgressDialog.setIndeterminate(true);
		mUpdateFormProgressDialog.setCancelable(false);
		mUpdateFormProgressDialog.setButton(getString(R.string.skip), cancelListener);
		mUpdateFormProgressDialog.setOnKeyListener(onKeyDialog);
		return mUpdateFormProgressDialog;
	}
	
	/**
	 * Done goes through closeListener: in start-up mode it opens the main screen, otherwise it
	 * fetches notices.
	 */
	private Dialog createSkipDialog()
	{
  		View v = View.inflate(this, R.layout.no_internet_dialog, null);
  		
		ImageView icon = (ImageView) v.findViewById(R.id.image);
		icon.setImageResource(android.R.drawable.ic_dialog_info);
		
		mSkipDialog = new AlertDialog.Builder(this).create();
		mSkipDialog.setCancelable(false);
 		mSkipDialog.setCustomTitle(v);

		mSkipDialog.setCancelable(false);
		mSkipDialog.setOnKeyListener(onKeyDialog);
    
		((TextView) v.findViewById(R.id.text)).setText(getString(R.string.skip_for_update));
 	
		mSkipDialog.setButton(getString(R.string.done), closeListener);
      
		return mSkipDialog;
    }


	@Override
	protected Dialog onCreateDialog(int id) {
       Log.i(tag, "onCreateDialog id: "+id);

	   switch (id) {
     	case PROGRESS_DIALOG:

        	mProgressDialog = new ProgressDialog( this);
  			View v = View.inflate(this, R.layout.form_update_title, null);
			mProgressDialog.setCustomTitle(v);
	         	
	    	// Skip here only cancels the sync task. The -1 result that downloadingComplete handles
	    	// is left to the task.
	    	DialogInterface.OnClickListener cancelListener = new DialogInterface.OnClickListener() {
	    		public void onClick(DialogInterface dialog, int i) {
  			        if (mFormSynchronizerTask != null) {
	                	mFormSynchronizerTask.cancel(true);
	        		}
	    	}};
    	
	  	   if(mProgressTotal != 0) {
			String msgTxt = getString(R.string.updating_formXofY, mProgress, mProgressTotal);
			((TextView) v.findViewById(R.id.text)).setText(msgTxt);
		   } else {
		  	  ((TextView) v.findViewById(R.id.text)).setText(getString(R.string.checking_for_form_update));
		   }
	    	mProgressDialog.setMessage(getString( R.string.please_wait));
	    	mProgressDialog.setIndeterminate(true);
	    	mProgressDialog.setCancelable(false);
    		mProgressDialog.setButton(getString(R.string.skip), cancelListener);
    		mProgressDialog.setOnKeyListener(onKeyDialog);
	    	return mProgressDialog;

		case NOTICE_PROGRESS_DIALOG:

        	mProgressNoticeDialog = new ProgressDialog( this);
        	// Cancel stops the notice task and detaches the listener, so no late result reaches
        	// this activity. It then hands RESULT_OK with "next_back" to the caller and finishes.
        	DialogInterface.OnClickListener terminateListener = new DialogInterface.OnClickListener() {
	    		public void onClick(DialogInterface dialog, int i) {
	    			
	    			dialog.dismiss();
	    			
  			        if (mServerNoticeTask != null) {
	                	mServerNoticeTask.cancel(true);
 	                	mServerNoticeTask.setListener(null);
	        		}
			        Intent i2 = new Intent();
					i2.putExtra("action", "next_back");
			        setResult(RESULT_OK, i2);
			       	finish();
	    	}};
		 	
		    mProgressNoticeDialog.setTitle(getString(R.string.server_notice));
	    	mProgressNoticeDialog.setMessage(getString( R.string.please_wait));
	    	mProgressNoticeDialog.setIndeterminate(true);
	    	mProgressNoticeDialog.setCancelable(false);
	    	mProgressNoticeDialog.setButton(getString(R.string.cancel), terminateListener);
    		mProgressNoticeDialog.setOnKeyListener(onKeyDialog);
	    	return mProgressNoticeDialog;

		case ALERT_NO_SD_CARD_DIALOG:
	    	return createNoSDCardDialog();
		case ALERT_NO_INTERNET_DIALOG:
	    	return createNoInternetDialog();
		case ALERT_UPDATE_FORM_FAILED_DIALOG:
	    	return createUpdateFormFailedDialog();
		case UPDATE_INFORM_DIALOG:
	        // The summary needs at least three entries, and at least six when entry 3 is "1" and
	        // dispatch data is ready.
	        View v1 = View.inflate(this, R.layout.no_internet_dialog, null);
	  		
			ImageView icon = (ImageView) v1.findViewById(R.id.image);
			icon.setImageResource(android.R.drawable.ic_dialog_info);
			
			mInformDialog = new AlertDialog.Builder(this).create();
			mInformDialog.setCancelable(false);
	 		mInformDialog.setCustomTitle(v1);

		    if(mArrResult == null)
		        return null;
		    
	    	// Entries 1 and 2 fill the success text; entry 2 being "0" replaces it with the
	    	// no-form message. For example, [s, "3", "2", "1", "4", "4"] with dispatch ready gives
	    	// the form line, then the dispatch line with 4 and 4.
	    	String strMsg =getString(R.string.successfully_update, mArrResult.get(1), mArrResult.get(2));
		    
	    	if(mArrResult.get(2).equals("0")) {
				strMsg = getString(R.string.no_form_for_update);
			}
			
			if(AppConstants.isDispatchDataReady()) {
	  	    	if(!mArrResult.get(3).equals("1")) {
		    		strMsg = strMsg+"\n"+getString(R.string.dispatch_no_record);
	    		} else {
		    		if(mArrResult.get(4).equals("0"))
		    			strMsg = strMsg+"\n"+getString(R.string.dispatch_no_record);
		    		else
		    			strMsg = strMsg+"\n"+getString(R.string.dispatch_successfully, mArrResult.get(4), mArrResult.get(5));
	    		}
		    }
	    	((TextView) v1.findViewById(R.id.text)).setText(strMsg);
	    	mInformDialog.setButton( getString(R.string.done), closeListener);

			mInformDialog.setOnKeyListener(onKeyDialog);
	    	mInformDialog.setCancelable(false);
		    return mInformDialog;
     	
		case NOTICE_RESULT_DIALOG:
        	// An unsuccessful status or an empty payload gives an error dialog. "3" shows
        	// could-not-connect, "2" shows the timeout, and anything else shows the no-internet
        	// text.
        	if(mArrNoticeResult == null)
        		return null;
        	
        	if(!mArrNoticeResult.get(0).equals("1") || mArrNoticeResult.get(1).equals("") )
        	{
            	mAlertNoticeDialog = new AlertDialog.Builder(this).create();
            	mAlertNoticeDialog.setTitle(getString(R.string.update_failed));
            	
            	if("3".equals(mArrNoticeResult.get(0))) {
            		mAlertNoticeDialog.setMessage(getString(R.string.could_not_connect));
            	} else if("2".equals(mArrNoticeResult.get(0))) {
            		mAlertNoticeDialog.setMessage(getString(R.string.connection_timeout_msg));
            	} else {
               		mAlertNoticeDialog.setMessage(getString(R.string.no_internet_msg2));
            	}
               		
            	DialogInterface.OnClickListener cancelListener2 = new DialogInterface.OnClickListener() {
            		public void onClick(DialogInterface dialog, int which) {
            			switch (which)
        				{
        				case DialogInterface.BUTTON1:
   						    moveToMainMenu();
        					break;
        				case DialogInterface.BUTTON2:
        					// dropped, so the retry's result builds its own dialog
        					removeDialog(NOTICE_RESULT_DIALOG);
        					getServerNotice();
        					break;
        				}
            		}
        		};
        		
        	    mAlertNoticeDialog.setButton(getString(R.string.cancel), cancelListener2);
        	    mAlertNoticeDialog.setButton2(getString(R.string.retry), cancelListener2);
            	
                mAlertNoticeDialog.setCancelable(false);
                mAlertNoticeDialog.setOnKeyListener(onKeyDialog);

                return mAlertNoticeDialog;
			}        
			        
        	// The payload is a JSON object whose keys order the notices and whose values are the
        	// texts. Any parse failure leaves mAlertNoticeDialog null, so no dialog is shown.
        	JSONObject jsonObject = null;
			int i;
        	try
			{           
        		jsonObject = new JSONObject(mArrNoticeResult.get(1));

            	JSONArray aryJSONNames =  jsonObject.names();
            	ArrayList< String[] > list = new ArrayList<String[] >();
            	for(i=0;i<aryJSONNames.length(); i++)
                	list.add(new String[] {aryJSONNames.getString(i), String.valueOf(jsonObject.getString( aryJSONNames.getString(i)))});

            	// newest notice (highest key) first
            	Collections.sort( list, new Comparator<String[] >(){
					@Override
					public int compare(String[] lhs, String[] rhs)
					{
						// Keys are compared as strings, in reverse. Keys "2", "9" and "10" come
						// out as "9", "2", "10".
						return rhs[0].compareTo(lhs[0]);
					}
				} ); 
            	
 	            String[] arrayItems = new String[list.size()];
 	            for(i=0;i<list.size(); i++) {
   	            	 String[] timeInfo = list.get(i);
      	             arrayItems[i] = timeInfo[1];
                }
        	
        		ArrayAdapter<String> adapter = new ArrayAdapter<>(this, R.layout.custom_simple_list_item_1, arrayItems);
				AlertDialog.Builder builder = new AlertDialog.Builder(this);
	            builder.setAdapter(adapter, null);
	            builder.setItems(arrayItems,null);
       	   	    mAlertNoticeDialog = builder.create();

            	mAlertNoticeDialog.setTitle(R.string.server_notice);
            	mAlertNoticeDialog.setCancelable(false);
    	        // Once the notices are read, OK moves on: the main screen in start-up mode,
    	        // otherwise finish.
    	        mAlertNoticeDialog.setButton(getString(R.string.ok), new DialogInterface.OnClickListener() {
    	        	public void onClick(DialogInterface dialogobj, int b)
    	        	{
    					moveToMainMenu();
    	        		
    	        }});					
            	
    	        mAlertNoticeDialog.setOnKeyListener(onKeyDialog);
        	} catch(Exception e) {
        		
           		mAlertNoticeDialog = null;
        	}
            
			return mAlertNoticeDialog;

		case UPDATE_FORM_PROGRESS_DIALOG:
			return createUpdateFormProgressDialog(false);
		case UPDATE_FORM_PROGRESS_DIALOG_2:
			return createUpdateFormProgressDialog(true);
		case CANCEL_PROGRESS_DIALOG:
			// The empty-list view in the content layout is hidden while the skipping spinner
			// shows.
			findViewById(android.R.id.empty).setVisibility(View.GONE);
	    	mCancelProgressDialog = new ProgressDialog( this);
	    	mCancelProgressDialog.setIndeterminate(true);
	    	mCancelProgressDialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);
	    	mCancelProgressDialog.setCancelable(false);
	    	mCancelProgressDialog.setMessage(getString(R.string.skipping_update));
			mCancelProgressDialog.setOnKeyListener(onKeyDialog);
	    	return mCancelProgressDialog;
		case ALERT_SKIP_DIALOG:
			return createSkipDialog();
	   }
		return null;
	}	

	/**
	 * The counts are stored so a dialog rebuilt after recreation shows them, and both progress
	 * dialogs are updated if they exist.
	 */
	public void progressFormUpdate(int nProgress, int nProgressTotal)
	{

		String msgTxt = getString(R.string.updating_formXofY, nProgress, nProgressTotal);
		mProgress = nProgress;
		mProgressTotal = nProgressTotal;
	    if(mProgressDialog != null)
	    {
			((TextView) mProgressDialog.findViewById(R.id.text)).setText(msgTxt);
	    }
	    if(mUpdateFormProgressDialog != null)
	    {
	        Log.i(tag, "progressUpdate "+msgTxt);
   			((TextView) mUpdateFormProgressDialog.findViewById(R.id.text)).setText(msgTxt);
		}
	}	
	
	public void progressRecordUpdate(int nRecordProgress, int nRecordProgressTotal)
	{
		// The form counts are zeroed so a rebuilt progress dialog picks the record text over the
		// form text.
		mProgress = 0;
		mProgressTotal = 0;
		String msgTxt = getString(R.string.dispatch_recordXofY, nRecordProgress, nRecordProgressTotal);
		mRecordProgress = nRecordProgress;
		mRecordProgressTotal = nRecordProgressTotal;
	    if(mUpdateFormProgressDialog != null)
	    {
	        Log.i(tag, "progressRecordUpdate "+msgTxt);
			((TextView) mUpdateFormProgressDialog.findViewById(R.id.text)).setText(msgTxt);
		}
	}	

	@Override
	public void progressLookupUpdate(int nProgress, int nProgressTotal)
	{
		// Zero progress shows the lookup-data text, and anything above zero shows the
		// lookup-record text. The Skip handler compares against these same strings.
		String msgTxt = getString(R.string.update_lookup_data);
		if(nProgress > 0)
		{
			msgTxt = getString(R.string.update_lookup_record);
		}
	    if(mUpdateFormProgressDialog != null)
	    {
	        Log.i(tag, "progressLookupUpdate "+msgTxt);
			((TextView) mUpdateFormProgressDialog.findViewById(R.id.text)).setText(msgTxt);
		}
	}	

	/**
	 * A running sync is preferred, then a running notice task. Otherwise the sync task is returned
	 * even if finished or null, and buildView then reattaches or starts one.
	 */
	public Object onRetainNonConfigurationInstance() { 
	    Log.i(tag, "onRetainNonConfigurationInstance");
       	if (mFormSynchronizerTask != null 
       			&& !mFormSynchronizerTask.getStatus().equals(AsyncTask.Status.FINISHED)) {
       		return mFormSynchronizerTask;
       	} else if (mServerNoticeTask != null 
           			&& !mServerNoticeTask.getStatus().equals(AsyncTask.Status.FINISHED)) {
           		return mServerNoticeTask;
       	}
       	return mFormSynchronizerTask;
    } 
        
	@Override
    protected void onPause() { 
        Log.i(tag, "onPause");
        isPaused = true;
        super.onPause();
	}
	
	@Override
    protected void onDestroy() {
	    Log.i(tag, "onDestroy");
	    Intent intent=getIntent();
	    Log.i(tag, "onDestroy intent.getAction(): "+intent.getAction());
	    // Only action launches set bLaunched, so only they clear it.
	    if(intent.getAction()!=null) {
        	bLaunched = false;
	    }
	    Log.i(tag, "onDestroy bLaunched: "+bLaunched);
		super.onDestroy();
	}
	
	@Override
    protected void onResume() { 
    	isPaused = false;
    	
    	Log.i(tag, "onResume mCurrentDlg:"+mCurrentDlg);
    	// A dialog deferred by showDialogInPause is shown once and then cleared, so a later resume
    	// does not show it again.
    	if(mCurrentDlg != 0) {
            Log.i(tag, "onResume showDialog:"+mCurrentDlg);
    		showDialog(mCurrentDlg);
    		mCurrentDlg = 0;
    	}
        super.onResume();
	}
	
	/**
	 * The listener is detached first so the finished task holds no reference here. Codes "0", "2",
	 * "4" and "6" become the failure dialog. "-1" means the sync was skipped. Any other code
	 * counts as success.
	 */
	public void downloadingComplete(ArrayList<String> result)
	{
        mArrResult = result;
		mFormSynchronizerTask.setListener(null);
		if(mArrResult == null) {
			return;
		}

		if("0".equals(mArrResult.get(0)) || "2".equals(mArrResult.get(0)) || "4".equals(mArrResult.get(0)) || "6".equals(mArrResult.get(0)) ) {

			removeDialog(UPDATE_FORM_PROGRESS_DIALOG);
			removeDialog(UPDATE_FORM_PROGRESS_DIALOG_2);
			if(bStartUp)
				showDialogInPause(ALERT_UPDATE_FORM_FAILED_DIALOG);
			else
				showDialogInPause(ALERT_UPDATE_FORM_FAILED_DIALOG);
		} else if("-1".equals(mArrResult.get(0))) {
			// In start-up mode a skipped sync goes straight to the main screen. Otherwise all
			// three progress dialogs are removed and the skip notice is shown.
			if(bStartUp) {
	       		removeDialog(CANCEL_PROGRESS_DIALOG);
				moveToMainMenu();
			} else {
		        removeDialog(CANCEL_PROGRESS_DIALOG);
	            removeDialog(UPDATE_FORM_PROGRESS_DIALOG);
	            removeDialog(UPDATE_FORM_PROGRESS_DIALOG_2);
       			showDialogInPause(ALERT_SKIP_DIALOG);
			}
		} else {
	    	// Success records the check time. In start-up mode the form progress dialog stays up
	    	// while notices load; elsewhere it gives way to the summary.
	    	ServerSettingsApplier.saveLastTimeCheckForUpdates(this);
			if(bStartUp)
				getServerNotice();
	       else {
    	        removeDialog(UPDATE_FORM_PROGRESS_DIALOG);
	            removeDialog(UPDATE_FORM_PROGRESS_DIALOG_2);
	           	showDialogInPause(UPDATE_INFORM_DIALOG);
	       }
		}
	}

	// while paused, remember the dialog and show it from onResume
	private void showDialogInPause(int dialog)
	{
        // Any earlier pending id is dropped, so only the newest dialog waits for onResume.
        mCurrentDlg = 0;
    	
    	if(!isPaused) {
			showDialog(dialog);
    	} else {
            mCurrentDlg = dialog;
    	}
	}

	@Override
	public void updateComplete(ArrayList<String> result) {
	    Log.i(tag, "updateComplete Notice update completed !");
		// In start-up mode the form progress dialog was the wait indicator for the notice fetch;
		// elsewhere NOTICE_PROGRESS_DIALOG was.
		if(bStartUp)
        	removeDialog(UPDATE_FORM_PROGRESS_DIALOG);
		else removeDialog(NOTICE_PROGRESS_DIALOG);

       	mArrNoticeResult = result;
       	// With status "1" the payload is parsed once as a check. For example, an empty payload
       	// fails to parse and goes straight to the main screen. A non-"1" status shows the error
       	// dialog built from the same list.
       	if(mArrNoticeResult.get(0).equals("1")) {
       		
       		JSONObject objJSON = null;
			try {
				objJSON = new JSONObject(mArrNoticeResult.get(1));
	            JSONArray objJSONArray = objJSON.toJSONArray(objJSON.names());
	            String[] arrString = new String[objJSONArray.length()];
	            for (int i = 0; i < objJSONArray.length(); i++)
				{
					arrString[i] = objJSONArray.getString(i);
				}
			} catch (Exception e)
			{
	           		objJSON = null;
			}
	        if(objJSON != null)
				showDialogInPause(NOTICE_RESULT_DIALOG);
	        else
	        	moveToMainMenu();
       	} else {
       		
       		showDialogInPause(NOTICE_RESULT_DIALOG);
       	}
	}
	
	/**
	 * Uses the stored phone number and PIN as the task's parameters for the notice-list endpoint.
	 * With no stored account it moves on without fetching. The task's context, URL and listener
	 * are set before execute.
	 */
	private void getServerNotice()
	{

		FileDbAdapter sd = new FileDbAdapter(this);
		sd.openReadOnly();
		Cursor c = null;
 
		try {
			c = sd.fetchMobiles();
			if(c.getCount()>0)
			{
				startManagingCursor(c);
			    String phone = c.getString(c.getColumnIndex("phonenumber"));
			    String pin = c.getString(c.getColumnIndex("pin"));
		    	String sUrl = AppUtils.getDataCenterUrl(this) + "/mobilenoticelist";
		    	String strAryTask[] = { phone, pin};
				mServerNoticeTask = new ServerNoticeTask();
			    mServerNoticeTask.serverUrl = sUrl;
			    mServerNoticeTask.context = this;
			    mServerNoticeTask.setListener(this);
			    // In start-up mode the form progress dialog is already showing, so a second
			    // indicator is only shown in the other mode.
			    if(!bStartUp)
					showDialog(NOTICE_PROGRESS_DIALOG);
			    mServerNoticeTask.execute(strAryTask);
          	} else {
          		moveToMainMenu();
          	}
		} finally {
			try
			{
				stopManagingCursor(c);
				c.close();
            }
			finally
			{
				sd.release();
            }
        }
	}
	
	/**
	 * In start-up mode the main screen is started for a result, so its return reaches the
	 * MAIN_MENU_SCR case and finishes this screen.
	 */
	private void moveToMainMenu() {
		if(bStartUp)
		{
		    Intent i = new Intent(this.getApplicationContext(), NavBarStyleMainActivity.class);
		    startActivityForResult(i, MAIN_MENU_SCR);
		} else finish();
	}
	
	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
        return super.onKeyDown(keyCode, event);
    }

	
	public void resetVirtualKey()
	{
	}
	
	/**
	 * Only the positive button acts: in start-up mode it opens the main screen, otherwise it
	 * fetches notices.
	 */
	DialogInterface.OnClickListener closeListener = new DialogInterface.OnClickListener() {
		public void onClick(DialogInterface dialog, int which) {
			if(which == DialogInterface.BUTTON1)
			{	
				if(bStartUp)
			        moveToMainMenu();
				else getServerNotice();
			}
		}
	};	

	DialogInterface.OnClickListener closeListener2 = new DialogInterface.OnClickListener() {
		public void onClick(DialogInterface dialog, int which) { 
			switch (which)
			{
			case DialogInterface.BUTTON1:
				moveToMainMenu();
				break;
			}
		}
	};	

	/**
	 * The search key is swallowed while any of these dialogs is showing; every other key is
	 * handled as usual.
	 */
	DialogInterface.OnKeyListener onKeyDialog = new DialogInterface.OnKeyListener() {
	    public boolean onKey(DialogInterface dialog, int keyCode,KeyEvent events) {
	        if( keyCode == KeyEvent.KEYCODE_SEARCH){
	                return true;
	        }
	        else{
	                return false; // pass on to be processed as normal
	        }
	    }
	};


	/** The notices came back (ServerNoticeTask). */
	@Override
	public void onNoticeResult(ArrayList result) {
		// The notice task's callback goes through the same handling as updateComplete.
		updateComplete(result);
	}

	/** The PIN lock's idle time starts again, as in every other screen. */
	@Override
	public void resetIdleTimer() {
		PinCheckerFragment.IdleChecker.resetIdleChecker(this);
	}

	/** The PIN lock's idle time stops while the sync runs. */
	@Override
	public void stopIdleTimer() {
		PinCheckerFragment.IdleChecker.stopIdleChecker();
	}
}
