package com.renvorio.doforms.android.tablet.activities;

import android.app.Activity;
import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.location.Location;

import java.util.List;

class FormEntryTabletActivity$75 implements DialogInterface.OnClickListener
{
    final FormEntryTabletActivity owner;

    public FormEntryTabletActivity$75(FormEntryTabletActivity owner) {
        this.owner = owner;
    }

    @Override
    public void onClick(DialogInterface dialog, int whichButton) {
        switch (whichButton) {
        case DialogInterface.BUTTON_NEGATIVE: 
            // lastLocation is cleared first so returnLocation gets null.
            owner.lastLocation=null;
            owner.returnLocation();
            break;

        case DialogInterface.BUTTON_POSITIVE: 
            List<String> providers=owner.locationManager.getAllProviders();
            // The first provider with a cached fix wins, in getAllProviders order. If none has a
            // fix, any earlier lastLocation value is kept.
            for (String string : providers) {
                if(owner.locationManager.getLastKnownLocation(string)!=null) {
                    owner.lastLocation=owner.locationManager.getLastKnownLocation(string);
                    break;
                }
            }
            if(owner.lastLocation ==null)
            {
                // Missing keys read as "0". A stored value that is not a number throws
                // NumberFormatException.
                SharedPreferences sp = owner.getSharedPreferences("LocationPrefsFile",
                        Activity.MODE_PRIVATE);
                owner.lastLocation=new Location("gps");
                owner.lastLocation.setAccuracy(Float.valueOf(sp.getString(
                                "lastAccuracy", "0")));
                owner.lastLocation.setAltitude(Double.valueOf(sp.getString(
                                "lastAltitute", "0")));
                owner.lastLocation.setLatitude(Double.valueOf(sp.getString(
                                "lastLatitude", "0")));
                owner.lastLocation.setLongitude(Double.valueOf(sp.getString(
                                "lastLongitude", "0")));
                // Only a positive accuracy is returned. With all defaults the accuracy is 0, so
                // returnLocation is not called.
                if (owner.lastLocation.getAccuracy()>0)
                    owner.returnLocation();
            } else {
                if (owner.lastLocation.getAccuracy()>0)
                    owner.returnLocation();                
            }
            break;
        }
        
    }
}
