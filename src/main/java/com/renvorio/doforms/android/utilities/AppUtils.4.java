package com.renvorio.doforms.android.utilities;

import paths.StoragePaths;

import android.app.Activity;
import android.app.ListActivity;
import android.app.TabActivity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager.NameNotFoundException;
import android.database.Cursor;
import android.graphics.Color;
import android.net.wifi.WifiManager;
import android.os.Build;
import android.preference.PreferenceManager;
import android.telephony.TelephonyManager;
import android.util.Log;
import android.view.View;
import android.view.Window;
import android.widget.LinearLayout;
import android.widget.TextView;

import app.config.DataCenterConfig;
import com.google.zxing.client.android.CaptureActivity;
import com.renvorio.doforms.android.R;
import com.renvorio.doforms.android.activities.DispatchCalendarActivity;
import com.renvorio.doforms.android.activities.HoneywellActivity;
import com.renvorio.doforms.android.activities.MyInfoActivity;
import com.renvorio.doforms.android.activities.NavBarStyleMainActivity;
import com.renvorio.doforms.android.activities.NewSketchActivity;
import com.renvorio.doforms.android.activities.ProjectFormChooserList;
import com.renvorio.doforms.android.activities.SearchActivity;
import com.renvorio.doforms.android.activities.SketchActivity;
import com.renvorio.doforms.android.activities.StartUpSignUpActivity;
import com.renvorio.doforms.android.activities.ZebraActivity;
import com.renvorio.doforms.android.tablet.activities.TabletProjectFormChooserList;
import com.renvorio.doforms.android.views.doFormsHeader;
import java.io.File;
import java.lang.reflect.Method;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.HashMap;
import java.util.Set;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;
import org.raltalor.collect.android.preferences.ServerPreferences;
import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.NodeList;
import org.xml.sax.SAXParseException;

public final class AppUtils {
	public static final AppUtils INSTANCE = new AppUtils();
	public static final String DEFAULT_TEXT_BRANDING_COLOR;
	public static boolean initialized;
	public static final String       DEVICE_ID;
	public Context  appContext;
	public int      count;
	public float    lastAccuracy;
	public boolean  cancelled = false;
	public boolean  busy = false;
	public final CommonUtils$ElapseTime elapsedTimer = new CommonUtils$ElapseTime(this, "");
	public boolean controlsSoftkey = false;

    public static void setWhiteLabelAccountName(Context context, String accountName){
		android.device.a.v("setWhiteLabelAccountName value:", accountName, "CommonUtils");
                                		
		SharedPreferences preferences = context.getSharedPreferences("WHITE_LABEL_PREFS_NAME", Context.MODE_PRIVATE);
		SharedPreferences.Editor edit = preferences.edit();
        edit.putString("WHITE_LABEL_ACCOUNT_NAME", accountName);
        // commit writes synchronously and blocks the caller until the preference is stored.
        edit.commit();	
	}
	
    public static boolean isLocalTriggerPending(Context context, String formId) {
    	SharedPreferences prefs = context.getSharedPreferences("LocalNeedToTrigger", Context.MODE_PRIVATE);
    	// Only the key's presence is checked. The stored value is ignored.
    	return prefs.contains(formId);
    }
    
    /**
     * Escapes stray angle brackets so the text can be parsed as html: complete
     * tags are swapped for their hashes, every remaining "<" and ">" is escaped,
     * then the tags are put back.
     */
    public static String escapeAngleTags(String html) {
    	// A null input is returned as null.
    	if ( html == null )
    		return html;
    	
    	// Quoted attribute values are matched whole, so a ">" inside quotes, as in <a
    	// title="x>y">, stays part of the tag instead of ending it.
    	Pattern p = Pattern.compile("<(\"[^\"]*\"|'[^']*'|[^'\">])*>");
    	Matcher m = p.matcher(html);	    
    	HashMap<String, String> map = new HashMap<String, String>(); 
    	while (m.find()) {
    		try {
    			String value = m.group(0); 
    			String key = md5Hash(value);
    			map.put(key, value);
    	        // String.replace swaps every copy of the tag, not just this match. The matcher
    	        // still walks the unmodified input, so a repeated tag maps to the same key and its
    	        // second replace changes nothing.
    	        html = html.replace(value, key);
    		} catch (ArrayIndexOutOfBoundsException e) { 
    		}
    	}
    	
    	//tags are hashed at this point, so any angle bracket left is escaped
        html = html.replace("<=", "&lt;=");
        html = html.replace("<>?", "&lt;&gt;?");
        html = html.replace("<", "&lt;");
        html = html.replace(">", "&gt;");
        
        Set<String> keys = map.keySet();
    	for (String key : keys) {
    		String value = map.get(key);
    		html = html.replace(key, value);
    	}
    	
        return html;
    }
    
