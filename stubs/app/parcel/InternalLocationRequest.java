/* Play services location's internal location request (Play services client internals, not served): the values its parcel carries. */
package app.parcel;

import android.os.Parcelable;
import com.google.android.gms.location.LocationRequest;
import java.util.Collections;
import java.util.List;

public class InternalLocationRequest {
    public static final Parcelable.Creator CREATOR = new MultiTypeParcelCreator(1);
    public static final List DEFAULT_CLIENTS = Collections.emptyList();
    public final LocationRequest request;
    public final List clients;
    public final String tag;
    public final boolean hideFromAppOps;
    public final boolean forceCoarseLocation;
    public final boolean exemptFromBackgroundThrottle;
    public final String moduleId;
    public final boolean bypass;
    public final boolean waitForAccurateLocation;
    public final String contextAttributionTag;
    public final long maxUpdateAgeMillis;

    public InternalLocationRequest(LocationRequest request, List clients, String tag, boolean hideFromAppOps, boolean forceCoarseLocation, boolean exemptFromBackgroundThrottle, String moduleId, boolean bypass, boolean waitForAccurateLocation, String contextAttributionTag, long maxUpdateAgeMillis) {
        this.request = request;
        this.clients = clients;
        this.tag = tag;
        this.hideFromAppOps = hideFromAppOps;
        this.forceCoarseLocation = forceCoarseLocation;
        this.exemptFromBackgroundThrottle = exemptFromBackgroundThrottle;
        this.moduleId = moduleId;
        this.bypass = bypass;
        this.waitForAccurateLocation = waitForAccurateLocation;
        this.contextAttributionTag = contextAttributionTag;
        this.maxUpdateAgeMillis = maxUpdateAgeMillis;
    }
}
