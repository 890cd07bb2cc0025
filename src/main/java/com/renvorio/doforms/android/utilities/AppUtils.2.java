package com.renvorio.doforms.android.utilities;

import android.app.Activity;
import android.content.Context;
import android.content.SharedPreferences;
import android.content.pm.ActivityInfo;
import android.database.Cursor;
import android.graphics.Canvas;
import android.graphics.Path;
import android.location.Location;
import android.location.LocationManager;
import android.os.Build;
import android.preference.PreferenceManager;
import android.util.Log;
import com.renvorio.doforms.android.R;
import com.renvorio.doforms.android.R;
import com.renvorio.doforms.android.activities.TrackingSettings;
import java.lang.reflect.Method;
import java.math.BigInteger;
import java.net.NetworkInterface;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.Collections;
import java.util.List;
import java.util.Vector;

import org.elrovex.core.model.FormDef;
import org.elrovex.core.model.FormIndex;
import org.elrovex.core.model.condition.Constraint;
import org.elrovex.core.model.condition.EvaluationContext;
import org.elrovex.core.model.condition.IConditionExpr;
import org.elrovex.core.model.data.IAnswerData;
import org.elrovex.core.model.instance.TreeElement;
import org.elrovex.core.model.instance.TreeReference;
import org.elrovex.model.xform.XPathReference;
import org.elrovex.xpath.XPathConditional;
import org.elrovex.xpath.expr.XPathBinaryOpExpr;
import org.elrovex.xpath.expr.XPathBoolExpr;
import org.elrovex.xpath.expr.XPathCmpExpr;
import org.elrovex.xpath.expr.XPathExpression;
import org.elrovex.xpath.expr.XPathFuncExpr;
import org.elrovex.xpath.expr.XPathNumNegExpr;
import org.elrovex.xpath.expr.XPathNumericLiteral2;
import org.elrovex.xpath.expr.XPathPathExpr;
import org.raltalor.collect.android.preferences.ServerPreferences;

public final class AppUtils {

	public static boolean largeScreenDevice;
	public Context context;
	public int count;
	public boolean initialized = false;

	/**
	 * Returns the last saved location as latitude, longitude, altitude and
	 * accuracy.
	 */
	public static double[] getSavedLocation(Context context) {

		SharedPreferences sharedPref = context.getSharedPreferences(
				"LocationPrefsFile", Context.MODE_PRIVATE);

		// Values are stored as strings. A missing key reads as 0, and a non-numeric value throws
		// NumberFormatException. The key names must match the ones used when the location was
		// saved.
		float accuracy = Float.valueOf(sharedPref.getString(
				"lastAccuracy", "0"));
		double alti = Double.valueOf(sharedPref.getString(
				"lastAltitute", "0"));
		double lati = Double.valueOf(sharedPref.getString(
				"lastLatitude", "0"));
		double longi = Double.valueOf(sharedPref.getString(
				"lastLongitude", "0"));

		// The order returned differs from the read order: latitude, longitude, altitude, accuracy.
		return new double[] { lati, longi, alti, accuracy };
	}

	public static boolean isDuplicateInSameColumn(
			org.elrovex.form.api.c_2 fem, FormIndex index,
			TreeReference ref, IAnswerData _answer) {

		logStackTrace("isDupplicatedInSameColumn");
		// if no reference or answer is given, use the current question's own

		TreeReference questionRef = ref != null ? ref
				: index.getReference();

		TreeElement ele = fem.a.getInstance()
				.resolveReference(questionRef);
		boolean invalid = false;

		IAnswerData answer = _answer != null ? _answer : ele.getValue();
		// only answers in a list column (data type 18) that checks for duplicates
		if (answer != null
				&& ele.getParent().dataType == 18
				&& ele.getParent().containsColumnDuplicate(
						questionRef.genericize().toString())) {

			// Every row of the column is checked, including rows that have no answer yet; those
			// are passed over below.
			Vector<TreeReference> expandedRefs = fem.a.getInstance()
					.expandReference(questionRef.genericize());

			for (int i = 0; i < expandedRefs.size(); i++) {
				TreeReference expandedRef = expandedRefs.elementAt(i);
				// The question's own row is skipped, otherwise every answer would match itself.
				// The first equal display text ends the search.
				if (!expandedRef.equals(questionRef)) {
					TreeElement node = fem.a.getInstance()
							.resolveReference(expandedRef);
					
					IAnswerData compareData = node.getValue();
					String expandAns = compareData != null ? compareData.getDisplayText() : "";
					if (node.isEncrypt() && expandAns != null && !expandAns.equals("")){
						expandAns = FormEncryption.instance.encrypt(expandAns);
					}
					Log.i("CommonUtils", "isDupplicatedInSameColumn :" + expandedRef
							+ ", ans:" + expandAns);

					if (compareData != null) {
						if (compareData.getDisplayText().equals(
								answer.getDisplayText())) {

							invalid = true;
							break;
						}
					} 
				}
			}
		}

		Log.i("CommonUtils", com.obvovan.ptouch.sdk.printdemo.a.k("isDupplicatedInSameColumn ", ", ans:", questionRef)
				.append(answer != null ? answer.getDisplayText() : "").append(":")
				.append(invalid).toString());

		return invalid;
	}

