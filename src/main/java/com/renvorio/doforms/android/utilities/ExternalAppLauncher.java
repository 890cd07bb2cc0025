/*
 * Resolves a display name from a form prompt to an Android package and launches that app, opens
 * URL answers in a viewer, and starts payment URIs. A single shared instance keeps appPackages, a
 * map from each display name to an ordered list of candidate packages, which is filled with
 * built-in entries on the first getInstance call. getPackageName picks the first installed
 * candidate and otherwise searches the labels of installed apps. launchApp then starts that
 * package, or, for the six pseudo-packages, a generic intent for the camera, dialer or alarms, or
 * a category selector. Failures end in a modal error dialog or a toast.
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
import android.util.Log;
import android.view.KeyEvent;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import com.renvorio.doforms.android.R;

import org.raltalor.collect.android.database.FileDbAdapter;
import org.elrovex.form.api.FormEntryModel;
import org.elrovex.form.api.FormEntryPrompt;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

public final class ExternalAppLauncher {

    public static final ExternalAppLauncher instance = new ExternalAppLauncher();

    /**
     * These are pseudo package ids, not real packages: they mark built-in functions that launchApp
     * opens by intent action or category, and isDefaultAppPackage compares against exactly these
     * six strings.
     */
    public final String cameraPackage = "default.camera";
    public final String calendarPackage = "default.calendar";
    public final String phonePackage = "default.phone";
    public final String galleryPackage = "default.gallery";
    public final String clockPackage = "default.clock";
    public final String calculatorPackage = "default.calculator";

    /**
     * Maps a display name to an ArrayList of package names; keys are matched exactly and
     * case-sensitively, so names that differ only in case or by a trailing space are separate
     * keys.
     */
    public HashMap appPackages = new HashMap();

    public static ExternalAppLauncher getInstance() {

        // The defaults are filled only while the map is empty, which in practice means on the
        // first call; if anything were added through addAppNamePackage before that call, all of
        // the defaults would be skipped.
        if (instance.appPackages.size() == 0) {
            // Several lines may share a name: each adds another candidate in order, and the first
            // one added is what getPackageByName returns. E.g. the name with three QR reader
            // packages tries them in the order listed. The same package may also appear under
            // several names.
            instance.addAppNamePackage("RealCalc", "uk.co.nickfines.RealCalc");
            instance.addAppNamePackage("RealCalc", "uk.co.nickfines.RealCalcPlus");
            instance.addAppNamePackage("Camera", "default.camera");
            instance.addAppNamePackage("Square Register", "com.squareup");
            instance.addAppNamePackage("BackCountry Navigator Demo", "com.crittermap.backcountrynavigator.license");
            instance.addAppNamePackage("BackCountry Navigator Demo", "com.crittermap.backcountrynavigator.xe");
            instance.addAppNamePackage("BackCountry Navigator Demo", "com.crittermap.backcountrynavigator");
            instance.addAppNamePackage("Timestamp Camera Free", "com.jeyluta.timestampcamerafree");
            instance.addAppNamePackage("WillyWeather", "au.com.willyweather");

            instance.addAppNamePackage("Synced Tool", "com.anchorworks.syncedtool");
            instance.addAppNamePackage("Open Camera", "net.sourceforge.opencamera");
            instance.addAppNamePackage("UTM Geo Map", "info.yogantara.utmgeomap");
            instance.addAppNamePackage("ASTRO", "com.metago.astro");
            instance.addAppNamePackage("Explorer", "com.speedsoftware.explorer");
            instance.addAppNamePackage("FLIR ONE", "com.flir.flirone");
            instance.addAppNamePackage("Google Play Store", "com.android.vending");
            instance.addAppNamePackage("Navegador BackCountry", "com.crittermap.backcountrynavigator");

            instance.addAppNamePackage("Sandata Mobile Connect", "com.sandata.mvvhybrid.prod");

            instance.addAppNamePackage("EOS Crop monitoring", "com.eos.scouting");
            instance.addAppNamePackage("Maps", "com.google.android.apps.maps");
            instance.addAppNamePackage("OSHA Heat Safety Tool", "co.startmobile.oshasafety");
            instance.addAppNamePackage("QRcode reader pro", "com.gamma.scan");
            instance.addAppNamePackage("QRcode reader pro", "co.dasas.qr");
            instance.addAppNamePackage("QRcode reader pro", "com.camvision.qrcode.barcode.reader");
            instance.addAppNamePackage("skype", "com.skype.raider");
            instance.addAppNamePackage("FleetioGo", "com.fleetio.go_app");
            instance.addAppNamePackage("Gps Field Area Measurement Tool Land Surveying", "lt.noframe.fieldsareameasure");
            instance.addAppNamePackage("Confirm", "com.confirmtkt.lite");
            instance.addAppNamePackage("Distance and area measurement", "measureapp.measureapp");

            instance.addAppNamePackage("Dropbox", "com.dropbox.android");
            instance.addAppNamePackage("com.microsoft.skydrive", "com.microsoft.skydrive");
            instance.addAppNamePackage("Square Point of Sale", "com.squareup");
            instance.addAppNamePackage("One Talk", "com.verizon.onetalk");
            instance.addAppNamePackage("GPS Field Area Measurement Tool", "lt.noframe.fieldsareameasure");
            instance.addAppNamePackage("Airwatch Secure Content Locker", "com.airwatch.contentlocker");
            instance.addAppNamePackage("Calendar", "default.calendar");
            instance.addAppNamePackage("ZOOM", "us.zoom.videomeetings");
            instance.addAppNamePackage("CompanyCam", "com.agilx.companycam");
            instance.addAppNamePackage("hangouts", "com.google.android.apps.tachyon");
            instance.addAppNamePackage("Kamera", "default.camera");
            instance.addAppNamePackage("Kalender", "default.calendar");
            instance.addAppNamePackage("Waze", "com.waze");
            instance.addAppNamePackage("Company Cam", "com.agilx.companycam");


            instance.addAppNamePackage("Phone", "default.phone");


            instance.addAppNamePackage("Gallery", "default.gallery");
            instance.addAppNamePackage("Drive", "com.google.android.apps.docs");

            instance.addAppNamePackage("WiFi Analyzer and Surveyor", "com.manageengine.wifimonitor");
            instance.addAppNamePackage("Camera ICS+", "com.moblynx.cameraicsplus");

            instance.addAppNamePackage("Gmail", "com.google.android.gm");
            instance.addAppNamePackage("Fields Area Measure Free", "lt.noframe.fieldsareameasure");
            instance.addAppNamePackage("Bild", "de.metamorph.bild");

            instance.addAppNamePackage("Fleetio Go", "com.fleetio.go_app");
            instance.addAppNamePackage("Adobe Acrobat", "com.adobe.reader");
            instance.addAppNamePackage("OneDrive", "com.microsoft.skydrive");
            instance.addAppNamePackage("Visual Anatomy Free", "com.hssn.anatomyfree");
            instance.addAppNamePackage("FireFox", "org.mozilla.firefox");
            instance.addAppNamePackage("C\u00e1mara", "default.camera");
            instance.addAppNamePackage("Adobe Reader", "com.adobe.reader");
            instance.addAppNamePackage("M-Files", "com.mfiles.mobile");
            instance.addAppNamePackage("EdApp", "com.cld.ed");
            instance.addAppNamePackage("Mobile topographer", "com.applicality.mobiletopographergis");
            instance.addAppNamePackage("Play Store", "com.android.vending");
            instance.addAppNamePackage("Square", "com.squareup");
            instance.addAppNamePackage("facebook", "com.facebook.katana");
            instance.addAppNamePackage("GOOGLE MAPS", "com.google.android.apps.maps");
            instance.addAppNamePackage("Time Stamp Camera Free", "com.jeyluta.timestampcamerafree");
            instance.addAppNamePackage("MAP", "com.google.android.apps.maps");
            instance.addAppNamePackage("Google Earth", "com.google.android.apps.mapslite");
            instance.addAppNamePackage("oCloud.de", "com.ocloud24.android");
            instance.addAppNamePackage("GPS Field Area Measurement", "lt.noframe.fieldsareameasure");
            instance.addAppNamePackage("Clock", "default.clock");
            instance.addAppNamePackage("plagrid", "com.plangrid.android");

            instance.addAppNamePackage("CAMCARD", "com.intsig.BCRLite");
            instance.addAppNamePackage("Chrome", "com.android.chrome");
            instance.addAppNamePackage("arcGIS", "com.esri.fieldmaps");
            instance.addAppNamePackage("arcGIS", "com.esri.earth.phone");
            instance.addAppNamePackage("arcGIS", "com.esri.arcgisquickcapture");
            instance.addAppNamePackage("arcGIS", "com.esri.survey123");
            instance.addAppNamePackage("amazon kindle", "com.amazon.kindle");
            instance.addAppNamePackage("pdf417", "mobi.pdf417");
            instance.addAppNamePackage("Glympse", "com.glympse.android.glympse");
            instance.addAppNamePackage("authorize.net", "net.authorize.mobilemerchantandroid");

            instance.addAppNamePackage("Navegador BackCountry ", "com.crittermap.backcountrynavigator");
            instance.addAppNamePackage("Gps Field Area Measurement Tool ", "lt.noframe.fieldsareameasure");
            instance.addAppNamePackage("ESChat", "com.slacorp.eptt.android");
            instance.addAppNamePackage("EdApp ", "com.cld.ed");
            instance.addAppNamePackage("ROAMpay X", "com.roamdata.player.android.threex");
            instance.addAppNamePackage("Word", "com.microsoft.office.word");
            instance.addAppNamePackage("Podio", "com.podio");
            instance.addAppNamePackage("DM WiFi", "com.maxsee.dm_wifi");
            instance.addAppNamePackage("S Note", "com.samsung.android.app.notes");
            instance.addAppNamePackage("AR Zone", "com.ARZone.arzone");

            instance.addAppNamePackage("Camara", "default.camera");
            instance.addAppNamePackage("ZOOM Cloud Meetings", "us.zoom.videomeetings");
            instance.addAppNamePackage("Evernote", "com.evernote");
            instance.addAppNamePackage("Nextcloud", "com.nextcloud.client");
            instance.addAppNamePackage("Instagram", "com.instagram.android");
            instance.addAppNamePackage("Telephone", "default.phone");
            instance.addAppNamePackage("Dropbox/Prestarts/Pre-Start Topics", "com.dropbox.android");
            instance.addAppNamePackage("CALCULATOR", "default.calculator");
            instance.addAppNamePackage("Foodie", "com.linecorp.foodcam.android");
            instance.addAppNamePackage("Contacts", "com.google.android.contacts");
            instance.addAppNamePackage("Kids Paint", "com.ng_labs.kidspaint");
            instance.addAppNamePackage("Bitterlich", "ee.deskis.adnroid.relascope");
            instance.addAppNamePackage("DOCS", "com.google.android.apps.docs.editors.docs");
            instance.addAppNamePackage("sheets", "com.google.android.apps.docs.editors.sheets");
            instance.addAppNamePackage("Cymera", "com.cyworld.camera");
            instance.addAppNamePackage("YouTube", "com.google.android.youtube");
            instance.addAppNamePackage("Photos", "default.gallery");
            instance.addAppNamePackage("Delta", "com.delta.mobile.android");
            instance.addAppNamePackage("Picasa Mobile", "com.honey.picasamanager");
            instance.addAppNamePackage("aHypsometer Lite", "com.grymala.aruler");
            instance.addAppNamePackage("aHypsometer Lite", "com.stfactory.clinometer");
            instance.addAppNamePackage("aHypsometer Lite", "com.inclinometter.bubblelevel.clinometer.level.ruler");
            instance.addAppNamePackage("ProCam X Lite", "com.intermedia.hd.camera.professional");
            instance.addAppNamePackage("Skype1", "com.skype.raider");
            instance.addAppNamePackage("BeautyPlus", "com.commsource.beautyplus");
            instance.addAppNamePackage("Xiaomi Home", "com.xiaomi.smarthome");
            instance.addAppNamePackage("Google Lens", "com.google.ar.lens");
            instance.addAppNamePackage("Solocator", "com.solocator");


        }

        return instance;
    }

    /**
     * Takes the model as well as the prompt because an empty answer is recomputed through the form
     * definition before the URL is read.
     */
    public static void openUrl(Context context, FormEntryPrompt sp, FormEntryModel model) {
        Intent intent = new Intent(Intent.ACTION_VIEW);

        // No calculated URL yet: re-evaluate the triggerable bound to this prompt
        if (sp.getAnswerText() == null || sp.getAnswerText().equals("")) {
            // Evaluating the triggerable whose target is this prompt recomputes its calculated
            // value, so getAnswerText below may now return text.
            model.formDef.evaluateTriggerableByTarget(sp.index.getReference());
        }
        // Uses the calculated answer when it is non-empty, otherwise the prompt's action parameter
        // text, which may still be null or blank.
        String calculatedUrl = "";
        if (sp.getAnswerText() != null && !sp.getAnswerText().equals(""))
            calculatedUrl = sp.getAnswerText();
        else
            calculatedUrl = sp.getActionParamText();

        // This toast is used only by the empty-URL branch at the end.
        Toast toast = new Toast(context);
        if (calculatedUrl != null && !calculatedUrl.trim().equals(""))
        {
            int index = calculatedUrl.indexOf("://");
            //For the url without http header, then we assume it's http
            if (index < 0)
                calculatedUrl = "http://" + calculatedUrl;
            else if (index == 0)
                calculatedUrl = "http" + calculatedUrl;

            // Matched case-insensitively on a lowercased copy. Every "{?}" in the URL is then
            // replaced with the decrypted mobilekey from the first row returned by fetchMobiles;
            // if there is no row, the placeholder stays as written.
            if (calculatedUrl.toLowerCase().indexOf("pakey={?}") >= 0) {
                // get mobilekey
                FileDbAdapter fda = new FileDbAdapter(context);
                fda.open();
                Cursor mobiles = fda.fetchMobiles();
                if (mobiles != null && mobiles.moveToFirst()) {
                    int ind = mobiles.getColumnIndex("mobilekey");
                    String mk = mobiles.getString(ind);
                    mk = KeyStoreCrypto.instance.decrypt(mk);
                    calculatedUrl = calculatedUrl.replace("{?}", mk);
                }
                // The cursor is closed first and the adapter in finally, so close2 still runs if
                // closing the cursor throws.
                try {
                    if (mobiles != null && !mobiles.isClosed()) {
                        mobiles.close();
                    }
                } finally {
                    fda.close2();
                }
            }
            // The intent names no package, so any app that handles ACTION_VIEW for this URI may
            // open it; if there is none, the url_error toast is shown.
            intent.setData(Uri.parse(calculatedUrl));

            try {
                context.startActivity(intent);
            } catch (android.content.ActivityNotFoundException e) {
                Toast.makeText(context, R.string.url_error,
                        Toast.LENGTH_LONG).show();
            }

        } else {
            AppUtils.instance.showToastWithView(context, toast, context.getResources().getString(R.string.empty_url));
        }

    }

    /**
     * Creates the list on the first use of a name and skips a package already listed under it, so
     * the order of first insertion sets the priority and repeated registrations add nothing.
     */
    public void addAppNamePackage(String appName, String packageName) {
        ArrayList packageNames = (ArrayList) appPackages.get(appName);
        if (packageNames == null)  {
            packageNames = new ArrayList();
            appPackages.put(appName, packageNames);
        }
        if (packageNames.contains(packageName) == false)
        {
            packageNames.add(packageName);
            Log.i("com.renvorio.doforms.android.utilities.b", "addAppNamePackage appName: " + appName + ", packageName: " + packageName);
        }
    }

    public void launchPayment(Context context, FormEntryPrompt sp) {
        // When offline, a non-cancelable dialog with an info icon and a Close button is shown and
        // nothing is launched.
        if (AppUtils.instance.isNetworkAvailable(context) == false) {
            final View messageView = View.inflate(context, R.layout.no_internet_dialog, null);
            ImageView imageView = (ImageView) messageView.findViewById(R.id.image);
            imageView.setImageResource(android.R.drawable.ic_dialog_info);
            TextView textView = (TextView) messageView.findViewById(R.id.text);
            textView.setText(context.getResources().getString(R.string.no_internet_gmap_msg));
            DialogInterface.OnClickListener updHandler = new CloseClickListener();
            AlertDialog dialog = new AlertDialog.Builder(context).create();
            dialog.setCancelable(false);
            dialog.setCustomTitle(messageView);
            dialog.setButton(context.getResources().getString(R.string.close), updHandler);
            dialog.show();
            return;
        }

        // Only checks that the app named here resolves to a package; that package is not set on
        // the intent below.
        String packageName = getPackageName(context, "TouchSuite Express");
        if (packageName == null || packageName.equals("")) {
            showErrorDialog(context, context.getResources().getString(R.string.external_program_not_exist, "TSPay"));
            return;
        } else {
            String hintText = sp.getAnswerText();
            // This guard trims and ignores case, but the toast choices compare exactly. Blank
            // text, or a sentinel with other case or spacing, therefore returns with no toast:
            // e.g. " credit_payment_amount_required " returns silently. Null and the exact
            // required code show the required message.
            if (hintText == null || hintText.trim().equals("") || hintText.trim().equalsIgnoreCase("CREDIT_PAYMENT_AMOUNT_REQUIRED") || hintText.trim().equalsIgnoreCase("CREDIT_PAYMENT_AMOUNT_NOT_A_NUMBER")) {
                Toast toast = new Toast(context);
                if (hintText == null || hintText.equals("CREDIT_PAYMENT_AMOUNT_REQUIRED")) {
                    AppUtils.instance.showToastWithView(context, toast, context.getResources().getString(R.string.transaction_amount_required));
                }
                else if (hintText.equals("CREDIT_PAYMENT_AMOUNT_NOT_A_NUMBER"))
                {
                    AppUtils.instance.showToastWithView(context, toast, context.getResources().getString(R.string.transaction_amount_is_not_number));
                }
                return;
            }
            Intent intent = new Intent(Intent.ACTION_VIEW);
            // The answer text itself is the URI to view, so it must already be complete; unlike
            // openUrl, no scheme is added here.
            intent.setData(Uri.parse(hintText));

            try {
                context.startActivity(intent);
            } catch (ActivityNotFoundException e) {
                Toast.makeText(context, R.string.url_error, Toast.LENGTH_LONG).show();
            }
        }
    }

    /**
     * Returns the first candidate registered for the name, or null for an unknown name;
     * installation is not checked here.
     */
    public String getPackageByName(String appName)
    {
        String ret = null;
        ArrayList packages = (ArrayList) appPackages.get(appName);
        if (packages != null && packages.size() > 0)
            ret = (String) packages.get(0);
        Log.i("com.renvorio.doforms.android.utilities.b", "getPackageByName appName: " + appName + ", ret: " + ret);
        return ret;
    }

    public String getPackageName(Context context, String appName)
    {
        // Stays empty if anything below throws, and launchApp treats an empty result as not
        // installed.
        String ret = "";

        try 
        {
            String packageName = getPackageByName(appName);
            if (packageName == null)
            {
                packageName = "";
            }

            // Prefer an installed alternative when the first mapped package is missing
            ArrayList alternatives = (ArrayList) appPackages.get(appName);
            // Starting at the second candidate, the loop stops as soon as the current choice is
            // installed and otherwise takes the first installed alternative. E.g. for candidates
            // [A, B, C] with only B installed, j=1 takes B and j=2 breaks, giving B; if none is
            // installed, A is kept.
            for (int j = 1; alternatives != null && j < alternatives.size(); j++)
            {
                if (AppUtils.instance.isPackageInstalled(context, packageName))
                    break;
                if (AppUtils.instance.isPackageInstalled(context, (String) alternatives.get(j)))
                    packageName = (String) alternatives.get(j);
            }

            // Not mapped or not installed: look for an installed app with this label
            if (packageName.equals("") || AppUtils.instance.isPackageInstalled(context, packageName) == false)
            {
                Log.i("com.renvorio.doforms.android.utilities.b", "getPackageName check installed appName: " + appName);
                // This search also runs when the chosen package is not installed, and the first
                // installed app whose label equals appName, ignoring case, wins. If no label
                // matches, a mapped but not installed package is still returned, and an unmapped
                // name gives an empty string.
                PackageManager pm = context.getPackageManager();
                List<PackageInfo> list = pm.getInstalledPackages(0);
                for(int i = 0; i< list.size(); i++)
                {
                    PackageInfo packageInfo = list.get(i);

                    // Packages without application info have no label to compare and are skipped.
                    if(packageInfo.applicationInfo != null)
                    {
                        String installedAppName = packageInfo.applicationInfo.loadLabel(pm).toString();
                        if (appName.equalsIgnoreCase(installedAppName))
                        {
                            packageName = packageInfo.packageName;
                            break;
                        }
                    }
                }
            }
            ret = packageName;
        } 
        catch(Exception e) 
        {
            e.printStackTrace();
        }
        Log.i("com.renvorio.doforms.android.utilities.b", "getPackageName appName: " + appName + ", " + ret);
        return ret;
    }

    /**
     * Rebuilds the list of the six pseudo ids on each call and tests for an exact string match.
     */
    public boolean isDefaultAppPackage(String packageName) {
        ArrayList list = new ArrayList();
        list.add(cameraPackage);
        list.add(calendarPackage);
        list.add(phonePackage);
        list.add(galleryPackage);
        list.add(clockPackage);
        list.add(calculatorPackage);

        boolean isDefaultApp = list.contains(packageName);
        Log.i("com.renvorio.doforms.android.utilities.b", "isDefaultAppPackage packageName: " + packageName + ", ret: " + isDefaultApp);
        return isDefaultApp;
    }

    public void launchApp(Context context, FormEntryPrompt sp) {
        PackageManager pm = context.getPackageManager();
        // An explicit package on the prompt wins and is used without any installation check; only
        // when it is null is the display name from the action parameter resolved.
        String packageName = sp.getAndroidApp();
        String appName = sp.getActionParamText();
        String selectorCategory = "";
        Log.i("com.renvorio.doforms.android.utilities.b", "launchApp appName: " + appName);
        try {
            if (packageName == null) {
                packageName = getPackageName(context, appName);
            }

            // Empty means neither the map nor the label search produced a package.
            if (packageName.equals("")) {
                //Error and exit if the program isn't on the device
                showErrorDialog(context, context.getResources().getString(R.string.external_program_not_exist, appName));
                return;
            }

            boolean isDefaultAppPackage = isDefaultAppPackage(packageName);
            if (isDefaultAppPackage == false) {
                // A real package is started through its launcher intent; null means the package is
                // not installed or has no launcher activity, and both cases end in the same error
                // dialog.
                Intent intent = pm.getLaunchIntentForPackage(packageName);
                if (intent != null)
                    context.startActivity(intent);
                else
                    showErrorDialog(context, context.getResources().getString(R.string.external_program_not_exist, appName));
                return;
            } else {
                // default app
                if (cameraPackage.equals(packageName)) {
                    // Camera, phone and clock start their intents right here with
                    // FLAG_ACTIVITY_NEW_TASK, which a non-activity context requires. They leave
                    // selectorCategory empty, so the method returns after the log line.
                    selectorCategory = "";
                    // Launch the camera capture intent directly
                    final Intent captureIntent = new Intent(android.provider.MediaStore.ACTION_IMAGE_CAPTURE);
                    captureIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                    context.startActivity( captureIntent );
                } else if (calendarPackage.equals(packageName)) {
                    // Calendar, gallery and calculator only pick a category here; the launch
                    // happens in the selector block below.
                    selectorCategory = Intent.CATEGORY_APP_CALENDAR;
                } else if (phonePackage.equals(packageName)) {
                    selectorCategory = "";
                    Intent callDialerIntent = new Intent(Intent.ACTION_DIAL);
                    callDialerIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                    context.startActivity(callDialerIntent);
                } else if (galleryPackage.equals(packageName)) {
                    selectorCategory = Intent.CATEGORY_APP_GALLERY;
                } else if (clockPackage.equals(packageName)) {
                    selectorCategory = "";
                    Intent clockIntent = new Intent(android.provider.AlarmClock.ACTION_SHOW_ALARMS);
                    clockIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                    context.startActivity(clockIntent);
                } else if (calculatorPackage.equals(packageName)) {
                    selectorCategory = Intent.CATEGORY_APP_CALCULATOR;
                }
            }

            Log.i("com.renvorio.doforms.android.utilities.b", "launchApp packageName: " + packageName + ", selectorCategory:" + selectorCategory);
            // An empty category means either the launch already happened above or no default
            // branch matched.
            if (selectorCategory.equals(""))
                return;

            Intent intent = null;
            try {
                // Tries a main selector for the category first; if that throws, a plain
                // ACTION_MAIN intent with the category added is tried, and the error dialog
                // appears only if both fail.
                intent = Intent.makeMainSelectorActivity(Intent.ACTION_MAIN, selectorCategory);
                intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                context.startActivity(intent);
            } catch (Exception e) {
                e.printStackTrace();
                try {
                    intent = new Intent(Intent.ACTION_MAIN);
                    intent.addCategory(selectorCategory);
                    intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                    context.startActivity(intent);
                } catch (Exception ex) {
                    ex.printStackTrace();
                    showErrorDialog(context, context.getResources().getString(R.string.external_program_not_exist, appName));
                }
            }

        } 
        catch(ActivityNotFoundException e) 
        {    
            // Catches ActivityNotFoundException from the direct starts above, e.g. when no app
            // handles ACTION_IMAGE_CAPTURE; other exception types are not caught here.
            e.printStackTrace();
            showErrorDialog(context, context.getResources().getString(R.string.external_program_not_exist, appName));
        }
        
    }

    public void showErrorDialog(Context context, String message)
    {
        // The dialog is non-cancelable and keyListener consumes the back key, so only the OK
        // button closes it; the button's handler does nothing because AlertDialog dismisses itself
        // when one of its buttons is clicked.
        AlertDialog dialog = new AlertDialog.Builder(context).create();
        dialog.setMessage(message);
        DialogInterface.OnClickListener okHandler = new OkClickListener();
        dialog.setOnKeyListener(keyListener);
        dialog.setCancelable(false);
        dialog.setButton(context.getResources()
                .getString(R.string.ok), okHandler);
        dialog.show();
    }

    /**
     * A single stateless listener shared by every error dialog this instance shows.
     */
    public final DialogInterface.OnKeyListener keyListener = new BackKeyListener();

    private final class OkClickListener implements DialogInterface.OnClickListener {
        public void onClick(DialogInterface dialog, int i) {
        }
    }

    private final class CloseClickListener implements DialogInterface.OnClickListener {
        public void onClick(DialogInterface dialog, int i) {
        }
    }

    // Swallows the back key so the dialog stays until its button is pressed
    private final class BackKeyListener implements DialogInterface.OnKeyListener {
        public boolean onKey(DialogInterface dialog, int keyCode, KeyEvent event) {
            // Returns true for both the down and the up event of the back key; every other key is
            // left to the dialog's default handling.
            return keyCode == KeyEvent.KEYCODE_BACK;
        }
    }

}
