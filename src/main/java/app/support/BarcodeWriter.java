/*
 * Turns text into barcode bitmaps and also holds several unrelated helpers. The encode methods run
 * either a PDF417 pipeline (compaction into codewords, grid sizing, padding, error correction, row
 * patterns, scaling) or a QR pipeline built on the ZXing Encoder, and both return a BitMatrix;
 * rotate and toBitMatrix finish the PDF417 output. find locates Windows font folders, trying a
 * system property, then a shell query through readWindowsDirectory, then probing drives C: to E:.
 * isGoogleSigned and findCertificate compare a package's single signing certificate with
 * Function32.certificates, processRegistrar wraps named components' factories, and setMaxElevation
 * pushes card settings into its background and shadow padding. The only instance state is mode,
 * which only encode reads.
 */
package app.support;

import app.service.PackageSignatureCheck;
import app.service.StringUtils;

import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.content.pm.Signature;
import android.util.Log;

import cardview.CardViewDelegate;
import cardview.RoundRectDrawable;
import cardview.RoundRectDrawableWithShadow;

import com.google.firebase.components.Component;
import com.google.firebase.components.ComponentRegistrar;
import com.google.firebase.components.ComponentRegistrarProcessor;
import com.google.zxing.BarcodeFormat;
import com.google.zxing.EncodeHintType;
import com.google.zxing.Writer;
import com.google.zxing.WriterException;
import com.google.zxing.common.BitMatrix;
import com.google.zxing.pdf417.encoder.Compaction;
import com.google.zxing.qrcode.decoder.ErrorCorrectionLevel;
import com.google.zxing.qrcode.encoder.ByteMatrix;
import com.google.zxing.qrcode.encoder.Encoder;
import com.renvorio.doforms.android.utilities.TextUtils2;

import org.apache.fontbox.util.autodetect.FontDirFinder;
import pdf417.BarcodeMatrix;
import pdf417.CodewordEncoder;
import pdf417.HighLevelEncoder;

import java.io.BufferedReader;
import java.io.File;
import java.io.IOException;
import java.io.InputStreamReader;
import java.lang.reflect.Array;
import java.nio.charset.Charset;
import java.util.ArrayList;
import java.util.EnumMap;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * Output of encode depends only on mode: 1 produces PDF417 and every other value produces QR codes, so
 * the no-argument instance (mode 12) always takes the QR path.
 */
public final class BarcodeWriter implements Writer, FontDirFinder, StringUtils, ComponentRegistrarProcessor {
    public static BarcodeWriter sharedInstance;
    public static BarcodeWriter defaultInstance;
    public final int mode;
    
    public BarcodeWriter() {
        this.mode = 12;
        new HashMap();
        new HashMap();
        new HashMap();
        new HashMap();
        new HashMap();
        new HashMap();
        new HashMap();
    }

    public BarcodeWriter(int i) {
        this.mode = i;
    }

    /**
     * Copies a grid of cells into a BitMatrix that is 60 pixels wider and taller than the grid,
     * setting a pixel only where a cell is exactly 1. The size comes from the row count and
     * rows[0].length, so the array must be non-empty and no row may be shorter than the first.
     * Example: 4 rows of 10 cells give a 70 by 64 matrix with row 0 at y = 34 and row 3 at y = 31,
     * so the array's first row ends up lowest.
     */
    public static BitMatrix toBitMatrix(byte[][] rows) {
        BitMatrix matrix = new BitMatrix(rows[0].length + 60, rows.length + 60);
        matrix.clear();
        // rows are drawn bottom-up inside a 30 pixel margin
        int y = matrix.getHeight() - 30;
        for (byte[] row : rows) {
            for (int x = 0; x < rows[0].length; x++) {
                if (row[x] == 1) {
                    matrix.set(x + 30, y);
                }
            }
            y--;
        }
        return matrix;
    }

