package app.parcel;

import android.accounts.Account;
import android.app.PendingIntent;
import android.content.Intent;
import android.os.Bundle;
import android.os.IBinder;
import android.os.Parcel;
import android.os.Parcelable;

import app.core.ConnectionInfo;
import app.core.FeatureInfo;
import app.model.RequestOptions;
import app.result.AccountResponseResult;
import app.result.IntentResult;
import app.result.StringListResult;

import com.google.android.gms.auth.api.signin.GoogleSignInAccount;
import com.google.android.gms.common.api.Scope;
import com.google.android.gms.common.api.Status;
import com.google.android.gms.common.internal.M_2;
import com.google.android.gms.common.server.response.FastJsonResponse$Field;
import com.google.android.gms.location.LocationRequest;
import com.google.android.gms.maps.model.CameraPosition;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.LatLngBounds;
import com.google.android.gms.maps.model.StreetViewPanoramaCamera;

import parcel.GeofenceParcel;

import java.util.ArrayList;
import java.util.List;

/**
 * Parcelable creator that builds one of several types, chosen by {@code typeIndex}.
 */
public final class MultiTypeParcelCreator implements Parcelable.Creator {
    public final int typeIndex;

    public MultiTypeParcelCreator(int index) {
        typeIndex = index;
    }

    /** Writes a service request in safe-parcel layout. */
    public static void writeServiceRequest(com.google.android.gms.common.internal.f_2 request, Parcel parcel, int flags) {
        int start = com.google.firebase.b_2.H(parcel, 20293);
        int versionCode = request.a_2;
        com.google.firebase.b_2.J(parcel, 1, 4);
        parcel.writeInt(versionCode);
        com.google.firebase.b_2.J(parcel, 2, 4);
        parcel.writeInt(request.c);
        com.google.firebase.b_2.J(parcel, 3, 4);
        parcel.writeInt(request.d);
        com.google.firebase.b_2.E(parcel, 4, request.f);
        com.google.firebase.b_2.B(parcel, 5, request.g);
        com.google.firebase.b_2.F(parcel, 6, request.i, flags);
        com.google.firebase.b_2.A(parcel, 7, request.j);
        com.google.firebase.b_2.D(parcel, 8, request.m, flags);
        com.google.firebase.b_2.F(parcel, 10, request.o, flags);
        com.google.firebase.b_2.F(parcel, 11, request.p, flags);
        boolean field12 = request.r;
        com.google.firebase.b_2.J(parcel, 12, 4);
        parcel.writeInt(field12 ? 1 : 0);
        int field13 = request.t;
        com.google.firebase.b_2.J(parcel, 13, 4);
        parcel.writeInt(field13);
        boolean field14 = request.x;
        com.google.firebase.b_2.J(parcel, 14, 4);
        parcel.writeInt(field14 ? 1 : 0);
        com.google.firebase.b_2.E(parcel, 15, request.y);
        com.google.firebase.b_2.I(parcel, start);
    }