	/**
	 * Checks the answer against every instance of the duplicate check field
	 * in the form.
	 */
	public static boolean isDuplicateInAllForm(
			org.elrovex.form.api.c_2 fem, FormIndex index,
			TreeReference ref, IAnswerData _answer) {
		logStackTrace("isDupplicatedInAllForm");
		// if no reference or answer is given, use the current question's own
		TreeReference questionRef = ref != null ? ref
				: index.getReference();
		FormDef form = fem.a;
		TreeElement ele = form.getInstance().resolveReference(questionRef);
		boolean invalid = false;
		IAnswerData answer = _answer != null ? _answer : ele.getValue();
		if (answer != null && ele.isDuplicateCheck()) {

			String xpathQuestion = ele.getDuplicateCheckField();
			try {
				XPathPathExpr pathExpr = XPathReference.getPathExpr(xpathQuestion);
				// The duplicate check field may be relative, so it is resolved against the
				// question's own reference before it is expanded to every matching node.
				TreeReference fullXpathRef = pathExpr.getReference()
						.contextualize(questionRef);

				TreeElement template = form.getInstance().getTemplatePath(
						fullXpathRef);

				Vector<TreeReference> expandedRefs = form.getInstance()
						.expandReference(fullXpathRef);
				Log.i("CommonUtils", "isDupplicatedInAllForm v:" + expandedRefs);
				for (int i = 0; i < expandedRefs.size(); i++) {
					TreeReference ref_check = expandedRefs.elementAt(i);
					IAnswerData node = form.getInstance()
							.resolveReference(ref_check).getValue();
					if (!ref_check.equals(questionRef)) {
						String expandAns = node != null ? node.getDisplayText() : "";
						// Whether to encrypt follows the template node, not each instance. The
						// encrypted text only goes to the log; the match below compares plain
						// display text.
						if (template.isEncrypt() && expandAns != null && !expandAns.equals("")){
							expandAns = FormEncryption.instance.encrypt(expandAns);
						}
						Log.i("CommonUtils", "isDupplicatedInAllForm in form:"
								+ ref_check + ", ans:" + expandAns);

						if (node != null) {
							if (node.getDisplayText().equals(
									answer.getDisplayText())) {

								invalid = true;
								break;
							}
						} 
					}
				}
			} catch (Exception e) {
				e.printStackTrace();
			}
		}

		Log.i("CommonUtils", com.obvovan.ptouch.sdk.printdemo.a.k("isDupplicatedInAllForm ", ", ans:", questionRef)
				.append(answer != null ? answer.getDisplayText() : "").append(":")
				.append(invalid).toString());

		return invalid;
	}

	
	public static boolean isVariableCountRepeatAt(FormIndex index,
			org.elrovex.form.api.c_2 fem) {

		TreeReference pathRef = fem.a.getChildInstanceRef(index);
		// The repeat counts as variable when the first child of its template is marked bCalculate.
		// A template with no children throws here.
		boolean isVariable = fem.a.getInstance()
				.getTemplatePath(pathRef).getChildAt(0).bCalculate;
		android.device.a.x("isVariableCountRepeat ret: ", "CommonUtils", isVariable);
		return isVariable;
	}
	
	/**
	 * Check a repeat is variable count ({0..n}) or not.
	 */
	public static boolean isVariableCountRepeat(
			org.elrovex.form.api.c_2 fem, TreeReference pathRef) {

		boolean isVarRep = fem.a.getInstance()
				.getTemplatePath(pathRef).getChildAt(0).bCalculate;

		Log.i("CommonUtils", "isVariableCountRepeat ref:" + pathRef + ", ret: "
				+ isVarRep);

		return isVarRep;
	}

