/*
 * Stand-in for the MediaUtil library's android.mediautil.image.jpeg.Exif (not on Maven Central):
 * the IFDs read from an Exif block, by offset, and numbers written in the block's byte order.
 */
package android.mediautil.image.jpeg;

import java.util.HashMap;
import java.util.Map;

public class Exif {
    private final Map<Integer, IFD> ifdsByOffset = new HashMap<>();
    private final boolean intelOrder;

    /** intelOrder: "II" (little-endian) Exif data; false for "MM" (big-endian). */
    public Exif(boolean intelOrder) {
        this.intelOrder = intelOrder;
    }

    public Exif() {
        this(false);
    }

    public void storeIFD(int offset, IFD ifd) {
        ifdsByOffset.put(offset, ifd);
    }

    /** value as length bytes in this Exif's byte order. */
    public byte[] n2s(int value, int length) {
        byte[] out = new byte[length];
        for (int i = 0; i < length; i++) {
            int shift = 8 * (intelOrder ? i : length - 1 - i);
            out[i] = (byte) (value >> shift);
        }
        return out;
    }
}
