/*
 * Keeps the app's server-driven look and settings in one private SharedPreferences file and reads
 * them back for the screens. A caller fills settingsJson (and, for per-form icons and shading,
 * iconLayouts and shadingLayouts) on the INSTANCE singleton, then calls applyJsonSettings. That
 * method copies colors, texts, flags, images, user and account variables, date-time formats,
 * geofences and keys into preferences, and downloads changed graphics into the icon and branding
 * folders. It then nulls settingsJson and empties both vectors. The static getters read the same
 * keys with resource or literal defaults, and the image getters return a file Uri only while the
 * downloaded file exists.
 */
package com.renvorio.doforms.android.utilities;

import android.app.Activity;
import android.app.ListActivity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.Shader;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.preference.PreferenceManager;
import android.util.Log;
import android.view.Gravity;
import android.widget.ListView;

import androidx.annotation.ColorInt;
import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.renvorio.doforms.android.R;
import com.renvorio.doforms.android.adapters.ProjectFormChooserAdapter;
import com.renvorio.doforms.android.app.App;
import com.renvorio.doforms.android.services.GeofenceMonitorService;
import com.renvorio.doforms.android.shippo.ShippoUtils;
import com.renvorio.doforms.android.tablet.activities.TabletProjectFormChooserList;

import java.io.File;
import java.math.BigDecimal;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Date;
import java.util.Iterator;
import java.util.Vector;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.raltalor.collect.android.preferences.ServerPreferences;

import paths.StoragePaths;

public final class CustomLayoutUtils {

    private static final String TAG = "CustomLayoutUtils";

    /**
     * Name of the private preferences file that the getters and setters here open;
     * clearAllCustomItems wipes it whole, and the gallery flag is the one value read from the
     * default preferences file instead.
     */
    private static final String SETTINGS_PREF_NAME = "layout pref name";

    // Graphics
    private static final String mb_mmb_forms_icon = "mb_mmb_forms_icon";
    private static final String mb_mmb_project_icon = "mb_mmb_project_icon";
    private static final String mb_mmb_job_icon = "mb_mmb_job_icon";
    private static final String mb_mmb_review_icon = "mb_mmb_review_icon";
    private static final String mb_mmb_send_icon = "mb_mmb_send_icon";
    private static final String mb_mmb_retrieve_icon = "mb_mmb_retrieve_icon";
    private static final String mb_mmb_settings_icon = "mb_mmb_settings_icon";
    private static final String mb_mmb_update_icon = "mb_mmb_update_icon";
    private static final String mb_mmb_help_icon = "mb_mmb_help_icon";
    private static final String mb_mmb_exit_icon = "mb_mmb_exit_icon";
    private static final String mb_mmb_notices_icon = "mb_mmb_notices_icon";
    private static final String mb_mmb_logout_icon = "mb_mmb_logout_icon";
    private static final String mb_mmb_myinformation_icon = "mb_mmb_myinformation_icon";
    /**
     * Key for the wallpaper image: setCustomBitmap keeps its source URL under this key and saves
     * the image as this name plus .png in the branding folder, where getWallPaperDrawable looks
     * for it.
     */
    private static final String mb_wall_paper = "mb_wall_paper";

    /**
     * Text key holding a WallPos constant name; it is also listed in textKeys, so
     * applyJsonSettings copies it from the server settings as plain text without checking it.
     */
    private static final String WALL_PAPER_POSITION_KEY = "wallPaperPosition";

    // Selection Text
    private static final String SELECTION_FONT_SIZE = "mb_selection_text_font_size";
    private static final String SELECTION_TEXT_HIDE = "mb_selection_text_hide";
    private static final String SELECTION_TEXT_SHOW_IMAGE = "mb_selection_text_show_image";
    /**
     * Unlike the other three selection keys, this one holds an image URL that updateSelectionText
     * downloads; the other three are stored as an int and two booleans.
     */
    private static final String SELECTION_TEXT_IMAGE = "mb_selection_text_image";

    // Bottom banner
    private static final String BOTTOM_BORDER_GRAPHICS = "mmbBottomBorderGraphics";
    /**
     * The type, URL path and style keys are copied as strings; BOTTOM_BORDER_GRAPHICS is the one
     * treated as an image to download, in updateBottomBanner.
     */
    private static final String BOTTOM_BORDER_TYPE = "mmbBottomBorderType";
    private static final String BOTTOM_BORDER_URL_PATH = "mmbBottomBorderURLPath";
    private static final String BOTTOM_BORDER_GRAPHIC_STYLE = "mmbBottomBorderGraphicsStyle";

    /**
     * Review sub-button flags; applyJsonSettings copies them inside the show_review row of
     * navItemKeys, and only when that row's form-view key is present in the settings.
     */
    private static final String SHOW_FORM_VIEW_INCOMPLETE_BTN = "show_form_view_incomplete_btn";
    private static final String SHOW_FORM_VIEW_COMPLETE_BTN = "show_form_view_complete_btn";
    private static final String SHOW_FORM_VIEW_SENT_BTN = "show_form_view_sent_btn";
    /**
     * Copied as text on its own, after the nav-item loop, whenever the settings carry it.
     */
    private static final String SHOW_FORM_VIEW_DISPLAY_ICONS_COM = "show_form_view_display_icons_com";

    private static final String WEB_USER_EMAIL = "WebUserEmail";
    private static final String NOTIFICATION_EMAIL = "NotificationEmail";
    private static final String MOBILE_GROUP_NAME = "MobileGroupName";
    /**
     * Stored as a boolean parsed from the settings' lowercase geofence member, not from a member
     * with this key's own name.
     */
    private static final String SHOW_GEOFENCE = "is_geofence_enable";
    /**
     * GeofenceCustomer holds a JSON array of customer geofences; Geofence holds one mobile
     * geofence as JSON text, which updateGeofences parses separately.
     */
    private static final String GEOFENCES = "GeofenceCustomer";
    private static final String GEOFENCE = "Geofence";
    private static final String TERMS_AND_CONDITIONS = "show_terms_and_conditions";
    private static final String GOOGLE_MAP_KEY = "googleMapKey4Android";
    /**
     * Read from the default preferences file at the end of applyJsonSettings, not from the
     * settings file the rest of this class uses.
     */
    private static final String HIDE_IMAGE_FROM_GALLERY = "hide_image_from_gallery";
    /**
     * Autostart flag stored as a boolean; a companion key with the InDefaultProject suffix is
     * copied beside it in the same block of applyJsonSettings.
     */
    private static final String LOAD_FORM_AND_SET_VALUE_AUTOMATICALLY = "isAutoStartForm";
    private static final String FULL_SCREEN_SCAN = "fullScreenScan";
    private static final String HOME_PAGE = "showHomePage";
    private static final String DEFAULT_PROJECT = "defaultProject";
    /**
     * Variables flag stored as a boolean by updateVariablesFlag and read by isVariablesOn; the key
     * text is kept exactly as the settings spell it.
     */
    private static final String VARAIABLES = "varaiables";
    /**
     * Holds the JSON array text of the user variable definitions; each variable's value is stored
     * separately, with the variable's ID itself as the preference key.
     */
    private static final String USERVARIABLES = "userVariables";
    /**
     * Suffixes appended to a variable ID: ID plus ValueVersion names the int value version, ID
     * plus ValueChanged the boolean changed flag.
     */
    private static final String USERVARIABLE_VALUE_VERSION = "ValueVersion";
    private static final String USERVARIABLE_VALUE_CHANGED = "ValueChanged";
    /**
     * CUSTOM_FORM_MENUS_ORDER and MENU_BAR_ICON_ORDER hold the same text, so the order
     * applyJsonSettings writes is the one getCustomMenuOrder reads back.
     */
    private static final String CUSTOM_FORM_MENUS_ORDER = "mb_mbb_icon_order";
    private static final String MAIN_MENU_GRAPHICS = "mmbMainMenuGraphics";
    private static final String HEADER_BANNER_WIDE_GRAPHIC = "mmbHeaderBannerWideGraphic";
    private static final String HEADER_BANNER_GRAPHIC_SCREEN_SIZE = "mmbHeaderBannerGraphicScreenSize";

    private static final String MENU_BAR_ICON_ORDER = "mb_mbb_icon_order";
    private static final String OPEN_FORM_SCAN = "openFormScan";
    private static final String ZEBRA_KEYBOARD = "zebra_keyboard";
    private static final String SQUARE_APPLICATION_ID = "squareApplicationID";
    private static final String VARIABLE_MOBILE_HEADER_TEXT = "VariableMobileHeaderText";
    /**
     * Member names inside each user variable JSON object; the readers fetch Caption through Sync
     * with getString, so a definition lacking any of them throws JSONException.
     */
    private static final String USER_VARIABLE_VALUE = "Value";
    private static final String USER_VARIABLE_SYNC = "Sync";
    private static final String USER_VARIABLE_ID = "ID";
    private static final String USER_VARIABLE_CAPTION = "Caption";
    private static final String USER_VARIABLE_HINT = "Hint";
    private static final String USER_VARIABLE_DATANAME = "DataName";
    private static final String USER_VARIABLE_TYPE = "Type";
    private static final String USER_VARIABLE_ASK = "Ask";
    private static final String USER_VARIABLE_EDIT = "Edit";
    private static final String USER_VARIABLE_INDEX = "Index";
    /**
     * Compared case-insensitively with a variable's Sync member, so TRUE and True also count as
     * synchronized.
     */
    private static final String USER_VARIABLE_SYNC_VALUE = "true";

    /**
     * Date and time keys; updateDateTimeFormat stores all of them as strings, even flag-like ones
     * such as timeMilitary, so their readers parse text.
     */
    private static final String DATE_FORMAT = "dateFormat";
    private static final String TIME_FORMAT = "timeFormat";
    private static final String TIME_MILITARY = "timeMilitary";
    private static final String TIME_ZONE_FLG = "timeZoneFlg";
    private static final String DEVICE_TIME = "deviceTime";
    private static final String TIME_ZONE_EDIT = "timezoneEdit";
    private static final String TIME_ZONE_ID = "timezoneId";
    private static final String TIME_ZONE_IN_MILIS = "timezoneInMillis";
    private static final String DAYLIGHT_SAVINGS_TIME = "dayligthSavingsTime";

    private static final String IS_HIGHLIGHT_LAST_FORM = "mb_is_highlight_last_form";
    /**
     * The token is stored encrypted through KeyStoreCrypto under this key, and its expiry as a
     * long under the key on the next line.
     */
    private static final String SUFFIX_CUSTOM_COLOR_FIREBASE_TOKEN = "firebaseToken";
    private static final String SUFFIX_CUSTOM_COLOR_FIREBASE_EXPIRE = "firebaseTokenExpire";
    /**
     * Listed in mainMenuGraphicsKeys, so updateMainMenuGraphics copies it as plain text rather
     * than downloading it.
     */
    private static final String MAIN_MENU_GRAPHICS_STYLE = "assMainMenuGraphicsStyle";
    private static final String OVERRIDE_VIDEO_SIZE_LIMIT = "overrideVideoSizeLimit";
    /**
     * Returned by getOverrideVideoSizeLimit when no override is stored; getMaxUploadSizeMb
     * explains how the figure is made up.
     */
    private static final long DEFAULT_VIDEO_LIMIT_SIZE = 31455232L;
    /**
     * Custom menu icon color key; getMenuIconColor falls back to a default chosen from the body
     * color when this is absent or unparseable.
     */
    private static final String MENU_ICON_COLOR = "mb_menu_icon_color";

    /**
     * Shared instance whose fields settingsJson, iconLayouts and shadingLayouts serve as the
     * staging area for one applyJsonSettings run; the static methods need no instance.
     */
    public static final CustomLayoutUtils INSTANCE = new CustomLayoutUtils();

    /**
     * Fifteen account variable keys removed by clearAccountVariables before updateAccountVariables
     * writes the new set, so any of these dropped on the server is removed from the device.
     */
    public static final String ACCOUNT_VARIABLE_KEYS[] = {
            "accVarCompanyName", "accVarAddress", "accVarCity", "accVarState", "accVarZipCode",
            "accVarPhoneNumber", "accVarFaxNumber", "accVarWebsite", "accVarLicenceNumber", "accVarTagLine",
            "accVarDefaultTaxRate", "accVarUsingPayment", "accVarUsingPrinter", "accVarAccountVariable1", "accVarAccountVariable2"};

    /**
     * Keys copied verbatim, as strings, from the settings by updateDateTimeFormat; keys missing
     * from the settings keep their previously stored values.
     */
    public static final String[] DATE_TIME_KEYS = {
            DATE_FORMAT,
            TIME_FORMAT,
            TIME_MILITARY,
            TIME_ZONE_FLG,
            DEVICE_TIME,
            TIME_ZONE_EDIT,
            TIME_ZONE_ID,
            TIME_ZONE_IN_MILIS,
            DAYLIGHT_SAVINGS_TIME
    };

    /**
     * Per-form icon entries queued by addCustomFormLayout and written out by
     * updateCustomFormLayouts near the end of applyJsonSettings, which then clears the vector.
     */
    public Vector<CustomFormLayout> iconLayouts = new Vector<>();

    /**
     * Server settings object for the next applyJsonSettings run. It must be set first:
     * applyJsonSettings returns at once on null and sets it back to null after use, and most
     * update methods dereference it directly when called on their own.
     */
    public JSONObject settingsJson;

    /**
     * Per-form shading entries queued by addCustomFormShading and applied through
     * setCustomFormLayout by updateCustomFormShading, then cleared.
     */
    public Vector<CustomFormLayout> shadingLayouts = new Vector<>();

    // Colors
    public String[] colorKeys = {
            "mb_body_color",
            "mb_form_icon_text_color",
            "mb_header_color",
            "mb_menu_icon_color",
            "mb_selection_text_color",
            "mb_notice_alert_bar_color",
            "mb_notice_alert_text_color",
            "mb_notice_text_color",
            "mb_icon_unselected_color",
            "mb_icon_selected_color",
            "mb_icon_text_color",
            "mb_form_button_color",
    };

    // Texts
    public String[] textKeys = {
            "mb_selection_text",
            "mb_mmb_forms_icon_text",
            "mb_mmb_project_icon_text",
            "mb_mmb_job_icon_text",
            "mb_mmb_review_icon_text",
            "mb_mmb_send_icon_text",
            "mb_mmb_retrieve_icon_text",
            "mb_mmb_settings_icon_text",
            "mb_mmb_update_icon_text",
            "mb_mmb_help_icon_text",
            "mb_mmb_exit_icon_text",
            "mb_mmb_notices_icon_text",
            "mb_mmb_logout_icon_text",
            "mb_mmb_myinformation_icon_text",
            "mb_number_of_line_form_icon_text",
            "wallPaperPosition",
            "activityTimeoutAfter",
            "errorMessage",
            "retryLockTime",
            "errorRetryTimes",
            "hint",
            "assDisclaimerMessage",
            "timeInActivity",
            "timeInActivitySpecificFormProject",
            "timeInActivitySpecificFormForm",
    };

    // Booleans
    public String[] booleanKeys = {
            "isAskForPin",
            "assShowDisclaimer",
            "assDisplayFornListJobsByProject",
            "zebra_keyboard",
            "openFormScan",
            "preventSkipOfUpdate",
            "dispatch_plus",
            "geotabAddIns",
    };

    // Bitmaps
    public String[] bitmapKeys = {
            mb_mmb_forms_icon,
            mb_mmb_project_icon,
            mb_mmb_job_icon,
            mb_mmb_review_icon,
            mb_mmb_send_icon,
            mb_mmb_retrieve_icon,
            mb_mmb_settings_icon,
            mb_mmb_update_icon,
            mb_mmb_help_icon,
            mb_mmb_exit_icon,
            mb_mmb_notices_icon,
            mb_mmb_logout_icon,
            mb_mmb_myinformation_icon,
            mb_wall_paper,
    };

    // Nav items key
    public String[][] navItemKeys = {
            {"show_forms", mb_mmb_forms_icon, "show_form_view_forms_btn"},
            {"show_projects", mb_mmb_project_icon, "show_form_view_projects_btn"},
            {"show_review", mb_mmb_review_icon, "show_form_view_review_btn"},
            {"show_send", mb_mmb_send_icon, "show_form_view_send_btn"},
            {"show_get_data", mb_mmb_retrieve_icon, "show_form_view_get_data_btn"},
            {"show_notices", mb_mmb_notices_icon, "show_form_view_notices_btn"},
            {"show_dispatch", mb_mmb_job_icon, "show_form_view_dispatch_btn"},
            {"show_help", mb_mmb_help_icon, "show_form_view_help_btn"},
            {"show_settings", mb_mmb_settings_icon, "show_form_view_settings_btn"},
            {"show_update", mb_mmb_update_icon, "show_form_view_update_btn"},
            {"show_exit", mb_mmb_exit_icon, "show_form_view_exit_btn"},
            {"show_logout", mb_mmb_logout_icon, "show_form_view_logout_btn"},
            {"show_myinformation", mb_mmb_myinformation_icon, "show_form_view_myinformation_btn"}
    };

    // Selection Text
    public String[] selectionTextKeys = {
            SELECTION_FONT_SIZE,
            SELECTION_TEXT_HIDE,
            SELECTION_TEXT_SHOW_IMAGE,
            SELECTION_TEXT_IMAGE
    };

