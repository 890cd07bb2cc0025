/*
 * Turns a geofence transition broadcast into stored geofence events. It rebuilds the event from
 * the intent extras, unmarshalling each triggering geofence from its parcel bytes. An error code
 * is logged and ends the call. For an enter transition it stores one "enter" event per geofence
 * unless an enter marker already exists, then sets the marker. For an exit it always stores an
 * "exit" event, clears the marker and broadcasts GEOFENCE_EXIT with the comma-joined ids. The ids
 * whose events were inserted are passed to a GeofenceSendTask.
 */
package com.renvorio.doforms.android.broadcastreceiver;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.res.Resources;
import android.database.Cursor;
import android.device.StringHelpers;
import android.location.Location;
import android.os.Parcel;
import android.util.Log;

import com.google.android.gms.location.Geofence;
import com.google.android.gms.location.GeofenceStatusCodes;
import com.renvorio.doforms.android.R;
import com.renvorio.doforms.android.services.GeofenceMonitorService;
import com.renvorio.doforms.android.tasks.GeofenceSendTask;
import com.renvorio.doforms.android.utilities.GeofenceEvent;
import com.renvorio.doforms.android.utilities.TextUtils2;

import geofence.GeofenceEntry;
import geofence.GeofenceEventData;
import parcel.GeofenceParcel;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.Iterator;
import java.util.List;

import org.elrovex.core.model.utils.DateUtils;
import org.raltalor.collect.android.database.FileDbAdapter;

public class GeofenceBroadcastReceiver extends BroadcastReceiver {

    private static final String TAG = GeofenceBroadcastReceiver.class.getSimpleName();

