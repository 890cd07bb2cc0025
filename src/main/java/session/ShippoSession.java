package session;

/**
 * The Shippo authorization of this run of the app: ShippoUtils.cacheAuthorizationCode keeps the
 * decrypted code here once it has been read (or requested from the server), so that later rate
 * and label requests need not read the preferences again.
 */
public final class ShippoSession {
    /** The decrypted Shippo access token, "" when none could be had. */
    public static String authorizationCode;
    /** True once authorizationCode has been filled in. */
    public static boolean cached;

    private ShippoSession() {
    }
}
