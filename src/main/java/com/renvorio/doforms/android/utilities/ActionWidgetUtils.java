/*
 * Launches the external actions a form prompt can trigger: a map of an address or geopoint answer,
 * another installed app, a web page, or a payment link handed to a payment app. One shared
 * instance holds a table from display names to ordered lists of candidate packages, which
 * initAppNamePackage fills on the first getInstance call. launchApp and the payment method turn
 * names into packages through getPackageName, which walks those candidates and then falls back to
 * matching installed app labels. Each launcher checks its input first and reports problems with a
 * toast or a non-cancelable dialog. Placeholder package strings mark built-in app kinds, which are
 * opened by intent action or category instead of by package.
 */
package com.renvorio.doforms.android.utilities;

import android.app.AlertDialog;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.net.Uri;
import android.provider.AlarmClock;
import android.provider.MediaStore;
import android.util.Log;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import com.renvorio.doforms.android.R;
import com.renvorio.doforms.android.activities.MapInWebActivity;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import org.elrovex.form.api.FormEntryModel;
import org.elrovex.form.api.FormEntryPrompt;
import org.raltalor.collect.android.database.FileDbAdapter;

/**
 * Utility functions for action widget
 *
 */
public class ActionWidgetUtils {
    private static final String TAG = ActionWidgetUtils.class.getName();
    /**
     * Created eagerly when the class loads, but its name table stays empty until getInstance runs,
     * so the table is only filled through getInstance.
     */
    private static ActionWidgetUtils instance = new ActionWidgetUtils();
    /**
     * Attached to error dialogs by showErrMsg. Returning true consumes the search key so it cannot
     * act on the open dialog; every other key returns false and gets default handling.
     */
    private DialogInterface.OnKeyListener onKeyDialog = new DialogInterface.OnKeyListener() {

        @Override
        public boolean onKey(DialogInterface dialog, int keyCode, KeyEvent event) {
            //Try to filter out the search button
            if (keyCode == KeyEvent.KEYCODE_SEARCH) {
                return true;
            } else {
                return false;
            }
        }
    };

    /**
     * These are placeholder values, not real package names, stored in the name table for built-in
     * app kinds. launchApp and isDefaultAppPackage compare against them to choose an intent action
     * or category instead of a package launch.
     */
    String PACKAGE_DEFAULT_CAMERA = "default.camera";
    String PACKAGE_DEFAULT_CALENDAR = "default.calendar";
    String PACKAGE_DEFAULT_PHONE = "default.phone";
    String PACKAGE_DEFAULT_GALLERY = "default.gallery";
    String PACKAGE_DEFAULT_CLOCK = "default.clock";
    String PACKAGE_DEFAULT_CALCULATOR = "default.calculator";

    /**
     * Calls initAppNamePackage on every call, but that method only adds entries while the table is
     * empty, so the names are registered once per process.
     */
    public static ActionWidgetUtils getInstance() {
        instance.initAppNamePackage();
        return instance;
    }

