/* Play services API feature (not served): written as an object with no fields and read past, as nothing here reads its values. */
package app.core;

import android.os.Parcelable;
import com.google.android.gms.maps.a;

public class FeatureInfo extends a.Empty {
    public static final Parcelable.Creator<FeatureInfo> CREATOR = a.skipping(FeatureInfo::new, FeatureInfo[]::new);
}
