/*
 * Static helpers gathered in one class: string checks and joining, input filters that drop
 * characters XML cannot hold, masked and display formats for card, social security and phone
 * numbers, pattern-driven formatting, zipping, row and button layout helpers, downloaded-image
 * path bookkeeping, connection-speed checks, and a separate preferences file for a sign-in
 * session. The methods share no state beyond those preference files; the image methods agree on
 * one key, the hash of the image URL, and the session methods on the keys user, session and
 * password.
 */
package com.renvorio.doforms.android.utilities;

import android.content.Context;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.preference.PreferenceManager;
import android.telephony.TelephonyManager;
import android.text.InputFilter;
import android.text.SpannableStringBuilder;
import android.text.Spanned;
import android.util.Log;
import android.util.TypedValue;
import android.view.View;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.Toast;

import com.renvorio.doforms.android.R;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.Collection;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.apache.commons.text.StringEscapeUtils;

import paths.StoragePaths;

public class StringUtils {

    private static final String TAG = "StringUtils";

    /**
     * Blank strings count as empty, so "   " gives true.
     */
    public static boolean isNullOrEmpty(String str) {
        if ((str == null) || (str.trim().length() == 0)) return true;

        return false;
    }

    /**
     * Each value goes through string concatenation, so a null becomes "null": merge(",", 1, null)
     * gives "1,null".
     */
    public static String merge(String delimiter, Object... params) {
        if (params == null || params.length == 0) {
            return "";
        }

        StringBuilder builder = new StringBuilder();
        // The first value is added without a delimiter and each later one with a delimiter before
        // it.
        builder.append("" + params[0]);
        for (int i = 1; i < params.length; i++) {
            builder.append(delimiter).append("" + params[i]);
        }

        return builder.toString();
    }

    public static String merge(String delimiter, Collection<?> c) {
        if (c == null || c.isEmpty()) {
          return "";
        }

        // Joined in the collection's iteration order.
        return merge(delimiter, c.toArray());
    }

    /**
     * The pattern check runs first; then the part after the last @ must split on dots into at
     * least two pieces with none empty. String.split drops trailing empty pieces, so "a@b." yields
     * only "b" and fails, and "a@b..c" fails on its empty middle piece.
     */
    public static boolean validEmail(String email)
    {
        if (!AppUtils.EMAIL_PATTERN.matcher(email).matches()) return false;

        String domain = email.substring(email.lastIndexOf("@") + 1);
        if (isNullOrEmpty(domain)) return false;
        String[] domainSplit = domain.split("\\.");
        if ((domainSplit == null) || (domainSplit.length <= 1)) return false;

        for (int i = 0; i < domainSplit.length; i++) {
            String subDomainExt = domainSplit[i];
            if ((subDomainExt == null) || (subDomainExt.length() < 1)) return false;
        }

        return true;
    }

    /**
     * Builds a filter that rebuilds the typed text from only the characters XML 1.0 allows,
     * showing a toast for each character removed. It always returns the rebuilt text, so even
     * fully valid input is replaced by a copy of itself.
     */
    public static InputFilter getInputFilterForKXmlSerializer2(final Context ctx) {

        InputFilter inputFilter = new InputFilter() {

            @Override
            public CharSequence filter(CharSequence source, int start, int end, Spanned dest, int dstart, int dend) {


                String out = "";
                for (int i = start; i < end; i++) {

                    // UTF-16 surrogate halves, 0xD800 to 0xDFFF, fall outside the allowed ranges,
                    // so characters stored as surrogate pairs are removed as well.
                    char c = source.charAt(i);
                    /* Valid XML chars: x09, x0A, x0D, x20 - xD7FF, xE000 - xFFFD */
                    if ((c >= 0x20 && c <= 0xD7FF) || c == 0x9 || c == 0xa || c == 0xd || (c >= 0xE000 && c <= 0xFFFD)) {
                        out += String.valueOf(c);
                    } else {

                        Log.i(TAG, "filter invalid char: " + Integer.toHexString(c));

                        Toast.makeText(ctx, ctx.getResources().getString(R.string.invalid_character), Toast.LENGTH_LONG).show();
                    }
                }

                return out;
            }
        };

        return inputFilter;
    }

