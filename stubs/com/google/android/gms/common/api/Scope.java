/* Play services OAuth scope (not served): written as an object with no fields and read past, as nothing here reads its values. */
package com.google.android.gms.common.api;

import android.os.Parcelable;
import com.google.android.gms.maps.a;

public class Scope extends a.Empty {
    public static final Parcelable.Creator<Scope> CREATOR = a.skipping(Scope::new, Scope[]::new);
}
