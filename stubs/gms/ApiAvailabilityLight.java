package gms;

import android.content.Context;

/**
 * Stand-in for Google Play services' light availability check (Play services client internals; not
 * available): the client's version code and the status of the installed Play services package.
 */
public class ApiAvailabilityLight {
    public static final int SERVICES_VERSION_CODE = 12451000;

    public int checkAvailability(Context context, int minVersion) {
        return PlayServicesAvailability.getAvailabilityStatus(context, minVersion);
    }
}