    /**
     * Open the map for the prompt's address or location
     *
     * @param context
     * @param fe
     */
    public void launchGMap(Context context, FormEntryPrompt fe) {
        // Without a network connection an informational dialog is shown and no map is opened.
        if (!AppUtils.getInstance().isNetworkAvailable(context)) {
            //Show popup message
            LayoutInflater factory = LayoutInflater.from(context);
            View dialogView = factory.inflate(R.layout.no_internet_dialog, null);
            ImageView icon = dialogView.findViewById(R.id.image);
            icon.setImageResource(android.R.drawable.ic_dialog_info);
            TextView errorTextView = dialogView.findViewById(R.id.text);
            errorTextView.setText(context.getResources().getString(R.string.no_internet_gmap_msg));
            DialogInterface.OnClickListener okListener = new DialogInterface.OnClickListener() {

                @Override
                public void onClick(DialogInterface dialog, int whichBtn) {
                    dialog.dismiss();
                }
            };

            // The inflated view with its icon and message serves as the custom title.
            // setCancelable(false) blocks back-press dismissal, so the close button is the only
            // way out.
            AlertDialog errorDialog = new AlertDialog.Builder(context).create();
            errorDialog.setCancelable(false);
            errorDialog.setCustomTitle(dialogView);
            errorDialog.setButton(context.getResources().getString(R.string.close), okListener);
            errorDialog.show();
        } else {
            Toast toast = new Toast(context);

            // An absent or empty answer stops here with a toast, since there is nothing to place
            // on the map.
            if (fe.getAnswerText() == null || fe.getAnswerText().equals("")) {
                AppUtils.getInstance().showToastWithView(context, toast, context.getResources().getString(R.string.map_address_empty));
            } else {
                // The map activity receives the map action and an "address" extra. That extra
                // holds either the raw answer or a "first,second" pair built below.
                Intent mapInWebIntent = new Intent(context, MapInWebActivity.class);
                mapInWebIntent.putExtra("mapAction", fe.mapAction());
                Log.i(TAG, "mapAction:  " + fe.mapAction() + " Address: " + fe.getAnswerText());
                // An address type of 0 passes the answer text through unchanged as the address.
                // Any other value treats the answer as a geopoint display string.
                if (fe.addressType() == 0) {
                    //open map with address
                    mapInWebIntent.putExtra("address", fe.getAnswerText());
                    context.startActivity(mapInWebIntent);
                    return;
                } else {
                    //open map with gps or last gps
                    String text = fe.getAnswerText();

                    // The no-fix and failed geopoint display texts are recognized by exact match
                    // and rejected with the invalid-address toast.
                    if (text.equals(AppConstants.noFixGeoPoint.getDisplayText())) {
                        AppUtils.getInstance().showToastWithView(context, toast, context.getResources().getString(R.string.map_address_invalid));
                        return;
                    } else if (text.equals(AppConstants.failedGeoPoint.getDisplayText())) {
                        AppUtils.getInstance().showToastWithView(context, toast, context.getResources().getString(R.string.map_address_invalid));
                        return;
                    } else if (text.equals(AppConstants.unsetGeoPoint.getDisplayText())) {
                        // An unset geopoint falls back to the saved location. It is rejected when
                        // none is saved or when its fourth element is not positive; otherwise its
                        // first two elements are joined as "first,second".
                        double[] lastLoc = AppUtils.getSavedLocation(context);
                        if (lastLoc == null || lastLoc[3] <= 0) {
                            AppUtils.getInstance().showToastWithView(context, toast, context.getResources().getString(R.string.map_address_invalid));
                            return;
                        }
                        mapInWebIntent.putExtra("address", lastLoc[0] + "," + lastLoc[1]);
                        context.startActivity(mapInWebIntent);
                        return;
                    } else {
                        // Commas become spaces before normalization, so either separator works.
                        // The first two space-separated tokens form the address; for example, a
                        // normalized "12.5 34.25 0 5" gives "12.5,34.25".
                        String[] gps = AppUtils.getInstance().normalizeLocationString(fe.getAnswerText().replace(",", " ")).split(" ");
                        // A single token cannot form a coordinate pair, so it gets the
                        // invalid-address toast.
                        if (gps != null && gps.length > 1) {
                            mapInWebIntent.putExtra("address", gps[0] + "," + gps[1]);
                            context.startActivity(mapInWebIntent);
                            return;
                        } else {

                            //Show popup message
                            AppUtils.getInstance().showToastWithView(context, toast, context.getResources().getString(R.string.map_address_invalid));
                            return;
                        }
                    }
                }
            }
        }
    }

