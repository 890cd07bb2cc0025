package com.renvorio.doforms.android.activities;

import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.Intent;
import android.graphics.Color;
import android.graphics.Typeface;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.view.View.OnClickListener;
import android.widget.Button;
import android.widget.TextView;

import com.renvorio.doforms.android.R;
import com.renvorio.doforms.android.activities.signup.SignupEmailActivity;
import com.renvorio.doforms.android.activities.signup.SignupLocationActivity;
import com.renvorio.doforms.android.activities.signup.SignupPasswordActivity;
import com.renvorio.doforms.android.activities.signup.SignupPrimaryUseActivity;
import com.renvorio.doforms.android.activities.signup.SignupProcessActivity;
import com.renvorio.doforms.android.activities.signup.SignupReviewSubmitActivity;
import com.renvorio.doforms.android.activities.signup.SignupWebsiteNameActivity;
import com.renvorio.doforms.android.utilities.AppUtils;
import com.renvorio.doforms.android.utilities.StringUtils;

import app.config.DataCenterConfig;

/**
 * Activity for providing a user with basic setup options.
 * It presents a selection of tasks:
 * <ul>
 * <li>Setup a new account
 * <li>Connect to an existing account (already configured at some other point)
 * <li>Try the demo mode first
 * </ul>
 */
public final class SetupOptionsActivity extends DoFormsBaseActivity {
   
   public static final int DEFAULT_INDEX = 0;
   
   /**
    * Request codes passed to startActivityForResult. onActivityResult dispatches on them, so each
    * value must stay unique.
    */
   private static final int FIRSTLAST_ACTIVITY = 1, EMAIL_ACTIVITY = 2, 
      PASSWORD_ACTIVITY = 3, WEBSITENAME_ACTIVITY = 4, 
      PRIMARYUSE_ACTIVITY = 5, PHONENUMBER_ACTIVITY = 6, PIN_ACTIVITY = 7, 
      SIGNUPREVIEW_ACTIVITY = 8, CHANGEPHONENUMBER_ACTIVITY = 9, 
      CHANGEPIN_ACTIVITY = 10, NICKNAME_ACTIVITY = 11, 
      TEST_ACCOUNT_ACTIVITY = 12, LOCATION_ACTIVITY = 13, 
      DEMO_WELCOME_ACTIVITY = 14, SIGNUP_PROCESS_ACTIVITY = 15;
      
      /**
       * Signup values collected across the screens. Each result handler copies its screen's extras
       * back, so a missing extra leaves the field null.
       */
      public String firstName = "";
      public String lastName = "";
      public String emailAddress = "";
      public String emailAddressConfirm = "";
      public String password = "";
      public String passwordConfirm = "";
      public int countryIndex = 0;
      /**
       * -1 means no state/province chosen. It is also the default read back from the location
       * screen.
       */
      public int stateIndex = -1;
      public String websiteName = "";
      public String primaryUse = "";      
      public String phoneNumber = "";
      public String pin = "";
      public String nickname = "";
      
      public boolean subscribeCheck = true;
      
      /**
       * Put all the signup extras needed to complete the signup action
       * @param i intent to which we will add the extras.
       */
      public final void putSignupExtras(Intent i) {
    	  i.putExtra("firstname", this.firstName);
          i.putExtra("lastname", this.lastName);
          i.putExtra("emailaddress", this.emailAddress);
          i.putExtra("password", this.password);
          i.putExtra("primaryuse", this.primaryUse);
          // Defaults to true when the caller did not pass mobileupdate; every forward below uses
          // the same rule.
          boolean mobileupdate = getIntent().getBooleanExtra("mobileupdate", true);
          i.putExtra("mobileupdate", mobileupdate);
      }
      
      /**
       * 
       * @param intent to inform result of the activity
       */
      public final void finishWithResult(Intent intent) {
          // The caller reads action "next_back" to move on.
          intent.putExtra("action", "next_back");
          setResult(RESULT_OK, intent);
          finish();
      }
      
      /**
       * clear all fields
       */
   public final void clearFields() {
      // countryIndex, stateIndex and nickname are not reset here.
      this.firstName = "";
      this.lastName = "";
      this.emailAddress = "";
      this.emailAddressConfirm = "";
      this.password = "";
      this.passwordConfirm = "";
      this.websiteName = "";
      this.primaryUse = "";
      this.subscribeCheck = true;
      this.phoneNumber = "";
      this.pin = "";		
   }
   
