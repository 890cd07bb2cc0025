/*
 * Stand-in for Play services' SafeParcel writer (Play services client internals, not served),
 * under the name the code calls: the layout com.google.android.gms.maps.a reads.
 */
package com.google.firebase;

import android.os.Bundle;
import android.os.IBinder;
import android.os.Parcel;
import android.os.Parcelable;

public final class b_2 {
    private b_2() {
    }

    /** Writes a field header for a value of the given size. */
    public static void J(Parcel parcel, int id, int size) {
        if (size >= 0xFFFF) {
            parcel.writeInt(0xFFFF0000 | id);
            parcel.writeInt(size);
        } else {
            parcel.writeInt(size << 16 | id);
        }
    }

    /** Starts a field (or, with id 0x4F45, an object) whose size is written at its end; returns where its data starts. */
    public static int H(Parcel parcel, int id) {
        parcel.writeInt(0xFFFF0000 | id);
        parcel.writeInt(0);
        return parcel.dataPosition();
    }

    /** Ends what H started, writing its size. */
    public static void I(Parcel parcel, int start) {
        int end = parcel.dataPosition();
        parcel.setDataPosition(start - 4);
        parcel.writeInt(end - start);
        parcel.setDataPosition(end);
    }

    public static void E(Parcel parcel, int id, String value) {
        if (value != null) {
            int start = H(parcel, id);
            parcel.writeString(value);
            I(parcel, start);
        }
    }

    public static void B(Parcel parcel, int id, IBinder value) {
        if (value != null) {
            int start = H(parcel, id);
            parcel.writeStrongBinder(value);
            I(parcel, start);
        }
    }

    public static void A(Parcel parcel, int id, Bundle value) {
        if (value != null) {
            int start = H(parcel, id);
            parcel.writeBundle(value);
            I(parcel, start);
        }
    }

    public static void D(Parcel parcel, int id, Parcelable value, int flags) {
        if (value != null) {
            int start = H(parcel, id);
            value.writeToParcel(parcel, flags);
            I(parcel, start);
        }
    }

    public static void F(Parcel parcel, int id, Parcelable[] values, int flags) {
        if (values != null) {
            int start = H(parcel, id);
            parcel.writeInt(values.length);
            // each item: 0 for null, else its size (non-zero, as Parcel's typed arrays mark a present item) and the item
            for (Parcelable value : values) {
                if (value == null) {
                    parcel.writeInt(0);
                } else {
                    int mark = parcel.dataPosition();
                    parcel.writeInt(1);
                    int from = parcel.dataPosition();
                    value.writeToParcel(parcel, flags);
                    int to = parcel.dataPosition();
                    parcel.setDataPosition(mark);
                    parcel.writeInt(to - from);
                    parcel.setDataPosition(to);
                }
            }
            I(parcel, start);
        }
    }
}
