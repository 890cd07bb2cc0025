/* Play services connection result (not served): written as an object with no fields and read past, as nothing here reads its values. */
package app.core;

import android.os.Parcelable;
import com.google.android.gms.maps.a;

public class ConnectionInfo extends a.Empty {
    public static final Parcelable.Creator<ConnectionInfo> CREATOR = a.skipping(ConnectionInfo::new, ConnectionInfo[]::new);
}