    public static void setWhiteLabelLanguages(Context context, String languages){
    	android.device.a.v("setWhiteLabelLanguages value:", languages, "CommonUtils");
                                		
		SharedPreferences preferences = context.getSharedPreferences("WHITE_LABEL_PREFS_NAME", Context.MODE_PRIVATE);
		SharedPreferences.Editor edit = preferences.edit();
        edit.putString("WHITE_LABEL_LANGUAGE", languages);
        edit.commit();	
	}
	
	public static String getAccountFlavor(Context context){
    	SharedPreferences prefs = context.getSharedPreferences("AccountFlavorPref", Context.MODE_PRIVATE);
    	if (prefs.contains("accountFlavors"))
    		return prefs.getString("accountFlavors", "basic");
    	return "basic";
    }
    
    public static boolean isLogout(Context context) {
    	SharedPreferences prefs = context.getSharedPreferences("Logout", Context.MODE_PRIVATE);
    	Log.i("CommonUtils", "isLogout : " + prefs.contains("Logout"));
    	// Logout is detected by the presence of the key, whatever value it holds.
    	return prefs.contains("Logout");
    }    
    
    /**
     * delete backup files after X time to save space
     * @param context
     * @param forceToRun delete all backups now
     * @return number of deleted backups
     */
    public static int purgeBackupData(Context context, boolean forceToRun){
    	// Purges that run on the same Context object are serialized.
    	synchronized(context) {
	        SharedPreferences sharedPref = 
	    	        PreferenceManager.getDefaultSharedPreferences(context);
			// The setting is stored as a string. A non-numeric value throws NumberFormatException
			// here, outside the try blocks, so it reaches the caller.
			long purgeExpiration = Long.valueOf(sharedPref.getString("auto_backup_purge_schedule", "60"));	
			Log.i("CommonUtils", "purgeBackupData schelduled in: " + purgeExpiration + " days");
			
			int numDeleted = 0;

	    	// -1 means purge at midnight, and any positive value is an age in days. Zero or any
	    	// other negative disables purging unless forceToRun is set. isPurgeBackupEnabled
	    	// applies the same rule without the force flag.
	    	if(purgeExpiration > 0L || forceToRun || purgeExpiration == -1){
	    		if(forceToRun){
					Log.i("CommonUtils", "purgeBackupData delete all immediately!");
					// With an expiration of 0, every backup whose age in whole days is 0 or more
					// qualifies. A createdate later than the device clock gives a negative age and
					// is kept.
					purgeExpiration = 0L;
	    		}
	    		
				org.raltalor.collect.android.database.b_2 fda = new org.raltalor.collect.android.database.b_2(context);
				try {
					fda.Q1();
					try {
						Cursor curosr = fda.C0("backup", null, "createdate DESC");
						try{
							curosr.moveToFirst();
							while (!curosr.isAfterLast()) {
								try{
									String createDate = curosr.getString(curosr.getColumnIndex("createdate"));
									
									// createdate is stored as 14 digits in yyyyMMddHHmmss form. A
									// row that fails to parse is logged and skipped by the per-row
									// catch.
									SimpleDateFormat sdf = new SimpleDateFormat("yyyyMMddHHmmss");					
									Date date1 = sdf.parse(createDate);
									boolean canDelete = false;
									long diff = 0;
									/*
									 * -1 = purge at midnight
									 * otherwise purge backups older than x days
									 */
									if(purgeExpiration == -1){ 
										Log.i("CommonUtils", "purgeBackupData Purge at Midnight!");
										Calendar cal = Calendar.getInstance();
								        cal.set(Calendar.HOUR_OF_DAY, 0);
								        cal.set(Calendar.MINUTE, 0);
								        cal.set(Calendar.SECOND, 0);
										// Milliseconds are not cleared, so the cutoff is today's
										// 00:00:00 plus the current millisecond. Anything created
										// before today is deleted.
										canDelete = date1.compareTo(cal.getTime()) < 0;							
										// diff is only logged on this branch. canDelete does not
										// depend on it.
										diff = (cal.getTime().getTime() - date1.getTime()) / (24 * 60 * 60 * 1000);								
									}else{									
										Date date2 = new Date();		
										//difference in milliseconds
										diff = date2.getTime() - date1.getTime();	
										//difference in days
										diff = diff / (24 * 60 * 60 * 1000);	
										canDelete = purgeExpiration <= diff;
									}
									
									if(canDelete){
										String path = curosr.getString(curosr.getColumnIndex("path"));
										// The parent directory of the backup file. A path with no
										// "/" throws here, and that row is skipped.
										String newpath = path.substring(0, path.lastIndexOf("/"));									
										fda.w2(path, "", curosr.getString(curosr.getColumnIndex("sms_key")));
										org.raltalor.collect.android.utilities.a.n(newpath);									
										String keyId = curosr.getString(curosr.getColumnIndex("_id"));
										fda.Q(Long.valueOf(keyId));
										
									   Log.i("CommonUtils", "purgeBackupData path: " + path 
									   		+ ", " + diff
											+ ", keyId:" + keyId);
										numDeleted++;
									}					
								} catch (Exception e) {
									Log.i("CommonUtils", "purgeBackupData error: ");
									e.printStackTrace();
								}
								
								// The cursor is advanced outside the per-row try, so a failing row
								// cannot stall the loop.
								curosr.moveToNext();
							}
						} finally {
							curosr.close();
						}
					} finally {
						// Runs even when the query or the loop throws.
						fda.p();
					}
					
				} catch (Exception e) {
					Log.i("CommonUtils", "purgeBackupData error: ");
					e.printStackTrace();
				}
	    	}else
	    		Log.i("CommonUtils", "purgeBackupData not purge backup!");
			
			// Returns 0 when purging is disabled or the database step fails before any row is
			// handled.
			return numDeleted;
    	}
    }    
    
