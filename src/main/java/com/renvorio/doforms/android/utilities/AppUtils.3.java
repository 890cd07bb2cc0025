package com.renvorio.doforms.android.utilities;

import android.content.Context;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.os.Build;
import android.preference.PreferenceManager;
import android.text.Html;
import android.text.Spanned;
import android.util.Log;
import android.widget.TextView;
import com.renvorio.doforms.android.R;
import com.renvorio.doforms.android.services.SendPendingDataService;
import java.io.File;
import java.math.BigDecimal;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.Hashtable;
import java.util.Vector;
import org.elrovex.core.model.FormIndex;
import org.elrovex.core.model.instance.TreeElement;
import org.elrovex.core.model.instance.TreeReference;
import org.elrovex.core.model.utils.DateUtils;
import org.elrovex.form.api.FormEntryModel;
import org.elrovex.form.api.StyledFormEntryPrompt;
import org.raltalor.collect.android.database.FileDbAdapter;
import org.w3c.dom.Node;

public final class AppUtils {

    public int value;

	/**
	 * Matches exactly and is case-sensitive, with no leading dot. "jpg" matches, but "JPG" or
	 * ".jpg" do not. The list is rebuilt on every call, and duplicate entries have no effect on
	 * the result.
	 */
	public static boolean isImageExtension(String fileExt) {
		Vector<String> imagesxt = new Vector<String>();
		imagesxt.add("001");

        imagesxt.add("2bp");

        imagesxt.add("411");

        imagesxt.add("8pbs");

        imagesxt.add("8xi");
        TextUtils2.addFourToList(imagesxt, "abm", "acr", "adc", "afx");
        TextUtils2.addFourToList(imagesxt, "agif", "agp", "aic", "ais");
        TextUtils2.addFourToList(imagesxt, "albm", "apd", "apm", "apng");
        TextUtils2.addFourToList(imagesxt, "arr", "art", "artwork", "arw");
        TextUtils2.addFourToList(imagesxt, "arw", "asw", "avatar", "awd");
        TextUtils2.addFourToList(imagesxt, "awd", "blkrt", "blz", "bm2");
        TextUtils2.addFourToList(imagesxt, "bmc", "bmf", "bmp", "brk");
        TextUtils2.addFourToList(imagesxt, "brt", "c4", "cal", "cals");
        TextUtils2.addFourToList(imagesxt, "cam", "can", "cd5", "cdc");
        TextUtils2.addFourToList(imagesxt, "cdg", "ce", "cimg", "cin");
        TextUtils2.addFourToList(imagesxt, "cit", "cpc", "cpd", "cpg");
        TextUtils2.addFourToList(imagesxt, "cps", "cpt", "cpx", "cr2");

        TextUtils2.addFourToList(imagesxt, "crw", "csf", "ct", "cut");
        TextUtils2.addFourToList(imagesxt, "dcm", "dcr", "dcx", "ddb");
        TextUtils2.addFourToList(imagesxt, "dds", "dib", "djv","djvu");
        TextUtils2.addFourToList(imagesxt, "dng", "dpx", "dt2", "dtw");
        TextUtils2.addFourToList(imagesxt, "dvl", "ecw", "erf", "exr");
        TextUtils2.addFourToList(imagesxt, "fac", "face", "fal", "fax");
        TextUtils2.addFourToList(imagesxt, "fbm", "fil", "fits", "fpg");
        TextUtils2.addFourToList(imagesxt, "fpx", "frm", "gbr", "gfb");
        TextUtils2.addFourToList(imagesxt, "gif", "gih", "gim", "gmbck");
        TextUtils2.addFourToList(imagesxt, "gp4", "gpd", "gro", "grob");
        TextUtils2.addFourToList(imagesxt, "gry", "hdp", "hdr", "hf");
        TextUtils2.addFourToList(imagesxt, "hpi", "hr", "hrf", "ic1");
        TextUtils2.addFourToList(imagesxt, "ic2", "ic3", "ica", "icb");
        TextUtils2.addFourToList(imagesxt, "icn", "icon", "ilbm", "img");
        TextUtils2.addFourToList(imagesxt, "imj", "info", "ink", "int");
        TextUtils2.addFourToList(imagesxt, "ipx", "itc2", "ithmb", "ivr");
        TextUtils2.addFourToList(imagesxt, "j", "j2c", "j2k", "jas");
        TextUtils2.addFourToList(imagesxt, "jb2", "jbf", "jbig", "jbmp");
        TextUtils2.addFourToList(imagesxt, "jbr", "jfi", "jfif", "jia");
        TextUtils2.addFourToList(imagesxt, "jif", "jiff", "jng", "jp2");
        TextUtils2.addFourToList(imagesxt, "jpc", "jpd", "jpe", "jpeg");
        TextUtils2.addFourToList(imagesxt, "jpf", "jpg", "jps", "jpx");
        TextUtils2.addFourToList(imagesxt, "jtf", "jwl", "jxr", "kdc");
        TextUtils2.addFourToList(imagesxt, "kdk", "kfx", "kic", "kodak");
        TextUtils2.addFourToList(imagesxt, "kpg", "lbm", "mac", "mat");
        TextUtils2.addFourToList(imagesxt, "max", "mbm", "mcs", "mef");
        TextUtils2.addFourToList(imagesxt, "met", "mic", "mip", "mix");
        TextUtils2.addFourToList(imagesxt, "mng", "mnr", "mos", "mpf");

        TextUtils2.addFourToList(imagesxt, "mrb", "mrw", "msk", "msp");
        TextUtils2.addFourToList(imagesxt,"ncd","ncr","nct","nef");
        TextUtils2.addFourToList(imagesxt,"neo","nrw","odi","omf");
        TextUtils2.addFourToList(imagesxt,"orf","ota","otb","oti");

        TextUtils2.addFourToList(imagesxt,"pac","pal","pap","pat");
        TextUtils2.addFourToList(imagesxt,"pbm","pc1","pc2","pc3");

        TextUtils2.addFourToList(imagesxt,"pcd","pcx","pdd","pdn");
        TextUtils2.addFourToList(imagesxt,"pe4","pe4","pef","pfr");
        TextUtils2.addFourToList(imagesxt,"pgm","pi1","pi2","pi2");
        TextUtils2.addFourToList(imagesxt,"pi3","pi4","pi5","pi6");
        TextUtils2.addFourToList(imagesxt,"pic","pic","pic","picnc");
        TextUtils2.addFourToList(imagesxt,"pict","pictclippi","pix","pix");
        TextUtils2.addFourToList(imagesxt,"pm","pm3","pmg","png");
        TextUtils2.addFourToList(imagesxt,"pni","pnm","pnt","pntg");

        TextUtils2.addFourToList(imagesxt,"pov","pov","pp4","pp5");

        TextUtils2.addFourToList(imagesxt,"ppf","ppm","prw","psb");
        TextUtils2.addFourToList(imagesxt,"psd","psf","psp","pspbrush");

        TextUtils2.addFourToList(imagesxt,"pspimage","ptg","ptx","ptx");
        TextUtils2.addFourToList(imagesxt,"pvr","pwp","px","pxm");
        TextUtils2.addFourToList(imagesxt,"pxr","pzp","qif","qti");
        TextUtils2.addFourToList(imagesxt,"qtif","raf","ras","raw");
        TextUtils2.addFourToList(imagesxt,"rgb","rgb","ric","rif");

        TextUtils2.addFourToList(imagesxt,"riff","rix","rle","rsb");

        TextUtils2.addFourToList(imagesxt,"rsr","rw2","s2mv","sar");

        TextUtils2.addFourToList(imagesxt,"scg","sci","scp","sct");
        TextUtils2.addFourToList(imagesxt,"scu","sdr","sff","sfw");
        TextUtils2.addFourToList(imagesxt,"sgi","shg","sid","sig");
        TextUtils2.addFourToList(imagesxt,"sim","skitch","sld","smp");
        TextUtils2.addFourToList(imagesxt,"spc","spe","spiff","spp");

        TextUtils2.addFourToList(imagesxt,"spr","spu","sr","sr2");

        TextUtils2.addFourToList(imagesxt,"srf","ste","sumo","sun");

        TextUtils2.addFourToList(imagesxt,"suniff","sup","sva","t2b");
        TextUtils2.addFourToList(imagesxt,"taac","tb0","tex","tg4");
        TextUtils2.addFourToList(imagesxt,"tga","thm","thm","thumb");
        TextUtils2.addFourToList(imagesxt,"tif","tif","tiff","tjp");
        TextUtils2.addFourToList(imagesxt,"tn1","tn2","tn3","tny");

        TextUtils2.addFourToList(imagesxt,"tpi","trif","u","ufo");
        TextUtils2.addFourToList(imagesxt,"urt","v","vda","vff");
        TextUtils2.addFourToList(imagesxt,"vic","viff","vna","vss");
        TextUtils2.addFourToList(imagesxt,"vst","wb1","wbc","wbd");
        TextUtils2.addFourToList(imagesxt,"wbm","wbmp","wbz","wdp");

        TextUtils2.addFourToList(imagesxt,"web","wi","wic","wmp");
        TextUtils2.addFourToList(imagesxt,"wvl","x3f","xbm","xcf");
        TextUtils2.addFourToList(imagesxt,"xpm","xwd","y","yuv");

		imagesxt.add("zif");

        if(imagesxt.contains(fileExt))
            return  true;
        return false;
    }



