package app.support;

import java.util.Arrays;

/**
 * Stand-in for Play services' signing certificate data (Play services client internals, not
 * served): two are equal when their encoded bytes are.
 */
public class AppInitializer {
    public final byte[] bytes;

    public AppInitializer(byte[] bytes) {
        this.bytes = bytes;
    }

    @Override
    public boolean equals(Object other) {
        return other instanceof AppInitializer && Arrays.equals(bytes, ((AppInitializer) other).bytes);
    }

    @Override
    public int hashCode() {
        return Arrays.hashCode(bytes);
    }
}