    /**
     * Returns the first line the shell prints for %windir%, or null if it prints nothing. An
     * os.name starting with "Windows 9" uses command.com and any other value uses cmd.exe; where
     * neither exists, exec throws IOException, which find swallows. osName must be non-null.
     */
    public static String readWindowsDirectory(String osName) throws IOException {
        Runtime runtime = Runtime.getRuntime();
        Process exec = osName.startsWith("Windows 9") ? runtime.exec("command.com /c echo %windir%") : runtime.exec("cmd.exe /c echo %windir%");
        BufferedReader bufferedReader = new BufferedReader(new InputStreamReader(exec.getInputStream(), Charset.defaultCharset()));
        String readLine = bufferedReader.readLine();
        bufferedReader.close();
        return readLine;
    }

    /**
     * Turns an r by c grid into a c by r grid, moving cell [i][j] to [j][r-1-i], a quarter turn
     * clockwise in array terms. Example: with 2 rows of 3 cells, rows[0][2] lands in rotated[2][1]
     * and rows[1][0] in rotated[0][0].
     */
    public static byte[][] rotate(byte[][] rows) {
        int length = rows[0].length;
        int length2 = rows.length;
        byte[][] rotated = (byte[][]) Array.newInstance(byte.class, new int[]{length, length2});
        for (int i = 0; i < rows.length; i++) {
            int column = (length2 - i) - 1;
            for (int j = 0; j < rows[0].length; j++) {
                rotated[j][column] = rows[i][j];
            }
        }
        return rotated;
    }

    /**
     * Returns the first candidate whose equals accepts a SignatureCertificate built from the
     * package's signing bytes, or null when none match. A missing signature array, or any count
     * other than exactly one signature, returns null before any comparison. Candidates are tried
     * in array order, so duplicates resolve to the earliest.
     */
    public static final AppInitializer findCertificate(PackageInfo info, AppInitializer... certificates) {
        Signature[] signatures = info.signatures;
        if (signatures == null) {
            return null;
        }
        if (signatures.length != 1) {
            Log.w("GoogleSignatureVerifier", "Package has more than one signature.");
            return null;
        }
        SignatureCertificate certificate = new SignatureCertificate(info.signatures[0].toByteArray());
        for (int i = 0; i < certificates.length; i++) {
            if (certificates[i].equals(certificate)) {
                return certificates[i];
            }
        }
        return null;
    }

    /**
     * A null package or one without a signature array gives false; otherwise the result is whether
     * findCertificate finds a match. Packages with other names keep allowAllCertificates true and
     * are checked against the whole Function32.certificates array; for the two named packages a
     * missing applicationInfo, or flags sharing no bit with 129, narrows the check to its first
     * entry.
     */
    public static final boolean isGoogleSigned(PackageInfo packageInfo) {
        // Play Store and Play services only accept every known certificate when installed as system apps
        boolean allowAllCertificates = true;
        if (packageInfo != null) {
            if ("com.android.vending".equals(packageInfo.packageName) || "com.google.android.gms".equals(packageInfo.packageName)) {
                ApplicationInfo applicationInfo = packageInfo.applicationInfo;
                allowAllCertificates = applicationInfo != null && (applicationInfo.flags & 129) != 0;
            }
        }
        return packageInfo != null && packageInfo.signatures != null
                && (allowAllCertificates ? findCertificate(packageInfo, Function32.certificates) : findCertificate(packageInfo, Function32.certificates[0])) != null;
    }

    /**
     * Builds a new PackageSignatureCheck labelled IntegrityService on every call, so no instance
     * is shared through this method.
     */
    @Override
    public final Object create() {
        return new PackageSignatureCheck("IntegrityService");
    }

    /**
     * Returns a new list holding the registrar's components in their original order. Each
     * component whose getName is non-null is replaced by the result of withFactory with a k_2
     * built from the name, the original component and 5; unnamed components pass through
     * unchanged.
     */
    @Override
    public final List processRegistrar(ComponentRegistrar componentRegistrar) {
        ArrayList arrayList = new ArrayList();
        for (Component component : componentRegistrar.getComponents()) {
            String name = component.getName();
            if (name != null) {
                com.google.android.datatransport.runtime.scheduling.jobscheduling.k_2 defaultLauncher =
                        new com.google.android.datatransport.runtime.scheduling.jobscheduling.k_2(name, component, 5);
                component = component.withFactory(defaultLauncher);
            }
            arrayList.add(component);
        }
        return arrayList;
    }