    /**
     * Launch App: should work together with addAppNamePackage function
     *
     * @param context
     * @param fe
     */
    public void launchApp(Context context, FormEntryPrompt fe) {
        // If the prompt carries its own package, that package is used as is. Otherwise the action
        // parameter is treated as a display name and resolved through getPackageName, which
        // returns an empty string rather than null when nothing matches.
        PackageManager manager = context.getPackageManager();
        String androidPackage = fe.getAndroidApp();
        String appName = fe.getActionParam();
        Log.i(TAG, "launchApp appName: " + appName);
        try {
            if (androidPackage == null) {
                androidPackage = getPackageName(context, appName);
            }
            // An empty package means no candidate was found, so the error dialog names the
            // requested app.
            if (!androidPackage.equals("")) {
                if (isDefaultAppPackage(androidPackage)) {
                    //default apps are opened by intent action or by intent category selector
                    String categoryString = "";
                    // Camera, phone and clock are started directly by their action. Calendar,
                    // gallery and calculator only set a category here and are launched further
                    // down through a selector.
                    if (PACKAGE_DEFAULT_CAMERA.equals(androidPackage)) {
                        Intent intent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
                        // FLAG_ACTIVITY_NEW_TASK lets the start succeed when context is not an
                        // Activity.
                        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                        context.startActivity(intent);
                    } else if (PACKAGE_DEFAULT_CALENDAR.equals(androidPackage)) {
                        categoryString = Intent.CATEGORY_APP_CALENDAR;
                    } else if (PACKAGE_DEFAULT_PHONE.equals(androidPackage)) {
                        Intent intent = new Intent(Intent.ACTION_DIAL);
                        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                        context.startActivity(intent);
                    } else if (PACKAGE_DEFAULT_GALLERY.equals(androidPackage)) {
                        categoryString = Intent.CATEGORY_APP_GALLERY;
                    } else if (PACKAGE_DEFAULT_CLOCK.equals(androidPackage)) {
                        Intent intent = new Intent(AlarmClock.ACTION_SHOW_ALARMS);
                        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                        context.startActivity(intent);
                    } else if (PACKAGE_DEFAULT_CALCULATOR.equals(androidPackage)) {
                        categoryString = Intent.CATEGORY_APP_CALCULATOR;
                    }
                    Log.i(TAG, "launchApp packageName: " + androidPackage + ", selectorCategory:" + categoryString);

                    // An empty category means a direct-action branch already ran. The selector
                    // intent is tried first; if it throws, a plain MAIN intent with the category
                    // is tried, and the error dialog appears only when that also throws.
                    if (!categoryString.equals("")) {
                        try {
                            Intent selectorIntent = Intent.makeMainSelectorActivity(Intent.ACTION_MAIN, categoryString);
                            selectorIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                            context.startActivity(selectorIntent);
                        } catch (Exception e) {
                            e.printStackTrace();
                            try {
                                Intent selectorIntent = new Intent(Intent.ACTION_MAIN);
                                selectorIntent.addCategory(categoryString);
                                selectorIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                                context.startActivity(selectorIntent);
                            } catch (Exception e1) {
                                e1.printStackTrace();
                                showErrMsg(context, context.getResources().getString(R.string.external_program_not_exist, appName));
                            }
                        }
                    }
                } else {
                    // The launch intent is null when the package is not installed or has no
                    // launcher entry, and that case is reported as a missing app.
                    Intent appIntent = manager.getLaunchIntentForPackage(androidPackage);
                    if (appIntent != null) {
                        context.startActivity(appIntent);
                    } else {
                        //Show popup message
                        showErrMsg(context, context.getResources().getString(R.string.external_program_not_exist, appName));
                    }
                }
            } else {
                //Show popup message
                showErrMsg(context, context.getResources().getString(R.string.external_program_not_exist, appName));
            }
        } catch (ActivityNotFoundException ex) {
            // A direct start above that finds no handler ends up here, including the camera, phone
            // and clock actions, and is reported the same way as a missing app.
            ex.printStackTrace();
            //Show popup message
            showErrMsg(context, context.getResources().getString(R.string.external_program_not_exist, appName));
        }
    }