    public static void setWhiteLabelPinRequired(Context context, boolean required){
    	android.device.a.x("setWhiteLabelPinRequired value:", "CommonUtils", required);
                                		
		SharedPreferences preferences = context.getSharedPreferences("WHITE_LABEL_PREFS_NAME", Context.MODE_PRIVATE);
		SharedPreferences.Editor edit = preferences.edit();
        edit.putBoolean("WHITE_LABEL_PIN_REQUIRED", required);
        edit.commit();	
    }
    
    public static String getVersionName(Context context)	{
    	String ret = "";
    	
    	try {
			PackageInfo info = context.getPackageManager().getPackageInfo( context.getPackageName(), 0);

			if ( DataCenterConfig.activeFlags[0] ) {
				ret = info.versionName;  
			}
			else {
				ret = info.versionName;
			}

		} catch (NameNotFoundException e) {
			e.printStackTrace();
			ret = "";
		}
    	
		return ret;	
    }
    
    /**
     * Returns the data scanned into the intent by the optional PDF417 library,
     * or an empty string if the library or its getPDF417Data method is missing.
     *
     * @param intent the android intent
     * @return the string of data returned from the pdf417.
     */
    public static String getPdf417Data(Intent intent) {
        Class pdf417 = findPdf417Class();
        if (pdf417 != null) {
            Class[] types = { Intent.class };
            Method method = null;
            try {
                method = pdf417.getMethod("getPDF417Data", types);
            } catch (NoSuchMethodException e) {
            } catch (RuntimeException e) {
                Log.w("CommonUtils", "Unexpected error while finding method ".concat("getPDF417Data"), e);
            }
            if (method != null) {
                // The library method is looked up by name at run time, so the app still works when
                // the PDF417 library is absent.
                return (String) invokeReflective(method, intent);
            }
        }
        
        return "";
    }
    
