/*
 * Shows either the What's New or the Getting Started image slide show in a WebView, and records in
 * shared preferences whether the user asked not to see it again. onCreate checks the slide type
 * from the intent, sets up the WebView with the JsObject bridge under the name appInjectObj, and
 * shows the progress dialog. Creating that dialog copies the bundled tutorial assets to storage
 * and starts a DownloadTask. The task asks the server for each slide's version, downloads a CSV of
 * images for each slide, fetches the images, then writes and loads an index.html listing both
 * image lists, or loads the bundled page if that fails. The generated page calls back into
 * JsObject to choose which list to play, and the static isAppUpdated and isPreRelease read the
 * preferences that finishSlideShow writes; the cancelled flag is shared by the Skip button, the
 * background task and the page-load callback.
 */
package com.renvorio.doforms.android.activities;

import paths.StoragePaths;

import android.app.Activity;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.content.res.AssetManager;
import android.content.res.Resources;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.os.SystemClock;
import android.preference.PreferenceManager;
import android.util.Log;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.View;
import android.webkit.JavascriptInterface;
import android.webkit.WebChromeClient;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.renvorio.doforms.android.R;
import com.renvorio.doforms.android.utilities.AppUtils;
import com.renvorio.doforms.android.utilities.MultipartRequest;
import com.renvorio.doforms.android.utilities.StringUtils;

import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.File;
import java.io.FileFilter;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.FileReader;
import java.io.FileWriter;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Comparator;
import java.util.List;

public class WebSlideShow extends Activity {

    private final static String TAG = "WebSlideShow";
    /**
     * Set to true by the Skip button and by prepareTutorials when a folder cannot be made; the
     * copy loops, DownloadTask on its worker thread, onPostExecute and onPageFinished all read it
     * to stop work and close the screen.
     */
    public boolean cancelled = false;
    public WebView webView;

    /**
     * Passed whole as the DownloadTask parameters; entries 1 and 2 are each appended to entry 0 to
     * form one slide's URL. Because the array is static, the overwritten entry 0 is shared by
     * every instance.
     */
    public static final String[] slideNames; // 0. replaced by the server url
    /**
     * Entry i is the folder, relative to the language folder, that holds the images of the slide
     * named by slideNames[i].
     */
    public static final String[] slideFolders; // 0. unused
    /**
     * Position of the base URL within the DownloadTask parameters.
     */
    private static final int INDEX = 0;

    static {
        slideNames = new String[] {
                "", // replaced
                "WHAT_NEW",
                "GET_START"
        };
        slideFolders = new String[] {
                "" , // unused
                "images/whats_new" ,
                "images/getting_started"
        };
    }

    /**
     * Assigned in onCreate only after the slide type passes validation.
     */
    public static WebSlideShow instance = null;

    /**
     * Decides whether What's New should be shown. When the is_pre_30 resource is true it returns
     * isPreRelease's answer; otherwise isPreRelease throws NotFoundException, and the check falls
     * through to comparing the version name saved under "version code" with the installed one.
     * Paths that reach the end save the installed version and clear the "Bug#Getting Started" flag
     * before returning.
     */
    public static final boolean isAppUpdated(Context context) {
        try {
            return isPreRelease(context);
        } catch (Resources.NotFoundException e) {
            Log.d(TAG, e.getMessage());
        }

        // True only when the stored value is not a string; the answer is then true, and it is also
        // what gets returned if the package lookup fails.
        boolean versionCodeInvalid = false;
        try {
            SharedPreferences sharedPref = PreferenceManager.getDefaultSharedPreferences(context);
            SharedPreferences.Editor editor = sharedPref.edit();
            String versionCode = null;
            try {
                versionCode = sharedPref.getString("version code", null);
                // A saved value without a dot is treated like no saved value and is removed.
                if (versionCode != null && !versionCode.contains(".")) {
                    Log.d(TAG, "Wrong version name format, version name : ".concat(versionCode));
                    versionCode = null;
                }
            } catch (ClassCastException e) {
                e.printStackTrace();
                versionCode = null;
                versionCodeInvalid = true;
            } finally {
                // The removal is only staged; it takes effect through a later commit on the same
                // editor.
                if (versionCode == null) {
                    editor.remove("version code");
                }
            }

            String versionName = context.getPackageManager().getPackageInfo(context.getPackageName(), 0).versionName;
            Log.d(TAG, "version code:" + versionCode + " ~ new code:" + versionName);
            boolean isUpdated = true;
            if (versionCodeInvalid) {
                isUpdated = versionCodeInvalid;
            } else if (versionCode != null) {
                // For example, old "2.7.1" against new "2.8.0": the majors are equal but 7 >= 8
                // fails, so control falls through, saves "2.8.0" and returns true. Old "1.9.0"
                // against "2.0.0" also falls through, because the majors differ.
                String[] oldParts = versionCode.split("\\.");
                String[] newParts = versionName.split("\\.");
                // Only dotted values get here, so this catches an installed version such as "2",
                // or a stored "2.", which split turns into a single part.
                if (oldParts.length < 2 || newParts.length < 2) {
                    Log.e(TAG, "Version name is in error format, please check it!");
                    return false;
                }
                try {
                    int oldMajor = Integer.parseInt(oldParts[0]);
                    int newMajor = Integer.parseInt(newParts[0]);
                    if (oldMajor > newMajor) {
                        return false;
                    }
                    int oldMinor = Integer.parseInt(oldParts[1]);
                    int newMinor = Integer.parseInt(newParts[1]);
                    // With the same major and no minor increase the answer is false; only a patch
                    // bump is saved, e.g. "2.7.1" to "2.7.3" stores "2.7.3". With two parts, such
                    // as "2.7" against "2.7", reading index 2 throws and the catch returns false.
                    if (oldMajor == newMajor && oldMinor >= newMinor) {
                        int oldPatch = Integer.parseInt(oldParts[2]);
                        int newPatch = Integer.parseInt(newParts[2]);
                        if (oldMinor == newMinor && oldPatch < newPatch) {
                            editor.putString("version code", versionName).commit();
                        }
                        return false;
                    }
                } catch (NumberFormatException | ArrayIndexOutOfBoundsException e) {
                    Log.e(TAG, "Version name is in error format, please check it! " + oldParts + "~" + newParts);
                    return false;
                }
            } else {
                // With no usable saved version, this preference, written by finishSlideShow, tells
                // a first run apart from a later one: null counts as updated, and any slide other
                // than Getting Started counts as not updated.
                String lastSlide = context.getSharedPreferences("WebSlideShow", MODE_PRIVATE)
                        .getString("WebSlideShow", null);
                Log.d(TAG, "lastSlide : " + lastSlide);
                if (lastSlide != null) {
                    if (!lastSlide.equals("Getting Started")) {
                        isUpdated = false;
                    } else {
                        // The flag defaults to true and is cleared by the commit just below, so
                        // this case answers true only until that commit has run.
                        isUpdated = sharedPref.getBoolean("Bug#Getting Started", true);
                        Log.d(TAG, "Fixed bug #14860 all app before 2.7.1 : " + isUpdated);
                    }
                }
            }
            editor.putString("version code", versionName);
            editor.putBoolean("Bug#Getting Started", false);
            editor.commit();
            return isUpdated;
        } catch (PackageManager.NameNotFoundException e) {
            Log.w(TAG, "Cannot check if app is updated!");
            e.printStackTrace();
            return versionCodeInvalid;
        }
    }

