/*
 * Hands off to an external inspection app and waits for its answer. On its first resume the
 * activity starts the other app's component with a registration number, a source value, its own
 * package name and its class name. It then waits for a broadcast with the matching action. The
 * receiver registered in onCreate copies that broadcast intent into this activity's result and
 * finishes. If the activity resumes again after the launch without a broadcast, it simply
 * finishes.
 */
package com.renvorio.doforms.android.activities;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.util.Log;
import android.widget.Toast;

import com.renvorio.doforms.android.R;
import com.renvorio.doforms.android.utilities.AppUtils;

public class CQAppLauncherActivity extends Activity {
    public final String logTag = this.getClass().getSimpleName();
    /**
     * Set after a successful startActivity, so the second onResume finishes instead of launching
     * again.
     */
    public boolean launched = false;

    public final BroadcastReceiver resultReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent data) {
            com.obvovan.ptouch.sdk.printdemo.SharedHelpers.logInfoAppended(new StringBuilder("CQAppLauncherBroadcastReceiver onReceive"),
                    data != null ? (" action: " + data.getAction()) : "", logTag);
            // The filter registers only this action, so the check mainly guards against a null
            // action.
            if (data != null && data.getAction().equals("ClearQuoteInspectionCreationAction")) {
                Log.i(logTag, "CQAppLauncherBroadcastReceiver onReceive, Message:" + data.getStringExtra("msg")
                        + ", QuoteId:" + data.getStringExtra("quoteId")
                        + ", Registration Number:" + data.getStringExtra("registrationNumber")
                        + ", Public details page URL:" + data.getStringExtra("publicDetailsPageUrl"));
                // A missing quoteId is treated as a failure, and the message extra is shown to the
                // user.
                if(data.getStringExtra("quoteId")==null)Toast.makeText(CQAppLauncherActivity.this, data.getStringExtra("msg"), Toast.LENGTH_LONG).show();
            }
            // Without data, return placeholder result extras
            if (data == null) {
                // A null intent is replaced with fixed extras, so the caller always receives a
                // non-null result intent with all four keys.
                data = new Intent();
                data.putExtra("msg", "msg1");
                data.putExtra("quoteId", "quote 1");
                data.putExtra("registrationNumber", "reg num 1");
                data.putExtra("publicDetailsPageUrl", "url 1");
            }
            // The received intent itself becomes the result, so the caller reads the same extras
            // the other app sent.
            CQAppLauncherActivity.this.setResult(Activity.RESULT_OK, data);
            CQAppLauncherActivity.this.finish();
        }
    };

    @Override
    public final void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.dummy_layout);
        Log.d(logTag, "onCreate");

        IntentFilter filter = new IntentFilter();
        filter.addAction("ClearQuoteInspectionCreationAction");

        // Registered before onResume launches the other app, so a reply cannot arrive before the
        // receiver exists.
        registerReceiver(resultReceiver, filter, 2);
    }

    @Override
    public final void onDestroy() {
        // Pairs with the registration in onCreate, and runs before super so the receiver is gone
        // before teardown continues.
        unregisterReceiver(resultReceiver);

        super.onDestroy();
    }

    @Override
    public final void onResume() {
        Log.d(logTag, "onResume bLaunched:" +launched);

        super.onResume();
        if(launched){
            finish();
        } else {
            Log.d(logTag, "launchCQApp");
            String componentName_Field = "io.clearquote.assessment.AppToAppIntegrationSupportActivity";
            String packageName_Field = "io.clearquote.assessment";
            ComponentName componentName = new ComponentName(packageName_Field, componentName_Field);
            Intent intent = new Intent("android.intent.action.MAIN");
            intent.setComponent(componentName);
            // FLAG_ACTIVITY_NEW_TASK starts the target in its own task rather than on this
            // activity's stack.
            intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP);
            intent.putExtra("registrationNumber", getIntent().getStringExtra("registrationNumber"));
            intent.putExtra("source", AppUtils.getSource(this));
            intent.putExtra("packageName", getPackageName());
            // The class name and package name let the other app address its broadcast or return
            // back to this activity.
            intent.putExtra("returnPageAddress", getClass().getName());
            try {
                startActivity(intent);
                launched =true;
            } catch (Exception e) {
                /*Indicates the target app is not present */
                e.printStackTrace();
                Toast.makeText(this, "Could not find the target app", Toast.LENGTH_LONG).show();
                finish();
            }
        }
    }
}