    /**
     * Collects at most two readable folders, one FONTS and one PSFONTS, and may return an empty
     * list. A SecurityException while reading env.windir, or a SecurityException or IOException
     * from the shell query, just leaves the Windows directory null.
     */
    @Override
    public final ArrayList find() {
        ArrayList arrayList = new ArrayList();
        String windowsDir = null;
        try {
            windowsDir = System.getProperty("env.windir");
        } catch (SecurityException ignored) {
        }
        String property = System.getProperty("os.name");
        if (windowsDir == null) {
            try {
                windowsDir = readWindowsDirectory(property);
            } catch (SecurityException | IOException ignored) {
            }
        }
        // A null result, or one no longer than two characters such as "C:", takes this branch.
        if (windowsDir == null || windowsDir.length() <= 2) {
            // guess the Windows folder on drives C: to E:
            String windowsFolder = property.endsWith("NT") ? "WINNT" : "WINDOWS";
            for (char drive = 'C'; drive <= 'E'; drive++) {
                StringBuilder sb = new StringBuilder().append(drive).append(":");
                String separator = File.separator;
                String fontsPath = com.obvovan.ptouch.sdk.printdemo.SharedHelpers.appendToString(separator, windowsFolder, separator, "FONTS", sb);
                File file = new File(fontsPath);
                try {
                    if (file.exists() && file.canRead()) {
                        arrayList.add(file);
                        // Stopping at the first readable drive adds at most one FONTS folder even
                        // if several drives have one; a SecurityException from the checks just
                        // moves on to the next drive.
                        break;
                    }
                } catch (SecurityException ignored) {
                }
            }
            // The PSFONTS probe runs regardless of the FONTS result and likewise keeps only the
            // first readable drive.
            for (char drive = 'C'; drive <= 'E'; drive++) {
                String psFontsPath = android.device.StringHelpers.appendToString(new StringBuilder().append(drive).append(":"), File.separator, "PSFONTS");
                File file2 = new File(psFontsPath);
                try {
                    if (file2.exists() && file2.canRead()) {
                        arrayList.add(file2);
                        break;
                    }
                } catch (SecurityException ignored) {
                }
            }
        } else {
            if (windowsDir.endsWith("/")) {
                windowsDir = windowsDir.substring(0, windowsDir.length() - 1);
            }
            StringBuilder sb = android.device.StringHelpers.newBuilder(windowsDir);
            String separator = File.separator;
            String fontsPath = android.device.StringHelpers.appendToString(sb, separator, "FONTS");
            File file3 = new File(fontsPath);
            if (file3.exists() && file3.canRead()) {
                arrayList.add(file3);
            }
            StringBuilder sb2 = new StringBuilder();
            // The PSFONTS path is assembled by TextUtils2.appendSubstring from positions 0 to 2 of
            // the Windows directory and the separator, with PSFONTS appended after.
            TextUtils2.appendSubstring(0, 2, windowsDir, separator, sb2);
            String psFontsPath = sb2.append("PSFONTS").toString();
            File file4 = new File(psFontsPath);
            if (file4.exists() && file4.canRead()) {
                arrayList.add(file4);
            }
        }
        return arrayList;
    }

    /**
     * Passes null hints, so PDF417 uses AUTO compaction with full rows and QR uses level L with a
     * margin of 4.
     */
    @Override
    public final BitMatrix encode(String contents, BarcodeFormat format, int width, int height) {
        return encode(contents, format, width, height, null);
    }