    /**
     * Pads a whitespace-separated location to four numbers. "lat lon" gains " 0.0 0.0" and "lat
     * lon alt" gains " 0.0". With four values the input is returned only if all four parse. Any
     * other count returns "". The original spacing of the input is kept.
     */
    public static String normalizeLocationString(String location) {
        String retVal = "";

        String[] latLongAlt = location.trim().split("\\s+");

        if (latLongAlt.length == 4) {
            try {
                Double.parseDouble(latLongAlt[0]);
                Double.parseDouble(latLongAlt[1]);
                Double.parseDouble(latLongAlt[2]);
                Double.parseDouble(latLongAlt[3]);

                retVal = location;
            } catch (Exception e) {
                e.printStackTrace();
            }
        } else if (latLongAlt.length == 3) {
            try {
                Double.parseDouble(latLongAlt[0]);
                Double.parseDouble(latLongAlt[1]);
                Double.parseDouble(latLongAlt[2]);
            } catch (Exception e) {
                e.printStackTrace();
            }

            retVal = location.concat(" 0.0");
        } else if (latLongAlt.length == 2) {
            try {
                Double.parseDouble(latLongAlt[0]);
                Double.parseDouble(latLongAlt[1]);
            } catch (Exception e) {
                e.printStackTrace();
            }

            retVal = location.concat(" 0.0 0.0");
        }

        Log.i("CommonUtils", "parseLocationString from:" + location + " to: " + retVal);
        return retVal;
    }

