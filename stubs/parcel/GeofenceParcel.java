/*
 * Stand-in for Play services' ParcelableGeofence under the name the code uses (not served): a
 * circular geofence, written to and read from a Parcel in Play services' SafeParcel layout (an
 * object header 0x4F45 with the size, then each field as id | size << 16 and its value), as the
 * geofence list of a geofencing intent carries it.
 */
package parcel;

import android.os.Parcel;
import android.os.Parcelable;
import geofence.GeofenceEntry;

public final class GeofenceParcel implements GeofenceEntry, Parcelable {
    private static final int OBJECT_HEADER = 0x4F45;

    public String requestId;
    public long expirationTime;
    public short type;
    public double latitude;
    public double longitude;
    public float radius;
    public int transitionTypes;
    public int notificationResponsiveness;
    public int loiteringDelay = -1;

    public GeofenceParcel() {
    }

    public GeofenceParcel(String requestId, int transitionTypes, short type, double latitude, double longitude,
            float radius, long expirationTime, int notificationResponsiveness, int loiteringDelay) {
        this.requestId = requestId;
        this.transitionTypes = transitionTypes;
        this.type = type;
        this.latitude = latitude;
        this.longitude = longitude;
        this.radius = radius;
        this.expirationTime = expirationTime;
        this.notificationResponsiveness = notificationResponsiveness;
        this.loiteringDelay = loiteringDelay;
    }

    @Override
    public String getRequestId() {
        return requestId;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel out, int flags) {
        int start = beginField(out, OBJECT_HEADER);
        int s = beginField(out, 1);
        out.writeString(requestId);
        endField(out, s);
        fixed(out, 2, 8);
        out.writeLong(expirationTime);
        fixed(out, 3, 4);
        out.writeInt(type);
        fixed(out, 4, 8);
        out.writeDouble(latitude);
        fixed(out, 5, 8);
        out.writeDouble(longitude);
        fixed(out, 6, 4);
        out.writeFloat(radius);
        fixed(out, 7, 4);
        out.writeInt(transitionTypes);
        fixed(out, 8, 4);
        out.writeInt(notificationResponsiveness);
        fixed(out, 9, 4);
        out.writeInt(loiteringDelay);
        endField(out, start);
    }

    private static void fixed(Parcel out, int id, int size) {
        out.writeInt(size << 16 | id);
    }

    /** A field whose size follows its header; returns where its data starts. */
    private static int beginField(Parcel out, int id) {
        out.writeInt(0xFFFF0000 | id);
        out.writeInt(0);
        return out.dataPosition();
    }

    private static void endField(Parcel out, int start) {
        int end = out.dataPosition();
        out.setDataPosition(start - 4);
        out.writeInt(end - start);
        out.setDataPosition(end);
    }

    private static int size(Parcel in, int header) {
        return (header & 0xFFFF0000) != 0xFFFF0000 ? header >>> 16 : in.readInt();
    }

    public static final Creator<GeofenceParcel> CREATOR = new Creator<GeofenceParcel>() {
        @Override
        public GeofenceParcel createFromParcel(Parcel in) {
            int header = in.readInt();
            int objectSize = size(in, header);
            if ((header & 0xFFFF) != OBJECT_HEADER) {
                throw new IllegalArgumentException("Expected object header, got 0x" + Integer.toHexString(header));
            }
            int end = in.dataPosition() + objectSize;
            GeofenceParcel g = new GeofenceParcel();
            while (in.dataPosition() < end) {
                int field = in.readInt();
                int size = size(in, field);
                int next = in.dataPosition() + size;
                switch (field & 0xFFFF) {
                    case 1: g.requestId = in.readString(); break;
                    case 2: g.expirationTime = in.readLong(); break;
                    case 3: g.type = (short) in.readInt(); break;
                    case 4: g.latitude = in.readDouble(); break;
                    case 5: g.longitude = in.readDouble(); break;
                    case 6: g.radius = in.readFloat(); break;
                    case 7: g.transitionTypes = in.readInt(); break;
                    case 8: g.notificationResponsiveness = in.readInt(); break;
                    case 9: g.loiteringDelay = in.readInt(); break;
                    default: break;
                }
                in.setDataPosition(next);
            }
            if (in.dataPosition() != end) {
                throw new IllegalArgumentException("Overread allowed size end=" + end);
            }
            return g;
        }

        @Override
        public GeofenceParcel[] newArray(int size) {
            return new GeofenceParcel[size];
        }
    };
}
