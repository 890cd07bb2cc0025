package app.support;

/**
 * Stand-in for Play services' list of Google's own signing certificates (Play services client
 * internals, not served): Google's certificates are not here, so none is known.
 */
public final class Function32 {
    public static final AppInitializer[] certificates = new AppInitializer[0];

    private Function32() {
    }
}
