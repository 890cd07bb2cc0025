/* Play services location's orientation request options (not served): written as an object with no fields and read past, as nothing here reads its values. */
package app.model;

import android.os.Parcelable;
import com.google.android.gms.maps.a;

public class RequestOptions extends a.Empty {
    public static final Parcelable.Creator<RequestOptions> CREATOR = a.skipping(RequestOptions::new, RequestOptions[]::new);
}