    /**
     * Only the exact string "true" turns the button on. Null, "TRUE" or any other text turns it
     * off. commit writes synchronously.
     */
    public static void setShowDispatchButton(Context context, String show) {
        SharedPreferences prefs = context.getSharedPreferences("AccountFlavorPref", 0);
        SharedPreferences.Editor editor = prefs.edit();

        if (show != null && show.equals("true")) {
            editor.putBoolean("show_dispatch_btn", true);
        } else {
            editor.putBoolean("show_dispatch_btn", false);
        }

        editor.commit();
    }

    /**
     * Reads the first row of fetchMobiles and Base64-decodes its mobilekey column. It returns null
     * when there are no rows.
     */
    public static String getMobileKey(Context context) {
        String mobileKey = null;

        FileDbAdapter fda = new FileDbAdapter(context);
        fda.openReadOnly();
        Cursor cursor = null;

        try {
            cursor = fda.fetchMobiles();

            if (cursor.getCount() > 0) {
                String enMobileKey =cursor.getString(cursor
                        .getColumnIndex("mobilekey"));
                mobileKey = AnswerWidget.Base64Decoder.decode(enMobileKey);
            }
        } finally {
            // The cursor is closed before the adapter is released, and release still runs if close
            // throws.
            try {
                cursor.close();
            } finally {
                fda.release();
            }
        }

        return mobileKey;
    }

