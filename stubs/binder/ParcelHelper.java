package binder;

import android.os.IInterface;
import android.os.Parcel;

/** Stand-in for the Play services internal parcel writer (Play services client internals). */
public class ParcelHelper {
    /** Writes the interface's binder, or null. */
    public static void writeInterface(Parcel parcel, IInterface iface) {
        parcel.writeStrongBinder(iface == null ? null : iface.asBinder());
    }
}