    @Override
    public final Object createFromParcel(Parcel parcel) {
        switch (typeIndex) {
            case 0: {
                int end = com.google.android.gms.maps.a.I(parcel);
                Status status = null;
                while (parcel.dataPosition() < end) {
                    int header = parcel.readInt();
                    if ((char) header != 1) {
                        com.google.android.gms.maps.a.E(parcel, header);
                    } else {
                        status = (Status) com.google.android.gms.maps.a.i(parcel, header, Status.CREATOR);
                    }
                }
                com.google.android.gms.maps.a.p(parcel, end);
                return new StatusResult(status);
            }
            case 1: {
                int end = com.google.android.gms.maps.a.I(parcel);
                List clients = InternalLocationRequest.DEFAULT_CLIENTS;
                String field6 = null;
                String field10 = null;
                String field13 = null;
                LocationRequest locationRequest = null;
                boolean field7 = false;
                boolean field8 = false;
                boolean field9 = false;
                boolean field11 = false;
                boolean field12 = false;
                long field14 = Long.MAX_VALUE;
                while (parcel.dataPosition() < end) {
                    int header = parcel.readInt();
                    switch ((char) header) {
                        case 1:
                            locationRequest = (LocationRequest) com.google.android.gms.maps.a.i(parcel, header, LocationRequest.CREATOR);
                            break;
                        case 5:
                            clients = com.google.android.gms.maps.a.l(parcel, header, com.google.android.gms.common.internal.c_2.CREATOR);
                            break;
                        case 6:
                            field6 = com.google.android.gms.maps.a.j(parcel, header);
                            break;
                        case 7:
                            field7 = com.google.android.gms.maps.a.u(parcel, header);
                            break;
                        case 8:
                            field8 = com.google.android.gms.maps.a.u(parcel, header);
                            break;
                        case 9:
                            field9 = com.google.android.gms.maps.a.u(parcel, header);
                            break;
                        case 10:
                            field10 = com.google.android.gms.maps.a.j(parcel, header);
                            break;
                        case 11:
                            field11 = com.google.android.gms.maps.a.u(parcel, header);
                            break;
                        case 12:
                            field12 = com.google.android.gms.maps.a.u(parcel, header);
                            break;
                        case 13:
                            field13 = com.google.android.gms.maps.a.j(parcel, header);
                            break;
                        case 14:
                            field14 = com.google.android.gms.maps.a.A(parcel, header);
                            break;
                        default:
                            com.google.android.gms.maps.a.E(parcel, header);
                            break;
                    }
                }
                com.google.android.gms.maps.a.p(parcel, end);
                return new InternalLocationRequest(locationRequest, clients, field6, field7, field8, field9, field10, field11, field12, field13, field14);
            }
            case 2: {
                int end = com.google.android.gms.maps.a.I(parcel);
                int field1 = 0;
                InternalLocationRequest request = null;
                IBinder binder3 = null;
                IBinder binder5 = null;
                PendingIntent pendingIntent = null;
                IBinder binder6 = null;
                String field8 = null;
                while (parcel.dataPosition() < end) {
                    int header = parcel.readInt();
                    switch ((char) header) {
                        case 1:
                            field1 = com.google.android.gms.maps.a.z(parcel, header);
                            break;
                        case 2:
                            request = (InternalLocationRequest) com.google.android.gms.maps.a.i(parcel, header, InternalLocationRequest.CREATOR);
                            break;
                        case 3:
                            binder3 = com.google.android.gms.maps.a.y(parcel, header);
                            break;
                        case 4:
                            pendingIntent = (PendingIntent) com.google.android.gms.maps.a.i(parcel, header, PendingIntent.CREATOR);
                            break;
                        case 5:
                            binder5 = com.google.android.gms.maps.a.y(parcel, header);
                            break;
                        case 6:
                            binder6 = com.google.android.gms.maps.a.y(parcel, header);
                            break;
                        case 8:
                            field8 = com.google.android.gms.maps.a.j(parcel, header);
                            break;
                        default:
                            com.google.android.gms.maps.a.E(parcel, header);
                            break;
                    }
                }
                com.google.android.gms.maps.a.p(parcel, end);
                return new LocationRequestUpdate(field1, request, binder3, binder5, pendingIntent, binder6, field8);
            }
            case 3: {
                int end = com.google.android.gms.maps.a.I(parcel);
                double field4 = 0.0d;
                double field5 = 0.0d;
                float field6 = 0.0f;
                long field2 = 0;
                int field7 = 0;
                int field8 = 0;
                int field9 = -1;
                String field1 = null;
                short field3 = 0;
                while (parcel.dataPosition() < end) {
                    int header = parcel.readInt();
                    switch ((char) header) {
                        case 1:
                            field1 = com.google.android.gms.maps.a.j(parcel, header);
                            break;
                        case 2:
                            field2 = com.google.android.gms.maps.a.A(parcel, header);
                            break;
                        case 3:
                            com.google.android.gms.maps.a.L(parcel, header, 4);
                            field3 = (short) parcel.readInt();
                            break;
                        case 4:
                            field4 = com.google.android.gms.maps.a.w(parcel, header);
                            break;
                        case 5:
                            field5 = com.google.android.gms.maps.a.w(parcel, header);
                            break;
                        case 6:
                            field6 = com.google.android.gms.maps.a.x(parcel, header);
                            break;
                        case '\u0007':
                            field7 = com.google.android.gms.maps.a.z(parcel, header);
                            break;
                        case '\b':
                            field8 = com.google.android.gms.maps.a.z(parcel, header);
                            break;
                        case '\t':
                            field9 = com.google.android.gms.maps.a.z(parcel, header);
                            break;
                        default:
                            com.google.android.gms.maps.a.E(parcel, header);
                            break;
                    }
                }
                com.google.android.gms.maps.a.p(parcel, end);
                return new GeofenceParcel(field1, field7, field3, field4, field5, field6, field2, field8, field9);
            }
            case 4: {
                int end = com.google.android.gms.maps.a.I(parcel);
                RequestOptions options = ClientTaggedRequest.DEFAULT_OPTIONS;
                List clients = ClientTaggedRequest.DEFAULT_CLIENTS;
                String field3 = null;
                while (parcel.dataPosition() < end) {
                    int header = parcel.readInt();
                    char fieldId = (char) header;
                    if (fieldId == 1) {
                        options = (RequestOptions) com.google.android.gms.maps.a.i(parcel, header, RequestOptions.CREATOR);
                    } else if (fieldId == 2) {
                        clients = com.google.android.gms.maps.a.l(parcel, header, com.google.android.gms.common.internal.c_2.CREATOR);
                    } else if (fieldId != 3) {
                        com.google.android.gms.maps.a.E(parcel, header);
                    } else {
                        field3 = com.google.android.gms.maps.a.j(parcel, header);
                    }
                }
                com.google.android.gms.maps.a.p(parcel, end);
                return new ClientTaggedRequest(options, clients, field3);
            }
            case 5: {
                int end = com.google.android.gms.maps.a.I(parcel);
                int field1 = 1;
                ClientTaggedRequest request = null;
                IBinder binder3 = null;
                IBinder binder4 = null;
                while (parcel.dataPosition() < end) {
                    int header = parcel.readInt();
                    char fieldId = (char) header;
                    if (fieldId == 1) {
                        field1 = com.google.android.gms.maps.a.z(parcel, header);
                    } else if (fieldId == 2) {
                        request = (ClientTaggedRequest) com.google.android.gms.maps.a.i(parcel, header, ClientTaggedRequest.CREATOR);
                    } else if (fieldId == 3) {
                        binder3 = com.google.android.gms.maps.a.y(parcel, header);
                    } else if (fieldId != 4) {
                        com.google.android.gms.maps.a.E(parcel, header);
                    } else {
                        binder4 = com.google.android.gms.maps.a.y(parcel, header);
                    }
                }
                com.google.android.gms.maps.a.p(parcel, end);
                return new ClientTaggedRequestUpdate(field1, request, binder3, binder4);
            }
            case 6: {
                int end = com.google.android.gms.maps.a.I(parcel);
                int field1 = 0;
                int field2 = 0;
                Intent intent = null;
                while (parcel.dataPosition() < end) {
                    int header = parcel.readInt();
                    char fieldId = (char) header;
                    if (fieldId == 1) {
                        field1 = com.google.android.gms.maps.a.z(parcel, header);
                    } else if (fieldId == 2) {
                        field2 = com.google.android.gms.maps.a.z(parcel, header);
                    } else if (fieldId != 3) {
                        com.google.android.gms.maps.a.E(parcel, header);
                    } else {
                        intent = (Intent) com.google.android.gms.maps.a.i(parcel, header, Intent.CREATOR);
                    }
                }
                com.google.android.gms.maps.a.p(parcel, end);
                return new IntentResult(field1, field2, intent);
            }
            case 7: {
                int end = com.google.android.gms.maps.a.I(parcel);
                ArrayList<String> strings = null;
                String field2 = null;
                while (parcel.dataPosition() < end) {
                    int header = parcel.readInt();
                    char fieldId = (char) header;
                    if (fieldId == 1) {
                        int size = com.google.android.gms.maps.a.B(parcel, header);
                        int dataPosition = parcel.dataPosition();
                        if (size != 0) {
                            strings = parcel.createStringArrayList();
                            parcel.setDataPosition(dataPosition + size);
                        } else {
                            strings = null;
                        }
                    } else if (fieldId != 2) {
                        com.google.android.gms.maps.a.E(parcel, header);
                    } else {
                        field2 = com.google.android.gms.maps.a.j(parcel, header);
                    }
                }
                com.google.android.gms.maps.a.p(parcel, end);
                return new StringListResult(field2, strings);
            }
            case 8: {
                int end = com.google.android.gms.maps.a.I(parcel);
                int field1 = 0;
                com.google.android.gms.common.internal.z_2 response = null;
                ConnectionInfo connectionInfo = null;
                while (parcel.dataPosition() < end) {
                    int header = parcel.readInt();
                    char fieldId = (char) header;
                    if (fieldId == 1) {
                        field1 = com.google.android.gms.maps.a.z(parcel, header);
                    } else if (fieldId == 2) {
                        connectionInfo = (ConnectionInfo) com.google.android.gms.maps.a.i(parcel, header, ConnectionInfo.CREATOR);
                    } else if (fieldId != 3) {
                        com.google.android.gms.maps.a.E(parcel, header);
                    } else {
                        response = (com.google.android.gms.common.internal.z_2) com.google.android.gms.maps.a.i(parcel, header, com.google.android.gms.common.internal.z_2.CREATOR);
                    }
                }
                com.google.android.gms.maps.a.p(parcel, end);
                return new AccountResponseResult(field1, connectionInfo, response);
            }
            case 9: {
                int end = com.google.android.gms.maps.a.I(parcel);
                int field1 = 0;
                String field2 = null;
                while (parcel.dataPosition() < end) {
                    int header = parcel.readInt();
                    char fieldId = (char) header;
                    if (fieldId == 1) {
                        field1 = com.google.android.gms.maps.a.z(parcel, header);
                    } else if (fieldId != 2) {
                        com.google.android.gms.maps.a.E(parcel, header);
                    } else {
                        field2 = com.google.android.gms.maps.a.j(parcel, header);
                    }
                }
                com.google.android.gms.maps.a.p(parcel, end);
                return new com.google.android.gms.common.internal.c_2(field1, field2);
            }
            case 10: {
                int end = com.google.android.gms.maps.a.I(parcel);
                int field1 = 0;
                ArrayList entries = null;
                while (parcel.dataPosition() < end) {
                    int header = parcel.readInt();
                    char fieldId = (char) header;
                    if (fieldId == 1) {
                        field1 = com.google.android.gms.maps.a.z(parcel, header);
                    } else if (fieldId != 2) {
                        com.google.android.gms.maps.a.E(parcel, header);
                    } else {
                        entries = com.google.android.gms.maps.a.l(parcel, header, com.google.android.gms.common.internal.l.CREATOR);
                    }
                }
                com.google.android.gms.maps.a.p(parcel, end);
                return new com.google.android.gms.common.internal.o_2(field1, entries);
            }
            case 11: {
                int end = com.google.android.gms.maps.a.I(parcel);
                int field1 = 0;
                int field2 = 0;
                int field3 = 0;
                int field8 = 0;
                long field4 = 0;
                long field5 = 0;
                String field6 = null;
                String field7 = null;
                int field9 = -1;
                while (parcel.dataPosition() < end) {
                    int header = parcel.readInt();
                    switch ((char) header) {
                        case 1:
                            field1 = com.google.android.gms.maps.a.z(parcel, header);
                            break;
                        case 2:
                            field2 = com.google.android.gms.maps.a.z(parcel, header);
                            break;
                        case 3:
                            field3 = com.google.android.gms.maps.a.z(parcel, header);
                            break;
                        case 4:
                            field4 = com.google.android.gms.maps.a.A(parcel, header);
                            break;
                        case 5:
                            field5 = com.google.android.gms.maps.a.A(parcel, header);
                            break;
                        case 6:
                            field6 = com.google.android.gms.maps.a.j(parcel, header);
                            break;
                        case 7:
                            field7 = com.google.android.gms.maps.a.j(parcel, header);
                            break;
                        case '\b':
                            field8 = com.google.android.gms.maps.a.z(parcel, header);
                            break;
                        case '\t':
                            field9 = com.google.android.gms.maps.a.z(parcel, header);
                            break;
                        default:
                            com.google.android.gms.maps.a.E(parcel, header);
                            break;
                    }
                }
                com.google.android.gms.maps.a.p(parcel, end);
                return new com.google.android.gms.common.internal.l(field1, field2, field3, field4, field5, field6, field7, field8, field9);
            }
            case 12: {
                int end = com.google.android.gms.maps.a.I(parcel);
                int field1 = 0;
                Account account = null;
                GoogleSignInAccount googleSignInAccount = null;
                int field3 = 0;
                while (parcel.dataPosition() < end) {
                    int header = parcel.readInt();
                    char fieldId = (char) header;
                    if (fieldId == 1) {
                        field1 = com.google.android.gms.maps.a.z(parcel, header);
                    } else if (fieldId == 2) {
                        account = (Account) com.google.android.gms.maps.a.i(parcel, header, Account.CREATOR);
                    } else if (fieldId == 3) {
                        field3 = com.google.android.gms.maps.a.z(parcel, header);
                    } else if (fieldId != 4) {
                        com.google.android.gms.maps.a.E(parcel, header);
                    } else {
                        googleSignInAccount = (GoogleSignInAccount) com.google.android.gms.maps.a.i(parcel, header, GoogleSignInAccount.CREATOR);
                    }
                }
                com.google.android.gms.maps.a.p(parcel, end);
                return new com.google.android.gms.common.internal.y_2(field1, account, field3, googleSignInAccount);
            }
            case 13: {
                int end = com.google.android.gms.maps.a.I(parcel);
                int field1 = 0;
                boolean field4 = false;
                boolean field5 = false;
                IBinder binder = null;
                ConnectionInfo connectionInfo = null;
                while (parcel.dataPosition() < end) {
                    int header = parcel.readInt();
                    char fieldId = (char) header;
                    if (fieldId == 1) {
                        field1 = com.google.android.gms.maps.a.z(parcel, header);
                    } else if (fieldId == 2) {
                        binder = com.google.android.gms.maps.a.y(parcel, header);
                    } else if (fieldId == 3) {
                        connectionInfo = (ConnectionInfo) com.google.android.gms.maps.a.i(parcel, header, ConnectionInfo.CREATOR);
                    } else if (fieldId == 4) {
                        field4 = com.google.android.gms.maps.a.u(parcel, header);
                    } else if (fieldId != 5) {
                        com.google.android.gms.maps.a.E(parcel, header);
                    } else {
                        field5 = com.google.android.gms.maps.a.u(parcel, header);
                    }
                }
                com.google.android.gms.maps.a.p(parcel, end);
                return new com.google.android.gms.common.internal.z_2(field1, binder, connectionInfo, field4, field5);
            }
            case 14: {
                int end = com.google.android.gms.maps.a.I(parcel);
                int field1 = 0;
                boolean field2 = false;
                boolean field3 = false;
                int field5 = 0;
                int field4 = 0;
                while (parcel.dataPosition() < end) {
                    int header = parcel.readInt();
                    char fieldId = (char) header;
                    if (fieldId == 1) {
                        field1 = com.google.android.gms.maps.a.z(parcel, header);
                    } else if (fieldId == 2) {
                        field2 = com.google.android.gms.maps.a.u(parcel, header);
                    } else if (fieldId == 3) {
                        field3 = com.google.android.gms.maps.a.u(parcel, header);
                    } else if (fieldId == 4) {
                        field4 = com.google.android.gms.maps.a.z(parcel, header);
                    } else if (fieldId != 5) {
                        com.google.android.gms.maps.a.E(parcel, header);
                    } else {
                        field5 = com.google.android.gms.maps.a.z(parcel, header);
                    }
                }
                com.google.android.gms.maps.a.p(parcel, end);
                return new com.google.android.gms.common.internal.n_2(field1, field2, field3, field4, field5);
            }
            case 15: {
                int end = com.google.android.gms.maps.a.I(parcel);
                int field1 = 0;
                while (parcel.dataPosition() < end) {
                    int header = parcel.readInt();
                    if ((char) header != 1) {
                        com.google.android.gms.maps.a.E(parcel, header);
                    } else {
                        field1 = com.google.android.gms.maps.a.z(parcel, header);
                    }
                }
                com.google.android.gms.maps.a.p(parcel, end);
                return new com.google.android.gms.common.internal.G_2(field1);
            }
            case 16: {
                int end = com.google.android.gms.maps.a.I(parcel);
                int field3 = 0;
                com.google.android.gms.common.internal.e_2 field4 = null;
                Bundle bundle = null;
                FeatureInfo[] features = null;
                while (parcel.dataPosition() < end) {
                    int header = parcel.readInt();
                    char fieldId = (char) header;
                    if (fieldId == 1) {
                        bundle = com.google.android.gms.maps.a.f(parcel, header);
                    } else if (fieldId == 2) {
                        features = (FeatureInfo[]) com.google.android.gms.maps.a.k(parcel, header, FeatureInfo.CREATOR);
                    } else if (fieldId == 3) {
                        field3 = com.google.android.gms.maps.a.z(parcel, header);
                    } else if (fieldId != 4) {
                        com.google.android.gms.maps.a.E(parcel, header);
                    } else {
                        field4 = (com.google.android.gms.common.internal.e_2) com.google.android.gms.maps.a.i(parcel, header, com.google.android.gms.common.internal.e_2.CREATOR);
                    }
                }
                com.google.android.gms.maps.a.p(parcel, end);
                M_2 result = new M_2();
                result.a = bundle;
                result.c = features;
                result.d = field3;
                result.f = field4;
                return result;
            }
            case 17: {
                int end = com.google.android.gms.maps.a.I(parcel);
                int field5 = 0;
                com.google.android.gms.common.internal.n_2 field1 = null;
                boolean field2 = false;
                boolean field3 = false;
                int[] field4 = null;
                int[] field6 = null;
                while (parcel.dataPosition() < end) {
                    int header = parcel.readInt();
                    char fieldId = (char) header;
                    if (fieldId == 1) {
                        field1 = (com.google.android.gms.common.internal.n_2) com.google.android.gms.maps.a.i(parcel, header, com.google.android.gms.common.internal.n_2.CREATOR);
                    } else if (fieldId == 2) {
                        field2 = com.google.android.gms.maps.a.u(parcel, header);
                    } else if (fieldId == 3) {
                        field3 = com.google.android.gms.maps.a.u(parcel, header);
                    } else if (fieldId == 4) {
                        field4 = com.google.android.gms.maps.a.h(parcel, header);
                    } else if (fieldId == 5) {
                        field5 = com.google.android.gms.maps.a.z(parcel, header);
                    } else if (fieldId != 6) {
                        com.google.android.gms.maps.a.E(parcel, header);
                    } else {
                        field6 = com.google.android.gms.maps.a.h(parcel, header);
                    }
                }
                com.google.android.gms.maps.a.p(parcel, end);
                return new com.google.android.gms.common.internal.e_2(field1, field2, field3, field4, field5, field6);
            }
            case 18: {
                int end = com.google.android.gms.maps.a.I(parcel);
                Scope[] scopes = com.google.android.gms.common.internal.f_2.z;
                Bundle extras = new Bundle();
                FeatureInfo[] features10 = com.google.android.gms.common.internal.f_2.A;
                FeatureInfo[] features11 = features10;
                String field4 = null;
                IBinder binder = null;
                Account account = null;
                String field15 = null;
                int field1 = 0;
                int field2 = 0;
                int field3 = 0;
                boolean field12 = false;
                int field13 = 0;
                boolean field14 = false;
                while (parcel.dataPosition() < end) {
                    int header = parcel.readInt();
                    switch ((char) header) {
                        case 1:
                            field1 = com.google.android.gms.maps.a.z(parcel, header);
                            break;
                        case 2:
                            field2 = com.google.android.gms.maps.a.z(parcel, header);
                            break;
                        case 3:
                            field3 = com.google.android.gms.maps.a.z(parcel, header);
                            break;
                        case 4:
                            field4 = com.google.android.gms.maps.a.j(parcel, header);
                            break;
                        case 5:
                            binder = com.google.android.gms.maps.a.y(parcel, header);
                            break;
                        case 6:
                            scopes = (Scope[]) com.google.android.gms.maps.a.k(parcel, header, Scope.CREATOR);
                            break;
                        case 7:
                            extras = com.google.android.gms.maps.a.f(parcel, header);
                            break;
                        case 8:
                            account = (Account) com.google.android.gms.maps.a.i(parcel, header, Account.CREATOR);
                            break;
                        case 10:
                            features10 = (FeatureInfo[]) com.google.android.gms.maps.a.k(parcel, header, FeatureInfo.CREATOR);
                            break;
                        case 11:
                            features11 = (FeatureInfo[]) com.google.android.gms.maps.a.k(parcel, header, FeatureInfo.CREATOR);
                            break;
                        case 12:
                            field12 = com.google.android.gms.maps.a.u(parcel, header);
                            break;
                        case 13:
                            field13 = com.google.android.gms.maps.a.z(parcel, header);
                            break;
                        case 14:
                            field14 = com.google.android.gms.maps.a.u(parcel, header);
                            break;
                        case 15:
                            field15 = com.google.android.gms.maps.a.j(parcel, header);
                            break;
                        default:
                            com.google.android.gms.maps.a.E(parcel, header);
                            break;
                    }
                }
                com.google.android.gms.maps.a.p(parcel, end);
                return new com.google.android.gms.common.internal.f_2(field1, field2, field3, field4, binder, scopes, extras, account,
                        features10, features11, field12, field13, field14, field15);
            }
            case 19: {
                int end = com.google.android.gms.maps.a.I(parcel);
                int field1 = 0;
                FastJsonResponse$Field nextField = null;
                String packageName = null;
                while (parcel.dataPosition() < end) {
                    int header = parcel.readInt();
                    char fieldId = (char) header;
                    if (fieldId == 1) {
                        field1 = com.google.android.gms.maps.a.z(parcel, header);
                    } else if (fieldId == 2) {
                        packageName = com.google.android.gms.maps.a.j(parcel, header);
                    } else if (fieldId != 3) {
                        com.google.android.gms.maps.a.E(parcel, header);
                    } else {
                        nextField = (FastJsonResponse$Field) com.google.android.gms.maps.a.i(parcel, header, FastJsonResponse$Field.CREATOR);
                    }
                }
                com.google.android.gms.maps.a.p(parcel, end);
                return new com.google.android.gms.common.server.response.e_2(field1, packageName, nextField);
            }
            case 20: {
                int end = com.google.android.gms.maps.a.I(parcel);
                int field1 = 0;
                String className = null;
                ArrayList array = null;
                while (parcel.dataPosition() < end) {
                    int header = parcel.readInt();
                    char fieldId = (char) header;
                    if (fieldId == 1) {
                        field1 = com.google.android.gms.maps.a.z(parcel, header);
                    } else if (fieldId == 2) {
                        array = com.google.android.gms.maps.a.l(parcel, header, com.google.android.gms.common.server.response.d_2.CREATOR);
                    } else if (fieldId != 3) {
                        com.google.android.gms.maps.a.E(parcel, header);
                    } else {
                        className = com.google.android.gms.maps.a.j(parcel, header);
                    }
                }
                com.google.android.gms.maps.a.p(parcel, end);
                return new com.google.android.gms.common.server.response.f_2(field1, className, array);
            }
            case 21: {
                int end = com.google.android.gms.maps.a.I(parcel);
                int field1 = 0;
                ArrayList fastJson = null;
                String packageName = null;
                while (parcel.dataPosition() < end) {
                    int header = parcel.readInt();
                    char fieldId = (char) header;
                    if (fieldId == 1) {
                        field1 = com.google.android.gms.maps.a.z(parcel, header);
                    } else if (fieldId == 2) {
                        packageName = com.google.android.gms.maps.a.j(parcel, header);
                    } else if (fieldId != 3) {
                        com.google.android.gms.maps.a.E(parcel, header);
                    } else {
                        fastJson = com.google.android.gms.maps.a.l(parcel, header, com.google.android.gms.common.server.response.e_2.CREATOR);
                    }
                }
                com.google.android.gms.maps.a.p(parcel, end);
                return new com.google.android.gms.common.server.response.d_2(field1, packageName, fastJson);
            }
            case 22: {
                int end = com.google.android.gms.maps.a.I(parcel);
                int field1 = 0;
                com.google.android.gms.common.server.response.f_2 callHandler = null;
                Parcel unmarshalled = null;
                while (parcel.dataPosition() < end) {
                    int header = parcel.readInt();
                    char fieldId = (char) header;
                    if (fieldId == 1) {
                        field1 = com.google.android.gms.maps.a.z(parcel, header);
                    } else if (fieldId == 2) {
                        int size = com.google.android.gms.maps.a.B(parcel, header);
                        int dataPosition = parcel.dataPosition();
                        if (size != 0) {
                            // Copy the nested parcel bytes, then skip past them
                            unmarshalled = Parcel.obtain();
                            unmarshalled.appendFrom(parcel, dataPosition, size);
                            parcel.setDataPosition(dataPosition + size);
                        } else {
                            unmarshalled = null;
                        }
                    } else if (fieldId != 3) {
                        com.google.android.gms.maps.a.E(parcel, header);
                    } else {
                        callHandler = (com.google.android.gms.common.server.response.f_2) com.google.android.gms.maps.a.i(parcel, header, com.google.android.gms.common.server.response.f_2.CREATOR);
                    }
                }
                com.google.android.gms.maps.a.p(parcel, end);
                return new com.google.android.gms.common.server.response.b_2(field1, unmarshalled, callHandler);
            }
            case 23: {
                int end = com.google.android.gms.maps.a.I(parcel);
                LatLng target = null;
                float zoom = 0.0f;
                float tilt = 0.0f;
                float bearing = 0.0f;
                while (parcel.dataPosition() < end) {
                    int header = parcel.readInt();
                    char fieldId = (char) header;
                    if (fieldId == 2) {
                        target = (LatLng) com.google.android.gms.maps.a.i(parcel, header, LatLng.CREATOR);
                    } else if (fieldId == 3) {
                        zoom = com.google.android.gms.maps.a.x(parcel, header);
                    } else if (fieldId == 4) {
                        tilt = com.google.android.gms.maps.a.x(parcel, header);
                    } else if (fieldId != 5) {
                        com.google.android.gms.maps.a.E(parcel, header);
                    } else {
                        bearing = com.google.android.gms.maps.a.x(parcel, header);
                    }
                }
                com.google.android.gms.maps.a.p(parcel, end);
                return new CameraPosition(target, zoom, tilt, bearing);
            }
            case 24: {
                int end = com.google.android.gms.maps.a.I(parcel);
                LatLng southwest = null;
                LatLng northeast = null;
                while (parcel.dataPosition() < end) {
                    int header = parcel.readInt();
                    char fieldId = (char) header;
                    if (fieldId == 2) {
                        southwest = (LatLng) com.google.android.gms.maps.a.i(parcel, header, LatLng.CREATOR);
                    } else if (fieldId != 3) {
                        com.google.android.gms.maps.a.E(parcel, header);
                    } else {
                        northeast = (LatLng) com.google.android.gms.maps.a.i(parcel, header, LatLng.CREATOR);
                    }
                }
                com.google.android.gms.maps.a.p(parcel, end);
                return new LatLngBounds(southwest, northeast);
            }
            case 25: {
                int end = com.google.android.gms.maps.a.I(parcel);
                double latitude = 0.0d;
                double longitude = 0.0d;
                while (parcel.dataPosition() < end) {
                    int header = parcel.readInt();
                    char fieldId = (char) header;
                    if (fieldId == 2) {
                        latitude = com.google.android.gms.maps.a.w(parcel, header);
                    } else if (fieldId != 3) {
                        com.google.android.gms.maps.a.E(parcel, header);
                    } else {
                        longitude = com.google.android.gms.maps.a.w(parcel, header);
                    }
                }
                com.google.android.gms.maps.a.p(parcel, end);
                return new LatLng(latitude, longitude);
            }
            case 26: {
                int end = com.google.android.gms.maps.a.I(parcel);
                LatLng latLng = null;
                String field3 = null;
                String field4 = null;
                while (parcel.dataPosition() < end) {
                    int header = parcel.readInt();
                    char fieldId = (char) header;
                    if (fieldId == 2) {
                        latLng = (LatLng) com.google.android.gms.maps.a.i(parcel, header, LatLng.CREATOR);
                    } else if (fieldId == 3) {
                        field3 = com.google.android.gms.maps.a.j(parcel, header);
                    } else if (fieldId != 4) {
                        com.google.android.gms.maps.a.E(parcel, header);
                    } else {
                        field4 = com.google.android.gms.maps.a.j(parcel, header);
                    }
                }
                com.google.android.gms.maps.a.p(parcel, end);
                return new com.google.android.gms.maps.model.f_2(latLng, field3, field4);
            }
            case 27: {
                int end = com.google.android.gms.maps.a.I(parcel);
                float zoom = 0.0f;
                float tilt = 0.0f;
                float bearing = 0.0f;
                while (parcel.dataPosition() < end) {
                    int header = parcel.readInt();
                    char fieldId = (char) header;
                    if (fieldId == 2) {
                        zoom = com.google.android.gms.maps.a.x(parcel, header);
                    } else if (fieldId == 3) {
                        tilt = com.google.android.gms.maps.a.x(parcel, header);
                    } else if (fieldId != 4) {
                        com.google.android.gms.maps.a.E(parcel, header);
                    } else {
                        bearing = com.google.android.gms.maps.a.x(parcel, header);
                    }
                }
                com.google.android.gms.maps.a.p(parcel, end);
                return new StreetViewPanoramaCamera(zoom, tilt, bearing);
            }
            case 28: {
                int end = com.google.android.gms.maps.a.I(parcel);
                String field2 = null;
                float field3 = 0.0f;
                while (parcel.dataPosition() < end) {
                    int header = parcel.readInt();
                    char fieldId = (char) header;
                    if (fieldId == 2) {
                        field2 = com.google.android.gms.maps.a.j(parcel, header);
                    } else if (fieldId != 3) {
                        com.google.android.gms.maps.a.E(parcel, header);
                    } else {
                        field3 = com.google.android.gms.maps.a.x(parcel, header);
                    }
                }
                com.google.android.gms.maps.a.p(parcel, end);
                return new com.google.android.gms.maps.model.i(field2, field3);
            }
            default: {
                int end = com.google.android.gms.maps.a.I(parcel);
                com.google.android.gms.maps.model.i[] items = null;
                String field4 = null;
                LatLng latLng = null;
                while (parcel.dataPosition() < end) {
                    int header = parcel.readInt();
                    char fieldId = (char) header;
                    if (fieldId != 2) {
                        if (fieldId == 3) {
                            latLng = (LatLng) com.google.android.gms.maps.a.i(parcel, header, LatLng.CREATOR);
                        } else if (fieldId != 4) {
                            com.google.android.gms.maps.a.E(parcel, header);
                        } else {
                            field4 = com.google.android.gms.maps.a.j(parcel, header);
                        }
                    } else {
                        items = (com.google.android.gms.maps.model.i[]) com.google.android.gms.maps.a.k(parcel, header, com.google.android.gms.maps.model.i.CREATOR);
                    }
                }
                com.google.android.gms.maps.a.p(parcel, end);
                return new com.google.android.gms.maps.model.j_2(items, latLng, field4);
            }
        }
    }

