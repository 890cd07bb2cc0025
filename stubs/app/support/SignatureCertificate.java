package app.support;

/** Stand-in for Play services' certificate of an installed package's signature (Play services client internals, not served). */
public class SignatureCertificate extends AppInitializer {
    public SignatureCertificate(byte[] bytes) {
        super(bytes);
    }
}