    public static boolean isImmediatelyDownloadDispatch(Context context) {
        SharedPreferences sp = PreferenceManager.getDefaultSharedPreferences(context);
        // Defaults to true when the preference has never been set.
        boolean isDownload = sp.getBoolean("immediately_download_dispatch", true);

        Log.i("CommonUtils", "isImmediatelyDownloadDispatch: " + isDownload);
        return isDownload;
    }

    public static Date parseLogDate(String logDateStr, String dateTimeFmt) {
        if(StringUtils.isEmpty(logDateStr))
            return null;
        Date logDate = null;
        try {
            SimpleDateFormat formatter =
                    new SimpleDateFormat("MM/dd/yyyy hh:mm:ss");
            // The suffix is appended to the trimmed input before parsing. The pattern uses "hh",
            // so hours are 12-hour values. An empty input or a parse failure returns null.
            logDate = formatter.parse(logDateStr.trim()+dateTimeFmt);
        } catch (Exception e) {
            Log.e("CommonUtils", "parseLogDate:" + logDateStr);
        }

        return logDate;
    }

    /**
     * Only the exact string "true" turns the button on. Null or any other text turns it off.
     */
    public static void setShowGetDataButton(Context context, String show) {
        SharedPreferences prefs = context.getSharedPreferences("AccountFlavorPref", 0);
        SharedPreferences.Editor editor = prefs.edit();

        if (show != null && show.equals("true")) {
            editor.putBoolean("show_get_data_btn", true);
        } else {
            editor.putBoolean("show_get_data_btn", false);
        }

        editor.commit();
    }

    /**
     * Clears the pending-records flag first, so anything reading it during the five-second pause
     * sees false. killProcess ends this process, so no code after it runs.
     */
    public static void exitApp() {
        Log.i("CommonUtils", "EXIT doForms - START !!");

        Log.i("CommonUtils", "Set isSendingPendingRecords = FALSE");

        SendPendingDataService.isSendingPendingRecords = false;

        System.runFinalizersOnExit(true);
        try {
            Thread.sleep(5 * 1000);
        } catch (InterruptedException e) {
            e.printStackTrace();
        }

        android.os.Process.killProcess(android.os.Process.myPid());
    }

    /**
     * Same pattern as getMobileKey, but for the nickname column. It returns null when there are no
     * rows.
     */
    public static String getNickname(Context context) {
        String cellPhoneName = null;

        FileDbAdapter fda = new FileDbAdapter(context);
        fda.openReadOnly();
        Cursor cursor = null;

        try {
            cursor = fda.fetchMobiles();

            if (cursor.getCount() > 0) {
                String nickName =cursor.getString(cursor
                        .getColumnIndex("nickname"));
                cellPhoneName = AnswerWidget.Base64Decoder.decode(nickName);
            }
        } finally {
            try {
                cursor.close();
            } finally {
                fda.release();
            }
        }

        return cellPhoneName;
    }

    /**
     * Looks only at the child at position 1 of the template. A lookup counts only when its field,
     * aisle column and aisle value are all set.
     */
    public static boolean hasLookupInfo(FormIndex index, FormEntryModel model) {
        boolean hasLookup = false;

        TreeReference ref = model.formDef.getChildInstanceRef(index);
        TreeElement template = model.formDef.getInstance().getTemplatePath(ref);

        int numGroupField = template.getNumChildren();

        if (numGroupField > 0) {
            TreeElement treeElement = template.getChildAt(1);

            if (treeElement.getLookup() != null) {
                if (treeElement.getLookup().lookupField != null
                        && treeElement.getLookup().aisleColumn != null
                        && treeElement.getLookup().aisleValue != null) {
                    hasLookup = true;
                }
            }
        }

        return hasLookup;
    }