    /**
     * Throws Resources.NotFoundException when is_pre_30 is false, which isAppUpdated takes as its
     * signal to use its own version comparison. Otherwise it reads the version name of a fixed
     * package, not the context's own, and returns false when the saved "don't show" flag for the
     * last slide is set. It returns true only when the major number is 2, e.g. "2.9.4" yes,
     * "3.0.1" no; a parse error such as "x.1" gives false.
     */
    public static boolean isPreRelease(Context context) {
        if (!context.getResources().getBoolean(R.bool.is_pre_30)) {
            throw new Resources.NotFoundException("is not pre release version");
        }
        try {
            String versionName = context.getPackageManager().getPackageInfo("com.renvorio.doforms.android", 0).versionName;
            if (versionName == null || !versionName.contains(".")) {
                Log.d(TAG, "Wrong version name format, version name : " + versionName);
                return false;
            }
            SharedPreferences sharedPreferences = context.getSharedPreferences("WebSlideShow", MODE_PRIVATE);
            String lastSlide = sharedPreferences.getString("WebSlideShow", null);
            // The key follows getSlideKey; when no slide has been recorded it becomes
            // "WebSlideShow#null".
            boolean dontShow = sharedPreferences.getBoolean("WebSlideShow#" + lastSlide, false);
            Log.d(TAG, String.format("isPreRelease - slide:%1$s dontShow:%2$s", lastSlide, dontShow));
            if (dontShow) {
                return false;
            }
            if (Integer.parseInt(versionName.split("\\.")[0]) == 2) {
                return true;
            }
        } catch (PackageManager.NameNotFoundException e) {
            e.printStackTrace();
        } catch (NumberFormatException e) {
            e.printStackTrace();
        }
        return false;
    }

    /**
     * Registered on the WebView as appInjectObj. The generated index page calls these methods from
     * JavaScript, and only when its own check detects Android.
     */
    public class JsObject {

        /**
         * The check ignores case, so a slide type given as "getting started" also matches.
         */
        @JavascriptInterface
        public boolean isGettingStarted(){
            boolean isGettingStarted = "WebSlideShow#Getting Started".equalsIgnoreCase(getSlideKey());

            com.obvovan.ptouch.sdk.printdemo.SharedHelpers.logInfoValueLast("isGettingStarted : ", TAG, isGettingStarted);
            return isGettingStarted;
        }

        /**
         * Beyond the plain slide-type check, on pre-3.0 builds the first call after install asks
         * isAppUpdated, which also saves the installed version. That call may switch slideType to
         * What's New, which changes the key finishSlideShow later saves under. The first-launch
         * flag is then cleared, so later calls only compare the slide type.
         */
        @JavascriptInterface
        public boolean isWhatsNew() {
            boolean isWhatsnew = "WebSlideShow#What's New".equalsIgnoreCase(getSlideKey());
            com.obvovan.ptouch.sdk.printdemo.SharedHelpers.logInfoValueLast("isWhatsNew : " , TAG, isWhatsnew);

            if (!isWhatsnew)
            {
                if (getResources().getBoolean(R.bool.is_pre_30)) {
                    // check if whatsnew need show
                    WebSlideShow webSlideShow = WebSlideShow.this;
                    SharedPreferences sharedPref = PreferenceManager.getDefaultSharedPreferences(webSlideShow);
                    // The preference key is the package name, and its default is true.
                    boolean isFirstLaunched = sharedPref.getBoolean(webSlideShow.getPackageName(), true);
                    if (isFirstLaunched) {
                        isWhatsnew = isAppUpdated(webSlideShow);
                        if (isWhatsnew) webSlideShow.slideType = "What's New";
                        Log.d(TAG, "This is the first installation for version pre3.0...isWhatsNew : "+isWhatsnew);
                        sharedPref.edit().putBoolean(webSlideShow.getPackageName(), false).commit();
                    } else {
                        Log.d(TAG, "Access for version pre3.0! It's called from help");
                    }
                }
            }
            return isWhatsnew;
        }

        /**
         * The generated page calls this whenever the displayed image is not the last one.
         */
        @JavascriptInterface
        public void onGoToLastImage(){
        }
        @JavascriptInterface
        public void loadDefaultSlide(){
            // The page calls this on the bridge's own thread, and the WebView takes calls only on
            // the UI thread.
            runOnUiThread(new Runnable() {
                public void run() {
                    webView.loadUrl("file:///android_asset/html/tutorials/index.html");
                }
            });
        }
    }

