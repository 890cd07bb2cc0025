/*
 * Sign-in screen that takes a phone number and shows the app version, then hands the number to
 * TestAccountActivity and waits for its result. The number field accepts only digits and is
 * widened to fit twenty of them. When the result comes back, a cancel closes this screen. A
 * "next_back" action instead stores the number's digits as the caregiver ID and passes RESULT_OK
 * with the same action back to this screen's caller.
 */
package com.renvorio.doforms.android.activities;

import android.app.Activity;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.graphics.Paint;
import android.os.Bundle;
import android.text.method.DigitsKeyListener;
import android.util.Log;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;

import com.renvorio.doforms.android.R;
import com.renvorio.doforms.android.utilities.AppUtils;

public class BayadaSignInActivity extends Activity {
    
    /**
     * Serves both as the log tag and as the "action_from" extra, so the launched activity receives
     * this class's simple name as the sender.
     */
    public static final String t = "BayadaSignInActivity";
    
    /**
     * Request code passed to startActivityForResult and matched again in onActivityResult.
     */
    private static final int TEST_ACCOUNT_ACTIVITY = 1;    
    
    @Override
    protected void onCreate(Bundle savedInstanceState) 
    {
        super.onCreate(savedInstanceState);
        
        setContentView(R.layout.bayada_signin);
        
        Log.i(t, "onCreate");
        
        EditText editText = (EditText) findViewById(R.id.phone);
        // The listener rejects any typed character outside 0–9.
        editText.setKeyListener(DigitsKeyListener.getInstance("0123456789"));
        // Size the field to fit 20 digits
        Paint p = new Paint();
        p.setTextSize(editText.getTextSize());
        p.setTypeface(editText.getTypeface());
        float len = p.measureText("99999999999999999999");
        // Width is the measured text width plus the left and right padding, so all twenty digits
        // show inside the field.
        editText.getLayoutParams().width = (int) len + editText.getPaddingLeft() + editText.getPaddingRight();
        
        Button submitBtn = (Button) findViewById(R.id.login_button);
        submitBtn.setOnClickListener(new View.OnClickListener() {
            
            @Override
            public void onClick(View v) {
                
                showTestAccountActivity();
            }
        });
        
        // If the package lookup fails, the version label keeps its layout text and the rest of the
        // screen still works.
        try {
            TextView versionText = (TextView) findViewById(R.id.version_name);
            PackageManager pm = getPackageManager();
            PackageInfo pi = pm.getPackageInfo(getPackageName(), 0);
            versionText.setText("v" + pi.versionName);
        } catch (PackageManager.NameNotFoundException e) {
            e.printStackTrace();
        }
    }
    
    private void showTestAccountActivity()
    {
        Intent i= new Intent(getApplicationContext(), TestAccountActivity.class);
        
        EditText editText = (EditText) findViewById(R.id.phone);
        Log.i(t, "showTestAccountActivity number:" + editText.getText().toString());
        // PIN and nickname are sent as empty strings; only the number comes from the user.
        i.putExtra("phonenumber", editText.getText().toString() );
        i.putExtra("pin", "");
        i.putExtra("nickname", "");
        i.putExtra("action_from", t);
        startActivityForResult(i, TEST_ACCOUNT_ACTIVITY);
    }
    
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) 
    {
        Log.i(t, "onActivityResult resultCode:" + resultCode);
        // Checked before the request code, so a canceled result closes this screen whatever
        // request it answers.
        if (resultCode == RESULT_CANCELED) {
            
            finish();
            return;
        
        } else if (requestCode == TEST_ACCOUNT_ACTIVITY) {
            String action = data.getStringExtra("action");
            Log.i(t, "onActivityResult action:" + action);
            // Any other action leaves this screen open.
            if(action.equals("next_back")) {
                
                EditText editText = (EditText) findViewById(R.id.phone);
                Log.i(t, "onActivityResult number:" + editText.getText().toString());
                
                // The caregiver id is the entered number with all non-digits removed
                String caregiverId = editText.getText().toString().replaceAll("[\\D]", "");
                // For example, "555 0100" is stored as "5550100".
                Log.i(t, "onActivityResult caregiverId:" + caregiverId);
                AppUtils.getInstance().setCaregiverID(this,String.valueOf(caregiverId));
                
                Intent i = new Intent();
                i.putExtra("action", "next_back");
                setResult(RESULT_OK, i);
                finish();
            }
        }
    }
}