    public static String parseMediaFileNameFromLink(String mediaLink) {
        Log.i("CommonUtils", "parseMediaFileNameFromLink mediaLink:" + mediaLink);
        String fileName;

        // "blobName=" is 9 characters long. Everything after it becomes the file name, including
        // any text that follows in the link.
        if (mediaLink.contains("blobName=")) {
            fileName = mediaLink.substring(mediaLink.indexOf("blobName=") + 9);
        } else {
            String extension = getFileExtensionFromUrl(mediaLink);
            String newFileName = md5Hash(mediaLink);
            fileName = newFileName + extension;
        }

        Log.i("CommonUtils", "parseMediaFileNameFromLink fileName = " + fileName);
        return fileName;
    }

    /**
     * Stored under the instance file name, so a later status replaces the earlier one.
     */
    public static void setRecordStatus(Context context, String instanceFilename, String status) {
        Log.i("CommonUtils", "setStatusOfRecord key:" + instanceFilename + ", value:" + status);
        SharedPreferences.Editor editor = context.getSharedPreferences("RECORD_STATUS", 0).edit();
        editor.putString(instanceFilename, status);
        editor.commit();
    }

    public static TreeElement getTemplateElement(FormIndex index, FormEntryModel formEntryModel) {
        TreeReference ref = formEntryModel.formDef.getChildInstanceRef(index);
        TreeElement template = formEntryModel.formDef.getInstance().getTemplatePath(ref);
        return template;
    }

    /**
     * Same pattern as getMobileKey, but for the phonenumber column. It returns "" rather than null
     * when there are no rows.
     */
    public static String getPhoneNumber(Context context) {
        String phonenumber = "";
        FileDbAdapter fda = new FileDbAdapter(context);
        fda.openReadOnly();
        Cursor cursor = null;

        try {
            cursor = fda.fetchMobiles();

            if (cursor.getCount() > 0) {
                String enPhoneNumber =cursor.getString(cursor
                        .getColumnIndex("phonenumber"));
                phonenumber = AnswerWidget.Base64Decoder.decode(enPhoneNumber);
            }
        } finally {
            try {
                cursor.close();
            } finally {
                fda.release();
            }
        }

        return phonenumber;
    }

    public static boolean isLargeScreen(Context context) {
        return context.getResources().getBoolean(R.bool.large_screen);
    }

    /**
     * Walks an element tree depth-first. It stores each element's direct non-blank text under its
     * node name, and records in linkNames the key of every element marked linkDownload="true".
     * Child text is joined without trimming or separators.
     */
    public static void collectDownloadLinks(Node linkNode, String childPath, Hashtable<String, String> result, ArrayList<String> linkNames) {
        if (linkNode.getNodeType() == Node.ELEMENT_NODE) {
            int numOfChildren = linkNode.getChildNodes().getLength();
            String simpleValue = "";

            if (numOfChildren > 0) {
                for (int i = 0; i < linkNode.getChildNodes().getLength(); i++) {
                    Node childNode = linkNode.getChildNodes().item(i);

                    if (childNode.getNodeType() == Node.ELEMENT_NODE) {
                        collectDownloadLinks(childNode, childPath + "[" + i + "] ", result, linkNames);
                    } else {
                        if (childNode.getNodeValue() != null && !childNode.getNodeValue().trim().equals("")) {
                            simpleValue += childNode.getNodeValue();
                        }
                    }
                }
            }

            boolean isDownloadLink = false;

            if (linkNode.hasAttributes()) {
                Node lkMakeSame = linkNode.getAttributes().getNamedItem("linkDownload");

                if (lkMakeSame != null) {
                    String lmValue = lkMakeSame.getNodeValue();

                    if (lmValue != null && lmValue.equals("true")) {
                        isDownloadLink = true;
                    }
                }
            }

            String linkName = "";
            // The first element with a given name keeps the bare name as its key. Later ones get
            // the path of child positions appended, for example "photo[1] [3] ", trailing space
            // included, so they do not overwrite it.
            if (result.get(linkNode.getNodeName()) != null) {
                result.put(linkNode.getNodeName() + childPath, simpleValue);
                linkName = linkNode.getNodeName() + childPath;
            } else {
                result.put(linkNode.getNodeName(), simpleValue);
                linkName = linkNode.getNodeName();
            }

            // A key is listed at most once, even if several elements resolve to it.
            if (isDownloadLink && !linkNames.contains(linkName)) {
                linkNames.add(linkName);
            }
        }
    }