    public static boolean isMoreRecordDispatch(){
    	File synclist = new File(android.device.a.k(new StringBuilder(), StoragePaths.formlistDir, "dispatch_synclist.xml"));
    	boolean ret = false;
    	
    	if(synclist.exists()){
    		AppUtils utils = AppUtils.INSTANCE;
    		utils.elapsedTimer.start("isMoreRecordDispatch");
    		
	    	Document doc = null;
	        try {
	            DocumentBuilderFactory dbf = DocumentBuilderFactory.newInstance();
	            DocumentBuilder db = dbf.newDocumentBuilder();
	            doc = db.parse(synclist);
	        } catch (SAXParseException e) {
	        	Log.e("CommonUtils","isMoreRecordDispatch SAXParseException");
	        } catch (Exception e) {
	            e.printStackTrace();
	        }
	
	        // A parse failure leaves doc null, and the result stays false.
	        if(doc != null) {
	            NodeList nl = doc.getElementsByTagName("records");
	            for(int xx = 0; xx < nl.getLength(); xx++) {
	                Element e = (Element)nl.item(xx);
	                
	                String moreRecords = e.getAttribute("moreRecords");
	                android.device.a.v("isMoreRecordDispatch moreRecords = ", moreRecords, "CommonUtils");
	                
	                // Any value containing "true" counts. The first records element that has it
	                // ends the search. A missing attribute yields "" from the DOM and counts as
	                // false.
	                if ( moreRecords != null 
	                		&& moreRecords.contains("true") ) {
	                	ret = true;
	                	break;
	                }
	                else {
	                	ret = false;
	                }
	            }
	        }
	        
	        utils.elapsedTimer.end();
    	}

        Log.i("CommonUtils","isMoreRecordDispatch "
                    +synclist.getAbsolutePath()
                    +", ret:"+ret);
        return ret;
    }
    