    /**
     * Open the web page of the prompt
     *
     * @param context
     * @param fe
     */
    public void openWebPage(final Context context, FormEntryPrompt fe, FormEntryModel formEntryModel) {
        // The answer is used as the URL, with the action parameter as the fallback. A scheme is
        // added when missing and a mobile key is substituted when the URL asks for one.
        Intent i = new Intent(Intent.ACTION_VIEW);

        // An empty answer first triggers evaluation of the form logic that targets this prompt's
        // reference, which may compute the URL. The answer is then read again below.
        if (fe.getAnswerText() == null || fe.getAnswerText().equals("")) {
            formEntryModel.getFormDef().evaluateTriggerableByTarget(fe.getIndex().getReference());
        }

        String url = null;
        // A non-empty answer wins; the action parameter serves as the static fallback URL.
        if (fe.getAnswerText() != null && !fe.getAnswerText().equals("")) {
            url = fe.getAnswerText();
        } else {
            url = fe.getActionParam();
        }

        Toast toast = new Toast(context);

        // A URL made only of whitespace counts as empty.
        if (url == null || url.trim().equals("")) {
            AppUtils.getInstance().showToastWithView(context, toast, context.getResources().getString(R.string.empty_url));
            return;
        } else {
            int pos = url.indexOf("://");
            if (pos < 0) {
                url = "http://" + url;
            } else if (pos == 0) {
                url = "http" + url;
            }

            // The placeholder check ignores case, but replace is case-sensitive and swaps every
            // "{?}" for the key. With no stored row, the placeholder stays in the URL.
            if (url.toLowerCase().indexOf("pakey={?}") >= 0) {
                FileDbAdapter fda = new FileDbAdapter(context);
                fda.open();
                // Only the first row's mobilekey column is read.
                Cursor mobileCursor = fda.fetchMobiles();
                if (mobileCursor != null && mobileCursor.moveToFirst()) {
                    String mobile = mobileCursor.getString(mobileCursor.getColumnIndex("mobilekey"));
                    url = url.replace("{?}", mobile);
                }
                // The cursor is closed before the adapter, and the finally block closes the
                // adapter even if closing the cursor throws.
                try {
                    if (mobileCursor != null && !mobileCursor.isClosed()) {
                        mobileCursor.close();
                    }
                } finally {
                    fda.close2();
                }
            }

            i.setData(Uri.parse(url));
            try {
                // If no app can view the URL, a long toast reports the error instead of letting
                // the exception escape.
                context.startActivity(i);
            } catch (ActivityNotFoundException ex) {
                Toast.makeText(context, R.string.url_error, Toast.LENGTH_LONG).show();
            }
        }
    }

    /**
     * Make credit card payment
     *
     * @param context
     * @param fe
     */
    public void doCreditCardPayment(Context context, FormEntryPrompt fe) {
        // Shows the same offline dialog as launchGMap, with the same message text, and attempts no
        // payment.
        if (!AppUtils.getInstance().isNetworkAvailable(context)) {
            //Show popup message
            LayoutInflater factory = LayoutInflater.from(context);
            View dialogView = factory.inflate(R.layout.no_internet_dialog, null);
            ImageView icon = dialogView.findViewById(R.id.image);
            icon.setImageResource(android.R.drawable.ic_dialog_info);
            TextView errorTextView = dialogView.findViewById(R.id.text);
            errorTextView.setText(context.getResources().getString(R.string.no_internet_gmap_msg));
            DialogInterface.OnClickListener okListener = new DialogInterface.OnClickListener() {

                @Override
                public void onClick(DialogInterface dialog, int whichBtn) {
                    dialog.dismiss();
                }
            };
            AlertDialog errorDialog = new AlertDialog.Builder(context).create();
            errorDialog.setCancelable(false);
            errorDialog.setCustomTitle(dialogView);
            errorDialog.setButton(context.getResources().getString(R.string.close), okListener);
            errorDialog.show();
        } else {
            // The payment app is found by a fixed display name through getPackageName. If that
            // yields nothing, the error dialog is shown and the answer is never read.
            String appName = "TouchSuite Express";
            String packageName = getPackageName(context, appName);
            if (packageName == null || packageName.equals("")) {
                //Show popup message
                showErrMsg(context, context.getResources().getString(R.string.external_program_not_exist, "TSPay"));
            } else {
                // The answer is used as the full URI for the payment app. The two sentinel strings
                // checked below mark a missing or non-numeric amount.
                String uriString = fe.getAnswerText();
                if (isValidPaymentParam(uriString)) {
                    Intent intent = new Intent(Intent.ACTION_VIEW);
                    intent.setData(android.net.Uri.parse(uriString));
                    context.startActivity(intent);
                } else {
                    // Matching here is exact and untrimmed. So a blank answer, or a sentinel that
                    // differs in case or spacing, is rejected by isValidPaymentParam without any
                    // toast.
                    Toast toast = new Toast(context);

                    if (uriString == null || (uriString != null && uriString.equals("CREDIT_PAYMENT_AMOUNT_REQUIRED"))) {
                        AppUtils.getInstance().showToastWithView(context, toast, context.getResources().getString(R.string.transaction_amount_required));
                    } else if (uriString != null && uriString.equals("CREDIT_PAYMENT_AMOUNT_NOT_A_NUMBER")) {
                        AppUtils.getInstance().showToastWithView(context, toast, context.getResources().getString(R.string.transaction_amount_is_not_number));
                    }
                }
            }
        }
    }