    /**
     * A non-empty display format from the prompt takes precedence over every appearance value.
     * Only appearances 4, 6 and 5 choose a pattern here, and any other value keeps the empty
     * format.
     */
    public static String formatDateTime(Date date, StyledFormEntryPrompt sfep, int appearance) {
        String format = "";

        if(date == null) {
            Log.e("CommonUtils", "formatDateTime return due to null");
            return "";
        }

        if (sfep.getDisplayFormat() != null && !sfep.getDisplayFormat().equals("")) {
            format = sfep.getDisplayFormat();
        } else {
            TreeElement te = sfep.element;

            if (appearance == 4) {
                format = "MM/dd/yyyy";
            } else if (appearance == 6) {
                format = te.isMilitaryTime() ? DateUtils.DATE_TIME_FORMAT_24H : DateUtils.DATE_TIME_FORMAT_12H;
            } else if (appearance == 5) {
                format = te.isMilitaryTime() ? DateUtils.TIME_FORMAT_24H : DateUtils.TIME_FORMAT_12H;

                if (!te.isShowSeconds()) {
                    // Drops any ":ss" from the chosen pattern when seconds are hidden.
                    format = format.replace(":ss", "");
                }

                // For 24-hour time, midnight returns fixed text instead of a formatted value. This
                // check runs only for appearance 5.
                if (te.isMilitaryTime() && DateUtils.isMidnight(date)) {
                    if (te.isShowSeconds()) {
                        return DateUtils.MIDNIGHT_TEXT;
                    } else {
                        return DateUtils.MIDNIGHT_SHORT_TEXT;
                    }
                }
            }
        }

        return DateUtils.formatDate(date, format);
    }

    /**
     * Sets placeholder text to see whether this TextView throws a NullPointerException from
     * setText. The original text is put back in the finally block whether or not it threw. Devices
     * whose brand is "Xiaomi" always get true.
     */
    public static boolean isLayoutParamsNeeded(TextView tv) {
        boolean res;

        CharSequence bak = tv.getText();

        try {
            tv.setText("dummyText");
            res = false;
        } catch (NullPointerException e) {
            res = true;
        } finally {
            tv.setText(bak);
        }

        Log.i("CommonUtils","isLayoutParamsNeeded ret: " + res + ", bak:" + bak);

        return res || "Xiaomi".equals(Build.BRAND);
    }

    /**
     * Reads "key=value" pairs from the text between the first '{' and the last '}'. For example
     * "x{a=1, b = 2}" gives {a=1, b=2}. Pairs are split on every comma, so a value holding a comma
     * is cut there. A pair with no '=' or an empty key is dropped, and a repeated key keeps its
     * last value. Without a brace pair the map is empty.
     */
    public static HashMap parseBracedMap(String str) {
        HashMap result = new HashMap();
        int startOfBracedMap = str.indexOf('{');
        int endOfBracedMap = str.lastIndexOf('}');

        if (startOfBracedMap >= 0 && endOfBracedMap > startOfBracedMap) {
            String mapContent = str.substring(startOfBracedMap + 1, endOfBracedMap);
            String[] pairs = mapContent.split(",");

            for (String pair : pairs) {
                int equalityIndex = pair.indexOf('=');
                if (equalityIndex > 0) {
                    String key = pair.substring(0, equalityIndex).trim();
                    String value = pair.substring(equalityIndex + 1).trim();
                    result.put(key, value);
                }
            }
        }

        return result;
    }

    /**
     * Stored under the instance file name, so a later timezone replaces the earlier one.
     */
    public static void setTimezoneOfRecord(Context context, String instanceFilename, String tz) {
        Log.i("CommonUtils", "setTimezoneOfRecord key:" + instanceFilename + ", value:" + tz);
        SharedPreferences.Editor editor = context.getSharedPreferences("RECORD_TIMEZONE", 0).edit();
        editor.putString(instanceFilename, tz);
        editor.commit();
    }

