package app.service;

/** Stand-in for Play Core's named service part the integrity client makes (Play Core client internals, not served). */
public class PackageSignatureCheck {
    public final String name;

    public PackageSignatureCheck(String name) {
        this.name = name;
    }
}