    /**
     * check whether parameter is valid
     *
     * @param uriString
     * @return
     */
    private boolean isValidPaymentParam(String uriString) {
        // Rejects null, blank, and either sentinel, compared after trimming and ignoring case.
        // Every other string is accepted, whether or not it parses as a URI.
        if (uriString == null || uriString.trim().equals("") ||
                uriString.trim().equalsIgnoreCase("CREDIT_PAYMENT_AMOUNT_REQUIRED") ||
                uriString.trim().equalsIgnoreCase("CREDIT_PAYMENT_AMOUNT_NOT_A_NUMBER")) {
            return false;
        }
        return true;
    }

    /**
     * get the installed app's package name
     *
     * @param appName
     * @param context
     * @return
     */
    private String getPackageName(Context context, String appName) {
        // Starts as an empty string, so the method returns an empty string, never null, when
        // nothing is found or an exception is caught.
        String match = "";

        try {
            // Option 0 is the preferred candidate. The loop below replaces it with a later option
            // only while the current pick is not installed.
            String ret = getPackageByName(appName);
            // Prefer an installed alternative when the first mapped package is missing
            for (int j = 1; getPackageByName(appName, j) != null; j++) {
                // Example: with candidates A, B and C where only B is installed, j=1 finds A
                // missing and B installed, so ret becomes B; j=2 sees B installed and stops. If
                // none is installed, ret stays A.
                if (AppUtils.getInstance().isPackageInstalled(context, ret))
                    break;
                if (AppUtils.getInstance().isPackageInstalled(context, getPackageByName(appName, j)))
                    ret = getPackageByName(appName, j);
            }
            boolean found = false;
            // When the mapped pick is not installed, or the name is not in the table, installed
            // apps are scanned for a label equal to the name, ignoring case. The first such app
            // wins.
            if (ret == null || ret.equals("") || !AppUtils.getInstance().isPackageInstalled(context, ret)) {
                //try to check whether the app name is the label
                Log.i(TAG, "getPackageName check installed appName: " + appName);
                PackageManager pm = context.getPackageManager();
                List<PackageInfo> packages = pm.getInstalledPackages(0);
                for (int i = 0; i < packages.size(); i++) {
                    PackageInfo packageInfo = packages.get(i);
                    if (packageInfo.applicationInfo != null) {
                        String title = packageInfo.applicationInfo.loadLabel(pm).toString();
                        if (appName.equalsIgnoreCase(title)) {
                            match = packageInfo.packageName;
                            found = true;
                            break;
                        }
                    }
                }
            }
            //no installed label matched: keep the mapped package, e.g. a default app placeholder
            if (!found && ret != null) {
                // A label match takes priority. Without one, the mapped candidate is returned even
                // if it is not installed, and launchApp then reports it missing when no launch
                // intent exists.
                match = ret;
            }
        } catch (Exception e) {
            // A failure while querying packages is logged, and the method returns match as it was
            // set up to that point.
            e.printStackTrace();
        }
        Log.i(TAG, "getPackageName appName: " + appName + ", " + match);
        return match;
    }

    /**
     * Show popup error message
     *
     * @param context
     * @param errMsg
     */
    private void showErrMsg(Context context, String errMsg) {
        // The button's listener does nothing; the dialog closes because alert dialog buttons
        // dismiss it by default. setCancelable(false) blocks back-press dismissal.
        AlertDialog errorDialog = new AlertDialog.Builder(context).create();
        errorDialog.setMessage(errMsg);
        DialogInterface.OnClickListener errorListener = new DialogInterface.OnClickListener() {

            @Override
            public void onClick(DialogInterface dialog, int whichButton) {

            }
        };
        // Consumes the search key while the dialog is open.
        errorDialog.setOnKeyListener(onKeyDialog);
        errorDialog.setCancelable(false);
        errorDialog.setButton(context.getResources().getString(R.string.ok), errorListener);
        errorDialog.show();
    }