    public static void setActivityContentView(Activity activity, int layoutId) {
    	try {
    		if(isLargeScreen(activity)){
    			boolean isMainMenu = false;
    			
    			if(activity.getParent() instanceof NavBarStyleMainActivity)
    				isMainMenu = true;
    			
    			// && binds tighter than ||. SearchActivity qualifies only under the nav-bar main
    			// menu, and the sketch activities only with the two sketch layouts. Everything
    			// else is wrapped in the base layout.
    			if(activity instanceof ListActivity 
    			||activity instanceof TabActivity 
        		||(activity instanceof StartUpSignUpActivity && layoutId == R.layout.start_up_layout_2)
                || activity instanceof ServerPreferences
                || activity instanceof ProjectFormChooserList 
                || activity instanceof TabletProjectFormChooserList 
                || activity instanceof MyInfoActivity
                || activity instanceof DispatchCalendarActivity
                || activity instanceof SearchActivity && isMainMenu
                || (activity instanceof SketchActivity || activity instanceof NewSketchActivity) 
        		&& (layoutId == R.layout.new_sketch_layout || layoutId == R.layout.new_sketch_layout2)){
    				
    				activity.setContentView(layoutId);
    		    }else{
    		    	activity.setContentView(R.layout.doforms_base_layout);
    		        View item = View.inflate(activity, layoutId, null);
    		        final LinearLayout linearLayout = (LinearLayout) 
    		        activity.findViewById(R.id.doforms_contents);
    		        
    		        // Without a doforms_contents container, the plain layout is used. Orientation
    		        // and system-bar handling are then skipped.
    		        if ( linearLayout == null ) {
    		            // fall back
    		            activity.setContentView(layoutId);
    		            return;
    		        }
    		        
    		        // inflate sub-layout
    		        linearLayout.addView(item);
    		    }
    			
    			// Portrait is forced when the app setting asks for it or the system rotation lock
    			// is on. Otherwise the sensor decides.
    			if (isPortraitMode(activity) || isSystemAutoLockScreen(activity))
    				activity.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
    			else
    				activity.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_SENSOR);
    	    	hideSystemBars(activity);
    		} else {
            	// Android requires window features to be requested before setContentView, and the
            	// custom title layout can only be set after it. Keep these three calls in this
            	// order.
            	activity.requestWindowFeature(Window.FEATURE_CUSTOM_TITLE);
                activity.setContentView(layoutId);
                activity.getWindow().setFeatureInt(Window.FEATURE_CUSTOM_TITLE, R.layout.main_menu_title);            
    		}
		} catch (Exception e) {
			e.printStackTrace();
		}
    }
    
    public static Context getAppContext(AppUtils utils) {
    	return utils.appContext;
    }
    
    public static Intent getBarcodeCaptureIntent(Context context){
    	Intent intent=null;
    	// Zebra and Honeywell hardware scanners take priority over the user's scanner preference.
    	if(ZebraActivity.isZebraDevice(context))
        	intent = new Intent(context,ZebraActivity.class);
    	else if(HoneywellActivity.isHoneywellDevice())
        	intent = new Intent(context,HoneywellActivity.class);
    	else {
			SharedPreferences settings =
			        PreferenceManager.getDefaultSharedPreferences(context);
			
			 String[] choices = context.getResources().getStringArray(R.array.barcode_scanner_types_values);
			 //get the first one, "Using ZXing"
			 String defaultChoice = choices[0];
            
            String currentChoice = settings.getString("barcode_scanner", defaultChoice);
            
            if(currentChoice.equals(defaultChoice)){
            	intent = new Intent(context,CaptureActivity.class);
            }else{
				intent = new Intent();
				
	            if(findPdf417Class() != null){
	            	Class pdf417 = findPdf417Class();
	            	if (pdf417 != null) {
	            		Class[] types = { Context.class };
	            		Method method;
	            		try {
	            			method = pdf417.getMethod("getPDF417Intent", types);
	            		} catch (NoSuchMethodException e) {
	            			method = null;
	            		} catch (RuntimeException e) {
	            			Log.w("CommonUtils", "Unexpected error while finding method ".concat("getPDF417Intent"), e);
	            			method = null;
	            		}
	            		if (method != null) {
	            			intent = (Intent) invokeReflective(method, context);
	            		} else {
	            			intent = null;
	            		}
	            	} else {
	            		intent = null;
	            	}
	            } else {
					Log.i( "CommonUtils", "getBarcodeCaptureIntent isPDF417LibExist FALSE: init ZXing");
					intent = new Intent(context,CaptureActivity.class);
	            }
            }
    	}
        
        com.obvovan.ptouch.sdk.printdemo.a.B(new StringBuilder("getBarcodeCaptureIntent ret:"),
        		(intent.getComponent() != null ? intent.getComponent().getClassName() : ""), "CommonUtils");
        return intent;
    }
    
    /**
     * Returns the device id (IMEI), falling back to the secure android id and
     * then to the wifi MAC address.
     */
    public static String getPhoneNumberForPartnerAccount(Context context) {
    	String phoneNumber = "";
    	TelephonyManager telephonyManager = (TelephonyManager) context.getSystemService("phone");
    	String imei = "";
    	String ret;
    	try {
    		imei = telephonyManager.getDeviceId();
    		if (StringUtils.isNullOrEmpty(imei)) {
    			ret = getSecureAndroidId(context);
    		} else {
    			ret = imei;
    		}
    	} catch (SecurityException e) {
    		e.printStackTrace();
    		// If getDeviceId threw, imei is still "", so the MAC address fallback below runs.
    		ret = imei;
    	}
    	if (ret == null || ret.equals("")) {
    		String macAddress = ((WifiManager) context.getSystemService("wifi")).getConnectionInfo().getMacAddress();
    		// On recent Android versions, WifiInfo.getMacAddress returns the fixed placeholder
    		// "02:00:00:00:00:00" instead of the real address. In that case the address is
    		// obtained another way.
    		ret = macAddress != null && macAddress.equals("02:00:00:00:00:00") ? getMacAddress2(macAddress) : macAddress;
    		phoneNumber = null;
    	}
    	com.obvovan.ptouch.sdk.printdemo.a.B(StringBuilders.of("getPhoneNumberForPartnerAccount ret:", ret, ", IMEI:", imei, ", phone#:"),
    			phoneNumber, "CommonUtils");
    	return ret;
    }
    
    public static boolean isPurgeBackupEnabled(Context context) {
    	SharedPreferences sharedPref = PreferenceManager.getDefaultSharedPreferences(context);
    	long purgeExpiration = Long.valueOf(sharedPref.getString("auto_backup_purge_schedule", "60"));
    	// Must stay in step with the condition in purgeBackupData.
    	return 0L < purgeExpiration | -1L == purgeExpiration;
    }

	public static void applyBrandingBanner(Activity activity){
    	try {
	    	View topHeader = activity.findViewById(R.id.top_header);
	    	
	    	if(topHeader!=null){
		    	Class<doFormsHeader> header = doFormsHeader.class;
		    	
				if(header.isInstance(topHeader)){
					header.getMethod("setBrandingBanner").invoke(topHeader);
					Log.i("CommonUtils", "setdoFormsHeader: setBrandingBanner");
				}
			}
    	} catch (OutOfMemoryError e) {
    		e.printStackTrace();
    	}catch (Exception e) {
    		e.printStackTrace();
		}
    }
    
    public static String formatWithThousandsSeparators(String original){ 
    	if (!StringUtils.isNullOrEmpty(original)) {
			// The dot is quoted so it splits on a literal "."; an unquoted dot would be a regex
			// wildcard. Only the text between the first and second dot is kept as the fraction, so
			// "1.2.3" yields "1.2".
			String []split=original.split(Pattern.quote("."));
			String fractional = split.length>1?split[1]:"";		
			String numberFormat =split[0];
	    	StringBuilder digits = new StringBuilder();
	    	// Only digits survive, so signs and existing separators are lost. For example,
	    	// "-1,000" becomes "1,000".
	    	if ( numberFormat != null && numberFormat.length() > 0 ) {
		    	for( int i = 0; i < numberFormat.length(); i++ ) {     
		            char c = numberFormat.charAt(i);
		            if( Character.isDigit(c) ) {
		                digits.append(c);
		            }
		        }       
	    	}
	    	numberFormat = digits.toString();
	    	
	    	//	add comma
	    	StringBuilder builder = new StringBuilder(numberFormat);
	    	char separator = ",".charAt(0);
	    	// Worked example: "1234567.89" keeps digits "1234567", so prefixLen is 2. Inserting at
	    	// 4 gives "1234,567", then inserting at 1 gives "1,234,567", and ".89" is appended.
	    	// Offsets use the unchanged length and go right to left, so earlier inserts do not
	    	// shift later ones.
	    	int prefixLen = numberFormat.length() / 3;
	        for( int i = 0; i < prefixLen; i++ ) {           
	            builder.insert(
	                    numberFormat.length() - 3*(i+1), 
	                    separator);
	        }    
	        if(!StringUtils.isNullOrEmpty(fractional)){
		        builder.append(".");
		        builder.append(fractional);
	        }
	               
            String newString = builder.toString();
	                
            // When the digit count is a multiple of 3, the last insert lands at index 0. For
            // example, "123456" becomes ",123,456", so that leading comma is dropped.
            if(newString.startsWith(","))
            	newString = newString.substring(1);
            
            original = newString;
    	}
    	
        return original;
    }
 
    public static int getPrintWidth(Context context) {
    	float minHeight = context.getResources().getDimension(R.dimen.formview_edit_text_min_height) * 2.0F;
        // By default the width is 18 times the minimum edit-text height in pixels. Zebra printing
        // overrides it with its own dimension.
        int newWidth = (int)(9.0F * minHeight);

    	if ( isZebraPrinting(context) ) {
    		newWidth = (int)context.getResources().getDimension(R.dimen.zebra_print_width);
    		StringBuilder builder = android.device.a.m(newWidth, "getPrintWidth zebra_print_width: ", ", densityDpi:");
    		com.obvovan.ptouch.sdk.printdemo.a.o(context.getResources().getDisplayMetrics().densityDpi, "CommonUtils", builder);
    	} else {
	       Log.i("CommonUtils", "getPrintWidth 2 x minH: " + minHeight + ", newWidth:"+newWidth);
    	}
    	
        return newWidth;
    }    
    
    public static boolean isSoftkeyControlNeeded(){
    	boolean ret = false;
    	ArrayList<String> list = new ArrayList<String>();
    	list.add("motorola");    	
    	String MANUFACTURER = Build.MANUFACTURER;    	
    	
    	// The manufacturer name is compared lower-cased and must equal a listed name exactly.
    	ret = list.contains(MANUFACTURER.toLowerCase());
    	com.obvovan.ptouch.sdk.printdemo.a.v( "isNeedToControlSoftkey MANUFACTURER: ",MANUFACTURER," ", ret, "CommonUtils" );
    	
    	return ret;
    }

	public static void setTitleText(Activity activity, String titleString){
		try {
	    	TextView title = (TextView) activity.findViewById(R.id.title_text);        		        	    	
	    	
	    	if(title==null)
	    		return;
	    	    				    	
	    	boolean largeScreen = activity.getResources().getBoolean(R.bool.large_screen);
	    	// On large screens the title gets no branding prefix and no colors. The header banner
	    	// is refreshed instead.
	    	if(largeScreen){
	    		int screenWidth = activity.getWindowManager().getDefaultDisplay().getWidth();	    		
	    		title.setText(truncateTextToWidth(titleString, title, screenWidth));	    			    		
	    		applyBrandingBanner(activity);
	    		return;
	    	}
	    	
	    	// A blank title shows the branding text alone. Otherwise the title reads "branding >
	    	// title" and is truncated to the screen width.
	    	if(titleString.trim().equals(""))
	    		title.setText(getBrandingText(activity));
	    	else{
	    		String titleBar = getBrandingText(activity) + " > " + titleString;
	    		int screenWidth = activity.getWindowManager().getDefaultDisplay().getWidth();
	    		title.setText(truncateTextToWidth(titleBar, title, screenWidth));	    		
	    	}
	    	
	    	SharedPreferences brandingPrefs = activity.getSharedPreferences("BrandingPref", Context.MODE_PRIVATE);
			String btc = DEFAULT_TEXT_BRANDING_COLOR;
	    	
			if(brandingPrefs.contains("BrandingTextColor"))
				btc = brandingPrefs.getString("BrandingTextColor", btc);
			
			// An unparsable stored color throws here. The outer catch then leaves the text set but
			// the colors unchanged.
			title.setTextColor(Color.parseColor(btc));				
	    	
	    	String bbc = getBrandingBannerColor(activity);	    	    				
				    	
	    	// This grey banner color gets the gradient drawable instead of a flat fill.
	    	if(bbc.equals("#FFA9A9A9")){	    		
	    		title.setBackgroundDrawable(activity.getResources().getDrawable(R.drawable.gradient_white));	    		
	    	} else {
	    		title.setBackgroundColor(Color.parseColor(bbc));	    		
	    	}
		} catch (Exception e) {
			e.printStackTrace();
		}		
	}
	
	/**
	 * Adds to list the paths of non-empty files in dir whose names start with
	 * prefix and end with one of the suffixes and that were modified between
	 * startDate and endDate (either may be null), at most maxCount of them.
	 */
	public static void collectMatchingFiles(File dir, String prefix, int maxCount, Date startDate, Date endDate, ArrayList list, String... suffixes) {
		File[] files;
		if (dir == null) {
			files = null;
		} else {
			files = dir.listFiles();
		}
		// A maxCount of 0 or less adds nothing. The count covers only entries added by this call,
		// not those already in list.
		if (files != null && maxCount > 0) {
			org.raltalor.collect.android.utilities.a.I(files);
			int found = 0;
			for (int i = 0; i < files.length; i++) {
				File file = files[i];
				// Empty files and names without the prefix are skipped. A file is added at most
				// once, on the first suffix it ends with.
				if (file.isFile() && file.length() != 0L && file.getName().startsWith(prefix)) {
					for (String suffix : suffixes) {
						if (file.getName().endsWith(suffix)) {
							Date modified = new Date(file.lastModified());
							// Modification times equal to startDate or endDate are kept because
							// before and after are strict. A file outside the range is skipped for
							// all suffixes.
							if (startDate != null && modified.before(startDate) || endDate != null && modified.after(endDate)) {
								break;
							}
							list.add(file.getPath());
							if (++found >= maxCount) {
								return;
							}
							break;
						}
					}
				}
			}
		}
	}
}