	public static void setMaxMediaIndex(Context context, String key, int index) {
		Log.i("CommonUtils", "setMaxMediaIndex " + key + " - index:" + index);
		SharedPreferences.Editor editor = context.getSharedPreferences(
				"MaxMediaIndex", Context.MODE_PRIVATE).edit();
		editor.putInt(key, index);
		editor.commit();
	}

	public static int getMaxMediaIndex(Context context, String key) {
		SharedPreferences sharedPref = context.getSharedPreferences(
				"MaxMediaIndex", Context.MODE_PRIVATE);
		// Media indexes start at 1 when nothing has been stored for the key.
		int index = 1;
		if (sharedPref.contains(key)) {
			index = sharedPref.getInt(key, 1);
		}
		Log.i("CommonUtils", "getMaxMediaIndex " + key + " - index:" + index);
		return index;
	}

	public static void setNeedToTrigger(Context c, String uuid, boolean b) {

		SharedPreferences sharedPref = c.getSharedPreferences(
				"NeedToTrigger", Context.MODE_PRIVATE);
		SharedPreferences.Editor editor = sharedPref.edit();
		// False removes the key instead of storing false, so a later contains check reports it as
		// absent.
		if (b) {
			editor.putBoolean(uuid, b);
		} else {
			editor.remove(uuid);
		}
		editor.commit();
	}
	
	/**
	 * Tracking is on if a tracking value is set and the tracking settings
	 * allow it now
	 */
	public static boolean isGPSTrackingOn(Context context) {
		try {
			SharedPreferences settings = PreferenceManager
					.getDefaultSharedPreferences(context);
			int serverPrefsFlag = ServerPreferences.g;
			// A tracking value that is not a number ends in the catch block and reports tracking
			// as off.
			int user_value = Integer.parseInt(settings.getString(
					"tracking", "0"));
			if (user_value > 0 && 
					TrackingSettings.isTrackOnScheduleOrUserValue(context)) {
				Log.i("CommonUtils", "isGPSTrackingOn: TRUE");
				return true;
			}

		} catch (Exception e) {
			e.printStackTrace();
		}

		Log.i("CommonUtils", "isGPSTrackingOn: FALSE");
		return false;
	}


	public static String getLocationString(final Location location) {
		// Each field carries a leading "&", so the result can be appended to a URL that already
		// has parameters. A null location gives "".
		String lat_lon_str = "";
		if (location != null) {
				lat_lon_str = new StringBuilder()
				.append("&latitude=").append(location.getLatitude())
				.append("&longitude=").append(location.getLongitude())
				.append("&accuracy=").append(location.getAccuracy())
				.append("&altitude=").append(location.getAltitude())
				.append("&Speed=").append(location.getSpeed())
				.append("&Bear=").append(location.getBearing()).toString();
		}
		android.device.a.v("getLocationStringForStatus ret:", lat_lon_str, "CommonUtils");
		return lat_lon_str;
	}
	
	public static boolean isLocationEnabled(Context context) {
		LocationManager service = (LocationManager) context
				.getSystemService(context.LOCATION_SERVICE);
		if (service != null) {
			boolean isgps = service
					.isProviderEnabled(LocationManager.GPS_PROVIDER);
			boolean isnetwork = service
					.isProviderEnabled(LocationManager.NETWORK_PROVIDER);
			// Either the GPS or the network provider is enough.
			if (isgps || isnetwork) {
				return true;
			} else
				return false;
		} else
			return false;
	}

	public static String md5Hash(String message) {
	    String m = null;

	    try {
	        MessageDigest md = MessageDigest.getInstance("MD5");
	        // getBytes() uses the platform default charset, so the same text hashed under a
	        // different default charset gives a different hash.
	        byte[] data = message.getBytes();
	        m = new BigInteger(1, md.digest(data)).toString(16);
	        // BigInteger.toString(16) drops leading zero digits, so a digest whose first byte is
	        // 0x0A prints only 31 characters. Padding restores the fixed 32-character hex form
	        // that comparisons expect.
	        while (m.length() < 32)
	            m = "0" + m;
	    } catch (NoSuchAlgorithmException e) {
	        Log.e("MD5", e.getMessage());
	        return null;
	    }

	    return m;
	}
	
