package com.renvorio.doforms.android.utilities;

import android.util.Log;

import java.util.Date;

/**
 * Restartable stopwatch: start(name) resets the reference time, end() logs the seconds since the
 * last start under the tag "ElapseTime".
 */
public final class ElapseTime {
    public String functionName;
    public Date startTime;

    public ElapseTime(String functionName) {
        this.functionName = functionName;
        this.startTime = new Date();
    }

    public final void start(String functionName) {
        this.functionName = functionName;
        this.startTime = new Date();
    }

    /** Whole seconds since the last start. */
    public final long getTime() {
        return (new Date().getTime() - startTime.getTime()) / 1000L;
    }

    public final void end() {
        float seconds = (new Date().getTime() - startTime.getTime()) / 1000.0F;
        Log.i("ElapseTime", "ELAPSED TIME: " + functionName + ": " + seconds + " second(s)");
    }
}