   /**
    * start email signup activity
    */
   public final void startEmailSignup() {
	   Intent i1 = new Intent(getApplicationContext(), SignupEmailActivity.class);
       i1.putExtra("emailaddress", this.emailAddress);
       i1.putExtra("emailaddressconfirm", this.emailAddressConfirm);
       startActivityForResult(i1, EMAIL_ACTIVITY);
   }

   /**
    * start password signup activity
    */
   public final void startPasswordSignup() {
	   Intent i2 = new Intent(getApplicationContext(), SignupPasswordActivity.class);
       i2.putExtra("password", this.password);
       i2.putExtra("passwordconfirm", this.passwordConfirm);
       putSignupExtras(i2);
       startActivityForResult(i2, PASSWORD_ACTIVITY);
   }
   
   /**
    * start primary use signup activity
    */
   public final void startPrimaryUse() {
       Intent i3 = new Intent(getApplicationContext(), SignupPrimaryUseActivity.class);
       putSignupExtras(i3);
       startActivityForResult(i3, PRIMARYUSE_ACTIVITY);
   }
   
   
   
   /**
    * start demo activity
    * @param v
    */
   public void startDemo(View v) {
       Intent intent = new Intent(this, DemoWelcomeActivity.class);
       startActivityForResult(intent, DEMO_WELCOME_ACTIVITY);
   }
   
