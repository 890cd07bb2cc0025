/*
 * Asks the user to turn on location tracking, then walks through Android's runtime location
 * permissions before starting the tracking service through AppUtils. The turn_on button picks a
 * request by API level and by the app's target SDK. onRequestPermissionsResult then starts
 * tracking, asks for the next permission, opens the app's settings page, or finishes. On targets
 * above Q, fine and coarse are requested before background location in two separate rounds.
 * previousRequestPermission and requestStartTime carry state between those rounds. All requests
 * and the settings launch share request code 456, which both result callbacks check.
 */
package com.renvorio.doforms.android.activities;

import android.Manifest;
import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.content.res.ColorStateList;
import android.content.res.Resources;
import android.graphics.Color;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.provider.Settings;
import android.util.Log;
import android.view.View;
import android.widget.TextView;

import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;

import com.renvorio.doforms.android.R;
import com.renvorio.doforms.android.utilities.AppUtils;

import java.util.Date;

public class RequestLocationActivity extends DoFormsBaseActivity {
    /**
     * Wall-clock time of the latest background-location request, stamped when that request is
     * made. onRequestPermissionsResult subtracts it from the current time to tell an instant
     * answer from one the user gave in a dialog.
     */
    public long requestStartTime;
    /**
     * Which round was asked for last: coarse marks the foreground pair and background marks the
     * second round. onRequestPermissionsResult reads it to choose the next step.
     */
    public String previousRequestPermission;

    @Override
    public final void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        AppUtils.instance.setActivityContentView(this, R.layout.ask_permission_location);
        AppUtils.instance.setTitleText(this, this.getString(R.string.server_preferences));

        Log.d("RequestLocationActivity", "onCreate");

