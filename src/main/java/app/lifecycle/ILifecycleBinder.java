package app.lifecycle;

import android.os.IInterface;

/**
 * Marker binder interface.
 */
public interface ILifecycleBinder extends IInterface {
    // No additional methods; acts solely as a typed binder endpoint
}