   /**
    * Triggered when back from another activity
    */
   @Override
   public final void onActivityResult(int requestCode, int resultCode,
         Intent intent) {
      // Any cancelled child ends the whole setup flow. The intent is only read after this check.
      if (resultCode == RESULT_CANCELED) {
         finish();
         return;
      }

      String action = intent.getStringExtra("action");
      // "cancel_back" from any screen also ends the flow.
      if ("cancel_back".equals(action)) {
          finish();
          return;
      }
      // Each case first stores the child's values. Then "action_back" steps one screen back and
      // "next_back" one screen forward.
      switch (requestCode) {
      case FIRSTLAST_ACTIVITY:
          this.firstName = intent.getStringExtra("firstname");
          this.lastName = intent.getStringExtra("lastname");

          //check if user has clicked on back button so return to previous intent/activity
          if ("action_back".equals(action))
              clearFields();
          //check to proceed to the next intent/activity in a new windows.
          else if ("next_back".equals(action)) 
              startEmailSignup();                             
          break;
      case EMAIL_ACTIVITY:
          this.emailAddress = intent.getStringExtra("emailaddress");
          this.emailAddressConfirm = intent.getStringExtra("emailaddressconfirm");
          //check if user has clicked on back button so return to previous intent/activity
          if ("action_back".equals(action)) 
              clearFields();          
          //check to proceed to the next intent/activity in a new window.
          else if ("next_back".equals(action)) {                                    
             startPasswordSignup();
          }                   
          break;                    
      case PASSWORD_ACTIVITY: 
          this.password = intent.getStringExtra("password");
          this.passwordConfirm = intent.getStringExtra("passwordconfirm");
          //check if user has clicked on back button so return to previous intent/activity
          if ("action_back".equals(action)) 
             startEmailSignup();  
          //check to proceed to the next intent/activity
          else if ("next_back".equals(action)) {                                    
             //if primary use is empty, ask for it first
             if (!StringUtils.isNullOrEmpty(primaryUse)) {
                // Primary use is already known, for example from the launching intent in onCreate,
                // so signup ends here without its screen.
                Intent i = new Intent();
                finishWithResult(i);  
             } else {
                startPrimaryUse();
             }                            
          }
          break;
         
      case WEBSITENAME_ACTIVITY:
          this.websiteName = intent.getStringExtra("websitename");
          //check if user has clicked on back button so return to previous intent/activity
          if ("action_back".equals(action)) {
              // Going back from the website name reopens location with the previous choices filled
              // in.
              Intent i = new Intent(getApplicationContext(), SignupLocationActivity.class);
              i.putExtra("countryIndex", countryIndex);
              i.putExtra("state/province", stateIndex);
              startActivityForResult(i, LOCATION_ACTIVITY);
          } else if ("next_back".equals(action)) {                                 
              startPrimaryUse();
          }                
          break;
      case PRIMARYUSE_ACTIVITY:  
          //check if user has clicked on back button so return to previous intent/activity
          if ("action_back".equals(action))
              startPasswordSignup();
          //check to proceed to the next intent/activity in a new windows.
          else if ("next_back".equals(action)) {                  
              Intent i = new Intent();
              finishWithResult(i);  
          }
          break;
      case PHONENUMBER_ACTIVITY:
          this.phoneNumber = intent.getStringExtra("phonenumber");

          //check if user has clicked on back button so return to previous intent/activity
          if ("action_back".equals(action))
              startPrimaryUse();
          //check to proceed to the next intent/activity in a new windows.
          else if ("next_back".equals(action))             
              startPinEdit();
     
          break;   
      case PIN_ACTIVITY: 
          pin = intent.getStringExtra("pin");
          //check if user has clicked on back button so return to previous intent/activity
          if ("action_back".equals(action)) {
              // back to the phone number entry, filled with the number entered before
              Intent i = new Intent(getApplicationContext(), PhoneNumberEditActivity.class);
              i.putExtra("phonenumber", phoneNumber);
              i.putExtra("signup", true);
              startActivityForResult(i, PHONENUMBER_ACTIVITY);                        
          } else if ("next_back".equals(action)) {          
              // show the signup review with all entered values
              Intent i1 = new Intent(getApplicationContext(), SignupReviewSubmitActivity.class);
              i1.putExtra("firstname", this.firstName);
              i1.putExtra("lastname", this.lastName);
              i1.putExtra("emailaddress", this.emailAddress);
              i1.putExtra("password", this.password);
              i1.putExtra("countryIndex", countryIndex);
              i1.putExtra("state/province", stateIndex);
              i1.putExtra("primaryuse", this.primaryUse);
              i1.putExtra("websitename", this.websiteName);
              i1.putExtra("phonenumber", this.phoneNumber);
              i1.putExtra("pin", pin);                    
              i1.putExtra("subscribecheck", subscribeCheck);
              boolean mobileupdate = getIntent().getBooleanExtra("mobileupdate", true);
              i1.putExtra("mobileupdate", mobileupdate);
              startActivityForResult(i1, SIGNUPREVIEW_ACTIVITY);            	  
          }
          break;

      case SIGNUPREVIEW_ACTIVITY:
          // Defaults to subscribed when the review returns no value.
          this.subscribeCheck = intent.getBooleanExtra("subscribecheck", true);
          //check if user has clicked on back button so return to previous intent/activity
          if ("action_back".equals(action))
              startPinEdit();
          //check to proceed to the next intent/activity
          else if ("next_back".equals(action)) {
              Intent i = new Intent();
              finishWithResult(i);
          }
          break;

      case CHANGEPIN_ACTIVITY: 
          this.pin = intent.getStringExtra("pin");
          //check if user has clicked on back button so return to previous intent/activity
          if ("action_back".equals(action)) {
              startPhoneNumberEdit();
          }
      // CHANGEPIN_ACTIVITY has no break. After a back action it has already reopened phone entry
      // and stops at the check below. A "next_back" carries on into the branch below and finishes
      // with the PIN screen's intent.
      case SIGNUP_PROCESS_ACTIVITY:
          if (! "next_back".equals(action)) break;
      // Fall through to next statement as desired
      case TEST_ACCOUNT_ACTIVITY: 
      case DEMO_WELCOME_ACTIVITY:
          // Removes the progress dialog shown when the test account screen was started from the
          // nickname step.
          removeDialog(1);
          //check if user has clicked on back button so return to previous intent/activity
          if ("action_back".equals(action)) {
              String[] serverUrls = DataCenterConfig.SERVER_URLS;
              startPinEditWithPhone();
          }
          //check to proceed to the next intent/activity
          else if ("next_back".equals(action)) {                 
        	 // The returned intent itself is passed up, so its extras reach the caller along with
        	 // mobileupdate.
        	 boolean mobileupdate = getIntent().getBooleanExtra("mobileupdate", true);
        	 intent.putExtra("mobileupdate", mobileupdate);
        	 finishWithResult(intent);
          } else if ("retry".equals(action)) {
              // "retry" restarts from phone number entry.
              startPhoneNumberEdit();
          }

          break; 
      case CHANGEPHONENUMBER_ACTIVITY:
          // Kept so a changed number can be detected below.
          String oldPhoneNumber = phoneNumber;
          this.phoneNumber = intent.getStringExtra("phonenumber");
          //check if user has clicked on back button so return to previous intent/activity
          if ("action_back".equals(action)) {
              clearFields();
          }
          //check to proceed to the next intent/activity in a new windows.
          else if ("next_back".equals(action)) {
              //reset pin if the phone number changed
              if (phoneNumber == null || !phoneNumber.equals(oldPhoneNumber))
                  pin = ""; 
              startPinEditWithPhone();
          }
          break;
      case NICKNAME_ACTIVITY:
          nickname = intent.getStringExtra("nickname");
          //check if user has clicked on back button so return to previous intent/activity
          if ("action_back".equals(action)) {
              startPinEditWithPhone();
          } else if ("next_back".equals(action)) {
              Intent intent1 = new Intent(getApplicationContext(), TestAccountActivity.class);
              intent1.putExtra("phonenumber", phoneNumber);
              intent1.putExtra("pin", pin);
              intent1.putExtra("nickname", nickname);
              boolean mobileupdate = getIntent().getBooleanExtra("mobileupdate", true);
              intent1.putExtra("mobileupdate", mobileupdate);
              startActivityForResult(intent1, TEST_ACCOUNT_ACTIVITY);
              // Shown after the test screen starts and removed with removeDialog(1) when its
              // result comes back.
              showDialog(1);
          }
          break;
      case LOCATION_ACTIVITY:
          // Defaults match the field defaults: the first country and no state.
          countryIndex = intent.getIntExtra("countryIndex", 0);
          stateIndex = intent.getIntExtra("state/province", -1);
          //check if user has clicked on back button so return to previous intent/activity
          if ("action_back".equals(action)) {
              startPasswordSignup();
          }
          //check to proceed to the next intent/activity
          else if ("next_back".equals(action)) {
             Intent i = new Intent(getApplicationContext(), SignupWebsiteNameActivity.class);
             i.putExtra("websitename", this.websiteName);
             startActivityForResult(i, WEBSITENAME_ACTIVITY);
          }
          break;
      }

   }   
   