    // Bottom banner
    public String[] bottomBannerKeys = {
            BOTTOM_BORDER_GRAPHICS,
            BOTTOM_BORDER_TYPE,
            BOTTOM_BORDER_URL_PATH,
            BOTTOM_BORDER_GRAPHIC_STYLE
    };

    // Form list / project list colors and sizes
    public String[] mainMenuKeys = {
            "mmbListByRowColor1",
            "mmbListbyRowThickness",
            "mmbListByRowTextColor1",
            "mmbProjectDividerColor",
            "mmbProjectDividerThickness",
            "mmbProjectListTextColor",
            "mmbScreensize"
    };

    // Main menu graphics
    public String[] mainMenuGraphicsKeys = {
            MAIN_MENU_GRAPHICS,
            "mmbMainMenuText",
            "mmbMainMenuHint",
            "mmbMainMenuGraphicsApperance",
            MAIN_MENU_GRAPHICS_STYLE,
            HEADER_BANNER_WIDE_GRAPHIC,
            HEADER_BANNER_GRAPHIC_SCREEN_SIZE
    };

    public static CustomLayoutUtils getInstance() {
        return INSTANCE;
    }

    //==========================================================================

    public static int getMinScreenSizeForIcons(@NonNull Context context) {
        // The context is cast to Activity to measure the screen, so callers must pass an Activity;
        // any other Context throws ClassCastException here.
        double screenSize = AppUtils.getScreenSizeInInch((Activity) context);

        int minScreenSize = 0;
        String prefName = SETTINGS_PREF_NAME;
        SharedPreferences sp = context.getSharedPreferences(prefName, Context.MODE_PRIVATE);

        // mmbScreensize is stored as an int by applyJsonSettings; when it is absent or zero, the
        // column override below stays off.
        if (sp.contains("mmbScreensize")) {
            minScreenSize = sp.getInt("mmbScreensize", 0);
        }
        com.obvovan.ptouch.sdk.printdemo.SharedHelpers.logInfoValueFirst(minScreenSize, "getMinScreenSizeFor4Icons: ", TAG);

        int numColumn = context.getResources().getInteger(R.integer.gridview_num_column);

        // Four columns replace the resource default only when a positive threshold is set and the
        // screen is larger. Example: a threshold of 7 on an 8.0-inch screen gives 4. A threshold
        // of 9 on the same screen keeps the resource value, and so does a threshold of 0.
        if (minScreenSize > 0 && minScreenSize < screenSize) {
            numColumn = 4;
        }
        return numColumn;
    }

    /**
     * Returns the style string that updateMainMenuGraphics copied, or empty text when that key was
     * never written.
     */
    public static String getMainMenuGraphicsStyle(@NonNull Context context) {

        String prefName = SETTINGS_PREF_NAME;
        SharedPreferences sp = context.getSharedPreferences(prefName, Context.MODE_PRIVATE);

        if (sp.contains(MAIN_MENU_GRAPHICS_STYLE)) {
            return sp.getString(MAIN_MENU_GRAPHICS_STYLE, "");
        }

        return "";
    }

    /**
     * Resolves a form's downloaded icon. The preference under the key's _ICON name holds the
     * source URL, and the image lives in the form icon folder under that name plus .png. Returns
     * null when either of them is missing.
     */
    public static Uri getFormIconUri(@NonNull Context context, String key) {

        String name = android.device.StringHelpers.suffixed(key, "_ICON");

        if (AppConstants.isOffline) {
            android.device.StringHelpers.logDebug("getFormIconUri name :", name, TAG);
        }
        Uri uri = null;
        try {
            String prefName = SETTINGS_PREF_NAME;
            SharedPreferences sp = context.getSharedPreferences(prefName, Context.MODE_PRIVATE);

            if (sp.contains(name)) {
                String filePath = StoragePaths.formIconDir + name + ".png";
                File f = new File(filePath);
                // A stored URL without its file drops the preference, so the next setFormIcon
                // finds no current URL and downloads again, even when the URL is unchanged.
                if (f.exists()) {
                    uri = Uri.parse(filePath);
                } else {
                    Log.i(TAG, "getFormIconUri filePath not existed:" + filePath);

                    SharedPreferences.Editor e = sp.edit();
                    e.remove(name);
                    e.commit();
                }
            }

        } catch (OutOfMemoryError e) {
            Log.i(TAG, "getFormIconUri error :");
            e.printStackTrace();
        } catch (Exception e) {
            Log.i(TAG, "getFormIconUri error :");
            e.printStackTrace();
        }

        if (AppConstants.isOffline) {
            com.obvovan.ptouch.sdk.printdemo.SharedHelpers.logInfoAppended(new StringBuilder("getFormIconUri ret:"),
                    uri != null ? uri.getPath() : "null", TAG);
        }
        return uri;
    }

    /**
     * Downloads a form icon only when the URL differs from the one recorded. It then records the
     * URL and evicts the old bitmap from the chooser's memory cache, so lists draw the new file.
     */
    public static void setFormIcon(@NonNull Context context, String key, String url) {

        String name = android.device.StringHelpers.suffixed(key, "_ICON");
        android.device.StringHelpers.logInfo("setFormIcon: name:", name, ", url:", url, TAG);

        String prefName = SETTINGS_PREF_NAME;
        SharedPreferences sp = context.getSharedPreferences(prefName, Context.MODE_PRIVATE);
        SharedPreferences.Editor e = sp.edit();

        // Empty when nothing is recorded yet, so a first call with any non-empty URL downloads.
        String currentImageUrl = sp.getString(name, "");

        android.device.StringHelpers.logDebug("setFormIcon current url:", currentImageUrl, TAG);

        if ((currentImageUrl != null) && !currentImageUrl.equals(url)) {
            android.device.StringHelpers.logDebug("downloadFormIcon url: ", url, TAG);
            int responseCode = -1;

            try {
                org.raltalor.collect.android.utilities.FileUtils.ensureDirectory(StoragePaths.appPath);
                org.raltalor.collect.android.utilities.FileUtils.ensureDirectory(StoragePaths.appPath);
                org.raltalor.collect.android.utilities.FileUtils.ensureDirectory(StoragePaths.formIconDir);

                String filePath = StoragePaths.formIconDir + name + ".png";

                // The old file is deleted before the download, so a failed download leaves no
                // file; getFormIconUri then returns null and clears the record.
                File f = new File(filePath);
                if (f.exists()) {
                    f.delete();
                    Log.i(TAG, "downloadFormIcon delete file: " + filePath);
                }

                // responseCode is a local success marker, not a server status: it becomes 200 when
                // downloadFileToTemp reports success and otherwise stays -1, including when an
                // exception is thrown.
                if (AppUtils.instance.downloadFileToTemp(url, filePath, null, 60000)) {
                    responseCode = 200;
                }

            } catch (Exception ex) {
                Log.e(TAG, "downloadFormIcon error :");
                ex.printStackTrace();
            }

            com.obvovan.ptouch.sdk.printdemo.SharedHelpers.logInfoValueFirst(responseCode, "downloadFormIcon Response code:", TAG);

            // The URL is recorded only after success, so a failed attempt is retried on the next
            // settings update with the same URL.
            if (responseCode == 200) {
                android.device.StringHelpers.logDebug("setFormIcon download image successfully - name:", name, TAG);
                e.putString(name, url);
                e.commit();

                Uri uri = getFormIconUri(context, key);
                if (uri != null) {
                    Log.i(TAG, android.device.StringHelpers.newBuilder("setFormIcon - formKey:", key, ",").append(uri.getPath()).toString());

                    // The shared cache is created on demand so the eviction below has a cache to
                    // act on. Entries are keyed by file path, and removing the path makes the next
                    // load read the new file.
                    if (ProjectFormChooserAdapter.imageCache == null) {
                        ProjectFormChooserAdapter.imageCache = BitmapLoader.INSTANCE.createCache();
                    }

                    Log.i("ProjectFormChooserAdapter", "getMemCached " + ProjectFormChooserAdapter.imageCache);

                    androidx.collection.LruCache memCache = ProjectFormChooserAdapter.imageCache;
                    String path = uri.getPath();
                    Log.d("BitmapCachedUtils",
                            android.device.StringHelpers.newBuilder("clearBitmapFromMemCache key:", path, ", ").append(memCache.remove(path))
                            .toString());
                }
            }
        }
    }

    /**
     * Writes one form's shading entry as preferences named from its formKey and a fixed suffix per
     * field; a null layout writes nothing.
     */
    public static void setCustomFormLayout(@NonNull Context context, CustomFormLayout layout) {

        if (layout != null) {

            String name = android.device.StringHelpers.appendToString(new StringBuilder(), layout.formKey, "_SHADING");
            // Flags go through setCustomBoolean, so any text other than true in some letter case,
            // null included, is stored as false.
            setCustomBoolean(context, name, layout.shading);

            name = android.device.StringHelpers.appendToString(new StringBuilder(), layout.formKey, "_TEXT_COLOR");
            // Colors go through setCustomColor, which skips values Color.parseColor rejects and
            // leaves any earlier stored color in place.
            setCustomColor(context, name, layout.textColor);

            name = android.device.StringHelpers.appendToString(new StringBuilder(), layout.formKey, "_BORDER_ANSWER_COLOR");
            setCustomColor(context, name, layout.borderAnswerColor);

            name = android.device.StringHelpers.appendToString(new StringBuilder(), layout.formKey, "_HEADING_COLOR");
            setCustomColor(context, name, layout.headingColor);

            name = android.device.StringHelpers.appendToString(new StringBuilder(), layout.formKey, "_ROW_SHADING");
            setCustomBoolean(context, name, layout.rowShading);

            name = android.device.StringHelpers.appendToString(new StringBuilder(), layout.formKey, "_ROW_TEXT_COLOR");
            setCustomColor(context, name, layout.rowTextColor);

            name = android.device.StringHelpers.appendToString(new StringBuilder(), layout.formKey, "_ROW_COLOR");
            setCustomColor(context, name, layout.rowColor);

            name = android.device.StringHelpers.appendToString(new StringBuilder(), layout.formKey, "_BORDER_AROUND_HEADING");
            setCustomBoolean(context, name, layout.borderAroundHeading);

            name = android.device.StringHelpers.appendToString(new StringBuilder(), layout.formKey, "_BORDER_AROUND_ANSWER");
            setCustomBoolean(context, name, layout.borderAroundAnswer);

            name = android.device.StringHelpers.appendToString(new StringBuilder(), layout.formKey, "_BUTTON_SHADED");
            setCustomBoolean(context, name, layout.buttonShaded);

            name = android.device.StringHelpers.appendToString(new StringBuilder(), layout.formKey, "_BUTTON_SHADED_COLOR");
            setCustomColor(context, name, layout.buttonShadedColor);

            name = android.device.StringHelpers.appendToString(new StringBuilder(), layout.formKey, "_BUTTON_TEXT_COLOR");
            setCustomColor(context, name, layout.buttonTextColor);

            name = android.device.StringHelpers.appendToString(new StringBuilder(), layout.formKey, "_BUTTON_ACTIVE_TEXT_COLOR");
            setCustomColor(context, name, layout.buttonActiveTextColor);

            name = android.device.StringHelpers.appendToString(new StringBuilder(), layout.formKey, "_LABEL_SHADING");
            // Label shading and the two answer colors are stored with setCustomText, without color
            // validation.
            setCustomText(context, name, layout.labelShading);

            name = android.device.StringHelpers.appendToString(new StringBuilder(), layout.formKey, "_LABEL_SHADING_LINES_COLOR");
            setCustomColor(context, name, layout.labelLinesColor);

            name = android.device.StringHelpers.appendToString(new StringBuilder(), layout.formKey, "_LABEL_SHADING_HEADING_COLOR");
            setCustomColor(context, name, layout.labelHeadingColor);

            name = android.device.StringHelpers.appendToString(new StringBuilder(), layout.formKey, "_LABEL_SHADING_TEXT_COLOR");
            setCustomColor(context, name, layout.labelTextColor);

            name = android.device.StringHelpers.appendToString(new StringBuilder(), layout.formKey, "_ANSWER_TEXT_COLOR");
            setCustomText(context, name, layout.answerColor);

            name = android.device.StringHelpers.appendToString(new StringBuilder(), layout.formKey, "_ANSWER_BG_TEXT_COLOR");
            setCustomText(context, name, layout.answerBGColor);
        }
    }

    /**
     * Reads the flag that setCustomFormLayout wrote under the key's _SHADING name; false when it
     * was never written.
     */
    public static boolean isShaded(@NonNull Context context, String key) {
        String name = key + "_SHADING";
        boolean shaded = getCustomBoolean(context, name, false);
        return shaded;
    }

    /**
     * The default is the shading_fill_color resource; a stored value that cannot be parsed also
     * falls back to it inside getCustomColor.
     */
    public static int getHeadingColor(@NonNull Context context, String key) {
        String name = android.device.StringHelpers.suffixed(key, "_HEADING_COLOR");
        return getCustomColor(context, name, R.color.shading_fill_color);
    }

    public static boolean isRowShaded(@NonNull Context context, String key) {
        String name = key + "_ROW_SHADING";
        return getCustomBoolean(context, name, false);
    }

    public static int getRowColor(@NonNull Context context, String key) {
        String name = android.device.StringHelpers.suffixed(key, "_ROW_COLOR");
        return getCustomColor(context, name, R.color.shading_fill_color);
    }

    public static boolean isButtonShaded(@NonNull Context context, String key) {
        String name = key + "_BUTTON_SHADED";
        return getCustomBoolean(context, name, false);
    }

    public static int getButtonShadedColor(@NonNull Context context, String key) {
        String name = android.device.StringHelpers.suffixed(key, "_BUTTON_SHADED_COLOR");
        return getCustomColor(context, name, R.color.shading_button_fill_color);
    }

    public static int getButtonTextColor(@NonNull Context context, String key) {
        String name = android.device.StringHelpers.suffixed(key, "_BUTTON_TEXT_COLOR");
        return getCustomColor(context, name, R.color.shading_enabled_text_color);
    }

    public static int getButtonActiveTextColor(@NonNull Context context, String key) {
        String name = android.device.StringHelpers.suffixed(key, "_BUTTON_ACTIVE_TEXT_COLOR");
        return getCustomColor(context, name, R.color.shading_selected_text_color);
    }

    /**
     * Reads a raw string stored under the key with the given suffix, or empty text;
     * getLabelTextColor builds on it.
     */
    public static String getLabelShading(@NonNull Context context, String key, String suffix) {
        String name = android.device.StringHelpers.suffixed(key, suffix);
        String shading = "";

        try {
            String prefName = SETTINGS_PREF_NAME;
            SharedPreferences sp = context.getSharedPreferences(prefName, Context.MODE_PRIVATE);

            if (sp.contains(name)) {
                shading = sp.getString(name, "");
            }

        } catch (OutOfMemoryError e) {
            Log.i(TAG, "getLabelShading error :");
            e.printStackTrace();
        } catch (Exception e) {
            Log.i(TAG, "getLabelShading error :");
            e.printStackTrace();
        }

        android.device.StringHelpers.logInfo("Label Shading = ", shading, TAG);

        return shading;
    }

    public static int getLabelTextColor(@NonNull Context context, String key) {

        @ColorInt int defaultColor = context.getResources().getColor(R.color.shading_label_text_color);

        // setCustomFormLayout stores this value through setCustomColor, which keeps only parseable
        // colors; empty text keeps the resource default.
        String colorStr = getLabelShading(context, key, "_LABEL_SHADING_TEXT_COLOR");
        if (colorStr != null && colorStr.length() != 0) {
          defaultColor = Color.parseColor(colorStr);
        }

        return defaultColor;
    }

    /**
     * The value is the string stored by updateDateTimeFormat. Boolean.valueOf accepts true in any
     * letter case, and an exception leaves false.
     */
    public static boolean isTimeMilitary(@NonNull Context context) {
        boolean timeMilitary = false;

        try {
            String prefName = SETTINGS_PREF_NAME;
            SharedPreferences sp = context.getSharedPreferences(prefName, Context.MODE_PRIVATE);

            String value;

            value = sp.getString(TIME_MILITARY, "");
            if (value != null && !value.equals("")) {
                timeMilitary = Boolean.valueOf(value);
            }
        } catch (Exception e) {
        }

        return timeMilitary;
    }

    /**
     * Unlike isTimeMilitary, this turns on only for the exact lowercase text true. For example,
     * TRUE gives false here but true in isTimeMilitary.
     */
    public static boolean isTimeZoneInFormat(@NonNull Context context) {
        boolean timeInFormat = false;

        try {
            String prefName = SETTINGS_PREF_NAME;
            SharedPreferences sp = context.getSharedPreferences(prefName, Context.MODE_PRIVATE);

            String value = sp.getString(TIME_ZONE_FLG, "");
            if (value != null && value.equals("true")) {
                timeInFormat = Boolean.valueOf(value);
            }

        } catch (Exception e) {
            e.printStackTrace();
        }

        android.device.StringHelpers.logInfoValueLast("isTimeZoneInFormat ", TAG, timeInFormat);

        return timeInFormat;
    }