    /**
     * Same character rule as the filter above, but it returns null when nothing was removed, which
     * tells the framework to keep the input unchanged, and it shows at most one toast per call.
     */
    public static InputFilter getInputFilterForKXmlSerializer(final Context ctx) {

        InputFilter inputFilter = new InputFilter() {

            @Override
            public CharSequence filter(CharSequence source, int start, int end, Spanned dest, int dstart, int dend) {

                Log.i(TAG, "getInputFilterForKXmlSerializer: " + source.getClass().getSimpleName());

                // A SpannableStringBuilder source is edited in place and then returned whole as
                // the replacement.
                if (source instanceof SpannableStringBuilder) {
                    SpannableStringBuilder sourceAsSpannableBuilder  = (SpannableStringBuilder)source;
                    boolean valid = true;

                    // Walking from the end keeps the indices not yet visited valid after each
                    // deletion.
                    for (int i = (end - 1); i >= start; i--) {
                        char c = source.charAt(i);

                        /* Valid XML chars: x09, x0A, x0D, x20 - xD7FF, xE000 - xFFFD */
                        if ((c >= 0x20 && c <= 0xD7FF) || c == 0x9 || c == 0xa || c == 0xd || (c >= 0xE000 && c <= 0xFFFD)) {
                            // valid character, keep it
                        } else {
                            valid = false;

                            Log.i(TAG, "filter invalid char: " + Integer.toHexString(c));

                            sourceAsSpannableBuilder.delete(i, i + 1);
                        }
                    }

                    if (!valid) {
                        Toast.makeText(ctx, ctx.getResources().getString(R.string.invalid_character), Toast.LENGTH_LONG).show();
                        return source;
                    }

                    return null;
                } else {
                    // Any other source is copied character by character, and the copy replaces the
                    // input only when something was dropped.
                    String out = "";
                    boolean valid = true;
                    for (int i = start; i < end; i++) {

                        char c = source.charAt(i);
                        /* Valid XML chars: x09, x0A, x0D, x20 - xD7FF, xE000 - xFFFD */
                        if ((c >= 0x20 && c <= 0xD7FF) || c == 0x9 || c == 0xa || c == 0xd || (c >= 0xE000 && c <= 0xFFFD)) {
                            out += String.valueOf(c);
                        } else {

                            valid = false;

                            Log.i(TAG, "filter invalid char: " + Integer.toHexString(c));
                        }
                    }

                    if (!valid) {
                        Toast.makeText(ctx, ctx.getResources().getString(R.string.invalid_character), Toast.LENGTH_LONG).show();
                        return out;
                    }

                    return null;
                }
            }
        };

        return inputFilter;
    }

    /**
     * Removes dashes, regroups into fours and masks every digit before the last dash. Example:
     * "1234567812345678" becomes "1234-5678-1234-5678" and then "XXXX-XXXX-XXXX-5678", and "12345"
     * becomes "XXXX-5". Fewer than four characters come back trimmed and without dashes, but
     * unmasked.
     */
    public static String formatCreditCard(String ccn) {

        if (ccn == null || ccn.trim().equals("")) {
            return "";
        }

        // Trimming and dash removal come first, so "1234-5678" and "12345678" are formatted alike.
        ccn = ccn.trim();
        ccn = ccn.replace("-", "");

        if (4 <= ccn.length()) {
            ccn = addSeparatorToText(ccn);

            int lastSepPos = ccn.lastIndexOf("-");

            StringBuilder ccnBuilder = new StringBuilder(ccn);

            for (int i = 0; i < lastSepPos; i++) {
                if (Character.isDigit(ccn.charAt(i))) {
                    ccnBuilder.replace(i, i + 1, "X");
                }
            }
            ccn = ccnBuilder.toString();
        }

        return ccn;
    }

    /**
     * Null or blank input is returned as given; otherwise dashes are removed and re-added after
     * the third and fifth characters: "123456789" gives "123-45-6789" and "1234" gives "123-4".
     */
    public static String formatSocialSecurityNumber(String ssn) {
        if (ssn == null || ssn.toString().trim().equals("")) {
            return ssn;
        }

        ssn = ssn.toString().replace("-", "");

        if (5 < ssn.length()) {
            ssn = ssn.substring(0, 3) + "-" + ssn.substring(3, 5) + "-" + ssn.substring(5);
        } else if (3 < ssn.length()) {
            ssn = ssn.substring(0, 3) + "-" + ssn.substring(3);
        }

        return ssn;
    }