   @Override
   public final void onCreate(Bundle savedInstanceState) {
      super.onCreate(savedInstanceState);
      AppUtils.setActivityContentView(this,R.layout.startup_options);
      AppUtils.setTitleText(this, getString(R.string.firsttimesetup));
      
      if (savedInstanceState != null) {
         Log.i("SetupOptionsActivity", "onCreate - savedInstanceState != null");
         this.firstName = savedInstanceState.getString("firstname");
         this.lastName = savedInstanceState.getString("lastname");
         this.emailAddress = savedInstanceState.getString("emailaddress");
         this.emailAddressConfirm = savedInstanceState.getString("emailaddressconfirm");
         this.password = savedInstanceState.getString("password");
         this.passwordConfirm = savedInstanceState.getString("passwordconfirm");
         this.websiteName = savedInstanceState.getString("websitename"); 
         this.primaryUse = savedInstanceState.getString("primaryuse");
         this.subscribeCheck = savedInstanceState.getBoolean("subscribecheck");
         this.phoneNumber = savedInstanceState.getString("phonenumber");
         this.pin = savedInstanceState.getString("pin");         
      }

      // Restored state wins. Otherwise primary use may come from the launching intent, which lets
      // the password step skip the primary use screen.
      if (StringUtils.isNullOrEmpty(primaryUse) && getIntent() != null) {
         primaryUse = getIntent().getStringExtra("primaryuse");
         android.device.StringHelpers.logDebugAppended(new StringBuilder ("Load industries in progress: "), primaryUse, "SetupOptionsActivity");
      }
      
      final Button signupButton = (Button) findViewById(R.id.signup_free_account);
      signupButton.setTextColor(Color.WHITE);
      signupButton.setTypeface(null, Typeface.BOLD);
      signupButton.setOnClickListener(new View.OnClickListener() {
         public void onClick(View v) {
            // Set on the shared AppUtils instance before signup begins.
            AppUtils.instance.signUpRequested=true;
            startEmailSignup();
         }
      });
      
      final Button signinButton = (Button) findViewById(R.id.signup_existing_account);
      signinButton.setTextColor(Color.WHITE);
      signinButton.setTypeface(null, Typeface.BOLD);
      signinButton.setOnClickListener(new View.OnClickListener() {
         public void onClick(View view) {
            // Sign-in opens phone entry empty instead of carrying a number left over from signup.
            phoneNumber = "";
            startPhoneNumberEdit();
         }
      });
      
      OnClickListener cancelDownloadListener = new OnClickListener() {
         @Override
         public void onClick(View v) {
            finish();
         }
      };
      
      Button button = (Button) findViewById(R.id.next);
      // The next button acts as cancel on this screen.
      button.setText(R.string.cancel);
      button.setOnClickListener(cancelDownloadListener);

      findViewById(R.id.back).setOnClickListener(new OnClickListener() {
         @Override
         public void onClick(View v) {
            Intent i = new Intent();
            // Back reports "action_back" with RESULT_OK, so the caller steps back instead of
            // treating it as a cancel.
            i.putExtra("action", "action_back");
            setResult(RESULT_OK, i);
            finish();
         }
      });
      
      // Check if DemoWelcomeActivity is started
      boolean isDemo = getIntent().getBooleanExtra("DemoWelcomeActivity", false);
      // When opened from the demo, the signup option is hidden and the upgrade text is shown.
      if (isDemo) {
         findViewById(R.id.signup_select_option).setVisibility(View.GONE);
         findViewById(R.id.signin_select_option_title).setVisibility(View.VISIBLE);
         findViewById(R.id.no_signup_try_free).setVisibility(View.GONE);
         ((TextView)findViewById(R.id.signup_welcome_title)).setText(R.string.signup_upgrade_title);
         ((TextView)findViewById(R.id.signup_welcome_body)).setText(R.string.signup_upgrade_body);
      }
      // Runs on first creation only, not on recreation, and forwards all extras of the launching
      // intent. Its result arrives as SIGNUP_PROCESS_ACTIVITY, and only "next_back" from it
      // finishes the flow.
      if (savedInstanceState == null) {
         Intent i = new Intent(SetupOptionsActivity.this, SignupProcessActivity.class);
         i.putExtras(getIntent());
         SetupOptionsActivity.this.startActivityForResult(i, SIGNUP_PROCESS_ACTIVITY);
      }
   }
   