    /**
     * Converts a signed decimal degree value to degrees, minutes and seconds, all truncated rather
     * than rounded. For example 12.5 gives "N 12°30'0\"" and -12.5 as "lon" gives "W 12°30'0\"".
     * The sign is dropped from the number because the leading letter carries it. Any axis name
     * other than "lon", in any case, gets N or S.
     */
    public static String formatCoordinate(String geocoordinate, double doubleValue) {
        String cord = Double.toString(doubleValue);
        String degree = cord.substring(0, cord.indexOf(".")) + "\u00b0";

        String decimalValue = cord.substring(cord.indexOf(".")+1);
        // The fractional digits are rebuilt as "0.<digits>" and scaled by 60. For 12.5 that is 0.5
        // * 60 = 30.0, so the minute part is "30".
        String minutes = Double.toString(Double.valueOf("0." + decimalValue) * 60);
        String minute = minutes.substring(0, minutes.indexOf(".")) + "'";

        decimalValue = minutes.substring(minutes.indexOf(".")+1);
        String seconds = Double.toString(Double.valueOf("0."+decimalValue) * 60);
        String second = seconds.substring(0, seconds.indexOf(".")) + "\"";

        if(geocoordinate.equalsIgnoreCase("lon")){
            if(degree.startsWith("-")){
                return "W "+degree.replace("-", "") + minute + second;
            }
            return "E "+degree.replace("-", "") + minute + second;
        } else {
            if(degree.startsWith("-")){
                return "S "+degree.replace("-", "") + minute + second;
            }

            return "N "+degree.replace("-", "") + minute + second;
        }
    }

    /**
     * Expects newMediaName to contain "$$". Everything up to the last "$$" is kept and the index
     * after it is replaced. For example ".../inst$$7$$image$$0.jpg" with counter 5 becomes
     * ".../inst$$7$$image$$5.jpg". The extension is everything after the first dot.
     */
    public static String getNewMediaFilePath(Context context, String newMediaName, String type) {
        Log.i("CommonUtils", "getNewMediaName 2 " + newMediaName + " - mediaType:" + type);

        String directory = newMediaName.substring(0, newMediaName.lastIndexOf("/") + 1);
        int maxIndex = AppUtils.getMaxMediaIndex(context, directory + "_" + type);

        String extension = newMediaName.substring(newMediaName.indexOf(".") + 1);
        int indexOfDelimiter = newMediaName.lastIndexOf("$$") + 2;

        File newGuy = new File(
            newMediaName.substring(0, indexOfDelimiter) + String.valueOf(maxIndex)
            + "." + extension);

        while (newGuy.exists()) {
            maxIndex++;
            newGuy = new File(
                newMediaName.substring(0, indexOfDelimiter) + String.valueOf(maxIndex)
                + "." + extension);
        }

        AppUtils.setMaxMediaIndex(context, directory + "_" + type, maxIndex);
        return newGuy.getAbsolutePath();
    }

    /**
     * Returns false when the key was never stored.
     */
    public static boolean isLicenseLocked(Context context) {
        SharedPreferences settings = context.getSharedPreferences(
            "LicenseRefs", Context.MODE_PRIVATE);

        return settings.contains("isLicenseLocked") ?
            settings.getBoolean("isLicenseLocked",
            false) :
                false;
    }

    public static String formatDecimal(BigDecimal value) {
        return formatNumber(0, 6, value);
    }

    public static void setTryWithoutSigningUp(Context context, boolean isTry) {
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);
        SharedPreferences.Editor editor = prefs.edit();