    /**
     * Splits the digits into runs of the style's full length and formats each run on its own,
     * joining them with semicolons.
     */
    public static String formatPhoneNumber(String text, int phoneNumberFormatStyle) {

        text = getDigits(text);

        // The first alternative takes a full 10- or 11-digit run, and at the tail the second takes
        // whatever is left. With style 0 and "123456789012", "1234567890" and then "12" match,
        // giving "(123) 456-7890;12". An unknown style uses an empty pattern whose matches are all
        // empty, so the result is "".
        String digitsPattern = ".{10}|.{0,}$";
        switch (phoneNumberFormatStyle) {
            case 0: // US and Canada
                digitsPattern = ".{10}|.{0,}$";
                break;
            case 1: // United Kingdom
                digitsPattern = ".{11}|.{0,}$";
                break;
            case 2: // United Kingdom / Saudi Arabia
                digitsPattern = ".{10}|.{0,}$";
                break;
            case 3: // international codes
                digitsPattern = ".{11}|.{0,}$";
                break;
            default:
                digitsPattern = "";
                break;
        }

        Pattern pattern = Pattern.compile(digitsPattern);
        Matcher matcher = pattern.matcher(text);

        int i = 0;
        String regex = "";
        // The last find is an empty match at the end of the text; the length check skips it, and i
        // counts only runs actually added, so no leading semicolon appears.
        while (matcher.find()) {
            String separator = i > 0 ? ";" : "";

            if (matcher.group().length() > 0) {
                System.out.println("formatPhoneNumber: " + matcher.group());
                regex = regex + separator + formatPhoneNumber2(matcher.group(), phoneNumberFormatStyle);
                i++;
            }
        }

        return regex;
    }

    /** The same formatting with the style first, as the phone widgets call it. */
    public static String formatPhoneNumber(int phoneNumberFormatStyle, String text) {
        return formatPhoneNumber(text, phoneNumberFormatStyle);
    }

    /**
     * Keeps only digits and inserts the style's separators by length; null or empty input is
     * returned as is, and an unknown style leaves the text untouched. Style 0 turns "1234567890"
     * into "(123) 456-7890", style 1 turns "07911123456" into "0-791-112-3456", style 2 turns
     * "0123456789" into "012.345.6789", and style 3 puts "+" before the style 1 layout.
     */
    public static String formatPhoneNumber2(String ph, int phoneNumberFormatStyle) {
        if (ph == null || ph.equals("")) {
            return ph;
        }
        switch (phoneNumberFormatStyle) {
            case 0: // US and Canada
                ph = getDigits(ph);
                if (6 < ph.length()) {
                    ph = "(" + ph.substring(0, 3) + ") " + ph.substring(3, 6) + "-" + ph.substring(6);
                } else if (3 < ph.length()) {
                    ph = "(" + ph.substring(0, 3) + ") " + ph.substring(3);
                }
                break;
            case 1: // United Kingdom
                ph = getDigits(ph);
                if (7 < ph.length()) {
                    ph = ph.substring(0, 1) + "-" + ph.substring(1, 4) + "-" + ph.substring(4, 7) + "-" + ph.substring(7);
                } else if (4 < ph.length()) {
                    ph = ph.substring(0, 1) + "-" + ph.substring(1, 4) + "-" + ph.substring(4);
                } else if (1 < ph.length()) {
                    ph = ph.substring(0, 1) + "-" + ph.substring(1);
                }
                break;
            case 2: // United Kingdom / Saudi Arabia
                ph = getDigits(ph);
                if (6 < ph.length()) {
                    ph = ph.substring(0, 3) + "." + ph.substring(3, 6) + "." + ph.substring(6);
                } else if (3 < ph.length()) {
                    ph = ph.substring(0, 3) + "." + ph.substring(3);
                }
                break;
            case 3: // international codes
                ph = getDigits(ph);
                if (7 < ph.length()) {
                    ph = "+" + ph.substring(0, 1) + "-" + ph.substring(1, 4) + "-" + ph.substring(4, 7) + "-" + ph.substring(7);
                } else if (4 < ph.length()) {
                    ph = "+" + ph.substring(0, 1) + "-" + ph.substring(1, 4) + "-" + ph.substring(4);
                } else if (1 < ph.length()) {
                    ph = "+" + ph.substring(0, 1) + "-" + ph.substring(1);
                } else if (0 < ph.length()) {
                    ph = "+" + ph;
                }
                break;
        }

        return ph;
    }

    /**
     * Null or empty input gives an empty string.
     */
    public static String getDigits(String s) {
        StringBuilder builder = new StringBuilder();

        if (s != null && s.length() > 0) {
            for (int i = 0; i < s.length(); i++) {
                if (Character.isDigit(s.charAt(i)))
                    builder.append(s.charAt(i));
            }
        }

        return builder.toString();
    }

