package versions;

/** Stand-in for firebase-common's global library version registrar (not served): one shared instance. */
public class LibraryInfoRegistry {
    public static volatile LibraryInfoRegistry instance;
    public final int kind;

    public LibraryInfoRegistry(int kind) {
        this.kind = kind;
    }
}
