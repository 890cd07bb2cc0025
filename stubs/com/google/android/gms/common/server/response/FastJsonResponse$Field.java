/* Play services fast JSON response field (not served): written as an object with no fields and read past, as nothing here reads its values. */
package com.google.android.gms.common.server.response;

import android.os.Parcelable;
import com.google.android.gms.maps.a;

public class FastJsonResponse$Field extends a.Empty {
    public static final Parcelable.Creator<FastJsonResponse$Field> CREATOR = a.skipping(FastJsonResponse$Field::new, FastJsonResponse$Field[]::new);
}