    /**
     * Strips dashes, then inserts one after each full group of four; the insert position adds i
     * for the dashes already inserted. "12345678" gets dashes at 4 and 9, giving "1234-5678-", and
     * the trailing dash is cut to leave "1234-5678".
     */
    public static String addSeparatorToText(String imeiList) {
        final String delimiter = "-";

        imeiList = imeiList.replace(delimiter, "");
        StringBuilder imeiBuilder = new StringBuilder(imeiList);
        char sep = delimiter.charAt(0);

        // insert a separator after every group of 4 characters
        for (int i = 0; i < (imeiList.length() / 4); i++) {
            imeiBuilder.insert((i + 1) * 4 + i, sep);
        }

        String outStr = imeiBuilder.toString();

        if (outStr.endsWith(delimiter)) {
            outStr = outStr.substring(0, outStr.length() - 1);
        }

        return outStr;

    }

    /**
     * Only a value that is exactly 16 digits once dashes are removed passes; no checksum is
     * computed.
     */
    public static boolean isValidCreditCardNumber(String creditCardNumber) {
        if (creditCardNumber == null || creditCardNumber.trim().equals("")) {
            return false;
        }

        creditCardNumber = creditCardNumber.replace("-", "");

        if (creditCardNumber.length() != 16) {
            return false;
        }

        for (int i = 0; i < creditCardNumber.length(); i++) {
            if (!Character.isDigit(creditCardNumber.charAt(i))) {
                return false;
            }
        }

        return true;
    }

    /**
     * Returns the first index where the sequences differ, the shorter length when one is a prefix
     * of the other, -1 when they match or are the same reference, and 0 when exactly one is null.
     * "abc" against "abd" gives 2, and "ab" against "abc" also gives 2.
     */
    public static int indexOfDifference(final CharSequence cs1, final CharSequence cs2) {
        if (cs1 == cs2) {
            return -1;
        }
        if (cs1 == null || cs2 == null) {
            return 0;
        }
        int i;
        for (i = 0; i < cs1.length() && i < cs2.length(); ++i) {
            if (cs1.charAt(i) != cs2.charAt(i)) {
                break;
            }
        }
        if (i < cs2.length() || i < cs1.length()) {
            return i;
        }
        return -1;
    }

    /**
     * Walks format and s in step: a TAG_ENUMBER position copies a digit, a TAG_ELETTER position
     * (compared ignoring case) copies a letter, and any other format character must equal the
     * character in s but is not copied. It stops at the first mismatch or the end of either
     * string. With "#" and "@" as the tags, s "12-ab" and format "##-@@" give "12ab".
     */
    public static String getCustomFormatString(String s, String format, String TAG_ELETTER, String TAG_ENUMBER) {
        if (s == null || s.trim().equals("")) {
            return "";
        }

        String ret = "";
        if (format != null && !format.equals("")) {
            for (int i = 0; i < format.length(); i++) {
                if (i >= s.length()) break;

                if (String.valueOf(format.charAt(i)).equals(TAG_ENUMBER)) {
                    if (Character.isDigit(s.charAt(i))) {
                        ret = ret + s.charAt(i);
                    } else {
                        break;
                    }
                } else if (String.valueOf(format.charAt(i)).equalsIgnoreCase(TAG_ELETTER)) {
                    if (Character.isLetter(s.charAt(i))) {
                        ret = ret + s.charAt(i);
                    } else {
                        break;
                    }

                } else {
                    if (format.charAt(i) != s.charAt(i)) {
                        break;
                    }
                }
            }
        }

        Log.i(TAG, "getCustomFormatString s: " + s + ", format: " + format + ", ret: " + ret);

        return ret;
    }

    /**
     * Removes every literal format character from s, then re-inserts each literal at its position
     * in format, leaving customLetter and customNumber positions to the text. With "#" as the
     * number placeholder, format "##-##" turns "1234" into "12-34". The loop bound grows as
     * inserts lengthen the builder, so a literal right after the last text character is still
     * added: format "##-" turns "12" into "12-".
     */
    public static String formatText(String s, String format, String customLetter, String customNumber) {
        for (int i = 0; i < format.length(); i++) {
            if (!String.valueOf(format.charAt(i)).equals(customLetter) &&
                    !String.valueOf(format.charAt(i)).equals(customNumber)) {
                s = s.replace(String.valueOf(format.charAt(i)), "");
            }
        }

        StringBuilder sBuilder = new StringBuilder(s);

        int i = 0;
        while (i < sBuilder.length()) {
            // The first format position needs this separate check, since each pass below looks
            // only at the position after i.
            if (i == 0) {
                String source = String.valueOf(format.charAt(0));
                if (!source.equals(customLetter) && !source.equals(customNumber)) {
                    sBuilder.insert(0, source);
                }
            }

            i++;

            if (i < format.length()) {
                String dest = String.valueOf(format.charAt(i));
                if (!dest.equals(customLetter) && !dest.equals(customNumber)) {
                    sBuilder.insert(i, dest);
                }
            }
        }

        return sBuilder.toString();
    }

