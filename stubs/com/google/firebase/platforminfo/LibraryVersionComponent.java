/* Stand-in for firebase-common's library version component (not served). */
package com.google.firebase.platforminfo;

public final class LibraryVersionComponent {
    private LibraryVersionComponent() {
    }

    /** Reads a version value from the context it is given. */
    public interface VersionExtractor<T> {
        String extract(T context);
    }
}