	public static void setMdtAccount(Context context, String account) {
		com.obvovan.ptouch.sdk.printdemo.a.q(context, "AccountFlavorPref", Context.MODE_PRIVATE, "mdtaccount", account);

	}
	
	public static String getMdtAccount(Context context) {
		SharedPreferences sharedPref = context.getSharedPreferences("AccountFlavorPref",
				Context.MODE_PRIVATE);
		if (sharedPref.contains("mdtaccount")) {
			return sharedPref.getString("mdtaccount", "");
		}
		else return "";

	}

	public static void setMobileNoticeActive(Context context, String active) {
		SharedPreferences.Editor editor = context.getSharedPreferences(
				"AccountFlavorPref", Context.MODE_PRIVATE).edit();
		// Only the exact, case-sensitive string "true" stores true. Null or any other text stores
		// false.
		if (active != null && active.equals("true")) {
			editor.putBoolean("mobileNoticeActive", true);
		} else {
			editor.putBoolean("mobileNoticeActive", false);
		}
		editor.commit();
	}

	public static void setMobileRetrieveIsReadOnly(Context context, String readOnly) {
		com.obvovan.ptouch.sdk.printdemo.a.q(context, "AccountFlavorPref", Context.MODE_PRIVATE,
				"mobileRetrieveIsReadOnly", readOnly);
	}
	
	public static boolean hasPaidForm(Context context, String formId) {
		 String demoPaidStatus = getDemoPaidStatus(context);
		 boolean isValid = false;
		 // the per-form paid flag is only looked up for other demo paid statuses than "1" and "2"
		 if (!demoPaidStatus.equals("1") && !demoPaidStatus.equals("2")) {
			 SharedPreferences sharedPref = context.getSharedPreferences(
			 "DemoPaidStatusPref",
			 Context.MODE_PRIVATE);
			 if (sharedPref.contains(formId)) isValid = sharedPref.getBoolean(formId, false);

			 // This one form id always counts as paid, whatever flag is stored for it. It is only
			 // reached when the status is not "1" or "2".
			 if (formId.equals("aglteWRvZm9ybXNyDQsSBEZvcm0Y0pnoMww")) {
				
				 isValid = true;
			 }
			 com.obvovan.ptouch.sdk.printdemo.a.v("getHasPaidCtrl: key:", formId, ":", isValid, "CommonUtils");
		 }
		 com.obvovan.ptouch.sdk.printdemo.a.v("isExpiredForm: key:", formId, ":", isValid, "CommonUtils");
		 // For demo paid status "1" or "2" the result is always false.
		 return isValid;
	}

	public static boolean isWhiteLabel(Context context) {
		return context.getResources().getBoolean(R.bool.white_label);
	}

	public static boolean isWhiteLabelPinRequired(Context context) {
		// A stored flag takes precedence; the resource value applies only when nothing has been
		// stored.
		boolean pinRequired = context.getSharedPreferences("WHITE_LABEL_PREFS_NAME", Context.MODE_PRIVATE)
				.getBoolean("WHITE_LABEL_PIN_REQUIRED",
						context.getResources().getBoolean(R.bool.white_label_pin_required_default));
		android.device.a.x("isWhiteLabelPinRequired:", "CommonUtils", pinRequired);
		return pinRequired;
	}

	public static Class findPdf417Class() {
		// Null means the class is not on the classpath, so callers can test for it without linking
		// against it.
		try {
			Class clazz = Class
					.forName("com.microblink.PDF417");
			return clazz;
		} catch (ClassNotFoundException e) {
			return null;
		} catch (RuntimeException e) {
			android.util.Log.w("CommonUtils", "Unexpected error while finding class com.microblink.PDF417", e);
			return null;
		}
	}
	
	public static boolean needsFirebaseToken (String url) {
		// Paths are matched as substrings anywhere in the URL, query string included.
		if (!StringUtils.isNullOrEmpty(url) && 
				(   url.contains("/client/lookupXml2") ||
					url.contains("/imageViewer") ||
					url.contains("/recordList2") ||
					url.contains("/formList2") ||
					url.contains("/xmlRecord2")
					|| url.contains("/getDataRecordList2") || url.contains("/ClientVariableServlet2"))
				) {
			Log.i("CommonUtils", "needFirebaseToken: TRUE");
			return true;
		}
		
		Log.i("CommonUtils", "needFirebaseToken: false");
		return false;
	}
	