        editor.putBoolean("TryWithoutSigningUpRef", isTry);
        editor.commit();
    }

    public static Spanned toSpanned(String formText) {
        formText = formText == null ? "" : formText;
        // Escapes "<=" and "<>?" so Html.fromHtml does not read them as the start of a tag. Null
        // text becomes an empty Spanned.
        formText = formText.replace("<=","&lt;=");
        formText = formText.replace("<>?","&lt;&gt;?");
        return Html.fromHtml(formText);
    }

    /**
     * Builds "<directory>/<instanceFolderName>$$<recordId>$$<type>$$<index>". It then adds either
     * "$$<oldName>" or "." plus the part of oldName after its first dot. The index starts from the
     * counter stored for this directory and type, and is raised until no file has the name.
     */
    public static String getNewMediaFilePathForRecord(Context context, String type, String originalPath, String oldName, String instanceFolderName, boolean isKeepOldName) {
        Log.i("CommonUtils", "getNewMediaName 1 " + originalPath + " - mediaType:" + type);

        String directory = originalPath.substring(0, originalPath.lastIndexOf("/") + 1);
        int maxIndex = AppUtils.getMaxMediaIndex(context, directory + "_" + type);

        String extension = oldName.substring(oldName.indexOf(".") + 1);
        String index = String.valueOf(maxIndex);

        // use the record's id if it is stored already, else the next free id
        String recordId;
        FileDbAdapter fda = new FileDbAdapter(context);
        fda.openReadOnly();

        try {
            Cursor cursor = fda.queryFileDetails(originalPath, null);

            try {
                if (cursor.getCount() > 0) {
                    recordId = cursor.getString(cursor.getColumnIndex("_id"));
                } else {
                    // A path with no stored details gets the next id after the current maximum.
                    recordId = String.valueOf(Integer.valueOf(fda.getMaxFileId()).intValue() + 1);
                }
            } finally {
                cursor.close();
            }
        } finally {
            fda.release();
        }

        String newMediaName = directory + "/" + instanceFolderName + "$$";
        newMediaName += recordId + "$$" + type + "$$" + index;

        if (isKeepOldName)
            newMediaName = newMediaName + "$$" + oldName;
        else
            newMediaName = newMediaName + "." + extension;

        File newGuy = new File(newMediaName);

        while (newGuy.exists()) {
            maxIndex++;

            newMediaName = directory + "/" + instanceFolderName + "$$";
            newMediaName += recordId + "$$" + type + "$$" + String.valueOf(maxIndex);

            if (isKeepOldName)
                newMediaName = newMediaName + "$$" + oldName;
            else
                newMediaName = newMediaName + "." + extension;
            newGuy = new File(newMediaName);
        }

        // The stored counter is the index actually used, not the next one. The next call starts
        // there and steps past it only once that file exists.
        AppUtils.setMaxMediaIndex(context, directory + "_" + type, maxIndex);
        return newGuy.getAbsolutePath();
    }

    /**
     * Only the presence of the key matters, not its stored value.
     */
    public static boolean hasLocalSignatureToClear(Context context, String fullPath) {
        return context.getSharedPreferences("LocalNeedToClearSignature", Context.MODE_PRIVATE)
                .contains(fullPath);
    }

    /** Logs the app's own frames of the current stack trace. */
    public static void logStackTrace(String callerMsg) {
        try {
            StackTraceElement[] ste = Thread.currentThread().getStackTrace();
            StringBuffer sb = new StringBuffer();
            String tmpClsName = "";
            for (StackTraceElement eachElm : ste) {
                String clsName = eachElm.getClassName();
                // keep only frames of the app's own packages
                if ((clsName.contains("com.renvorio.doforms.android")
                    || clsName.contains("org.raltalor.collect.android")|| clsName.contains("org.elrovex"))
                    && !eachElm.getMethodName().contains("printStackTrace")) {
                    if (clsName.equals(tmpClsName)) {
                        sb.append("\n" + "at " + eachElm.toString().replace(tmpClsName, ""));
                    } else {
                        sb.append("\n" + "at " + eachElm);
                    }
                    tmpClsName = clsName;
                }
            }

            Log.d("CommonUtils", "printStackTrace:" + sb.toString());
        } catch (Error e) {
            Log.e("CommonUtils", "printStackTrace Error:" + callerMsg);
            e.printStackTrace();
        } catch (Exception e1) {
            Log.e("CommonUtils", "printStackTrace Exception:" + callerMsg);
            e1.printStackTrace();
        }
    }
}
