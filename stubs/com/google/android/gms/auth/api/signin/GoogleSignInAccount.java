/* Play services signed-in account (not served): written as an object with no fields and read past, as nothing here reads its values. */
package com.google.android.gms.auth.api.signin;

import android.os.Parcelable;
import com.google.android.gms.maps.a;

public class GoogleSignInAccount extends a.Empty {
    public static final Parcelable.Creator<GoogleSignInAccount> CREATOR = a.skipping(GoogleSignInAccount::new, GoogleSignInAccount[]::new);
}
