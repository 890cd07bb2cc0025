package versions;

/** Stand-in for firebase-common's library version entry (not served). */
public class LibraryInfo {
}
