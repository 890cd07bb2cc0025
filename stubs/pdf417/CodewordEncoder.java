package pdf417;

import com.google.zxing.pdf417.encoder.PDF417;

/**
 * Stand-in for ZXing's PDF417 codeword tables and bar writer (zxing core keeps them private): the
 * served PDF417 encoder's own tables, and its own method writes a codeword's bars into a row.
 */
public final class CodewordEncoder {
    /** The bar patterns of the 929 codewords, one table per row cluster. */
    public static final int[][] CODEWORD_TABLE = (int[][]) HighLevelEncoder.field(PDF417.class, "CODEWORD_TABLE");
    /** The error correction coefficients, one row per level. */
    public static final int[][] EC_COEFFICIENTS =
            (int[][]) HighLevelEncoder.field(HighLevelEncoder.type("PDF417ErrorCorrection"), "EC_COEFFICIENTS");

    private CodewordEncoder() {
    }

    /** Writes the len low bits of pattern as bars and spaces into row (a BarcodeMatrix's current row). */
    public static void encodeChar(int pattern, int len, Object row) {
        try {
            HighLevelEncoder.call(PDF417.class, "encodeChar",
                    new Class<?>[] {int.class, int.class, HighLevelEncoder.type("BarcodeRow")}, pattern, len, row);
        } catch (com.google.zxing.WriterException e) {
            throw new IllegalStateException(e);
        }
    }
}
