package gms;

import java.util.concurrent.atomic.AtomicBoolean;

/**
 * Stand-in for Google Play services' util (Play services client internals; not available): whether
 * the availability error notification was cancelled since it was last shown.
 */
public final class PlayServicesUtil {
    public static final AtomicBoolean notificationFlag = new AtomicBoolean();

    private PlayServicesUtil() {
    }
}