	public static String getMacAddr (String macAdress) {
	    try {
	        List<NetworkInterface> interfaces = Collections.list(NetworkInterface.getNetworkInterfaces());
	        for (NetworkInterface intf : interfaces) {
	            if (intf.getName().equalsIgnoreCase("wlan0")) {
	                // With no wlan0 interface, no hardware address, or an error, the caller's
	                // fallback is returned unchanged.
	                byte[] mac = intf.getHardwareAddress();
	                if (mac == null) {
	                    return macAdress;
	                }

	                StringBuilder buf = new StringBuilder();
	                for (byte aMac : mac)
	                    buf.append(String.format("%02X:", aMac));
	                if (buf.length() > 0)
	                    buf.deleteCharAt(buf.length() - 1);
	                macAdress = buf.toString().toLowerCase();
	            }
	        }
	    } catch (Exception ex) {
	        ex.printStackTrace();
	    }
	    android.device.a.v("getMacAddr: ", macAdress, "CommonUtils");
	    return macAdress;
	}
	
	public static boolean isClipPathSupported() {
		try {
		    // getMethod throws NoSuchMethodException when the method is absent and never returns
		    // null, so reaching this point means supported.
		    Method clipPathMethod = Canvas.class.getMethod("clipPath", new Class[]{ Path.class });
		    Log.i("CommonUtils", "isFlipViewReady clipPath : " + (clipPathMethod != null));
		    return true;
		} catch (Exception ignored) {
			ignored.printStackTrace();
		    return false;
		}
	}

	public static void setPrinterSettingFile(Context context, String fileName, String key) {
		com.obvovan.ptouch.sdk.printdemo.a.q(context, "PrinterSettingFilePref", Context.MODE_PRIVATE, key,
				com.obvovan.ptouch.sdk.printdemo.a.f(1, fileName, "/"));
	}

	public static boolean isZebraPrinting(Context context) {
		SharedPreferences settings = PreferenceManager.getDefaultSharedPreferences(context);
		int serverPrefsFlag = ServerPreferences.g;
		String printerBrand = settings.getString("printer_brand", "");
		Log.i("CommonUtils", "isZebraPrinting: " + printerBrand);
		// Entry 1 of printer_brand_values is the brand compared against, so that array's order
		// must stay fixed.
		String zebraBrand = context.getResources().getStringArray(R.array.printer_brand_values)[1];
		return isPrintingEnabled(context) && zebraBrand.equals(printerBrand);
	}

	public static boolean isGarminDevice() {
		String manufacturer = Build.MANUFACTURER;
		Log.i("CommonUtils", "isGarminDevice MANUFACTURER:" + manufacturer + "\nBRAND:" + Build.BRAND);
		return "Garmin".equalsIgnoreCase(manufacturer);
	}

	/**
	 * Logs a long text in chunks of 2000 characters.
	 */
	public static void logLongString(String text) {
		// Each chunk holds at most 2000 characters, e.g. 4500 characters log as 2000, 2000 and
		// 500. A null text throws.
		if (text.length() > 2000) {
			Log.i("CommonUtils", " " + text.substring(0, 2000));
			logLongString(text.substring(2000));
		} else {
			Log.i("CommonUtils", " ".concat(text));
		}
	}
	
	public static void setScreenOrientationLocked(Activity activity, boolean locked) {
		
		// Large screens keep their current orientation setting, whether locking or unlocking.
		if (locked) {
			if (isLargeScreen(activity)) {
				return;
			}
			
			activity.setRequestedOrientation(
					ActivityInfo.SCREEN_ORIENTATION_SENSOR);
		}
		else  {
				if (isLargeScreen(activity)) {
				return;
			}
			
			activity.setRequestedOrientation(activity.getResources().getConfiguration().orientation);
			
		}
	}
	
	public static String getStoredPhoneNumber(Context context) {
		
		String number = null;
		org.raltalor.collect.android.database.b_2 dbHelper;
		Cursor cursor = null;
		dbHelper = new org.raltalor.collect.android.database.b_2(context);
		dbHelper.R1();
		try {
	        cursor = dbHelper.L0();
	      
			// With no rows the result is null. The stored number is encrypted and is decrypted
			// before it is returned.
			if (cursor.getCount() > 0) {
				int phoneNumberIndex = cursor.getColumnIndex("phonenumber");
				number = cursor.getString(phoneNumberIndex);
				number = KeyStoreCrypto.instance.decrypt(number);
				
			} 
		} finally {
			// The nested finally closes the helper even when closing the cursor throws.
			try {
				cursor.close();
			} finally {
				dbHelper.q();
			}
		}
		
		return number;
	}