    /**
     * Uses the XML 1.1 escaping rules of Apache Commons Text.
     */
    public static String escapeXml(String text) {
        String escapedString = StringEscapeUtils.escapeXml11(text);
        return escapedString;
    }

    /** Preferences that map a downloaded image's name to the file it was saved in. */
    private static final String IMAGE_PREF = "HintImagePref";
    private static final String GEOTAB_PREF = "GeotabSession";

    /** Writes the files that exist into one zip, each under its own file name. */
    public static boolean zipFiles(String zipFile, String[] files) {
        // Entries are named by file name only, so two paths ending in the same name make the
        // stream throw on the duplicate entry, which ends here as false. Paths that are not
        // regular files are skipped, and with none left the result is an empty zip and true.
        try (ZipOutputStream zos = new ZipOutputStream(new FileOutputStream(zipFile))) {
            byte[] buffer = new byte[8192];
            for (String path : files) {
                File file = new File(path);
                if (!file.isFile()) {
                    continue;
                }
                zos.putNextEntry(new ZipEntry(file.getName()));
                try (InputStream in = new FileInputStream(file)) {
                    int n;
                    while ((n = in.read(buffer)) > 0) {
                        zos.write(buffer, 0, n);
                    }
                }
                zos.closeEntry();
            }
            return true;
        } catch (IOException e) {
            Log.e(TAG, "zipFiles " + zipFile + ": " + e);
            return false;
        }
    }