    /**
     * Any exception raised inside, including the checked WriterException, reaches the caller
     * unchanged through sneakyThrow even though the method declares none.
     */
    @Override
    public final BitMatrix encode(String contents, BarcodeFormat format, int width, int height, Map hints) {
        try {
            switch (this.mode) {
                case 1: {
                    if (format != BarcodeFormat.PDF_417) {
                        throw new IllegalArgumentException("Can only encode PDF_417, but got " + format);
                    }
                    // When hints are null or lack a key, AUTO compaction and full rows with right
                    // indicators apply; a hint holding another type fails its cast with
                    // ClassCastException.
                    Compaction compaction = Compaction.AUTO;
                    boolean compact = false;
                    if (hints != null) {
                        EncodeHintType compactHint = EncodeHintType.PDF417_COMPACT;
                        if (hints.containsKey(compactHint)) {
                            compact = ((Boolean) hints.get(compactHint)).booleanValue();
                        }
                        EncodeHintType compactionHint = EncodeHintType.PDF417_COMPACTION;
                        if (hints.containsKey(compactionHint)) {
                            compaction = (Compaction) hints.get(compactionHint);
                        }
                        EncodeHintType dimensionsHint = EncodeHintType.PDF417_DIMENSIONS;
                        if (hints.containsKey(dimensionsHint)) {
                            android.device.StringHelpers.throwClassCast(hints.get(dimensionsHint));
                            throw null;
                        }
                    }
                    byte[] lookupTable = HighLevelEncoder.LOOKUP_TABLE;
                    // sb collects one char per codeword, so its final length is the data codeword
                    // count used for sizing.
                    StringBuilder sb = new StringBuilder(contents.length());
                    int length = contents.length();
                    // A forced compaction encodes the whole string in one mode: TEXT from sub-mode
                    // 0, BYTE from the platform-default getBytes with mode 1, NUMERIC after
                    // codeword 902. Any other value, AUTO included, runs the mixed loop below.
                    if (compaction == Compaction.TEXT) {
                        HighLevelEncoder.encodeText(contents, 0, length, sb, 0);
                    } else if (compaction == Compaction.BYTE) {
                        byte[] bytes = contents.getBytes();
                        HighLevelEncoder.encodeBinary(bytes, 0, bytes.length, 1, sb);
                    } else if (compaction == Compaction.NUMERIC) {
                        sb.append((char) 902);
                        HighLevelEncoder.encodeNumeric(0, length, contents, sb);
                    } else {
                        // encodingMode is 0 after text, 1 after a byte run and 2 after a numeric
                        // run; textSubMode is the value the last encodeText returned and resets to
                        // 0 whenever another mode intervenes; bytes is the Latin-1 copy made on
                        // first need.
                        int position = 0;
                        int encodingMode = 0;
                        int textSubMode = 0;
                        byte[] bytes = null;
                        while (position < length) {
                            // count the digits at the current position
                            int length3 = contents.length();
                            int numericCount = 0;
                            if (position < length3) {
                                char charAt = contents.charAt(position);
                                int index = position;
                                while (charAt >= '0' && charAt <= '9' && index < length3) {
                                    numericCount++;
                                    index++;
                                    if (index < length3) {
                                        charAt = contents.charAt(index);
                                    }
                                }
                            }
                            // Thirteen or more consecutive digits go to numeric compaction; e.g.
                            // "12345678901234AB" at position 0 appends 902 and the numeric
                            // encoding of 14 digits, then advances position by 14.
                            if (numericCount >= 13) {
                                sb.append((char) 902);
                                HighLevelEncoder.encodeNumeric(position, numericCount, contents, sb);
                                textSubMode = 0;
                                encodingMode = 2;
                                position += numericCount;
                            } else {
                                // count the characters that fit text compaction
                                int length4 = contents.length();
                                int index = position;
                                int textCount;
                                // Scans forward over characters that pass HighLevelEncoder.isText,
                                // counting shorter digit runs as text too; it ends at a character
                                // isText rejects, at the end of the string, or at the start of a
                                // run of 13 or more digits, which is left out of textCount.
                                // Example: if isText accepts letters, "AB" followed by 13 digits
                                // gives textCount 2.
                                while (true) {
                                    if (index < length4) {
                                        char charAt2 = contents.charAt(index);
                                        int digits = 0;
                                        while (digits < 13 && charAt2 >= '0' && charAt2 <= '9' && index < length4) {
                                            digits++;
                                            index++;
                                            if (index < length4) {
                                                charAt2 = contents.charAt(index);
                                            }
                                        }
                                        if (digits >= 13) {
                                            textCount = index - position - digits;
                                            break;
                                        }
                                        if (digits > 0) {
                                            continue;
                                        }
                                        if (HighLevelEncoder.isText(contents.charAt(index))) {
                                            index++;
                                            continue;
                                        }
                                    }
                                    textCount = index - position;
                                    break;
                                }
                                // Fewer than five text characters switch to byte compaction,
                                // except for a string made wholly of fewer than 13 digits, which
                                // numericCount equal to length identifies; "123" therefore stays
                                // in text.
                                if (textCount < 5 && numericCount != length) {
                                    if (bytes == null) {
                                        // ISO-8859-1 gives one byte per char, so bytes[i] lines up
                                        // with contents.charAt(i); characters it cannot map become
                                        // 63, which the check below uses to reject them unless the
                                        // character really was '?'.
                                        bytes = contents.getBytes(Charset.forName("ISO-8859-1"));
                                    }
                                    // count the characters that need byte compaction
                                    int length5 = contents.length();
                                    int byteIndex = position;
                                    int byteCount;
                                    // Consumes characters one at a time until a run of 13 or more
                                    // digits or of five or more text characters begins at
                                    // byteIndex, which ends the byte run; byteCount is how many
                                    // were consumed.
                                    while (true) {
                                        if (byteIndex >= length5) {
                                            byteCount = byteIndex - position;
                                            break;
                                        }
                                        char charAt3 = contents.charAt(byteIndex);
                                        int digits = 0;
                                        while (digits < 13 && charAt3 >= '0' && charAt3 <= '9') {
                                            digits++;
                                            int next = byteIndex + digits;
                                            if (next >= length5) {
                                                break;
                                            }
                                            charAt3 = contents.charAt(next);
                                        }
                                        if (digits < 13) {
                                            int textChars = 0;
                                            while (textChars < 5 && HighLevelEncoder.isText(charAt3)) {
                                                textChars++;
                                                int next = byteIndex + textChars;
                                                if (next >= length5) {
                                                    break;
                                                }
                                                charAt3 = contents.charAt(next);
                                            }
                                            if (textChars < 5) {
                                                char current = contents.charAt(byteIndex);
                                                // A character outside Latin-1 cannot be
                                                // byte-encoded, so the whole encode fails with a
                                                // WriterException naming it.
                                                if (bytes[byteIndex] == 63 && current != '?') {
                                                    throw new WriterException("Non-encodable character detected: "
                                                            + current + " (Unicode: " + (int) current + ")");
                                                }
                                                byteIndex++;
                                                continue;
                                            }
                                        }
                                        byteCount = byteIndex - position;
                                        break;
                                    }
                                    // At least one byte is taken so that position always advances
                                    // and the outer loop ends.
                                    if (byteCount == 0) {
                                        byteCount = 1;
                                    }
                                    // A lone byte met while in text mode goes out through
                                    // encodeBinary with mode 0 and leaves encodingMode and
                                    // textSubMode untouched, so the following text needs no new
                                    // 900 codeword; longer runs, or a byte run after another mode,
                                    // pass the current mode and leave the encoder in byte mode.
                                    if (byteCount == 1 && encodingMode == 0) {
                                        HighLevelEncoder.encodeBinary(bytes, position, 1, 0, sb);
                                    } else {
                                        HighLevelEncoder.encodeBinary(bytes, position, byteCount, encodingMode, sb);
                                        textSubMode = 0;
                                        encodingMode = 1;
                                    }
                                    position += byteCount;
                                } else {
                                    // Returning to text from byte or numeric mode appends codeword
                                    // 900 and restarts at sub-mode 0; staying in text keeps the
                                    // sub-mode from the previous encodeText.
                                    if (encodingMode != 0) {
                                        sb.append((char) 900);
                                        encodingMode = 0;
                                        textSubMode = 0;
                                    }
                                    textSubMode = HighLevelEncoder.encodeText(contents, position, textCount, sb, textSubMode);
                                    position += textCount;
                                }
                            }
                        }
                    }
                    String encoded = sb.toString();
                    int codewordCount = encoded.length();
                    int[] dimensions = null;
                    float ratio = 0.0f;
                    // pick the column count whose aspect ratio is closest to 3
                    for (int columns = 2; columns <= 30; columns++) {
                        // total adds one length codeword and eight correction codewords to the
                        // data, and rows is its ceiling over columns; e.g. 20 codewords give total
                        // 29, so 4 columns need 8 rows. More columns only lower rows, so the loop
                        // stops once rows drops below 2.
                        int total = codewordCount + 9;
                        int rows = total / columns;
                        if (columns * (rows + 1) < total + columns) {
                            rows++;
                        }
                        if (rows < 2) {
                            break;
                        }
                        if (rows <= 30) {
                            // Grids of 30 rows or fewer are scored by this width-to-height
                            // estimate, and <= lets ties go to the later, wider grid. For 20
                            // codewords, 3x10 scores about 2.14, 4x8 about 3.06 and 5x6 about
                            // 4.58, so 4 columns by 8 rows wins.
                            float newRatio = (columns * 17 + 69) * 0.357f / (rows * 2.0f);
                            if (dimensions == null || Math.abs(newRatio - 3.0f) <= Math.abs(ratio - 3.0f)) {
                                dimensions = new int[]{columns, rows};
                                ratio = newRatio;
                            }
                        }
                    }
                    // With no acceptable grid, 2x2 is used only when a two-column layout would
                    // need fewer than two rows; otherwise a WriterException reports that the
                    // message does not fit.
                    if (dimensions == null) {
                        int half = (codewordCount + 9) / 2;
                        int halfUp = half + 1;
                        if ((2 * halfUp < codewordCount + 11 ? halfUp : half) < 2) {
                            dimensions = new int[]{2, 2};
                        }
                    }
                    if (dimensions == null) {
                        throw new WriterException("Unable to fit message in columns");
                    }
                    int columns = dimensions[0];
                    int rows = dimensions[1];
                    // Padding makes data, length codeword, padding and eight correction codewords
                    // add up to columns * rows, which the placement loop reads. For 20 codewords
                    // in 4x8, capacity is 24, padding 3 and dataLength 24.
                    int capacity = (columns * rows) - 8;
                    int padding = capacity > codewordCount + 1 ? (capacity - codewordCount) - 1 : 0;
                    if (codewordCount + 9 > 929) {
                        throw new WriterException("Encoded message contains to many code words, message to big (" + contents.length() + " bytes)");
                    }
                    int dataLength = codewordCount + padding + 1;
                    StringBuilder sb3 = new StringBuilder(dataLength);
                    // The first codeword is dataLength itself, counting the length codeword, data
                    // and padding but not the correction codewords; padding uses codeword 900.
                    sb3.append((char) dataLength);
                    sb3.append(encoded);
                    for (int i = 0; i < padding; i++) {
                        sb3.append((char) 900);
                    }
                    String data = sb3.toString();
                    // error correction codewords at level 2
                    char[] ec = new char[8];
                    // Each data codeword is folded into eight registers modulo 929 with
                    // coefficient row 2, a polynomial division whose remainder becomes the
                    // correction codewords.
                    int length7 = data.length();
                    for (int i = 0; i < length7; i++) {
                        int t1 = (data.charAt(i) + ec[7]) % 929;
                        for (int j = 7; j >= 1; j--) {
                            int t2 = 929 - CodewordEncoder.EC_COEFFICIENTS[2][j] * t1 % 929;
                            ec[j] = (char) ((ec[j - 1] + t2) % 929);
                        }
                        ec[0] = (char) ((929 - t1 * CodewordEncoder.EC_COEFFICIENTS[2][0] % 929) % 929);
                    }
                    StringBuilder sb5 = new StringBuilder(8);
                    // The remainder is emitted from ec[7] down to ec[0], each non-zero value
                    // replaced by 929 minus itself and zero kept as 0.
                    for (int j = 7; j >= 0; j--) {
                        if (ec[j] != 0) {
                            ec[j] = (char) (929 - ec[j]);
                        }
                        sb5.append(ec[j]);
                    }
                    String codewords = android.device.StringHelpers.suffixed(data, sb5.toString());
                    BarcodeMatrix barcodeMatrix = new BarcodeMatrix(rows, columns);
                    int codewordIndex = 0;
                    // Each row holds a 17-module start pattern, the left indicator, columns data
                    // codewords taken in order, then the right indicator and an 18-module stop
                    // pattern, or a single module in compact mode; currentRow is advanced before
                    // anything is written.
                    for (int y = 0; y < rows; y++) {
                        // The cluster y % 3 selects the CODEWORD_TABLE row for every codeword in
                        // the row, and base = (y / 3) * 30 grows every third row. For 8 rows and 4
                        // columns: row 0 gets left 2 and right 3, row 1 left 7 and right 2, row 2
                        // left 3 and right 7, row 3 left 32 and right 33.
                        int cluster = y % 3;
                        barcodeMatrix.currentRow++;
                        CodewordEncoder.encodeChar(130728, 17, barcodeMatrix.getCurrentRow());
                        int leftIndicator;
                        int rightIndicator;
                        if (cluster == 0) {
                            int base = y / 3 * 30;
                            leftIndicator = (rows - 1) / 3 + base;
                            rightIndicator = columns - 1 + base;
                        } else if (cluster == 1) {
                            int base = y / 3 * 30;
                            int lastRow = rows - 1;
                            leftIndicator = lastRow % 3 + (6 + base);
                            rightIndicator = lastRow / 3 + base;
                        } else {
                            int base = y / 3 * 30;
                            rightIndicator = 6 + base + (rows - 1) % 3;
                            leftIndicator = columns - 1 + base;
                        }
                        int[][] codewordTable = CodewordEncoder.CODEWORD_TABLE;
                        CodewordEncoder.encodeChar(codewordTable[cluster][leftIndicator], 17, barcodeMatrix.getCurrentRow());
                        for (int x = 0; x < columns; x++) {
                            CodewordEncoder.encodeChar(codewordTable[cluster][codewords.charAt(codewordIndex)], 17, barcodeMatrix.getCurrentRow());
                            codewordIndex++;
                        }
                        if (compact) {
                            CodewordEncoder.encodeChar(260649, 1, barcodeMatrix.getCurrentRow());
                        } else {
                            CodewordEncoder.encodeChar(codewordTable[cluster][rightIndicator], 17, barcodeMatrix.getCurrentRow());
                            CodewordEncoder.encodeChar(260649, 18, barcodeMatrix.getCurrentRow());
                        }
                    }
                    // The grid is built with factors 2 and 8 and rotated when its shape disagrees
                    // with the request: narrower than tall for a landscape request, or at least as
                    // wide as tall when height exceeds width.
                    byte[][] scaled = barcodeMatrix.getScaledMatrix(2, 8);
                    boolean portrait = height > width;
                    boolean rotated;
                    if ((scaled[0].length < scaled.length) ^ portrait) {
                        scaled = rotate(scaled);
                        rotated = true;
                    } else {
                        rotated = false;
                    }
                    // scale is the largest whole factor fitting both sides after rotation; above 1
                    // the grid is rebuilt at that multiple and rotated again if needed. Example: a
                    // 200 by 64 grid for a 450 by 200 request gives factors 2 and 3, so scale 2
                    // and getScaledMatrix(4, 16). The margins toBitMatrix adds are outside this
                    // calculation.
                    int scaleX = width / scaled[0].length;
                    int scaleY = height / scaled.length;
                    int scale = scaleX < scaleY ? scaleX : scaleY;
                    if (scale > 1) {
                        byte[][] rescaled = barcodeMatrix.getScaledMatrix(scale * 2, scale * 8);
                        if (rotated) {
                            rescaled = rotate(rescaled);
                        }
                        return toBitMatrix(rescaled);
                    }
                    return toBitMatrix(scaled);
                }
                default: {
                    // Empty contents are rejected before the format check, so an empty string with
                    // a non-QR format reports the empty contents.
                    if (contents.length() == 0) {
                        throw new IllegalArgumentException("Found empty contents");
                    } else if (format == BarcodeFormat.QR_CODE) {
                        if (width >= 0 && height >= 0) {
                            ErrorCorrectionLevel level = ErrorCorrectionLevel.L;
                            int margin = 4;
                            if (hints != null) {
                                ErrorCorrectionLevel requestedLevel = (ErrorCorrectionLevel) hints.get(EncodeHintType.ERROR_CORRECTION);
                                if (requestedLevel != null) {
                                    level = requestedLevel;
                                }
                                Integer num = (Integer) hints.get(EncodeHintType.MARGIN);
                                if (num != null) {
                                    margin = num.intValue();
                                }
                            }
                            ByteMatrix qrMatrix = Encoder.encode(contents, level, hints).getMatrix();
                            if (qrMatrix == null) {
                                throw new IllegalStateException();
                            }
                            // quietZone covers the margin on both sides; the output is at least
                            // code plus quiet zone, multiple is the largest whole module size
                            // fitting both axes, and the paddings centre the code. Example: a
                            // 21-module code with margin 4 in 100 by 100 gives qrWidth 29,
                            // multiple 3 and padding 18, so modules span pixels 18 to 80; with
                            // width and height 0 the result is 29 by 29 at multiple 1 with padding
                            // 4.
                            int quietZone = margin << 1;
                            int inputWidth = qrMatrix.getWidth();
                            int qrWidth = inputWidth + quietZone;
                            int inputHeight = qrMatrix.getHeight();
                            int qrHeight = quietZone + inputHeight;
                            int outputWidth = Math.max(width, qrWidth);
                            int outputHeight = Math.max(height, qrHeight);
                            int multiple = Math.min(outputWidth / qrWidth, outputHeight / qrHeight);
                            int leftPadding = (outputWidth - (inputWidth * multiple)) / 2;
                            int topPadding = (outputHeight - (inputHeight * multiple)) / 2;
                            BitMatrix output = new BitMatrix(outputWidth, outputHeight);
                            int outputY = topPadding;
                            int inputY = 0;
                            while (inputY < inputHeight) {
                                int outputX = leftPadding;
                                for (int inputX = 0; inputX < inputWidth; inputX++) {
                                    if (qrMatrix.get(inputX, inputY) == 1) {
                                        output.setRegion(outputX, outputY, multiple, multiple);
                                    }
                                    outputX += multiple;
                                }
                                inputY++;
                                outputY += multiple;
                            }
                            return output;
                        }
                        throw new IllegalArgumentException("Requested dimensions are too small: " + width + 'x' + height);
                    } else {
                        throw new IllegalArgumentException("Can only encode QR_CODE, but got " + format);
                    }
                }
            }
        } catch (Throwable thrown) {
            // sneakyThrow never returns; the throw keyword only lets the compiler treat this catch
            // as ending the method.
            throw sneakyThrow(thrown);
        }
    }