    /**
     * Returns the narrow header banner that updateMainMenuGraphics downloaded under
     * MAIN_MENU_GRAPHICS, or null.
     */
    public static Uri getHeaderBannerNarrowGraphic(@NonNull Context context) {

        Log.i(TAG, "getHeaderBannerNarrowGraphic name :");
        Uri uri = null;

        try {
            String prefName = SETTINGS_PREF_NAME;
            SharedPreferences sp = context.getSharedPreferences(prefName, Context.MODE_PRIVATE);

            if (sp.contains(MAIN_MENU_GRAPHICS)) {
                String filePath = StoragePaths.brandingDir + MAIN_MENU_GRAPHICS + ".png";
                File f = new File(filePath);
                // As in getFormIconUri, a record without its file is removed, so
                // updateMainMenuGraphics downloads the same URL again on the next run.
                if (f.exists()) {
                    uri = Uri.parse(filePath);
                } else {
                    Log.i(TAG, "getHeaderBannerNarrowGraphic filePath not existed:" + filePath);

                    SharedPreferences.Editor e = sp.edit();
                    e.remove(MAIN_MENU_GRAPHICS);
                    e.commit();
                }
            }

        } catch (OutOfMemoryError e) {
            Log.i(TAG, "getHeaderBannerNarrowGraphic error :");
            e.printStackTrace();
        } catch (Exception e) {
            Log.i(TAG, "getHeaderBannerNarrowGraphic error :");
            e.printStackTrace();
        }

        com.obvovan.ptouch.sdk.printdemo.SharedHelpers.logInfoAppended(new StringBuilder("getHeaderBannerNarrowGraphic ret:"),
                uri != null ? uri.getPath() : "null", TAG);
        return uri;
    }

    /**
     * Same lookup as the narrow banner, for the wide banner stored under
     * HEADER_BANNER_WIDE_GRAPHIC.
     */
    public static Uri getBannerWideGraphic(@NonNull Context context) {

        Log.i(TAG, "getBannerWideGraphic name :");
        Uri uri = null;

        try {
            String prefName = SETTINGS_PREF_NAME;
            SharedPreferences sp = context.getSharedPreferences(prefName, Context.MODE_PRIVATE);

            if (sp.contains(HEADER_BANNER_WIDE_GRAPHIC)) {
                String filePath = StoragePaths.brandingDir + HEADER_BANNER_WIDE_GRAPHIC + ".png";
                File f = new File(filePath);
                if (f.exists()) {
                    uri = Uri.parse(filePath);
                } else {
                    Log.i(TAG, "getBannerWideGraphic filePath not existed:" + filePath);

                    SharedPreferences.Editor e = sp.edit();
                    e.remove(HEADER_BANNER_WIDE_GRAPHIC);
                    e.commit();
                }
            }

        } catch (OutOfMemoryError e) {
            Log.i(TAG, "getBannerWideGraphic error :");
            e.printStackTrace();
        } catch (Exception e) {
            Log.i(TAG, "getBannerWideGraphic error :");
            e.printStackTrace();
        }

        com.obvovan.ptouch.sdk.printdemo.SharedHelpers.logInfoAppended(new StringBuilder("getBannerWideGraphic ret:"),
                uri != null ? uri.getPath() : "null", TAG);
        return uri;
    }

    /**
     * updateMainMenuGraphics stores this value as text, so it is parsed here. For example, 7 gives
     * 7, while 7.5 or other non-integer text gives 0, as does an absent key.
     */
    public static int getHeaderBannerGraphicScreenSize(@NonNull Context context) {
        int screenSize = 0;

        String prefName = SETTINGS_PREF_NAME;
        SharedPreferences sp = context.getSharedPreferences(prefName, Context.MODE_PRIVATE);
        String value;

        if (sp.contains(HEADER_BANNER_GRAPHIC_SCREEN_SIZE)) {
            value = sp.getString(HEADER_BANNER_GRAPHIC_SCREEN_SIZE, "");
            if (value != null && !value.equals("")) {
                try {
                    screenSize = Integer.parseInt(value);
                } catch (Exception e) {
                    screenSize = 0;
                }
            }
        }
        return screenSize;
    }

    /** Time in activity is on when the server settings give its "timeInActivity" mode. */
    public static boolean isTimeInActivityEnabled(@NonNull Context context) {
        return !StringUtils.isNullOrEmpty(getCustomText(context, "timeInActivity", ""));
    }

    /**
     * Returns the stored home page, or defaultPage when applyJsonSettings never wrote HOME_PAGE;
     * an error during the read also leaves defaultPage.
     */
    public static String getHomePage(@NonNull Context context, String defaultPage) {
        String ret = defaultPage;

        try {
            String prefName = SETTINGS_PREF_NAME;
            SharedPreferences sp = context.getSharedPreferences(prefName, Context.MODE_PRIVATE);

            if (sp.contains(HOME_PAGE)) {
                ret = sp.getString(HOME_PAGE, defaultPage);
            } else {
                Log.i(TAG, "getHomePage: use default string = " + defaultPage);
            }

        } catch (OutOfMemoryError e) {
            Log.i(TAG, "getHomePage error :");
            e.printStackTrace();
        } catch (Exception e) {
            Log.i(TAG, "getHomePage error :");
            e.printStackTrace();
        }

        android.device.StringHelpers.logDebug("getHomePage ret :", ret, TAG);
        return ret;
    }

    /**
     * Empty text means updateDefaultProject never stored a default project.
     */
    public static String getDefaultProject(@NonNull Context context) {
        String ret = "";

        try {
            String prefName = SETTINGS_PREF_NAME;
            SharedPreferences sp = context.getSharedPreferences(prefName, Context.MODE_PRIVATE);

            if (sp.contains(DEFAULT_PROJECT)) {
                ret = sp.getString(DEFAULT_PROJECT, "");
            } else {
                Log.i(TAG, "getDefaultProject: use default string = ");
            }

        } catch (OutOfMemoryError e) {
            Log.i(TAG, "getDefaultProject error :");
            e.printStackTrace();
        } catch (Exception e) {
            Log.i(TAG, "getDefaultProject error :");
            e.printStackTrace();
        }

        android.device.StringHelpers.logDebug("getDefaultProject ret :", ret, TAG);
        return ret;
    }

    /**
     * The map key is copied as text by its matching update method; empty when absent.
     */
    public static String getGoogleMapKey(@NonNull Context context) {
        return getCustomText(context, GOOGLE_MAP_KEY, "");
    }

    //==========================================================================

    public static int getFormListDividerColor(@NonNull Context context, int defaultColorId) {
        int defaultColor = context.getResources().getColor(defaultColorId);

        String prefName = SETTINGS_PREF_NAME;
        SharedPreferences sp = context.getSharedPreferences(prefName, Context.MODE_PRIVATE);

        if (sp.contains("mmbProjectDividerColor")) {
            String colorStr = sp.getString("mmbProjectDividerColor", "");

            if (colorStr != null && colorStr.length() != 0) {
                defaultColor = Color.parseColor(colorStr);
            } else {
                Log.i(TAG, "getFormListDividerColor color not existed:" + "mmbProjectDividerColor");
            }
        }

        return defaultColor;
    }

    /**
     * The thickness is stored as an int by applyJsonSettings; when the settings value was not an
     * integer the key was removed, so the resource value applies.
     */
    public static int getFormListDividerThickness(@NonNull Context context, int defaultSizeId) {
        int res = context.getResources().getInteger(defaultSizeId);

        String prefName = SETTINGS_PREF_NAME;
        SharedPreferences sp = context.getSharedPreferences(prefName, Context.MODE_PRIVATE);

        if (sp.contains("mmbProjectDividerThickness")) {
            res = sp.getInt("mmbProjectDividerThickness", res);
        }

        return res;
    }

    /**
     * Overridden by mmbProjectListTextColor when a non-empty value is stored.
     */
    public static int getFormListTextColor(@NonNull Context context, int defaultColorId) {
        int colorId = context.getResources().getInteger(defaultColorId);

        String prefName = SETTINGS_PREF_NAME;
        SharedPreferences sp = context.getSharedPreferences(prefName, Context.MODE_PRIVATE);

        if (sp.contains("mmbProjectListTextColor")) {
            String colorStr = sp.getString("mmbProjectListTextColor", "");

            if (colorStr != null && colorStr.length() != 0) {
                colorId = Color.parseColor(colorStr);
            } else {
                Log.i(TAG, "getFormListDividerColor color not existed:" + "mmbProjectListTextColor");
            }
        }

        return colorId;
    }

    /**
     * Row color from mmbListByRowColor1, which is validated before it is stored; otherwise the
     * resource color.
     */
    public static int getFormListRowColor(@NonNull Context context, int defaultColorId) {
        int defaultColor = context.getResources().getColor(defaultColorId);

        String prefName = SETTINGS_PREF_NAME;
        SharedPreferences sp = context.getSharedPreferences(prefName, Context.MODE_PRIVATE);

        if (sp.contains("mmbListByRowColor1")) {
            String colorStr = sp.getString("mmbListByRowColor1", "");

            if (colorStr != null && colorStr.length() != 0) {
                defaultColor = Color.parseColor(colorStr);
            } else {
                Log.i(TAG, "getFormListDividerColor color not existed:" + "mmbListByRowColor1");
            }
        }

        return defaultColor;
    }

    /**
     * Row thickness from mmbListbyRowThickness, under the same int storage rule as the divider
     * thickness.
     */
    public static int getFormListRowThickness(@NonNull Context context, int defaultSizeId) {
        int res = context.getResources().getInteger(defaultSizeId);

        String prefName = SETTINGS_PREF_NAME;
        SharedPreferences sp = context.getSharedPreferences(prefName, Context.MODE_PRIVATE);

        if (sp.contains("mmbListbyRowThickness")) {
            res = sp.getInt("mmbListbyRowThickness", res);
        }

        return res;
    }

    // Custom colors
    public static boolean hasCustomColor(Context context, String key) {

        // Checks the key's _COLOR name, which updateCustomFormLayouts fills with the form icon
        // color; an empty stored string counts as no color.
        String name = android.device.StringHelpers.suffixed(key, "_COLOR");
        boolean ok = false;
        String colorStr;

        String prefName = SETTINGS_PREF_NAME;
        SharedPreferences sp = context.getSharedPreferences(prefName, Context.MODE_PRIVATE);

        if (sp.contains(name)) {
            colorStr = sp.getString(name, "");

            if (colorStr.equals("")) {
                ok = false;
            } else {
                ok = true;
            }
        }

        return ok;
    }

    // The default is a color resource id.
    public static @ColorInt int getCustomColor(@NonNull Context context, String key, int defaultColorId) {

        String colorStr;
        if (AppConstants.isOffline) {
            android.device.StringHelpers.logDebug("getCustomColor name :", key, TAG);
        }
        // defaultColorId is a color resource id and is resolved first. A stored string that
        // Color.parseColor rejects throws, is caught below, and leaves this default in place.
        int color = context.getResources().getColor(defaultColorId);

        try {
            String prefName = SETTINGS_PREF_NAME;
            SharedPreferences sp = context.getSharedPreferences(prefName, Context.MODE_PRIVATE);

            if (sp.contains(key)) {
                colorStr = sp.getString(key, "");
                if (key.equals("mb_notice_alert_bar_color") || key.equals("mb_notice_alert_text_color")) {
                    Log.i(TAG, "ALERT BAR :" + key + " colorStr: " + colorStr);
                }
                if (!colorStr.equals("")) {
                    color = Color.parseColor(colorStr);
                } else {
                    Log.i(TAG, "getCustomColor color not existed:" + key);
                }
            }

        } catch (OutOfMemoryError e) {
            Log.i(TAG, "getCustomColor error :");
            e.printStackTrace();
        } catch (Exception e) {
            Log.i(TAG, "getCustomColor error :");
            e.printStackTrace();
        }

        return color;
    }

    /**
     * Stores a color string only if Color.parseColor accepts it, such as #FF0000 or a named color
     * such as red. Otherwise it returns without touching the existing value.
     */
    public static void setCustomColor(@NonNull Context context, String key, String value) {

        android.device.StringHelpers.logInfo("setCustomColor: name:", key, ", color:", value, TAG);

        // Verify the color format before storing it
        try {
            Color.parseColor(value);
        } catch (Exception e) {
            Log.e(TAG, "setCustomColor: invalid color ! " + value);
            return;
        }

        // Mode 0 equals Context.MODE_PRIVATE, the mode the readers in this class use for the same
        // file.
        com.obvovan.ptouch.sdk.printdemo.SharedHelpers.putSharedPreference(context, SETTINGS_PREF_NAME, 0, key, value);
    }

    /**
     * Picks the fallback resource from the body color: either of the two listed body colors gives
     * default_menu_icon_color, and anything else gives white. A stored menu icon color overrides
     * both.
     */
    public static @ColorInt int getMenuIconColor(@NonNull Context context) {
        int defaultColor;

        // If the background is light we shall display the menu icons in black, otherwise white
        String bodyColor =  AppUtils.getBodyColor(context);
        if (bodyColor.equals("#FFA9A9A9") || bodyColor.equals("#FFFFFE")) {
            defaultColor = R.color.default_menu_icon_color;
        } else {
            defaultColor = android.R.color.white;
        }

        return getCustomColor(context, MENU_ICON_COLOR, defaultColor);
    }

    // Custom text
    public static void setCustomText(@NonNull Context context, String key, String value) {
        android.device.StringHelpers.logDebug("setCustomText name :", key, TAG);

        // Writes the value as given, without validation; several setters here, including the nav
        // item flags and the form icon colors, go through it.
        com.obvovan.ptouch.sdk.printdemo.SharedHelpers.putSharedPreference(context, SETTINGS_PREF_NAME, 0, key, value);
    }

    /**
     * Returns the stored string, or defautStr when the key is absent. A present key holding
     * another type throws inside getString, which is caught and also leaves defautStr.
     */
    public static String getCustomText(@NonNull Context context, String key, String defautStr) {
        if (AppConstants.isOffline) {
            android.device.StringHelpers.logInfo("getCustomText name :", key, ", defautStr:", defautStr, TAG);
        }
        String ret = defautStr;

        try {
            String prefName = SETTINGS_PREF_NAME;
            SharedPreferences sp = context.getSharedPreferences(prefName, Context.MODE_PRIVATE);

            if (sp.contains(key)) {
                ret = sp.getString(key, defautStr);
            }

        } catch (OutOfMemoryError e) {
            Log.i(TAG, "getCustomText error :");
            e.printStackTrace();
        } catch (Exception e) {
            Log.i(TAG, "getCustomText error :");
            e.printStackTrace();
        }

        if (AppConstants.isOffline) {
            android.device.StringHelpers.logDebug("getCustomText ret :", ret, TAG);
        }
        return ret;
    }

    // Get bitmap
    public static Uri getCustomBitmapUri(@NonNull Context context, String key) {

        if (AppConstants.isOffline) {
            android.device.StringHelpers.logDebug("getCustomBitmapUri name :", key, TAG);
        }
        Uri uri = null;
        try {
            String prefName = SETTINGS_PREF_NAME;
            SharedPreferences sp = context.getSharedPreferences(prefName, Context.MODE_PRIVATE);

            // The preference holds the source URL set by setCustomBitmap, and the image sits in
            // the branding folder under the key plus .png. A missing file only logs, and the
            // record stays.
            if (sp.contains(key)) {
                String filePath = StoragePaths.brandingDir + key + ".png";
                File f = new File(filePath);
                if (f.exists()) {
                    uri = Uri.parse(filePath);
                } else {
                    Log.i(TAG, "getCustomBitmapUri filePath not existed:" + filePath);
                }
            }

        } catch (OutOfMemoryError e) {
            Log.i(TAG, "getCustomBitmapUri error :");
            e.printStackTrace();
        } catch (Exception e) {
            Log.i(TAG, "getCustomBitmapUri error :");
            e.printStackTrace();
        }

        if (AppConstants.isOffline) {
            com.obvovan.ptouch.sdk.printdemo.SharedHelpers.logInfoAppended(new StringBuilder("getCustomBitmapUri ret:"),
                    uri != null ? uri.getPath() : "null", TAG);
        }
        return uri;
    }

    /**
     * Downloads a branding image when the URL differs from the recorded one, and records the new
     * URL only on success, so failures are retried on the next run.
     */
    public static void setCustomBitmap(@NonNull Context context, String key, String url) {

        android.device.StringHelpers.logInfo("setCustomBitmap: name:", key, ", url:", url, TAG);

        String prefName = SETTINGS_PREF_NAME;
        SharedPreferences sp = context.getSharedPreferences(prefName, Context.MODE_PRIVATE);
        SharedPreferences.Editor e = sp.edit();

        String currentImageUrl = sp.getString(key, "");

        android.device.StringHelpers.logDebug("setCustomBitmap current url:", currentImageUrl, TAG);

        // Because of the && order, downloadCustomGraphic runs only for a changed URL.
        if ((currentImageUrl != null) && !currentImageUrl.equals(url)
                && downloadCustomGraphic(context, key, url) == 200) {
            android.device.StringHelpers.logDebug("setCustomBitmap download image successfully - name:", key, TAG);
            e.putString(key, url);
            e.commit();
        }
    }