    @Override
    public void onReceive(Context context, Intent intent) {
        Log.i(TAG, "onReceive");

        GeofenceEventData event = null;

        if (intent != null) {
            // -1 means the intent carries no error.
            int errorCode = intent.getIntExtra("gms_error_code", -1);
            int transition = intent.getIntExtra("com.google.android.location.intent.extra.transition", -1);

            // Only enter, exit and dwell are valid transitions
            if (transition != Geofence.GEOFENCE_TRANSITION_ENTER
                    && transition != Geofence.GEOFENCE_TRANSITION_EXIT
                    && transition != Geofence.GEOFENCE_TRANSITION_DWELL) {
                // Any other value becomes -1, which later reaches the invalid-type log.
                transition = -1;
            }

            // Each element is one geofence, marshalled as a Parcel byte array.
            ArrayList serializedGeofences = (ArrayList) intent.getSerializableExtra("com.google.android.location.intent.extra.geofence_list");
            ArrayList geofences = null;

            if (serializedGeofences != null) {
                geofences = new ArrayList(serializedGeofences.size());

                for (int index = 0; index < serializedGeofences.size(); index++) {
                    byte[] bytes = (byte[]) serializedGeofences.get(index);
                    Parcel parcel = Parcel.obtain();
                    parcel.unmarshall(bytes, 0, bytes.length);
                    // unmarshall leaves the read position at the end, so it is rewound for the
                    // creator to read from the start.
                    parcel.setDataPosition(0);
                    GeofenceParcel geofence = GeofenceParcel.CREATOR.createFromParcel(parcel);
                    // The parcel goes back to the pool once the geofence has been built from it.
                    parcel.recycle();
                    geofences.add(geofence);
                }
            }

            Location location = (Location) intent.getParcelableExtra("com.google.android.location.intent.extra.triggering_location");

            // An event exists only if geofences or an error code were found. A transition with
            // neither makes the method return without doing anything.
            if (geofences != null || errorCode != -1) {
                event = new GeofenceEventData(errorCode, transition, geofences, location);
            }
        }

        if (event == null) {
            return;
        }

        // An error takes precedence, so no transition is processed when one is present.
        if (event.errorCode != -1) {
            Resources res = context.getResources();
            String errorString;

            switch (event.errorCode) {
                case GeofenceStatusCodes.GEOFENCE_NOT_AVAILABLE:
                    errorString = res.getString(R.string.geofence_not_available);
                    break;

                case GeofenceStatusCodes.GEOFENCE_TOO_MANY_GEOFENCES:
                    errorString = res.getString(R.string.geofence_too_many_geofences);
                    break;

                case GeofenceStatusCodes.GEOFENCE_TOO_MANY_PENDING_INTENTS:
                    errorString = res.getString(R.string.geofence_too_many_pending_intents);
                    break;

                default:
                    errorString = res.getString(R.string.unknown_geofence_error);
                    break;
            }
            Log.e(TAG, errorString);

            return;
        }

        int geofenceTransition = event.transition;
        Log.e(TAG, "onReceive geofenceTransition " + geofenceTransition);

        List<GeofenceEntry> triggeringFoemgeofences = event.triggeringGeofences;

        Location triggeringLocation = event.triggeringLocation;

        // The offset is zone plus DST in milliseconds, turned into minutes. For example, -18000000
        // + 3600000 = -14400000 ms gives -240.
        Calendar systemCalendar = Calendar.getInstance();

        // One timestamp is shared by every event stored from this broadcast.
        Date insertDate = Calendar.getInstance().getTime();

        int gmtOffset = systemCalendar.get(Calendar.ZONE_OFFSET);

        gmtOffset += systemCalendar.get(Calendar.DST_OFFSET);

        int offset = gmtOffset / (1000 * 60);

        String geofenceIDs = "";

        // Collects only the ids whose event insert succeeded, and these are what gets sent.
        ArrayList<String> geofencekeys = new ArrayList<String>();

        if (geofenceTransition == Geofence.GEOFENCE_TRANSITION_ENTER) {

            if (triggeringFoemgeofences != null && triggeringFoemgeofences.size() > 0) {


                FileDbAdapter fileDbAdapter = new FileDbAdapter(context);
                // One adapter is opened for the whole loop and closed with close2 after it.
                fileDbAdapter.open();

                for (Iterator<GeofenceEntry> iterator = triggeringFoemgeofences.iterator(); iterator
                        .hasNext(); ) {

                    GeofenceEntry f
                            = iterator.next();

                    // The cast holds because the list was built from GeofenceParcel instances
                    // above.
                    GeofenceParcel foem = (GeofenceParcel) f;


                    String id = foem.requestId;
                    // Accumulates the ids, separated by commas, for the log.
                    geofenceIDs = StringHelpers.joined(geofenceIDs, ",", id);

                    Cursor cursor = fileDbAdapter.getGeofenceCursor(id);

                    // Existing rows mean an enter was already recorded for this id, so a repeated
                    // enter adds no second event.
                    if (cursor != null && cursor.getCount() > 0) {

                        Log.i(TAG, "D NOT Add Geofence Event due to Enter Event was added for geofence: " + id);
                        cursor.close();
                    } else {

                        GeofenceEvent geofenceEvent = new GeofenceEvent();
                        geofenceEvent.geofenceKey = id;
                        geofenceEvent.type = "enter";
                        // Position and accuracy come from the location that triggered the
                        // transition.
                        geofenceEvent.longitude = triggeringLocation.getLongitude();
                        geofenceEvent.latitude = triggeringLocation.getLatitude();
                        geofenceEvent.altitude = triggeringLocation.getAltitude();
                        geofenceEvent.accuracy = triggeringLocation.getAccuracy();
                        geofenceEvent.offset = offset;
                        geofenceEvent.eventDate = DateUtils.formatDateToTimeStamp(insertDate);

                        boolean result = fileDbAdapter.insertGeofenceEvent(geofenceEvent);


                        Log.i(TAG, TextUtils2.buildStringWithFlag("Add Geofence Event: result =  ", ";", result)
                                .append(geofenceEvent.toString()).toString());

                        if (result) {
                            geofencekeys.add(id);
                        }

                    }
                    // The enter marker is written for every id, whether or not a new event was
                    // inserted.
                    fileDbAdapter.insertEnterGeofence(DateUtils.formatDateToTimeStamp(insertDate), id);

                }

                Log.i(TAG, geofenceIDs);
                fileDbAdapter.close2();


            }



        } else if (geofenceTransition == Geofence.GEOFENCE_TRANSITION_EXIT) {

            if (triggeringFoemgeofences != null && triggeringFoemgeofences.size() > 0) {


                FileDbAdapter fileDbAdapter = new FileDbAdapter(context);
                fileDbAdapter.open();

                for (Iterator<GeofenceEntry> iterator = triggeringFoemgeofences.iterator(); iterator
                        .hasNext(); ) {

                    GeofenceEntry f
                            = iterator.next();

                    GeofenceParcel foem = (GeofenceParcel) f;


                    String id = foem.requestId;
                    geofenceIDs = StringHelpers.joined(geofenceIDs, ",", id);

                    // Exit events have no duplicate check and are inserted each time.
                    GeofenceEvent geofenceEvent = new GeofenceEvent();
                    geofenceEvent.geofenceKey = id;
                    geofenceEvent.type = "exit";
                    geofenceEvent.longitude = triggeringLocation.getLongitude();
                    geofenceEvent.latitude = triggeringLocation.getLatitude();
                    geofenceEvent.altitude = triggeringLocation.getAltitude();
                    geofenceEvent.accuracy = triggeringLocation.getAccuracy();
                    geofenceEvent.offset = offset;
                    geofenceEvent.eventDate = DateUtils.formatDateToTimeStamp(insertDate);

                    boolean result = fileDbAdapter.insertGeofenceEvent(geofenceEvent);


                    com.obvovan.ptouch.sdk.printdemo.SharedHelpers.logInfo("Add Geofence Event ", id, " ", result, TAG);

                    if (result) {
                        geofencekeys.add(id);
                    }

                    // Removing the marker lets the next enter for this id be recorded again.
                    fileDbAdapter.deleteEnterGeofence(id);

                }

                Log.i(TAG, geofenceIDs);
                fileDbAdapter.close2();


                // Sent after the database is closed. The same constant serves as both the action
                // and the extra key, and the extra holds the joined ids.
                Intent i = new Intent(GeofenceMonitorService.GEOFENCE_EXIT);
                i.putExtra(GeofenceMonitorService.GEOFENCE_EXIT, geofenceIDs);
                context.sendBroadcast(i);


            }
        } else {
            // Reached for -1 and for any transition other than enter or exit, and nothing is
            // stored.
            Log.e(TAG, context.getString(R.string.geofence_transition_invalid_type, geofenceTransition));
        }

        // Sending starts only if at least one insert succeeded.
        if (geofencekeys.size() > 0) {
            int cmd = GeofenceSendTask.NONE;
            String[] keys = geofencekeys.toArray(new String[geofencekeys.size()]);
            GeofenceSendTask geofencSendTask = new GeofenceSendTask();
            geofencSendTask.context = context;

            geofencSendTask.execute(keys);


        }
    }
}
