package pdf417;

import java.lang.reflect.Constructor;
import java.lang.reflect.Field;

/**
 * Stand-in for ZXing's PDF417 barcode matrix as its encoder fills it (zxing core keeps the rows
 * package-private): the served BarcodeMatrix, whose row currentRow is the one written to.
 */
public final class BarcodeMatrix {
    public int currentRow = -1;
    private final com.google.zxing.pdf417.encoder.BarcodeMatrix matrix;

    public BarcodeMatrix(int rows, int columns) {
        try {
            Constructor<com.google.zxing.pdf417.encoder.BarcodeMatrix> c =
                    com.google.zxing.pdf417.encoder.BarcodeMatrix.class.getDeclaredConstructor(int.class, int.class);
            c.setAccessible(true);
            matrix = c.newInstance(rows, columns);
        } catch (ReflectiveOperationException e) {
            throw new IllegalStateException(e);
        }
    }

    /** The row currentRow names (a ZXing BarcodeRow), for CodewordEncoder.encodeChar. */
    public Object getCurrentRow() {
        try {
            Field f = com.google.zxing.pdf417.encoder.BarcodeMatrix.class.getDeclaredField("currentRow");
            f.setAccessible(true);
            f.setInt(matrix, currentRow);
            java.lang.reflect.Method m = com.google.zxing.pdf417.encoder.BarcodeMatrix.class.getDeclaredMethod("getCurrentRow");
            m.setAccessible(true);
            return m.invoke(matrix);
        } catch (ReflectiveOperationException e) {
            throw new IllegalStateException(e);
        }
    }

    public byte[][] getScaledMatrix(int xScale, int yScale) {
        return matrix.getScaledMatrix(xScale, yScale);
    }
}
