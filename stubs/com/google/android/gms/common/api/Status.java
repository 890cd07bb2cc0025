/* Play services API call status (not served): written as an object with no fields and read past, as nothing here reads its values. */
package com.google.android.gms.common.api;

import android.os.Parcelable;
import com.google.android.gms.maps.a;

public class Status extends a.Empty {
    public static final Parcelable.Creator<Status> CREATOR = a.skipping(Status::new, Status[]::new);
}