   /**
    * Construct the progress dialog
    */
   @Override
   public final Dialog onCreateDialog(int id) {
      switch (id) {
      // Id 1 is the progress dialog shown during the test account step.
      case 1:
          ProgressDialog progressDialog = new ProgressDialog(this);
          progressDialog.setIndeterminate(true);
          progressDialog.setCancelable(true);
          return progressDialog;
      }
      return super.onCreateDialog(id);
   }
   
   @Override
   public final void onDestroy() {
      // Drops the account credentials held in fields when the activity goes away.
      pin = "";
      phoneNumber = "";
      nickname = "";
      super.onDestroy();
   }
   
   /**
    * Save the entered values
    */
   @Override
   public final void onSaveInstanceState(Bundle outState) {
      Log.i("SetupOptionsActivity", "onSaveInstanceState");
      super.onSaveInstanceState(outState);      
      // countryIndex, stateIndex and nickname are not saved, so after recreation they fall back to
      // their field defaults.
      outState.putString("firstname", this.firstName);
      outState.putString("lastname", this.lastName);
      outState.putString("emailaddress", this.emailAddress);
      outState.putString("emailaddressconfirm", this.emailAddressConfirm);
      outState.putString("password", this.password);
      outState.putString("passwordconfirm", this.passwordConfirm);      
      outState.putString("websitename", this.websiteName); 
      outState.putString("primaryuse", this.primaryUse);
      outState.putBoolean("subscribecheck", this.subscribeCheck);
      outState.putString("phonenumber", this.phoneNumber);
      outState.putString("pin", this.pin);
   }
   
   /**
    * start phone number edit activity
    */
   public final void startPhoneNumberEdit() {
       Intent i1 = new Intent(getApplicationContext(), PhoneNumberEditActivity.class);
       i1.putExtra("phonenumber", this.phoneNumber);
       // Always true here, unlike the forwards that copy the caller's value.
       i1.putExtra("mobileupdate", true);
       startActivityForResult(i1, CHANGEPHONENUMBER_ACTIVITY); 
   }
   
   /**
    * start pin activity
    */
   public final void startPinEdit() {
       Intent i2 = new Intent(getApplicationContext(), PinEditActivity.class);
       i2.putExtra("pin", this.pin);
       // The result returns as PIN_ACTIVITY and leads on to the review screen. The
       // existing-account path uses startPinEditWithPhone instead.
       i2.putExtra("signup", true);
       startActivityForResult(i2, PIN_ACTIVITY); 
   }
   
      /**
       * start pin activity for the entered phone number
       */
      public final void startPinEditWithPhone() {
             Intent i2 = new Intent(getApplicationContext(), PinEditActivity.class);
             i2.putExtra("phonenumber", this.phoneNumber);
             i2.putExtra("pin", this.pin);
             i2.putExtra("mobileupdate", true);
             // The result returns as CHANGEPIN_ACTIVITY.
             startActivityForResult(i2, CHANGEPIN_ACTIVITY); 
         }

}