    /**
     * Indents a hierarchy row by its nesting: one 20dp group bar per level in the offset
     * container. The last bar marks the row kind: 1 a repeat instance, 2 a group, 3 the first
     * repeat instance, 4 the end of a group.
     */
    public static void applyOffset(Context context, LinearLayout layout, int kind, int depth) {
        // The 20 dp step is converted to pixels for this screen's density, and existing views are
        // removed first so a reused row does not gain extra bars. Depth 3 with kind 2 gives three
        // bars with only the third tagged 2; depth 0 leaves the layout empty.
        int step = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 20,
                context.getResources().getDisplayMetrics());
        layout.removeAllViews();
        for (int i = 0; i < depth; i++) {
            View bar = new View(context);
            bar.setTag(i == depth - 1 ? Integer.valueOf(kind) : null);
            // Each bar is exactly one step wide and fills the row's height.
            layout.addView(bar, new LinearLayout.LayoutParams(step, LinearLayout.LayoutParams.MATCH_PARENT));
        }
    }

    /** Shows the drawable on the button in place of its text. */
    public static void setButtonImage(Context context, Button button, int drawableId) {
        button.setText("");
        button.setBackgroundResource(drawableId);
    }

    /** Width and height a view asks for when nothing limits it. */
    public static int getViewWidth(View view) {
        // Measuring with the unspecified spec lets the view take its full preferred size; it also
        // updates the view's measured size as a side effect.
        view.measure(View.MeasureSpec.UNSPECIFIED, View.MeasureSpec.UNSPECIFIED);
        return view.getMeasuredWidth();
    }

    public static int getViewHeight(View view) {
        view.measure(View.MeasureSpec.UNSPECIFIED, View.MeasureSpec.UNSPECIFIED);
        return view.getMeasuredHeight();
    }

    /** The local name of a downloaded image: the MD5 of its URL. */
    public static String getImageFileName(String url) {
        return AppUtils.md5Hash(url);
    }

    /** Remembers where the image called name was saved, for loadBitmap. */
    public static void saveBitmap(Context context, String path, String name) {
        // commit writes to storage before returning, so a following lookup sees the new path.
        context.getSharedPreferences(IMAGE_PREF, Context.MODE_PRIVATE).edit().putString(name, path).commit();
    }

    /** Remembers a form's default image, downloaded from url into path. */
    public static void saveDefaultImage(Context context, String url, String path) {
        saveBitmap(context, path, getImageFileName(url));
    }

    /** Where the image called name is kept: the saved path, else the media folder. */
    public static String getImagePathOf(Context context, String name) {
        String path = context.getSharedPreferences(IMAGE_PREF, Context.MODE_PRIVATE).getString(name, null);
        // Without a saved entry the path is only where the file would be in the media folder, and
        // it may not exist; loadBitmap checks for that.
        return path != null ? path : StoragePaths.mediasDir + name + ".jpg";
    }

    /** The local file of a form's default image downloaded from url. */
    public static String getFormMediaPath(Context context, String url) {
        return getImagePathOf(context, getImageFileName(url));
    }

    /** The image called name, or null when it was never downloaded. */
    public static Bitmap loadBitmap(Context context, String name) {
        String path = getImagePathOf(context, name);
        // decodeFile can still return null when the file is not a decodable image.
        return new File(path).isFile() ? BitmapFactory.decodeFile(path) : null;
    }

    /** Connected over a slow mobile network (2G). */
    public static boolean isSlowConnection(Context context) {
        ConnectivityManager cm = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo info = cm == null ? null : cm.getActiveNetworkInfo();
        // Wi-Fi and other non-mobile connections never count as slow; only the mobile subtypes
        // listed below do.
        if (info == null || !info.isConnected() || info.getType() != ConnectivityManager.TYPE_MOBILE) {
            return false;
        }
        switch (info.getSubtype()) {
            case TelephonyManager.NETWORK_TYPE_GPRS:
            case TelephonyManager.NETWORK_TYPE_EDGE:
            case TelephonyManager.NETWORK_TYPE_CDMA:
            case TelephonyManager.NETWORK_TYPE_1xRTT:
            case TelephonyManager.NETWORK_TYPE_IDEN:
                return true;
            default:
                return false;
        }
    }

    /** No network at all, or only a slow one: sending waits. */
    public static boolean isNoWifiOrSlow(Context context) {
        return !AppUtils.isNetworkAvailable(context) || isSlowConnection(context);
    }

    /** Whether the last sign-up finished (TestAccountActivity). */
    public static void setSignupComplete(Context context, boolean complete) {
        PreferenceManager.getDefaultSharedPreferences(context).edit().putBoolean("signup_complete", complete).commit();
    }

    /** A MIME type the sketch screen cannot draw on (anything but JPEG, PNG, WebP, BMP). */
    public static boolean isUnsupportedImageType(String imageType) {
        // Matching is exact and case-sensitive, so "image/JPEG" counts as unsupported, and null
        // does too.
        return imageType == null || !(imageType.equals("image/jpeg") || imageType.equals("image/png")
                || imageType.equals("image/webp") || imageType.equals("image/bmp"));
    }

    /** Geotab add-ins: on when the server settings enable them. */
    public static boolean isGeotabEnabled(Context context) {
        // Reads a server-driven custom flag, with false as the default when it is absent.
        return CustomLayoutUtils.INSTANCE.getCustomBoolean(context, "geotabAddIns", false);
    }

    public static String getGeotabUser(Context context) {
        return geotabPrefs(context).getString("user", "");
    }

    public static void setGeotabUser(Context context, String user) {
        SharedPreferences.Editor editor = geotabPrefs(context).edit().putString("user", user);
        // Clearing the user, with null or blank, also drops the stored session and password in the
        // same commit.
        if (isNullOrEmpty(user)) {
            editor.remove("session").remove("password");
        }
        editor.commit();
    }

    public static String getGeotabSession(Context context) {
        return geotabPrefs(context).getString("session", "");
    }

    /** The session answer of the Geotab sign-in; its user name becomes the Geotab user. */
    public static void saveSession(Context context, String session) {
        String user = "";
        try {
            org.json.JSONObject json = new org.json.JSONObject(session);
            // The user name comes from userName, else user, else empty; a session that is not JSON
            // is still stored, and the user is then set to empty.
            user = json.optString("userName", json.optString("user", ""));
        } catch (org.json.JSONException e) {
            Log.i(TAG, "saveSession: not JSON");
        }
        geotabPrefs(context).edit().putString("session", session).putString("user", user).commit();
    }

    /** Kept encrypted. */
    public static void savePassword(Context context, String password) {
        geotabPrefs(context).edit().putString("password", KeyStoreCrypto.instance.encrypt(password)).commit();
    }

    private static SharedPreferences geotabPrefs(Context context) {
        return context.getSharedPreferences(GEOTAB_PREF, Context.MODE_PRIVATE);
    }
}