    /**
     * The single bridge instance that onCreate adds to the WebView.
     */
    public final JsObject jsObject = new JsObject();
    /**
     * Taken from the intent extra and checked, ignoring case, against the two slide names;
     * isWhatsNew may change it, and it forms both the slide key and the saved last slide.
     */
    public String slideType;
    /**
     * Mirrors the checkbox through toggleChecked; finishSlideShow saves it.
     */
    public boolean dontShowAgain = false;

    /**
     * When confirmation is on, which is the default, this saves the checkbox state under the slide
     * key and records slideType as the last slide. isPreRelease and isAppUpdated read both values.
     */
    public void finishSlideShow(View v) {
        // Defaults to true, so a caller must pass false explicitly to skip saving; onCreate hides
        // the checkbox on the same condition.
        boolean needConfirm = getIntent().getBooleanExtra("Need confirm not show again!", true);
        String slideKey = getSlideKey();
        // The positional indexes print the key (fourth argument) before the slide type (third).
        Log.d(TAG, String.format("finishSlideShow - need_confirm:%1$s dontShowAgain:%2$s key:%4$s slide:%3$s"
                , needConfirm, dontShowAgain, slideType, slideKey));

        if (needConfirm)
        {
            SharedPreferences sharedPreferences = getSharedPreferences("WebSlideShow", MODE_PRIVATE);
            SharedPreferences.Editor edit = sharedPreferences.edit();
            edit.putBoolean(slideKey, dontShowAgain);
            edit.putString("WebSlideShow", slideType);
            edit.commit();
        }
        webView.stopLoading();
        // The caller receives the "next_back" action; whether the screen actually closes depends
        // on finish below.
        setResult(Activity.RESULT_OK, new Intent().putExtra("action", "next_back"));
        finish();
    }

    /**
     * For example, slideType "What's New" gives "WebSlideShow#What's New", the key compared by
     * JsObject and read by isPreRelease.
     */
    public final String getSlideKey() {
        return "WebSlideShow#" + slideType;
    }

    /**
     * Every internal exit goes through this, including finishSlideShow, the skip timeout and a
     * cancelled page load, so when hosted the screen stays open and only logs.
     */
    @Override
    public final void finish() { // doesn't exit if is child of other NavBarStyle activity
        if (!(getParent() instanceof NavBarStyleMainActivity))
        {
            super.finish();
        } else {
            Log.i(TAG, "finish not exit due to parent is NavBarStyleMainActivity");
        }
    }

    /**
     * Back also saves the checkbox state. When the screen is hosted, onKeyDown consumes Back first
     * without calling the superclass.
     */
    @Override
    public final void onBackPressed() {
        finishSlideShow(null);
    }

    public class ImageWebClient extends WebViewClient {
        private ImageWebClient() {
        }

        /**
         * Runs after every page load, whether generated, bundled or loaded through
         * loadDefaultSlide. The container is made visible, then a cancelled run removes the skip
         * dialog and finishes; otherwise the progress dialog is removed.
         */
        @Override
        public void onPageFinished(WebView view, String url) {
            Log.d(TAG, "onPageFinished");
            View container = findViewById(R.id.container);
            container.setVisibility(View.VISIBLE);
            if (cancelled) {
                removeDialog(MENU_DLG_SKIP);
                finish();
            } else {
                removeDialog(MENU_DLG_PROC);
            }
        }
    }

    /**
     * Adds nothing to WebChromeClient.
     */
    public class ImageChromeClient extends WebChromeClient {
        private ImageChromeClient() {
        }
    }

    /**
     * Views that are not checkboxes are ignored.
     */
    public void toggleChecked(View view) {
        if (view instanceof CheckBox) {
            dontShowAgain = ((CheckBox)view).isChecked();
        }
    }

    /**
     * The order matters here: the intent is checked before any view exists, the bridge is added
     * and JavaScript is enabled before any page loads, and the showDialog call at the end starts
     * the asset copying and downloading through onCreateDialog.
     */
    @Override
    public final void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // getting intent data
        Intent intent = getIntent();
        if (intent == null) {
            Log.e(TAG, "Data transfer is null!");
            finish();
            return;
        }

        slideType = intent.getStringExtra("WebSlideShow");
        android.device.StringHelpers.logDebugAppended(new StringBuilder("start slide show type : "), slideType, TAG);
        // Only the two known types pass, ignoring case; anything else, including a missing extra,
        // finishes at once.
        if (!"Getting Started".equalsIgnoreCase(slideType)
                && !"What's New".equalsIgnoreCase(slideType)) {
            Log.w(TAG, "There is no slide type! Must be getting_started or whatsnew!");
            finish();
            return;
        }
        instance = this;

        DoFormsBaseActivity.syncLanguageWithSystem(this);
        setContentView(R.layout.web_slide_show);

        webView = (WebView)findViewById(R.id.web);
        webView.setWebViewClient(new ImageWebClient());
        webView.setWebChromeClient(new ImageChromeClient());

        // The name must match appInjectObj, which the generated script calls.
        webView.addJavascriptInterface(jsObject, "appInjectObj");
        webView.setScrollBarStyle(View.SCROLLBARS_OUTSIDE_OVERLAY);
        WebSettings webSetting = webView.getSettings();
        webSetting.setJavaScriptEnabled(true);
        webSetting.setUseWideViewPort(true);

        CheckBox checkShowAgain = (CheckBox) findViewById(R.id.checkShowAgain);
        TextView helper = (TextView) findViewById(R.id.helper);
        Button btnDone = (Button) findViewById(R.id.btnDone);
        boolean needConfirm = intent.getBooleanExtra("Need confirm not show again!", true);

        int showDontAgain = View.VISIBLE;
        if (!needConfirm) {
            showDontAgain = View.GONE;
            checkShowAgain.setVisibility(showDontAgain);
        }

        // When the screen is hosted in NavBarStyleMainActivity, the Done button is hidden and
        // onKeyDown consumes Back.
        boolean isRunWhenCommanded = getParent() instanceof NavBarStyleMainActivity;
        if (isRunWhenCommanded) {
            btnDone.setVisibility(View.GONE);
        }

