/*
 * Measures wall-clock time from construction and logs it through a shared helper.
 */
package com.renvorio.doforms.android.utilities;

import java.util.Date;

public final class ElapsedTimer {

    public final String label;
    public final Date startTime;

    public ElapsedTimer(final String label) {
        this.label = label;
        startTime = new Date();
    }

    /**
     * Passes the milliseconds since construction, a divisor of 1000, a label prefix and a "
     * second(s)" suffix to logInfoDivided.
     */
    public final void logElapsed() {
        com.obvovan.ptouch.sdk.printdemo.SharedHelpers.logInfoDivided(com.obvovan.ptouch.sdk.printdemo.SharedHelpers.currentTimeMillis() - startTime.getTime(), (float) 1000,
                (new StringBuilder("ELAPSED TIME: ")).append(label).append(": "),
                " second(s)", "ElapseTime");
    }

}