    /**
     * Keys are exact, case-sensitive display names, including any trailing space. Each list holds
     * candidate packages in registration order, and a package's position in the list is the option
     * index used by getPackageByName.
     */
    public HashMap<String, ArrayList> mAppNameToPackage = new HashMap<>();

    public void initAppNamePackage() {
        // The table is filled only while empty, so repeated getInstance calls add nothing. Lines
        // with the same name build an ordered candidate list; for example, a name added four times
        // gets options 0 to 3.
        if (mAppNameToPackage.size() == 0) {
            addAppNamePackage("RealCalc", "uk.co.nickfines.RealCalc");
            addAppNamePackage("RealCalc", "uk.co.nickfines.RealCalcPlus");
            // Several spellings of camera, calendar and phone map to the same placeholders, so
            // each spelling opens the built-in app by action or category.
            addAppNamePackage("Camera", PACKAGE_DEFAULT_CAMERA);
            addAppNamePackage("Square Register", "com.squareup");
            addAppNamePackage("BackCountry Navigator Demo", "com.crittermap.backcountrynavigator.license");
            addAppNamePackage("BackCountry Navigator Demo", "com.crittermap.backcountrynavigator.xe");
            addAppNamePackage("BackCountry Navigator Demo", "com.crittermap.backcountrynavigator");
            addAppNamePackage("Timestamp Camera Free", "com.jeyluta.timestampcamerafree");
            addAppNamePackage("WillyWeather", "au.com.willyweather");
            addAppNamePackage("Synced Tool", "com.anchorworks.syncedtool");
            addAppNamePackage("Open Camera", "net.sourceforge.opencamera");
            addAppNamePackage("UTM Geo Map", "info.yogantara.utmgeomap");
            addAppNamePackage("ASTRO", "com.metago.astro");
            addAppNamePackage("Explorer", "com.speedsoftware.explorer");
            addAppNamePackage("FLIR ONE", "com.flir.flirone");
            addAppNamePackage("Google Play Store", "com.android.vending");
            addAppNamePackage("Navegador BackCountry", "com.crittermap.backcountrynavigator");
            addAppNamePackage("Sandata Mobile Connect", "com.sandata.mvvhybrid.prod");
            addAppNamePackage("EOS Crop monitoring", "com.eos.scouting");
            addAppNamePackage("Maps", "com.google.android.apps.maps");
            addAppNamePackage("OSHA Heat Safety Tool", "co.startmobile.oshasafety");
            addAppNamePackage("QRcode reader pro", "com.gamma.scan");
            addAppNamePackage("QRcode reader pro", "co.dasas.qr");
            addAppNamePackage("QRcode reader pro", "com.camvision.qrcode.barcode.reader");
            addAppNamePackage("skype", "com.skype.raider");
            addAppNamePackage("FleetioGo", "com.fleetio.go_app");
            addAppNamePackage("Gps Field Area Measurement Tool Land Surveying", "lt.noframe.fieldsareameasure");
            addAppNamePackage("Confirm", "com.confirmtkt.lite");
            addAppNamePackage("Distance and area measurement", "measureapp.measureapp");
            addAppNamePackage("Dropbox", "com.dropbox.android");
            // Here the key is itself a package name, so a prompt can name that package directly as
            // its app name.
            addAppNamePackage("com.microsoft.skydrive", "com.microsoft.skydrive");
            addAppNamePackage("Square Point of Sale", "com.squareup");
            addAppNamePackage("One Talk", "com.verizon.onetalk");
            addAppNamePackage("GPS Field Area Measurement Tool", "lt.noframe.fieldsareameasure");
            addAppNamePackage("Airwatch Secure Content Locker", "com.airwatch.contentlocker");
            addAppNamePackage("Calendar", PACKAGE_DEFAULT_CALENDAR);
            addAppNamePackage("ZOOM", "us.zoom.videomeetings");
            addAppNamePackage("CompanyCam", "com.agilx.companycam");
            addAppNamePackage("hangouts", "com.google.android.apps.tachyon");
            addAppNamePackage("Kamera", PACKAGE_DEFAULT_CAMERA);
            addAppNamePackage("Kalender", PACKAGE_DEFAULT_CALENDAR);
            addAppNamePackage("Waze", "com.waze");
            addAppNamePackage("Company Cam", "com.agilx.companycam");
            addAppNamePackage("Phone", PACKAGE_DEFAULT_PHONE);
            addAppNamePackage("Gallery", PACKAGE_DEFAULT_GALLERY);
            addAppNamePackage("Drive", "com.google.android.apps.docs");
            addAppNamePackage("WiFi Analyzer and Surveyor", "com.manageengine.wifimonitor");
            addAppNamePackage("Camera ICS+", "com.moblynx.cameraicsplus");
            addAppNamePackage("Gmail", "com.google.android.gm");
            addAppNamePackage("Fields Area Measure Free", "lt.noframe.fieldsareameasure");
            addAppNamePackage("Bild", "de.metamorph.bild");
            addAppNamePackage("Fleetio Go", "com.fleetio.go_app");
            addAppNamePackage("Adobe Acrobat", "com.adobe.reader");
            addAppNamePackage("OneDrive", "com.microsoft.skydrive");
            addAppNamePackage("Visual Anatomy Free", "com.hssn.anatomyfree");
            addAppNamePackage("FireFox", "org.mozilla.firefox");
            addAppNamePackage("C\u00e1mara", PACKAGE_DEFAULT_CAMERA);
            addAppNamePackage("Adobe Reader", "com.adobe.reader");
            addAppNamePackage("M-Files", "com.mfiles.mobile");
            addAppNamePackage("EdApp", "com.cld.ed");
            addAppNamePackage("Mobile topographer", "com.applicality.mobiletopographergis");
            addAppNamePackage("Play Store", "com.android.vending");
            addAppNamePackage("Square", "com.squareup");
            addAppNamePackage("facebook", "com.facebook.katana");
            addAppNamePackage("GOOGLE MAPS", "com.google.android.apps.maps");
            addAppNamePackage("Time Stamp Camera Free", "com.jeyluta.timestampcamerafree");
            addAppNamePackage("MAP", "com.google.android.apps.maps");
            addAppNamePackage("Google Earth", "com.google.android.apps.mapslite");
            addAppNamePackage("oCloud.de", "com.ocloud24.android");
            addAppNamePackage("GPS Field Area Measurement", "lt.noframe.fieldsareameasure");
            addAppNamePackage("Clock", PACKAGE_DEFAULT_CLOCK);
            addAppNamePackage("plagrid", "com.plangrid.android");
            addAppNamePackage("CAMCARD", "com.intsig.BCRLite");
            addAppNamePackage("Chrome", "com.android.chrome");
            addAppNamePackage("arcGIS", "com.esri.fieldmaps");
            addAppNamePackage("arcGIS", "com.esri.earth.phone");
            addAppNamePackage("arcGIS", "com.esri.arcgisquickcapture");
            addAppNamePackage("arcGIS", "com.esri.survey123");
            addAppNamePackage("amazon kindle", "com.amazon.kindle");
            addAppNamePackage("pdf417", "mobi.pdf417");
            addAppNamePackage("Glympse", "com.glympse.android.glympse");
            addAppNamePackage("authorize.net", "net.authorize.mobilemerchantandroid");
            // Keys with a trailing space are separate entries from their untrimmed forms, because
            // lookup is exact.
            addAppNamePackage("Navegador BackCountry ", "com.crittermap.backcountrynavigator");
            addAppNamePackage("Gps Field Area Measurement Tool ", "lt.noframe.fieldsareameasure");
            addAppNamePackage("ESChat", "com.slacorp.eptt.android");
            addAppNamePackage("EdApp ", "com.cld.ed");
            addAppNamePackage("ROAMpay X", "com.roamdata.player.android.threex");
            addAppNamePackage("Word", "com.microsoft.office.word");
            addAppNamePackage("Podio", "com.podio");
            addAppNamePackage("DM WiFi", "com.maxsee.dm_wifi");
            addAppNamePackage("S Note", "com.samsung.android.app.notes");
            addAppNamePackage("AR Zone", "com.ARZone.arzone");
            addAppNamePackage("Camara", PACKAGE_DEFAULT_CAMERA);
            addAppNamePackage("ZOOM Cloud Meetings", "us.zoom.videomeetings");
            addAppNamePackage("Evernote", "com.evernote");
            addAppNamePackage("Nextcloud", "com.nextcloud.client");
            addAppNamePackage("Instagram", "com.instagram.android");
            addAppNamePackage("Telephone", PACKAGE_DEFAULT_PHONE);
            addAppNamePackage("Dropbox/Prestarts/Pre-Start Topics", "com.dropbox.android");
            addAppNamePackage("CALCULATOR", PACKAGE_DEFAULT_CALCULATOR);
            addAppNamePackage("Foodie", "com.linecorp.foodcam.android");
            addAppNamePackage("Contacts", "com.google.android.contacts");
            addAppNamePackage("Kids Paint", "com.ng_labs.kidspaint");
            addAppNamePackage("Bitterlich", "ee.deskis.adnroid.relascope");
            addAppNamePackage("DOCS", "com.google.android.apps.docs.editors.docs");
            addAppNamePackage("sheets", "com.google.android.apps.docs.editors.sheets");
            addAppNamePackage("Cymera", "com.cyworld.camera");
            addAppNamePackage("YouTube", "com.google.android.youtube");
            // This literal equals PACKAGE_DEFAULT_GALLERY, so the name is treated as a default app
            // and opened through the gallery category.
            addAppNamePackage("Photos", "default.gallery");
            addAppNamePackage("Delta", "com.delta.mobile.android");
            addAppNamePackage("Picasa Mobile", "com.honey.picasamanager");
            addAppNamePackage("aHypsometer Lite", "com.grymala.aruler");
            addAppNamePackage("aHypsometer Lite", "com.stfactory.clinometer");
            addAppNamePackage("aHypsometer Lite", "com.inclinometter.bubblelevel.clinometer.level.ruler");
            addAppNamePackage("ProCam X Lite", "com.intermedia.hd.camera.professional");
            addAppNamePackage("Skype1", "com.skype.raider");
            addAppNamePackage("BeautyPlus", "com.commsource.beautyplus");
            addAppNamePackage("Xiaomi Home", "com.xiaomi.smarthome");
            addAppNamePackage("Google Lens", "com.google.ar.lens");
        }
    }