    /**
     * The card background must be a RoundRectDrawable, or the cast throws. When maxElevation or
     * either card flag differs from the stored e, f and g, all three are stored, b(null) is called
     * and the drawable invalidated; an unchanged call skips that redraw. Without compat padding
     * the shadow padding is zeroed; otherwise it comes from the stored e and a through
     * RoundRectDrawableWithShadow.a for left and right and .b for top and bottom, each rounded up
     * to whole pixels.
     */
    public void setMaxElevation(CardViewDelegate cardView, float maxElevation) {
        RoundRectDrawable background = (RoundRectDrawable) cardView.getCardBackground();
        boolean useCompatPadding = cardView.getUseCompatPadding();
        boolean preventCornerOverlap = cardView.getPreventCornerOverlap();
        if (maxElevation != background.e || background.f != useCompatPadding || background.g != preventCornerOverlap) {
            background.e = maxElevation;
            background.f = useCompatPadding;
            background.g = preventCornerOverlap;
            background.b(null);
            background.invalidateSelf();
        }
        if (!cardView.getUseCompatPadding()) {
            cardView.setShadowPadding(0, 0, 0, 0);
            return;
        }
        float elevation = ((RoundRectDrawable) cardView.getCardBackground()).e;
        float radius = ((RoundRectDrawable) cardView.getCardBackground()).a;
        int horizontalPadding = (int) Math.ceil(RoundRectDrawableWithShadow.a(elevation, radius, cardView.getPreventCornerOverlap()));
        int verticalPadding = (int) Math.ceil(RoundRectDrawableWithShadow.b(elevation, radius, cardView.getPreventCornerOverlap()));
        cardView.setShadowPadding(horizontalPadding, verticalPadding, horizontalPadding, verticalPadding);
    }

    // Rethrows checked exceptions without declaring them.
    @SuppressWarnings("unchecked")
    private static <T extends Throwable> RuntimeException sneakyThrow(Throwable thrown) throws T {
        // T is inferred as RuntimeException at the call site and the cast is erased, so the
        // original throwable, checked or not, is thrown without wrapping.
        throw (T) thrown;
    }
}