    /**
     * Saves the image at url into the branding folder as the key plus .png and returns 200 on
     * success or -1 on failure.
     */
    public static int downloadCustomGraphic(@NonNull Context context, String key, String url) {

        // A URL without the media prefix tested here is treated as relative and prefixed with the
        // data-center URL and a slash. url must not be null, since this check runs before the try.
        if (!url.contains("http://media")) {
            url = AppUtils.getDataCenterUrl(context) + "/" + url;
        }

        android.device.StringHelpers.logDebug("downloadCustomGraphic url: ", url, TAG);

        int responseCode = -1;

        try {
            org.raltalor.collect.android.utilities.FileUtils.ensureDirectory(StoragePaths.appPath);
            org.raltalor.collect.android.utilities.FileUtils.ensureDirectory(StoragePaths.appPath);
            org.raltalor.collect.android.utilities.FileUtils.ensureDirectory(StoragePaths.brandingDir);

            String filePath = StoragePaths.brandingDir + key + ".png";

            // Deleting first means a failed download leaves no image, so the getters report none
            // rather than an old one.
            File f = new File(filePath);
            if (f.exists()) {
                f.delete();
                Log.i(TAG, "downloadCustomGraphic delete file: " + filePath);
            }

            if (AppUtils.instance.downloadFileToTemp(url, filePath, null, 60000)) {
                responseCode = 200;
            }

        } catch (Exception e) {
            Log.e(TAG, "downloadCustomGraphic error :");
            e.printStackTrace();
        }

        com.obvovan.ptouch.sdk.printdemo.SharedHelpers.logInfoValueFirst(responseCode, "downloadCustomGraphic Response code:", TAG);

        return responseCode;
    }

    // Custom booleans
    public static boolean getCustomBoolean(@NonNull Context context, String key, boolean defaultValue) {

        // Returns the stored boolean or defaultValue. A key stored with another type throws
        // ClassCastException, which is caught below and keeps defaultValue.
        boolean ret = defaultValue;

        try {
            String prefName = SETTINGS_PREF_NAME;
            SharedPreferences sp = context.getSharedPreferences(prefName, Context.MODE_PRIVATE);

            if (sp.contains(key)) {
                ret = sp.getBoolean(key, defaultValue);
            }

        } catch (OutOfMemoryError e) {
            Log.i(TAG, "getCustomBoolean error :");
            e.printStackTrace();
        } catch (Exception e) {
            Log.i(TAG, "getCustomBoolean error :");
            e.printStackTrace();
        }

        return ret;
    }

    /**
     * Parses the text with Boolean.valueOf: true in any letter case gives true, and anything else,
     * including null or yes, gives false.
     */
    public static void setCustomBoolean(@NonNull Context context, String key, String value) {
        Log.i(TAG, StringBuilderUtils.build("setCustomBoolean: name:", key, ", value:", value, "=")
                .append(Boolean.valueOf(value)).toString());

        String prefName = SETTINGS_PREF_NAME;
        SharedPreferences sp = context.getSharedPreferences(prefName, Context.MODE_PRIVATE);
        SharedPreferences.Editor e = sp.edit();

        e.putBoolean(key, Boolean.valueOf(value));
        e.commit();
    }

    /**
     * Returns the wallpaper image as a BitmapDrawable when its file exists, otherwise a
     * ColorDrawable of mb_body_color. defaultColor is passed on to getCustomColor, which reads it
     * as a color resource id.
     */
    public static Drawable getWallPaperDrawable(@NonNull Context context, int defaultColor) {

        Uri uri = getCustomBitmapUri(context, mb_wall_paper);
        if (uri != null) {
            String imagePath = uri.getPath();
            if (android.device.StringHelpers.fileExists(imagePath)) {
                Bitmap bit = AppUtils.loadBitmapFromFile(imagePath);
                return new BitmapDrawable(context.getResources(), bit);
            }
        }

        // Plain body color when there is no wallpaper
        int color = getCustomColor(context, "mb_body_color", defaultColor);
        return new ColorDrawable(color);
    }

    /**
     * Returns the menu icon keys in stored order, or null when no order was stored or it is empty.
     * Split drops trailing empty parts but keeps leading ones: a,b, gives [a, b], while ,b gives
     * an empty first item, which removeMenuIconFromOrder can produce.
     */
    public static String[] getCustomMenuOrder(Context context) {

        String[] ret = null;
        SharedPreferences pref = context.getSharedPreferences(SETTINGS_PREF_NAME, Context.MODE_PRIVATE);

        if (pref.contains(CUSTOM_FORM_MENUS_ORDER)) {
            String str = pref.getString(CUSTOM_FORM_MENUS_ORDER, "");
            String[] orders = str.split(",");
            // An empty stored string splits into a single empty item, which is reported as null
            // rather than as a one-item order.
            if (orders.length == 1 && orders[0].equals("")) {
                Log.i(TAG, "getCustomMenuOrder set null due to empty ret:" + orders);
            } else {
                ret = orders;
            }
        }
        Log.i(TAG, "getCustomMenuOrder ret:" + ret);
        return ret;
    }

    /**
     * Reads the scan flag, which the booleanKeys loop in applyJsonSettings stores as a boolean;
     * false when absent.
     */
    public static boolean isOpenFormScanAllowed(@NonNull Context context) {
        boolean isAllowed = false;

        try {
            String prefName = SETTINGS_PREF_NAME;
            SharedPreferences sp = context.getSharedPreferences(prefName, Context.MODE_PRIVATE);

            if (sp.contains(OPEN_FORM_SCAN)) {
                isAllowed =  sp.getBoolean(OPEN_FORM_SCAN,false);
            }

        } catch (OutOfMemoryError e) {
            Log.i(TAG, "isAllowedScanForOpenSavedForm error :");
            e.printStackTrace();
        } catch (Exception e) {
            Log.i(TAG, "isAllowedScanForOpenSavedForm error :");
            e.printStackTrace();
        }

        android.device.StringHelpers.logInfoValueLast("isAllowedScanForOpenSavedForm ret :", TAG, isAllowed);
        return isAllowed;
    }

    /**
     * Reads the keyboard flag, also stored through booleanKeys; false when absent.
     */
    public static boolean isZebraKeyboard(@NonNull Context context) {
        boolean isZebraKeyboard = false;

        try {
            String prefName = SETTINGS_PREF_NAME;
            SharedPreferences sp = context.getSharedPreferences(prefName, Context.MODE_PRIVATE);

            if (sp.contains(ZEBRA_KEYBOARD)) {
                isZebraKeyboard = sp.getBoolean(ZEBRA_KEYBOARD, false);
            }

        } catch (OutOfMemoryError e) {
            Log.i(TAG, "isZebraKeyboard error :");
            e.printStackTrace();
        } catch (Exception e) {
            Log.i(TAG, "isZebraKeyboard error :");
            e.printStackTrace();
        }

        android.device.StringHelpers.logInfoValueLast("isZebraKeyboard ret :", TAG, isZebraKeyboard);
        return isZebraKeyboard;
    }

    /**
     * Finds the navItemKeys row whose icon key equals iconTextKey and reads that row's nav key
     * plus _btn as text. Example: mb_mmb_help_icon reads show_help_btn. A stored false hides it,
     * an absent value counts as true, and an icon key with no row gives false.
     */
    public final boolean isNavItemsBtnVisible(final @NonNull Context context, String iconTextKey) {

        boolean ret = false;
        String keyName = null;

        for (String[] keys : navItemKeys) {

            if (keys[1].equals(iconTextKey)) {
                keyName = keys[0];

                String btnStr = getCustomText(context, keys[0] + "_btn", "true");
                ret = btnStr.equals("true");
                break;
            }
        }

        com.obvovan.ptouch.sdk.printdemo.SharedHelpers.logInfo("isNavItemsBtnVisible ", keyName, "_btn: ", ret, TAG);

        return ret;
    }

    /**
     * Removes iconKey from the comma-separated order when the settings hide the item both as a
     * button and in the drop-down. Because it is a text replace, the comma stays:
     * mb_mmb_forms_icon,mb_mmb_send_icon with forms hidden becomes ,mb_mmb_send_icon. If navKey is
     * present but either companion key is missing, getString throws JSONException.
     */
    public final String removeMenuIconFromOrder(String order, String navKey, String iconKey) throws JSONException {
        if (settingsJson.has(navKey)) {
            String btnStr = settingsJson.getString(navKey + "_btn");
            String dropDownStr = settingsJson.getString(navKey + "_in_drop_down");
            if (btnStr.equals("false") && dropDownStr.equals("false")) {
                order = order.replace(iconKey, "");
            }
        }
        return order;
    }

    /**
     * Queues a form icon entry; nothing is written until applyJsonSettings runs
     * updateCustomFormLayouts.
     */
    public final void addCustomFormLayout(String formKey, String formIconUrl, String formIconText,
            String formIconColor) {
        iconLayouts.add(new CustomFormLayout(formKey, formIconUrl, formIconText,
                formIconColor));
    }

    /**
     * Queues a form shading entry with its arguments as given; validation happens later in
     * setCustomFormLayout.
     */
    public final void addCustomFormShading(String formKey, String shading, String textColor,
            String borderAnswerColor, String headingColor, String rowShading, String rowTextColor, String rowColor,
            String borderAroundHeading, String borderAroundAnswer, String buttonShaded, String buttonShadedColor,
            String buttonTextColor, String buttonActiveTextColor, String labelShading, String labelLinesColor,
            String labelHeadingColor, String labelTextColor, String answerColor, String answerBGColor) {
        shadingLayouts.add(new CustomFormLayout(formKey, shading, textColor,
                borderAnswerColor, headingColor, rowShading, rowTextColor, rowColor, borderAroundHeading,
                borderAroundAnswer, buttonShaded, buttonShadedColor, buttonTextColor, buttonActiveTextColor,
                labelShading, labelLinesColor, labelHeadingColor, labelTextColor, answerColor, answerBGColor));
    }