	public static boolean isInJLLGridTable(FormIndex currentFormIndex, org.elrovex.form.api.c_2 fem) {
		// An end-of-form index is rejected before its child reference is looked up.
		if (currentFormIndex.isEndOfFormIndex()) return false;

		
	boolean isJLLGrid = false;
    TreeReference pathRef = fem.a.getChildInstanceRef(currentFormIndex);
        if (pathRef != null) {
            TreeElement node = fem.a.getInstance().getTemplatePath(pathRef);
            // The question counts as inside the grid when either its own template node or that
            // node's parent is flagged.
            if (node.isJLLGridTable() || node.getParent().isJLLGridTable()) isJLLGrid = true;
        }
    

    return isJLLGrid;
}

	public static void setRefreshLookupDestination(Context context, String uuid, boolean b) {
		com.obvovan.ptouch.sdk.printdemo.a.v("setRefreshLookupDestination key:", uuid, ", value:", b, "CommonUtils");
		SharedPreferences sharedPref = context.getSharedPreferences(
				"RECORD_REFRESH_LOOKUP_DESTINATION_PREFS_NAME", Context.MODE_PRIVATE);
		SharedPreferences.Editor editor = sharedPref.edit();
		
		editor.putBoolean(uuid, b);
		
		editor.commit();
	}
	

	public static void setRetrieveTypeOfRecord(Context context, String key,
			String chosenType) {
		
		android.device.a.w("setRetrieveTypeOfRecord key:", key, ", value:", chosenType, "CommonUtils");

		com.obvovan.ptouch.sdk.printdemo.a.q(context, "RECORD_RETRIEVE_TYPE_PREFS_NAME",
				Context.MODE_PRIVATE, key, chosenType);
		
	}

