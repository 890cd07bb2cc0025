package versions;

import java.util.Set;

/** Stand-in for firebase-common's user-agent publisher (not served): the libraries it names. */
public class VersionPublisher {
    public final Set libraries;
    public final LibraryInfoRegistry registry;

    public VersionPublisher(Set libraries, LibraryInfoRegistry registry) {
        this.libraries = libraries;
        this.registry = registry;
    }
}