    /**
     * Creates the name's list on first use and appends the package unless it is already listed. A
     * repeated pair is therefore ignored, and the first registration keeps its option index.
     */
    public void addAppNamePackage(String appName, String androidPackage) {
        ArrayList array = mAppNameToPackage.get(appName);
        if (array == null) {
            array = new ArrayList();
            mAppNameToPackage.put(appName, array);
        }
        if (!array.contains(androidPackage)) {
            array.add(androidPackage);
            Log.i(TAG, "addAppNamePackage appName: " + appName + ", packageName: " + androidPackage);
        }
    }

    /**
     * Returns the first candidate registered for the name, or null if the name is unknown.
     */
    public String getPackageByName(String appName) {
        return getPackageByName(appName, 0);
    }

    /**
     * The list is rebuilt on each call. Membership uses equals, so only the six exact placeholder
     * strings match, and null gives false.
     */
    public boolean isDefaultAppPackage(String packageName) {
        ArrayList array = new ArrayList();
        array.add(PACKAGE_DEFAULT_CAMERA);
        array.add(PACKAGE_DEFAULT_CALENDAR);
        array.add(PACKAGE_DEFAULT_PHONE);
        array.add(PACKAGE_DEFAULT_GALLERY);
        array.add(PACKAGE_DEFAULT_CLOCK);
        array.add(PACKAGE_DEFAULT_CALCULATOR);

        boolean ret = array.contains(packageName);
        Log.i(TAG, "isDefaultAppPackage packageName: " + packageName + ", ret: " + ret);
        return ret;
    }

    /**
     * Returns null for an unknown name or for an option at or past the end of the name's list.
     * getPackageName uses that null to end its walk over the candidates.
     */
    public String getPackageByName(String appName, int option) {
        String ret = null;
        ArrayList array = mAppNameToPackage.get(appName);
        if (array != null && option < array.size()) {
            ret = (String) array.get(option);
        }
        Log.i(TAG, "getPackageByName appName: " + appName + ", ret: " + ret);
        return ret;
    }

}