	/**
	 * Reads the bounds of the current question's constraint into minMax
	 * (minMax[0] is the minimum, minMax[1] the maximum).
	 */
	public static void getMinMaxOfConstraint(org.elrovex.form.api.d_2 prompt,
			org.elrovex.form.api.c_2 fem, String[] minMax) {
		// minMax needs at least two entries holding non-null strings ("" for unknown), because
		// later steps call contains and equals on them. Any exception is swallowed, and bounds
		// already written are kept.
		try {
			int dataType = prompt.e.dataType;
			if (dataType == 3 || dataType == 2 || dataType == 1 || dataType == 21
					|| dataType == 20 || dataType == 11) {
				Constraint constraint = fem.a.getInstance()
						.resolveReference(fem.b.getReference()).getConstraint();
				if (constraint == null) {
					return;
				}
				IConditionExpr condition = constraint.constraint;
				if (condition instanceof XPathConditional) {
					XPathConditional conditional = (XPathConditional) condition;
					if (conditional.getExpr() instanceof XPathBoolExpr) {
						XPathBinaryOpExpr boolExpr = (XPathBoolExpr) conditional.getExpr();
						// Only one level of and/or is read, and each side counts only if it is
						// itself a comparison. Nested groups add no bound, and a later comparison
						// of the same kind overwrites an earlier one.
						XPathExpression left = boolExpr.a;
						if (left instanceof XPathCmpExpr) {
							collectConstraintBounds((XPathCmpExpr) left, minMax, dataType, fem);
						}
						XPathExpression right = boolExpr.b;
						if (right instanceof XPathCmpExpr) {
							collectConstraintBounds((XPathCmpExpr) right, minMax, dataType, fem);
						}
					} else if (conditional.getExpr() instanceof XPathCmpExpr) {
						collectConstraintBounds((XPathCmpExpr) conditional.getExpr(), minMax, dataType, fem);
					}
				}
				Log.i("CommonUtils", "getMinMaxOfConstraint min: " + minMax[0] + ", max: " + minMax[1]);
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
	}
	
	public static void collectConstraintBounds(XPathCmpExpr xpathCmpr,
			String[] minMax, int dataType, org.elrovex.form.api.c_2 fem) {
		if (xpathCmpr != null) {
			// operators 0 and 2 give the upper bound
			if (xpathCmpr.op == 0 || xpathCmpr.op == 2) {
				if (xpathCmpr.b instanceof XPathNumericLiteral2 || 
						xpathCmpr.b instanceof XPathNumNegExpr ||
						xpathCmpr.b instanceof XPathPathExpr) 
				{
					if (xpathCmpr.b instanceof XPathNumericLiteral2) {
						minMax[1] = ((XPathNumericLiteral2) xpathCmpr.b).d.toPlainString();
					} else if(xpathCmpr.b instanceof XPathNumNegExpr) {
						// This is evaluated with an empty EvaluationContext, unlike the path case,
						// which uses the current question's reference.
						Object min = ((XPathNumNegExpr) xpathCmpr.b).eval(
								fem.a.getInstance(), new EvaluationContext());
						minMax[1] = String.valueOf(min);
					} else if (xpathCmpr.b instanceof XPathPathExpr) {
						XPathPathExpr pathexp = (XPathPathExpr) xpathCmpr.b;
						EvaluationContext ec = new EvaluationContext(fem.a.exprEvalContext, fem.b.getReference());
						Object xlist = pathexp.eval (fem.a.getInstance(), ec);
						 // The referenced value is truncated with intValue, so an answer of 7.9
						 // gives the bound "7". With dataType 3 that bound then becomes "7.0".
						 Double min = XPathFuncExpr.toNumeric(xlist);
						 minMax[1] = String.valueOf(min.intValue());
					}
				}
			}
			
			// operators 1 and 3 give the lower bound
			if (xpathCmpr.op == 1 || xpathCmpr.op == 3) {
				if (xpathCmpr.b instanceof XPathNumericLiteral2 || 
						xpathCmpr.b instanceof XPathNumNegExpr ||
						xpathCmpr.b instanceof XPathPathExpr) {
					if (xpathCmpr.b instanceof XPathNumericLiteral2) {
						minMax[0] = ((XPathNumericLiteral2) xpathCmpr.b).d.toPlainString();
					} else if (xpathCmpr.b instanceof XPathNumNegExpr) {
						Object max = ((XPathNumNegExpr) xpathCmpr.b).eval(
								fem.a.getInstance(), new EvaluationContext());
						minMax[0] = String.valueOf(max);
					} else if (xpathCmpr.b instanceof XPathPathExpr) {
						XPathPathExpr pathexp = (XPathPathExpr) xpathCmpr.b;
						EvaluationContext ec = new EvaluationContext(fem.a.exprEvalContext, fem.b.getReference());
						Object xlist = pathexp.eval (fem.a.getInstance(), ec);
						 Double max = XPathFuncExpr.toNumeric(xlist);
						 minMax[0] = String.valueOf(max.intValue());
					}
				}
			}
			
			com.obvovan.ptouch.sdk.printdemo.a.B(android.device.a.m(dataType, "getMinMaxOfConstraint dataType: ", 
					", xpathCmp:")
					.append(xpathCmpr.b.getClass().getName())
					.append(", minMax[0]:").append(minMax[0]).append(", minMax[1]:"), 
					minMax[1], "CommonUtils");
			// whole number types drop the fraction, decimals get ".0" appended
			if (dataType == 2 ||
					dataType == 21) {
				// Everything from the first dot on is cut, not rounded: "12.75" becomes "12" and
				// "-5.0" becomes "-5". Both entries must be non-null here, since contains is
				// called on each.
				if (minMax[0].contains(".")) {
					String firstPart = minMax[0].substring(0, minMax[0]
							.indexOf("."));
					minMax[0] = firstPart;
				}
				if (minMax[1].contains(".")) {
					String firstPart = minMax[1].substring(0, minMax[1]
							.indexOf("."));
					minMax[1] = firstPart;
				}
				
			} else if (dataType == 3) {

				// Empty bounds stay empty. A whole value such as "5" becomes "5.0", and "5.5" is
				// left as it is.
				if (!minMax[0].equals("") && !minMax[0].contains(".")) {
					minMax[0] = android.device.a.k(new StringBuilder(), minMax[0], ".0");
				}
				if (!minMax[1].equals("") && !minMax[1].contains(".")) {
					minMax[1] = android.device.a.k(new StringBuilder(), minMax[1], ".0");
				}
			}
		}
	}

	public static boolean isHubTruckApp(Context context) {		
		return context.getPackageName().equals("com.renvorio.hubtruck.android");
	}

}
