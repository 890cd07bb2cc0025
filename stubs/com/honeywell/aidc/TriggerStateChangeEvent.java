/* Stand-in for Honeywell's AIDC SDK TriggerStateChangeEvent (vendor, not served). */
package com.honeywell.aidc;

import java.util.EventObject;

public class TriggerStateChangeEvent extends EventObject {
    private final boolean state;

    TriggerStateChangeEvent(Object source, boolean state) {
        super(source);
        this.state = state;
    }

    public boolean getState() {
        return state;
    }

    @Override
    public String toString() {
        return "TriggerStateChangeEvent[" + state + "]";
    }
}