        // With the checkbox visible, the helper text is centred on its own row and the checkbox
        // and Done sit below it. With it hidden, the helper and Done share one vertically centred
        // row, with the helper to the left of Done.
        if (checkShowAgain.getVisibility() == View.VISIBLE) {
            helper.setGravity(Gravity.CENTER);

            RelativeLayout.LayoutParams lp;
            lp = (RelativeLayout.LayoutParams)helper.getLayoutParams();
            lp.addRule(RelativeLayout.CENTER_HORIZONTAL);

            lp = (RelativeLayout.LayoutParams)checkShowAgain.getLayoutParams();
            lp.addRule(RelativeLayout.ALIGN_PARENT_LEFT);
            lp.addRule(RelativeLayout.LEFT_OF, R.id.btnDone);
            lp.addRule(RelativeLayout.BELOW, R.id.helper);

            lp = (RelativeLayout.LayoutParams)btnDone.getLayoutParams();
            lp.addRule(RelativeLayout.BELOW, R.id.helper);
        } else {
            RelativeLayout.LayoutParams lp;
            lp = (RelativeLayout.LayoutParams)helper.getLayoutParams();
            lp.addRule(RelativeLayout.CENTER_VERTICAL);
            lp.addRule(RelativeLayout.LEFT_OF, R.id.btnDone);

            lp = (RelativeLayout.LayoutParams)btnDone.getLayoutParams();
            lp.addRule(RelativeLayout.CENTER_VERTICAL);
        }