        final Resources resource = this.getResources();
        int colorBlack = resource.getColor(R.color.shading_selected_text_color);
        int colorWhite = resource.getColor(R.color.shading_disable_text_color);
        // ColorStateList takes the first state row that matches, so pressed is listed before
        // enabled. A pressed button shows colorBlack, a disabled one colorWhite, and any other
        // enabled one plain black. Both buttons share this list.
        int[][] states = new int[][]{
                new int[]{android.R.attr.state_pressed},
                new int[]{-android.R.attr.state_enabled},
                new int[]{android.R.attr.state_enabled}
        };
        int[] colors = new int[]{
                colorBlack,
                colorWhite,
                Color.BLACK
        };
        ColorStateList colorStateList = new ColorStateList(states, colors);
        TextView btn = findViewById(R.id.no_thanks);
        btn.setTextColor(colorStateList);
        btn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Log.i("RequestLocationActivity", "onClick no_thanks");
                // Declining only closes the screen; no permission is requested and tracking is not
                // started.
                finish();
            }
        });
        btn = findViewById(R.id.turn_on);
        btn.setTextColor(colorStateList);
        btn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Log.i("RequestLocationActivity", "onClick turn_on");
                RequestLocationActivity activity = RequestLocationActivity.this;
                // The permission state is reset before every request path here, and again in both
                // result callbacks.
                AppUtils.instance.resetPermissionState(activity);
                // From Android Q (API 29) background location is a separate permission, so
                // tracking starts at once only when that permission is already held.
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
                    if(ContextCompat.checkSelfPermission(activity, Manifest.permission.ACCESS_BACKGROUND_LOCATION) == PackageManager.PERMISSION_GRANTED){
                        Log.i("RequestLocationActivity", "checkRunTimePermission PERMISSION_GRANTED finish");
                        AppUtils.instance.startTrackingService(activity, null);
                        activity.finish();
                    } else {
                        ApplicationInfo applicationInfo = getApplicationContext().getApplicationInfo();
                        int targetSdkVersion = applicationInfo.targetSdkVersion;
                        // Apps targeting above Q ask for background location in a second, separate
                        // round once a foreground permission is held. Targets of Q or lower ask
                        // for all three permissions at once in the else branch.
                        if (targetSdkVersion > Build.VERSION_CODES.Q) {
                            // The foreground round runs only when neither fine nor coarse is held;
                            // holding either one skips straight to the background request.
                            if (ContextCompat.checkSelfPermission(activity, Manifest.permission.ACCESS_FINE_LOCATION) != PackageManager.PERMISSION_GRANTED &&
                                    ContextCompat.checkSelfPermission(activity, Manifest.permission.ACCESS_COARSE_LOCATION) != PackageManager.PERMISSION_GRANTED) {
                                Log.i("RequestLocationActivity", "checkRunTimePermission ACCESS_FINE_LOCATION|ACCESS_COARSE_LOCATION PERMISSION_DENIED");
                                Log.i("RequestLocationActivity", "checkRunTimePermission requestPermissions ACCESS_COARSE_LOCATION");
                                previousRequestPermission = Manifest.permission.ACCESS_COARSE_LOCATION;
                                activity.requestPermissions(new String[]{
                                        Manifest.permission.ACCESS_FINE_LOCATION,
                                        Manifest.permission.ACCESS_COARSE_LOCATION}, 456);
                            } else {
                                Log.i("RequestLocationActivity", "checkRunTimePermission ACCESS_FINE_LOCATION|ACCESS_COARSE_LOCATION PERMISSION_GRANTED ");
                                Log.i("RequestLocationActivity", "checkRunTimePermission requestPermissions ACCESS_BACKGROUND_LOCATION");
                                previousRequestPermission = Manifest.permission.ACCESS_BACKGROUND_LOCATION;
                                activity.requestPermissions(new String[]{
                                        Manifest.permission.ACCESS_BACKGROUND_LOCATION}, 456);
                            }
                            // Stamped after either request so the result callback can measure how
                            // fast the answer came back; for example, a reply 300 ms after this
                            // point counts as instant.
                            requestStartTime = com.obvovan.ptouch.sdk.printdemo.SharedHelpers.currentTimeMillis();
                        } else {
                            activity.requestPermissions(new String[]{
                                    Manifest.permission.ACCESS_FINE_LOCATION,
                                    Manifest.permission.ACCESS_COARSE_LOCATION,
                                    Manifest.permission.ACCESS_BACKGROUND_LOCATION}, 456);
                            previousRequestPermission = Manifest.permission.ACCESS_BACKGROUND_LOCATION;
                            Log.i("RequestLocationActivity", "checkRunTimePermission requestPermissions ACCESS_COARSE_LOCATION, ACCESS_BACKGROUND_LOCATION and ACCESS_BACKGROUND_LOCATION");
                        }
                    }

                } else {
                    // Before Q there is no background permission, so holding fine or coarse is
                    // enough to start tracking.
                    if (ContextCompat.checkSelfPermission(activity, Manifest.permission.ACCESS_FINE_LOCATION) != PackageManager.PERMISSION_GRANTED &&
                            ContextCompat.checkSelfPermission(activity, Manifest.permission.ACCESS_COARSE_LOCATION) != PackageManager.PERMISSION_GRANTED) {
                        activity.requestPermissions(new String[]{
                                Manifest.permission.ACCESS_FINE_LOCATION,
                                Manifest.permission.ACCESS_COARSE_LOCATION}, 456);
                        previousRequestPermission = Manifest.permission.ACCESS_COARSE_LOCATION;
                        Log.i("RequestLocationActivity", "checkRunTimePermission 2 requestPermissions ACCESS_FINE_LOCATION, ACCESS_COARSE_LOCATION");
                    } else {
                        Log.i("RequestLocationActivity", "checkRunTimePermission 2 PERMISSION_GRANTED finish");
                        AppUtils.instance.startTrackingService(activity, null);
                        activity.finish();
                    }
                }
            }
        });
    }

    /**
     * Reached on return from the app details settings page, which is launched with code 456.
     * Tracking starts only if background location was turned on there. For any request code, the
     * permission state is then reset and the screen closes.
     */
    @Override
    public final void onActivityResult(int requestCode, int resultCode, Intent data){
        com.obvovan.ptouch.sdk.printdemo.SharedHelpers.logInfoValueFirst(resultCode, "onActivityResult resultCode:", "RequestLocationActivity");
        if(requestCode == 456){
            if (ContextCompat.checkSelfPermission(this, Manifest.permission.ACCESS_BACKGROUND_LOCATION) == PackageManager.PERMISSION_GRANTED) {
                Log.i("RequestLocationActivity", "onActivityResult PERMISSION_GRANTED");
                AppUtils.instance.startTrackingService(this, null);
            }
        }
        super.onActivityResult(requestCode, resultCode, data);
        AppUtils.instance.resetPermissionState(this);
        finish();
    }

    /**
     * Drives the next step after each permission dialog. Example for a target above Q with nothing
     * granted: turn_on asks for fine and coarse, and the user grants fine. Background is still
     * missing and previousRequestPermission is coarse, so background is requested next. If that
     * answer comes back within 1000 ms and no rationale would be shown for fine location, the
     * settings page opens. A slower denial just finishes.
     */
    @Override
    public final void onRequestPermissionsResult(int requestCode,
                                           String[] permissions, int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        com.obvovan.ptouch.sdk.printdemo.SharedHelpers.logInfoAppended(new StringBuilder("onRequestPermissionsResult previousRequestPermission:"),
                previousRequestPermission, "RequestLocationActivity");
        if (requestCode == 456) {
            // Reset on every result with this code, before any branch runs.
            AppUtils.instance.resetPermissionState(this);
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
                if (ContextCompat.checkSelfPermission(this, Manifest.permission.ACCESS_BACKGROUND_LOCATION) == PackageManager.PERMISSION_GRANTED) {
                    Log.i("RequestLocationActivity", "onRequestPermissionsResult PERMISSION_GRANTED finish");
                    AppUtils.instance.startTrackingService(this, null);
                    finish();
                } else {
                    ApplicationInfo applicationInfo = getApplicationContext().getApplicationInfo();
                    int targetSdkVersion = applicationInfo.targetSdkVersion;
                    if (targetSdkVersion > Build.VERSION_CODES.Q) {
                        // True only after the second, background round; any other value means the
                        // foreground pair was just answered.
                        if (previousRequestPermission == Manifest.permission.ACCESS_BACKGROUND_LOCATION) {
                            Log.i("RequestLocationActivity", "onRequestPermissionsResult elapsed time:"+(com.obvovan.ptouch.sdk.printdemo.SharedHelpers.currentTimeMillis()-requestStartTime));
                            // An answer within a second means no dialog was shown; open the app's settings page instead
                            if(new Date().getTime() - requestStartTime < 1000L){
                                // shouldShowRequestPermissionRationale returns false when the
                                // system will not show the dialog again, and only then is the user
                                // sent to settings. The settings result comes back in
                                // onActivityResult. If a rationale would be shown, nothing further
                                // happens in this callback.
                                if (!ActivityCompat.shouldShowRequestPermissionRationale(this, Manifest.permission.ACCESS_FINE_LOCATION)) {
                                    Intent intent = new Intent(
                                            Settings.ACTION_APPLICATION_DETAILS_SETTINGS,
                                            Uri.fromParts("package", getPackageName(), null));
                                    Log.i("RequestLocationActivity", "onRequestPermissionsResult start ACTION_APPLICATION_DETAILS_SETTINGS");
                                    startActivityForResult(intent, 456);
                                }
                            }else{
                                Log.i("RequestLocationActivity", "onRequestPermissionsResult finish targetSdkVersion:"+targetSdkVersion);
                                finish();
                            }
                        } else {
                            Log.i("RequestLocationActivity", "onRequestPermissionsResult requestPermissions ACCESS_BACKGROUND_LOCATION");
                            // Restamped here so the next result measures the time from this
                            // background request.
                            requestStartTime = new Date().getTime();
                            previousRequestPermission = Manifest.permission.ACCESS_BACKGROUND_LOCATION;
                            this.requestPermissions(new String[]{Manifest.permission.ACCESS_BACKGROUND_LOCATION}, 456);
                        }
                    } else {
                        // Targets of Q or lower asked for all three permissions at once, so a
                        // missing background grant ends the flow without another round.
                        Log.i("RequestLocationActivity", "onRequestPermissionsResult 2 finish targetSdkVersion:" + targetSdkVersion);
                        finish();
                    }
                }
            } else {
                // Below Q, tracking starts and the screen closes without reading grantResults.
                Log.i("RequestLocationActivity", "onRequestPermissionsResult 2 PERMISSION_GRANTED finish");
                AppUtils.instance.startTrackingService(this, null);
                finish();
            }
        }
    }
}