    /**
     * Applies settingsJson in a fixed order: colors, texts, booleans, bitmaps, nav items and menu
     * order, then the remaining groups. Each inline group sits in its own try block, so an error
     * there skips the rest of that group but not later groups. settingsJson is nulled before the
     * queued form layouts are written, because those steps read only the vectors, which are
     * cleared at the end.
     */
    public final void applyJsonSettings(@NonNull Context context) {

        final String[][] navItems = navItemKeys;
        // With no settings object, nothing is applied and the queued layouts stay queued.
        if (settingsJson == null) {
            return;
        }
        // Colors
        updateCustomColors(context);

        // Text
        try {
            // Texts are copied without checks; this includes wallPaperPosition, which
            // applyWallPaper later passes to WallPos.valueOf.
            for (String key : textKeys) {
                if (settingsJson.has(key)) {
                    Log.i(TAG, "updateCustomText " + key + ": " + settingsJson.getString(key));
                    setCustomText(context, key, settingsJson.getString(key));
                }
            }

        } catch (Exception e) {
            Log.e(TAG, "updateCustomText error: ");
            e.printStackTrace();
        }

        // Boolean
        for (String key : booleanKeys) {
            if (settingsJson.has(key)) {
                // Each boolean has its own try, so one bad entry does not stop the others. Escaped
                // slashes are unescaped before setCustomBoolean parses the text.
                try {
                    Log.i(TAG, "updateCustomBooleans " + key + ": " + settingsJson.getString(key));
                    setCustomBoolean(context, key, settingsJson.getString(key).replace("\\/", "/"));
                } catch (Exception e) {
                    Log.e(TAG, "updateCustomBooleans error on item: " + key);
                    e.printStackTrace();
                }
            }
        }

        // Bitmap
        try {
            for (String key : bitmapKeys) {

                // A bitmap counts as a PNG only when its URL contains neither blobKey= nor
                // img/mobile; the matching _color setting is kept only in that case.
                boolean isPngFile = false;
                if (settingsJson.has(key)) {
                    Log.i(TAG, "updateCustomBitmaps " + key + ": " + settingsJson.getString(key));
                    setCustomBitmap(context, key, settingsJson.getString(key).replace("\\/", "/"));

                    if (!settingsJson.getString(key).contains("blobKey=")
                            && !settingsJson.getString(key).contains("img/mobile")) {
                        isPngFile = true;
                    }
                }
                // key now names the tint color, for example mb_mmb_forms_icon_color. It is stored
                // when present and the image is a PNG, and removed otherwise, so an old tint does
                // not remain on a non-PNG or absent image.
                key = key + "_color";
                if (settingsJson.has(key) && isPngFile) {
                    Log.i(TAG, "updateCustomBitmaps color:" + key + ": " + settingsJson.getString(key));
                    setCustomColor(context, key, settingsJson.getString(key));
                } else {
                    Log.d(TAG, "updateCustomBitmaps clear color of " + key);
                    SharedPreferences sp = context.getSharedPreferences(SETTINGS_PREF_NAME, Context.MODE_PRIVATE);
                    SharedPreferences.Editor editor = sp.edit();
                    editor.remove(key).commit();
                }
            }

        } catch (Exception e) {
            Log.e(TAG, "updateCustomBitmaps error: ");
            e.printStackTrace();
        }

        // Nav Items visible setting
        try {
            for (String[] keys : navItems) {
                // For each nav row, the _btn and _in_drop_down values are copied under the same
                // names, and the form-view value read from column 2 is stored under the nav key
                // plus _in_form_view.
                if (settingsJson.has(keys[0] + "_btn")) {
                    Log.i(TAG, "updateNavItemsVisible " + keys[0] + "_btn" + ": " + settingsJson.getString(keys[0] + "_btn"));
                    setCustomText(context, keys[0] + "_btn", settingsJson.getString(keys[0] + "_btn"));
                }

                if (settingsJson.has(keys[0] + "_in_drop_down")) {
                    Log.i(TAG, "updateNavItemsVisible " + keys[0] + "_in_drop_down" + ": " + settingsJson.getString(keys[0] + "_in_drop_down"));
                    setCustomText(context, keys[0] + "_in_drop_down", settingsJson.getString(keys[0] + "_in_drop_down"));
                }

                if (settingsJson.has(keys[2])) {
                    Log.i(TAG, "updateNavItemsVisible " + keys[0] + "_in_form_view" + ": " + settingsJson.getString(keys[2]));
                    setCustomText(context, keys[0] + "_in_form_view", settingsJson.getString(keys[2]));
                    if ("show_review".equals(keys[0])) {
                        if (settingsJson.has(SHOW_FORM_VIEW_INCOMPLETE_BTN)) {
                            Log.i(TAG, "updateNavItemsVisible " + SHOW_FORM_VIEW_INCOMPLETE_BTN + ": " + settingsJson.getString(SHOW_FORM_VIEW_INCOMPLETE_BTN));
                            setCustomText(context, SHOW_FORM_VIEW_INCOMPLETE_BTN, settingsJson.getString(SHOW_FORM_VIEW_INCOMPLETE_BTN));
                        }
                        if (settingsJson.has(SHOW_FORM_VIEW_COMPLETE_BTN)) {
                            Log.i(TAG, "updateNavItemsVisible " + SHOW_FORM_VIEW_COMPLETE_BTN + ": " + settingsJson.getString(SHOW_FORM_VIEW_COMPLETE_BTN));
                            setCustomText(context, SHOW_FORM_VIEW_COMPLETE_BTN, settingsJson.getString(SHOW_FORM_VIEW_COMPLETE_BTN));
                        }
                        if (settingsJson.has(SHOW_FORM_VIEW_SENT_BTN)) {
                            Log.i(TAG, "updateNavItemsVisible " + SHOW_FORM_VIEW_SENT_BTN + ": " + settingsJson.getString(SHOW_FORM_VIEW_SENT_BTN));
                            setCustomText(context, SHOW_FORM_VIEW_SENT_BTN, settingsJson.getString(SHOW_FORM_VIEW_SENT_BTN));
                        }
                    }
                }
            }

            if (settingsJson.has(SHOW_FORM_VIEW_DISPLAY_ICONS_COM)) {
                Log.i(TAG, "updateNavItemsVisible " + SHOW_FORM_VIEW_DISPLAY_ICONS_COM + ": " + settingsJson.getString(SHOW_FORM_VIEW_DISPLAY_ICONS_COM));
                setCustomText(context, SHOW_FORM_VIEW_DISPLAY_ICONS_COM, settingsJson.getString(SHOW_FORM_VIEW_DISPLAY_ICONS_COM));
            }

        } catch (Exception e) {
            Log.e(TAG, "updateNavItemsOrder error: ");
            e.printStackTrace();
        }

        // Set menu order
        try {
            String order = null;

            // Before the order is stored, each nav item hidden both as a button and in the
            // drop-down is cut out of it. An exception from removeMenuIconFromOrder skips storing
            // the order at all.
            if (settingsJson.has(MENU_BAR_ICON_ORDER)) {
                String str = settingsJson.getString(MENU_BAR_ICON_ORDER);

                Log.i("MENU_BAR_ICON_ORDER", str);
                // Make sure we don't have on order the icons for which the user asked to be removed from the menu
                String orderStr = str;

                for (String[] keys : navItems) {
                    orderStr = removeMenuIconFromOrder(orderStr, keys[0], keys[1]);
                }

                Log.i(TAG, "setCustomMenuOrder: orderStr:" + orderStr);

                SharedPreferences sp = context.getSharedPreferences(SETTINGS_PREF_NAME, Context.MODE_PRIVATE);
                SharedPreferences.Editor editor = sp.edit();
                editor.putString(MENU_BAR_ICON_ORDER, orderStr);
                editor.commit();
                order = orderStr;
            }

            Log.i(TAG, "updateNavItemsOrder " + order);

        } catch (Exception e) {
            Log.e(TAG, "updateNavItemsOrder error: ");
            e.printStackTrace();
        }

        Log.i(TAG, "setHomePage");

        //set home page
        try {
            if (settingsJson.has(HOME_PAGE)) {
                String prefName = SETTINGS_PREF_NAME;
                SharedPreferences sp = context.getSharedPreferences(prefName, Context.MODE_PRIVATE);
                SharedPreferences.Editor e = sp.edit();

                Log.i(TAG, "setHomePage: " + settingsJson.getString(HOME_PAGE));
                e.putString(HOME_PAGE, settingsJson.getString(HOME_PAGE));
                e.commit();
            }
        } catch (JSONException e) {
            e.printStackTrace();
        } catch (Exception e) {
            e.printStackTrace();
        }

        Log.i(TAG, "setAutoStartForm");
        //set autostart form
        try {
            // getBoolean accepts JSON booleans and the strings true or false. Other values throw
            // JSONException, which also skips the companion key below because it is in the same
            // try.
            if (settingsJson.has(LOAD_FORM_AND_SET_VALUE_AUTOMATICALLY)) {
                String prefName = SETTINGS_PREF_NAME;
                SharedPreferences sp = context.getSharedPreferences(prefName, Context.MODE_PRIVATE);
                SharedPreferences.Editor e = sp.edit();

                Log.i(TAG, "setAutoStartForm: " + "isAutoStartForm = " + settingsJson.getBoolean(LOAD_FORM_AND_SET_VALUE_AUTOMATICALLY));
                e.putBoolean(LOAD_FORM_AND_SET_VALUE_AUTOMATICALLY, settingsJson.getBoolean(LOAD_FORM_AND_SET_VALUE_AUTOMATICALLY));
                e.commit();
            }
            if (settingsJson.has("isAutoStartFormInDefaultProject")) {
                String prefName = SETTINGS_PREF_NAME;
                SharedPreferences sp = context.getSharedPreferences(prefName, Context.MODE_PRIVATE);
                SharedPreferences.Editor e = sp.edit();

                Log.i(TAG, "setAutoStartForm: " + "isAutoStartFormInDefaultProject = " + settingsJson.getBoolean("isAutoStartFormInDefaultProject"));
                e.putBoolean("isAutoStartFormInDefaultProject", settingsJson.getBoolean("isAutoStartFormInDefaultProject"));
                e.commit();
            }

        } catch (JSONException e) {
            e.printStackTrace();
        } catch (Exception e) {
            e.printStackTrace();
        }

        Log.i(TAG, "setHighlightLastForm");
        // Set highlight last filled form
        try {
            if (settingsJson.has(IS_HIGHLIGHT_LAST_FORM)) {
                String prefName = SETTINGS_PREF_NAME;
                SharedPreferences sp = context.getSharedPreferences(prefName, Context.MODE_PRIVATE);
                SharedPreferences.Editor e = sp.edit();

                Log.i(TAG, "setHighlightLastForm: " + settingsJson.getBoolean(IS_HIGHLIGHT_LAST_FORM));
                e.putBoolean(IS_HIGHLIGHT_LAST_FORM, settingsJson.getBoolean(IS_HIGHLIGHT_LAST_FORM));
                e.commit();
            }

        } catch (JSONException e) {
            e.printStackTrace();
        } catch (Exception e) {
            e.printStackTrace();
        }

        // These three methods read settingsJson, so they must run before it is set to null further
        // down.
        updateSelectionText(context);
        updateBottomBanner(context);

        updateMainMenuGraphics(context);

        try {
            String[] allKeys = mainMenuKeys;

            // Each present key gets its own editor and commit. Colors are stored only when
            // parseColor accepts them, leaving the old value otherwise. Thicknesses and the screen
            // size are stored as ints, and a non-integer value removes the key so the getters fall
            // back to resources.
            for (String i : allKeys) {
                if (settingsJson.has(i)) {
                    String prefName = SETTINGS_PREF_NAME;
                    SharedPreferences sp = context.getSharedPreferences(prefName, Context.MODE_PRIVATE);
                    SharedPreferences.Editor e = sp.edit();

                    //color or thickness setting
                    if (i.equals("mmbListByRowColor1") || i.equals("mmbListByRowTextColor1") || i.equals("mmbProjectDividerColor") || i.equals("mmbProjectListTextColor")) {
                        String colorStr = settingsJson.getString(i);
                        boolean invalidColor;
                        try {
                            Color.parseColor(colorStr);
                            invalidColor = false;
                        } catch (Exception exe) {
                            invalidColor = true;
                        }
                        if (!invalidColor) {
                            e.putString(i, colorStr);
                        }
                    } else if (i.equals("mmbListbyRowThickness") || i.equals("mmbProjectDividerThickness") || i.equals("mmbScreensize")) {
                        try {
                            e.putInt(i, settingsJson.getInt(i));
                        } catch (Exception exec) {
                            e.remove(i);
                        }
                    }

                    e.commit();
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }

        // updateUserVariables ends by calling getUserVariables, which reads the list it has just
        // stored.
        updateUserVariables(context);

        updateAccountVariables(context);

        updateDefaultProject(context);

        updateShowTermsAndConditions(context);

        updateVariablesFlag(context);

        updateSquareApplicationID(context);

        updateDateTimeFormat(context);

        updateGeofences(context);

        updateNotificationEmail(context);

        updateMobileGroupName(context);

        updateWebUserEmail(context);

        updateFullScreenScan(context);

        updateCustomerKey(context);

        updateGoogleMapKey(context);

        updateOverrideVideoSizeLimit(context);

        updateFirebaseToken(context);

        updateFirebaseTokenExpire(context);

        // Cleared before the queued form layouts are written; updateCustomFormLayouts and
        // updateCustomFormShading read only the vectors.
        settingsJson = null;

        updateCustomFormLayouts(context);

        updateCustomFormShading(context);

        iconLayouts.clear();
        shadingLayouts.clear();

        // The gallery flag is read from the default preferences file, not from the settings file
        // written above.
        SharedPreferences sp = PreferenceManager.getDefaultSharedPreferences(context);

        ServerPreferences.showOrHideImagesFromGallery(context, sp.getBoolean(HIDE_IMAGE_FROM_GALLERY, false));
    }

    /**
     * Stores the variables flag as a boolean when present; when it is absent, the stored value is
     * left as it is.
     */
    public final void updateVariablesFlag(@NonNull Context context) {
        Log.i(TAG, "setVariablesFlag");

        try {
            if (settingsJson.has(VARAIABLES)) {
                String prefName = SETTINGS_PREF_NAME;
                SharedPreferences sp = context.getSharedPreferences(prefName, Context.MODE_PRIVATE);
                SharedPreferences.Editor e = sp.edit();

                Log.i(TAG, "setVariablesFlag: " + settingsJson.getBoolean(VARAIABLES));
                e.putBoolean(VARAIABLES, settingsJson.getBoolean(VARAIABLES));
                e.commit();
            }

        } catch (JSONException e) {
            e.printStackTrace();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Stores the default project name when present; when it is absent, the previous value remains.
     */
    public final void updateDefaultProject(@NonNull Context context) {
        Log.i(TAG, "setDefaultProject");

        //set default project
        try {
            if (settingsJson.has(DEFAULT_PROJECT)) {
                String prefName = SETTINGS_PREF_NAME;
                SharedPreferences sp = context.getSharedPreferences(prefName, Context.MODE_PRIVATE);
                SharedPreferences.Editor e = sp.edit();

                Log.i(TAG, "setDefaultProject: " + settingsJson.getString(DEFAULT_PROJECT));
                e.putString(DEFAULT_PROJECT, settingsJson.getString(DEFAULT_PROJECT));
                e.commit();
            }

        } catch (JSONException e) {
            e.printStackTrace();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Stores the full-screen scan flag as a boolean when present; when it is absent, the previous
     * value remains.
     */
    public final void updateFullScreenScan(@NonNull Context context) {

        try {
            if (settingsJson.has(FULL_SCREEN_SCAN)) {
                String prefName = SETTINGS_PREF_NAME;
                SharedPreferences sp = context.getSharedPreferences(prefName, Context.MODE_PRIVATE);
                SharedPreferences.Editor e = sp.edit();

                Log.i(TAG, "setFullScreenScan: " + settingsJson.getBoolean(FULL_SCREEN_SCAN));
                e.putBoolean(FULL_SCREEN_SCAN, settingsJson.getBoolean(FULL_SCREEN_SCAN));
                e.commit();
            }

        } catch (JSONException e) {
            e.printStackTrace();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Stores the terms flag as a boolean when present; when it is absent, the previous value
     * remains.
     */
    public final void updateShowTermsAndConditions(@NonNull Context context) {
        Log.i(TAG, "setShowTermAndConditions");

        //set updateShowTermsAndConditions
        try {
            if (settingsJson.has(TERMS_AND_CONDITIONS)) {
                String prefName = SETTINGS_PREF_NAME;
                SharedPreferences sp = context.getSharedPreferences(prefName, Context.MODE_PRIVATE);
                SharedPreferences.Editor e = sp.edit();

                Log.i(TAG, "setShowTermAndConditions: " + settingsJson.getBoolean(TERMS_AND_CONDITIONS));
                e.putBoolean(TERMS_AND_CONDITIONS, settingsJson.getBoolean(TERMS_AND_CONDITIONS));
                e.commit();
            }

        } catch (JSONException e) {
            e.printStackTrace();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }


    /**
     * Clears the fifteen known account keys, then parses accountVariables as JSON object text and
     * stores each member as a string preference under its own name.
     */
    public final void updateAccountVariables(@NonNull Context context) {

        try {
            Log.i(TAG, "updateAccountVariables: Start");

            clearAccountVariables(context);

            if (settingsJson.has("accountVariables")) {
                Log.i(TAG, "updateAccountVariables :" + settingsJson.getString("accountVariables"));

                String variablesStr = settingsJson.getString("accountVariables");

                // getString returns the value as text, so both an embedded object and a string
                // containing JSON parse here.
                JSONObject jsonObj = new JSONObject(variablesStr);

                Iterator<String> keys = jsonObj.keys();
                while (keys.hasNext()) {
                    String key = keys.next();

                    setVariable(context, key, jsonObj.getString(key));
                }
            }

        } catch (JSONException e) {
            e.printStackTrace();
        } catch (Exception e) {
            e.printStackTrace();
        }

        Log.i(TAG, "updateAccountVariables: END");
    }

    public static void clearAccountVariables(@NonNull Context context) {
        try {
            String prefName = SETTINGS_PREF_NAME;
            SharedPreferences sp = context.getSharedPreferences(prefName, Context.MODE_PRIVATE);
            SharedPreferences.Editor e = sp.edit();

            for (String key : ACCOUNT_VARIABLE_KEYS) {
                e.remove(key);
            }
            e.commit();

        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * The present keys are collected into one editor and committed together; a JSONException skips
     * the commit, so none of them is saved in that case.
     */
    public final void updateDateTimeFormat(@NonNull Context context) {
        Log.i(TAG, "updateDateTimeFormat: Start");

        try {
            String prefName = SETTINGS_PREF_NAME;
            SharedPreferences sp = context.getSharedPreferences(prefName, Context.MODE_PRIVATE);
            SharedPreferences.Editor e = sp.edit();

            for (String key : DATE_TIME_KEYS) {

                if (settingsJson.has(key)) {
                    String value = settingsJson.getString(key);

                    e.putString(key, value);
                    Log.i(TAG, "updateDateTimeFormat :" + key + " = " + value);
                }
            }
            e.commit();

        } catch (JSONException e) {
            e.printStackTrace();
        } catch (Exception e) {
            e.printStackTrace();
        }

        Log.i(TAG, "updateDateTimeFormat: END");
    }

    /**
     * Removes the stored application ID and puts the new one in the same editor, so a settings
     * object without the key clears it.
     */
    public final void updateSquareApplicationID(@NonNull Context context) {
        try {
            Log.i(TAG, "updateSquareApplicationID: Start");

            String prefName = SETTINGS_PREF_NAME;
            SharedPreferences sp = context.getSharedPreferences(prefName, Context.MODE_PRIVATE);
            SharedPreferences.Editor e = sp.edit();

            e.remove(SQUARE_APPLICATION_ID);

            if (settingsJson.has(SQUARE_APPLICATION_ID)) {
                String squareAppID = settingsJson.getString(SQUARE_APPLICATION_ID);

                Log.i(TAG, "updateSquareApplicationID :" + squareAppID);

                e.putString(SQUARE_APPLICATION_ID, squareAppID);
            }

            e.commit();

        } catch (JSONException e) {
            e.printStackTrace();
        } catch (Exception e) {
            e.printStackTrace();
        }

        Log.i(TAG, "updateSquareApplicationID: END");
    }

    /**
     * Returns the raw stored format string, or empty text when none was copied; getDateFormat
     * below follows the same rule.
     */
    public static String getTimeFormat(@NonNull Context context) {

        String prefName = SETTINGS_PREF_NAME;
        SharedPreferences sp = context.getSharedPreferences(prefName, Context.MODE_PRIVATE);

        String value = sp.getString(TIME_FORMAT, "");

        return value;
    }

    public static String getDateFormat(@NonNull Context context) {

        String prefName = SETTINGS_PREF_NAME;
        SharedPreferences sp = context.getSharedPreferences(prefName, Context.MODE_PRIVATE);

        String value = sp.getString(DATE_FORMAT, "");

        return value;
    }

    /**
     * Syncs customer and mobile geofences. It reads the keys of both types already in the database
     * and builds Geofence objects from the settings. It then deletes stored geofences whose keys
     * were not sent again, saves the new list and broadcasts GEOFENCE_CHANGED.
     */
    public final void updateGeofences(@NonNull Context context) {

        org.raltalor.collect.android.database.FileDbAdapter saveDbAdapter = null;

        try {
            Log.i(TAG, "updateGeofence: Start");

            // The lowercase geofence member switches the feature flag through setCustomBoolean,
            // and the application object then refreshes its geofences.
            if (settingsJson.has("geofence")) {
                setCustomBoolean(context, SHOW_GEOFENCE, settingsJson.getString("geofence"));

                App app = (App) context.getApplicationContext();
                app.refreshGeofences();
            }


            //add existing geofences on mobile to check against new/existing ones and delete
            ArrayList<String> geofence_keys = new ArrayList<>();
            Cursor geofenceCursor = null;

            org.raltalor.collect.android.database.FileDbAdapter fileDbAdapter = new org.raltalor.collect.android.database.FileDbAdapter(context);

            try {
                fileDbAdapter.openReadOnly();
                geofenceCursor = fileDbAdapter.getGeofencesByType(Arrays.asList("customer", "mobile"));

                //iterate
                if (geofenceCursor != null && geofenceCursor.getCount() > 0) {
                    do {
                        geofence_keys.add(geofenceCursor.getString(geofenceCursor.getColumnIndex("geofence_key")));
                    } while (geofenceCursor.moveToNext());
                }
            } finally {
                // The read-only adapter is released before the write adapter is opened further
                // down.
                if (geofenceCursor != null && !geofenceCursor.isClosed()) {
                    geofenceCursor.close();
                }
                fileDbAdapter.release();
            }

            String mobileUnitKey = AppUtils.getMobileKey(context);
            ArrayList<Geofence> geofenceList = new ArrayList<>();

            if (settingsJson.has(GEOFENCES)) {
                Log.i(TAG, "updateGeofence customer :" + GEOFENCES + ":" + settingsJson.getString(GEOFENCES));

                JSONArray customers = settingsJson.getJSONArray(GEOFENCES);

                // A customer entry missing any field throws inside its own try and is skipped, so
                // its key stays in the delete list. For example, an existing geofence whose new
                // entry lacks Radius is deleted, not kept.
                if (customers != null && customers.length() > 0) {
                    for (int i = 0; i < customers.length(); i++) {
                        JSONObject customer = customers.getJSONObject(i);
                        if (customer != null) {
                            try {
                                Geofence geofence = new Geofence();
                                geofence.geofenceKey = customer.getString("Key");
                                geofence.name = customer.getString("Name");
                                geofence.address = customer.getString("Address");
                                geofence.radius = customer.getInt("Radius");
                                geofence.latitude = customer.getDouble("Latitude");
                                geofence.longitude = customer.getDouble("Longitude");
                                geofence.geofenceType = "customer";
                                geofence.mobileUnitKey = mobileUnitKey;

                                geofenceList.add(geofence);

                                // Keys sent again are removed from geofence_keys, so after both
                                // blocks the list holds only keys that are no longer sent.
                                if (geofence_keys.contains(geofence.geofenceKey)) {
                                    geofence_keys.remove(geofence.geofenceKey);
                                }
                            } catch (Exception e) {
                                e.printStackTrace();
                            }
                        }
                    }
                }
            }

            // The mobile geofence arrives as JSON text and is parsed with new JSONObject. A parse
            // failure here throws to the outer catch, skipping the deletes, saves and broadcast.
            if (settingsJson.has(GEOFENCE)) {
                String geofenceMobileValue = settingsJson.getString(GEOFENCE);
                Log.i(TAG, "updateGeofence mobile:" + geofenceMobileValue);

                JSONObject geofenceMobileJSONObject = new JSONObject(geofenceMobileValue);
                try {
                    Geofence geofence = new Geofence();
                    geofence.geofenceKey = geofenceMobileJSONObject.getString("Key");
                    geofence.name = geofenceMobileJSONObject.getString("Name");
                    geofence.address = geofenceMobileJSONObject.getString("Address");
                    geofence.radius = geofenceMobileJSONObject.getInt("Radius");
                    geofence.latitude = geofenceMobileJSONObject.getDouble("Latitude");
                    geofence.longitude = geofenceMobileJSONObject.getDouble("Longitude");
                    geofence.geofenceType = "mobile";
                    geofence.mobileUnitKey = mobileUnitKey;

                    geofenceList.add(geofence);

                    if (geofence_keys.contains(geofence.geofenceKey)) {
                        geofence_keys.remove(geofence.geofenceKey);
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }


            //try and save new geofences and delete old ones
            try {
                saveDbAdapter = new org.raltalor.collect.android.database.FileDbAdapter(context);
                saveDbAdapter.open();

                //delete old ones
                if (geofence_keys.size() > 0) {
                    // When the settings carry neither geofence member, this deletes every customer
                    // and mobile geofence that was read above.
                    saveDbAdapter.deleteGeofenceData(geofence_keys);

                }
                //insert the new ones
                if (geofenceList.size() > 0) {
                    for (Geofence geofence : geofenceList) {
                        saveDbAdapter.saveGeofence(geofence);
                    }
                }

                saveDbAdapter.close2();
            } catch (Exception e) {

            }

            // The broadcast is sent even when saving failed, because the save block swallows its
            // own errors.
            Log.i(TAG, "Send broadcast : " + GeofenceMonitorService.GEOFENCE_CHANGED);
            Intent intent = new Intent(GeofenceMonitorService.GEOFENCE_CHANGED);
            context.sendBroadcast(intent);

        } catch (JSONException e) {
            e.printStackTrace();
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            if (saveDbAdapter != null) {
                try {
                    saveDbAdapter.close2();
                } catch (Exception e) {
                }
            }
        }


        Log.i(TAG, "updateGeofence: END");
    }

    /**
     * Copies the map key as text when present; when it is absent, the previous key remains.
     */
    public final void updateGoogleMapKey(@NonNull Context context) {

        try {
            if (settingsJson.has(GOOGLE_MAP_KEY)) {
                String googleMapKey = settingsJson.getString(GOOGLE_MAP_KEY);
                Log.i(TAG, "googleMapKey: set");
                setCustomText(context, GOOGLE_MAP_KEY, googleMapKey);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Copies the main menu text keys as strings. The two banner images are downloaded only when
     * their URL changed, and a blank URL removes the record, so the banner getters return null.
     */
    public final void updateMainMenuGraphics(@NonNull Context context) {

        try {
            for (String key : mainMenuGraphicsKeys) {
                if (settingsJson.has(key)) {
                    String prefName = SETTINGS_PREF_NAME;
                    SharedPreferences sp = context.getSharedPreferences(prefName, Context.MODE_PRIVATE);
                    SharedPreferences.Editor e = sp.edit();

                    if (!key.equals(MAIN_MENU_GRAPHICS) && !key.equals(HEADER_BANNER_WIDE_GRAPHIC)) {
                        e.putString(key, settingsJson.getString(key));
                    } else {
                        String imageUrl = sp.getString(key, "");

                        String newImageUrl = settingsJson.getString(key).replace("\\/", "/");
                        Log.i(TAG, "updateMainMenuGraphic current url:" + imageUrl);
                        Log.i(TAG, "updateMainMenuGraphic new current url:" + newImageUrl);
                        // Text that is blank after trimming counts as no image and removes the
                        // record instead of downloading.
                        if (newImageUrl != null && !newImageUrl.trim().equals("")) {
                            if ((imageUrl != null) && !imageUrl.equals(newImageUrl)
                                    && downloadCustomGraphic(context, key, newImageUrl) == 200) {
                                Log.i(TAG, "updateMainMenuGraphic download image successfully - name:" + key);
                                e.putString(key, newImageUrl);
                            }
                        } else {
                            e.remove(key);
                        }
                    }
                    e.commit();
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    public final void updateMobileGroupName(@NonNull Context context) {

        try {
            if (settingsJson.has(MOBILE_GROUP_NAME)) {
                String mobileGroupName = settingsJson.getString(MOBILE_GROUP_NAME);
                Log.i(TAG, "updateMobileGroup: " + mobileGroupName);
                setCustomText(context, MOBILE_GROUP_NAME, mobileGroupName);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    public final void updateWebUserEmail(@NonNull Context context) {

        try {
            if (settingsJson.has(WEB_USER_EMAIL)) {
                String webUserEmail = settingsJson.getString(WEB_USER_EMAIL);
                Log.i(TAG, "updateWebUserEmail: " + webUserEmail);
                setCustomText(context, WEB_USER_EMAIL, webUserEmail);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    public final void updateNotificationEmail(@NonNull Context context) {

        try {
            if (settingsJson.has(NOTIFICATION_EMAIL)) {
                String notificationEmail = settingsJson.getString(NOTIFICATION_EMAIL);
                Log.i(TAG, "updateMobileEmail: " + notificationEmail);
                setCustomText(context, NOTIFICATION_EMAIL, notificationEmail);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Only JSONException is caught, and the loop is inside the try, so a font size that is not an
     * integer also stops the remaining selection keys.
     */
    public final void updateSelectionText(@NonNull Context context) {

        try {
            for (String key : selectionTextKeys) {
                if (settingsJson.has(key)) {
                    Log.i(TAG, "updateSelectionText " + key + ": " + settingsJson.getString(key));
                    String prefName = SETTINGS_PREF_NAME;
                    SharedPreferences sp = context.getSharedPreferences(prefName, Context.MODE_PRIVATE);
                    SharedPreferences.Editor e = sp.edit();

                    // Each present key is written with the type its reader expects: the font size
                    // as an int, hide and show-image as booleans, and the image URL only after a
                    // successful download.
                    if (key.equals(SELECTION_FONT_SIZE)) {
                        e.putInt(key, settingsJson.getInt(key));
                    } else if (key.equals(SELECTION_TEXT_HIDE) || key.equals(SELECTION_TEXT_SHOW_IMAGE)) {
                        e.putBoolean(key, settingsJson.getBoolean(key));
                    } else if (key.equals(SELECTION_TEXT_IMAGE)) {
                        String imageUrl = sp.getString(key, "");

                        String newImageUrl = settingsJson.getString(key).replace("\\/", "/");
                        Log.i(TAG, "updateSelectionText current url:" + imageUrl);
                        if ((imageUrl != null) && !imageUrl.equals(newImageUrl)) {
                            int responseCode = downloadCustomGraphic(context, key, newImageUrl);
                            if (responseCode == 200) {
                                Log.i(TAG, "updateSelectionText download image successfully - name:" + key);
                                e.putString(key, newImageUrl);
                            }
                        }
                    }
                    e.commit();
                }
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    /**
     * Copies the bottom border type, URL path and style as strings and downloads the border
     * graphic when its URL changed; as in updateSelectionText, a JSONException stops the remaining
     * keys.
     */
    public final void updateBottomBanner(@NonNull Context context) {

        try {
            for (String key : bottomBannerKeys) {
                if (settingsJson.has(key)) {
                    Log.i(TAG, "updateBottomBanner " + key + ": " + settingsJson.getString(key));
                    String prefName = SETTINGS_PREF_NAME;
                    SharedPreferences sp = context.getSharedPreferences(prefName, Context.MODE_PRIVATE);
                    SharedPreferences.Editor e = sp.edit();

                    if (key.equals(BOTTOM_BORDER_TYPE) || key.equals(BOTTOM_BORDER_URL_PATH) || key.equals(BOTTOM_BORDER_GRAPHIC_STYLE)) {
                        e.putString(key, settingsJson.getString(key));
                    } else if (key.equals(BOTTOM_BORDER_GRAPHICS)) {
                        String imageUrl = sp.getString(key, "");

                        String newImageUrl = settingsJson.getString(key).replace("\\/", "/");
                        Log.i(TAG, "updateBottomBanner current url:" + imageUrl);
                        if ((imageUrl != null) && !imageUrl.equals(newImageUrl)) {
                            int responseCode = downloadCustomGraphic(context, key, newImageUrl);
                            if (responseCode == 200) {
                                Log.i(TAG, "updateBottomBanner download image successfully - name:" + key);
                                e.putString(key, newImageUrl);
                            }
                        }
                    }
                    e.commit();
                }
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    /**
     * Passes each present color key to setCustomColor, which rejects invalid colors one by one
     * without stopping the loop.
     */
    public final void updateCustomColors(@NonNull Context context) {

        try {
            for (String key : colorKeys) {
                if (settingsJson.has(key)) {
                    Log.i(TAG, "updateCustomColors " + key + ": " + settingsJson.getString(key));
                    setCustomColor(context, key, settingsJson.getString(key));
                }
            }
        } catch (Exception e) {
            Log.e(TAG, "updateCustomColors error: ");
            e.printStackTrace();
        }
    }

    /**
     * Writes each queued icon entry: it downloads the icon, stores its text under _TEXT and its
     * color under _COLOR as plain text, and updates the form's icon row in the database. An
     * exception ends the loop, and the adapter is closed in finally.
     */
    public final void updateCustomFormLayouts(@NonNull Context context) {

        org.raltalor.collect.android.database.FileDbAdapter fileDbAdapter = new org.raltalor.collect.android.database.FileDbAdapter(context);

        try {
            fileDbAdapter.open();

            for (CustomFormLayout layout : iconLayouts) {
                Log.i(TAG, "updateCustomFormLayout " + layout);

                setFormIcon(context, layout.formKey, layout.formIconUrl);

                String textName = android.device.StringHelpers.suffixed(layout.formKey, "_TEXT");
                android.device.StringHelpers.logDebug("setFormIconText name :", textName, TAG);
                setCustomText(context, textName, layout.formIconText);

                String colorName = android.device.StringHelpers.suffixed(layout.formKey, "_COLOR");
                android.device.StringHelpers.logInfo("setFormIconColor name :", colorName, ", color:", layout.formIconColor, TAG);
                setCustomText(context, colorName, layout.formIconColor);

                fileDbAdapter.updateFormIcon(layout.formKey, layout.formIconUrl, layout.formIconText);
            }
        } catch (Exception e) {
            Log.e(TAG, "updateCustomFormLayout error: ");
            e.printStackTrace();
        } finally {
            fileDbAdapter.close2();
        }
    }

    /**
     * Writes each queued shading entry through setCustomFormLayout; an exception ends the loop for
     * the remaining entries.
     */
    public final void updateCustomFormShading(@NonNull Context context) {

        try {
            for (CustomFormLayout layout : shadingLayouts) {
                setCustomFormLayout(context, layout);
            }
        } catch (Exception e) {
            Log.e(TAG, "updateCustomFormShading error: ");
            e.printStackTrace();
        }
    }

    /**
     * Stores CustomerKey, then blanks the stored authorization code and calls getAuthorizationCode
     * on the same helper class.
     */
    public final void updateCustomerKey(@NonNull Context context) {

        try {
            if (settingsJson.has("CustomerKey")) {
                String customerKey = settingsJson.getString("CustomerKey");
                Log.i(TAG, "CustomerKey: " + customerKey);
                setCustomText(context, "CustomerKey", customerKey);
                ShippoUtils.updateAuthorizationCode(context, "");
                ShippoUtils.getAuthorizationCode(context);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Looks up one variable by ID in the stored definition list. Returns null for a null or empty
     * ID, an absent list, no match or a parse error. Value and Index are not filled, and Version
     * comes from the ID plus ValueVersion preference.
     */
    public final CustomLayoutUtils.UserVariables getUserVariable(@NonNull Context context, String variableID) {
        CustomLayoutUtils.UserVariables ridVariable = null;

        try {
            if (variableID != null && !variableID.equals("")) {
                String prefName = SETTINGS_PREF_NAME;
                SharedPreferences sp = context.getSharedPreferences(prefName, Context.MODE_PRIVATE);

                if (sp.contains(USERVARIABLES)) {

                    String userVariablesStr = sp.getString(USERVARIABLES, "");
                    Log.i(TAG, "getUserVariable str:" + userVariablesStr);

                    // The stored list is array text, so it is wrapped as member aaa of an object,
                    // parsed with JSONObject and read back with getJSONArray; for example, [ {...}
                    // ] becomes {"aaa" : [ {...} ]}.
                    String varString = "{ \"aaa\" :" + userVariablesStr + "}";
                    JSONObject jsonObject = new JSONObject(varString);

                    JSONArray jsonArray = jsonObject.getJSONArray("aaa");

                    for (int i = 0; i < jsonArray.length(); i++) {

                        JSONObject jsonUserVariables = jsonArray.getJSONObject(i);
                        // The first definition with a matching ID wins, and the loop stops there.
                        if (variableID.equals(jsonUserVariables.getString(USER_VARIABLE_ID))) {
                            ridVariable = new UserVariables();
                            ridVariable.Caption = jsonUserVariables.getString(USER_VARIABLE_CAPTION);
                            ridVariable.Hint = jsonUserVariables.getString(USER_VARIABLE_HINT);
                            ridVariable.DataName = jsonUserVariables.getString(USER_VARIABLE_DATANAME);
                            ridVariable.Type = jsonUserVariables.getString(USER_VARIABLE_TYPE);
                            ridVariable.ID = jsonUserVariables.getString(USER_VARIABLE_ID);
                            ridVariable.Ask = jsonUserVariables.getString(USER_VARIABLE_ASK);
                            ridVariable.Edit = jsonUserVariables.getString(USER_VARIABLE_EDIT);
                            ridVariable.Sync = jsonUserVariables.getString(USER_VARIABLE_SYNC);
                            ridVariable.Version = getUserVariableValueVersion(context, ridVariable.ID);
                            break;
                        }
                    }
                }
            }
        } catch (JSONException e) {
            e.printStackTrace();
        } catch (Exception e) {
            e.printStackTrace();
        }

        if (ridVariable != null)
            Log.d(TAG, "getUserVariable: ID  = " + variableID + " - Returned : " + ridVariable.toString());
        else
            Log.d(TAG, "getUserVariable: ID  = " + variableID + " - Returned : null");


        return ridVariable;
    }

    /**
     * Builds the variables from the stored list, settles each value between server and device, and
     * returns them sorted by UserVariablesComparator. An error part way through returns the
     * variables built so far, unsorted.
     */
    public final Vector getUserVariables(@NonNull Context context) {
        Vector userVariables = new Vector();

        try {

            String prefName = SETTINGS_PREF_NAME;
            SharedPreferences sp = context.getSharedPreferences(prefName, Context.MODE_PRIVATE);


            if (sp.contains(USERVARIABLES)) {

                String userVariablesStr = sp.getString(USERVARIABLES, "");
                Log.i(TAG, "getUserVariables str:" + userVariablesStr);

                String varString = "{ \"aaa\" :" + userVariablesStr + "}";
                JSONObject jsonObject = new JSONObject(varString);

                JSONArray jsonArray = jsonObject.getJSONArray("aaa");

                for (int i = 0; i < jsonArray.length(); i++) {

                    JSONObject jsonUserVariables = jsonArray.getJSONObject(i);

                    CustomLayoutUtils.UserVariables userVariableObj = new UserVariables();
                    userVariableObj.Caption = jsonUserVariables.getString(USER_VARIABLE_CAPTION);
                    userVariableObj.Hint = jsonUserVariables.getString(USER_VARIABLE_HINT);
                    userVariableObj.DataName = jsonUserVariables.getString(USER_VARIABLE_DATANAME);
                    userVariableObj.Type = jsonUserVariables.getString(USER_VARIABLE_TYPE);
                    userVariableObj.ID = jsonUserVariables.getString(USER_VARIABLE_ID);
                    userVariableObj.Ask = jsonUserVariables.getString(USER_VARIABLE_ASK);
                    userVariableObj.Edit = jsonUserVariables.getString(USER_VARIABLE_EDIT);
                    userVariableObj.Sync = jsonUserVariables.getString(USER_VARIABLE_SYNC);

                    // A definition without ValueVersion gets -1, so the local version, 0 by
                    // default, counts as newer and the device value is kept.
                    int server_version;
                    if (jsonUserVariables.has(USERVARIABLE_VALUE_VERSION))
                        server_version = jsonUserVariables.getInt(USERVARIABLE_VALUE_VERSION);
                    else
                        server_version = -1;
                    if (jsonUserVariables.has(USER_VARIABLE_INDEX))
                        userVariableObj.Index = jsonUserVariables.getInt(USER_VARIABLE_INDEX);
                    else
                        userVariableObj.Index = i;

                    int local_version = getUserVariableValueVersion(context, userVariableObj.ID);

                    Log.d(TAG, String.format("getUserVariables: %3$s - server version: %1$d ----- local version: %2$d", server_version, local_version, userVariableObj.ID));

                    // For synchronized variables the higher version wins. Example: local 2 against
                    // server 3 stores the server Value and sets the local version to 3, while
                    // local 3 or 4 against server 3 keeps the device value. The version is raised
                    // even when the server sent no Value.
                    if ("true".equalsIgnoreCase(userVariableObj.Sync)) {
                        // Keep the local value always - unless we are dealing with a new var
                        if (local_version < server_version) {
                            //local value is older than server please remove old and use new value;
                            if (jsonUserVariables.has(USER_VARIABLE_VALUE)) {
                                userVariableObj.Value = jsonUserVariables.getString(USER_VARIABLE_VALUE);
                                setUserVariable(context, userVariableObj.ID, userVariableObj.Value);
                            }
                            // update the version
                            setUserVariableValueVersion(context, userVariableObj.ID, server_version);
                        } else {
                            //leave as is
                            userVariableObj.Value = getUserVariableValue(context, userVariableObj.ID);
                        }
                    } else {
                        //Sync is false leave the value on mobile as is
                        //if new variable was added to mobile
                        if (userVariableExists(context, userVariableObj.ID) == false) {
                            //set the value;
                            if (jsonUserVariables.has(USER_VARIABLE_VALUE)) {
                                // Unsynchronized variables keep their device value; only a
                                // variable with no stored value is seeded from the server, and
                                // when the server has none, empty text is returned without being
                                // stored.
                                userVariableObj.Value = jsonUserVariables.getString(USER_VARIABLE_VALUE);
                                setUserVariable(context, userVariableObj.ID, userVariableObj.Value);
                            } else {
                                userVariableObj.Value = "";
                            }
                        } else {
                            userVariableObj.Value = getUserVariableValue(context, userVariableObj.ID);
                        }
                    }
                    userVariables.add(userVariableObj);
                    Log.d(TAG, "getUserVariables:Added Variable " + userVariableObj.Caption);
                }

                // Sorted only when the whole list parsed; the comparator is given this instance.
                Collections.sort(userVariables, new UserVariablesComparator(this));

            }
        } catch (JSONException e) {
            e.printStackTrace();
        } catch (Exception e) {
            e.printStackTrace();
        }

        return userVariables;
    }

    /**
     * Replaces the stored definition list with the server's and removes the value and version
     * preferences of variables that are gone or whose DataName changed. It then re-reads the list
     * with getUserVariables to settle values. The header text key is copied or removed in the same
     * editor.
     */
    public final void updateUserVariables(@NonNull Context context) {
        try {

            String prefName = SETTINGS_PREF_NAME;
            SharedPreferences sp = context.getSharedPreferences(prefName, Context.MODE_PRIVATE);
            SharedPreferences.Editor e = sp.edit();

            if (settingsJson.has(USERVARIABLES)) {

                Log.i(TAG, "updateUserVariables :" + settingsJson.getString(USERVARIABLES));

                String varString = "{ \"aaa\" :" + settingsJson.getString(USERVARIABLES) + "}";
                JSONObject jsonObjectFromServer = new JSONObject(varString);

                JSONArray jsonArrayFromServer = jsonObjectFromServer.getJSONArray("aaa");


                // An empty server list first clears the stored variables through a separate
                // commit; the empty list text is then still stored further down.
                if (jsonArrayFromServer == null || jsonArrayFromServer.length() == 0) {

                    clearUserVariables(context);

                } else if (sp.contains(USERVARIABLES)) {

                    String userVariablesOnMobileStr = sp.getString(USERVARIABLES, "");
                    Log.i(TAG, "updateUserVariables settings:" + userVariablesOnMobileStr);

                    String userVariablesOnMobileVarString = "{ \"aaa\" :" + userVariablesOnMobileStr + "}";
                    JSONObject userVariablesOnMobilejsonObject = new JSONObject(userVariablesOnMobileVarString);

                    JSONArray userVariablesOnMobileJsonArray = userVariablesOnMobilejsonObject.getJSONArray("aaa");


                    for (int i = 0; i < userVariablesOnMobileJsonArray.length(); i++) {

                        JSONObject userVariablesOnMobileJsonObject = userVariablesOnMobileJsonArray.getJSONObject(i);

                        boolean isFound = false;

                        for (int j = 0; j < jsonArrayFromServer.length(); j++) {

                            JSONObject jsonUserVariables = jsonArrayFromServer.getJSONObject(j);

                            // Matching is by ID; a server entry whose ID is not on the device
                            // needs no removal here and is seeded later by getUserVariables.
                            if (jsonUserVariables.getString(USER_VARIABLE_ID).equals(userVariablesOnMobileJsonObject.getString(USER_VARIABLE_ID))) {
                                isFound = true;
                                // A changed DataName makes the variable count as new: its old
                                // value and version are removed, so getUserVariables seeds it
                                // again from the server.
                                if (!userVariablesOnMobileJsonObject.getString(USER_VARIABLE_DATANAME).equals(jsonUserVariables.getString(USER_VARIABLE_DATANAME))) {
                                    e.remove(userVariablesOnMobileJsonObject.getString(USER_VARIABLE_ID));
                                    e.remove(userVariablesOnMobileJsonObject.getString(USER_VARIABLE_ID) + USERVARIABLE_VALUE_VERSION);
                                }
                                break;
                            }
                        }

                        if (!isFound) {
                            e.remove(userVariablesOnMobileJsonObject.getString(USER_VARIABLE_ID));
                            e.remove(userVariablesOnMobileJsonObject.getString(USER_VARIABLE_ID) + USERVARIABLE_VALUE_VERSION);
                        }
                    }
                    e.remove(USERVARIABLES);

                }
                e.putString(USERVARIABLES, settingsJson.getString(USERVARIABLES));
            } else {
                Log.i(TAG, "updateUserVariables clear");
                clearUserVariables(context);
            }

            //VariableMobileHeaderText
            if (settingsJson.has(VARIABLE_MOBILE_HEADER_TEXT)) {
                Log.i(TAG, "updateUserVariables :" + settingsJson.getString(VARIABLE_MOBILE_HEADER_TEXT));
                e.putString(VARIABLE_MOBILE_HEADER_TEXT, settingsJson.getString(VARIABLE_MOBILE_HEADER_TEXT));
            } else {
                Log.i(TAG, "updateUserVariables clear");
                e.remove(VARIABLE_MOBILE_HEADER_TEXT);
            }

            //Save Commit
            e.commit();

            //update our list of userVariables
            //Read them to kep values if possible from old one
            getUserVariables(context);

        } catch (JSONException e) {
            e.printStackTrace();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Stores a value for a variable, formatted by the variable's Type. For synchronized variables
     * it also sets the changed flag and raises the value version by one, so the device value
     * outranks the server's in getUserVariables.
     */
    public final void updateUserVariable(@NonNull Context context, String variableID, Object variableValue) {
        Log.d(TAG, "updateUserVariable - ID : " + variableID + " Value : " + variableValue);
        CustomLayoutUtils.UserVariables variableObj = getUserVariable(context, variableID);

        String strValue = "";

        if (variableValue != null) {
            // An unknown ID stores the value's toString, and a null value stores empty text.
            if (variableObj == null) {
                strValue = variableValue.toString();
            } else if (variableObj.Type.equals("date") && variableValue instanceof Date) {
                // Date values for date, time and datetime variables are written with these fixed
                // patterns in the default locale and time zone. A non-Date value for those types
                // reaches the toString branch at the end.
                SimpleDateFormat localDateFormat = new SimpleDateFormat("MM/dd/yyyy");
                strValue = localDateFormat.format((Date) variableValue);
            } else if (variableObj.Type.equals("time") && variableValue instanceof Date) {
                SimpleDateFormat localTimeFormat = new SimpleDateFormat("hh:mm:ss aa");
                strValue = localTimeFormat.format((Date) variableValue);
            } else if (variableObj.Type.equals("datetime") && variableValue instanceof Date) {
                SimpleDateFormat localDateTimeFormat = new SimpleDateFormat("MM/dd/yyyy hh:mm:ss aa");
                strValue = localDateTimeFormat.format((Date) variableValue);
            } else if (variableObj.Type.equals("integer")) {
                // Integers drop their fraction without rounding: 12.9 stores 12 and -3.7 stores
                // -3. Text that BigDecimal rejects is logged and stores empty text.
                try {
                    BigDecimal bd = new BigDecimal(variableValue.toString());
                    Long v = bd.longValue();
                    strValue = String.valueOf(v);
                } catch (NumberFormatException e) {
                    Log.e(TAG, "updateUserVariable NumberFormatException: " + variableValue);
                }

            } else if (variableObj.Type.equals("decimal")) {
                // Decimals go through double and AppUtils.formatDecimal; unparseable text again
                // stores empty text.
                try {
                    BigDecimal bd = new BigDecimal(variableValue.toString());
                    Double d = bd.doubleValue();
                    strValue = AppUtils.formatDecimal(d);
                } catch (NumberFormatException e) {
                    Log.e(TAG, "updateUserVariable NumberFormatException: " + variableValue);
                }

            } else {
                strValue = variableValue.toString();
            }
        }

        setUserVariable(context, variableID, strValue);

        // set the changed Value flag
        if (variableObj != null && variableObj.isSync()) {
            // Example: version 4 becomes 5. While the server still reports 4, getUserVariables
            // keeps this device value, and getNotSynchronizedVariables lists the variable through
            // the changed flag.
            setUserVariableChangedFlag(context, variableID, true);
            setUserVariableValueVersion(context, variableID, getUserVariableValueVersion(context, variableID) + 1);
        }
    }

    /**
     * The variable ID itself is the preference key for its value, in the same file as the other
     * settings.
     */
    public static void setUserVariable(@NonNull Context context, String variableID, String variableValue) {
        String prefName = SETTINGS_PREF_NAME;
        SharedPreferences sp = context.getSharedPreferences(prefName, Context.MODE_PRIVATE);
        SharedPreferences.Editor e = sp.edit();

        e.putString(variableID, variableValue);
        android.device.StringHelpers.logInfo("setUserVariable ID:", variableID, "=", variableValue, TAG);
        e.commit();
    }

    /**
     * Same storage as setUserVariable, used for account variables keyed by name.
     */
    public static void setVariable(@NonNull Context context, String key, String value) {

        String prefName = SETTINGS_PREF_NAME;
        SharedPreferences sp = context.getSharedPreferences(prefName, Context.MODE_PRIVATE);
        SharedPreferences.Editor e = sp.edit();

        e.putString(key, value);
        android.device.StringHelpers.logInfo("setVariable ID:", key, "=", value, TAG);
        e.commit();
    }

    /**
     * 0 when no version was stored, which is below any version the server sends.
     */
    public static int getUserVariableValueVersion(@NonNull Context context, String variableID) {
        String prefName = SETTINGS_PREF_NAME;
        SharedPreferences sp = context.getSharedPreferences(prefName, Context.MODE_PRIVATE);

        int version = sp.getInt(variableID + USERVARIABLE_VALUE_VERSION, 0);
        return version;
    }

    public static void setUserVariableValueVersion(@NonNull Context context, String variableID, int version) {
        String prefName = SETTINGS_PREF_NAME;
        SharedPreferences sp = context.getSharedPreferences(prefName, Context.MODE_PRIVATE);
        SharedPreferences.Editor e = sp.edit();

        e.putInt(variableID + USERVARIABLE_VALUE_VERSION, version);
        Log.i(TAG, "setUserVariableValueVer ID ver:" + variableID + USERVARIABLE_VALUE_VERSION + "=" + version);
        e.commit();
    }

    /**
     * Sets the flag that getNotSynchronizedVariables checks under the ID plus ValueChanged.
     */
    public static void setUserVariableChangedFlag(@NonNull Context context, String variableID, boolean changedFlag) {
        Log.d(TAG, "setUserVariableChangedValueFlag - ID : " + variableID + " Value : " + changedFlag);

        String prefName = SETTINGS_PREF_NAME;
        SharedPreferences sp = context.getSharedPreferences(prefName, Context.MODE_PRIVATE);
        SharedPreferences.Editor e = sp.edit();

        e.putBoolean(variableID + USERVARIABLE_VALUE_CHANGED, changedFlag);
        e.commit();
    }

    /**
     * Removes each listed variable's value and version, then the list itself, in one commit;
     * nothing happens when no list is stored.
     */
    public static void clearUserVariables(@NonNull Context context) {

        try {
            String prefName = SETTINGS_PREF_NAME;
            SharedPreferences sp = context.getSharedPreferences(prefName, Context.MODE_PRIVATE);
            SharedPreferences.Editor e = sp.edit();


            if (sp.contains(USERVARIABLES)) {
                String userVariablesOnMobileStr = sp.getString(USERVARIABLES, "");
                Log.i(TAG, "clearUserVariables settings:" + userVariablesOnMobileStr);

                String userVariablesOnMobileVarString = "{ \"aaa\" :" + userVariablesOnMobileStr + "}";
                JSONObject userVariablesOnMobilejsonObject = new JSONObject(userVariablesOnMobileVarString);
                JSONArray userVariablesOnMobileJsonArray = userVariablesOnMobilejsonObject.getJSONArray("aaa");

                for (int i = 0; i < userVariablesOnMobileJsonArray.length(); i++) {

                    JSONObject userVariablesOnMobileJsonObject = userVariablesOnMobileJsonArray.getJSONObject(i);

                    e.remove(userVariablesOnMobileJsonObject.getString(USER_VARIABLE_ID));
                    e.remove(userVariablesOnMobileJsonObject.getString(USER_VARIABLE_ID) + USERVARIABLE_VALUE_VERSION);
                }
                e.remove(USERVARIABLES);

                e.commit();
            }

        } catch (JSONException e) {
            e.printStackTrace();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Empty text when nothing is stored under the ID.
     */
    public static String getUserVariableValue(@NonNull Context context, String variableID) {

        String strValue = "";
        String prefName = SETTINGS_PREF_NAME;
        SharedPreferences sp = context.getSharedPreferences(prefName, Context.MODE_PRIVATE);

        strValue = sp.getString((variableID), "");
        android.device.StringHelpers.logInfo("getUserVariableValue ID:", variableID, " Value: ", strValue, TAG);

        return strValue;
    }

    /**
     * True when any value, even empty text, is stored under the ID; getUserVariables uses it to
     * tell a new unsynchronized variable from one the user already filled.
     */
    public static boolean userVariableExists(@NonNull Context context, String variableID) {

        String prefName = SETTINGS_PREF_NAME;
        SharedPreferences sp = context.getSharedPreferences(prefName, Context.MODE_PRIVATE);

        if (sp.contains(variableID)) {
            Log.i(TAG, "userVariableExist ID: TRUE");
            return true;
        } else {
            Log.i(TAG, "userVariableExist ID: FALSE");
            return false;
        }

    }

    /**
     * Lists synchronized variables whose changed flag is set, with their device value, version and
     * index; an error part way through returns those found so far.
     */
    public final ArrayList<CustomLayoutUtils.UserVariables> getNotSynchronizedVariables(@NonNull Context context) {
        ArrayList<CustomLayoutUtils.UserVariables> notSynchronizedVariables = new ArrayList<CustomLayoutUtils.UserVariables>();
        CustomLayoutUtils.UserVariables variable;

        try {
            String prefName = SETTINGS_PREF_NAME;
            SharedPreferences sp = context.getSharedPreferences(prefName, Context.MODE_PRIVATE);

            if (sp.contains(USERVARIABLES)) {
                String userVariablesStr = sp.getString(USERVARIABLES, "");
                Log.i(TAG, "getNotSynchronizedVariablesList str:" + userVariablesStr);

                String varString = "{ \"aaa\" :" + userVariablesStr + "}";
                JSONObject jsonObject = new JSONObject(varString);

                JSONArray jsonArray = jsonObject.getJSONArray("aaa");

                for (int i = 0; i < jsonArray.length(); i++) {

                    JSONObject jsonVariable = jsonArray.getJSONObject(i);

                    if ((USER_VARIABLE_SYNC_VALUE.equalsIgnoreCase(jsonVariable.getString(USER_VARIABLE_SYNC)))) {
                        if (sp.getBoolean((jsonVariable.getString(USER_VARIABLE_ID) + USERVARIABLE_VALUE_CHANGED), false)) {
                            variable = new UserVariables();
                            variable.Caption = jsonVariable.getString(USER_VARIABLE_CAPTION);
                            variable.Hint = jsonVariable.getString(USER_VARIABLE_HINT);
                            variable.DataName = jsonVariable.getString(USER_VARIABLE_DATANAME);
                            variable.Type = jsonVariable.getString(USER_VARIABLE_TYPE);
                            variable.ID = jsonVariable.getString(USER_VARIABLE_ID);
                            variable.Ask = jsonVariable.getString(USER_VARIABLE_ASK);
                            variable.Edit = jsonVariable.getString(USER_VARIABLE_EDIT);
                            variable.Sync = jsonVariable.getString(USER_VARIABLE_SYNC);
                            variable.Version = getUserVariableValueVersion(context, variable.ID);
                            variable.Value = getUserVariableValue(context, variable.ID);

                            if (jsonVariable.has(USER_VARIABLE_INDEX))
                                variable.Index = jsonVariable.getInt(USER_VARIABLE_INDEX);
                            else
                                variable.Index = i;

                            Log.d(TAG, "getNotSynchronizedVariablesList - Add : " + variable.toString());
                            notSynchronizedVariables.add(variable);
                        }
                    }
                }
            }
        } catch (JSONException e) {
            e.printStackTrace();
        } catch (Exception e) {
            e.printStackTrace();
        }

        Log.d(TAG, "getNotSynchronizedVariablesList - Returned : " + notSynchronizedVariables.size());
        return notSynchronizedVariables;
    }

    /**
     * Resets everything this class stores: the whole settings file, including user variables and
     * tokens, plus the form icon and branding folders, so the Uri getters return null afterwards.
     */
    public static void clearAllCustomItems(@NonNull Context context) {
        String prefName = SETTINGS_PREF_NAME;
        SharedPreferences sp = context.getSharedPreferences(prefName, Context.MODE_PRIVATE);
        SharedPreferences.Editor e = sp.edit();

        e.clear();
        e.commit();


        String storagePath;

        storagePath = StoragePaths.formIconDir;
        com.obvovan.ptouch.sdk.printdemo.SharedHelpers.logInfoAppended(new StringBuilder("clearAllCustomItems deleteFolder: "), storagePath, TAG);
        org.raltalor.collect.android.utilities.FileUtils.deleteDirectory(storagePath);

        storagePath = StoragePaths.brandingDir;
        com.obvovan.ptouch.sdk.printdemo.SharedHelpers.logInfoAppended(new StringBuilder("clearAllCustomItems deleteFolder: "), storagePath, TAG);
        org.raltalor.collect.android.utilities.FileUtils.deleteDirectory(storagePath);
    }

    public static boolean isVariablesOn(@NonNull Context context) {
        boolean isOn = false;

        try {

            String prefName = SETTINGS_PREF_NAME;
            SharedPreferences sp = context.getSharedPreferences(prefName, Context.MODE_PRIVATE);

            if (sp.contains(VARAIABLES)) {
                isOn = sp.getBoolean(VARAIABLES, false);
            }

        } catch (OutOfMemoryError e) {
            Log.i(TAG, "isVariablesOn error :");
            e.printStackTrace();
        } catch (Exception e) {
            Log.i(TAG, "isVariablesOn error :");
            e.printStackTrace();
        }

        android.device.StringHelpers.logInfoValueLast("isVariablesOn ret :", TAG, isOn);
        return isOn;
    }

    /**
     * Reads the boolean stored by updateFullScreenScan; false when absent or stored with another
     * type.
     */
    public static boolean isFullScreenScan(@NonNull Context context) {
        boolean isOn = false;

        try {

            String prefName = SETTINGS_PREF_NAME;
            SharedPreferences sp = context.getSharedPreferences(prefName, Context.MODE_PRIVATE);

            if (sp.contains(FULL_SCREEN_SCAN)) {
                isOn = sp.getBoolean(FULL_SCREEN_SCAN, false);
            }

        } catch (OutOfMemoryError e) {
            Log.i(TAG, "isFullScreenScan error :");
            e.printStackTrace();
        } catch (Exception e) {
            Log.i(TAG, "isFullScreenScan error :");
            e.printStackTrace();
        }

        android.device.StringHelpers.logInfoValueLast("isFullScreenScan ret :", TAG, isOn);
        return isOn;
    }

    /**
     * Reads the boolean stored by applyJsonSettings; false when absent or stored with another
     * type.
     */
    public static boolean isAutoStartForm(@NonNull Context context) {
        boolean isOn = false;

        try {

            String prefName = SETTINGS_PREF_NAME;
            SharedPreferences sp = context.getSharedPreferences(prefName, Context.MODE_PRIVATE);

            if (sp.contains(LOAD_FORM_AND_SET_VALUE_AUTOMATICALLY)) {
                isOn = sp.getBoolean(LOAD_FORM_AND_SET_VALUE_AUTOMATICALLY, false);
            }

        } catch (OutOfMemoryError e) {
            Log.i(TAG, "isAutoStartForm error :");
            e.printStackTrace();
        } catch (Exception e) {
            Log.i(TAG, "isAutoStartForm error :");
            e.printStackTrace();
        }

        android.device.StringHelpers.logInfoValueLast("isAutoStartForm ret :", TAG, isOn);
        return isOn;
    }

    /**
     * Same rule for the companion key copied beside the autostart flag.
     */
    public static boolean isAutoStartFormInDefaultProject(@NonNull Context context) {
        boolean isOn = false;

        try {

            String prefName = SETTINGS_PREF_NAME;
            SharedPreferences sp = context.getSharedPreferences(prefName, Context.MODE_PRIVATE);

            if (sp.contains("isAutoStartFormInDefaultProject")) {
                isOn = sp.getBoolean("isAutoStartFormInDefaultProject", false);
            }

        } catch (OutOfMemoryError e) {
            Log.i(TAG, "isAutoStartFormInDefaultProject error :");
            e.printStackTrace();
        } catch (Exception e) {
            Log.i(TAG, "isAutoStartFormInDefaultProject error :");
            e.printStackTrace();
        }

        android.device.StringHelpers.logInfoValueLast("isAutoStartFormInDefaultProject ret :", TAG, isOn);
        return isOn;
    }

    /**
     * Stores the token encrypted with KeyStoreCrypto when present, and removes the stored token
     * when the settings omit it.
     */
    public final void updateFirebaseToken(@NonNull Context context) {

        Log.i(TAG, "updateFirebaseToken:");
        try {
            if (settingsJson.has(SUFFIX_CUSTOM_COLOR_FIREBASE_TOKEN)) {
                String token = settingsJson.getString(SUFFIX_CUSTOM_COLOR_FIREBASE_TOKEN);
                Log.i(TAG, "updateFirebaseToken: received");
                String hashToken = KeyStoreCrypto.instance.encrypt(token);
                setCustomText(context, SUFFIX_CUSTOM_COLOR_FIREBASE_TOKEN, hashToken);

            } else {
                String prefName = SETTINGS_PREF_NAME;
                SharedPreferences sp = context.getSharedPreferences(prefName, Context.MODE_PRIVATE);
                SharedPreferences.Editor e = sp.edit();

                e.remove(SUFFIX_CUSTOM_COLOR_FIREBASE_TOKEN);

                Log.i(TAG, "updateFirebaseToken:" + "Remove " + SUFFIX_CUSTOM_COLOR_FIREBASE_TOKEN);
                e.commit();
            }

        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Returns the decrypted token, or null when none is stored.
     */
    public static String getFirebaseToken(@NonNull Context context) {
        String str = null;
        String encodeToken = getCustomText(context, SUFFIX_CUSTOM_COLOR_FIREBASE_TOKEN, "");
        if (!StringUtils.isNullOrEmpty(encodeToken)) {
            str = KeyStoreCrypto.instance.decrypt(encodeToken);
        }
        return str;
    }

    /**
     * Stores a token supplied outside the settings flow, encrypted the same way as in the update
     * method.
     */
    public static void setFirebaseToken(@NonNull Context context, String token) {
        Log.i(TAG, "updateFirebaseToken: set");
        String hashToken = KeyStoreCrypto.instance.encrypt(token);
        setCustomText(context, SUFFIX_CUSTOM_COLOR_FIREBASE_TOKEN, hashToken);
    }

    /**
     * Stores an expiry as a long; the next applyJsonSettings run replaces or removes it.
     */
    public static void setFirebaseTokenExpire(@NonNull Context context, long expire) {
        Log.i(TAG, "updateFirebaseTokenExpire: " + expire);
        try {
            String prefName = SETTINGS_PREF_NAME;
            SharedPreferences sp = context.getSharedPreferences(prefName, Context.MODE_PRIVATE);
            SharedPreferences.Editor e = sp.edit();

            e.putLong(SUFFIX_CUSTOM_COLOR_FIREBASE_EXPIRE, expire);
            e.commit();

        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Replaces the expiry with the settings value as a long, or removes it when absent. A value
     * that getLong rejects throws and skips the commit, keeping the old expiry.
     */
    public final void updateFirebaseTokenExpire(@NonNull Context context) {

        Log.i(TAG, "updateFirebaseTokenExpire:");
        try {
            String prefName = SETTINGS_PREF_NAME;
            SharedPreferences sp = context.getSharedPreferences(prefName, Context.MODE_PRIVATE);
            SharedPreferences.Editor e = sp.edit();

            if (settingsJson.has(SUFFIX_CUSTOM_COLOR_FIREBASE_EXPIRE)) {
                long token = settingsJson.getLong(SUFFIX_CUSTOM_COLOR_FIREBASE_EXPIRE);
                e.putLong(SUFFIX_CUSTOM_COLOR_FIREBASE_EXPIRE, token);

                Log.i(TAG, "updateFirebaseTokenExpire:" + "value = " + token);
            } else {
                e.remove(SUFFIX_CUSTOM_COLOR_FIREBASE_EXPIRE);

                Log.i(TAG, "updateFirebaseTokenExpire:" + "Remove " + SUFFIX_CUSTOM_COLOR_FIREBASE_EXPIRE);
            }

            e.commit();

        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Same replace-or-remove rule for the video size limit; removal makes
     * getOverrideVideoSizeLimit return the default.
     */
    public final void updateOverrideVideoSizeLimit(@NonNull Context context) {

        Log.i(TAG, "updateOverrideVideoSizeLimit:");
        try {
            String prefName = SETTINGS_PREF_NAME;
            SharedPreferences sp = context.getSharedPreferences(prefName, Context.MODE_PRIVATE);
            SharedPreferences.Editor e = sp.edit();

            if (settingsJson.has(OVERRIDE_VIDEO_SIZE_LIMIT)) {
                long limit = settingsJson.getLong(OVERRIDE_VIDEO_SIZE_LIMIT);
                e.putLong(OVERRIDE_VIDEO_SIZE_LIMIT, limit);

                Log.i(TAG, "updateOverrideVideoSizeLimit:" + "value = " + limit);
            } else {
                e.remove(OVERRIDE_VIDEO_SIZE_LIMIT);

                Log.i(TAG, "updateOverrideVideoSizeLimit:" + "Remove " + OVERRIDE_VIDEO_SIZE_LIMIT);
            }

            e.commit();

        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * A stored value of another type throws inside getLong, is caught and logged, and leaves the
     * default.
     */
    public static long getOverrideVideoSizeLimit(@NonNull Context context) {
        long limit = DEFAULT_VIDEO_LIMIT_SIZE;

        try {
            String prefName = SETTINGS_PREF_NAME;
            SharedPreferences sp = context.getSharedPreferences(prefName, Context.MODE_PRIVATE);

            if (sp.contains(OVERRIDE_VIDEO_SIZE_LIMIT)) {
                limit = sp.getLong(OVERRIDE_VIDEO_SIZE_LIMIT, DEFAULT_VIDEO_LIMIT_SIZE);
            }

        } catch (Exception e) {
            e.printStackTrace();
        }

        Log.i(TAG, "getOverrideVideoSizeLimit: " + limit);

        return limit;
    }

    /**
     * The upload size limit in whole megabytes. The uploader's byte limit is this times 1 MB minus
     * 2 KB, the same rule the video limit is stored under (the default 31455232 bytes is 30 MB
     * minus 2 KB), so the megabytes are read back from the (overridable) video limit.
     */
    public static long getMaxUploadSizeMb(@NonNull Context context) {
        long limit = getOverrideVideoSizeLimit(context);
        // Adding 2 KB before the integer division undoes the stored rule for exact values, and
        // other values round down. For example, 10483712 bytes gives 10, and 5000000 gives 4
        // because 5002048 is below 5 times 1048576.
        return (limit + 2 * 1024) / (1024L * 1024L);
    }

    /**
     * Sets the wallpaper or body color as the window background of the tablet form chooser only; a
     * null activity or any other activity returns early.
     */
    public static void applyWallPaper(final @Nullable Activity activity) {

        WallPos defaultPos = WallPos.Fill;

        if (activity == null) {
            Log.d(TAG, "Activity is null");
            return;
        } else if (!(activity instanceof TabletProjectFormChooserList)) {
            Log.d(TAG, "Just apply for form list");
            return;
        }

        Drawable drawable = CustomLayoutUtils.getWallPaperDrawable(activity, R.color.nav_bar_default_background);

        if (drawable instanceof BitmapDrawable) {
            BitmapDrawable bitmapDrawable = (BitmapDrawable) drawable;

            // The position text must match a WallPos constant exactly. An unknown name makes
            // valueOf throw IllegalArgumentException, which is not caught here; empty or absent
            // text uses Fill.
            String posStr = CustomLayoutUtils.getCustomText(activity, WALL_PAPER_POSITION_KEY, null);
            WallPos pos = !StringUtils.isNullOrEmpty(posStr) ? WallPos.valueOf(posStr) : defaultPos;

            // Tiling is reset first, so only the Tile case repeats the image.
            bitmapDrawable.setTileModeXY(null, null);

            // Cases follow the declaration order of WallPos
            switch (pos.ordinal()) {
                // By ordinal, 1 is Crop and clips, 3 is Tile and repeats, 4 is Center and centers,
                // while Fill and Fit, 0 and 2, both fill; reordering WallPos changes which case
                // each name reaches.
                case 1:
                    bitmapDrawable.setGravity(Gravity.CLIP_VERTICAL | Gravity.CLIP_HORIZONTAL);
                    break;
                case 3:
                    bitmapDrawable.setTileModeXY(Shader.TileMode.REPEAT, Shader.TileMode.REPEAT);
                    break;
                case 4:
                    bitmapDrawable.setGravity(Gravity.CENTER);
                    break;
                default:
                    bitmapDrawable.setGravity(Gravity.FILL);
                    break;
            }
        }

        // A ColorDrawable skips the positioning above and is set as it is.
        activity.getWindow().getDecorView().setBackgroundDrawable(drawable);

        if (activity instanceof ListActivity) {

            ListView listView = ((ListActivity) activity).getListView();
            // A transparent cache color hint keeps the list from painting a solid color over the
            // wallpaper while it scrolls, and the empty view gets the same background.
            listView.setCacheColorHint(Color.TRANSPARENT);

            if (listView.getEmptyView() != null) {
                listView.getEmptyView().setBackgroundDrawable(drawable);
            }
        }
    }

    /**
     * One user variable ("My Info" field) as the server defines it; Ask, Edit and Sync hold
     * "true" or "false", Value is the value kept on the device and Version its value version.
     */
    public final class UserVariables {
        /**
         * These fields copy the JSON members of the same name as text; Type selects the formatting
         * branch in updateUserVariable.
         */
        public String Caption;
        public String Hint;
        public String DataName;
        public String Type;
        public String ID;
        public String Ask;
        public String Edit;
        public String Sync;
        /**
         * Filled by getUserVariables and getNotSynchronizedVariables, but not by getUserVariable.
         */
        public String Value;
        public int Version;
        /**
         * The JSON Index member, or the position in the stored list when that member is absent.
         */
        public int Index;

        /**
         * Case-insensitive, so TRUE counts; any other text, or null, gives false.
         */
        public boolean isSync() {
            return "true".equalsIgnoreCase(Sync);
        }
    }

    /** Wallpaper placement, in the order applyWallPaper's switch reads them. */
    public enum WallPos { Fill, Crop, Fit, Tile, Center }

    /**
     * A form's custom look from the server settings: its icon (URL, text, colour) or its
     * shading and colours; applyJsonSettings stores them per form key.
     */
    public final class CustomFormLayout {
        /**
         * formKey names every preference written for the form. The four-argument constructor sets
         * the icon fields and the other constructor sets the shading fields, leaving the rest
         * null.
         */
        public final String formKey;
        public String formIconUrl;
        public String formIconText;
        public String formIconColor;
        public String shading;
        public String textColor;
        public String borderAnswerColor;
        public String headingColor;
        public String rowShading;
        public String rowTextColor;
        public String rowColor;
        public String borderAroundHeading;
        public String borderAroundAnswer;
        public String buttonShaded;
        public String buttonShadedColor;
        public String buttonTextColor;
        public String buttonActiveTextColor;
        public String labelShading;
        public String labelLinesColor;
        public String labelHeadingColor;
        public String labelTextColor;
        public String answerColor;
        public String answerBGColor;

        public CustomFormLayout(String formKey, String formIconUrl, String formIconText, String formIconColor) {
            this.formKey = formKey;
            this.formIconUrl = formIconUrl;
            this.formIconText = formIconText;
            this.formIconColor = formIconColor;
        }

        public CustomFormLayout(String formKey, String shading, String textColor, String borderAnswerColor,
                String headingColor, String rowShading, String rowTextColor, String rowColor,
                String borderAroundHeading, String borderAroundAnswer, String buttonShaded,
                String buttonShadedColor, String buttonTextColor, String buttonActiveTextColor,
                String labelShading, String labelLinesColor, String labelHeadingColor, String labelTextColor,
                String answerColor, String answerBGColor) {
            this.formKey = formKey;
            this.shading = shading;
            this.textColor = textColor;
            this.borderAnswerColor = borderAnswerColor;
            this.headingColor = headingColor;
            this.rowShading = rowShading;
            this.rowTextColor = rowTextColor;
            this.rowColor = rowColor;
            this.borderAroundHeading = borderAroundHeading;
            this.borderAroundAnswer = borderAroundAnswer;
            this.buttonShaded = buttonShaded;
            this.buttonShadedColor = buttonShadedColor;
            this.buttonTextColor = buttonTextColor;
            this.buttonActiveTextColor = buttonActiveTextColor;
            this.labelShading = labelShading;
            this.labelLinesColor = labelLinesColor;
            this.labelHeadingColor = labelHeadingColor;
            this.labelTextColor = labelTextColor;
            this.answerColor = answerColor;
            this.answerBGColor = answerBGColor;
        }

        @Override
        public String toString() {
            // An entry with an icon URL prints that URL, otherwise its shading value.
            return "CustomFormLayout " + formKey + (formIconUrl != null ? " icon:" + formIconUrl : " shading:" + shading);
        }
    }
}