        // onCreateDialog does the tutorial preparation when this id is first shown.
        showDialog(MENU_DLG_PROC);
    }

    /**
     * Dialog ids passed to showDialog and removeDialog.
     */
    private static final int MENU_DLG_PROC = 0;
    private static final int MENU_DLG_SKIP = 1;

    /**
     * With managed dialogs, onCreateDialog runs on the UI thread only when the id has no cached
     * dialog. So the preparation in the progress case runs on the first showDialog, and again only
     * if removeDialog has discarded the dialog.
     */
    @Override
    public final Dialog onCreateDialog(int id) {
        Dialog dialog = null;
        switch (id) {
            case MENU_DLG_PROC:
                dialog = new ProgressDialog(this);
                ((ProgressDialog)dialog).setCancelable(false);
                ((ProgressDialog)dialog).setMessage(getString(R.string.please_wait));
                // The Skip button appears only when "Allow skip on downloading" is true, the
                // default. Clicking it sets cancelled, which stops the copy and download loops,
                // and shows the skip dialog.
                if (this.getIntent().getBooleanExtra("Allow skip on downloading", true)) {
                    ((ProgressDialog)dialog).setButton(ProgressDialog.BUTTON_NEUTRAL, getText(R.string.skip),
                            new DialogInterface.OnClickListener() {
                                public void onClick(DialogInterface dialog, int whichButton) {
                                    Log.d(TAG, "Cancel press");
                                    cancelled = true;
                                    showDialog(MENU_DLG_SKIP);
                                }
                            });
                }

                // The lock is held only while the assets are copied and the task is started; the
                // download itself runs on the task's thread after the lock is released.
                synchronized (org.raltalor.collect.android.utilities.FileUtils.lock) {
                    Log.d(TAG, "SDCARD_LOCK : Start copy and download data...");
                    prepareTutorials();
                    Log.d(TAG, "SDCARD_LOCK : End copy and download data...");
                }
                break;

            case MENU_DLG_SKIP:
                dialog = new ProgressDialog(this);
                ((ProgressDialog)dialog).setCancelable(false);
                ((ProgressDialog)dialog).setMessage(android.device.StringHelpers.newBuilder(getString(R.string.skip), ". ")
                        .append(getString(R.string.please_wait))
                        .toString());
                // If onPageFinished has not already removed this dialog and finished, the screen
                // is closed after 60 seconds.
                new Handler().postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        removeDialog(MENU_DLG_SKIP);
                        finish();
                    }
                }, 60 * 1000);
                break;
        }
        return dialog;
    }

    @Override
    public final boolean onKeyDown(int keyCode, KeyEvent event) {
        switch (keyCode) {
            case KeyEvent.KEYCODE_MENU:
                if (getParent() instanceof NavBarStyleMainActivity) {
                    ((NavBarStyleMainActivity)getParent()).showMenu();
                }
                break;

            // Back is swallowed when the screen is hosted; otherwise it falls through to default
            // and on to the superclass. Menu opens the host's menu and still reaches the
            // superclass.
            case KeyEvent.KEYCODE_BACK:
                if (getParent() instanceof NavBarStyleMainActivity) {
                    return true;
                }

            default:
                break;
        }
        return super.onKeyDown(keyCode, event);
    }

    ////////////////////////////////////////////////////////////////////////////////////////////

    public final void prepareTutorials() {
        // Creates tutorials/ with css, js and a language folder under the app path, stopping at
        // the first folder that cannot be made and setting cancelled. The copy and URL steps still
        // run, but the copy loop and DownloadTask check cancelled and return early, and
        // onPostExecute then closes through finishSlideShow.
        File tutoPath = new File(StoragePaths.appPath, "tutorials/");
        boolean isError = false;
        if (!isError && (!tutoPath.exists() || !tutoPath.isDirectory())) {
            if (!tutoPath.mkdirs()) {
                isError = true;
                Log.w(TAG, "Cannot create tutorials : " + tutoPath.getPath());
                cancelled = true;
            }
        }

        if (!isError)
        {
            File cssPath = new File(tutoPath, "css");
            if (!cssPath.exists() || !cssPath.isDirectory()) {
                if (!cssPath.mkdirs()) {
                    isError = true;
                    Log.w(TAG, "Cannot create tutorials : " + cssPath.getPath());
                    cancelled = true;
                }
            }
        }

        if (!isError)
        {
            File jsPath = new File(tutoPath, "js");
            if (!jsPath.exists() || !jsPath.isDirectory()) {
                if (!jsPath.mkdirs()) {
                    isError = true;
                    Log.w(TAG, "Cannot create tutorials : " + jsPath.getPath());
                    cancelled = true;
                }
            }
        }

        if (!isError)
        {
            // The language comes from the "language changed" preference, "en" when unset;
            // DownloadTask uses the same value for its folder.
            String lang = getSharedPreferences("language changed", MODE_PRIVATE).getString("language changed", "en");
            File langPath = new File(tutoPath, lang);
            if (!langPath.exists() || !langPath.isDirectory()) {
                if (!langPath.mkdirs()) {
                    isError = true;
                    Log.w(TAG, "Cannot create tutorials : " + langPath.getPath());
                    cancelled = true;
                }
            }
        }

        tutoPath = new File(StoragePaths.appPath, "tutorials/");
        AssetManager assetManager = getAssets();
        try {
            // Top-level entries of the bundled html/tutorials. index.html and images are skipped,
            // and everything else is copied into tutorials/, with folders copied recursively.
            String[] files = assetManager.list("html/tutorials");
            String filename;
            for (int i = 0; !cancelled && i < files.length; i++) {
                filename = files[i];
                if (filename.equalsIgnoreCase("images")
                        || filename.equalsIgnoreCase("index.html")) {
                    continue;
                }
                copyAsset(tutoPath, "html/tutorials/" + filename);
            }
        } catch (IOException e) {
            e.printStackTrace();
        }

        // The language is uppercased, e.g. "fr" becomes LANG=FR, and "&TYPE=" is added, so
        // appending a slide name such as WHAT_NEW completes the TYPE parameter.
        StringBuilder urlBuilder = new StringBuilder()
                .append(AppUtils.getDataCenterUrl(this))
                .append("/mdtadmin/mdtadminsetting?fnId=MOBILE_LOAD&MAN=android&LANG=");
        slideNames[0] = android.device.StringHelpers.appendToString(urlBuilder,
                getSharedPreferences("language changed", MODE_PRIVATE).getString("language changed", "en").toUpperCase(),
                "&TYPE=");

        // Returns immediately; the task runs on its own thread and reports back in onPostExecute
        // on the UI thread.
        new DownloadTask().execute(slideNames);
    }

    /**
     * Returns -1 without touching the network when the file exists and override is false;
     * otherwise any existing file is deleted and fetched again. The content is read through
     * URL.getContent and written in 1 KB chunks until end of stream, and the returned value is
     * conn's HTTP response code.
     */
    private int downloadFile(String url, String filePath, boolean override) throws IOException {
        File file = new File(filePath);
        if (override == false && file.exists()) {
            Log.d(TAG, "Don't override existed file!");
            return -1; // not overridden
        } else if(file.exists()) {
            Log.d(TAG, "Override existed file!");
            file.delete();
        }

        int BUFF_SIZE = 1024;

        URL Url = new URL(url);

        HttpURLConnection conn = (HttpURLConnection)Url.openConnection();
        conn.setConnectTimeout(60000);
        conn.setReadTimeout(60000);
        InputStream inputStream = (InputStream)Url.getContent();
        OutputStream outputStream = new FileOutputStream(file);
        byte buffer[] = new byte[BUFF_SIZE];
        int length = 0;

        while((length = inputStream.read(buffer)) > 0) {
            outputStream.write(buffer, 0, length);
        }
        outputStream.close();
        inputStream.close();

        return conn.getResponseCode();
    }

    /**
     * Copies one asset, or a whole asset folder recursively, into destination. An existing regular
     * file is left as it is, while an existing folder is walked again, so files missing inside it
     * are still copied. For example, src "html/tutorials/js" becomes a js folder under
     * destination, and each entry "html/tutorials/js/<name>" is copied into it.
     */
    public final void copyAsset(File destination, String src) throws IOException {
        String filename = com.obvovan.ptouch.sdk.printdemo.SharedHelpers.substringAfterLast(1, src, "/");
        File file = new File(destination, filename);

        if (file.exists() && file.isFile()) {
            Log.d(TAG, "Skip copying "+file);
            return;
        }

        AssetManager assetManager = getAssets();
        InputStream inputStream = null;
        try {
            // A FileNotFoundException from open is taken to mean that src is a folder; the catch
            // below then switches to folder copying.
            inputStream = assetManager.open(src);
            if (org.raltalor.collect.android.utilities.FileUtils.writeStreamToFile(file, inputStream)) {
                Log.d(TAG, "Copied from asset://" + src + " to " + file.getPath());
            }
        } catch (FileNotFoundException ex) {
            Log.d(TAG, src+" is a folder...starting copy folder!");
            // sub folder
            if (!file.exists() || !file.isDirectory())
                if (!file.mkdirs()) {
                    // IOExceptions from opening or writing a single file are printed and skipped.
                    // A failed mkdirs or list propagates through every level of recursion up to
                    // prepareTutorials.
                    throw new IOException("Cannot create folder "+file.getPath());
                }

            // list files in the folder
            String[] files = assetManager.list(src);
            // copy each file in folder to tutorials folder
            String subFile;
            // Stops between entries once cancelled is set.
            for (int i = 0; !cancelled && i < files.length; i++) {
                subFile = files[i];
                copyAsset(file, src + "/" + subFile);
            }
        } catch (IOException ex) {
            ex.printStackTrace();
        }
    }

    /**
     * Canonical paths resolve ".." and links before the prefix test, and the trailing separator
     * stops a sibling such as "/a/bc" from matching the folder "/a/b". The folder itself does not
     * count as inside.
     */
    private static boolean isInsideFolder(File folder, File file) throws IOException {
        String folderPath = folder.getCanonicalPath();
        String filePath = file.getCanonicalPath();
        return filePath.startsWith(folderPath.endsWith(File.separator) ? folderPath : folderPath + File.separator);
    }

    // makes a value safe to place inside a double-quoted JavaScript string
    private static String escapeJsString(String value) {
        if (value == null) {
            return null;
        }
        // Backslashes are doubled before quotes are escaped, so the added backslashes are not
        // doubled again: a"b\c becomes a\"b\\c. Null passes through, and the caller's
        // concatenation writes it as null.
        return value.replace("\\", "\\\\").replace("\"", "\\\"");
    }

    /**
     * Downloads every slide named after the first parameter on a worker thread, then loads the
     * result into the WebView on the UI thread.
     */
    public class DownloadTask extends AsyncTask<String, Void, Boolean> {
        /**
         * Column positions in each CSV row: the image file name, the 1-based display order and the
         * download link.
         */
        private static final int NAME = 0;
        private static final int ORDER = 2;
        private static final int LINK = 4;
        /**
         * Appended to a slide URL to ask the server only for that slide's version number.
         */
        private static final String GET_VERSION = "&GET_VERSION=1";

        /**
         * Scratch file that holds the CSV just downloaded; getInfos deletes it after reading, so
         * it is reused for each slide.
         */
        private File downloadedTutorial;
        /**
         * The language folder, e.g. tutorials/en, which holds index.html and the slide folders.
         */
        private File tutoImgPath;

        private DownloadTask() {
            tutoImgPath = new File(StoragePaths.appPath,
                    "tutorials/"+getSharedPreferences("language changed", MODE_PRIVATE).getString("language changed", "en"));
        }

	    /* (non-Javadoc)
         * @see android.os.AsyncTask#onPreExecute()
	     */
        @Override
        public void onPreExecute() {
            // Removes any scratch file left by an earlier run; it sits beside the language folders
            // and is named after TAG.
            downloadedTutorial = new File(tutoImgPath.getParentFile(), TAG);
            if(downloadedTutorial.exists()) {
                downloadedTutorial.delete();
            }
        }

	    /* (non-Javadoc)
         * @see android.os.AsyncTask#doInBackground(Params[])
	     */
        @Override
        public Boolean doInBackground(String... params) {
            // Set when prepareTutorials failed, or when Skip was pressed before the task ran.
            if(cancelled) {
                Log.d(TAG, "Download canceled before starting");
                return false;
            }
            int length = params.length;
            File indexFile = new File(tutoImgPath, "index.html");
            FileFilter fileFilter = new FileFilter() {
                @Override
                public boolean accept(File file) {
                    return file.isDirectory();
                }
            };

            boolean hasIndexFile;
            // The subfolders are listed once, before anything is downloaded, and are used later to
            // decide whether the index is written again.
            File[] files = tutoImgPath.listFiles(fileFilter);
            File slidePath;
            String serverUrl;
            String[] slideImages;
            String url;
            int motionVersion;
            boolean createCache = org.raltalor.collect.android.utilities.FileUtils.ensureDirectory(StoragePaths.formlistDir);

            // MOBILE_LOAD_VERSION
            serverUrl = params[INDEX];
            // These are per-activity preferences, keyed by the language folder path plus the slide
            // name, so each language and slide keeps its own version.
            SharedPreferences preferences = getPreferences(MODE_PRIVATE);
            SharedPreferences.Editor editor = preferences.edit();
            String[][] slideImageLists = new String[2][];
            // Starts at 1 because parameter 0 is the base URL.
            for (int i = 1; !cancelled && i < length; i++) {
                motionVersion = 0;
                // For example, the base URL plus WHAT_NEW ends in "&TYPE=WHAT_NEW", and the
                // version query then adds "&GET_VERSION=1".
                url = android.device.StringHelpers.newBuilder(serverUrl).append(params[i]).toString();
                try {
                    String response = queryPostServer(url + GET_VERSION);
                    // An empty response, or one that is not a number, counts as version 0. The
                    // version is stored only when it is positive, so a failed query keeps the
                    // previous value.
                    motionVersion = StringUtils.isNullOrEmpty(response) ? 0 : Integer.parseInt(response);
                } catch (IOException | NumberFormatException e) {
                    e.printStackTrace();
                }
                if (motionVersion > 0)
                    editor.putInt(tutoImgPath.getPath() + params[i], motionVersion);

                // Pending edits on editor are not visible before commit, so version is the value
                // saved by an earlier run. With 3 saved and 4 from the server, the index and the
                // slide folder are deleted and all images are fetched again; a server value of 0
                // from a failed query never triggers this.
                int version = preferences.getInt(tutoImgPath.getPath() + params[i], 0);
                slidePath = new File(tutoImgPath, slideFolders[i]);
                hasIndexFile = indexFile.exists();
                android.device.StringHelpers.logDebugAppendedValueFirst(motionVersion, TAG, new StringBuilder("index.exists:").append(hasIndexFile)
                        .append(" has folder:").append(files.length)
                        .append(" slidePath:").append(slidePath)
                        .append(" createCache:").append(createCache)
                        .append(" version:").append(version)
                        .append(" serverVersion:"));
                if(cancelled) {
                    break;
                }
                if (version < motionVersion) { // need update
                    indexFile.delete();
                    org.raltalor.collect.android.utilities.FileUtils.deleteDirectory(slidePath.getPath());
                }
                // Called even when there is no update; images already on disk are skipped, so only
                // missing ones are downloaded.
                slideImages = downloadImages(tutoImgPath, slidePath, url);
                // Every image list is kept, as a later slide's update may still delete the index.
                // Slot 0 is What's New and slot 1 is Getting Started, matching slideFolders[1] and
                // slideFolders[2].
                slideImageLists[i-1] = slideImages;
            }
            if (cancelled) {
                Log.d(TAG, "Download canceled after starting");
                return false;
            }

            File slideFolder;
            boolean isEmptySlide;
            String debugContent;
            // files was listed before any download in this run. When there is no index, or there
            // were no subfolders at the start, the index is written once, from both lists, as soon
            // as either slide folder holds files; otherwise the existing index is reused. If both
            // folders are empty, no index is written and the bundled asset page is loaded.
            for (int i = 0; (!indexFile.exists() || files.length == 0) && i < 2; i++) {
                if (slideImageLists[i] == null || slideImageLists[i].length <= 0) {
                    continue;
                }
                slideFolder = new File(tutoImgPath, slideFolders[i+1]);
                debugContent = "It seems to be not downloaded images!";
                String[] currentFolder = slideFolder.list();
                // A null listing means the slide folder does not exist.
                isEmptySlide = currentFolder == null || currentFolder.length == 0;
                if (isEmptySlide) {
                    Log.d(TAG, debugContent);
                } else {
                    genIndexFile(tutoImgPath, slideImageLists[0], slideImageLists[1]);
                    break;
                }
            }

            // Reached only when the run was not cancelled, so a cancelled run does not save the
            // versions it queried.
            editor.commit();
            boolean result;
            // result is true only when index.html exists and the language folder holds at least
            // one subfolder; the if body only repeats that value.
            if (result = indexFile.exists()
                    && tutoImgPath.listFiles(fileFilter).length > 0) {
                result = true;
            }
            return result;
        }

	    /* (non-Javadoc)
         * @see android.os.AsyncTask#onPostExecute(java.lang.Object)
	     */
        @Override
        public void onPostExecute(Boolean result) {
            // A cancelled run saves the checkbox state and closes through finishSlideShow without
            // loading anything.
            if (cancelled) {
                Log.d(TAG, "Download canceled!");
                finishSlideShow(null);
                return;
            }

            if (result != null && result) {
                String tutoUrl = Uri.fromFile(new File(tutoImgPath, "index.html")).toString();
                android.device.StringHelpers.logInfo("Loaded ", tutoUrl, TAG);
                // clearCache(true) also removes disk-cached files, so images replaced on disk are
                // not served from an older cache.
                webView.clearCache(true);
                webView.loadUrl(tutoUrl);
            } else {
                Log.d(TAG, "Cannot download tutorial in current language, loading default...");
                webView.loadUrl("file:///android_asset/html/tutorials/index.html");
            }
        }

        /**
         * downloadImages
         * @param inputFile
         * @param destination
         * @param url
         * @return Web path array
         */
        private String[] downloadImages(File inputFile, File destination, String url) {
            // Downloads the slide's CSV to the scratch file, then for each row fetches the image
            // into destination unless it already exists. It returns the image paths, relative to
            // inputFile, in display order. Rows that are skipped leave their slot null. A row
            // whose order is out of range, or that has fewer than five columns, throws, and the
            // generic catch returns the array as filled so far; a cancelled run returns an empty
            // array.
            String[] webImages = new String[0];
            try {
                // download csv images
                int downloadResult = downloadFile(url, downloadedTutorial.getPath(), true);
                Log.d(TAG, "Downloaded "+downloadedTutorial+" : "+downloadResult+"-"+url);
                if(downloadResult == -1) {
                    return webImages;
                }

                // process download
                List<String[]> array = getInfos(downloadedTutorial);
                webImages = new String[array.size()];
                int order;
                for (int j = 0; !cancelled && j < array.size(); j++) {
                    String[] s = array.get(j);
                    // NAME is resolved against destination and must still lie inside it after
                    // canonicalisation.
                    File f = new File(destination, s[NAME].trim());
                    if (!isInsideFolder(destination, f)) {
                        Log.w(TAG, "Skipped image outside of slide folder : " + s[NAME]);
                        continue;
                    }
                    try {
                        // ORDER is 1-based, so "3" goes to slot 2; a non-numeric order uses the
                        // row's own position j.
                        order = Integer.parseInt(s[ORDER].trim()) - 1;
                    } catch (NumberFormatException e1) {
                        e1.printStackTrace();
                        order = j;
                    }
                    // For example, <app>/tutorials/en/images/whats_new/a.png becomes
                    // images/whats_new/a.png, a path relative to the index.html in the language
                    // folder.
                    webImages[order] = f.getPath().replace(inputFile.getPath()+"/", "");

                    // destination is created on the first row that needs it; if that fails the
                    // image is not fetched, but its slot is already filled.
                    if (!destination.exists() && !destination.mkdirs()) {
                        Log.d(TAG, "Cannot create folder " + destination);
                    } else if (f.exists()) {
                        Log.d(TAG, "Skiped download "+f);
                    } else {
                        AppUtils.instance.downloadFileToTemp(s[LINK], f.getPath(), null, 60000);
                    }
                }
            } catch (IOException ex) {
                ex.printStackTrace();
            } catch (Exception ex) {
                ex.printStackTrace();
            }
            if (cancelled) {
                return new String[0];
            }
            return webImages;
        }

        /**
         * Writes index.html into the language folder: a link for every file in the sibling css
         * folder, a script tag for every file in js, then a script holding both image lists. The
         * page starts with GettingStarted and switches to WhatsNew when appInjectObj.isWhatsNew()
         * answers true. When the chosen list is empty it calls loadDefaultSlide and stops;
         * otherwise it plays the list with PhotoSwipe from the first image.
         */
        private boolean genIndexFile(File tutoImgPath, String[] whatsNew, String[] gettingStarted) {
            File indexFile = new File(tutoImgPath, "index.html");
            if (indexFile.exists()) indexFile.delete();

            try {
                StringBuilder builder = new StringBuilder();
                BufferedWriter writer = new BufferedWriter(new FileWriter(indexFile));
                builder.append("<html>\n")
                    .append("<head>\n")
                    .append("<title>doForms</title>")
                    .append("<meta content=\"width=device-width, initial-scale=1.0, maximum-scale=1.0, user-scalable=0;\" name=\"viewport\" />\n")
                    .append("<meta name=\"apple-mobile-web-app-capable\" content=\"yes\" />\n")
                    ;

                String[] children = new File(tutoImgPath.getParentFile(),"css").list();
                String child;
                for (int i = 0, l = children.length; i < l; i++) {
                    builder.append("<link href=\"../css/"+children[i]+"\" type=\"text/css\" rel=\"stylesheet\" />\n");
                }
                children = new File(tutoImgPath.getParentFile(),"js").list();
                // The comparator looks only at the common prefix length. "util.js" against
                // "util.min.js" compares "util.js" with "util.mi", so util.js comes first, while
                // "a.js" and "a.js.map" compare equal and keep their listing order, since this
                // sort is stable.
                Arrays.sort(children, new Comparator<String>() {
                    public int compare(String u1, String u2) {
                        int edge = Math.min(u1.length(), u2.length());
                        return u1.substring(0, edge).compareTo(u2.substring(0, edge));
                    }
                });
                for (int i = 0, l = children.length; i < l; i++) {
                    child = children[i];
                    builder.append("<script type=\"text/javascript\" src=\"../js/"+child+"\"></script>\n");
                }

                builder.append("<script type=\"text/javascript\">\n")
                        .append("(function(window, $, PhotoSwipe, Util){\n")
                        .append("$(document).ready(function(){\n")

                        // Initializing images slide show
                        .append("var playPhoto = '',\n")
                        .append("WhatsNew = [\n");
                // A null list writes an empty array; each url is escaped for a double-quoted
                // JavaScript string.
                if (whatsNew != null)
                    for (int i = 0, l = whatsNew.length; i < l; i++) {
                        builder.append("{ url: \""+escapeJsString(whatsNew[i])+"\" },\n");
                    }
                builder.append("],\n");
                builder.append("GettingStarted = [\n");
                if (gettingStarted != null)
                    for (int i = 0, l = gettingStarted.length; i < l; i++) {
                        builder.append("{ url: \""+escapeJsString(gettingStarted[i])+"\" },\n");
                    }

                // On every displayed image the handlers show the toolbar and replace its fadeOut
                // with a no-op, so it stays visible. They also add or remove the play button's
                // disabled class when the slideshow starts or stops.
                builder.append("],\n")
                        .append("photos = GettingStarted,\n")
                        .append("opts = {\n")
                        .append("loop: false, preventHide: true, allowUserZoom: false, slideshowDelay: 3900, imageScaleMethod: \"fitNoUpscale\",\n")
                        .append("getImageSource: function(obj) { return obj.url; },\n")
                        .append("getImageCaption: function(obj) { return \"\"; },\n")
                        .append("};\n")
                        .append("if (Util.Browser.android && appInjectObj.isWhatsNew())\n")
                        .append("photos = WhatsNew;\n")
                        .append("if (photos.length == 0) {\n")
                        .append("if (Util.Browser.android)\n")
                        .append("appInjectObj.loadDefaultSlide();\n")
                        .append("return;\n}")
                        .append("playPhoto = PhotoSwipe.attach(photos,opts);\n")
                        .append("playPhoto.show(0);\n")
                        .append("playPhoto.addEventHandler(PhotoSwipe.EventTypes.onSlideshowStart, function(e){\n")
                        .append("if (!Util.isNothing(this.toolbar.playEl))\n")
                        .append("Util.DOM.addClass(this.toolbar.playEl, 'ps-toolbar-play-disabled');\n")
                        .append("});\n")
                        .append("playPhoto.addEventHandler(PhotoSwipe.EventTypes.onSlideshowStop, function(e){\n")
                        .append("Util.DOM.removeClass(this.toolbar.playEl, 'ps-toolbar-play-disabled');\n")
                        .append("});\n")

                        .append("playPhoto.addEventHandler(\n")
                        .append("PhotoSwipe.EventTypes.onDisplayImage, function(e){\n").append("$t = e.target.originalImages.length;\n")
                        .append("if(this.currentIndex < $t - 1) {\n")
                        .append("if (Util.Browser.android) // android detection\n")
                        .append("appInjectObj.onGoToLastImage();\n")
                        .append("}\n")
                        .append("if (!this.toolbar.isVisible) {\n")
                        .append("this.toolbar.showToolbar();\n")
                        .append("this.toolbar.fadeOut = function() {};\n")
                        .append("}\n")
                        .append("}\n")
                        .append(");\n")

                        .append("});\n")

                        .append("}(window, window.jQuery, window.Code.PhotoSwipe, window.Code.Util));\n")
                        .append("</script>\n")
                        .append("</head>\n")
                        .append("<body>\n")
                        .append("<div id=\"MainContent\"></div>\n")
                        .append("</body>\n")
                        .append("</html>");
                writer.write(builder.toString());
                writer.close();
            } catch (IOException e) {
                e.printStackTrace();
            }
            return true;
        }

        /**
         * Reads the CSV line by line and splits on every comma with no quoting, so a comma inside
         * a field shifts the later columns. Java's split drops trailing empty fields, so a row
         * ending in empty columns yields fewer than five entries. On a read error the list is
         * emptied, and the scratch file is deleted in every case.
         */
        private List<String[]> getInfos(File metaData) {
            List<String[]> array = new ArrayList<String[]>();
            BufferedReader csvScanner = null;
            StringBuilder lines = new StringBuilder();
            try {
                csvScanner = new BufferedReader(new FileReader(metaData));
                String line;
                while ((line = csvScanner.readLine()) != null) {
                    array.add(line.split(","));
                    lines.append(line).append(" - ");
                }
            } catch (FileNotFoundException e) {
                e.printStackTrace();
                array.clear();
            } catch (IOException e) {
                e.printStackTrace();
                array.clear();
            } finally {
                if (csvScanner != null)
                    try {
                        csvScanner.close();
                    } catch (IOException e) {
                        e.printStackTrace();
                    }
                metaData.delete();
                Log.d(TAG, "getInfos : "+lines.toString());
            }
            return array;
        }

        /**
         * Sends the version query through MultipartRequest, logs the elapsed uptime, and returns
         * the response text, which doInBackground parses as an integer.
         */
        private String queryPostServer(String url) throws IOException {
            Log.d(TAG, "url = " + url);

            long startTime = SystemClock.uptimeMillis();
            MultipartRequest httpRequest = new MultipartRequest(url);
            httpRequest.execute();
            Log.d(TAG, String.format("execute time : %d(ms)", SystemClock.uptimeMillis() - startTime));

            // get received String
            return httpRequest.getResponseText();
        }

    }
}