    @Override
    public final Object[] newArray(int size) {
        switch (typeIndex) {
            case 0:
                return new StatusResult[size];
            case 1:
                return new InternalLocationRequest[size];
            case 2:
                return new LocationRequestUpdate[size];
            case 3:
                return new GeofenceParcel[size];
            case 4:
                return new ClientTaggedRequest[size];
            case 5:
                return new ClientTaggedRequestUpdate[size];
            case 6:
                return new IntentResult[size];
            case 7:
                return new StringListResult[size];
            case 8:
                return new AccountResponseResult[size];
            case 9:
                return new com.google.android.gms.common.internal.c_2[size];
            case 10:
                return new com.google.android.gms.common.internal.o_2[size];
            case 11:
                return new com.google.android.gms.common.internal.l[size];
            case 12:
                return new com.google.android.gms.common.internal.y_2[size];
            case 13:
                return new com.google.android.gms.common.internal.z_2[size];
            case 14:
                return new com.google.android.gms.common.internal.n_2[size];
            case 15:
                return new com.google.android.gms.common.internal.G_2[size];
            case 16:
                return new M_2[size];
            case 17:
                return new com.google.android.gms.common.internal.e_2[size];
            case 18:
                return new com.google.android.gms.common.internal.f_2[size];
            case 19:
                return new com.google.android.gms.common.server.response.e_2[size];
            case 20:
                return new com.google.android.gms.common.server.response.f_2[size];
            case 21:
                return new com.google.android.gms.common.server.response.d_2[size];
            case 22:
                return new com.google.android.gms.common.server.response.b_2[size];
            case 23:
                return new CameraPosition[size];
            case 24:
                return new LatLngBounds[size];
            case 25:
                return new LatLng[size];
            case 26:
                return new com.google.android.gms.maps.model.f_2[size];
            case 27:
                return new StreetViewPanoramaCamera[size];
            case 28:
                return new com.google.android.gms.maps.model.i[size];
            default:
                return new com.google.android.gms.maps.model.j_2[size];
        }
    }
}
