/*
 * Stand-in for Play services' SafeParcel reader (Play services client internals, not served),
 * under the name the parcel creators call: an object is a header 0x4F45 with its size, then its
 * fields, each a header (id | size << 16, or id | 0xFFFF0000 followed by the size) and its value.
 */
package com.google.android.gms.maps;

import android.os.Bundle;
import android.os.IBinder;
import android.os.Parcel;
import android.os.Parcelable;
import java.util.ArrayList;
import java.util.function.IntFunction;
import java.util.function.Supplier;

public final class a {
    private static final int OBJECT_HEADER = 0x4F45;

    private a() {
    }

    /** The size of the field whose header was just read. */
    public static int B(Parcel parcel, int header) {
        return (header & 0xFFFF0000) != 0xFFFF0000 ? header >>> 16 : parcel.readInt();
    }

    /** Reads an object's header; returns the position where the object ends. */
    public static int I(Parcel parcel) {
        int header = parcel.readInt();
        int size = B(parcel, header);
        int start = parcel.dataPosition();
        if ((char) header != OBJECT_HEADER) {
            throw new IllegalArgumentException("Expected object header. Got 0x" + Integer.toHexString(header));
        }
        int end = start + size;
        if (end < start || end > parcel.dataSize()) {
            throw new IllegalArgumentException("Size read is invalid start=" + start + " end=" + end);
        }
        return end;
    }

    public static void p(Parcel parcel, int end) {
        if (parcel.dataPosition() != end) {
            throw new IllegalArgumentException("Overread allowed size end=" + end);
        }
    }

    public static void E(Parcel parcel, int header) {
        parcel.setDataPosition(parcel.dataPosition() + B(parcel, header));
    }

    /** Checks that the field has the given fixed size. */
    public static void L(Parcel parcel, int header, int size) {
        int actual = B(parcel, header);
        if (actual != size) {
            throw new IllegalArgumentException("Expected size " + size + " got " + actual + " (0x" + Integer.toHexString(actual) + ")");
        }
    }

    public static int z(Parcel parcel, int header) {
        L(parcel, header, 4);
        return parcel.readInt();
    }

    public static boolean u(Parcel parcel, int header) {
        L(parcel, header, 4);
        return parcel.readInt() != 0;
    }

    public static long A(Parcel parcel, int header) {
        L(parcel, header, 8);
        return parcel.readLong();
    }

    public static float x(Parcel parcel, int header) {
        L(parcel, header, 4);
        return parcel.readFloat();
    }

    public static double w(Parcel parcel, int header) {
        L(parcel, header, 8);
        return parcel.readDouble();
    }

    public static String j(Parcel parcel, int header) {
        int size = B(parcel, header);
        int start = parcel.dataPosition();
        if (size == 0) {
            return null;
        }
        String value = parcel.readString();
        parcel.setDataPosition(start + size);
        return value;
    }

    public static IBinder y(Parcel parcel, int header) {
        int size = B(parcel, header);
        int start = parcel.dataPosition();
        if (size == 0) {
            return null;
        }
        IBinder value = parcel.readStrongBinder();
        parcel.setDataPosition(start + size);
        return value;
    }

    public static Bundle f(Parcel parcel, int header) {
        int size = B(parcel, header);
        int start = parcel.dataPosition();
        if (size == 0) {
            return null;
        }
        Bundle value = parcel.readBundle();
        parcel.setDataPosition(start + size);
        return value;
    }

    public static int[] h(Parcel parcel, int header) {
        int size = B(parcel, header);
        int start = parcel.dataPosition();
        if (size == 0) {
            return null;
        }
        int[] value = parcel.createIntArray();
        parcel.setDataPosition(start + size);
        return value;
    }

    public static Object i(Parcel parcel, int header, Parcelable.Creator creator) {
        int size = B(parcel, header);
        int start = parcel.dataPosition();
        if (size == 0) {
            return null;
        }
        Object value = creator.createFromParcel(parcel);
        parcel.setDataPosition(start + size);
        return value;
    }

    public static Object[] k(Parcel parcel, int header, Parcelable.Creator creator) {
        int size = B(parcel, header);
        int start = parcel.dataPosition();
        if (size == 0) {
            return null;
        }
        Object[] value = parcel.createTypedArray(creator);
        parcel.setDataPosition(start + size);
        return value;
    }

    public static ArrayList l(Parcel parcel, int header, Parcelable.Creator creator) {
        int size = B(parcel, header);
        int start = parcel.dataPosition();
        if (size == 0) {
            return null;
        }
        ArrayList value = parcel.createTypedArrayList(creator);
        parcel.setDataPosition(start + size);
        return value;
    }

    /** A parcel class whose values nothing here reads: it is written as an object with no fields. */
    public abstract static class Empty implements Parcelable {
        @Override
        public int describeContents() {
            return 0;
        }

        @Override
        public void writeToParcel(Parcel out, int flags) {
            com.google.firebase.b_2.I(out, com.google.firebase.b_2.H(out, OBJECT_HEADER));
        }
    }

    /** A creator for a class whose values nothing here reads: it reads past the object. */
    public static <T> Parcelable.Creator<T> skipping(Supplier<T> make, IntFunction<T[]> arrays) {
        return new Parcelable.Creator<T>() {
            @Override
            public T createFromParcel(Parcel parcel) {
                parcel.setDataPosition(I(parcel));
                return make.get();
            }

            @Override
            public T[] newArray(int size) {
                return arrays.apply(size);
            }
        };
    }
}
